package cn.talvevan.ptime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.talvevan.ptime.stubcalendar.CalendarProviderStub;
import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the stand-in server, waiting for replies, starting screens as the app does, the signed-in user. */
public class AppRun {

    /**
     * Starts the stand-in server once per JVM and seeds its state afresh; the app's database starts empty, as on a
     * fresh install (its helper is a singleton that would otherwise keep the last test's file).
     */
    public static void server() throws Exception {
        StubServer.start();
        Store.load();
        started.clear();
        java.lang.reflect.Field database = cn.talvevan.ptime.db.DatabaseHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets replies that are on their way arrive, for a fixed short time. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The screens this test started, for {@link #leave()}. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Leaves the screens this test started, as the user leaving the app does: the "mine" tab's rotation timer stops,
     * so it sends no message into the next test.
     */
    public static void leave() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
        started.clear();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next screen that the app asked the system to start, or null. */
    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Signs the seeded user in on the server and keeps them in user_info as LoginActivity does. */
    public static JSONObject signIn(String number) throws Exception {
        JSONObject user = Store.find("users", "number", number);
        String token = Store.issueToken(user);
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.putInt("user_id", user.getInt("id"));
        editor.putString("name", user.getString("name"));
        editor.putString("number", user.getString("number"));
        editor.putString("icon", user.getString("icon"));
        editor.putString("phone", user.getString("phone"));
        editor.putString("easemob_name", user.getString("easemob_name"));
        editor.putString("description", user.getString("description"));
        editor.putInt("is_verified", user.getInt("is_verified"));
        editor.putBoolean("login_status", true);
        editor.commit();
        return user;
    }

    /** The texts a user sees on the screen, in order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Registers the stand-in system calendar (com.android.calendar) and grants the calendar permissions. */
    public static void calendar() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
    }

    /** Pulls a SwipeRefreshLayout down as a user does: its refresh listener runs. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The row at a list's adapter position, laid out as on a tall screen (scrolled to when needed). */
    public static View row(android.support.v7.widget.RecyclerView list, int position) {
        layout(list, 4000);
        list.scrollToPosition(position);
        layout(list, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Measures and lays a view out 1080 pixels wide and the given height high. */
    public static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The text of a row's TextView, or "" when it is not shown. */
    public static String text(View row, int id) {
        View view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** The message of the given type that a button of the loaded page sends to the bridge (no page script runs here). */
    public static String pageMessage(WebView page, String type) throws Exception {
        InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream();
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("&#39;", "'");
        in.close();
        Matcher call = Pattern.compile("timepicker\\.postMessage\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(html);
        while (call.find()) {
            String message = new JSONObject("{\"m\":" + call.group(1) + "}").getString("m");
            if (new JSONObject(message).getString("type").equals(type)) {
                return message;
            }
        }
        throw new AssertionError("no " + type + " button on " + html);
    }
}
