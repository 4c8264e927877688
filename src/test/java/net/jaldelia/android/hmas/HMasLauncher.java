/*
 * Builds HMasActivity with create, start and resume and prints its state and the text of each
 * child in the first child of vgApp.
 */
package net.jaldelia.android.hmas;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and prints what the user then sees. Run it with
 * mvn -B test -Dtest=HMasLauncher (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class HMasLauncher {

    @Test
    public void start() {
        HMasActivity activity = Robolectric.buildActivity(HMasActivity.class).create().start().resume().get();
        System.out.println("state: " + activity.getState());
        // Every child is cast to TextView, so a child of any other type throws ClassCastException.
        ViewGroup title = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.vgApp)).getChildAt(0);
        for (int i = 0; i < title.getChildCount(); i++) {
            System.out.println("button: " + ((TextView) title.getChildAt(i)).getText());
        }
    }
}
