package net.jaldelia.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.a.a.a.a_2;
import com.a.a.a.r;
import com.a.a.a.s;

import java.util.Map;

/**
 * Keeps one view, created in load, and re-attaches that same view on every show, so load must run
 * before byebye or goHome.
 */
public class AdGenerationWrapper implements AdWrapper {

    private Activity activity;

    private a_2 adView;

    private ViewGroup container;

    volatile boolean visible;

    AdLoadListener listener;

    private String locationId;

    public AdGenerationWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void byebye() {
        // Already shown; going on would add the view to the container a second time.
        if (visible) {
            return;
        }

        visible = true;
        adView.b();

        // The ad view may still be attached elsewhere; detach it before adding it to the container
        ViewParent parent = adView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(adView);
        }
        container.addView(adView);
    }

    @Override
    public void load(Map<String, String> settings, Map<String, String> remoteConfig) {
        locationId = remoteConfig.get("adgeneration_locationId");

        adView = new a_2(activity);
        adView.setLocationId(locationId);
        adView.setAdFrameSize(a_2.d.SP);
        adView.setAdListener(new s() {

            // A failure reported here makes the manager hide this network and move to the next
            // one.
            @Override
            public void a(r.a arg0) {
                Log.w("common.ad", "AdGenerationWrapper#onFailedToReceiveAd() code=" + arg0);
                if (listener != null) {
                    listener.onResult(false);
                }
            }

            @Override
            public void b() {
                if (listener != null) {
                    listener.onResult(true);
                }
            }

        });
    }

    @Override
    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void goHome() {
        // Not shown, so the view is not in the container and there is nothing to remove.
        if (!visible) {
            return;
        }
        container.removeView(adView);
        adView.c();
        visible = false;
    }

    @Override
    public void destroy() {
        listener = null;

        if (visible) {
            goHome();
        }

        // adView is still null when destroy runs before any load.
        if (adView != null) {
            adView.removeAllViews();
            adView = null;
        }
    }

    @Override
    public String getName() {
        return "adgeneration";
    }
}
