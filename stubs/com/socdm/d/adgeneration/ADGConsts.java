package com.socdm.d.adgeneration;

/**
 * Stand-in for the AdGeneration SDK's error holder; ADGErrorCode is the error code.
 */
public class ADGConsts {

    public enum ADGErrorCode {
        NO_LOCATION_ID
    }
}
