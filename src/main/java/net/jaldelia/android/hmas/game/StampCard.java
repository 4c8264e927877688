/*
 * Tracks stamped days as a set of local day numbers, plus a year and month that start at the
 * current month and move with nextMonth and prevMonth. load reads the "Stamp" preferences:
 * booleans "Stamp_<day>" for each day from "Stamp_start" to "Stamp_end". writeStamps stores each
 * marked day as true along with the lowest and highest day, and backs both save, which commits to
 * preferences, and saveToIntent.
 */
package net.jaldelia.android.hmas.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import net.jaldelia.android.hmas.prefs.PrefsReader;
import net.jaldelia.android.hmas.prefs.PrefsWriter;

public class StampCard
{
	private int year;
	private int month;
	/**
	 * Day numbers from toDayNumber; as a set, marking the same day twice has no effect.
	 */
	private Set<Integer> markedDays = new HashSet<Integer>();
	
	public StampCard()
	{
	}
	
	public static StampCard load(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("Stamp", Context.MODE_PRIVATE);
		PrefsReader r = new PrefsReader(pref);
		return readStamps(r);
	}


	private static StampCard readStamps(PrefsReader r)
	{
		StampCard self = new StampCard();
		Calendar cal = Calendar.getInstance();
		self.year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so adding 1 gives 1..12.
		self.month = cal.get(Calendar.MONTH) + 1;
		
		int today = toDayNumber(cal);
		// With nothing stored both bounds default to today, so only today's key is read.
		int start = r.getInt("Stamp_start", today);
		int end = r.getInt("Stamp_end", today);
		for (int i = start; i <= end; i++) {
			boolean marked = r.getBoolean("Stamp_" + i, false);
			if (marked) {
				self.markedDays.add(i);
			}
		}
		return self;
	}
	
	/**
	 * カレンダー上の日付を示すindexに変換する
	 */
	public static int toDayNumber(Calendar cal)
	{
		TimeZone tz = TimeZone.getDefault();
		long dt = cal.getTimeInMillis();
		// Counts days since the epoch in local time, daylight saving included. For example,
		// 23:30 UTC with a +9h offset falls on the next day number.
		return (int) ((dt + tz.getOffset(dt)) / (60L * 60L * 1000L * 24L));
	}
	
	private void shiftMonth(int offset)
	{
		Calendar c = Calendar.getInstance();
		// Clearing and starting from day 1 leaves only year and month; adding months rolls the
		// year, e.g. month 12 plus 1 gives month 1 of the next year.
		c.clear();
		c.set(year, month - 1, 1);
		c.add(Calendar.MONTH, offset);

		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH) + 1;
	}

	private void writeStamps(PrefsWriter w)
	{
		// メモリ内のリストを保存
		List<Integer> markedDaysAsList = new ArrayList<Integer>(markedDays);
		Collections.sort(markedDaysAsList);
		// An empty set writes nothing, leaving stored keys unchanged; only true values are ever
		// written.
		if (1 <= markedDaysAsList.size()) {
			int start = markedDaysAsList.get(0).intValue();
			int end = markedDaysAsList.get(markedDaysAsList.size() - 1).intValue();
			for (int i : markedDaysAsList) {
				w.putBoolean("Stamp_" + i, true);
			}
			w.putInt("Stamp_start", start);
			w.putInt("Stamp_end", end);
		}
	}
	
	public int getYearMonth()
	{
		// E.g. month 3 yields year * 100 + 3, ending in 03.
		return this.year * 100 + this.month;
	}

	public void saveToIntent(Intent intent)
	{
		PrefsWriter w = new PrefsWriter(intent);
		writeStamps(w);
	}
	
	public void nextMonth()
	{
		shiftMonth(+1);
	}
	
	public void save(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("Stamp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		PrefsWriter w = new PrefsWriter(editor);
		writeStamps(w);
		// commit writes to storage synchronously.
		editor.commit();
	}
	
	public boolean isMarked(Calendar date)
	{
		// Uses the same day numbering as markToday, so any time within a marked local day matches.
		int dayNo = StampCard.toDayNumber(date);
		return markedDays.contains(dayNo);
	}
	
	public void prevMonth()
	{
		shiftMonth(-1);
	}
	
	public void markToday()
	{
		Calendar today = Calendar.getInstance();
		int todayNo = StampCard.toDayNumber(today);
		markedDays.add(todayNo);
	}
}
