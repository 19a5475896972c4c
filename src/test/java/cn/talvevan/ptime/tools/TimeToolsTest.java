/*
 * Checks the TimeTools helpers. It moves yyyy-MM-dd dates by whole days across month and year
 * ends, counts the days between two dates and reads the weekday of a datetime. It also turns a
 * yyyy-MM-dd HH:mm:ss string into local epoch millis and into HH:mm, giving an empty string for a
 * dd/MM/yyyy input.
 */
package cn.talvevan.ptime.tools;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class TimeToolsTest {

    @Test
    public void datesMoveAcrossMonthsAndCountDays() throws Exception {
        assertEquals("2026-03-01", TimeTools.dateMove("2026-02-28", 1));
        assertEquals("2025-12-31", TimeTools.dateMove("2026-01-01", -1));
        // 2026 is not a leap year, so 1 March is one day after 28 February and 7 March is seven
        // days after it.
        assertEquals(7, TimeTools.getDayCut("2026-02-28", "2026-03-07"));
        assertEquals(Calendar.SATURDAY, TimeTools.getWeekDayByString("2026-12-19 08:00:00"));
    }

    @Test
    public void dateTimesConvertToMillisAndClockTime() {
        Calendar expected = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the expected value is exactly
        // 09:05:00.000 in the default time zone.
        expected.clear();
        expected.set(2026, Calendar.DECEMBER, 17, 9, 5, 0);
        assertEquals(expected.getTimeInMillis(), TimeTools.dateTimeToLongMills("2026-12-17 09:05:00"));
        assertEquals("09:05", TimeTools.getHourMinTime("2026-12-17 09:05:00"));
        assertEquals("", TimeTools.getHourMinTime("17/12/2026"));
    }
}
