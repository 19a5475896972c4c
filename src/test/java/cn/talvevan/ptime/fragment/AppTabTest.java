/*
 * Drives the home screen's app tab in NewMainActivity under Robolectric: the grid of the user's
 * apps from the user_apps table, sort mode, the all-apps AppList screen that adds or removes apps,
 * and the long-press notification switch. The action_app_sort menu item toggles between the grid
 * and a sortable RecyclerView, and leaving sort mode saves the order under "app_sort" in the
 * "new_app_fragment" preferences. Rows are seeded and checked directly through Store, and
 * asynchronous loads are awaited with AppRun.waitFor. setUp resets the static
 * AppList.isOperateSuccessBack, which the tests wait on to become 1.
 */
package cn.talvevan.ptime.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.NewAppListAdapter;
import cn.talvevan.ptime.object.AppItem;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.stubserver.Store;

import static cn.talvevan.ptime.AppRun.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app tab (NewAppFragment, the home screen's default tab): the user's apps, sort mode, all apps, notifications. */
@RunWith(RobolectricTestRunner.class)
public class AppTabTest {

    /**
     * Kept so tests can pause, resume and destroy the home screen around the AppList screen.
     */
    private ActivityController<NewMainActivity> home;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        AppList.isOperateSuccessBack = 0;
    }

    /**
     * Waits until the grid holds the expected number of the user's apps, which load
     * asynchronously.
     */
    private NewMainActivity startHome(int apps) throws Exception {
        home = Robolectric.buildActivity(NewMainActivity.class).setup();
        GridView grid = (GridView) home.get().findViewById(R.id.new_app_grid);
        AppRun.waitFor(() -> grid.getCount() == apps);
        return home.get();
    }

    /** The app names a grid or list shows, in order. */
    private static List<String> names(ViewGroup apps) {
        // Children exist only after a layout, so the view is laid out at a 1920 height before it
        // is read.
        layout(apps, 1920);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            names.add(((TextView) apps.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    private static JSONObject userApp(int userId, int appId) {
        // Returns the user's row for that app, or null when the user does not have it.
        for (JSONObject row : Store.where("user_apps", "user_id", userId)) {
            if (row.optInt("app_id") == appId) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void theUsersAppsShowAndOneOpensInTheWebAppHolder() throws Exception {
        GridView grid = (GridView) startHome(2).findViewById(R.id.new_app_grid);
        // User 1 starts with app 1, 课程表, and app 2, 校园新闻; 失物招领 is app 3.
        assertEquals("[课程表, 校园新闻]", names(grid).toString());

        // Child 1 is 校园新闻, so its launch intent carries that app's URL, title and id 2.
        grid.getChildAt(1).findViewById(R.id.app_item_whole).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(WebAppHolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.schedule-host.example:92/news", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("user_id", 0));
        assertEquals("20160001", intent.getStringExtra("number"));
        assertEquals("校园新闻", intent.getStringExtra("title"));
        assertEquals(2, intent.getIntExtra("app_id", 0));
    }

    @Test
    public void sortModeReordersByDraggingAndKeepsTheOrder() throws Exception {
        NewMainActivity activity = startHome(2);
        // The first click enters sort mode and shows the list; the second click, below, leaves it
        // and saves the order.
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.new_app_sort_rv);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[课程表, 校园新闻]", names(list).toString());

        // What the ItemTouchHelper's callback does while the first app is dragged one row down.
        ((NewAppListAdapter) list.getAdapter()).onItemMove(0, 1);
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        GridView grid = (GridView) activity.findViewById(R.id.new_app_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("[校园新闻, 课程表]", names(grid).toString());
        // The order is saved as app ids, each followed by "_": [2, 1] gives "2_1_".
        assertEquals("2_1_", activity.getSharedPreferences("new_app_fragment", Context.MODE_PRIVATE)
                .getString("app_sort", ""));

        home.pause().stop().destroy();
        // A new home screen reads the saved order back.
        grid = (GridView) startHome(2).findViewById(R.id.new_app_grid);
        assertEquals("[校园新闻, 课程表]", names(grid).toString());
    }

    @Test
    public void aDragOverTwoRowsShowsTheOrderThatIsKept() throws Exception {
        // Gives user 1 a third app, 失物招领 (id 3), with notifications on, before the home screen
        // loads.
        Store.table("user_apps").put(new JSONObject().put("user_id", 1).put("app_id", 3).put("is_inform", 1));
        NewMainActivity activity = startHome(3);
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.new_app_sort_rv);
        assertEquals("[课程表, 校园新闻, 失物招领]", names(list).toString());

        // A fast drag of the first app past two rows: one move from 0 to 2.
        ((NewAppListAdapter) list.getAdapter()).onItemMove(0, 2);
        // Rows bound again (as after a scroll) show what the adapter holds.
        list.getAdapter().notifyDataSetChanged();
        assertEquals("[校园新闻, 失物招领, 课程表]", names(list).toString());
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        assertEquals("[校园新闻, 失物招领, 课程表]", names((GridView) activity.findViewById(R.id.new_app_grid)).toString());
    }

    @Test
    public void anAppAddedWhileSortingStaysWhenTheSortEnds() throws Exception {
        NewMainActivity activity = startHome(2);
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.new_app_sort_rv);
        // Lays the list out before the move so its rows exist.
        names(list);
        ((NewAppListAdapter) list.getAdapter()).onItemMove(0, 1);
        // Opens the all-apps screen while still in sort mode.
        shadowOf(activity).clickMenuItem(R.id.action_app_all);
        home.pause();
        AppList appList = (AppList) AppRun.follow(AppRun.nextIntent());
        RecyclerView all = (RecyclerView) appList.findViewById(R.id.app_list_rv);
        // All four apps are listed; row 2 is 失物招领, not yet one of the user's apps.
        AppRun.waitFor(() -> all.getAdapter().getItemCount() == 4);
        AppRun.row(all, 2).performClick();
        AppRun.waitFor(() -> AppList.isOperateSuccessBack == 1);
        appList.finish();
        home.resume();
        GridView grid = (GridView) activity.findViewById(R.id.new_app_grid);
        // Resuming reloads the grid with the added app, three in all.
        AppRun.waitFor(() -> grid.getCount() == 3);

        // This click ends the sort mode begun before AppList opened: the dragged order is kept and
        // the new app, id 3, is appended, giving "2_1_3_".
        shadowOf(activity).clickMenuItem(R.id.action_app_sort);
        assertEquals("[校园新闻, 课程表, 失物招领]", names(grid).toString());
        assertEquals("2_1_3_", activity.getSharedPreferences("new_app_fragment", Context.MODE_PRIVATE)
                .getString("app_sort", ""));
    }

    @Test
    public void allAppsAddsAndRemovesTheUsersApps() throws Exception {
        NewMainActivity activity = startHome(2);
        shadowOf(activity).clickMenuItem(R.id.action_app_all);
        Intent intent = AppRun.nextIntent();
        assertEquals(AppList.class.getName(), intent.getComponent().getClassName());
        home.pause();
        AppList appList = (AppList) AppRun.follow(intent);
        RecyclerView list = (RecyclerView) appList.findViewById(R.id.app_list_rv);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 4);

        // 失物招领 is not one of the user's apps yet: a tap adds it.
        AppRun.row(list, 2).performClick();
        AppRun.waitFor(() -> AppList.isOperateSuccessBack == 1);
        assertTrue(userApp(1, 3) != null);

        // 校园新闻 is: a tap asks first, then removes it.
        AppRun.row(list, 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once removed, row 1 shows its plus sign again.
        AppRun.waitFor(() -> AppRun.row(list, 1).findViewById(R.id.plus).getVisibility() == View.VISIBLE);
        assertNull(userApp(1, 2));

        appList.finish();
        home.resume();
        GridView grid = (GridView) activity.findViewById(R.id.new_app_grid);
        // Waits for the grid to reload with two apps and app 3 in position 1.
        AppRun.waitFor(() -> grid.getCount() == 2 && ((AppItem) grid.getItemAtPosition(1)).getAppId() == 3);
        assertEquals("[课程表, 失物招领]", names(grid).toString());
    }

    @Test
    public void aLongPressSwitchesTheAppsNotificationsOff() throws Exception {
        GridView grid = (GridView) startHome(2).findViewById(R.id.new_app_grid);
        layout(grid, 1920);
        // The notifications-off mark is hidden while is_inform is 1.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.app_noti_off).getVisibility());

        grid.getChildAt(1).findViewById(R.id.app_item_whole).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SwitchCompat notification = (SwitchCompat) dialog.findViewById(R.id.notification_switch);
        // The switch opens checked, matching the seeded is_inform.
        assertTrue(notification.isChecked());
        notification.performClick();
        // The dialog closes once the change is saved; is_inform is then 0 and the mark shows after
        // another layout.
        AppRun.waitFor(() -> !dialog.isShowing());
        assertEquals(0, userApp(1, 2).optInt("is_inform"));
        layout(grid, 1920);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.app_noti_off).getVisibility());
        // The long press only opens the dialog and fires no intent.
        assertNull(AppRun.nextIntent());
    }
}
