/*
 * Adapts an AdMob banner to AdWrapper. load only records the unit id and builds one AdListener and
 * one AdRequest. Each show then creates a new AdView with them, loads an ad and adds the view to
 * the container. hide detaches and destroys that view, so every show is a fresh load, and its
 * onAdLoaded or onAdFailedToLoad reports true or false to the listener set at that time. visible
 * keeps a repeated show or hide from acting twice.
 */
package net.jaldelia.android.ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Map;

public class AdMobWrapper implements AdWrapper {

    private Activity activity;

    private String unitId;

    private AdView adView;

    private AdListener adListener;

    private AdRequest adRequest;

    private ViewGroup container;

    volatile boolean visible;

    AdLoadListener listener;

    public AdMobWrapper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void show() {
        if (visible) {
            return;
        }

        visible = true;
        // A new view is needed on each show because hide destroys the previous one.
        adView = new AdView(activity);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(adListener);
        adView.loadAd(adRequest);

        container.addView(adView);
    }

    @Override
    public void load(Map<String, String> settings, Map<String, String> remoteConfig) {
        unitId = remoteConfig.get("admob2_admob_unitId");

        // The same callback object is attached to every view that show creates. It reads the
        // listener field only when it fires.
        adListener =  new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w("common.ad", "AdMob2Wrapper#onAdFailedToLoad() err=" + errorCode);
                if (listener != null) {
                    listener.onResult(false);
                }
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onResult(true);
                }
                super.onAdLoaded();
            }
        };

        adRequest = new AdRequest.Builder().build();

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

        container.removeView(adView);

        // The callback is detached before destroy, so this view reports nothing further to the
        // manager.
        adView.setAdListener(null);
        adView.destroy();
        adView.removeAllViews();
        adView = null;

        visible = false;
    }

    @Override
    public void destroy() {
        // Cleared first, so any result that arrives during or after teardown is not forwarded.
        listener = null;
        if (visible) {
            hide();
        }
        adRequest = null;
    }

    @Override
    public String getName() {
        return "admob2";
    }
}
