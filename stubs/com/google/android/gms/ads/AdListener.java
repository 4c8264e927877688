package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's banner listener: a() is "ad loaded", onAdFailedToLoad a failure.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
