/*
 * Reads int and boolean values by key from the SharedPreferences passed to the constructor, giving
 * back the caller's default when the key is absent.
 */
package net.jaldelia.android.hmas.prefs;

import android.content.Intent;
import android.content.SharedPreferences;

public class PrefsReader {

    private Intent intent;
    private SharedPreferences prefs;

    public PrefsReader(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getInt(final String prefKey, final int defaultValue) {

        // Starting from the default means that a null preferences object yields defaultValue
        // instead of failing.
        int ret = defaultValue;
        if (prefs != null) {
            ret = prefs.getInt(prefKey, defaultValue);
        } else if (intent != null) {
            ret = intent.getIntExtra(prefKey, defaultValue);
        }
        return ret;
    }

    public boolean getBoolean(final String prefKey, final boolean defaultValue) {

        boolean ret = defaultValue;
        if (prefs != null) {
            ret = prefs.getBoolean(prefKey, defaultValue);
        } else if (intent != null) {
            ret = intent.getBooleanExtra(prefKey, defaultValue);
        }
        return ret;
    }
}
