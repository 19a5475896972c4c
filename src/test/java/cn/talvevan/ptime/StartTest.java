/*
 * Drives the app's start-up and sign-in screens under Robolectric, with AppRun.server() prepared
 * before each test. Each test launches an activity through AppRun, acts on its views or keys, and
 * then checks three things: which activity intent is queued next, what lands in the private
 * "user_info" preferences, and which toast or dialog appears. The splash test depends on order:
 * one splash is run four times, and each pass sees the preferences the previous pass left, so it
 * moves from intro to login to phone binding to home. Tests that need a user already signed in
 * call AppRun.signIn first.
 */
package cn.talvevan.ptime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.talvevan.ptime.pageApp.BindPhone;
import cn.talvevan.ptime.pageApp.IntroActivity;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.pageApp.LoginSchool;
import cn.talvevan.ptime.pageApp.LoginSchoolWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign in: splash, intro, login, the home screen's tabs and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application context, so preference reads here see the same stores the app
     * writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    private SharedPreferences userInfo() {
        // Uses the app's own file name and mode, so reads see login_status, token, user_id and the
        // init data as the app left them.
        return context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    /** Starts the splash as the launcher does and lets its delay pass. */
    private Intent splash() throws Exception {
        AppRun.start(SplashActivity.class);
        // Advances the main looper 1.5 seconds of fake time so the splash's delayed navigation
        // runs before the queued intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Returns the intent the splash started, or null when none was started, as the back-press
        // test relies on.
        return AppRun.nextIntent();
    }

    private static String target(Intent intent) {
        // Compares by class name, so no activity instance is needed; an intent without a component
        // would throw a NullPointerException here.
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashShowsTheIntroOnceThenLoginOrHomeAndKeepsTheInitData() throws Exception {
        // First run with empty preferences, so the intro is shown.
        assertEquals(IntroActivity.class.getName(), target(splash()));
        // Waits until init_status turns true, then requires default_reply_options in the stored
        // result, so the response body was kept and not only the flag.
        AppRun.waitFor(() -> userInfo().getBoolean("init_status", false));
        assertTrue(userInfo().getString("init_result", "").contains("default_reply_options"));

        // Second run: the intro has been seen and nobody is signed in, so login follows.
        assertEquals(LoginActivity.class.getName(), target(splash()));
        AppRun.signIn("20160001");
        // Third run after sign-in goes to BindPhone rather than home.
        Intent bindPhone = splash();
        assertEquals(BindPhone.class.getName(), target(bindPhone));
        // follow launches the activity the intent names so its views can be driven.
        BindPhone phone = (BindPhone) AppRun.follow(bindPhone);
        ((EditText) phone.findViewById(R.id.bind_phone_number)).setText("13800000001");
        phone.findViewById(R.id.bind_phone_button).performClick();
        assertEquals(NewMainActivity.class.getName(), target(AppRun.nextIntent()));
        // Fourth run goes straight home, showing the bound number was kept.
        assertEquals(NewMainActivity.class.getName(), target(splash()));
    }

    @Test
    public void backDuringTheSplashDelayOpensNoPage() throws Exception {
        // setup() runs create, start and resume, so the splash's delay is already scheduled when
        // back is pressed.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // The activity is destroyed before the delay elapses; after 1.5 seconds no page may have
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(AppRun.nextIntent());
    }

    @Test
    public void introMovesOnFromTheSplashAndClosesFromSettings() throws Exception {
        IntroActivity intro = AppRun.start(IntroActivity.class);
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        pager.setCurrentItem(2);
        // Idles the looper so the pager lays out the third page before its start button is looked
        // up on the last child.
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.intro_start).performClick();
        assertEquals(LoginActivity.class.getName(), target(AppRun.nextIntent()));
        assertTrue(intro.isFinishing());

        // Static flag read by IntroActivity; when it is false, the start button only finishes the
        // intro and queues no intent.
        IntroActivity.startType = false;
        intro = AppRun.start(IntroActivity.class);
        pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.intro_start).performClick();
        assertNull(AppRun.nextIntent());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introFromSettingsStillOnlyClosesAfterTheScreenTurns() throws Exception {
        IntroActivity.startType = false;
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        // recreate() rebuilds the activity as a configuration change does; the new instance must
        // still honour the static flag.
        IntroActivity intro = controller.recreate().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.intro_start).performClick();
        assertNull(AppRun.nextIntent());
        assertTrue(intro.isFinishing());
    }

    private LoginActivity login(String number, String password) {
        // Fills both fields and taps login; the answer arrives asynchronously, so callers wait on
        // preferences or toasts.
        LoginActivity login = AppRun.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_number)).setText(number);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void loginSignsInAndOpensTheHomeScreen() throws Exception {
        login("20160001", "123456");
        AppRun.waitFor(() -> userInfo().getBoolean("login_status", false));
        Intent home = AppRun.nextIntent();
        assertEquals(NewMainActivity.class.getName(), target(home));
        // The saved token must resolve in the stub store to user 1, and the same id must be kept
        // locally as user_id.
        JSONObject user = cn.talvevan.ptime.stubserver.Store.userByToken(userInfo().getString("token", ""));
        assertEquals(1, user.getInt("id"));
        assertEquals(1, userInfo().getInt("user_id", 0));

        AppRun.follow(home);
        // Following the home intent loads the signed-in user's name into MainActivity's static
        // field.
        assertEquals("张明", MainActivity.userName);
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersRefusal() throws Exception {
        login("20160001", "");
        // An empty password is refused with a toast straight away, with no wait.
        assertEquals("学号和密码不能为空", ShadowToast.getTextOfLatestToast());

        login("20160001", "654321");
        // The wrong password produces the server's refusal as a toast, while no login is saved and
        // no page opens.
        AppRun.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(userInfo().getBoolean("login_status", false));
        assertNull(AppRun.nextIntent());
    }

    @Test
    public void anUnverifiedUserIsSentToSchoolBinding() throws Exception {
        login("20160003", "123456");
        AppRun.waitFor(() -> userInfo().getBoolean("login_status", false));
        Intent bind = AppRun.nextIntent();
        // User 3 is signed in but routed to LoginSchool, carrying its id.
        assertEquals(LoginSchool.class.getName(), target(bind));
        assertEquals(3, bind.getIntExtra("user_id", 0));
        // The default is true, so this passes only if from_app is present and false.
        assertFalse(bind.getBooleanExtra("from_app", true));
    }

    @Test
    public void theMessageTabAsksAnUnverifiedUserToVerify() throws Exception {
        AppRun.signIn("20160003");
        NewMainActivity home = AppRun.start(NewMainActivity.class);
        home.findViewById(R.id.ll_new_message_tab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the verification dialog opens LoginSchoolWeb with from_app true, and the
        // message fragment is never added.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent bind = AppRun.nextIntent();
        assertEquals(LoginSchoolWeb.class.getName(), target(bind));
        assertTrue(bind.getBooleanExtra("from_app", false));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment1"));

        AppRun.signIn("20160001");
        home = AppRun.start(NewMainActivity.class);
        home.findViewById(R.id.ll_new_message_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A verified user gets fragment1 added and visible once the looper runs the transaction.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("fragment1").isVisible());
    }

    @Test
    public void anUnknownTokenSendsTheUserBackToLogin() throws Exception {
        AppRun.signIn("20160001");
        // The store is reloaded after sign-in, and the test expects the saved token to be unknown
        // to the server afterwards.
        cn.talvevan.ptime.stubserver.Store.load();
        AppRun.start(NewMainActivity.class);
        // The default is true, so the wait ends only once login_status is explicitly false.
        AppRun.waitFor(() -> !userInfo().getBoolean("login_status", true));
        assertEquals("", userInfo().getString("token", ""));
        Intent login = AppRun.nextIntent();
        // Other pages may be started before login, so intents are drained until LoginActivity is
        // found; the loop ends at null when none remain.
        while (login != null && !LoginActivity.class.getName().equals(target(login))) {
            login = AppRun.nextIntent();
        }
        assertTrue(login != null);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() throws Exception {
        AppRun.signIn("20160001");
        NewMainActivity home = AppRun.start(NewMainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The second press comes right after the first, inside the two-second window, so home
        // finishes and LoginActivity's static ClearLoginPage flag is raised.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
        assertTrue(LoginActivity.ClearLoginPage);
    }
}
