/*
 * Exercises Question under Robolectric, whose shadow clock the tests advance by hand, so both the
 * random draws and the timer depend only on explicit time steps. parse builds a question from a
 * comma-separated rule, and play fills every answer with a chosen number of wrong cells and then
 * stops the run. The tests check the ranges of the drawn numbers, how the ranges widen when too
 * few values fit, the score, penalty and rank, the timer, and the cursor search.
 */
package net.jaldelia.android.hmas.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    /**
     * Going by the tests below, the rule's first two numbers set how many row and column numbers
     * are drawn, the third and fourth set their digits, the fifth asks for multiples of five and
     * the sixth gives a time limit in seconds.
     */
    private static Question parse(int type, String rule) {
        // The puzzle's seed is the clock, so each question gets a new one.
        ShadowSystemClock.advanceBy(Duration.ofMillis(7));
        Question q = new Question(type);
        q.parseState(0, true, rule);
        return q;
    }

    /**
     * Fails on duplicates, because the distinct count must equal the length, and on any value
     * outside min..max or not a multiple of step.
     */
    private static void assertRange(int[] values, int min, int max, int step) {
        assertEquals(values.length, Arrays.stream(values).distinct().count());
        for (int value : values) {
            assertTrue(value + " in " + min + ".." + max, min <= value && value <= max && value % step == 0);
        }
    }

    @Test
    public void generatedNumbersKeepTheirDigitRules() {
        // Thirty runs, each with a new seed, give the random draws many chances to cross a bound.
        for (int run = 0; run < 30; run++) {
            Question plus = parse(Question.PLUS, "5,5,2,2,0,0,0,0");
            assertRange(plus.vertical, 10, 99, 1);
            assertRange(plus.horizontal, 10, 99, 1);
            // 3 digits plus 3 digits draws from the lower half only.
            Question big = parse(Question.PLUS, "5,5,3,3,0,0,0,0");
            // 549 ends the lower half, because the 900 numbers from 100 to 999 split into two
            // halves of 450.
            assertRange(big.vertical, 100, 549, 1);
            assertRange(big.horizontal, 100, 549, 1);
            // Equal digits: the row numbers from the upper half, the columns from the lower one.
            Question minus = parse(Question.MINUS, "5,5,2,2,0,0,0,0");
            // Every row number is at least 55 and every column number is at most 54, so every
            // difference is at least 55 - 54 = 1.
            assertRange(minus.vertical, 55, 99, 1);
            assertRange(minus.horizontal, 10, 54, 1);
            Question longer = parse(Question.MINUS, "5,5,2,1,0,0,0,0");
            // A two-digit row minus a one-digit column is at least 10 - 9 = 1, so both ranges can
            // stay full.
            assertRange(longer.vertical, 10, 99, 1);
            assertRange(longer.horizontal, 0, 9, 1);
            // Multiples of five apply to the row numbers alone.
            Question fives = parse(Question.BATSU, "5,5,2,1,1,0,0,0");
            // The multiples of five from 10 to 95 give 18 choices for the five rows.
            assertRange(fives.vertical, 10, 95, 5);
            assertRange(fives.horizontal, 0, 9, 1);
        }
    }

    @Test
    public void tooFewChoicesWidenTheRangeAndTheDigits() {
        // The split seen above would leave one-digit rows only 5..9, which is five values for ten
        // rows, so wider numbers are used, and the sorted arrays show exactly which ten values
        // result.
        Question minus = parse(Question.MINUS, "10,10,1,1,0,0,0,0");
        int[] rows = minus.vertical.clone();
        int[] columns = minus.horizontal.clone();
        Arrays.sort(rows);
        Arrays.sort(columns);
        assertArrayEquals(new int[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, rows);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, columns);
        // Both digit counts rise to 2, even though the columns still hold 0..9.
        assertEquals(2, minus.digitV);
        assertEquals(2, minus.digitH);

        Question plus = parse(Question.PLUS, "4,4,1,1,1,0,0,0");
        // The only one-digit multiples of five are 0 and 5, two values for four rows, so the range
        // grows to 0, 5, 10 and 15 while digitV stays 1.
        assertRange(plus.vertical, 0, 15, 5);
        assertEquals(1, plus.digitV);
    }

    /** Plays the question again: wrong cells get a wrong answer, then the run ends after seconds. */
    private static void play(Question q, int wrong, int seconds) {
        // reset comes first because the tests replay one question several times before its inputs
        // are rewritten.
        q.reset();
        for (int v = 0; v < q.vertical.length; v++) {
            for (int h = 0; h < q.horizontal.length; h++) {
                // The right answer is the row number plus the column number, and the first wrong
                // cells in row-major order (index v * columns + h) get one more; for example,
                // wrong = 3 on a 4 x 4 grid spoils (0,0), (0,1) and (0,2).
                q.inputs[v][h] = q.vertical[v] + q.horizontal[h] + (v * q.horizontal.length + h < wrong ? 1 : 0);
            }
        }
        // The clock moves before markEnd, so the run lasts exactly that many seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        q.markEnd();
        q.checkAnswers();
    }

    @Test
    public void scorePenaltyAndRank() {
        Question q = parse(Question.PLUS, "4,4,1,1,0,0,0,0");
        play(q, 0, 48);
        assertEquals(16, q.getCorrectCount());
        // With no wrong cells the score equals the seconds: 48 ranks excellent, and 49 already
        // drops to average.
        assertEquals(48, q.getScore());
        assertEquals(Question.RANK_EXCELLENT, q.getRank());
        play(q, 0, 49);
        assertEquals(Question.RANK_AVERAGE, q.getRank());
        play(q, 1, 38);
        assertEquals(15, q.getCorrectCount());
        // One wrong cell costs 10 here, so 38 seconds score 48, which now ranks only good.
        assertEquals(10, q.getPenalty());
        assertEquals(Question.RANK_GOOD, q.getRank());
        play(q, 3, 82);
        // Three wrong cells at 82 seconds give 82 + 30 = 112, which ranks poor, and at 113 the
        // rank is bad.
        assertEquals(112, q.getScore());
        assertEquals(Question.RANK_POOR, q.getRank());
        play(q, 3, 83);
        assertEquals(Question.RANK_BAD, q.getRank());

        Question wide = parse(Question.PLUS, "2,2,2,1,0,0,0,0");
        play(wide, 1, 0);
        // With two-digit rows, one wrong cell costs 20 instead of 10.
        assertEquals(20, wide.getPenalty());
    }

    @Test
    public void theTimerCountsDownToTimeOverOrUpWithoutALimit() {
        Question limited = parse(Question.PLUS, "2,2,1,1,0,30,0,0");
        // Construction follows parse's own clock step, so the full 30 seconds remain.
        assertEquals(30, limited.getRemainingSeconds());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        assertEquals(1, limited.getRemainingSeconds());
        assertFalse(limited.isTimeOver());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // After 34 seconds the countdown stops at 0 instead of going negative.
        assertEquals(0, limited.getRemainingSeconds());
        assertTrue(limited.isTimeOver());

        // The same rule on a MINUS question reports elapsed seconds and never runs out of time.
        Question open = parse(Question.MINUS, "2,2,1,1,0,30,0,0");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4000));
        assertEquals(4000, open.getRemainingSeconds());
        assertFalse(open.isTimeOver());
    }

    @Test
    public void advanceCursorFindsTheNextCellNotRightAndWraps() {
        Question q = parse(Question.PLUS, "3,3,1,1,0,0,0,0");
        // A flag of 1 marks a cell right; with every cell right, the cursor stays at (0,0).
        for (int[] row : q.correctFlags) {
            Arrays.fill(row, 1);
        }
        q.advanceCursor();
        assertEquals(0, q.cursorV);
        assertEquals(0, q.cursorH);
        // Flags 0 and 2 both count as not right. From (0,1) the search starts after the current
        // cell, so it reaches (2,0) first and then wraps past the end back to (0,1).
        q.correctFlags[0][1] = 0;
        q.correctFlags[2][0] = 2;
        q.cursorH = 1;
        q.advanceCursor();
        assertEquals(2, q.cursorV);
        assertEquals(0, q.cursorH);
        q.advanceCursor();
        assertEquals(0, q.cursorV);
        assertEquals(1, q.cursorH);
    }
}
