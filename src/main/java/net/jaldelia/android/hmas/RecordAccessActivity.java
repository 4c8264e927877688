/*
 * Exports saved progress without showing any screen: on creation it copies every stage record and
 * the stamp card into a new Intent, returns that Intent with RESULT_OK and finishes at once.
 */
package net.jaldelia.android.hmas;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import net.jaldelia.android.hmas.game.StageRecord;
import net.jaldelia.android.hmas.game.StampCard;

public class RecordAccessActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = new Intent();
		saveStages(intent);
		saveStamps(intent);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void saveStamps(Intent intent)
	{
		StampCard stamps = StampCard.load(this);
		stamps.saveToIntent(intent);
	}

	private void saveStages(Intent intent)
	{
		SharedPreferences pref = StageRecord.getPrefs(this);
		StageRecord[][] record = StageRecord.createGrid(this);
		// The grid only supplies the stage count of each category, since its entries start null;
		// each record is loaded from preferences instead.
		for (int category = 0; category < record.length; category++) {
			for (int i = 0; i < record[category].length; i++) {
				StageRecord stage = StageRecord.load(pref, category, i);
				stage.saveToIntent(intent);
			}
		}
	}
}
