/*
 * Builds CreateInform with an ActivityController and fills it as a user would. The team and member
 * pickers are other activities, so away() pauses and stops the form while a picker runs, and
 * back() restarts and resumes it. Reply options come from a dialog, and each time field from a
 * date picker followed by a time picker. After sending, results are read from the server's tables
 * through Store: the newest "informs" row, its reply options and the "messages" rows naming each
 * receiver. Forms are opened from the message tab, from a team's page (direct_team_* extras) and
 * from a follow-up (url_page_* extras), and the refusals for empty content and for no members are
 * checked.
 */
package cn.talvevan.ptime.pageMessage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.NewMessageFragment;
import cn.talvevan.ptime.fragment.NewSingleInformFragment;
import cn.talvevan.ptime.adapter.MessageAdapter;
import cn.talvevan.ptime.object.ChooseMemberItem;
import cn.talvevan.ptime.object.Message;
import cn.talvevan.ptime.pageTeam.TeamChoose;
import cn.talvevan.ptime.pageTeam.TeamMember;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new notice: the team, its members, the reply options and the times; sending it, and what is refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateInformTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller of the form under test; it stays null in a test that never builds one, which
     * tearDown checks.
     */
    private ActivityController<CreateInform> form;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** The form is left as a user leaves it, so its shared choices are cleared for the next test. */
    @After
    public void tearDown() {
        if (form != null) {
            form.pause().stop().destroy();
        }
    }

    private CreateInform create() {
        return form.get();
    }

    /** Opens the screen the form asked for while the form waits behind it, as the system does. */
    private Activity away(Class<?> expected) throws Exception {
        // The first queued intent is the picker's; the empty loop drains any others, so later
        // nextIntent calls see only intents queued afterwards.
        Intent intent = AppRun.nextIntent();
        while (AppRun.nextIntent() != null) {
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The form is paused and stopped before the picker is followed, the order the system uses
        // when a new activity covers another.
        form.pause().stop();
        return AppRun.follow(intent);
    }

    /** Back on the form after the other screen finished. */
    private void back() {
        // The field assertions made after a picker depend on the restart and resume callbacks
        // having run, and idle runs the work they post.
        form.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        // The idle lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition
        // returns null for a row not laid out, and the dereference would then throw.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String field(int id) {
        return ((TextView) create().findViewById(id)).getText().toString();
    }

    /** Picks the team in TeamChoose (its created teams), from the team field. */
    private void chooseTeam(String name) throws Exception {
        create().findViewById(R.id.inform_team).performClick();
        TeamChoose choose = (TeamChoose) away(TeamChoose.class);
        RecyclerView teams = (RecyclerView) choose.findViewById(R.id.team_choose_list);
        // The team list fills only after loading, so its count is polled before the rows are
        // compared by name.
        AppRun.waitFor(() -> teams.getAdapter().getItemCount() > 0);
        for (int i = 0; i < teams.getAdapter().getItemCount(); i++) {
            View team = row(teams, i);
            if (((TextView) team.findViewById(R.id.team_choose_name)).getText().toString().equals(name)) {
                team.performClick();
            }
        }
        // Clicking a team finishes the picker; a name with no matching row leaves it open, and
        // this assertion fails.
        assertTrue(choose.isFinishing());
        back();
    }

    /** Picks members in TeamMember's choose mode, from the member field. */
    private void chooseMembers(String... names) throws Exception {
        create().findViewById(R.id.inform_member).performClick();
        TeamMember members = (TeamMember) away(TeamMember.class);
        // The member picker must have been opened in choose mode through the "is_choose_member"
        // extra.
        assertEquals(true, members.getIntent().getBooleanExtra("is_choose_member", false));
        RecyclerView list = (RecyclerView) members.findViewById(R.id.team_member_list);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View member = row(list, i);
            // Rows are clicked for each matching name, ticking those members before the check
            // button finishes the picker. With no names nothing is clicked, which the follow-up
            // test uses to leave the choice unchanged.
            for (String name : names) {
                if (((TextView) member.findViewById(R.id.member_name)).getText().toString().equals(name)) {
                    member.performClick();
                }
            }
        }
        members.findViewById(R.id.team_member_choose_check).performClick();
        assertTrue(members.isFinishing());
        back();
    }

    /** Ticks reply options in the dialog the option field opens (the init request's default options). */
    private void chooseOptions(String... contents) throws Exception {
        // The dialog's default options depend on the init request, so the test waits until
        // "init_status" is true in "user_info".
        AppRun.waitFor(() -> context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("init_status", false));
        create().findViewById(R.id.inform_opts).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.rv_opt);
        // With no contents the dialog is only opened and dismissed, yet the field then shows the
        // two default options.
        for (String content : contents) {
            for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
                View option = row(options, i);
                if (((TextView) option.findViewById(R.id.opt_content)).getText().toString().equals(content)) {
                    option.performClick();
                }
            }
        }
        dialog.dismiss();
    }

    /** Sets a time field through its date and time pickers. */
    private void pickTime(int fieldId, Calendar day, int hour, int minute) {
        // Focus goes to the content field first, so the request on the time field is a change of
        // focus; the date picker only appears once that field gains focus.
        create().findViewById(R.id.inform_content).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        create().findViewById(fieldId).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(date.isShowing());
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the date opens the time picker, taken as the newest dialog; both values go in
        // through the pickers' own positive buttons.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send() {
        // Sending is the done menu item, passed straight to onOptionsItemSelected as a
        // RoboMenuItem.
        create().onOptionsItemSelected(new RoboMenuItem(R.id.create_inform_done));
    }

    /** The newest notice the server holds. */
    private static JSONObject newest() throws Exception {
        // The last row of "informs" is taken as the newest, which holds while rows are appended in
        // order.
        return Store.table("informs").getJSONObject(Store.table("informs").length() - 1);
    }

    private static List<String> options(int informId) throws Exception {
        List<String> contents = new ArrayList<String>();
        // Contents of the reply-option rows for that notice, in table order, so the assertions
        // check their order too.
        for (JSONObject opt : Store.where("inform_reply_opts", "inform_id", informId)) {
            contents.add(opt.getString("content"));
        }
        return contents;
    }

    private static List<Integer> receivers(int informId) throws Exception {
        List<Integer> users = new ArrayList<Integer>();
        // One "messages" row per receiver, so this lists the user ids the notice went to.
        for (JSONObject message : Store.where("messages", "inform_id", informId)) {
            users.add(message.getInt("user_id"));
        }
        return users;
    }

    /** The titles of the notice list on the home screen's message tab, once loaded. */
    private static List<String> listTitles(NewMainActivity home) {
        List<String> titles = new ArrayList<String>();
        // The message tab's fragment is found by tag "fragment1"; before the tab has opened it is
        // null and the list stays empty.
        NewMessageFragment tab = (NewMessageFragment) home.getSupportFragmentManager().findFragmentByTag("fragment1");
        for (Fragment child : tab == null ? new ArrayList<Fragment>() : tab.getChildFragmentManager().getFragments()) {
            if (child instanceof NewSingleInformFragment && child.getView() != null) {
                MessageAdapter adapter = (MessageAdapter) ((RecyclerView) child.getView().findViewById(R.id.lv_message)).getAdapter();
                // Every adapter item except the last is read as a Message title.
                for (int i = 0; adapter != null && i < adapter.getItemCount() - 1; i++) {
                    titles.add(((Message) adapter.getItem(i)).getMessageTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void aNoticeFromTheMessageTabsToolBoxGoesToTheChosenMembersAndShowsInTheLists() throws Exception {
        AppRun.signIn("20160001");
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity home = main.get();
        home.findViewById(R.id.ll_new_message_tab).performClick();
        // The sender's list must first show its three existing notices, so that four after sending
        // proves one was added.
        AppRun.waitFor(() -> listTitles(home).size() == 3);
        // Intents queued while the home screen loaded are drained, so the next one is the create
        // button's.
        while (AppRun.nextIntent() != null) {
        }
        home.getSupportFragmentManager().findFragmentByTag("fragment1").getView().findViewById(R.id.action_c).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(CreateInform.class.getName(), intent.getComponent().getClassName());
        // The home screen is only paused while the form runs; resuming it after sending makes its
        // list reload.
        main.pause();
        form = Robolectric.buildActivity(CreateInform.class, intent).setup();

        chooseTeam("计算机学院学生会");
        assertEquals("计算机学院学生会", field(R.id.inform_team));
        chooseMembers("李华");
        // The member field lists each chosen name followed by " , ".
        assertEquals("李华 , ", field(R.id.inform_member));
        chooseOptions();
        assertEquals("参加、不参加、", field(R.id.inform_opts));
        ((EditText) create().findViewById(R.id.inform_content)).setText("周日上午志愿者培训");
        create().findViewById(R.id.switch_is_create_event).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The same yyyy-MM-dd day appears as the date part of the fields and of the stored dtstart
        // and dtend.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        // Tomorrow at a clock time earlier than now is a later time, kept as picked.
        pickTime(R.id.inform_event_start_time, tomorrow, 0, 30);
        assertEquals(day + " 0:30:00", field(R.id.inform_event_start_time));
        // 11:00 is after the 0:30 start on the same day, so the end is kept as picked.
        pickTime(R.id.inform_event_end_time, tomorrow, 11, 0);
        assertEquals(day + " 11:00:00", field(R.id.inform_event_end_time));

        send();
        AppRun.waitFor(() -> create().isFinishing());
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        JSONObject inform = newest();
        assertEquals("周日上午志愿者培训", inform.getString("title"));
        assertEquals(1, inform.getInt("team_id"));
        assertEquals(1, inform.getInt("sender_id"));
        assertEquals("周日上午志愿者培训", inform.getString("summary"));
        assertEquals(day + " 0:30:00", inform.getString("dtstart"));
        assertEquals(day + " 11:00:00", inform.getString("dtend"));
        // Only the chosen member, user 2, receives the notice; the sender, user 1, gets no message
        // row.
        assertEquals(Arrays.asList(2), receivers(inform.getInt("id")));
        assertEquals(Arrays.asList("参加", "不参加"), options(inform.getInt("id")));

        // Back on the home screen the sender's list reloads; the receiver sees it in theirs.
        main.resume();
        // The sender's list grows from three to four with the new notice first; user 20160002 then
        // sees it first of six.
        AppRun.waitFor(() -> listTitles(home).size() == 4 && listTitles(home).get(0).equals("周日上午志愿者培训"));
        AppRun.signIn("20160002");
        NewMainActivity receiver = AppRun.start(NewMainActivity.class);
        receiver.findViewById(R.id.ll_new_message_tab).performClick();
        AppRun.waitFor(() -> listTitles(receiver).size() == 6 && listTitles(receiver).get(0).equals("周日上午志愿者培训"));
    }

    @Test
    public void fromATeamsPageAnEmptyNoticeIsRefusedAndTheChosenOptionsStay() throws Exception {
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        Intent intent = new Intent(context, CreateInform.class);
        intent.putExtra("direct_team_create", true);
        intent.putExtra("direct_team_id", 1);
        intent.putExtra("direct_team_name", "计算机学院学生会");
        intent.putExtra("direct_team_asset_id", 1);
        // The direct_team_* extras fill the team field, so TeamChoose is never opened.
        form = Robolectric.buildActivity(CreateInform.class, intent).setup();
        assertEquals("计算机学院学生会", field(R.id.inform_team));
        chooseOptions("收到");
        // The ticked option is appended after the two defaults.
        assertEquals("参加、不参加、收到、", field(R.id.inform_opts));
        chooseMembers("张明", "李华");
        // Coming back from the member picker keeps the options the field shows.
        assertEquals("参加、不参加、收到、", field(R.id.inform_opts));
        // The count before sending shows that the refused send adds no row.
        int informs = Store.table("informs").length();

        send();
        assertEquals("通知内容不能为空", ShadowToast.getTextOfLatestToast());
        // AppRun.settle is called before the count is compared, so a request that went out anyway
        // would have added its row.
        AppRun.settle();
        assertEquals(informs, Store.table("informs").length());

        ((EditText) create().findViewById(R.id.inform_content)).setText("下周一交活动总结");
        send();
        AppRun.waitFor(() -> create().isFinishing());
        assertEquals(Arrays.asList("参加", "不参加", "收到"), options(newest().getInt("id")));
        // Both chosen members, users 1 and 2, receive it, in that order.
        assertEquals(Arrays.asList(1, 2), receivers(newest().getInt("id")));
    }

    @Test
    public void membersChosenForTheReceiverListShowInItsMemberField() throws Exception {
        // ReceiverList is given two chosen members through its static fields before it starts, and
        // its field joins their names, each followed by " , ".
        ReceiverList.chooseMemberStatic = Arrays.asList(new ChooseMemberItem(2, "李华", true), new ChooseMemberItem(3, "王芳", true));
        ReceiverList.chooseMemberBack = true;
        Activity receivers = AppRun.start(ReceiverList.class);
        assertEquals("李华 , 王芳 , ", ((TextView) receivers.findViewById(R.id.choose_member_edit)).getText().toString());
    }

    @Test
    public void anEarlierEndHourMovesAfterTheStartAndDoneWithoutMembersWarns() throws Exception {
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        // The first notice of the process: no member list yet.
        CreateInform.chooseMemberStatic = null;
        Intent intent = new Intent(context, CreateInform.class);
        intent.putExtra("direct_team_create", true);
        intent.putExtra("direct_team_id", 1);
        intent.putExtra("direct_team_name", "计算机学院学生会");
        form = Robolectric.buildActivity(CreateInform.class, intent).setup();
        create().findViewById(R.id.switch_is_create_event).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime());
        pickTime(R.id.inform_event_start_time, tomorrow, 10, 30);
        // The 9:00 end is before the 10:30 start on the same day, so the form moves the end to one
        // minute after the start, 10:31, as the assertion shows.
        pickTime(R.id.inform_event_end_time, tomorrow, 9, 0);
        assertEquals(day + " 10:31:00", field(R.id.inform_event_end_time));

        ((EditText) create().findViewById(R.id.inform_content)).setText("下周一交活动总结");
        // The content is filled, so the toast is the members refusal: with chooseMemberStatic null
        // no member has been chosen.
        send();
        assertEquals("请至少选择一个通知成员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInformSendFollowUpSendsAnUrgentNoticeToItsTeam() throws Exception {
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        Intent intent = new Intent(context, CreateInform.class);
        // The url_page_* extras prefill the team, the content and one member, so the form can be
        // sent without opening the team picker.
        intent.putExtra("url_page_title", "活动反馈");
        intent.putExtra("url_page_from", 1);
        intent.putExtra("url_page_team_id", 1);
        intent.putExtra("url_page_user_id", 2);
        intent.putExtra("url_page_team_name", "计算机学院学生会");
        form = Robolectric.buildActivity(CreateInform.class, intent).setup();
        assertEquals("计算机学院学生会", field(R.id.inform_team));
        assertEquals("活动反馈", field(R.id.inform_content));
        assertEquals("张明 , ", field(R.id.inform_member));
        // A look at the member picker, leaving the choice as it is.
        chooseMembers();
        assertEquals("张明 , ", field(R.id.inform_member));
        chooseOptions("收到");

        send();
        AppRun.waitFor(() -> create().isFinishing());
        JSONObject inform = newest();
        assertEquals(1, inform.getInt("team_id"));
        // A notice sent from this follow-up is stored with is_urgent 1, and the one member shown,
        // user 1, is its only receiver.
        assertEquals(1, inform.getInt("is_urgent"));
        assertEquals("活动反馈", inform.getString("title"));
        assertEquals(Arrays.asList(1), receivers(inform.getInt("id")));
    }
}
