/*
 * Checks StageRecord, the result kept per question type and stage in the preferences that getPrefs
 * returns, against finished Question runs. The tests cover how a run's result compares with a
 * record, the values of a record that was never saved, the time cap applied on creation, and a
 * round trip through SharedPreferences.Editor.
 */
package net.jaldelia.android.hmas.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class StageRecordTest {

    private final SharedPreferences prefs = StageRecord.getPrefs(RuntimeEnvironment.getApplication());

    /** A finished 3 x 3 addition with the given number of right answers after seconds. */
    private static Question finished(int stage, int right, int seconds) {
        Question q = new Question(Question.PLUS);
        q.parseState(stage, true, "3,3,1,1,0,0,0,0");
        // Cells are filled in row-major order, so cell 4 goes to row 4 / 3 = 1 and column 4 % 3 =
        // 1; cells past right are left as they are.
        for (int cell = 0; cell < right; cell++) {
            q.inputs[cell / 3][cell % 3] = q.vertical[cell / 3] + q.horizontal[cell % 3];
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        q.markEnd();
        q.checkAnswers();
        return q;
    }

    @Test
    public void theResultComparesRightAnswersThenTimeWithTheRecord() {
        StageRecord record = StageRecord.load(prefs, Question.PLUS, 0);
        Question first = finished(0, 0, 1);
        first.updateResult(record);
        assertEquals(Question.GAME_RESULT_NORMAL, first.getGameResult());

        record.okAnswer = 8;
        record.clearTime = 20;
        // Each row gives right answers, seconds and the expected result against a record of 8
        // right in 20 seconds. Fewer right answers give NA whatever the time, and with 8 right the
        // time alone separates RECORD from NORMAL.
        int[][] cases = {{7, 5, Question.GAME_RESULT_NA}, {8, 21, Question.GAME_RESULT_RECORD},
            {8, 20, Question.GAME_RESULT_NORMAL}, {9, 40, Question.GAME_RESULT_NORMAL}};
        for (int[] c : cases) {
            Question q = finished(0, c[0], c[1]);
            q.updateResult(record);
            assertEquals(c[2], q.getGameResult());
        }
    }

    @Test
    public void recordsRoundTripUnderTheirKeysAndOnlyStageZeroStartsOpen() {
        // Stage 0 counts as cleared with nothing saved, while a later stage starts with clearTime
        // at Integer.MAX_VALUE and okAnswer at -1.
        assertTrue(StageRecord.load(prefs, Question.MINUS, 0).isCleared());
        StageRecord empty = StageRecord.load(prefs, Question.MINUS, 2);
        assertFalse(empty.isCleared());
        assertEquals(Integer.MAX_VALUE, empty.clearTime);
        assertEquals(-1, empty.okAnswer);

        StageRecord record = new StageRecord(finished(2, 9, 4000));
        // A 4000-second run is capped to 3599 in clearTime, while score keeps 4000 because nine
        // right answers add no penalty.
        assertEquals(3599, record.clearTime);
        assertEquals(4000, record.score);
        SharedPreferences.Editor editor = prefs.edit();
        record.saveToEditor(editor);
        // commit writes synchronously, so the reads below already see the new keys.
        editor.commit();
        assertEquals(3599, prefs.getInt("Record#0_2_clearTime", 0));
        StageRecord loaded = StageRecord.load(prefs, Question.PLUS, 2);
        assertTrue(loaded.isCleared());
        assertEquals(9, loaded.okAnswer);
        assertEquals(9, loaded.masCount);
        assertEquals(Question.RANK_BAD, loaded.rank);
        // Records are kept per type, so the save for PLUS leaves MINUS stage 2 uncleared.
        assertFalse(StageRecord.load(prefs, Question.MINUS, 2).isCleared());
    }
}
