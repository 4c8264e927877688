package com.a.a.a;

/**
 * Stand-in for the AdGeneration SDK's error holder; a is the error code.
 */
public class r {

    public enum a {
        NO_LOCATION_ID
    }
}
