/*
 * Drives the Settings screen through Robolectric, reached the way a user reaches it from the home
 * activity's "mine" tab and its menu, and checks what each row does: the activity it asks for, the
 * feedback text handed to the feedback SDK, the image-cache file it deletes, the update dialog and
 * install, and the logout. Every test runs after setUp has called AppRun's server and calendar
 * helpers and signed in the same school number, and tearDown calls AppRun.leave. The logout test
 * first fills the stored state that logout must clear: a bound phone, a chat login, saved tab
 * lists and synced calendar events. It then signs in again to see what stays.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pgyersdk.feedback.PgyFeedback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.UpdateTest;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.easemob.ChatTest;
import cn.talvevan.ptime.pageMessage.InformSetting;
import cn.talvevan.ptime.pageUser.BindAccount;
import cn.talvevan.ptime.pageUser.MySchedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, opened from the "mine" tab's menu: its rows, feedback, the image cache, updates and logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application; the shared preferences and content resolver read through it are
     * the ones the activities under test write to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts signed in as school number 20160001.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.calendar();
        AppRun.signIn("20160001");
    }

    @After
    public void tearDown() {
        AppRun.leave();
    }

    /**
     * Runs the tasks queued on the main looper, so the effects of a click that were posted (a tab
     * switch, a dialog button) are in place before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The "user_info" preferences hold the sign-in data the logout test reads and checks, such as
     * "easemob_name" and "login_status".
     */
    private SharedPreferences userInfo() {
        return context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /**
     * Kept in a field because the logout test clicks the home screen's other tabs after Settings
     * is open and checks that the home screen finishes too.
     */
    private NewMainActivity home;

    /** Opens Settings as the user does: the "mine" tab, then its menu's settings item. */
    private SettingsActivity openSettings() throws Exception {
        home = AppRun.start(NewMainActivity.class);
        home.findViewById(R.id.ll_new_user_tab).performClick();
        // The tab click's posted work is run before the menu item is chosen.
        idle();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        // The intent the menu item queued is followed, and the activity it yields is the Settings
        // screen the tests click in.
        return (SettingsActivity) AppRun.follow(AppRun.nextIntent());
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText among its descendants, or null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group, so a leaf with no EditText returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each call takes the next queued intent, so every click here must be followed by exactly one
     * call; the activity is only named, never started.
     */
    private static String opened(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        return AppRun.nextIntent().getComponent().getClassName();
    }

    @Test
    public void theRowsOpenHelpAboutBindingAndTheInformSettings() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals(IntroActivity.class.getName(), opened(settings, R.id.setting_intro));
        // The help row leaves IntroActivity's static startType false; the flag is static and keeps
        // its value for later tests in the process, so it is set to true right after the check.
        assertFalse(IntroActivity.startType);
        IntroActivity.startType = true;
        assertEquals(AboutApp.class.getName(), opened(settings, R.id.setting_about));
        assertEquals(BindAccount.class.getName(), opened(settings, R.id.bind_account_wrap));
        assertEquals(InformMethodSetting.class.getName(), opened(settings, R.id.inform_method_wrap));
        assertEquals(InformSetting.class.getName(), opened(settings, R.id.inform_setting_wrap));
    }

    @Test
    public void feedbackIsSentAndTheImageCacheIsCleared() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.setting_feedback).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input has no id used here, so the field is found by searching its decor
        // view.
        editText(feedback.getWindow().getDecorView()).setText("课表导入后周数不对");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The last entry of the SDK's static sentFeedback list is compared, so feedback sent
        // earlier in the process doesn't matter.
        assertEquals("课表导入后周数不对", PgyFeedback.sentFeedback.get(PgyFeedback.sentFeedback.size() - 1));

        // An empty file is written into the image loader's disk-cache directory, giving the clear
        // row something to delete; both the toast and the file's absence are checked.
        File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "icon");
        new FileOutputStream(cached).close();
        settings.findViewById(R.id.setting_clear_cache).performClick();
        assertEquals("已清除缓存", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    @Test
    public void checkForUpdatesSaysUpToDateThenOffersTheNewerVersionAndInstallsIt() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.setting_check_update).performClick();
        // waitFor is used because the up-to-date text appears only after the check completes, not
        // on the click.
        AppRun.waitFor(() -> AppRun.texts(settings).contains("当前已是最新版本"));

        // The UpdateTest helpers are called before the second click, which then shows a dialog
        // holding the update_now button; UpdateTest.installRequest is called after that button is
        // clicked.
        UpdateTest.newerVersion(0);
        UpdateTest.downloadIsThisApp(context);
        settings.findViewById(R.id.setting_check_update).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_now) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.update_now).performClick();
        UpdateTest.installRequest(context);
    }

    /**
     * True when the named preferences file holds the key with any value; logout is checked by
     * these keys being gone.
     */
    private boolean saved(String list, String key) {
        return context.getSharedPreferences(list, Context.MODE_PRIVATE).contains(key);
    }

    @Test
    public void logoutForgetsTheUserAndOpensTheLogin() throws Exception {
        // Binding a phone number gives logout a stored number to clear; afterwards the stored
        // number must be the empty string.
        BindPhone phone = AppRun.start(BindPhone.class);
        ((EditText) phone.findViewById(R.id.bind_phone_number)).setText("18612345678");
        phone.findViewById(R.id.bind_phone_button).performClick();
        // Logs in to the chat SDK under the stored "easemob_name" (empty when missing), so logout
        // has a current chat user to end.
        EMChatManager.getInstance().login(userInfo().getString("easemob_name", ""), "", ChatTest.DONE);
        SettingsActivity settings = openSettings();
        home.findViewById(R.id.ll_new_app_tab).performClick();
        // Opening the app tab makes it save "my_app_result", a key logout must remove.
        AppRun.waitFor(() -> saved("new_app_fragment", "my_app_result"));
        // The notice and team lists are saved and MySchedule syncs the calendar, which it looks up first (the id is
        // kept per process); then the app starts anew.
        home.findViewById(R.id.ll_new_message_tab).performClick();
        AppRun.waitFor(() -> saved("single_inform", "inform_list") && saved("single_team", "team_list"));
        home.findViewById(R.id.ll_new_user_tab).performClick();
        idle();
        SystemCal.LOCAL_CAL_ACCOUNT_ID = 0;
        home.findViewById(R.id.user_cal_wrap).performClick();
        AppRun.follow(AppRun.nextIntent());
        // The "my_schedule" flag in "page_status" being true marks the sync as finished; logout
        // must set it back to false.
        AppRun.waitFor(() -> context.getSharedPreferences("page_status", Context.MODE_PRIVATE).getBoolean("my_schedule", false));
        // MySchedule checks the written events again 100 ms an event later; that check runs before the logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zeroed again after this sync, so the sync after signing in again has to look the
        // calendar up afresh, which the final assertions depend on.
        SystemCal.LOCAL_CAL_ACCOUNT_ID = 0;

        // Logout is confirmed in an AlertDialog; its positive button runs the logout, and idle
        // runs what that posts.
        settings.findViewById(R.id.user_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = AppRun.nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // the new login page replaces the whole task, the login page signed in on included
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("", InformMethodDao.getInstance(context).getPhoneNumber(context));
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertFalse(saved("new_app_fragment", "my_app_result"));
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        assertFalse(userInfo().getBoolean("login_status", true));
        assertFalse(saved("single_inform", "inform_list") || saved("single_team", "team_list"));
        // The query has no selection, so no event may remain in the calendar provider at all, not
        // only in the app's calendar.
        assertEquals(0, context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());
        assertFalse(context.getSharedPreferences("page_status", Context.MODE_PRIVATE).getBoolean("my_schedule", true));

        // Signing in again and opening account binding reads the kept school number.
        AppRun.signIn("20160001");
        BindAccount account = AppRun.start(BindAccount.class);
        assertTrue(AppRun.texts(account).contains("20160001"));

        // The next sync makes the calendar afresh, and the events are written to it.
        AppRun.start(NewMainActivity.class);
        AppRun.start(MySchedule.class);
        AppRun.waitFor(() -> context.getSharedPreferences("page_status", Context.MODE_PRIVATE).getBoolean("my_schedule", false));
        // The first calendar row is taken as the one the new sync made, and events with that
        // calendar's _ID must number more than zero.
        Cursor calendars = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
        assertTrue(calendars.moveToFirst());
        String calendar = calendars.getString(calendars.getColumnIndex(CalendarContract.Calendars._ID));
        assertTrue(context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{calendar}, null).getCount() > 0);
    }
}
