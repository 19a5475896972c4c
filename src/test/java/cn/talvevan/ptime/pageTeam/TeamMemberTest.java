/*
 * Robolectric tests of a team's member list. The screen is opened through TeamPageTest's team page
 * and grid position 2, and the helper waits for both members of 计算机学院学生会 to load. The leader,
 * number 20160001, opens a member's card to call, text and add the member to contacts, and can
 * remove a member by long press. A member of the public team, number 20160002, gets a notice
 * instead of a card, and no removal dialog. Removals are checked both on screen and in the Store's
 * team_members rows.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A team's members: the list, a member's card (call, SMS, contacts) and the leader removing a member. */
@RunWith(RobolectricTestRunner.class)
public class TeamMemberTest {

    /**
     * Set by openMembers. row and the tests read the screen through it, so openMembers must run
     * first.
     */
    private TeamMember members;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Opens the members of 计算机学院学生会 from its page and waits for both members. */
    private void openMembers(String number, int teams) throws Exception {
        // Grid position 2 opens the member list, as TeamPageTest asserts.
        members = (TeamMember) AppRun.follow(TeamPageTest.tap(TeamPageTest.openTeam(number, teams, "计算机学院学生会"), 2));
        AppRun.waitFor(() -> AppRun.texts(members).contains("张明") && AppRun.texts(members).contains("李华"));
    }

    private View row(String name) {
        // Only attached rows are searched, so a name outside the visible rows fails with an
        // AssertionError.
        RecyclerView list = (RecyclerView) members.findViewById(R.id.team_member_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.member_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMembersCardCallsTextsAndAddsToContacts() throws Exception {
        openMembers("20160001", 1);
        assertTrue(AppRun.texts(members).contains("20160002"));
        row("李华").performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("13800000002", ((TextView) card.findViewById(R.id.member_info_mobile)).getText().toString());

        // Calling asks for confirmation first, and only then records an ACTION_CALL intent with
        // the tel: number.
        card.findViewById(R.id.member_info_call).performClick();
        confirm();
        Intent call = AppRun.nextIntent();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:13800000002", call.getDataString());

        // Texting needs no confirmation and directly records ACTION_SENDTO with an smsto: URI.
        card.findViewById(R.id.member_info_text).performClick();
        Intent sms = AppRun.nextIntent();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000002", sms.getDataString());

        card.findViewById(R.id.add_to_phone_wrap).performClick();
        confirm();
        assertEquals("添加成功...", ShadowToast.getTextOfLatestToast());
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ShadowContentResolver.InsertStatement insert
                : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
            rows.add(insert.getContentValues());
        }
        // Adding to contacts makes four inserts. The test reads the name from data2 of the second
        // row, the phone number from data1 of the third and the email from data1 of the fourth,
        // the ContactsContract data columns for those kinds. The first row is not checked.
        assertEquals(4, rows.size());
        assertEquals("李华", rows.get(1).getAsString("data2"));
        assertEquals("13800000002", rows.get(2).getAsString("data1"));
        assertEquals("lihua@campus.example", rows.get(3).getAsString("data1"));
    }

    @Test
    public void theLeaderRemovesAMemberWhoIsThenGone() throws Exception {
        openMembers("20160001", 1);
        // A long press gives the leader a removal dialog. Confirming deletes the member on the
        // server and drops the row from the list.
        row("李华").performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !AppRun.texts(members).contains("李华"));
        assertTrue(AppRun.texts(members).contains("张明"));
        assertEquals(1, Store.where("team_members", "team_id", 1).size());
    }

    @Test
    public void inAPublicTeamAMemberNeitherSeesNorRemovesOthers() throws Exception {
        openMembers("20160002", 2);
        row("张明").performClick();
        // Lets the tap's work finish before the notice text is checked.
        AppRun.settle();
        assertTrue(AppRun.texts(members).contains("公开团队中，只有团队创建人可以查看其他成员详情"));
        row("张明").performLongClick();
        // No dialog at all appears, and team 1 still has its two members in the Store.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, Store.where("team_members", "team_id", 1).size());
    }
}
