package com.socdm.d.adgeneration;

/**
 * Stand-in for the AdGeneration SDK's banner listener: onFailedToReceiveAd for a failure,
 * onReceiveAd for a received ad.
 */
public interface ADGListener {

    void onFailedToReceiveAd(ADGConsts.ADGErrorCode error);

    void onReceiveAd();
}
