/*
 * Tests StampCard, a calendar of marked days kept in the "Stamp" preferences as one boolean per
 * day number, plus a saved start day and end day. The tests move the shown month across a year
 * end, show that only days inside the saved range are read, show that saving after markToday
 * widens that range, and tie the day number to the local date during summer time.
 */
package net.jaldelia.android.hmas.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StampCardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    @Test
    public void monthsShiftAcrossYears() {
        StampCard card = StampCard.load(context);
        // getYearMonth packs year * 100 + month with month in 1..12, so stepping back month times
        // from month 3 lands on (year - 1) * 100 + 12.
        int year = card.getYearMonth() / 100;
        int month = card.getYearMonth() % 100;
        for (int i = 0; i < month; i++) {
            card.prevMonth();
        }
        assertEquals((year - 1) * 100 + 12, card.getYearMonth());
        card.nextMonth();
        assertEquals(year * 100 + 1, card.getYearMonth());
    }

    @Test
    public void onlyTheSavedRangeIsReadAndSavingWidensIt() {
        int threeDaysAgo = StampCard.toDayNumber(daysAgo(3));
        SharedPreferences prefs = context.getSharedPreferences("Stamp", Context.MODE_PRIVATE);
        // Two stamps are written, three and ten days back, but start and end cover only the first,
        // so the second must not be read.
        prefs.edit().putBoolean("Stamp_" + threeDaysAgo, true).putBoolean("Stamp_" + (threeDaysAgo - 7), true)
                .putInt("Stamp_start", threeDaysAgo).putInt("Stamp_end", threeDaysAgo).commit();
        StampCard card = StampCard.load(context);
        assertTrue(card.isMarked(daysAgo(3)));
        assertFalse(card.isMarked(daysAgo(10)));
        assertFalse(card.isMarked(daysAgo(0)));

        card.markToday();
        card.save(context);
        StampCard reloaded = StampCard.load(context);
        assertTrue(reloaded.isMarked(daysAgo(0)));
        assertTrue(reloaded.isMarked(daysAgo(3)));
        // A day inside the widened range that has no key stays unmarked.
        assertFalse(reloaded.isMarked(daysAgo(1)));
        assertEquals(StampCard.toDayNumber(daysAgo(0)), prefs.getInt("Stamp_end", 0));
    }

    @Test
    public void dayNumbersFollowTheLocalDateInSummerTime() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            Calendar justAfterMidnight = Calendar.getInstance();
            justAfterMidnight.clear();
            // clear() zeroes the seconds and milliseconds, so this is exactly half past midnight
            // in summer time, four hours behind UTC. Applying the five-hour standard offset to the
            // UTC time would land on the previous day.
            justAfterMidnight.set(2026, Calendar.JULY, 1, 0, 30);
            assertEquals(LocalDate.of(2026, 7, 1).toEpochDay(), StampCard.toDayNumber(justAfterMidnight));
        } finally {
            // Restoring the default zone keeps the change from reaching other tests.
            TimeZone.setDefault(zone);
        }
    }
}
