/*
 * Drives MainActivity under Robolectric against the server and calendar that AppRun sets up. Each
 * test signs a seeded user in, builds the activity through its whole start-up, then taps tabs, the
 * floating button menu, list rows, menu items and dialogs. It then checks the class the next
 * started intent names, the texts the lists show, and what Store, the shared preferences and
 * AssetDao hold. The helpers share the controller and home fields, so start (or a direct build)
 * must come before tab, page, list, column or menuItemVisible, and tearDown ends whatever activity
 * is left.
 */
package cn.talvevan.ptime;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.db.AssetDao;
import cn.talvevan.ptime.fragment.MessageFragment;
import cn.talvevan.ptime.fragment.MoreFragment;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.fragment.User1Fragment;
import cn.talvevan.ptime.object.MessageAsset;
import cn.talvevan.ptime.pageApp.ActivityPageContainer;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.pageApp.SettingsActivity;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageList;
import cn.talvevan.ptime.pageTeam.CreateTeam;
import cn.talvevan.ptime.pageTeam.TeamDetail;
import cn.talvevan.ptime.pageTeam.TeamJoin;
import cn.talvevan.ptime.pageTeam.TeamSearch;
import cn.talvevan.ptime.pageUser.UserSingle;
import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.tools.TimeTools;

import static cn.talvevan.ptime.AppRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old home screen (MainActivity) started by name as the system can: its four tabs, button menu, network icon, update check. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeTest {

    /**
     * The application context: tests read its package manager and shared preferences and send
     * broadcasts through it, so they see what the activity wrote.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test builds an activity; tearDown relies on that null to skip tests that
     * built none or already destroyed their own.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void setUp() throws Exception {
        // AppRun prepares its server and calendar before any activity is built, so the first
        // requests the screen makes already find them.
        AppRun.server();
        AppRun.calendar();
        // netWorkSignal is static and outlives one activity, so a value left by the network test
        // would leak into the next test; each test starts from true.
        MainActivity.netWorkSignal = true;
        // showTeamType is static too, and the team test changes the team list's menu choice, so it
        // is put back to 0 before every test.
        TeamFragment.showTeamType = 0;
    }

    @After
    public void tearDown() {
        // Winds the activity down in the order Android uses; it is skipped when nothing was built
        // or the test already destroyed it and cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Signs in first so the activity finds the user when it is created; setup() then runs it
     * through create, start and resume until it is visible.
     */
    private MainActivity start(String number) throws Exception {
        AppRun.signIn(number);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        return home;
    }

    /** Taps the tab as the user does. */
    private void tab(int position) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(position).select();
        // Running the main looper's queued work lets the pager switch pages and the fragment
        // attach before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // Returns the first attached fragment of the type. A missing page fails with the class
        // name rather than a null pointer later.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private RecyclerView list(Class<? extends Fragment> type, int id) {
        // getView() is null until the fragment's view exists, so this only works for a page the
        // pager has already created.
        return (RecyclerView) page(type).getView().findViewById(id);
    }

    /** The texts of one view in each row of a list. */
    private static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<String>();
        // Loops over the adapter's count, not the attached children, and asks AppRun.row for each
        // position's view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private String started() {
        Intent intent = AppRun.nextIntent();
        // Gives the class name of the queued start, or null when AppRun.nextIntent has none, so a
        // test can assert that nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private boolean menuItemVisible(int id) {
        // Idling first lets a posted menu rebuild, such as one caused by a connectivity broadcast,
        // finish before the item's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void itReadsTheSignedInUserShowsTheFourTabsAndItsButtonMenuOpensThePages() throws Exception {
        // Exported: the system starts it by name, as nothing in the app does.
        assertTrue(context.getPackageManager().getActivityInfo(new ComponentName(context, MainActivity.class), 0).exported);
        // The number 20160001 is the seeded user the next lines expect to have id 1.
        start("20160001");
        assertEquals(1, MainActivity.userId);
        assertEquals("张明", MainActivity.userName);
        // Signing in fills the static user fields of MainActivity and NewMainActivity alike, with
        // the same token in both.
        assertEquals(1, NewMainActivity.userId);
        assertEquals(MainActivity.userToken, NewMainActivity.userToken);

        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        int[] titles = {R.string.tab_1, R.string.tab_2, R.string.tab_3, R.string.tab_4};
        for (int i = 0; i < 4; i++) {
            assertEquals(home.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
        ViewPager pager = (ViewPager) home.findViewById(R.id.id_viewpager);
        assertTrue(pager.getAdapter() instanceof FragmentAdapter);
        // The pager opens on index 1, the notices tab, not on the first tab.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((FragmentAdapter) pager.getAdapter()).getItem(0) instanceof User1Fragment);
        assertTrue(((FragmentAdapter) pager.getAdapter()).getItem(3) instanceof MoreFragment);

        // On the notices tab the menu offers a new notice. (The tabs' layouts hold menus with the same ids.)
        View wrap = home.findViewById(R.id.main_actions_button_menu_wrap);
        ViewGroup root = (ViewGroup) wrap.getParent();
        // The menu is the sibling right after the wrap in the activity's own layout; finding it by
        // position avoids a same-id menu inside a fragment.
        FloatingActionsMenu menu = (FloatingActionsMenu) root.getChildAt(root.indexOfChild(wrap) + 1);
        menu.expand();
        // Expanding the menu shows the wrap; the button for creating a team (action_a) stays
        // hidden on the notices tab.
        assertEquals(View.VISIBLE, wrap.getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.action_a).getVisibility());
        // Tapping the new-notice button starts CreateInform, collapses the menu and hides the wrap
        // again, as the next three assertions show.
        menu.findViewById(R.id.action_c).performClick();
        assertEquals(CreateInform.class.getName(), started());
        assertFalse(menu.isExpanded());
        assertEquals(View.GONE, wrap.getVisibility());

        // On the team tab it offers creating and joining a team.
        tab(2);
        // On tab 2 the buttons swap: the new-notice button hides and the create and join buttons
        // show.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, menu.findViewById(R.id.action_c).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.action_b).getVisibility());
        menu.findViewById(R.id.action_a).performClick();
        assertEquals(CreateTeam.class.getName(), started());
        menu.findViewById(R.id.action_b).performClick();
        assertEquals(TeamJoin.class.getName(), started());
    }

    @Test
    public void withNoTokenItSendsTheUserToLoginAndClosesCleanly() throws Exception {
        // Builds without start(), so no user is signed in and no token exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        assertEquals(LoginActivity.class.getName(), started());
        // The default given is true, so reading false proves the activity wrote login_status as
        // false.
        assertFalse(context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("login_status", true));
        AppRun.settle();
        // After AppRun.settle() runs the pending work, no dialog is left showing on the screen
        // that is being left.
        assertNull(ShadowDialog.getLatestDialog());
        // The test ends the activity itself and clears the field so tearDown does not destroy it
        // twice.
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void theNoticeSetsLoadAreKeptAndMirroredAndASetOpensItsNotices() throws Exception {
        start("20160001");
        RecyclerView sets = list(MessageFragment.class, R.id.lv_message);
        // The notice sets arrive from the server after start-up, so the test waits until the list
        // holds exactly one row.
        AppRun.waitFor(() -> sets.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("计算机学院学生会"), column(sets, R.id.tv_title));
        assertEquals("期末聚餐", ((TextView) row(sets, 0).findViewById(R.id.tv_content)).getText().toString());
        // The reply is also cached as text in the page_data preferences under message_list,
        // checked here by the set's title.
        assertTrue(context.getSharedPreferences("page_data", Context.MODE_PRIVATE).getString("message_list", "")
                .contains("计算机学院学生会"));
        // AssetDao keeps a local mirror of the same set: one record with asset id 1 and the notice
        // title shown in the row.
        ArrayList<MessageAsset> mirrored = AssetDao.getInstance(context).getAllAssetInfo(context);
        assertEquals(1, mirrored.size());
        assertEquals(1, mirrored.get(0).getAssetId());
        assertEquals("期末聚餐", mirrored.get(0).getAssetInformTitle());

        row(sets, 0).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(MessageList.class.getName(), intent.getComponent().getClassName());
        // The extras default to 0 and false, so these assertions prove that the row click put
        // asset_id 1 and is_from_fragment true on the intent.
        assertEquals(1, intent.getIntExtra("asset_id", 0));
        assertTrue(intent.getBooleanExtra("is_from_fragment", false));
        // AppRun.follow starts the MessageList screen from that intent; the test then waits for a
        // notice of the set to show.
        MessageList notices = (MessageList) AppRun.follow(intent);
        AppRun.waitFor(() -> AppRun.texts(notices).contains("周五例会"));
        // Loading the notices starts no further screen.
        assertNull(AppRun.nextIntent());
    }

    @Test
    public void theTeamTabOpensATeamANoticeForItSearchFiltersAndPins() throws Exception {
        // A second seeded user, whose team list holds two teams in the order asserted below.
        start("20160002");
        tab(2);
        RecyclerView teams = list(TeamFragment.class, R.id.team_recyclerview);
        AppRun.waitFor(() -> teams.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("计算机学院学生会", "摄影社"), column(teams, R.id.team_name));

        // Only the name view is clicked here; it opens TeamDetail for the second team, with team
        // id 2 and leader id 2.
        row(teams, 1).findViewById(R.id.team_name).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(TeamDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("team_id", 0));
        assertEquals(2, intent.getIntExtra("team_leader_id", 0));
        // The first row's right button opens CreateInform already filled with that team's id, name
        // and asset id 1, with direct_team_create true.
        row(teams, 0).findViewById(R.id.team_right_btn).performClick();
        intent = AppRun.nextIntent();
        assertEquals(CreateInform.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("direct_team_create", false));
        assertEquals(1, intent.getIntExtra("direct_team_id", 0));
        assertEquals("计算机学院学生会", intent.getStringExtra("direct_team_name"));
        assertEquals(1, intent.getIntExtra("direct_team_asset_id", 0));

        shadowOf(home).clickMenuItem(R.id.menu_team_search);
        assertEquals(TeamSearch.class.getName(), started());
        // The create and join menu items filter the list in place: one leaves only the second
        // team, the other only the first, and the all item brings both back.
        shadowOf(home).clickMenuItem(R.id.menu_team_create);
        assertEquals(Arrays.asList("摄影社"), column(teams, R.id.team_name));
        shadowOf(home).clickMenuItem(R.id.menu_team_join);
        assertEquals(Arrays.asList("计算机学院学生会"), column(teams, R.id.team_name));
        shadowOf(home).clickMenuItem(R.id.menu_team_all);
        assertEquals(2, teams.getAdapter().getItemCount());

        // A long press opens a dialog whose switch pins the team. Turning it on moves the second
        // team to the top and sets is_stick to 1 on member record 3 in Store.
        row(teams, 1).performLongClick();
        ((SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.stick_switch)).setChecked(true);
        AppRun.waitFor(() -> "摄影社".equals(column(teams, R.id.team_name).get(0)));
        assertEquals(1, Store.find("team_members", "id", 3).getInt("is_stick"));
    }

    @Test
    public void theDiscoverTabShowsBannersAndTheUsersAppsAndOpensThem() throws Exception {
        start("20160001");
        tab(3);
        RecyclerView apps = list(MoreFragment.class, R.id.app_recyclerview);
        // The app list and the recommendation reply arrive separately, so the wait holds until
        // both the two-row adapter and the cached more_fragment result exist.
        AppRun.waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getItemCount() == 2
                && context.getSharedPreferences("more_fragment", Context.MODE_PRIVATE)
                .getString("app_recommend_result", "").length() > 0);
        assertEquals(Arrays.asList("课程表", "校园新闻"), column(apps, R.id.app_name));

        // The first top banner opens WebAppHolder with the banner's title and address as extras.
        home.findViewById(R.id.ac_top_pos_1).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(WebAppHolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("新生入学指南", intent.getStringExtra("title"));
        assertEquals("http://www.schedule-host.example:92/guide", intent.getStringExtra("url"));
        // An app row also passes the app's id (2 for the second row) and the signed-in user's id
        // (1).
        row(apps, 1).performClick();
        intent = AppRun.nextIntent();
        assertEquals("校园新闻", intent.getStringExtra("title"));
        assertEquals(2, intent.getIntExtra("app_id", 0));
        assertEquals(1, intent.getIntExtra("user_id", 0));

        // The two "all" links open the full app list and the activity pages.
        home.findViewById(R.id.more_all_app).performClick();
        assertEquals(AppList.class.getName(), started());
        home.findViewById(R.id.more_all_activity).performClick();
        assertEquals(ActivityPageContainer.class.getName(), started());

        // A long press switches the app's notifications off on the server.
        row(apps, 0).performLongClick();
        ((SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.notification_switch)).setChecked(false);
        // The switch is sent to the server, so the test waits until user 1's first user_apps
        // record in Store reads is_inform 0, then for the success text on screen.
        AppRun.waitFor(() -> Store.where("user_apps", "user_id", 1).get(0).optInt("is_inform") == 0);
        AppRun.waitFor(() -> AppRun.texts(home).contains("更改成功"));
    }

    @Test
    public void thePersonalTabShowsTheUserAndItsMenuAndBlockOpenTheirPages() throws Exception {
        start("20160001");
        // Tab 0 is the personal page, filled from the signed-in user's name and tag.
        tab(0);
        assertEquals("张明", ((TextView) home.findViewById(R.id.user_info_name)).getText().toString());
        assertEquals("计算机学院 2016 级", ((TextView) home.findViewById(R.id.user_info_tag)).getText().toString());
        // Tapping the user block opens UserSingle, and the settings menu item opens
        // SettingsActivity.
        home.findViewById(R.id.user_info_wrap).performClick();
        assertEquals(UserSingle.class.getName(), started());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), started());
    }

    @Test
    public void losingTheNetworkShowsTheTabsNetworkIconAndGettingItBackHidesIt() throws Exception {
        start("20160001");
        // With Robolectric's default connectivity at start, the notices tab's network icon is
        // hidden.
        assertFalse(menuItemVisible(R.id.action_message_network));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are reported disconnected, so no network of either kind remains.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast reaches the receivers registered for CONNECTIVITY_ACTION; menuItemVisible
        // then idles so the menu rebuild they cause has run.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(menuItemVisible(R.id.action_message_network));
        // The team tab has its own network icon, which the lost network also shows.
        tab(2);
        assertTrue(menuItemVisible(R.id.action_team_network));

        // Reconnecting Wi-Fi alone, with mobile still down, is enough to hide the icon again.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(menuItemVisible(R.id.action_team_network));
    }

    @Test
    public void aNewerVersionIsOfferedTodayAndNowInstallsIt() throws Exception {
        // UpdateTest prepares the newer-version reply and the download before the activity starts,
        // so the check at start-up finds them.
        UpdateTest.newerVersion(0);
        UpdateTest.downloadIsThisApp(context);
        start("20160001");
        // Other dialogs may show first, so the wait is for a dialog that holds the update_now
        // button.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_now) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        // Showing the offer stores "1" under today's date in the app_update preferences; the
        // default of "0" would mean that no offer was recorded today.
        assertEquals("1", context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
                .getString(TimeTools.getTodayDateUnderSlash(), "0"));

        dialog.findViewById(R.id.update_now).performClick();
        // Tapping update now leads to the install request that UpdateTest.installRequest checks.
        UpdateTest.installRequest(context);
    }

    @Test
    public void theNextDaysCheckOffersTheUpdateAgain() throws Exception {
        UpdateTest.newerVersion(0);
        start("20160001");
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_now) != null);
        Dialog first = ShadowDialog.getLatestDialog();
        // Tapping later closes the offer, and today's "1" stays stored.
        first.findViewById(R.id.update_later).performClick();
        // A new day: today's answer is not kept yet.
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().clear().commit();
        // Pausing and resuming runs the check again, and the cleared preferences let it offer once
        // more.
        controller.pause().resume();
        // The new offer must be a different dialog object from the first, still showing, and
        // holding update_now, so the old dismissed one cannot pass.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_now) != null);
    }
}
