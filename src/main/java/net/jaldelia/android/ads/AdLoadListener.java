/*
 * A wrapper reports the outcome of one ad load through this callback: true on success, false on
 * failure.
 */
package net.jaldelia.android.ads;

public interface AdLoadListener {

    void onResult(boolean success);
}
