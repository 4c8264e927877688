/*
 * Writes one stage record and today's stamp to storage, then checks that RecordAccessActivity
 * finishes at once with RESULT_OK. Its result extras must hold every stage record field and the
 * stamp card.
 */
package net.jaldelia.android.hmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Calendar;

import net.jaldelia.android.hmas.game.StageRecord;
import net.jaldelia.android.hmas.game.StampCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordAccessActivityTest {

    @Test
    public void returnsEveryRecordAndTheStampCardAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = StageRecord.getPrefs(context);
        // Category 2, stage index 4 gets clear time 42 and is committed before the activity
        // starts.
        StageRecord record = StageRecord.load(prefs, 2, 4);
        record.clearTime = 42;
        SharedPreferences.Editor editor = prefs.edit();
        record.saveToEditor(editor);
        editor.commit();
        StampCard stamps = StampCard.load(context);
        stamps.markToday();
        stamps.save(context);

        Activity activity = Robolectric.buildActivity(RecordAccessActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle extras = shadowOf(activity).getResultIntent().getExtras();
        // Keys take the form "Record#<category>_<stage>_<field>".
        assertEquals(42, extras.getInt("Record#2_4_clearTime"));
        assertEquals(1, extras.getInt("Record#1_0_state"));
        // A record that was never saved reports a clear time of Integer.MAX_VALUE. Category 1,
        // stage index 0 reports state 1 without being saved.
        assertEquals(Integer.MAX_VALUE, extras.getInt("Record#0_3_clearTime"));
        int today = StampCard.toDayNumber(Calendar.getInstance());
        assertTrue(extras.getBoolean("Stamp_" + today));
        // Stamp_start equals today's day number in this test, where today is the only stamp.
        assertEquals(today, extras.getInt("Stamp_start"));
        // Six fields for each of 3 x 5 stages, then the stamp and its range.
        assertEquals(3 * 5 * 6 + 3, extras.size());
    }
}
