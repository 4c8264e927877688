/*
 * Checks that a PrefsReader with a null store returns the given defaults, and that a PrefsWriter
 * built from a null Intent accepts writes without throwing; the cast selects the constructor that
 * takes an Intent.
 */
package net.jaldelia.android.hmas.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void withNoStoreReadsGiveTheDefaultAndWritesAreDropped() {
        PrefsReader reader = new PrefsReader(null);
        assertEquals(5, reader.getInt("k", 5));
        assertTrue(reader.getBoolean("k", true));
        new PrefsWriter((Intent) null).putInt("k", 1);
        new PrefsWriter((Intent) null).putBoolean("k", false);
    }
}
