package net.nend.android;

/**
 * Stand-in for the nend SDK's banner listener: onReceiveAd received, onFailedToReceiveAd failed;
 * onClick and onDismissScreen are never called by the stand-in.
 */
public interface NendAdListener {

    void onReceiveAd(NendAdView ad);

    void onFailedToReceiveAd(NendAdView ad);

    void onClick(NendAdView ad);

    void onDismissScreen(NendAdView ad);
}
