package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's banner listener: onAdLoaded is "ad loaded", onAdFailedToLoad a
 * failure.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
