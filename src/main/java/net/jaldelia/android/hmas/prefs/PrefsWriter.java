/*
 * Writes int and boolean values by key either to a SharedPreferences.Editor or as extras on an
 * Intent. Each constructor fills one of the two targets, and the put methods write to whichever is
 * non-null.
 */
package net.jaldelia.android.hmas.prefs;

import android.content.Intent;
import android.content.SharedPreferences;

public class PrefsWriter {

    private SharedPreferences.Editor editor;
    private Intent intent;

    public PrefsWriter(final Intent intent) {
        this.intent = intent;
    }

    public PrefsWriter(final SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    /**
     * Values put on the editor are stored only once the caller commits or applies it. With both
     * targets null the call does nothing.
     */
    public void putInt(final String prefKey, final int value) {

        if (editor != null) {
            editor.putInt(prefKey, value);
        } else if (intent != null) {
            intent.putExtra(prefKey, value);
        }
    }

    public void putBoolean(final String prefKey, final boolean value) {

        if (editor != null) {
            editor.putBoolean(prefKey, value);
        } else if (intent != null) {
            intent.putExtra(prefKey, value);
        }
    }
}
