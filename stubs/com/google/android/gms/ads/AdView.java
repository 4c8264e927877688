package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdMob SDK's banner view, a plain blue bar. loadAd reports to the listener later
 * on the main looper: loaded when a unit id is set, failed otherwise. destroy() destroys it and
 * drops a pending report.
 */
public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String unitId;

    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFF1E88E5);
    }

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * The size is ignored in this stub, unlike the AdMob SDK, where it sets the banner's
     * dimensions.
     */
    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (unitId != null && !unitId.isEmpty()) {
                    listener.onAdLoaded();
                } else {
                    // 1: no unit id
                    listener.onAdFailedToLoad(1);
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
