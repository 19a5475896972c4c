/*
 * Covers binding a school account in three ways. The first is the web page, whose script reports
 * through the TimepickerJsBridge named "timepicker". The second is the LoginSchool form that
 * follows a login, and the third is the same form opened from BindAccount. BindPhone's saving of
 * the notice phone number is checked as well. Outcomes are read from the user_info preferences,
 * the users and school_sessions tables, toasts and started intents.
 * NewMainActivity.bindSuccessBack and LoginSchoolWeb.bindFromApp are static, so tearDown resets
 * both; otherwise a flag set in one test would carry into the next. Picture codes are taken from
 * the latest school_sessions row.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.pageUser.BindAccount;
import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** School binding on the web page and in the app (students and teachers), and the phone kept for notices. */
@RunWith(RobolectricTestRunner.class)
public class SchoolBindingTest {

    /**
     * The application context reads the same user_info and inform-method storage the activities
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // No sign-in here; each test either signs in itself or goes through the login form.
        AppRun.server();
    }

    @After
    public void tearDown() {
        NewMainActivity.bindSuccessBack = false;
        LoginSchoolWeb.bindFromApp = false;
    }

    private SharedPreferences userInfo() {
        return context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper without advancing its clock, for clicks
        // whose effects are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen and returns where the app went next. */
    private Intent login(String number) throws Exception {
        // Every account logs in with password 123456. The wait lasts until the login screen has
        // started something, because the answer arrives after the click.
        LoginActivity login = AppRun.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_number)).setText(number);
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_button).performClick();
        AppRun.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return AppRun.nextIntent();
    }

    /** The last picture's session on the server. */
    private static JSONObject lastPicture() {
        JSONArray sessions = Store.table("school_sessions");
        // Returns an empty object while no session exists, so optString gives "" and has gives
        // false instead of throwing.
        return sessions.length() == 0 ? new JSONObject() : sessions.optJSONObject(sessions.length() - 1);
    }

    /** The code on the last picture the server drew, as the user reads it. */
    private static String pictureCode() {
        return lastPicture().optString("code");
    }

    private static void waitForPicture(LoginSchool school) throws Exception {
        // The picture is drawn only after the server has created a session, so pictureCode is
        // meaningful once this returns.
        AppRun.waitFor(() -> ((ImageView) school.findViewById(R.id.login_vcode_pic)).getDrawable() != null);
    }

    private static void type(LoginSchool school, int field, String text) {
        ((EditText) school.findViewById(field)).setText(text);
    }

    @Test
    public void webBindingVerifiesTheUserAndTheMessageTabThenOpens() throws Exception {
        AppRun.signIn("20160003");
        ActivityController<NewMainActivity> home = Robolectric.buildActivity(NewMainActivity.class).setup();
        // An unverified user tapping the message tab is asked first, and the positive button leads
        // to the web binding page.
        home.get().findViewById(R.id.ll_new_message_tab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        home.pause();
        LoginSchoolWeb web = (LoginSchoolWeb) AppRun.follow(AppRun.nextIntent());
        WebView page = (WebView) web.findViewById(R.id.login_school_webview);
        // The page URL carries user id 3 and the token saved in user_info at sign-in.
        assertEquals("https://api.school-bind.example/bind?user_id=3&token=" + userInfo().getString("token", ""),
                shadowOf(page).getLastLoadedUrl());

        // What the page's script hands the bridge once the server has checked the school account.
        TimepickerJsBridge bridge = (TimepickerJsBridge) shadowOf(page).getJavascriptInterface("timepicker");
        // A Verify message with result 1 marks the user verified, stores the school id as both
        // school_id and number, and closes the page. sex 0 is kept as boolean false.
        bridge.postMessage("{\"type\":\"Verify\",\"content\":{\"result\":1,\"info\":{\"name\":\"王芳\","
                + "\"phone\":\"13800000003\",\"email\":\"wangfang@campus.example\",\"school_id\":\"20160003\",\"sex\":0}}}");
        idle();
        assertTrue(web.isFinishing());
        assertEquals(1, userInfo().getInt("is_verified", 0));
        assertEquals("20160003", userInfo().getString("school_id", ""));
        assertEquals("20160003", userInfo().getString("number", ""));
        assertEquals("wangfang@campus.example", userInfo().getString("email", ""));
        assertFalse(userInfo().getBoolean("sex", true));

        home.resume();
        // Resumed after binding, the home screen finishes and starts a fresh one.
        assertTrue(home.get().isFinishing());
        NewMainActivity reloaded = (NewMainActivity) AppRun.follow(AppRun.nextIntent());
        reloaded.findViewById(R.id.ll_new_message_tab).performClick();
        idle();
        // In the fresh screen the message tab no longer asks and shows fragment1 directly.
        assertTrue(reloaded.getSupportFragmentManager().findFragmentByTag("fragment1").isVisible());
    }

    @Test
    public void aStudentBindsAfterLoginAndLaterLoginsAreVerified() throws Exception {
        Intent bind = login("20160003");
        LoginSchool school = (LoginSchool) AppRun.follow(bind);
        waitForPicture(school);
        // On this path the picture-code row is shown, so the code is required.
        assertEquals(View.VISIBLE, school.findViewById(R.id.login_vcode_wrap).getVisibility());
        type(school, R.id.login_name, "20160003");
        type(school, R.id.login_password, "ysu0003");
        type(school, R.id.login_vcode, pictureCode());
        school.findViewById(R.id.login_button).performClick();

        AppRun.waitFor(() -> userInfo().getInt("is_verified", 0) == 1);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("20160003", userInfo().getString("school_id", ""));
        assertEquals("王芳", userInfo().getString("name", ""));
        // The name and teacher flag come from the server's answer; a student gets is_teacher 0.
        assertEquals(0, userInfo().getInt("is_teacher", -1));
        assertEquals(NewMainActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
        assertTrue(school.isFinishing());
        assertEquals(1, Store.find("users", "id", 3).getInt("is_verified"));

        // With the users row now verified, the next login goes straight to the home screen instead
        // of the binding form.
        assertEquals(NewMainActivity.class.getName(), login("20160003").getComponent().getClassName());
    }

    @Test
    public void aTeacherBindsFromAccountBindingAndReturnsThere() throws Exception {
        AppRun.signIn("20160003");
        AppRun.start(NewMainActivity.class);
        ActivityController<BindAccount> account = Robolectric.buildActivity(BindAccount.class).setup();
        assertTrue(AppRun.texts(account.get()).contains("尚未绑定教务帐号"));
        account.get().findViewById(R.id.bind_account_btn).performClick();
        Intent bind = AppRun.nextIntent();
        // The form is opened with the user id and from_app true, which decide where it returns.
        assertEquals(3, bind.getIntExtra("user_id", 0));
        assertTrue(bind.getBooleanExtra("from_app", false));
        account.pause();

        LoginSchool school = (LoginSchool) AppRun.follow(bind);
        waitForPicture(school);
        ((Spinner) school.findViewById(R.id.id_custom_spinner)).setSelection(4);
        idle();
        // Spinner position 4 swaps the password row for the staff number and name fields.
        assertEquals(View.VISIBLE, school.findViewById(R.id.teacher_num_wrap).getVisibility());
        assertEquals(View.GONE, school.findViewById(R.id.password_wrap).getVisibility());
        type(school, R.id.teacher_num, "19980012");
        type(school, R.id.teacher_name, "陈建国");
        school.findViewById(R.id.login_button).performClick();

        AppRun.waitFor(school::isFinishing);
        // Coming from the app, the form finishes and raises bindSuccessBack instead of starting
        // the home screen.
        assertTrue(NewMainActivity.bindSuccessBack);
        assertEquals(1, userInfo().getInt("is_teacher", 0));
        assertEquals("19980012", userInfo().getString("number", ""));
        JSONObject user = Store.find("users", "id", 3);
        assertEquals(1, user.getInt("is_verified"));
        assertEquals("陈建国", user.getString("name"));

        account.resume();
        // On resume, BindAccount shows the bound state along with the staff number kept as number.
        assertTrue(AppRun.texts(account.get()).contains("已绑定教务帐号"));
        assertTrue(AppRun.texts(account.get()).contains("19980012"));
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() throws Exception {
        AppRun.signIn("20160003");
        AppRun.start(NewMainActivity.class);
        Intent intent = new Intent(context, LoginSchool.class).putExtra("user_id", 3).putExtra("from_app", true);
        LoginSchool school = AppRun.start(LoginSchool.class, intent);
        waitForPicture(school);
        type(school, R.id.login_name, "20160003");
        type(school, R.id.login_vcode, pictureCode());
        school.findViewById(R.id.login_button).performClick();
        // An empty password is refused with a toast before any request, so no wait is needed.
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());

        type(school, R.id.login_password, "ysu0003");
        type(school, R.id.login_vcode, "");
        school.findViewById(R.id.login_button).performClick();
        // An empty code is refused next, also without a request.
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // The session of the picture about to be used is noted, so that a fresh picture can be
        // detected after the failure.
        String spent = lastPicture().optString("session_id");
        type(school, R.id.login_password, "654321");
        type(school, R.id.login_vcode, pictureCode());
        school.findViewById(R.id.login_button).performClick();
        AppRun.waitFor(() -> "学号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(school.isFinishing());
        // A wrong password shows the server's message, keeps the form open, and leaves both the
        // preferences and the users row unverified.
        assertEquals(0, userInfo().getInt("is_verified", 0));
        assertEquals(0, Store.find("users", "id", 3).getInt("is_verified"));
        // the spent picture makes way for a fresh one for the next try
        AppRun.waitFor(() -> lastPicture().has("session_id") && !spent.equals(lastPicture().optString("session_id")));
    }

    @Test
    public void bindPhoneKeepsTheNumberForTheInformMethods() throws Exception {
        BindPhone phone = AppRun.start(BindPhone.class);
        EditText number = (EditText) phone.findViewById(R.id.bind_phone_number);
        number.setText("");
        phone.findViewById(R.id.bind_phone_button).performClick();
        // An empty number is refused with a toast and nothing is saved.
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        number.setText("13912345678");
        phone.findViewById(R.id.bind_phone_button).performClick();
        assertEquals("13912345678", InformMethodDao.getInstance(context).getPhoneNumber(context));
        // A number is saved through InformMethodDao, and the screen then moves on to the home
        // screen.
        assertEquals(NewMainActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());

        phone = AppRun.start(BindPhone.class);
        EditText field = (EditText) phone.findViewById(R.id.bind_phone_number);
        // Reopening the screen fills the field with the saved number; saving again replaces it.
        assertEquals("13912345678", field.getText().toString());
        field.setText("13800001111");
        phone.findViewById(R.id.bind_phone_button).performClick();
        assertEquals("13800001111", InformMethodDao.getInstance(context).getPhoneNumber(context));
    }
}
