package cn.talvevan.ptime.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen timetable widget, placed and redrawn as the widget host does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassTableProviderTest.WidgetHost.class)
public class ClassTableProviderTest {

    /** The host redraws every placed widget of a provider that updates by its name, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        // The widget runs in a fresh process, before any screen has loaded the user.
        NewMainActivity.userToken = "";
        NewMainActivity.userNumber = "";
        host = shadowOf(AppWidgetManager.getInstance(context));
        widgetId = host.createWidget(ClassTableProvider.class, R.layout.class_table_widget);
    }

    private String text(int id) {
        return ((TextView) host.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.getViewFor(widgetId).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a view of the widget, as on the home screen. */
    private void tap(int id) {
        host.getViewFor(widgetId).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Monday = 1 ... Sunday = 7, as the page keys the table. */
    private static String weekday(Calendar day) {
        int sundayFirst = day.get(Calendar.DAY_OF_WEEK);
        return String.valueOf(sundayFirst == Calendar.SUNDAY ? 7 : sundayFirst - 1);
    }

    private static JSONObject lesson(String name, String addr, String classN) throws Exception {
        // The widget counts school weeks from its fixed start (2016-02-28), so the weeks here cover any date.
        return new JSONObject().put("id", name).put("subject_name", name).put("teacher_name", "陈老师").put("addr", addr)
                .put("week_start", "1").put("week_end", "9999").put("class_n", classN).put("others", "");
    }

    @Test
    public void theWidgetShowsTheDayAndItsClassesImportedFromThePage() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("dd").format(today.getTime()), text(R.id.widget_day));
        assertEquals(new SimpleDateFormat("MM").format(today.getTime()) + "月", text(R.id.widget_month));
        assertTrue(text(R.id.widget_school_week).matches("第 \\d+ 周|假期"));
        assertTrue(shown(R.id.no_import_wrap));

        // The import link opens the timetable page with the user; the page's button hands the user's classes to the app.
        Store.insert("school_classes", lesson("高等数学", "A101", "1,2").put("number", "20160001").put("week_n", weekday(today)));
        Store.insert("school_classes", lesson("大学英语", "B203", "3,4").put("number", "20160001").put("week_n", weekday(today)));
        Store.insert("school_classes", lesson("数据结构", "C305", "5,6").put("number", "20160001").put("week_n", weekday(tomorrow)));
        tap(R.id.no_import_wrap);
        Intent page = AppRun.nextIntent();
        assertEquals(WebAppHolder.class.getName(), page.getComponent().getClassName());
        assertEquals("http://edu.campus.example/table", page.getStringExtra("url"));
        assertEquals(1, page.getIntExtra("user_id", 0));
        assertEquals("20160001", page.getStringExtra("number"));
        WebView web = (WebView) AppRun.follow(page).findViewById(R.id.web_app_webview);
        ((TimepickerJsBridge) shadowOf(web).getJavascriptInterface("timepicker")).postMessage(AppRun.pageMessage(web, "ClassTableImport"));
        ShadowLooper.idleMainLooper();

        assertTrue(shown(R.id.has_class_wrap));
        assertEquals("1,2  A101  高等数学", text(R.id.class_1_text));
        assertEquals("3,4  B203  大学英语", text(R.id.class_2_text));
        assertEquals("", text(R.id.class_3_text));

        // Next day, and the buttons still answer after that redraw: back to today.
        tap(R.id.class_next_day);
        assertEquals(new SimpleDateFormat("dd").format(tomorrow.getTime()), text(R.id.widget_day));
        assertEquals("5,6  C305  数据结构", text(R.id.class_1_text));
        tap(R.id.class_pre_day);
        assertEquals(new SimpleDateFormat("dd").format(today.getTime()), text(R.id.widget_day));
        assertEquals("1,2  A101  高等数学", text(R.id.class_1_text));

        // Refresh goes to the import page again.
        tap(R.id.class_refresh);
        assertEquals(WebAppHolder.class.getName(), AppRun.nextIntent().getComponent().getClassName());
    }

    @Test
    public void afterAnotherUserSignsInTheImportTapOpensTheirPage() throws Exception {
        // 张明 logs out as Settings does and 李华 signs in; the next redraw sets her on the tap.
        NewMainActivity.userToken = "";
        AppRun.signIn("20160002");
        tap(R.id.class_next_day);
        tap(R.id.no_import_wrap);
        Intent page = AppRun.nextIntent();
        assertEquals(2, page.getIntExtra("user_id", 0));
        assertEquals("20160002", page.getStringExtra("number"));
    }

    @Test
    public void theTableIsReadOnTheSameWeekdayWhenTheHostUpdatesTheWidget() throws Exception {
        Calendar today = Calendar.getInstance();
        JSONObject week = new JSONObject();
        for (int day = 1; day <= 7; day++) {
            week.put(String.valueOf(day), new JSONArray());
        }
        // A class without its first week is left out, not the rest of the day.
        week.getJSONArray(weekday(today)).put(lesson("体育", "操场", "1,2").put("week_start", JSONObject.NULL));
        week.getJSONArray(weekday(today)).put(lesson("高等数学", "A101", "1,2"));
        context.getSharedPreferences("class_table", Context.MODE_PRIVATE).edit()
                .putString("class_result", new JSONObject().put("error", false).put("result", week).toString()).commit();

        int again = host.createWidget(ClassTableProvider.class, R.layout.class_table_widget);
        TextView first = (TextView) host.getViewFor(again).findViewById(R.id.class_1_text);
        assertEquals("1,2  A101  高等数学", first.getText().toString());
    }
}
