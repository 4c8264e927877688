package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the nend SDK's banner view, a plain green bar. loadAd() loads it and reports to the
 * listener later on the main looper: received when the spot id is above 0 and the api key is set,
 * failed otherwise. pause() stops it and drops a pending report.
 */
public class NendAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final int spotId;

    private final String apiKey;

    private NendAdListener listener;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.spotId = spotId;
        this.apiKey = apiKey;
        setBackgroundColor(0xFF43A047);
    }

    public void setListener(NendAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (spotId > 0 && apiKey != null && !apiKey.isEmpty()) {
                    listener.onReceiveAd(NendAdView.this);
                } else {
                    listener.onFailedToReceiveAd(NendAdView.this);
                }
            }
        });
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }
}
