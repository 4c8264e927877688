package net.jaldelia.android.ads;

import java.util.Map;

/**
 * Each network is loaded once, then alternately shown and hidden.
 */
public interface AdWrapper {

    void show();

    void load(Map<String, String> settings, Map<String, String> remoteConfig);

    void setListener(AdLoadListener listener);

    void hide();

    void destroy();

    String getName();
}
