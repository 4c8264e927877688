package net.a.a;

/**
 * Stand-in for the nend SDK's banner listener: a received, b failed; c and d are never called by
 * the stand-in.
 */
public interface n {

    void a(r ad);

    void b(r ad);

    void c(r ad);

    void d(r ad);
}
