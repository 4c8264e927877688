package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Play services availability check: 0 when the package com.google.android.gms
 * is installed on the device, 1 when it is not.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // Unlike Play services, an outdated or disabled package still gives 0 here.
            return 0;
        } catch (PackageManager.NameNotFoundException ex) {
            return 1;
        }
    }
}
