package com.a.a.a;

/**
 * Stand-in for the AdGeneration SDK's banner listener: a for a failure, b for a received ad.
 */
public interface s {

    void a(r.a error);

    void b();
}
