/*
 * Robolectric test of a team's schedule and free time, reached from the team page's grid position
 * 6. It inserts events for members and a non-member relative to today, reads the schedule list for
 * today and other days, opens events, and checks who the free-time screen shows as busy. It then
 * picks a time span that a new notice, opened from the team page, must show as its start and end.
 * CreateInform and TeamFreeTime carry the chosen time through static flags, which setUp resets
 * before the test.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageUser.EventDetail;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team's schedule and free time, from the team page; a chosen time goes to a new notice. */
@RunWith(RobolectricTestRunner.class)
public class TeamScheduleTest {

    /**
     * Formats dates as yyyy-MM-dd, the day part of the events' dtstart and dtend values.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.calendar();
        // Static flags outlive a test, so they are reset to keep an earlier choice from reaching
        // this test's notice.
        TeamFreeTime.isInChooseTime = false;
        CreateInform.chooseFreeTimeBack = false;
    }

    private static JSONObject event(int userId, String summary, String day, String start, String end) throws Exception {
        // Inserts a single occurrence on calendar 1 and returns the inserted object, whose rrule
        // the weekly event below overrides.
        return Store.insert("events", new JSONObject().put("user_id", userId).put("calendar_id", 1).put("calendar_name", "拾光日历")
                .put("summary", summary).put("description", "").put("dtstart", day + " " + start).put("dtend", day + " " + end)
                .put("duration", "").put("until", "").put("rrule", "FREQ=DAILY;COUNT=1").put("remind", "-1")
                .put("created_at", Store.now()).put("updated_at", Store.now()).put("is_deleted", 0));
    }

    private static String list(Activity schedule) {
        // Idles the main looper first so pending list updates are bound. Summaries are joined with
        // " | ", which the split below reverses.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.user_schedule);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.schedule_summary)).getText()).append(" | ");
        }
        return out.toString();
    }

    /** The day's cell in the month calendar, the one the user taps. */
    public static View dayView(View view, Date date) throws Exception {
        // Matches cells by the class's simple name DayView, and only shown, enabled ones. getDate
        // is called by reflection and compared with CalendarDay.from(date).
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown() && view.isEnabled()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return getDate.invoke(view).equals(CalendarDay.from(date)) ? view : null;
        }
        // Depth-first search through the children. It returns null when no cell matches, so a
        // caller's click would throw NullPointerException.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View day = dayView(((ViewGroup) view).getChildAt(i), date);
            if (day != null) {
                return day;
            }
        }
        return null;
    }

    /** The people the free-time row of the hour shows as busy. */
    private static String busy(Activity freeTime, int hour) {
        // Rows are numbered from hour plus one, so hour 14 opens free_time_wrap15. Its dialog
        // lists the busy people in the message.
        freeTime.findViewById(freeTime.getResources().getIdentifier("free_time_wrap" + (hour + 1), "id", freeTime.getPackageName())).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String people = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return people;
    }

    @Test
    public void theTeamsEventsAndAFreeTimeChosenForANotice() throws Exception {
        Calendar other = Calendar.getInstance();
        // Yesterday, or tomorrow on the 1st, so the day stays in the current month and its cell is
        // shown and enabled.
        other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        String today = DAY.format(new Date());
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        // BYDAY comes from the weekday a week ago, which is today's weekday. DAY_OF_WEEK 1 is
        // Sunday, so a Wednesday gives 4, index 3 and WE, and the event repeats today.
        event(2, "学生会值班", DAY.format(weekAgo.getTime()), "14:00:00", "16:00:00").put("rrule", "FREQ=WEEKLY;BYDAY="
                + new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[weekAgo.get(Calendar.DAY_OF_WEEK) - 1]);
        // User 3's event today must not appear on team 1's schedule.
        event(3, "羽毛球训练", today, "18:00:00", "20:00:00");
        event(1, "早读", DAY.format(other.getTime()), "7:00:00", "8:00:00");
        event(1, "部长会议", DAY.format(other.getTime()), "9:00:00", "10:00:00");
        Calendar empty = Calendar.getInstance();
        // Two days back, or forward two on the 1st or 2nd. It stays in the month, differs from
        // today and the other day, and falls on a different weekday from the weekly event. For
        // example, on the 3rd the other day is the 2nd and the empty day the 1st.
        empty.add(Calendar.DATE, empty.get(Calendar.DAY_OF_MONTH) > 2 ? -2 : 2);

        TeamDetail page = TeamPageTest.openTeam("20160001", 1, "计算机学院学生会");
        ((GridView) page.findViewById(R.id.team_detail_gridview)).performItemClick(null, 6, 6);
        Intent toSchedule = AppRun.nextIntent();
        assertEquals(1, toSchedule.getIntExtra("team_id", 0));
        Activity schedule = AppRun.follow(toSchedule);

        // Today: the members' events (a weekly one from a week ago too), not those of others; a tap opens one.
        AppRun.waitFor(() -> list(schedule).contains("学生会值班"));
        assertFalse(list(schedule).contains("羽毛球训练"));
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.user_schedule);
        // Finds the row at the index of 学生会值班 in the joined summaries.
        list.getChildAt(Arrays.asList(list(schedule).split(" \\| ")).indexOf("学生会值班")).performClick();
        // Today's weekly occurrence starts at 14:00 today, not a week ago.
        assertEquals(today + " 14:00:00", AppRun.nextIntent().getStringExtra("event_start"));
        // A day without events shows no list; another day shows that day's, the list sized for its two.
        dayView(schedule.findViewById(R.id.calendarView), empty.getTime()).performClick();
        View listWrap = schedule.findViewById(R.id.swipe_container);
        // A day without events collapses the list's wrapper to height 0.
        assertEquals(0, listWrap.getLayoutParams().height);
        dayView(schedule.findViewById(R.id.calendarView), other.getTime()).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, listWrap.getLayoutParams().height);
        // The list is sized at 72 dp per event, so two events give 144 dp in pixels.
        assertEquals(DensityUtil.dip2px(schedule, 2 * 72), list.getLayoutParams().height);
        assertTrue(list(schedule).contains("早读 | 部长会议") && !list(schedule).contains("学生会值班"));
        // The last row is 部长会议, the 9:00 event after the 7:00 one.
        list.getChildAt(list.getChildCount() - 1).performClick();
        Intent detail = AppRun.nextIntent();
        assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("部长会议", detail.getStringExtra("event_name"));

        // Free time: who is busy today at 14:00, then 14:00 to 16:00 chosen for a notice.
        schedule.findViewById(R.id.team_schedule_to_free_time).performClick();
        Activity freeTime = AppRun.follow(AppRun.nextIntent());
        assertEquals(View.VISIBLE, freeTime.findViewById(R.id.choose_time_wrap).getVisibility());
        // User 2's weekly event covers 14:00 today, so the 14:00 row names 李华. Polling waits for
        // the busy data to arrive.
        AppRun.waitFor(() -> busy(freeTime, 14).contains("李华"));
        assertEquals("", busy(freeTime, 10).trim());
        // Cells use the same plus-one numbering: 15 is the 14:00 hour and 16 the 15:00 hour, so
        // the span chosen is 14:00 to 16:00.
        freeTime.findViewById(R.id.choose_wrap_15).performClick();
        freeTime.findViewById(R.id.choose_wrap_16).performClick();
        shadowOf(freeTime).clickMenuItem(R.id.free_time_done);
        assertTrue(freeTime.isFinishing());

        // The notice opened from the team page takes the chosen span and shows it as its start and
        // end times.
        page.findViewById(R.id.action_create).performClick();
        Activity inform = AppRun.follow(AppRun.nextIntent());
        assertEquals(today + " 14:00:00", ((TextView) inform.findViewById(R.id.inform_event_start_time)).getText().toString());
        assertEquals(today + " 16:00:00", ((TextView) inform.findViewById(R.id.inform_event_end_time)).getText().toString());
    }
}
