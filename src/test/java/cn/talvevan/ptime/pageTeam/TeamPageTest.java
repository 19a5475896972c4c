/*
 * Robolectric tests of a team's page and the screens its grid and buttons open: settings, account
 * and the team picker used by a new notice. Also provides openTeam and tap, which the other team
 * tests use to reach a team page through the message tab's list and to take the intent a grid item
 * records. Grid positions map to notices, chat, members, settings, info, account and schedule, in
 * order 0 to 6. Expected values such as team 1's leader id and icon path come from the stub
 * server's data.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.GridView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.easemob.EaseChatActivity;
import cn.talvevan.ptime.fragment.TeamListTest;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageList;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A team's page and what its grid opens: settings, account; the team picker for a notice. */
@RunWith(RobolectricTestRunner.class)
public class TeamPageTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Opens the team's page from the message tab's list, as the user does. */
    static TeamDetail openTeam(String number, int teams, String name) throws Exception {
        // Signs in via TeamListTest.teamList, taps the named row, and starts the TeamDetail screen
        // the tap asked for.
        RecyclerView list = TeamListTest.teamList(number, teams);
        TeamListTest.row(list, name).performClick();
        return (TeamDetail) AppRun.follow(AppRun.nextIntent());
    }

    /** Taps the grid's item and returns the screen it asked for. */
    static Intent tap(TeamDetail page, int position) {
        GridView grid = (GridView) page.findViewById(R.id.team_detail_gridview);
        // A null view is passed with the position doubling as the item id. The item's handler then
        // records the intent that is returned.
        grid.performItemClick(null, position, position);
        return AppRun.nextIntent();
    }

    private static String target(Intent intent) {
        // Throws NullPointerException for an intent without an explicit component.
        return intent.getComponent().getClassName();
    }

    @Test
    public void theTeamPageOpensItsScreensAndTheInvite() throws Exception {
        TeamDetail page = openTeam("20160001", 1, "计算机学院学生会");
        assertTrue(AppRun.texts(page).contains("计算机学院学生会"));

        // Positions 0 to 5 are checked by target class and key extras. Position 6 is checked only
        // for team_id 1, and TeamScheduleTest opens the schedule from it.
        Intent notices = tap(page, 0);
        assertEquals(MessageList.class.getName(), target(notices));
        assertEquals(1, notices.getIntExtra("asset_id", 0));
        Intent chat = tap(page, 1);
        assertEquals(EaseChatActivity.class.getName(), target(chat));
        assertEquals("group_1", chat.getStringExtra("chat_id"));
        Intent members = tap(page, 2);
        assertEquals(TeamMember.class.getName(), target(members));
        assertEquals(1, members.getIntExtra("choose_team_id", 0));
        assertEquals(TeamSetting.class.getName(), target(tap(page, 3)));
        Intent info = tap(page, 4);
        assertEquals(TeamInfo.class.getName(), target(info));
        assertEquals(1, info.getIntExtra("team_is_verified", 0));
        assertEquals(TeamAccount.class.getName(), target(tap(page, 5)));
        assertEquals(1, tap(page, 6).getIntExtra("team_id", 0));

        page.findViewById(R.id.action_invite).performClick();
        Intent invite = AppRun.nextIntent();
        assertEquals(InviteMethod.class.getName(), target(invite));
        assertEquals(1, invite.getIntExtra("team_id", 0));
        // The invite screen gets the team id, leader id and raw icon path, from which InviteTest's
        // share expects the icon URL with -360.
        assertEquals(1, invite.getIntExtra("team_leader_id", 0));
        assertEquals("/uploads/teams/team1.png", invite.getStringExtra("team_icon"));
    }

    @Test
    public void theSettingsPinTheTeamAndOfferTheLeaderTheEdit() throws Exception {
        TeamSetting setting = (TeamSetting) AppRun.follow(tap(openTeam("20160001", 1, "计算机学院学生会"), 3));
        // Waits for the loading text to go, so the switch is flipped on loaded settings and its
        // change reaches the server.
        AppRun.waitFor(() -> !AppRun.texts(setting).contains("获取团队设置中..."));
        ((SwitchCompat) setting.findViewById(R.id.team_setting_stick)).setChecked(true);
        // Reads only user 1's first team_members row, which the stub data must make team 1's.
        AppRun.waitFor(() -> Store.where("team_members", "user_id", 1).get(0).optInt("is_stick") == 1);

        setting.findViewById(R.id.team_setting_edit).performClick();
        Intent edit = AppRun.nextIntent();
        assertEquals(CreateTeam.class.getName(), target(edit));
        assertTrue(edit.getBooleanExtra("is_edit", false));
        assertEquals("计算机学院学生会的通知与活动", edit.getStringExtra("team_content"));
        assertEquals(1, edit.getIntExtra("team_is_verified", 0));

        // Team 2 is led by user 2, so for the signed-in user 1 the edit entry must stay hidden.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), TeamSetting.class);
        other.putExtra("team_id", 2);
        other.putExtra("team_name", "摄影社");
        other.putExtra("team_leader_id", 2);
        assertFalse(AppRun.start(TeamSetting.class, other).findViewById(R.id.team_setting_edit).isShown());
    }

    @Test
    public void theAccountListsTheTeamsPayments() throws Exception {
        Activity account = AppRun.follow(tap(openTeam("20160001", 1, "计算机学院学生会"), 5));
        AppRun.waitFor(() -> AppRun.texts(account).contains("活动经费"));
        String texts = AppRun.texts(account);
        // The payment amount is shown with two decimals, and the payer is prefixed with 付款人：.
        assertTrue(texts.contains("300.00"));
        assertTrue(texts.contains("付款人：李华"));
    }

    @Test
    public void theTeamPickerReturnsTheChosenTeamToTheNotice() throws Exception {
        AppRun.signIn("20160002");
        // The main activity is started before the picker, under user 20160002.
        AppRun.start(NewMainActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeamChoose.class);
        intent.putExtra("mode", "inform_choose");
        TeamChoose choose = AppRun.start(TeamChoose.class, intent);
        AppRun.waitFor(() -> AppRun.texts(choose).contains("摄影社"));
        // The initial list shows 摄影社 but not 计算机学院学生会. Checking the joined option reloads it to
        // include that team.
        assertFalse(AppRun.texts(choose).contains("计算机学院学生会"));

        ((RadioButton) choose.findViewById(R.id.choose_team_join)).setChecked(true);
        AppRun.waitFor(() -> AppRun.texts(choose).contains("计算机学院学生会"));
        RecyclerView list = (RecyclerView) choose.findViewById(R.id.team_choose_list);
        list.getChildAt(0).performClick();
        // The choice travels back through static fields on CreateInform, and the picker finishes
        // after the tap.
        assertEquals(1, CreateInform.chooseTeamId);
        assertEquals("计算机学院学生会", CreateInform.chooseTeamName);
        assertTrue(CreateInform.isChooseTeamBack);
        assertTrue(choose.isFinishing());
    }
}
