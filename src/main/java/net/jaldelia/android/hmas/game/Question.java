/*
 * Holds one grid puzzle: row operands (vertical) and column operands (horizontal) are combined by
 * addition, subtraction or multiplication. The player's answers are in inputs and per-cell
 * correctness is in correctFlags, both indexed [row][column]. parseState sizes everything from a
 * rule string, generates distinct random operands and calls reset to start the clock. saveState
 * and the Bundle constructor round-trip the whole state. During play, checkAnswers refreshes flags
 * and count, advanceCursor jumps to the next unsolved cell, and markEnd fixes the end time from
 * which elapsed seconds, score, penalty and rank follow.
 */
package net.jaldelia.android.hmas.game;

import android.os.Bundle;

import java.util.Arrays;
import java.util.Random;

public class Question
{
	/**
	 * Prepended to every Bundle key written by saveState and read by the Bundle constructor.
	 */
	private static final String STATE_PREFIX = "Question#";
	/**
	 * The type value also picks the time limit field in the rule string (index type + 5) and the
	 * entry in the penalty table.
	 */
	public static final int PLUS = 0;
	public static final int MINUS = 1;
	public static final int BATSU = 2;
	/**
	 * Values returned by getRank; a higher number is a better rank.
	 */
	public static final int RANK_EXCELLENT = 4;
	public static final int RANK_GOOD = 3;
	public static final int RANK_AVERAGE = 2;
	public static final int RANK_POOR = 1;
	public static final int RANK_BAD = 0;
	/**
	 * Values stored in gameResult by updateResult.
	 */
	public static final int GAME_RESULT_NA = 0;
	public static final int GAME_RESULT_RECORD = 1;
	public static final int GAME_RESULT_NORMAL = 2;

	/**
	 * 0=+, 1=-, 2=*
	 */
	private int type;
	
	/**
	 * 何問目
	 */
	private int index;
	
	/**
	 * Set from the additionalPenalty argument of parseState; StageRecord.fromQuestion turns it
	 * into the cleared state.
	 */
	private boolean hardMode;
	
	/**
	 * Count of correct cells as of the last checkAnswers call; it does not follow later input
	 * changes.
	 */
	private int correctCount;
	/**
	 * Player answers indexed [row][column]; -1 marks an empty cell, set by reset and tested by
	 * isFilled.
	 */
	public int[][] inputs;
	/**
	 * 1 where the last checkAnswers found the cell correct, else 0; advanceCursor skips cells
	 * holding 1.
	 */
	public int[][] correctFlags;
	/**
	 * One operand per column and one per row; generatePuzzle keeps each array free of duplicates.
	 */
	public int[] horizontal;
	public int[] vertical;
	
	/**
	 * 現在地カーソルの横座標
	 */
	public int cursorH;
	
	/**
	 * 現在地カーソルの縦座標
	 */
	public int cursorV;
	
	/**
	 * Seconds allowed, or -1 for no limit.
	 */
	private int timeLimit;
	/**
	 * Wall-clock milliseconds; startTime is set by reset and endTime by markEnd.
	 */
	private long startTime;
	private long endTime;
	
	private int gameResult;
	
	/**
	 * 横の数の桁数
	 */
	public int digitH;
	
	/**
	 * 縦の数の桁数
	 */
	public int digitV;
	
	/**
	 * 縦の数を5の倍数にする
	 */
	private boolean fiveOrTen;
	
	/**
	 * 表示スケール
	 */
	public float scale;
	
	/**
	 * @param type type of the question. 0:+, 1:-, 2:*
	 */
	public Question(int type)
	{
		// Empty arrays leave the grid with zero cells until parseState sizes it.
		this.type = type;
		horizontal = new int[0];
		vertical = new int[0];
		inputs = new int[0][0];
		correctFlags = new int[0][0];
	}
	
	/**
	 * vertical and horizontal are read first because the outer answer and flag arrays are sized
	 * from them.
	 */
	public Question(Bundle bundle)
	{
		horizontal = bundle.getIntArray(STATE_PREFIX + "horizontal");
		vertical = bundle.getIntArray(STATE_PREFIX + "vertical");
		timeLimit = bundle.getInt(STATE_PREFIX + "timelimit");
		cursorH = bundle.getInt(STATE_PREFIX + "cur_h");
		cursorV = bundle.getInt(STATE_PREFIX + "cur_v");
		startTime = bundle.getLong(STATE_PREFIX + "startTime");
		type = bundle.getInt(STATE_PREFIX + "type");
		index = bundle.getInt(STATE_PREFIX + "index");
		gameResult = bundle.getInt(STATE_PREFIX + "game_result");
		digitH = bundle.getInt(STATE_PREFIX + "digit_h");
		digitV = bundle.getInt(STATE_PREFIX + "digit_v");
		fiveOrTen = bundle.getBoolean(STATE_PREFIX + "is5or10");
		scale = bundle.getFloat(STATE_PREFIX + "scale");
		endTime = bundle.getLong(STATE_PREFIX + "endTime");
		correctCount = bundle.getInt(STATE_PREFIX + "correct_count");
		hardMode = bundle.getBoolean(STATE_PREFIX + "hard_mode");

		inputs = new int[vertical.length][horizontal.length];
		correctFlags = new int[vertical.length][horizontal.length];
		// Each freshly allocated row is replaced by the stored row, so rows take the stored
		// lengths.
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = bundle.getIntArray(STATE_PREFIX + "mas[" + i + "]");
		}
		for (int i = 0; i < correctFlags.length; i++) {
			correctFlags[i] = bundle.getIntArray(STATE_PREFIX + "correct[" + i + "]");
		}
	}
	
	/**
	 * Fills vertical and horizontal from a Random seeded with seed; the level argument picks the
	 * full range, its lower half (1) or its upper half (2).
	 */
	private void generatePuzzle(long seed)
	{
		Random rand = new Random(seed);
		boolean adjusted = false;
		
		// For 3 digits by 3 digits, level 1 limits both sides to 100..549.
		if (type == PLUS) {
			if (digitV == digitH && digitV == 3) {
				// 3桁+3桁のときは値の範囲を半分にする
				fillRandomValues(rand, vertical, digitV, fiveOrTen, 1);
				fillRandomValues(rand, horizontal, digitH, false, 1);
			} else {
				fillRandomValues(rand, vertical, digitV, fiveOrTen, 0);
				fillRandomValues(rand, horizontal, digitH, false, 0);
			}
		} else if (type == MINUS) {
			if (digitV > digitH) {
				// 答えが負の数にならないように
				adjusted = fillRandomValues(rand, vertical, digitV, fiveOrTen, 0);
				// A true return means the values were widened beyond the nominal digit count, so
				// the count grows by one, which also raises getPenalty.
				if (adjusted) {
					digitV++;
				}
				adjusted = fillRandomValues(rand, horizontal, digitH, false, 0);
				if (adjusted) {
					digitH++;
				}
			} else {
				// 縦の値を上半分、横の値を下半分から選び、答えが負の数にならないように
				adjusted  = fillRandomValues(rand, vertical, digitV, fiveOrTen, 2);
				if (adjusted) {
					digitV++;
				}
				adjusted = fillRandomValues(rand, horizontal, digitH, false, 1);
				if (adjusted) {
					digitH++;
				}
			}
		} else if (type == BATSU) {
			fillRandomValues(rand, vertical, digitV, fiveOrTen, 0);
			fillRandomValues(rand, horizontal, digitH, false, 0);
		} else {
			// Any other type throws.
			throw new IllegalStateException("type=" + type);
		}
	}
	

	/**
	 * Returns true when the range had to be widened to fit all values. Example: digit 2, level 0,
	 * no fiveOrTen gives offset 10 and adjustedMax 90, so r is in 10..99; with fiveOrTen, the
	 * multiplier is 5 and adjustedMax is 18, so r is one of 10, 15, ..., 95.
	 */
	private static boolean fillRandomValues(Random rand, int[] values, int digit, boolean fiveOrTen, int level)
	{
		boolean adjusted = false;
		int offset = 0;
		int multiplier = fiveOrTen ? 5 : 1;
		
		// Any digit other than 2 or 3 uses 0..9, or 0..4 and 5..9 for levels 1 and 2.
		int max = 10;
		switch (digit) {
			case 2:
				offset = 10;
				max = 90;// min 10, max 99
				if (level == 1 || level == 2) {
					max = 45;
				}
				break;
			case 3:
				offset = 100;
				max = 900;
				if (level == 1 || level == 2) {
					max = 450;
				}
				break;
			default:
				if (level == 1 || level == 2) {
					max = 5;
				}
				break;
		}
		
		// Example of widening: digit 1 with fiveOrTen gives adjustedMax 2 (values 0 and 5); for 4
		// values it becomes 4, allowing 0, 5, 10 and 15, two of which exceed one digit.
		int adjustedMax = max / multiplier;
		if (adjustedMax < values.length) {
			adjustedMax = values.length;
			adjusted = true;
		}
		
		for (int i = 0; i < values.length; i++) {
			// Level 2 shifts the start by the full span of the range; for digit 2 that is 10 + 45
			// = 55, giving 55..99.
			int adjustedOffset = offset + ((level == 2) ? adjustedMax*multiplier : 0);
			// Masking the sign bit makes the draw non-negative before %, so r never falls below
			// adjustedOffset.
			int r = ((rand.nextInt() & 0x7fffffff) % adjustedMax) * multiplier + adjustedOffset;  
			
			// 値が重ならないように
			int j = 0;
			while (j < i) {
				if (values[j] == r) {
					break;
				}
				j++;
			}
			// On a duplicate the same slot is drawn again; widening above guarantees at least
			// values.length distinct candidates exist.
			if (j != i) {
				i--;
				continue;
			}
			values[i] = r;
		}
		
		return adjusted;
	}
	


	/**
	 * 1マスの大きさ
	 */
	public float getCellSize()
	{
		// Fixed cell size in unscaled units; updateScale uses the same 120.
		return 120;
	}
	
	/**
	 * Example: 5 columns, w=1080, h=1920: 960 < 1080, so viewSize is 600 and scale is 2 * 600 /
	 * 1080, about 1.11.
	 */
	public void updateScale(int w, int h)
	{
		int viewSize;
		float scale;
		// h / 2 is integer division; width is used when it exceeds half the height, otherwise rows
		// are fitted to half the height.
		if (h / 2 < w) {
			viewSize = horizontal.length * 120;
			scale = 2.0f * (viewSize / (float) w);
		} else {
			viewSize = vertical.length * 120;
			scale = 2.0f * (viewSize / (float) (h / 2));
		}
		// The local scale shadows the field; the result is clamped to 1..3.5 before being stored.
		this.scale = Math.min(3.5f, Math.max(1, scale));
	}

	/**
	 * 問題セットパラメータから、問題を生成する
	 */
	public void parseState(int index, boolean additionalPenalty, String ruleSet) {
		// ruleSet is comma-separated: rows, columns, row digits, column digits, a "1" flag for
		// multiples of five, then one time limit per type.
		this.index = index;
		this.hardMode = additionalPenalty;
		String[] nums = ruleSet.split(",");
		int vLen = Integer.parseInt(nums[0]);
		int hLen = Integer.parseInt(nums[1]);
		this.digitV = Integer.parseInt(nums[2]);
		this.digitH = Integer.parseInt(nums[3]);
		this.fiveOrTen = "1".equals(nums[4]);
		// Example: "4,5,1,2,0,60,90,120" with MINUS (1) reads nums[6], a limit of 90.
		int timeLimit = Integer.parseInt(nums[type + 5]);
		horizontal = new int[hLen];
		vertical = new int[vLen];
		this.timeLimit = (timeLimit > 0) ? timeLimit : -1;
		cursorH = 0;
		cursorV = 0;
		inputs = new int[vertical.length][horizontal.length];
		correctFlags = new int[vertical.length][horizontal.length];
		
		// Seeded with the current time, so each call gives a new puzzle; reset must follow because
		// new arrays hold 0, not the -1 that marks empty cells.
		generatePuzzle(System.currentTimeMillis());
		reset();
	}
	
	/**
	 * Keys must match those read by the Bundle constructor, with one key per row of inputs and of
	 * correctFlags.
	 */
	public void saveState(Bundle bundle)
	{
		bundle.putIntArray(STATE_PREFIX + "horizontal", horizontal);
		bundle.putIntArray(STATE_PREFIX + "vertical", vertical);
		bundle.putInt(STATE_PREFIX + "timelimit", timeLimit);
		bundle.putInt(STATE_PREFIX + "cur_h", cursorH);
		bundle.putInt(STATE_PREFIX + "cur_v", cursorV);
		bundle.putLong(STATE_PREFIX + "startTime", startTime);
		bundle.putInt(STATE_PREFIX + "type", type);
		bundle.putInt(STATE_PREFIX + "index", index);
		bundle.putInt(STATE_PREFIX + "game_result", gameResult);
		bundle.putInt(STATE_PREFIX + "digit_h", digitH);
		bundle.putInt(STATE_PREFIX + "digit_v", digitV);
		bundle.putBoolean(STATE_PREFIX + "is5or10", fiveOrTen);
		bundle.putFloat(STATE_PREFIX + "scale", scale);
		bundle.putLong(STATE_PREFIX + "endTime", endTime);
		bundle.putInt(STATE_PREFIX + "correct_count", correctCount);
		bundle.putBoolean(STATE_PREFIX + "hard_mode", hardMode);
		for (int i = 0; i < inputs.length; i++) {
			bundle.putIntArray(STATE_PREFIX + "mas[" + i + "]", inputs[i]);
		}
		for (int i = 0; i < correctFlags.length; i++) {
			bundle.putIntArray(STATE_PREFIX + "correct[" + i + "]", correctFlags[i]);
		}
	}

	public void updateResult(StageRecord stage)
	{
		// The stored okAnswer defaults to -1 for an unplayed stage, so any count reaches it and NA
		// is never chosen there.
		if (getCorrectCount() < stage.okAnswer) {
			// 正答数が記録正答数に達していない場合
			gameResult = GAME_RESULT_NA;
		} else if (getCorrectCount() == stage.okAnswer && stage.clearTime < getElapsedSeconds()) {
			// 正答数が記録正答数と同じで、記録のクリアタイムが今回の経過時間より短い場合
			gameResult = GAME_RESULT_RECORD;
		} else {
			// その他
			gameResult = GAME_RESULT_NORMAL;
		}
	}

	public float getSpacing()
	{
		return getCellSize();
	}

	/**
	 * h is the column and v the row, the reverse of the [v][h] array order.
	 */
	public boolean isCorrect(int h, int v)
	{
		boolean result;
		switch (type) {
		case PLUS:
			result = (inputs[v][h] == (vertical[v] + horizontal[h]));
			break;
		case MINUS:
			result = (inputs[v][h] == (vertical[v] - horizontal[h]));
			break;
		case BATSU:
			result = (inputs[v][h] == (vertical[v] * horizontal[h]));
			break;
		default:
			throw new IllegalStateException("type=" + type);
		}
		return result;
	}

	public boolean isHardMode()
	{
		return hardMode;
	}

	public void reset()
	{
		// Restarts the clock and clears the board; all flags at 0 make advanceCursor treat every
		// cell as unsolved.
		startTime = System.currentTimeMillis();
		for (int[] a : inputs) {
			Arrays.fill(a, -1);
		}
		for (int[] a : correctFlags) {
			Arrays.fill(a, 0);
		}
	}
	
	public void markEnd()
	{
		endTime = System.currentTimeMillis();
	}
	
	public int getElapsedSeconds()
	{
		// Whole seconds, truncated, between reset and markEnd.
		return (int) ((endTime - startTime) / 1000);
	}

	public int getType()
	{
		return type;
	}
	
	public int getIndex()
	{
		return index;
	}

	public boolean isTimeOver()
	{
		// Puzzles with no limit (-1) never time out.
		return (timeLimit != -1 && getRemainingSeconds() <= 0);
	}
	
	/**
	 * Counts elapsed seconds up when there is no limit, otherwise counts down clamped at 0; e.g. a
	 * limit of 60 after 75 s gives 0.
	 */
	public int getRemainingSeconds() {
		return (timeLimit == -1) ? (int) ((System.currentTimeMillis() - startTime) / 1000L) :
			Math.max(timeLimit - (int)((System.currentTimeMillis() - startTime) / 1000L), 0);
	}

	/**
	 * Any -1 cell means not filled; a grid with no cells counts as filled.
	 */
	public boolean isFilled()
	{
		for (int y = 0; y < inputs.length; y++) {
			for (int x = 0; x < inputs[y].length; x++) {
				if (inputs[y][x] == -1) {
					return false;
				}
			}
		}
		return true;
	}

	public int getCorrectCount()
	{
		return correctCount;
	}

	public boolean isCurrentCorrect()
	{
		return isCorrect(cursorH, cursorV);
	}

	/**
	 * Rebuilds every flag and the count from the current inputs.
	 */
	public void checkAnswers()
	{
		int count = 0;
		for (int v = 0; v < vertical.length; v++) {
			for (int h = 0; h < horizontal.length; h++) {
				this.correctFlags[v][h] = (this.isCorrect(h, v)) ? 1 : 0;
				count = (this.correctFlags[v][h] == 1) ? count + 1 : count;
			}
		}
		this.correctCount = count;
	}

	public void advanceCursor()
	{
		// Row-major index of the cell after the cursor, wrapping; e.g. 2 rows by 3 columns with
		// the cursor at row 1, column 2 gives (3 + 2 + 1) % 6 = 0, the top-left cell.
		int pos = (cursorV * horizontal.length + cursorH + 1) % getCellCount();
		
		// Stops at the first cell from pos whose flag is not 1; when all are solved the cursor
		// stays put.
		for (int i = 0; i < getCellCount(); i++) {
			int p = (i + pos) % getCellCount();
			int y = p / horizontal.length;
			int x = p % horizontal.length;
			if (correctFlags[y][x] != 1) {
				cursorV = y;
				cursorH = x;
				break;
			}
		}
	}
	
	public int getCellCount()
	{
		return vertical.length * horizontal.length;
	}

	public int getRemainingCount()
	{
		return getCellCount() - getCorrectCount();
	}

	/**
	 * Score in seconds, elapsed time plus penalty; lower is better.
	 */
	public int getScore()
	{
		return getElapsedSeconds() + getPenalty();
	}

	public int getPenalty()
	{
		int[] penaltyTable = {10, 10, 10};
		// Unsolved cells include empty ones; e.g. 3 unsolved with 2-digit columns and 1-digit rows
		// gives 3 * 10 * 2 * 1 = 60.
		return (getRemainingCount() * penaltyTable[this.type] * digitH * digitV);
	}

	/**
	 * @return ゲーム終了後の結果.
	 * GAME_RESULT_NA || GAME_RESULT_RECORD || GAME_RESULT_NORMAL
	 */
	public int getGameResult() {
		return gameResult;
	}
	
	public int getRank()
	{
		int remainingCount = getRemainingCount();
		int score = getScore();
		// Thresholds are 3, 5 and 7 seconds per cell; with 20 cells, Excellent needs all correct
		// and score at most 60, then Good at most 60, Average 100, Poor 140.
		return remainingCount == 0 && score <= 3 * getCellCount() ? Question.RANK_EXCELLENT :
			(score <= 3 * getCellCount()) ? Question.RANK_GOOD :
				(score <= 5 * getCellCount()) ? Question.RANK_AVERAGE :
					(score <= 7 * getCellCount()) ? Question.RANK_POOR :
						Question.RANK_BAD;
	}
}
