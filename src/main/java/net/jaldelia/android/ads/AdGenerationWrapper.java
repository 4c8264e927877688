/*
 * Wraps an ADG banner view behind the AdWrapper contract. load configures the view and routes its
 * receive and failure callbacks to whatever AdLoadListener is set at that moment. show and hide
 * move the view into and out of the container and start or stop it, with the visible flag turning
 * repeated calls into no-ops. destroy clears the listener before hiding, so later callbacks find
 * it null and do nothing, and then drops the view.
 */
package net.jaldelia.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.Map;

/**
 * Keeps one view, created in load, and re-attaches that same view on every show, so load must run
 * before show or hide.
 */
public class AdGenerationWrapper implements AdWrapper {

    private Activity activity;

    private ADG adView;

    private ViewGroup container;

    volatile boolean visible;

    /**
     * Read only when a callback fires, so a listener set after load still receives results.
     */
    AdLoadListener listener;

    private String locationId;

    public AdGenerationWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void show() {
        if (visible) {
            return;
        }

        visible = true;
        adView.start();

        // The ad view may still be attached elsewhere; detach it before adding it to the container
        ViewParent parent = adView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(adView);
        }
        container.addView(adView);
    }

    @Override
    public void load(Map<String, String> settings, Map<String, String> remoteConfig) {
        // Only remoteConfig is consulted; the settings map plays no part for this network.
        locationId = remoteConfig.get("adgeneration_locationId");

        // Each call to load builds a fresh view and a fresh callback object.
        adView = new ADG(activity);
        adView.setLocationId(locationId);
        adView.setAdFrameSize(ADG.AdFrameSize.SP);
        adView.setAdListener(new ADGListener() {

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
                Log.w("common.ad", "AdGenerationWrapper#onFailedToReceiveAd() code=" + code);
                if (listener != null) {
                    listener.onResult(false);
                }
            }

            @Override
            public void onReceiveAd() {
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
    public void hide() {
        if (!visible) {
            return;
        }
        // Detach first, then stop, which reverses the order show uses of starting and then
        // attaching.
        container.removeView(adView);
        adView.stop();
        visible = false;
    }

    @Override
    public void destroy() {
        listener = null;

        // destroy depends on hide to detach and stop a shown view before the view is released.
        if (visible) {
            hide();
        }

        // Unlike in hide, the view survives hiding, so this branch runs whenever load has run.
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
