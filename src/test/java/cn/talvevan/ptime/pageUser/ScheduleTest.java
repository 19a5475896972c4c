/*
 * Exercises the personal calendar (MySchedule) and its event form (CreateEvent) under Robolectric
 * against the stub server's event table. Each test signs in the same student, reaches MySchedule
 * through the main screen's "mine" tab, and waits until the page_status flag marks its first sync
 * done. Events are then seeded straight into Store or created and edited through the form. Checks
 * read the stored JSON (rrule, dtend, remind), the visible day list, the week strip's dots and the
 * calendar's collapse. The static refresh flags on MySchedule are cleared before each test, and
 * two of the tests set them on purpose to drive a reload on resume.
 */
package cn.talvevan.ptime.pageUser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.pageTeam.TeamScheduleTest;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * DAY gives the yyyy-MM-dd date used in typed times and stored dtstart and dtend; WHOLE parses
     * a full local time so it can be rewritten in UTC for an expected UNTIL.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat WHOLE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.calendar();
        AppRun.signIn("20160001");
        // Both refresh flags are static, so they are cleared here, and the refresh tests set them
        // themselves just before a resume.
        MySchedule.isFreshEvent = false;
        MySchedule.isFreshTodayEvents = false;
    }

    @After
    public void tearDown() {
        AppRun.leave();
    }

    /** The "mine" tab's calendar block opens MySchedule, which has synced the user's events. */
    private ActivityController<MySchedule> openMySchedule() throws Exception {
        NewMainActivity main = AppRun.start(NewMainActivity.class);
        main.findViewById(R.id.ll_new_user_tab).performClick();
        // Idling lets the tab switch finish before its calendar block is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.user_cal_wrap).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(MySchedule.class.getName(), intent.getComponent().getClassName());
        // MySchedule is built from the captured intent, so it gets exactly the extras the main
        // screen put on it.
        ActivityController<MySchedule> schedule = Robolectric.buildActivity(MySchedule.class, intent).setup();
        // The first sync is over once the "my_schedule" flag in page_status is true; only then
        // does the list reflect the server.
        AppRun.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("page_status", Context.MODE_PRIVATE)
                .getBoolean("my_schedule", false));
        return schedule;
    }

    private static ActivityController<CreateEvent> follow(Intent intent) {
        assertEquals(CreateEvent.class.getName(), intent.getComponent().getClassName());
        ActivityController<CreateEvent> create = Robolectric.buildActivity(CreateEvent.class, intent).setup();
        // Idling runs the work the form posts while it starts, such as filling its spinners,
        // before any field is typed.
        ShadowLooper.idleMainLooper();
        return create;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Selects the position whose item equals the text; with no match the selection stays as it
     * was, and with several matches the last one wins.
     */
    private static void choose(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection callbacks run, so fields that depend on the choice
        // (such as the custom end time) are in place before the next step.
        ShadowLooper.idleMainLooper();
    }

    private static void done(CreateEvent create) throws Exception {
        // Toasts are cleared first so that waiting for "a toast" below only counts one raised by
        // this click.
        ShadowToast.reset();
        shadowOf(create).clickMenuItem(R.id.create_event_done);
        // Returns on success, when the form finishes, or on refusal, when it shows a toast and
        // stays open.
        AppRun.waitFor(() -> create.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    /** The day's list, as the user reads it. */
    private static String list(MySchedule schedule) {
        // Idling lets a pending adapter update be laid out; the loop then reads only the rows
        // currently attached to the RecyclerView.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.user_schedule);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each summary is followed by " | ", so a test can match a whole title: "社团招新 |" does
            // not match the row "社团招新（改） | ".
            out.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.schedule_summary)).getText()).append(" | ");
        }
        return out.toString();
    }

    private static JSONObject event(String summary) {
        List<JSONObject> found = Store.where("events", "summary", summary);
        // Returns the first stored event with that summary, or null if there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** A copy of the seeded 学生会例会 under another title, day, hours and rule, as the server keeps it. */
    private static JSONObject seedEvent(String summary, String day, String start, String end, String rule) throws Exception {
        // The seeded 学生会例会 row is copied through its JSON text so that the put calls change only
        // the copy; if that row were missing, event() would return null and this would throw.
        return Store.insert("events", new JSONObject(event("学生会例会").toString()).put("summary", summary)
                .put("dtstart", day + " " + start).put("dtend", day + " " + end).put("rrule", rule));
    }

    @Test
    public void createSeeOpenAndEditAnEvent() throws Exception {
        Calendar other = Calendar.getInstance();
        // The other day is yesterday, or tomorrow when today is the 1st, so it stays in the month
        // the calendar shows; on the 15th it is the 14th, on the 1st the 2nd.
        other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        seedEvent("部长会议", DAY.format(other.getTime()), "09:00:00", "10:00:00", "FREQ=DAILY;COUNT=1");
        ActivityController<MySchedule> schedule = openMySchedule();
        String today = DAY.format(new Date());
        Calendar untilDay = Calendar.getInstance();
        untilDay.add(Calendar.DATE, 14);
        // The until time is typed without zero padding, as the form accepts: 00:30 on the day two
        // weeks from now.
        String until = DAY.format(untilDay.getTime()) + " 0:30:00";

        schedule.get().findViewById(R.id.fab).performClick();
        ActivityController<CreateEvent> create = follow(AppRun.nextIntent());
        type(create.get(), R.id.create_activity_title, "社团招新");
        type(create.get(), R.id.create_activity_description, "二食堂门口");
        // "10:0:00" is unpadded too; the detail check below shows it displayed as 10:00:00.
        type(create.get(), R.id.create_activity_add_time, today + " 10:0:00");
        choose(create.get(), R.id.last_spinner, "1小时");
        choose(create.get(), R.id.cycle_spinner, "每周");
        choose(create.get(), R.id.remind_spinner, "提前10分钟");
        type(create.get(), R.id.create_activity_time_until, until);
        done(create.get());

        // The server holds it: a weekly rule on the start's weekday, until 00:30 local time written in UTC.
        JSONObject stored = event("社团招新");
        // The quoted '00Z' appends zero seconds and the UTC mark, giving forms such as
        // 20240115T163000Z.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmm'00Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1, so subtracting one indexes this Sunday-first
        // table; the event starts today, so its weekly rule is on today's weekday.
        String weekday = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        // UNTIL is local 00:30 on the until day converted to UTC; at UTC+8, 00:30 on the 20th
        // becomes 16:30 on the 19th, that is T163000Z.
        assertEquals("FREQ=WEEKLY;BYDAY=" + weekday + ";UNTIL=" + utc.format(WHOLE.parse(DAY.format(untilDay.getTime()) + " 00:30:00")),
                stored.getString("rrule"));
        // The end is the start plus the chosen "1小时": 10:00 becomes 11:00.
        assertEquals(today + " 11:00:00", stored.getString("dtend"));
        // The reminder "提前10分钟" is stored as the number of minutes, "10".
        assertEquals("10", stored.getString("remind"));

        // Back on the calendar: the event is on today's list, and today holds a dot.
        schedule.pause().resume();
        AppRun.waitFor(() -> list(schedule.get()).contains("社团招新"));
        assertTodayHoldsADot(schedule.get());

        // Open it: the detail shows its own end.
        RecyclerView list = (RecyclerView) schedule.get().findViewById(R.id.user_schedule);
        list.getChildAt(0).performClick();
        Activity detail = AppRun.follow(AppRun.nextIntent());
        String shown = AppRun.texts(detail);
        assertTrue(shown, shown.contains(today + " 10:00:00") && shown.contains(today + " 11:00:00") && shown.contains("提前10分钟"));

        // Edit it: a new title and two hours; the rule stays weekly.
        shadowOf(detail).clickMenuItem(R.id.event_detail_edit);
        ActivityController<CreateEvent> edit = follow(AppRun.nextIntent());
        // The edit form opens with the cycle spinner set from the stored rule.
        assertEquals("每周", ((Spinner) edit.get().findViewById(R.id.cycle_spinner)).getSelectedItem());
        type(edit.get(), R.id.create_activity_title, "社团招新（改）");
        choose(edit.get(), R.id.last_spinner, "2小时");
        done(edit.get());

        JSONObject edited = event("社团招新（改）");
        // The same id shows the edit updated the stored event rather than adding a second one.
        assertEquals(stored.getInt("id"), edited.getInt("id"));
        // The new length "2小时" is counted from the unchanged 10:00 start, so the end moves to
        // 12:00.
        assertEquals(today + " 12:00:00", edited.getString("dtend"));
        assertTrue(edited.getString("rrule").startsWith("FREQ=WEEKLY;BYDAY=" + weekday));
        schedule.pause().resume();
        AppRun.waitFor(() -> list(schedule.get()).contains("社团招新（改）"));
        // The separator makes this a whole-title match, so it fails only if a row still carries
        // the old title.
        assertFalse(list(schedule.get()).contains("社团招新 |"));

        // Another day chosen in the month calendar shows that day's events.
        TeamScheduleTest.dayView(schedule.get().findViewById(R.id.calendarView), other.getTime()).performClick();
        assertTrue(list(schedule.get()).contains("部长会议"));
        assertFalse(list(schedule.get()).contains("社团招新"));
    }

    private static void assertTodayHoldsADot(MySchedule schedule) {
        // The dot views are in the same Sunday-first order, so DAY_OF_WEEK - 1 picks today's dot.
        int[] dots = {R.id.sunday_dot, R.id.monday_dot, R.id.tuesday_dot, R.id.wednesday_dot, R.id.thursday_dot,
                R.id.friday_dot, R.id.saturday_dot};
        assertEquals(View.VISIBLE, schedule.findViewById(dots[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]).getVisibility());
    }

    @Test
    public void anEventSyncedOnTheFirstOpenHoldsADotInTheWeekStrip() throws Exception {
        String today = DAY.format(new Date());
        seedEvent("部长会议", today, "09:00:00", "10:00:00", "FREQ=DAILY;COUNT=1");
        // The event exists before the first open, so the dot must come from the first sync alone,
        // with no resume.
        assertTodayHoldsADot(openMySchedule().get());
    }

    @Test
    public void aRefreshOfTheShownDayRightAfterTheOpenReloadsThatDay() throws Exception {
        String today = DAY.format(new Date());
        seedEvent("部长会议", today, "09:00:00", "10:00:00", "FREQ=DAILY;COUNT=1");
        ActivityController<MySchedule> schedule = openMySchedule();
        AppRun.waitFor(() -> list(schedule.get()).contains("部长会议"));
        // Setting the flag right after the open asks MySchedule to reload the day it shows on the
        // next resume.
        MySchedule.isFreshTodayEvents = true;
        schedule.pause().resume();
        // The resume clears the flag again, and the reload still lists the same day's event.
        assertFalse(MySchedule.isFreshTodayEvents);
        assertTrue(list(schedule.get()).contains("部长会议"));
    }

    @Test
    public void theWeekdayPickedInTheStripStaysShownThroughAPullToRefreshAndAnEventRefresh() throws Exception {
        Calendar other = Calendar.getInstance();
        // The other day is yesterday, or Monday when today is Sunday, so it stays within the
        // Sunday-first week strip: on Wednesday it is Tuesday.
        other.add(Calendar.DATE, other.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1 : -1);
        seedEvent("部长会议", DAY.format(other.getTime()), "09:00:00", "10:00:00", "FREQ=DAILY;COUNT=1");
        ActivityController<MySchedule> schedule = openMySchedule();
        int[] days = {R.id.my_schedule_sunday, R.id.my_schedule_monday, R.id.my_schedule_tuesday, R.id.my_schedule_wednesday,
                R.id.my_schedule_thursday, R.id.my_schedule_friday, R.id.my_schedule_saturday};
        // The strip's day views follow the same Sunday-first order as DAY_OF_WEEK - 1.
        schedule.get().findViewById(days[other.get(Calendar.DAY_OF_WEEK) - 1]).performClick();
        AppRun.waitFor(() -> list(schedule.get()).contains("部长会议"));

        AppRun.pullToRefresh((SwipeRefreshLayout) schedule.get().findViewById(R.id.swipe_container));
        // After the pull to refresh, the list still shows the day picked in the strip rather than
        // today.
        assertTrue(list(schedule.get()).contains("部长会议"));

        // An event saved elsewhere refreshes the calendar on the way back; its answer keeps the same day.
        SharedPreferences status = RuntimeEnvironment.getApplication().getSharedPreferences("page_status", Context.MODE_PRIVATE);
        // Removing the timestamp lets its return below mark that the refresh's answer has come
        // back.
        status.edit().remove("my_schedule_last_update_time").commit();
        // isFreshEvent set before the resume stands for an event saved on another screen.
        MySchedule.isFreshEvent = true;
        schedule.pause().resume();
        AppRun.waitFor(() -> status.contains("my_schedule_last_update_time"));
        assertTrue(list(schedule.get()).contains("部长会议"));
    }

    @Test
    public void aReEntryWithoutCachedDaysCollapsesTheCalendarFromItsMenu() throws Exception {
        AppRun.start(NewMainActivity.class);
        // The "re_in" extra opens MySchedule as a re-entry, and no days have been cached
        // beforehand.
        MySchedule schedule = AppRun.start(MySchedule.class,
                new Intent(RuntimeEnvironment.getApplication(), MySchedule.class).putExtra("re_in", true));
        View week = schedule.findViewById(R.id.my_schedule_week);
        // The menu collapses nothing until the screen has measured itself, two seconds in.
        AppRun.waitFor(() -> {
            // While the week view is still in place, the menu item is clicked again and the looper
            // idled 400 ms for the animation; the wait ends once the view has moved up (negative
            // translation).
            if (week.getTranslationY() == 0) {
                shadowOf(schedule).clickMenuItem(R.id.my_schedule_collapse);
                ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            }
            return week.getTranslationY() < 0;
        });
    }

    @Test
    public void aRepeatingRuleUntilADateAloneEndsWithThatDay() throws Exception {
        ActivityController<MySchedule> schedule = openMySchedule();
        Calendar untilDay = Calendar.getInstance();
        untilDay.add(Calendar.DATE, 14);
        String until = DAY.format(untilDay.getTime());
        schedule.get().findViewById(R.id.fab).performClick();
        ActivityController<CreateEvent> create = follow(AppRun.nextIntent());
        type(create.get(), R.id.create_activity_title, "晨跑");
        type(create.get(), R.id.create_activity_description, "操场");
        // "7:0:00" is the same unpadded time form the first test uses.
        type(create.get(), R.id.create_activity_add_time, DAY.format(new Date()) + " 7:0:00");
        choose(create.get(), R.id.last_spinner, "1小时");
        choose(create.get(), R.id.cycle_spinner, "每天");
        // Only a date is typed here, with no time of day.
        type(create.get(), R.id.create_activity_time_until, until);
        done(create.get());

        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmm'00Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With a date alone, UNTIL becomes 23:59 local on that day in UTC, so the last day's
        // occurrence is still included.
        assertEquals("FREQ=DAILY;UNTIL=" + utc.format(WHOLE.parse(until + " 23:59:00")), event("晨跑").getString("rrule"));
    }

    @Test
    public void aDailyRuleOfTwelveDaysIsLabelledDaily() throws Exception {
        String today = DAY.format(new Date());
        // A daily rule with a COUNT of twelve is seeded as the first event of today's list.
        seedEvent("晨跑", today, "07:00:00", "08:00:00", "FREQ=DAILY;COUNT=12");
        ActivityController<MySchedule> schedule = openMySchedule();
        AppRun.waitFor(() -> list(schedule.get()).startsWith("晨跑 | "));
        RecyclerView list = (RecyclerView) schedule.get().findViewById(R.id.user_schedule);
        // The row's rule label reads "每天" for this rule.
        assertEquals("每天", AppRun.text(list.getChildAt(0), R.id.schedule_rule));
    }

    @Test
    public void anEditOfTheTitleAloneKeepsTheSeriesStartAndDuration() throws Exception {
        // A weekly hour that began a week ago, opened on today's occurrence.
        Calendar first = Calendar.getInstance();
        // Seven days back is the same weekday, so the weekly rule has an occurrence today and the
        // event is on today's list.
        first.add(Calendar.DATE, -7);
        String day = DAY.format(first.getTime());
        String weekday = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[first.get(Calendar.DAY_OF_WEEK) - 1];
        int id = seedEvent("晨读", day, "07:00:00", "08:00:00", "FREQ=WEEKLY;BYDAY=" + weekday).getInt("id");
        ActivityController<MySchedule> schedule = openMySchedule();
        AppRun.waitFor(() -> list(schedule.get()).startsWith("晨读 | "));
        ((RecyclerView) schedule.get().findViewById(R.id.user_schedule)).getChildAt(0).performClick();
        Activity detail = AppRun.follow(AppRun.nextIntent());
        shadowOf(detail).clickMenuItem(R.id.event_detail_edit);
        ActivityController<CreateEvent> edit = follow(AppRun.nextIntent());
        type(edit.get(), R.id.create_activity_title, "晨读（改）");
        // Only the title is changed before saving.
        done(edit.get());

        JSONObject edited = Store.find("events", "id", id);
        assertEquals("晨读（改）", edited.getString("summary"));
        // The stored start and end keep the series' first day, not the date of today's occurrence
        // that was opened.
        assertEquals(day + " 07:00:00", edited.getString("dtstart"));
        assertEquals(day + " 08:00:00", edited.getString("dtend"));
    }

    @Test
    public void anEventWithoutTitleOrEndingBeforeItStartsIsRefused() throws Exception {
        ActivityController<MySchedule> schedule = openMySchedule();
        String today = DAY.format(new Date());
        // The table size taken here shows at the end that neither refused save added an event.
        int before = Store.table("events").length();

        schedule.get().findViewById(R.id.fab).performClick();
        ActivityController<CreateEvent> create = follow(AppRun.nextIntent());
        type(create.get(), R.id.create_activity_description, "没有标题");
        type(create.get(), R.id.create_activity_add_time, today + " 10:0:00");
        done(create.get());
        // A blank title is refused with a toast and the form stays open.
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());

        type(create.get(), R.id.create_activity_title, "倒着的日程");
        // Choosing "自定义" lets the end time be typed directly; 9:00 is before the 10:00 start.
        choose(create.get(), R.id.last_spinner, "自定义");
        type(create.get(), R.id.create_activity_end_time, today + " 9:0:00");
        done(create.get());
        assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast());
        assertFalse(create.get().isFinishing());
        // The refused form is still open, and the server's event count has not changed.
        assertEquals(before, Store.table("events").length());
    }
}
