/*
 * Robolectric tests of the home screen's mine tab: the signed-in user, the next calendar event,
 * the widget list with its rotating entries, and the links to other pages. setUp starts the stub
 * server and calendar, signs in user 20160001 and clears AppList's static result flag. Each test
 * may seed Store rows, preferences or calendar events, then calls openMineTab, which builds
 * NewMainActivity through a controller and clicks the tab. The controller is kept in home so tests
 * can pause and resume the screen and tearDown can destroy it.
 */
package cn.talvevan.ptime.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.UserIndexAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.db.EventDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.object.UserIndexAppRss;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.SettingsActivity;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageUser.MySchedule;
import cn.talvevan.ptime.pageUser.UserSingle;
import cn.talvevan.ptime.stubserver.Store;

import static cn.talvevan.ptime.AppRun.row;
import static cn.talvevan.ptime.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "mine" tab (User1Fragment, the home screen's third tab): the user, the next events, the widgets, its links. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * The application context, used for the calendar, the event store and the preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openMineTab; tearDown destroys the screen it last holds, and a test that reopens the
     * tab destroys the earlier one itself first.
     */
    private ActivityController<NewMainActivity> home;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.calendar();
        AppRun.signIn("20160001");
        // AppList's static flag outlives a test, so it is reset to 0 before each one.
        AppList.isOperateSuccessBack = 0;
    }

    /** Closes the home screen, which stops the tab's rotation timer. */
    @After
    public void tearDown() {
        if (home != null) {
            // Follows the lifecycle order pause, stop, destroy; the null check covers tests that
            // ended before opening the tab.
            home.pause().stop().destroy();
        }
    }

    private NewMainActivity openMineTab() throws Exception {
        home = Robolectric.buildActivity(NewMainActivity.class).setup();
        home.get().findViewById(R.id.ll_new_user_tab).performClick();
        AppRun.settle();
        // Takes the next started intent after settling, so later nextIntent calls see the test's
        // own clicks rather than what the tab started on opening.
        AppRun.nextIntent();
        return home.get();
    }

    private static RecyclerView widgets(NewMainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.user_index_rv);
    }

    /** An event an hour from now, kept in the system calendar as MySchedule's sync keeps it. */
    private void syncEventInAnHour() {
        // The system calendar accounts are prepared and the id of the timepicker_cal_owner account
        // fetched before any event is checked in.
        SystemCal systemCal = SystemCal.getInstance(context);
        systemCal.prepareSystemCalAllAccount(context);
        systemCal.getCalAccountId(context, "timepicker_cal_owner");
        // Seconds are fixed at 00; the event starts an hour after the current clock and lasts an
        // hour, so it is the next event whenever the test runs, and COUNT=1 makes the daily rule a
        // single occurrence.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        long start = System.currentTimeMillis() + 3600000L;
        ArrayList<EventItem> events = new ArrayList<EventItem>(Arrays.asList(new EventItem(21, 1, "拾光日历", "组会",
                format.format(new Date(start)), format.format(new Date(start + 3600000L)), "", "", "", "FREQ=DAILY;COUNT=1",
                "10", "", "", "张明", 0)));
        // The event goes first to the app's own store, then to the system calendar.
        EventDao.getInstance(context).checkAllEventsInfo(context, events);
        systemCal.checkAllEvents(context, events);
    }

    @Test
    public void theUserTheNextEventAndTheWidgetsWithTheirRotatingDataShow() throws Exception {
        syncEventInAnHour();
        NewMainActivity activity = openMineTab();
        assertEquals("张明", ((TextView) activity.findViewById(R.id.user_info_name)).getText().toString());
        assertEquals("计算机学院 2016 级", ((TextView) activity.findViewById(R.id.user_info_tag)).getText().toString());
        assertEquals("组会", ((TextView) activity.findViewById(R.id.user_cal_content)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.none_cal_wrap).getVisibility());

        RecyclerView list = widgets(activity);
        // The widget's first entry arrives after loading; the list holds the single widget 校园新闻.
        AppRun.waitFor(() -> "新图书馆九月起开放".equals(text(row(list, 0), R.id.user_index_app_item_content)));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("校园新闻", text(row(list, 0), R.id.user_index_app_name));

        // The bottom arrow moves the widget to its next entry, and tapping the content opens that
        // entry's link in WebAppHolder along with the user's id.
        row(list, 0).findViewById(R.id.user_index_arrow_bottom).performClick();
        assertEquals("秋季运动会报名开始", text(row(list, 0), R.id.user_index_app_item_content));
        row(list, 0).findViewById(R.id.user_index_app_item_content).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(WebAppHolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.schedule-host.example:92/news?id=2", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("user_id", 0));
    }

    @Test
    public void aWidgetWhoseFeedShrankBelowTheShownEntryStillOpens() throws Exception {
        // A first opening loads the widgets and is destroyed, so the second opening starts from
        // what the first left behind.
        RecyclerView first = widgets(openMineTab());
        AppRun.waitFor(() -> first.getAdapter().getItemCount() == 1);
        home.pause().stop().destroy();
        NewMainActivity activity = openMineTab();
        RecyclerView list = widgets(activity);
        AppRun.waitFor(() -> "新图书馆九月起开放".equals(text(row(list, 0), R.id.user_index_app_item_content)));
        row(list, 0).findViewById(R.id.user_index_arrow_bottom).performClick();
        // With entry 2 shown, app 2's second data row is deleted and the flag set to 1 so that
        // resuming reloads the widgets; the feed is now shorter than the shown position, and the
        // row falls back to entry 1 and opens its link, id=1.
        Store.remove("widget_data", Store.where("widget_data", "app_id", 2).get(1));
        AppList.isOperateSuccessBack = 1;
        home.pause().resume();
        AppRun.waitFor(() -> "新图书馆九月起开放".equals(text(row(list, 0), R.id.user_index_app_item_content)));
        row(list, 0).findViewById(R.id.user_index_app_item_content).performClick();
        assertEquals("http://www.schedule-host.example:92/news?id=1", AppRun.nextIntent().getStringExtra("url"));
    }

    @Test
    public void theUserBlockTheCalendarBlockAndTheMenuOpenTheirPages() throws Exception {
        NewMainActivity activity = openMineTab();
        // With no synced event, the empty calendar placeholder shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_cal_wrap).getVisibility());

        activity.findViewById(R.id.user_info_wrap).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(UserSingle.class.getName(), intent.getComponent().getClassName());
        // follow starts the activity the intent names so its texts can be checked for the user's
        // name, number and phone.
        String shown = AppRun.texts(AppRun.follow(intent));
        assertTrue(shown, shown.contains("张明") && shown.contains("20160001") && shown.contains("13800000001"));

        activity.findViewById(R.id.user_cal_wrap).performClick();
        assertEquals(MySchedule.class.getName(), AppRun.nextIntent().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
    }

    @Test
    public void anAppAddedInAllAppsShowsOnBothTabs() throws Exception {
        NewMainActivity activity = openMineTab();
        RecyclerView list = widgets(activity);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.ll_new_app_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_app_all);
        // The home screen is paused while AppList runs, as when another activity covers it.
        home.pause();
        AppList appList = (AppList) AppRun.follow(AppRun.nextIntent());
        RecyclerView all = (RecyclerView) appList.findViewById(R.id.app_list_rv);
        AppRun.waitFor(() -> all.getAdapter().getItemCount() == 4);
        // Row 2 of the four apps adds that app; the static flag turning 1 is how the test knows
        // the add finished.
        row(all, 2).performClick();
        AppRun.waitFor(() -> AppList.isOperateSuccessBack == 1);
        appList.finish();

        // Resuming the home screen reloads both tabs, giving a second widget and a third grid app,
        // and resets the flag to 0.
        home.resume();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2
                && ((GridView) activity.findViewById(R.id.new_app_grid)).getCount() == 3);
        assertEquals(0, AppList.isOperateSuccessBack);
        assertEquals("失物招领", text(row(list, 1), R.id.user_index_app_name));
    }

    @Test
    public void aTextArrowOfAnEmptyRowLeavesTheOtherRowsAlone() throws Exception {
        // App 2's widget switches to template 1, app 3's data is cleared and the user subscribes
        // to app 3, giving two rows, the second empty.
        Store.find("widgets", "app_id", 2).put("template", 1);
        Store.delete("widget_data", "app_id", 3);
        Store.table("user_apps").put(new JSONObject().put("user_id", 1).put("app_id", 3).put("is_inform", 1));
        RecyclerView list = widgets(openMineTab());
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2
                && ((UserIndexAppRss) ((UserIndexAdapter) list.getAdapter()).getItem(0)).getAppRssDatas().size() == 2);

        // A row's holder, reused for the empty row, as scrolling reuses it.
        RecyclerView.Adapter adapter = list.getAdapter();
        // One holder is bound to the news row, then to the empty row; a tap on the text arrow must
        // leave the news widget's shown position unchanged, which a listener kept from the first
        // bind would move.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        UserIndexAppRss news = (UserIndexAppRss) ((UserIndexAdapter) adapter).getItem(0);
        int shown = news.getCurrentShowPos();
        holder.itemView.findViewById(R.id.user_text_arrow_bottom).performClick();
        assertEquals(shown, news.getCurrentShowPos());
    }

    @Test
    public void aWidgetTheUserHidHasNoRow() throws Exception {
        Store.table("user_apps").put(new JSONObject().put("user_id", 1).put("app_id", 3).put("is_inform", 1));
        // widget_ids of 2 in the index_rss preferences hides app 2's widget, leaving only 失物招领;
        // the list height is then one row of 94 dp, converted to pixels.
        context.getSharedPreferences("index_rss", 0).edit().putString("widget_ids", "2").commit();
        NewMainActivity activity = openMineTab();
        RecyclerView list = widgets(activity);
        AppRun.waitFor(() -> "二食堂捡到一张校园卡".equals(text(row(list, 0), R.id.item_text_content)));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("失物招领", text(row(list, 0), R.id.user_index_app_name));
        assertEquals(DensityUtil.dip2px(context, 94), list.getLayoutParams().height);
    }
}
