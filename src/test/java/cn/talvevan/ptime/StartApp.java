/*
 * Walks the app as a device would, keeping its own stack of ActivityControllers so screens pause,
 * stop, restart and are destroyed in Android's order. open pushes a screen, next opens the screen
 * the app just asked for, and back pops the top and resumes the one below. Views are found by
 * their visible text through find, which waitShown, tap and row build on, so a flow addresses what
 * a user reads rather than view ids. Every show idles the main looper before printing and drawing,
 * and both show overloads number their pictures from the one shown counter.
 */
package cn.talvevan.ptime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.talvevan.ptime.pageApp.IntroActivity;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server, launches SplashActivity as the system would, follows
 * each screen the app starts, prints each screen's class and visible texts, and saves a picture of each under
 * target/screens/. It signs in with a seeded user at the login screen and ends on the home screen. With
 * -Dflow=notice|team|calendar|apps it then goes on through that flow as a user would and checks its outcome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Counts saved pictures; it is incremented before use, so the first file is numbered 01.
     */
    private int shown = 0;
    /** The screens the system keeps open, the top one last. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        AppRun.server();
        AppRun.calendar();
        // An explicit launcher intent naming SplashActivity, matching what the system sends when
        // the app is launched.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.talvevan.ptime", SplashActivity.class.getName());
        // The stack is empty here, so open pauses nothing below.
        Activity screen = open(launcher);
        show(screen);
        // Advances the main looper clock by 1.5 s so delayed work the splash posts within that
        // time runs before next() looks for a started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen = next();
        show(screen);
        // The splash leads either to the intro or straight to the login screen, so each is handled
        // only when it is the screen shown.
        if (screen instanceof IntroActivity) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.intro_pager);
            // Jumps to the last intro page without the slide animation, since that page holds a
            // start button meant to be visible.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            show(screen);
            // The pager keeps several page views attached, and only the one whose start button is
            // visible is clicked.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.intro_start);
                if (button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            screen = next();
            show(screen);
        }
        if (screen instanceof LoginActivity) {
            screen = login(screen, "20160001");
        }
        // Without the flow property the run ends on the home screen; an unknown name fails the
        // test.
        switch (System.getProperty("flow", "")) {
            case "": break;
            case "notice": notice(screen); break;
            case "team": team(screen); break;
            case "calendar": calendar(screen); break;
            case "apps": apps(screen); break;
            default: fail("no flow " + System.getProperty("flow"));
        }
    }

    /** A notice sent to a team's member, the member's reply, the sender's statistics. */
    private void notice(Activity home) throws Exception {
        // The notice flow starts on the message tab with the tool box open, where action_c opens
        // the notice form.
        messageTab(home);
        toolBox(home);
        home.findViewById(R.id.action_c).performClick();
        Activity form = next();
        show(form);
        form.findViewById(R.id.inform_team).performClick();
        Activity teams = next();
        waitShown(teams, "计算机学院学生会");
        show(teams);
        // Choosing a team finishes the chooser; back() returns to the form, which then offers its
        // members.
        tap(teams, "计算机学院学生会");
        form = back();
        form.findViewById(R.id.inform_member).performClick();
        Activity members = next();
        waitShown(members, "李华");
        show(members);
        tap(members, "李华");
        // After a member is ticked, the check button confirms the choice before going back.
        members.findViewById(R.id.team_member_choose_check).performClick();
        form = back();
        form.findViewById(R.id.inform_opts).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        show(options, "CreateInform-options");
        options.dismiss();
        // Closing the options dialog leaves the default options written into the form's field.
        assertEquals("参加、不参加、", text(form, R.id.inform_opts));
        ((EditText) form.findViewById(R.id.inform_content)).setText("周五下午大扫除");
        show(form);
        shadowOf(form).clickMenuItem(R.id.create_inform_done);
        // The form finishes once the notice is sent; only then does back() return to the home
        // screen, which should list it.
        AppRun.waitFor(form::isFinishing);
        home = back();
        waitShown(home, "周五下午大扫除");
        show(home);

        home = signInAs(home, "20160002");
        messageTab(home);
        waitShown(home, "周五下午大扫除");
        show(home);
        row(home, "周五下午大扫除").findViewById(R.id.reply_pos_1_wrap).performClick();
        // A fixed copy of the screen for the lambda, since home is reassigned.
        Activity member = home;
        // The reply counts only once its done line shows on that notice's row.
        AppRun.waitFor(() -> row(member, "周五下午大扫除").findViewById(R.id.reply_done_data_line).isShown());
        show(home);

        home = signInAs(home, "20160001");
        messageTab(home);
        waitShown(home, "周五下午大扫除");
        show(home);
        row(home, "周五下午大扫除").findViewById(R.id.message_statistics_wrap).performClick();
        Activity statistics = next();
        PieChart chart = (PieChart) statistics.findViewById(R.id.chart1);
        // The sender's chart is ready once its labels include one participant for the first
        // option.
        AppRun.waitFor(() -> chart.getData() != null && chart.getData().getXVals().contains("参加 1人"));
        // Lets 1.5 s of main looper time pass so timed work on the statistics screen has run
        // before its picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        show(statistics);
        assertTrue(AppRun.texts(statistics).contains("李华"));
    }

    /** A new team, its invite code, another user joining by the code, the leader seeing the member. */
    private void team(Activity home) throws Exception {
        messageTab(home);
        toolBox(home);
        // In the tool box, action_a opens team creation.
        home.findViewById(R.id.action_a).performClick();
        Activity create = next();
        ((EditText) create.findViewById(R.id.create_team_name)).setText("读书会");
        ((EditText) create.findViewById(R.id.create_team_info)).setText("每月共读一本书");
        show(create);
        shadowOf(create).clickMenuItem(R.id.team_create_done);
        // Sending the form shows a dialog whose positive button leads to the invite screen.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        show(ShadowDialog.getLatestDialog(), "CreateTeam-done");
        confirm();
        Activity invite = next();
        show(invite);
        invite.findViewById(R.id.team_invite_code).performClick();
        Activity teamCode = next();
        // The first code field is filled when the server's code arrives; its length becomes 3.
        AppRun.waitFor(() -> text(teamCode, R.id.team_code_1).length() == 3);
        show(teamCode);
        // The whole code is the two fields joined; a user later types it back split the same way.
        String code = text(teamCode, R.id.team_code_1) + text(teamCode, R.id.team_code_2);
        // Two back() calls pass the invite screen and return to the home screen.
        back();
        home = back();

        home = signInAs(home, "20160002");
        messageTab(home);
        toolBox(home);
        home.findViewById(R.id.action_b).performClick();
        Activity join = next();
        show(join);
        join.findViewById(R.id.by_invite_code).performClick();
        Activity byCode = next();
        ((EditText) byCode.findViewById(R.id.team_join_code_1)).setText(code.substring(0, 3));
        ((EditText) byCode.findViewById(R.id.team_join_code_2)).setText(code.substring(3));
        show(byCode);
        shadowOf(byCode).clickMenuItem(R.id.team_join_code_done);
        // The join screen finishes when the server accepts the code; two back() calls then return
        // to home.
        AppRun.waitFor(byCode::isFinishing);
        back();
        home = back();

        home = signInAs(home, "20160001");
        messageTab(home);
        // Index 1 of the home screen's tab row shows the teams, where the new team is tapped.
        tab(home, 1);
        waitShown(home, "读书会");
        tap(home, "读书会");
        Activity page = next();
        show(page);
        tap(page, "团队成员");
        Activity teamMembers = next();
        waitShown(teamMembers, "李华");
        show(teamMembers);
        assertTrue(AppRun.texts(teamMembers).contains("张明"));
    }

    /** A new event in MySchedule, seen on its day, opened and edited. */
    private void calendar(Activity home) throws Exception {
        // The calendar entry lives on the "mine" tab.
        home.findViewById(R.id.ll_new_user_tab).performClick();
        show(home);
        home.findViewById(R.id.user_cal_wrap).performClick();
        Activity schedule = next();
        // The schedule screen marks my_schedule in page_status once it has loaded; the wait holds
        // until then.
        AppRun.waitFor(() -> schedule.getSharedPreferences("page_status", Context.MODE_PRIVATE).getBoolean("my_schedule", false));
        show(schedule);
        schedule.findViewById(R.id.fab).performClick();
        Activity create = next();
        // Today's date in the form used in the start field, so the event shows on the day the
        // schedule opens on.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ((EditText) create.findViewById(R.id.create_activity_title)).setText("社团招新");
        ((EditText) create.findViewById(R.id.create_activity_description)).setText("二食堂门口");
        ((EditText) create.findViewById(R.id.create_activity_add_time)).setText(today + " 10:0:00");
        // The duration is picked from the spinner by its text.
        choose(create, R.id.last_spinner, "1小时");
        show(create);
        shadowOf(create).clickMenuItem(R.id.create_event_done);
        AppRun.waitFor(create::isFinishing);
        // The create screen finishes after saving; back() resumes the schedule, which should now
        // list the event.
        back();
        waitShown(schedule, "社团招新");
        show(schedule);
        tap(schedule, "社团招新");
        Activity detail = next();
        show(detail);
        shadowOf(detail).clickMenuItem(R.id.event_detail_edit);
        Activity edit = next();
        show(edit);
        ((EditText) edit.findViewById(R.id.create_activity_title)).setText("社团招新（改）");
        // Editing changes the title and the duration, so both can be checked on the detail screen.
        choose(edit, R.id.last_spinner, "2小时");
        show(edit);
        shadowOf(edit).clickMenuItem(R.id.create_event_done);
        AppRun.waitFor(edit::isFinishing);
        back();
        waitShown(schedule, "社团招新（改）");
        show(schedule);
        tap(schedule, "社团招新（改）");
        Activity edited = next();
        show(edited);
        assertEquals("社团招新（改）", text(edited, R.id.event_detail_name));
        // The end comes from the start plus the edited duration: 10:00 plus the 2-hour item gives
        // 12:00:00, where the first 1-hour choice would have given 11:00:00.
        assertEquals(today + " 12:00:00", text(edited, R.id.event_detail_end));
    }

    /** A web app, a comment on its object and a star on it; an enrolment in an activity. */
    private void apps(Activity home) throws Exception {
        // Tapping the app's name opens its web app holder.
        tap(home, "校园新闻");
        Activity holder = next();
        show(holder);
        WebView page = (WebView) holder.findViewById(R.id.web_app_webview);
        ((TimepickerJsBridge) shadowOf(page).getJavascriptInterface("timepicker")).postMessage(AppRun.pageMessage(page, "Comment"));
        // The message sent through the page's timepicker bridge makes the holder start the
        // comments screen.
        Activity comments = next();
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.app_comment_list);
        // More than one row means the existing comments have loaded.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 1);
        show(comments);
        ((EditText) comments.findViewById(R.id.edit_comment)).setText("周末也开放吗");
        comments.findViewById(R.id.create_comment).performClick();
        // The new comment is searched for in the list only; find returns null until its row is
        // shown.
        AppRun.waitFor(() -> find(list, "周末也开放吗") != null);
        show(comments);
        row(comments, "周末也开放吗").findViewById(R.id.click_like_wrap).performClick();
        // The like counts once the star count in that row reads 1.
        AppRun.waitFor(() -> text(row(comments, "周末也开放吗"), R.id.comment_star_count).equals("1"));
        show(comments);

        // MainActivity is opened by explicit intent over the stack as the system can start it, and
        // its discover tab (index 3) leads to the activity pages.
        Activity main = open(new Intent().setClassName("cn.talvevan.ptime", MainActivity.class.getName()));
        show(main);
        tab(main, 3);
        main.findViewById(R.id.more_all_activity).performClick();
        Activity activities = next();
        waitShown(activities, "迎新晚会");
        show(activities);
        tap(activities, "迎新晚会");
        Activity detail = next();
        show(detail);
        detail.findViewById(R.id.ad_attend_btn).performClick();
        // The enrolment succeeds once the button's text changes; the next 3 s of looper time let
        // any timed work finish before the picture.
        AppRun.waitFor(() -> text(detail, R.id.button_text).equals("已报名"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(detail);
    }

    /** Types the seeded user's number and password at the login screen and signs in; waits for the home screen. */
    private Activity login(Activity login, String number) throws Exception {
        ((EditText) login.findViewById(R.id.login_number)).setText(number);
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        show(login);
        // Drains every queued start so that, after the click, the next intent taken is one the
        // login started.
        while (AppRun.nextIntent() != null) {
        }
        login.findViewById(R.id.login_button).performClick();
        // peekNextStartedActivity does not take the intent, so next() still finds it.
        AppRun.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null);
        Activity home = next();
        // The home screen counts as loaded once its app grid has items.
        AppRun.waitFor(() -> ((GridView) home.findViewById(R.id.new_app_grid)).getCount() > 0);
        show(home);
        return home;
    }

    /** Logs out in Settings (the "mine" tab's menu) and signs in as another seeded user. */
    private Activity signInAs(Activity home, String number) throws Exception {
        // The settings item is in the "mine" tab's menu, so that tab is opened first.
        home.findViewById(R.id.ll_new_user_tab).performClick();
        show(home);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Activity settings = next();
        show(settings);
        settings.findViewById(R.id.user_logout).performClick();
        // The logout asks for confirmation; its positive button leads to the login screen.
        confirm();
        Activity login = next();
        show(login);
        return login(login, number);
    }

    /** Taps a tab of the screen's tab row and shows the page that slid in (drawing the screen ends the slide). */
    private void tab(Activity screen, int index) throws Exception {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(index).select();
        // A whole second of looper time lets the page slide finish before the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(screen);
    }

    /** Answers the question the screen asked with its positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's handler posted, such as the next screen's start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the home screen's message tab and waits for its notices. */
    private void messageTab(Activity home) throws Exception {
        home.findViewById(R.id.ll_new_message_tab).performClick();
        // This label appears on notice rows, so its presence means the notices have loaded.
        AppRun.waitFor(() -> AppRun.texts(home).contains("回复："));
    }

    /** Opens the message tab's tool box (its round button) and shows it. */
    private void toolBox(Activity home) throws Exception {
        ((FloatingActionsMenu) home.findViewById(R.id.multiple_actions)).expand();
        show(home);
    }

    /** Starts the screen as the system would, over the open screens: the one below pauses and stops. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The current top screen, or null when the stack is empty.
        ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            // As on a device, the screen below pauses before the new one is created and stops only
            // after the new one is visible.
            below.pause();
        }
        // The intent must name its class explicitly; the screen is built from that class name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            below.stop();
            // A screen that finished itself while starting the next, such as a splash or a login,
            // is destroyed and dropped from the stack.
            if (below.get().isFinishing()) {
                below.destroy();
                screens.remove(below);
            }
        }
        screens.add(screen);
        return screen.get();
    }

    /** Starts the screen that the app asked for last. */
    private Activity next() throws Exception {
        // Takes one intent and fails when the app started none.
        Intent intent = AppRun.nextIntent();
        assertNotNull("no screen started", intent);
        // Any other queued starts are dropped, so a later next() cannot open a stale screen.
        while (AppRun.nextIntent() != null) {
        }
        return open(intent);
    }

    /** Leaves the top screen (finished, or by the back key) and returns to the one below, which resumes. */
    private Activity back() {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        // A screen that has not finished itself is left by the back key, as a user would.
        if (!top.get().isFinishing()) {
            top.get().onBackPressed();
        }
        top.pause();
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        // The screen below restarts and resumes before the top one stops and is destroyed,
        // matching Android's order.
        below.restart().resume();
        top.stop().destroy();
        // Runs work the resumed screen posted before its activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return below.get();
    }

    /** The text view on the screen (in view, not scrolled or paged away) that shows the text, or null. */
    private static View find(View view, String text) {
        // A hidden view, or one with no visible part on screen (clipped, scrolled or paged away),
        // is skipped along with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // The text must match exactly; a view containing it as part of longer text does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Searches depth-first in child order and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void waitShown(Activity screen, String text) throws Exception {
        // Waits until the text is visible anywhere in the screen's window.
        AppRun.waitFor(() -> find(screen.getWindow().getDecorView(), text) != null);
    }

    private static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the text as a finger does: the nearest view that takes taps gets it. */
    private static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " not shown", view);
        // Climbs from the text to the nearest ancestor with a click listener, or stops at a direct
        // child of an AdapterView.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            // A list row without its own listener gets the list's item click at the row's
            // position, as a finger's tap would.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /** The list row that shows the text. */
    private static View row(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        // Climbs to the view whose parent is the RecyclerView, which is the whole row, so callers
        // can find other views in it.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void choose(Activity screen, int spinnerId, String item) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Selects the item whose text matches; if several match the last one wins, and if none
        // match the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the form is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen's class and visible texts and saves its picture. */
    private void show(Activity activity) throws Exception {
        // Idles first so the print and the picture show settled state.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getName());
        System.out.println("   " + AppRun.texts(activity));
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    /** Saves the picture of a dialog over the screen. */
    private void show(Dialog dialog, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== dialog " + name);
        save(dialog.getWindow().getDecorView(), name);
    }

    private void save(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screens property overrides the folder, which is created when it is missing.
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        // Pictures are numbered in the order taken, for example 03-LoginActivity.png for the
        // third.
        File file = new File(dir, String.format("%02d-%s.png", ++shown, name));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   picture: " + file);
    }
}
