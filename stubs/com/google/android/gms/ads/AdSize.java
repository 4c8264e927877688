package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK's banner size; the stand-in banner fills its container whatever the
 * size.
 */
public final class AdSize {

    /** The banner size. */
    public static final AdSize BANNER = new AdSize();
}
