/*
 * Robolectric tests of the team page on the home screen's message tab. The static teamList opens
 * the page as a user would: it clicks the tab, pages the tab's ViewPager to index 1 and finds the
 * NewSingleTeamFragment's RecyclerView, then waits until the expected number of team names shows.
 * It stores the activity controller in the public static homeScreen, and it is public, with names
 * and row, for other tests to reuse. The tests then use the menu filters, a refresh and the pin
 * dialog, and read the stub store's team_members to check what the server recorded.
 */
package cn.talvevan.ptime.fragment;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team list on the message tab: load, filters, pull to refresh, pinning. */
@RunWith(RobolectricTestRunner.class)
public class TeamListTest {

    /** The home screen that teamList opened, to pause and resume as the system does. */
    public static ActivityController<NewMainActivity> homeScreen;

    /**
     * Set by openTeams from the static helper's results.
     */
    private NewMainActivity home;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Signs the user in, opens the message tab's team page as the user does, and waits for its list. */
    public static RecyclerView teamList(String number, int teams) throws Exception {
        AppRun.signIn(number);
        homeScreen = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity home = homeScreen.get();
        home.findViewById(R.id.ll_new_message_tab).performClick();
        // The tab's fragments and the ViewPager's pages are added in posted work, so the main
        // looper is idled after each step before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment messages = home.getSupportFragmentManager().findFragmentByTag("fragment1");
        ((ViewPager) messages.getView().findViewById(R.id.id_viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        // The last NewSingleTeamFragment found wins; if there is none, list stays null and the
        // wait fails.
        for (Fragment child : messages.getChildFragmentManager().getFragments()) {
            if (child instanceof NewSingleTeamFragment) {
                list = (RecyclerView) child.getView().findViewById(R.id.lv_message);
            }
        }
        // An effectively final copy, so the lambda can capture it.
        RecyclerView shown = list;
        AppRun.waitFor(() -> names(shown).size() == teams);
        return list;
    }

    /** The team names a list shows, in order. */
    public static List<String> names(RecyclerView list) {
        // Idles first so pending updates are laid out; only attached, visible children are read,
        // so a team scrolled off screen or a hidden row is not listed.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.team_name)).getText().toString());
            }
        }
        return names;
    }

    /** The row that shows the team. */
    public static View row(RecyclerView list, String name) {
        // Matches on the shown name among attached children; a team not on screen fails the test
        // instead of returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.team_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private void openTeams(String number, int teams) throws Exception {
        list = teamList(number, teams);
        home = homeScreen.get();
    }

    private List<String> names() {
        return names(list);
    }

    private static JSONObject member(int teamId, int userId) {
        // Null when the user is not a member of the team.
        for (JSONObject member : Store.where("team_members", "team_id", teamId)) {
            if (member.optInt("user_id") == userId) {
                return member;
            }
        }
        return null;
    }

    @Test
    public void theListLoadsFiltersAndRefreshes() throws Exception {
        // the list kept from an earlier run, before the user joined 摄影社
        RuntimeEnvironment.getApplication().getSharedPreferences("single_team", Context.MODE_PRIVATE).edit()
                .putString("team_list", "{\"error\":false,\"result\":[{\"id\":1,\"name\":\"计算机学院学生会\",\"leader_id\":1,\"is_public\":1}]}")
                .commit();
        // The kept list holds only team 1, yet two teams show, so the server's answer replaces it.
        openTeams("20160002", 2);
        assertEquals(Arrays.asList("计算机学院学生会", "摄影社"), names());

        // Each filter applies at once to the loaded list: created keeps 摄影社, joined keeps
        // 计算机学院学生会, and all restores both.
        shadowOf(home).clickMenuItem(R.id.menu_team_create);
        assertEquals(Arrays.asList("摄影社"), names());
        shadowOf(home).clickMenuItem(R.id.menu_team_join);
        assertEquals(Arrays.asList("计算机学院学生会"), names());
        shadowOf(home).clickMenuItem(R.id.menu_team_all);
        assertEquals(Arrays.asList("计算机学院学生会", "摄影社"), names());

        // Adds user 2 to team 3 with state 1 on the server; the refresh listener is read by
        // reflection from SwipeRefreshLayout's mListener field on the list's parent, so the
        // refresh runs without a gesture.
        Store.insert("team_members", new JSONObject().put("team_id", 3).put("user_id", 2).put("state", 1).put("is_stick", 0));
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        AppRun.waitFor(() -> names().size() == 3);
        // The new team is appended third, after the two already shown.
        assertEquals("羽毛球队", names().get(2));
    }

    @Test
    public void aFilterWithNoTeamsSaysSo() throws Exception {
        openTeams("20160001", 1);
        // User 20160001 has joined no team, so the join filter empties the list and shows a toast.
        shadowOf(home).clickMenuItem(R.id.menu_team_join);
        assertEquals("暂无加入的团队", ShadowToast.getTextOfLatestToast());
        assertTrue(names().isEmpty());
    }

    @Test
    public void aLongPressPinsAndUnpinsATeam() throws Exception {
        openTeams("20160002", 2);
        // A long press opens the pin dialog; checking its switch pins the team, moving it to the
        // top and setting is_stick to 1 for user 2 in team 2.
        row(list, "摄影社").performLongClick();
        ((SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.stick_switch)).setChecked(true);
        AppRun.waitFor(() -> names().get(0).equals("摄影社"));
        assertEquals(1, member(2, 2).getInt("is_stick"));

        row(list, "摄影社").performLongClick();
        // The reopened dialog reflects the pinned state; unchecking restores the original order
        // and clears is_stick.
        SwitchCompat stick = (SwitchCompat) ShadowDialog.getLatestDialog().findViewById(R.id.stick_switch);
        assertTrue(stick.isChecked());
        stick.setChecked(false);
        AppRun.waitFor(() -> names().get(0).equals("计算机学院学生会"));
        assertEquals(0, member(2, 2).getInt("is_stick"));
    }
}
