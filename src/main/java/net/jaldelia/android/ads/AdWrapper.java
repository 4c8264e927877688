package net.jaldelia.android.ads;

import java.util.Map;

/**
 * Each network is loaded once, then alternately shown by byebye and hidden by goHome.
 */
public interface AdWrapper {

    void byebye();

    void load(Map<String, String> params, Map<String, String> settings);

    void setListener(AdLoadListener listener);

    void goHome();

    void destroy();

    String getName();
}
