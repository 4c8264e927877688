package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdGeneration SDK's banner view, a plain orange bar. start() starts it and
 * reports to the listener later on the main looper: received when a location id is set, failed
 * otherwise. stop() stops it and drops a pending report.
 */
public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String locationId;

    private ADGListener listener;

    public ADG(Context context) {
        super(context);
        setBackgroundColor(0xFFFB8C00);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * The size is ignored in this stub, whereas the AdGeneration SDK sizes its banner from it.
     */
    public void setAdFrameSize(AdFrameSize size) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (locationId != null && !locationId.isEmpty()) {
                    listener.onReceiveAd();
                } else {
                    listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_LOCATION_ID);
                }
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
