/*
 * Rotates one banner slot through the enabled ad networks. start reads the remote config on a
 * background thread, fetches key=value settings over HTTP and builds the wrappers; then, on the
 * handler's thread, it loads them and begins rotation. A Timer fires every changeInterval seconds
 * and posts rotate, which hides the current wrapper and shows the next. A failed load hides that
 * wrapper and shows the next one three seconds later, until failures in a row equal the wrapper
 * count and false is reported. currentIndex, failureCount and wrappers are shared by these paths,
 * and stop and stopRotation cancel the timer and all posted work.
 */
package net.jaldelia.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdManager {

    /**
     * Index of the wrapper currently shown; rotate and the failure hand-over both advance it
     * modulo wrappers.length.
     */
    private int currentIndex;

    private AdWrapper[] wrappers = null;

    private HashMap<String, String> settings;

    private Map<String, String> remoteConfig;

    private Handler handler;

    /**
     * Failures in a row since the last success or the last give-up, compared against
     * wrappers.length.
     */
    private int failureCount;

    Activity activity;

    /**
     * Outer listener: gets true on each successful load, and false once every wrapper has failed
     * in a row.
     */
    volatile AdLoadListener listener;

    private Timer rotationTimer;

    private ViewGroup container;

    public interface ConfigProvider {

        Map<String, String> getConfig();
    }

    public AdManager(Activity activity) {
        this.activity = activity;
        // The no-argument Handler binds to the constructing thread's Looper, so every posted load,
        // rotation and hand-over runs on that thread.
        handler = new Handler();
        failureCount = 0;
    }

    /**
     * Returns the index of the wrapper whose name matches startNetwork_<country>, or else
     * startNetwork, ignoring case, and falls back to 0. Example: wrappers [admob2, adgeneration,
     * nend] with the default startNetwork nend gives 2; a null name never matches and gives 0.
     */
    private static int findStartIndex(Map<String, String> settings, AdWrapper[] wrappers) {
        String name = null;

        // A country-specific start network takes precedence over the default one
        Locale locale = Locale.getDefault();
        // With no country code there is no country-specific key to look up.
        if (locale != null && !"".equals(locale.getCountry())) {
            name = settings.get("startNetwork_" + locale.getCountry());
        }

        if (name == null) {
            name = settings.get("startNetwork");
        }

        for (int i = 0; i < wrappers.length; i++) {
            if (wrappers[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Always returns a map holding at least the default keys. On a non-200 response or any
     * exception it returns the defaults plus whatever lines were read before the failure.
     */
    private static HashMap<String, String> fetchSettings(String urlString) {
        // Defaults, overridden by "key=value" lines returned by the server
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("refreshInterval", "60");
        settings.put("changeInterval", "600");
        settings.put("startNetwork", "nend");
        settings.put("adgeneration", "Y");
        settings.put("nend", "Y");
        settings.put("admob2", "Y");
        InputStreamReader is = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Ten seconds each for connect and read; a timeout lands in the empty catch.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();
            int response = conn.getResponseCode();
            if (response != HttpURLConnection.HTTP_OK) {
                return settings;
            }
            is = new InputStreamReader(conn.getInputStream());
            reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Splits at the first '=' only, so a value may itself contain '='; lines without
                // '=' are skipped. Example: 'changeInterval=300' replaces the default 600 with
                // 300.
                String[] pair = line.split("=", 2);
                if (pair.length >= 2) {
                    settings.put(pair[0], pair[1]);
                }
            }

        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e2) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return settings;
    }

    /**
     * The list order (admob2, adgeneration, nend) is the rotation order. A network needs
     * remoteConfig to say exactly 'Y' and the fetched settings not to say 'N' in any case. The
     * first two also need a Google Play services status of 0. The result may be empty, in which
     * case startRotation does nothing.
     */
    private AdWrapper[] createWrappers() {
        ArrayList<AdWrapper> list = new ArrayList<AdWrapper>();

        boolean gplay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == 0;

        if ("Y".equals(remoteConfig.get("admob2")) && !"N".equalsIgnoreCase(settings.get("admob2")) && gplay) {
            list.add(new AdMobWrapper(activity, container));
        }

        if ("Y".equals(remoteConfig.get("adgeneration")) && !"N".equalsIgnoreCase(settings.get("adgeneration")) && gplay) {
            list.add(new AdGenerationWrapper(activity, container));
        }

        if ("Y".equals(remoteConfig.get("nend")) && !"N".equalsIgnoreCase(settings.get("nend"))) {
            list.add(new NendWrapper(activity, container));
        }

        return list.toArray(new AdWrapper[0]);
    }

    /**
     * Cancels rotation, drops posted rotations and hand-overs, and destroys every wrapper; start
     * must run again before the rotation methods do anything.
     */
    public void stop() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
        handler.removeCallbacksAndMessages(null);

        if (wrappers != null) {
            for (AdWrapper wrapper : wrappers) {
                wrapper.destroy();
            }
        }
        wrappers = null;
    }

    /**
     * Config reading, the view lookup, the HTTP fetch and wrapper creation run off the calling
     * thread. Loading and startRotation are posted to the handler.
     */
    public void start(final ConfigProvider provider) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                remoteConfig = provider.getConfig();
                // manager_view_group_ad holds a view id as a decimal string; if it is missing or
                // not numeric, parseInt throws and ends this thread before any wrapper exists.
                container = (ViewGroup)activity.findViewById(Integer.parseInt(remoteConfig.get("manager_view_group_ad")));

                String urlString = remoteConfig.get("manager_ad_setting_url");
                settings = fetchSettings(urlString);

                AdWrapper[] wrappers = createWrappers();

                if (wrappers == null) {
                    return;
                }

                currentIndex = findStartIndex(settings, wrappers);

                final AdLoadListener listener = new AdLoadListener() {

                    @Override
                    public void onResult(boolean success) {
                        // Results that arrive once the activity is finishing are ignored.
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (success) {
                            failureCount = 0;
                            if (AdManager.this.listener != null) {
                                AdManager.this.listener.onResult(true);
                            }
                        } else {
                            // Hide the failed network and try the next one after a short delay
                            AdManager.this.wrappers[currentIndex].hide();
                            // This count is what the posted hand-over compares against the wrapper
                            // count.
                            failureCount++;
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // The index advances even when giving up. Example: three
                                    // wrappers, and index 2 fails as the third failure in a row:
                                    // the index becomes 0, failureCount 3 is not below 3, so the
                                    // count resets, false is reported and nothing is shown.
                                    currentIndex = (currentIndex + 1) % AdManager.this.wrappers.length;
                                    if (failureCount < AdManager.this.wrappers.length) {
                                        // For the next wrapper, show triggers a new load whose
                                        // result comes back through this same listener.
                                        AdManager.this.wrappers[currentIndex].show();
                                        onRotated();
                                    } else {
                                        failureCount = 0;
                                        if (AdManager.this.listener != null) {
                                            AdManager.this.listener.onResult(false);
                                        }
                                    }
                                }
                            }, 3000);
                        }
                    }
                };

                // The field wrappers is assigned only after every wrapper is loaded and has its
                // listener, so the rotation methods return early until then.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // wrappers here is the local array from createWrappers, which shadows the
                        // field.
                        for (int i = 0; i < wrappers.length; i++) {
                            wrappers[i].load(settings, remoteConfig);
                            wrappers[i].setListener(listener);
                        }
                        AdManager.this.wrappers = wrappers;
                        startRotation();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Shows the current wrapper at once and schedules rotate every changeInterval seconds,
     * starting after one interval. Example: changeInterval 600 gives a 600000 ms delay and period.
     * A second call replaces the running timer.
     */
    public void startRotation() {
        if (wrappers == null || wrappers.length == 0) {
            return;
        }

        wrappers[currentIndex].show();

        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The timer thread only posts; rotate itself runs on the handler's thread, where
                // the views are touched.
                if (activity.isFinishing()) {
                    return;
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        rotate();
                    }
                });
            }
        };

        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer= null;
        }

        rotationTimer = new Timer();
        // A non-numeric changeInterval from the server makes parseInt throw here, after the
        // wrapper has already been shown.
        int timeout = Integer.parseInt(settings.get("changeInterval")) * 1000;
        rotationTimer.schedule(task, timeout, timeout);

        onRotated();
    }

    private void onRotated() {

    }

    /**
     * Hides the current network, stops the timer and drops posted rotations and hand-overs. The
     * wrappers stay loaded, so startRotation resumes from currentIndex.
     */
    public void stopRotation() {
        if (wrappers == null || wrappers.length == 0) {
            return;
        }
        wrappers[currentIndex].hide();
        if (rotationTimer != null) {
            rotationTimer .cancel();
            rotationTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Unlike startRotation, this has no null or empty check, so it needs wrappers loaded. Example:
     * at index 2 of three wrappers it wraps to 0.
     */
    public void rotate() {
        wrappers[currentIndex].hide();

        currentIndex = (currentIndex + 1) % wrappers.length;
        wrappers[currentIndex].show();

        onRotated();
    }
}
