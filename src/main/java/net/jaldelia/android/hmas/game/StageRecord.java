/*
 * Holds one stage's saved result, keyed by category (a Question type) and stage index. load reads
 * the fields from the "Record" preferences through PrefsReader, and saveToEditor and saveToIntent
 * write the same keys through PrefsWriter. fromQuestion fills a record from a finished Question,
 * and createGrid builds per-category arrays whose entries start null.
 */
package net.jaldelia.android.hmas.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.jaldelia.android.hmas.R;
import net.jaldelia.android.hmas.prefs.PrefsReader;
import net.jaldelia.android.hmas.prefs.PrefsWriter;

public class StageRecord
{
	/**
	 * Order matches categories 0 to 2 (PLUS, MINUS, BATSU); each string holds that category's
	 * stage count as a number.
	 */
	private static final int[] stageLabels = {
		R.string.txt_plus_stage_num,
		R.string.txt_minus_stage_num,
		R.string.txt_batsu_stage_num,
	};
	
	public int category;
	public int stage;
	
	public int clearTime;
	public int masCount;
	public int okAnswer;
	public int score;
	public int rank;
	/**
	 * 状態： 0=未クリア, 1=クリア済
	 */
	public int state;

	private StageRecord(int category, int stage)
	{
		this.category = category;
		this.stage = stage;
	}
	
	public StageRecord(Question question)
	{
		fromQuestion(question);
	}
	
	public static StageRecord load(SharedPreferences pref, int category, int stage)
	{
		StageRecord self = new StageRecord(category, stage);
		PrefsReader r = new PrefsReader(pref);
		readFields(r, self);
		return self;
	}

	private static StageRecord readFields(PrefsReader r, StageRecord self)
	{
		// Keys look like "Record#1_4_score"; writeFields must build the same prefix.
		String prefix = "Record#" + self.category + "_" + self.stage;
		// Defaults for an unplayed stage are the largest time and score, -1 counts and RANK_BAD;
		// stage 0 alone defaults to state 1.
		self.clearTime = r.getInt(prefix + "_clearTime", Integer.MAX_VALUE);
		self.masCount = r.getInt(prefix + "_masCount", -1);
		self.okAnswer = r.getInt(prefix + "_okAnswer", -1);
		self.score = r.getInt(prefix + "_score", Integer.MAX_VALUE);
		self.rank = r.getInt(prefix + "_rank", Question.RANK_BAD);
		self.state = r.getInt(prefix + "_state", (self.stage == 0) ? 1 : 0);
		return self;
	}
	
	private void writeFields(PrefsWriter w)
	{
		String prefix = "Record#" + category + "_" + stage;
		w.putInt(prefix + "_clearTime", clearTime);
		w.putInt(prefix + "_masCount", masCount);
		w.putInt(prefix + "_okAnswer", okAnswer);
		w.putInt(prefix + "_score", score);
		w.putInt(prefix + "_rank", rank);
		w.putInt(prefix + "_state", state);
	}
	
	public static StageRecord[] createStages(Context context, int category)
	{
		String stageNum = context.getResources().getString(stageLabels[category]);
		// The resource text is parsed as an int, so non-numeric text throws NumberFormatException;
		// the array entries are null.
		return new StageRecord[Integer.parseInt(stageNum)];
	}

	public static StageRecord[][] createGrid(Context context)
	{
		// One row for each of the three categories.
		StageRecord[][] record = new StageRecord[3][];
		for (int i = 0; i < record.length; i++) {
			record[i] = StageRecord.createStages(context, i);
		}
		return record;
	}
	
	public static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences("Record", Context.MODE_PRIVATE);
	}
	
	public void markCleared()
	{
		this.state = 1;
	}
	
	public void saveToIntent(Intent intent)
	{
		PrefsWriter w = new PrefsWriter(intent);
		writeFields(w);
	}
	
	public void saveToEditor(SharedPreferences.Editor editor)
	{
		PrefsWriter w = new PrefsWriter(editor);
		writeFields(w);
	}
	
	public void fromQuestion(Question question)
	{
		this.category = question.getType();
		this.stage = question.getIndex();
		// Capped at 3599 seconds (59:59); e.g. a score of 4000 stores 3599 here while score keeps
		// 4000.
		this.clearTime = Math.min(question.getScore(), 59 * 60 + 59);
		this.masCount = question.getCellCount();
		this.okAnswer = question.getCorrectCount();
		this.score = question.getScore();
		this.rank = question.getRank();
		// State becomes 1 only when the question was played in hard mode.
		this.state = (question.isHardMode()) ? 1 : 0;
	}
	
	public boolean isCleared()
	{
		return this.state == 1;
	}
}
