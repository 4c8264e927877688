/*
 * Adapts a nend banner to AdWrapper. load parses the spot id and API key from remoteConfig and
 * builds one listener. Each show creates a new view from the application context, attaches that
 * listener, starts loading and adds the view to the container. hide detaches, pauses and drops the
 * view, so the next show starts a fresh load. Receive and failure callbacks forward true or false
 * to the listener field as it stands when they fire.
 */
package net.jaldelia.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

public class NendWrapper implements AdWrapper {

    private Activity activity;

    private int spotId;

    private String apiKey;

    private NendAdView adView;

    private ViewGroup container;

    volatile boolean visible;

    AdLoadListener listener;

    private NendAdListener adListener;

    public NendWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void show() {
        if (visible) {
            return;
        }

        visible = true;
        adView = new NendAdView(activity.getApplicationContext(), spotId, apiKey);
        adView.setListener(adListener);
        adView.loadAd();

        container.addView(adView);
    }

    @Override
    public void load(Map<String, String> settings, Map<String, String> remoteConfig) {
        // If nend_spotId is missing or not numeric, parseInt throws NumberFormatException and load
        // stops before the listener is built.
        spotId = Integer.parseInt(remoteConfig.get("nend_spotId"));
        apiKey = remoteConfig.get("nend_apiKey");

        adListener =  new NendAdListener() {

            // Only onFailedToReceiveAd and onReceiveAd reach the manager listener; the other two do
            // nothing.
            @Override
            public void onDismissScreen(NendAdView ad) {

            }

            @Override
            public void onClick(NendAdView ad) {

            }

            @Override
            public void onFailedToReceiveAd(NendAdView ad) {
                Log.w("common.ad", "AdNendWrapper#onFailedToReceiveAd()");
                if (listener != null) {
                    listener.onResult(false);
                }
            }

            @Override
            public void onReceiveAd(NendAdView ad) {
                if (listener != null) {
                    listener.onResult(true);
                }
            }
        };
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
        // The view is detached, paused and released; show always builds a replacement.
        container.removeView(adView);
        adView.pause();
        adView.removeAllViews();
        adView = null;
        visible = false;
    }

    @Override
    public void destroy() {
        // Cleared first, so callbacks that fire during teardown are dropped.
        listener = null;

        if (visible) {
            hide();
        }

        // hide already nulls adView, so this branch runs only if a view exists while visible is
        // false.
        if (adView != null) {
            adView.removeAllViews();
            adView = null;
        }
    }

    @Override
    public String getName() {
        return "nend";
    }
}
