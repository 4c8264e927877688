/*
 * Drives HMasActivity through Robolectric with button clicks, back key events, hand-built
 * multi-pointer MotionEvents and shadow-clock time. Each step is checked against the numeric state
 * the activity reports from getState. Helpers fill the addition grid from the session's Question,
 * write StageRecord preferences directly and reach the SoundPool by reflection. Others render
 * views into bitmaps and count pixels near a colour. setUp builds a fresh activity per test, and
 * some tests rebuild or recreate it to check what survives.
 */
package net.jaldelia.android.hmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import net.jaldelia.android.hmas.game.Question;
import net.jaldelia.android.hmas.game.StageRecord;
import net.jaldelia.android.hmas.game.StampCard;
import net.jaldelia.android.hmas.view.HMasFront;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the game screens, driven through HMasActivity's buttons, keys and touches. */
@RunWith(RobolectricTestRunner.class)
public class HMasActivityTest {

    /**
     * Indexed by digit value, so type can map a character c to DIGITS[c - '0'].
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
        R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    /**
     * Kept so recreationKeepsStateAndQuestion can call recreate on the same controller.
     */
    private ActivityController<HMasActivity> controller;
    private HMasActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HMasActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void back() {
        // Sends both a down and an up event, as a real back press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void idle(long millis) {
        // Advances the shadow clock and runs every main-looper task that falls due, so countdowns
        // and delayed steps run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int number) {
        // Clicks the digits of the decimal form, most significant first. A negative number would
        // index DIGITS with '-' and throw.
        for (char c : Integer.toString(number).toCharArray()) {
            click(DIGITS[c - '0']);
        }
    }

    /** Types every cell of an addition grid row by row, the cells in wrongCells with a wrong sum. */
    private void fill(int... wrongCells) {
        Question q = activity.getSession();
        for (int cell = 0; cell < q.getCellCount(); cell++) {
            // Cells are numbered row by row. With three columns, cell 4 is row v = 1 and column h
            // = 1.
            int v = cell / q.horizontal.length;
            int h = cell % q.horizontal.length;
            boolean wrong = false;
            for (int w : wrongCells) {
                wrong |= w == cell;
            }
            // The correct entry is the row number plus the column number, and a listed cell gets
            // one more than that.
            type(q.vertical[v] + q.horizontal[h] + (wrong ? 1 : 0));
            // Next is clicked between cells but not after the last one. The cursor stays on the
            // last cell so the caller's own Next click ends the stage.
            if (cell < q.getCellCount() - 1) {
                click(R.id.btnNext);
            }
        }
    }

    /** Opens the first addition stage from the title. */
    private void startStage1() {
        click(R.id.btnAdd);
        click(R.id.btnStage1);
    }

    /** Plays the first addition stage for millis, fills it (wrongCells wrong), ends it and shows the result. */
    private void playToResult(long millis, int... wrongCells) {
        startStage1();
        idle(millis);
        fill(wrongCells);
        click(R.id.btnNext);
        // finishChecksSavesUnlocksAndStamps shows state 6 is reached 1000 ms after the stage ends.
        idle(1000);
    }

    /**
     * Loads the stored record, overwrites its fields, marks it state 1 and commits synchronously,
     * so the activity reads the new values at once.
     */
    private void saveRecord(int category, int stage, int clearTime, int masCount, int okAnswer) {
        SharedPreferences prefs = StageRecord.getPrefs(activity);
        StageRecord record = StageRecord.load(prefs, category, stage);
        record.clearTime = clearTime;
        record.masCount = masCount;
        record.okAnswer = okAnswer;
        record.state = 1;
        SharedPreferences.Editor editor = prefs.edit();
        record.saveToEditor(editor);
        editor.commit();
    }

    private static SoundPool soundPool(HMasActivity activity) throws Exception {
        // soundPlayer is looked up on GameActivity because getDeclaredField only finds fields
        // declared on the class it is called on.
        Field player = GameActivity.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        Object soundPlayer = player.get(activity);
        Field pool = soundPlayer.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(soundPlayer);
    }

    private static int[] draw(View view) {
        // Runs pending main-thread work first, then draws the view at its current size. A zero
        // width or height makes createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        bitmap.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        return pixels;
    }

    /** Counts the pixels drawn in the given colour (text is anti-aliased, so only its core counts). */
    private static int pixels(View view, int color) {
        int count = 0;
        for (int p : draw(view)) {
            // A pixel counts when its summed RGB differences are below 10, with alpha ignored. For
            // example, (250, 2, 0) against pure red is 5 + 2 + 0 = 7 and counts.
            if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                    + Math.abs(Color.blue(p) - Color.blue(color)) < 10) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startShowsTitleAndLoadsSounds() throws Exception {
        assertEquals(0, activity.getState());
        for (int id : new int[] {R.id.btnAdd, R.id.btnSub, R.id.btnMul, R.id.btnStamp, R.id.dd_link, R.id.pp_link}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        assertNotNull(soundPool(activity));
    }

    @Test
    public void stageSelectShowsBestTimesLocksStagesAndGoesBack() {
        // A clear time of 75 seconds appears as "★01:15", and only under the first stage of the
        // subtraction screen.
        saveRecord(Question.MINUS, 0, 75, 9, 9);
        for (int op : new int[] {R.id.btnAdd, R.id.btnSub, R.id.btnMul}) {
            click(op);
            assertEquals(1, activity.getState());
            for (int stage = 1; stage <= 5; stage++) {
                // The ids txtStage1 to txtStage5 are looked up by name through getIdentifier.
                assertTrue(text(activity.getResources().getIdentifier("txtStage" + stage, "id", activity.getPackageName()))
                        .endsWith(op == R.id.btnSub && stage == 1 ? "★01:15" : "--:--"));
            }
            back();
            assertEquals(0, activity.getState());
        }
        click(R.id.btnAdd);
        // Stage 1 has an ordinary background while stage 2, never reached, has the gray one.
        // Clicking stage 2 leaves the state at 1.
        assertNotEquals(R.drawable.game_select_gray_button_stateful,
                shadowOf(activity.findViewById(R.id.btnStage1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.game_select_gray_button_stateful,
                shadowOf(activity.findViewById(R.id.btnStage2).getBackground()).getCreatedFromResId());
        click(R.id.btnStage2);
        assertEquals(1, activity.getState());
    }

    @Test
    public void longPressShowsStageDetails() {
        // Eight hits of nine shows as "88%": 8 / 9 is 88.9 and is shown without rounding up.
        saveRecord(Question.PLUS, 0, 75, 9, 8);
        click(R.id.btnAdd);
        activity.findViewById(R.id.btnStage1).performLongClick();
        assertEquals("CLEAR TIME: 01:15\nHIT: 08/09 88%", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnStage2).performLongClick();
        assertEquals("CLEAR TIME: --:--\nHIT: --/--", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playBuildsTheStageAndFillsItUntilEnd() {
        startStage1();
        assertEquals(3, activity.getState());
        Question q = activity.getSession();
        assertEquals(3, q.vertical.length);
        assertEquals(3, q.horizontal.length);
        assertEquals("01:00", text(R.id.question_remain));
        // 5.1 s of shadow time takes the one-minute display from 01:00 to 00:55.
        idle(5100);
        assertEquals("00:55", text(R.id.question_remain));

        type(7);
        assertEquals(7, q.inputs[0][0]);
        // Clear resets the current cell to -1, the value for an empty entry.
        click(R.id.btnClear);
        assertEquals(-1, q.inputs[0][0]);
        click(R.id.btnNext);
        assertEquals(1, q.cursorH);
        // Next moved the cursor to column 1, so it is put back so that fill starts at cell 0.
        q.cursorH = 0;
        fill();
        // The label turns to "End" once every cell holds an entry. It goes back to "Next" when the
        // last cell is cleared.
        assertEquals("End", text(R.id.btnNext));
        click(R.id.btnClear);
        assertEquals("Next", text(R.id.btnNext));
        type(5);
        assertEquals("End", text(R.id.btnNext));
    }

    @Test
    public void digitKeysKeepEachOperationsLimit() {
        for (int category = 0; category < 3; category++) {
            // Marks the record at stage index 4, the stage btnStage5 opens, as state 1 for each of
            // the three categories.
            saveRecord(category, 4, Integer.MAX_VALUE, -1, -1);
        }
        // The stage's numbers have two digits each: + allows 3 digits, - 2 and x 4.
        int[] expected = {4, 34, 1234};
        int[] operators = {R.id.btnAdd, R.id.btnSub, R.id.btnMul};
        for (int i = 0; i < 3; i++) {
            click(operators[i]);
            click(R.id.btnStage5);
            type(1234);
            assertEquals(expected[i], activity.getSession().inputs[0][0]);
            back();
            // Back pauses the stage, and btnMenu then returns to the title, state 0.
            click(R.id.btnMenu);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewsDrawGridEntriesAndNumbersAroundTheCursor() {
        startStage1();
        View grid = activity.findViewById(R.id.view);
        View left = activity.findViewById(R.id.left);
        View top = activity.findViewById(R.id.top);
        int answerColor = activity.getColor(R.color.game_answercolor);
        // Before any entry, no pixel in the grid has the answer colour.
        assertEquals(0, pixels(grid, answerColor));
        type(8);
        assertTrue(pixels(grid, answerColor) > 0);
        assertTrue(pixels(left, Color.BLACK) > 0);
        assertTrue(pixels(top, Color.BLACK) > 0);
        // The grid marks the cursor's cell, the left strip its row and the top strip its column.
        int[][] before = {draw(grid), draw(left), draw(top)};
        activity.getSession().cursorV = 1;
        assertFalse(Arrays.equals(before[0], draw(grid)));
        assertFalse(Arrays.equals(before[1], draw(left)));
        // Moving only cursorV changes the grid and left strip drawings and leaves the top strip
        // unchanged.
        assertTrue(Arrays.equals(before[2], draw(top)));
        activity.getSession().cursorV = 0;
        activity.getSession().cursorH = 2;
        assertFalse(Arrays.equals(before[0], draw(grid)));
        assertTrue(Arrays.equals(before[1], draw(left)));
        assertFalse(Arrays.equals(before[2], draw(top)));
    }

    /**
     * Builds one MotionEvent from x,y pairs, with pointer ids 0 to n-1. It is handed straight to
     * the activity's onTouchEvent, so no view is hit-tested.
     */
    private void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void swipe(float dx, float dy) {
        // Every swipe starts at (200, 200) and lifts at the offset point, with no move events
        // between.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
    }

    @Test
    public void swipesMoveTheCursorAndPinchZooms() {
        startStage1();
        Question q = activity.getSession();
        // A 100-pixel left swipe moves one column right. Two more from column 1 wrap to the start
        // of the next row. A right swipe from (row 1, column 0) goes back to the end of row 0.
        swipe(-100, 0);
        assertEquals(1, q.cursorH);
        swipe(-100, 0);
        swipe(-100, 0);
        assertEquals(0, q.cursorH);
        assertEquals(1, q.cursorV);
        swipe(100, 0);
        assertEquals(2, q.cursorH);
        assertEquals(0, q.cursorV);
        // A 5-pixel swipe is too short to move the cursor.
        swipe(5, 5);
        assertEquals(2, q.cursorH);
        // A downward swipe on row 0 leaves cursorV at 0, and three upward swipes end on row 2.
        swipe(0, 100);
        assertEquals(0, q.cursorV);
        swipe(0, -100);
        swipe(0, -100);
        swipe(0, -100);
        assertEquals(2, q.cursorV);
        assertEquals(2, q.cursorH);

        // The first two-finger move is at a 100-pixel gap. Spreading to 125 lowers the scale from
        // 2 to 1.6, and spreading to 400 pins it at 1. Pinching in from 120 down to 2 pixels
        // raises it, ending at 3.5.
        q.scale = 2;
        touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 225, 100);
        assertEquals(1.6f, q.scale, 0.001f);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 100);
        assertEquals(1f, q.scale, 0.001f);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 120, 100);
        assertEquals(1f, q.scale, 0.001f);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 110, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 104, 100);
        assertEquals(2.5f, q.scale, 0.001f);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 102, 100);
        assertEquals(3.5f, q.scale, 0.001f);
    }

    @Test
    public void backPausesAndTimeOverEndsThePausedGame() {
        startStage1();
        type(4);
        // Back during play gives state 4 and shows the pause view. A second back returns to state
        // 3 with the typed entry kept.
        back();
        assertEquals(4, activity.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vwPause).getVisibility());
        back();
        assertEquals(3, activity.getState());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.vwPause).getVisibility());
        assertEquals(4, activity.getSession().inputs[0][0]);
        back();
        click(R.id.btnResume);
        assertEquals(3, activity.getState());
        back();
        click(R.id.btnMenu);
        assertEquals(0, activity.getState());

        startStage1();
        back();
        // 61 s is past the one-minute limit, and the test expects state 6 even though the game is
        // paused.
        idle(61000);
        assertEquals(6, activity.getState());
    }

    @Test
    public void finishChecksSavesUnlocksAndStamps() {
        startStage1();
        fill();
        click(R.id.btnNext);
        // Ending the stage gives state 5 with HMasFront running, then state 6 after one second.
        assertEquals(5, activity.getState());
        assertTrue(((HMasFront) activity.findViewById(R.id.vwFront)).isRunning());
        idle(1000);
        assertEquals(6, activity.getState());

        SharedPreferences prefs = StageRecord.getPrefs(activity);
        StageRecord record = StageRecord.load(prefs, Question.PLUS, 0);
        assertEquals(9, record.okAnswer);
        assertEquals(9, record.masCount);
        // With all nine right, both okAnswer and masCount are 9 and the record at stage index 1
        // reports cleared. Today is stamped, and btnWrong is hidden because nothing is wrong.
        assertTrue(StageRecord.load(prefs, Question.PLUS, 1).isCleared());
        assertTrue(StampCard.load(activity).isMarked(Calendar.getInstance()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnWrong).getVisibility());
    }

    @Test
    public void resultShowsTimesAndCountsAndKeepsTheBetterRecord() {
        saveRecord(Question.PLUS, 0, 3, 9, 9);
        // Five seconds of play with cell 4 wrong shows 0:05 time, 0:10 penalty and a 0:15 score,
        // the sum of the two.
        playToResult(5000, 4);
        assertEquals(6, activity.getState());
        assertEquals("0:05", text(R.id.result_time));
        assertEquals("0:10", text(R.id.result_penalty));
        assertEquals("0:15", text(R.id.result_score));
        assertEquals("8", text(R.id.result_ok));
        assertEquals("1", text(R.id.result_ng));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnWrong).getVisibility());
        assertEquals(Question.GAME_RESULT_NA, activity.getSession().getGameResult());

        SharedPreferences prefs = StageRecord.getPrefs(activity);
        // The stored clear time of 3 is kept against the worse 15-second score. With one wrong
        // cell, stage index 1 is not cleared.
        assertEquals(3, StageRecord.load(prefs, Question.PLUS, 0).clearTime);
        assertFalse(StageRecord.load(prefs, Question.PLUS, 1).isCleared());
        click(R.id.btnToTitle);
        assertEquals(0, activity.getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reviewGradesEachDigitAtOnce() {
        playToResult(0, 4);
        // Review is state 7 with the button labelled "End". The cursor starts on row 1, column 1,
        // the wrong cell, which is drawn in the wrong-answer colour.
        click(R.id.btnWrong);
        assertEquals(7, activity.getState());
        assertEquals("End", text(R.id.btnNext));
        Question q = activity.getSession();
        assertEquals(1, q.cursorV);
        assertEquals(1, q.cursorH);
        View grid = activity.findViewById(R.id.view);
        int wrongColor = activity.getColor(R.color.game_wronganswercolor);
        assertTrue(pixels(grid, wrongColor) > 0);

        click(R.id.btnClear);
        type(q.vertical[1] + q.horizontal[1]);
        // Typing the right sum sets that cell's correctFlags to 2 and redraws it in the correct
        // colour. A wrong sum sets it back to 0.
        assertEquals(2, q.correctFlags[1][1]);
        assertEquals(0, pixels(grid, wrongColor));
        assertTrue(pixels(grid, activity.getColor(R.color.game_correctanswercolor)) > 0);
        click(R.id.btnClear);
        type(q.vertical[1] + q.horizontal[1] + 1);
        assertEquals(0, q.correctFlags[1][1]);

        // From review, both back and the End button return to the result, state 6.
        back();
        assertEquals(6, activity.getState());
        click(R.id.btnWrong);
        click(R.id.btnNext);
        assertEquals(6, activity.getState());
    }

    @Test
    public void stampCardShowsTheMonthWithChecksAndMovesAcrossYears() {
        StampCard stamps = StampCard.load(activity);
        // The stamp is saved before a new activity is built, so that activity loads it.
        stamps.markToday();
        stamps.save(activity);
        activity = Robolectric.buildActivity(HMasActivity.class).setup().get();
        click(R.id.btnStamp);
        assertEquals(8, activity.getState());

        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.YEAR) + "年", text(R.id.st_year));
        assertEquals((today.get(Calendar.MONTH) + 1) + "月", text(R.id.st_month));
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index counts from the first of the month, and DAY_OF_WEEK - 1 puts Sunday at 0. If
        // the 1st is a Wednesday (4) and today is the 10th, cell = 3 + 9 = 12, which is week row
        // 1, column 5.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + today.get(Calendar.DAY_OF_MONTH) - 1;
        int[] weeks = {R.id.stamp_week0, R.id.stamp_week1, R.id.stamp_week2, R.id.stamp_week3, R.id.stamp_week4, R.id.stamp_week5};
        ViewGroup day = (ViewGroup) ((ViewGroup) activity.findViewById(weeks[cell / 7])).getChildAt(cell % 7);
        assertEquals(View.VISIBLE, day.getChildAt(0).getVisibility());
        assertEquals("" + today.get(Calendar.DAY_OF_MONTH), ((TextView) day.getChildAt(1)).getText().toString());

        // Twelve left clicks go back one year. The same day view then shows an unstamped day, so
        // its check is hidden.
        for (int i = 0; i < 12; i++) {
            click(R.id.st_left_button);
        }
        assertEquals((today.get(Calendar.YEAR) - 1) + "年", text(R.id.st_year));
        assertEquals(View.INVISIBLE, day.getChildAt(0).getVisibility());
        // Thirteen right clicks end one month after the starting month.
        for (int i = 0; i < 13; i++) {
            click(R.id.st_right_button);
        }
        today.add(Calendar.MONTH, 1);
        assertEquals(today.get(Calendar.YEAR) + "年", text(R.id.st_year));
        assertEquals((today.get(Calendar.MONTH) + 1) + "月", text(R.id.st_month));
        back();
        assertEquals(0, activity.getState());
    }

    @Test
    public void linksOpenTheWebAndPrivacyPages() {
        click(R.id.dd_link);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.web_url)), web.getData());
        click(R.id.pp_link);
        assertEquals(Uri.parse(activity.getString(R.string.pp_url)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void recreationKeepsStateAndQuestion() {
        // Recreating while paused restores state 4 and a new Question with the same numbers, entry
        // and scale.
        startStage1();
        type(6);
        back();
        Question before = activity.getSession();
        activity = controller.recreate().get();
        assertEquals(4, activity.getState());
        click(R.id.btnResume);
        assertEquals(3, activity.getState());
        Question after = activity.getSession();
        assertNotEquals(before, after);
        assertEquals(before.vertical[2], after.vertical[2]);
        assertEquals(before.horizontal[1], after.horizontal[1]);
        assertEquals(6, after.inputs[0][0]);
        assertEquals(before.scale, after.scale, 0f);

        activity = controller.recreate().get();
        // After a second recreate, 2 s of play are counted. Clear removes the 6 in cell 0 so that
        // fill can start there.
        idle(2000);
        click(R.id.btnClear);
        fill();
        click(R.id.btnNext);
        assertEquals(5, activity.getState());
        // Recreating during the ending animation lands on the result, state 6, showing 0:02 and
        // nine hits. A further recreate shows the same texts.
        activity = controller.recreate().get();
        assertEquals(6, activity.getState());
        String[] result = {text(R.id.result_time), text(R.id.result_score), text(R.id.result_ok)};
        assertArrayEquals(new String[] {"0:02", "0:02", "9"}, result);
        activity = controller.recreate().get();
        assertEquals(6, activity.getState());
        assertArrayEquals(result, new String[] {text(R.id.result_time), text(R.id.result_score), text(R.id.result_ok)});
        SharedPreferences prefs = StageRecord.getPrefs(activity);
        assertTrue(StageRecord.load(prefs, Question.PLUS, 1).isCleared());
        click(R.id.btnToTitle);
        startStage1();
        assertEquals(3, activity.getState());
    }

    @Test
    public void soundsPlayAtMusicVolumeOnlyWithTheRingerNormal() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to a third of its maximum. The first click's left volume must equal
        // that ratio.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, 0);
        float volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        click(R.id.btnAdd);
        SoundPool pool = soundPool(activity);
        assertEquals(volume, shadowOf(pool).getResourcePlaybacks(R.raw.click).get(0).leftVolume, 0.001f);
        click(R.id.btnStage1);
        // The first back pauses and the second resumes, and click2 is expected among the sounds
        // played.
        back();
        back();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click2));

        // With the ringer silent, the back that pauses the game plays no click.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shadowOf(pool).clearPlayed();
        back();
        assertEquals(4, activity.getState());
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
    }
}
