/*
 * The week rules the week view and the course screens rest on: how Utils.WeeksToString names a
 * week mask, and how Utils.getNumOfWeeks counts the current week from the stored week and time
 * (Config SET_WEEK/SET_TIME), also across a New Year. Times are built from today, as the code
 * reads today too.
 */
package com.quamevan.timetable;

import com.quamevan.timetable.utility.Config;
import com.quamevan.timetable.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeekRulesTest {

    @Test
    public void weeksToStringNamesOnlyUnbrokenOddOrEvenWeeksAsSuch() {
        assertEquals("1 - 7 单周", Utils.WeeksToString("101010100000000000000000"));
        assertEquals("2 - 6 双周", Utils.WeeksToString("010101000000000000000000"));
        assertEquals("1,5,9 周", Utils.WeeksToString("100010001000000000000000"));
        assertEquals("2,6,10 周", Utils.WeeksToString("010001000100000000000000"));
        assertEquals("1 - 16 周", Utils.WeeksToString("111111111111111100000000"));
        assertEquals("1-3,6,23-24 周", Utils.WeeksToString("111001000000000000000011"));
    }

    @Test
    public void numOfWeeksCountsCalendarWeeksSinceTheStoredWeek() {
        Config config = new Config(RuntimeEnvironment.getApplication());
        LocalDate today = LocalDate.now();
        // Week 5 stored three weeks ago is week 8 now.
        Calendar threeWeeksAgo = Calendar.getInstance();
        threeWeeksAgo.add(Calendar.WEEK_OF_YEAR, -3);
        config.set(Config.SET_WEEK, 5);
        config.set(Config.SET_TIME, threeWeeksAgo.getTimeInMillis());
        assertEquals(8, Utils.getNumOfWeeks());

        // Stored on 24 December (always the last week of its year) and on 31 December (the last
        // week, or week 1 of the next year) before this week's year: the count is the Monday-to-
        // Monday weeks since then. The stored week only shifts the count; it is picked so the
        // count comes to 20, under the 24 weeks after which the code starts again at week 1.
        int weekYear = today.get(WeekFields.of(DayOfWeek.MONDAY, 3).weekBasedYear());
        for (int day : new int[]{24, 31}) {
            Calendar stored = Calendar.getInstance();
            stored.clear();
            stored.set(weekYear - 1, Calendar.DECEMBER, day);
            long weeks = ChronoUnit.WEEKS.between(LocalDate.of(weekYear - 1, 12, day).with(DayOfWeek.MONDAY),
                    today.with(DayOfWeek.MONDAY));
            config.set(Config.SET_WEEK, 20 - (int) weeks);
            config.set(Config.SET_TIME, stored.getTimeInMillis());
            assertEquals("stored on " + day + " December", 20, Utils.getNumOfWeeks());
        }

        // Past week 24 it starts again at week 1, counted from now.
        config.set(Config.SET_WEEK, 20);
        config.set(Config.SET_TIME, threeWeeksAgo.getTimeInMillis() - 3 * 7 * 24 * 3600 * 1000L);
        assertEquals(1, Utils.getNumOfWeeks());
        assertEquals(1, config.get(Config.SET_WEEK, 0));
    }
}
