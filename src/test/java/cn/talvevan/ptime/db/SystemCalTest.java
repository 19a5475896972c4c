/*
 * Checks that events synced from the server come back from SystemCal day by day with each
 * occurrence's own start and end, that reminders filter them, and that later syncs move or remove
 * them. setUp readies the calendar, resets the static local account id and looks up the app's
 * calendar account before any sync. sync writes each list to EventDao first and then to SystemCal.
 */
package cn.talvevan.ptime.db;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.object.EventItem;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SystemCalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SystemCal systemCal;

    @Before
    public void setUp() {
        AppRun.calendar();
        systemCal = SystemCal.getInstance(context);
        // LOCAL_CAL_ACCOUNT_ID is static and outlives a single test, so it is reset before the
        // account is prepared and looked up again.
        SystemCal.LOCAL_CAL_ACCOUNT_ID = 0;
        systemCal.prepareSystemCalAllAccount(context);
        systemCal.getCalAccountId(context, "timepicker_cal_owner");
    }

    /**
     * Arguments run id, summary, start, end, recurrence rule, reminder, then the deleted flag (1
     * for deleted).
     */
    private static EventItem event(int id, String summary, String start, String end, String rrule, String remind, int deleted) {
        return new EventItem(id, 1, "拾光日历", summary, start, end, "描述", "", "", rrule, remind, "", "", "张明", deleted);
    }

    /** The app's sync, as MySchedule runs it. */
    private void sync(EventItem... items) {
        ArrayList<EventItem> list = new ArrayList<EventItem>(Arrays.asList(items));
        EventDao.getInstance(context).checkAllEventsInfo(context, list);
        systemCal.checkAllEvents(context, list);
    }

    private ArrayList<EventItem> day(String date, boolean reminded) throws Exception {
        // The last argument, when true, keeps only events with a reminder; an event whose reminder
        // is "-1" is left out.
        return systemCal.getDayEvents(context, new SimpleDateFormat("yyyy-MM-dd").parse(date), false, reminded);
    }

    @Test
    public void eachOccurrenceKeepsItsOwnStartAndEnd() throws Exception {
        // 2026-12-16 is a Wednesday, so the weekly rule repeats it on the 23rd and skips Thursday
        // the 17th.
        sync(event(7, "周会", "2026-12-16 10:00:00", "2026-12-16 11:30:00", "FREQ=WEEKLY;BYDAY=WE", "10", 0));

        ArrayList<EventItem> first = day("2026-12-16", false);
        assertEquals(1, first.size());
        assertEquals("2026-12-16 10:00:00", first.get(0).getEventDtStart());
        assertEquals("2026-12-16 11:30:00", first.get(0).getEventDtEnd());
        ArrayList<EventItem> next = day("2026-12-23", false);
        // The second occurrence ends at 11:30 on its own date, the 23rd, not on the first
        // occurrence's date.
        assertEquals("2026-12-23 11:30:00", next.get(0).getEventDtEnd());
        assertEquals(0, day("2026-12-17", false).size());
        // 2026-12-13 is a Sunday; its week contains Wednesday the 16th, so one event is found.
        ArrayList<EventItem> week = systemCal.checkWeekDayHasEvents(context, new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-13"));
        assertEquals(1, week.size());
        assertEquals("2026-12-16 11:30:00", week.get(0).getEventDtEnd());
    }

    @Test
    public void syncUpdatesRemovesAndRemindsAsTheServerSays() throws Exception {
        // COUNT=1 keeps each event to one occurrence. Event 8 has a 30 reminder; event 9 has "-1"
        // and so none.
        sync(event(8, "例会", "2026-12-16 08:00:00", "2026-12-16 09:00:00", "FREQ=DAILY;COUNT=1", "30", 0),
                event(9, "聚餐", "2026-12-16 12:00:00", "2026-12-16 13:00:00", "FREQ=DAILY;COUNT=1", "-1", 0));
        assertEquals(2, day("2026-12-16", false).size());
        ArrayList<EventItem> reminded = day("2026-12-16", true);
        assertEquals(1, reminded.size());
        assertEquals("例会", reminded.get(0).getEventSummary());

        // Event 8 moves to the 17th under a new summary, and event 9 comes back with the deleted
        // flag set, so the 16th ends up empty.
        sync(event(8, "例会（改期）", "2026-12-17 08:00:00", "2026-12-17 09:00:00", "FREQ=DAILY;COUNT=1", "30", 0),
                event(9, "聚餐", "2026-12-16 12:00:00", "2026-12-16 13:00:00", "FREQ=DAILY;COUNT=1", "-1", 1));
        assertEquals(0, day("2026-12-16", false).size());
        ArrayList<EventItem> moved = day("2026-12-17", true);
        assertEquals(1, moved.size());
        assertEquals("例会（改期）", moved.get(0).getEventSummary());
    }
}
