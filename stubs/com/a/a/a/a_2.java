package com.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdGeneration SDK's banner view, a plain orange bar. b() starts it and reports
 * to the listener later on the main looper: received when a location id is set, failed otherwise.
 * c() stops it and drops a pending report.
 */
public class a_2 extends FrameLayout {

    public enum d {
        SP
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String locationId;

    private s listener;

    public a_2(Context context) {
        super(context);
        setBackgroundColor(0xFFFB8C00);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(d size) {
    }

    public void setAdListener(s listener) {
        this.listener = listener;
    }

    public void b() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (locationId != null && !locationId.isEmpty()) {
                    listener.b();
                } else {
                    listener.a(r.a.NO_LOCATION_ID);
                }
            }
        });
    }

    public void c() {
        handler.removeCallbacksAndMessages(null);
    }
}
