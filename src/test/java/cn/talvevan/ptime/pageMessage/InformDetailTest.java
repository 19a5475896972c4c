/*
 * Robolectric tests that start the notice screens against the stub server from setUp, sign a user
 * in, drive the views by clicks, then check both the screen text and the Store records the server
 * keeps. The helpers home and detail open screens in the order these screens need: sign-in first,
 * then the home screen, then the screen under test. whoReplied and names read the statistics list
 * by building each adapter row and collecting its texts. Replies, loads and uploads finish
 * asynchronously, so checks poll with AppRun.waitFor, and the main looper is idled wherever posted
 * UI work must run before views are read.
 */
package cn.talvevan.ptime.pageMessage;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.SingleReply;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.db.SettingDao;
import cn.talvevan.ptime.object.InformMethodItem;
import cn.talvevan.ptime.pageApp.InformMethodSetting;
import cn.talvevan.ptime.pageTeam.TeamChoose;
import cn.talvevan.ptime.pageTeam.TeamMember;
import cn.talvevan.ptime.receiver.PushReceiver;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One notice (MessageDetailUltra and the older MessageDetail), its statistics, a set's notices, the quick reply and
 * the notice settings. */
@RunWith(RobolectricTestRunner.class)
public class InformDetailTest {

    /**
     * Robolectric's application, used to build the intents, read shared preferences and reach the
     * settings DAOs.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test talks to the stub server and can read or change its
        // Store records directly.
        AppRun.server();
    }

    /** Signs the user in and starts the home screen, which fills in the signed-in user for the other screens. */
    private void home(String number) throws Exception {
        AppRun.signIn(number);
        // Screens started after this read the signed-in user that this home screen fills in, so
        // tests that open them call home first.
        AppRun.start(NewMainActivity.class);
    }

    /** The detail screen as the notice list opens it. */
    private MessageDetailUltra detail(int informId, int fragmentIndex) throws Exception {
        Intent intent = new Intent(context, MessageDetailUltra.class);
        intent.putExtra("inform_id", informId);
        intent.putExtra("fragment_index", fragmentIndex);
        // Every detail opened here passes true for detail_status, as the notice list does.
        intent.putExtra("detail_status", true);
        MessageDetailUltra detail = AppRun.start(MessageDetailUltra.class, intent);
        // A non-null result means the notice has loaded from the stub server, and assertions
        // before that would read empty views.
        AppRun.waitFor(() -> detail.getJsonObjectResult() != null);
        // Runs the UI work posted after the load, so the bound texts and the RecyclerView rows
        // exist when the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private static String text(View root, int id) {
        // Throws a ClassCastException if the id is not a TextView, and a NullPointerException if
        // the view is not under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each option of the statistics list with the names shown under it. */
    static Map<String, String> whoReplied(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Keyed by the option's text, so a second row with the same option text replaces the first
        // one's names.
        Map<String, String> who = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView makes the adapter inflate a fresh row for every
            // position, whether or not the ListView has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder names = new StringBuilder();
            // A row with no names under it leaves the builder empty, so that option maps to "",
            // which the tests check for options nobody chose.
            names(row.findViewById(R.id.reply_statistics_users), names);
            who.put(text(row, R.id.reply_statistics_content), names.toString());
        }
        return who;
    }

    /**
     * Walks the tree depth-first and joins every TextView's text with commas, for example two rows
     * "A" and "B" give "A,B". Views that are neither a TextView nor a ViewGroup add nothing.
     */
    private static void names(View view, StringBuilder names) {
        if (view instanceof TextView) {
            // The comma goes only before the second and later names, because the builder is still
            // empty for the first one.
            names.append(names.length() == 0 ? "" : ",").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /**
     * Returns the first EditText in depth-first order, or null when the tree has none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The instanceof test is part of the loop condition, so a plain view never reaches the
        // cast and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A messages record is one receiver's copy of a notice, and it holds that receiver's reply
     * fields. In these tests message 2 is user 20160002's copy of notice 1.
     */
    private static JSONObject message(int id) {
        return Store.find("messages", "id", id);
    }

    @Test
    public void detailShowsTheNoticeAndRepliesWithAnOptionAndAnAttachedMessage() throws Exception {
        // User 20160002 receives notice 1 and did not send it, so the close button must stay
        // hidden for them.
        home("20160002");
        MessageDetailUltra detail = detail(1, 2);
        assertEquals("本周六晚迎新晚会需要 10 名志愿者，请回复是否参加。", text(detail.getWindow().getDecorView(), R.id.message_detail_type));
        assertEquals("计算机学院学生会", text(detail.getWindow().getDecorView(), R.id.message_detail_team_name));
        assertEquals("2026-12-01 09:00:00", text(detail.getWindow().getDecorView(), R.id.message_detail_send_time));
        assertEquals(View.GONE, detail.findViewById(R.id.inform_close_btn_wrap).getVisibility());
        assertEquals("未回复", text(detail.getWindow().getDecorView(), R.id.reply_status_text));

        ((EditText) detail.findViewById(R.id.attach_edittext)).setText("我负责签到");
        RecyclerView options = (RecyclerView) detail.findViewById(R.id.recyclerView_opt);
        options.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Option at position 0 has id 1, so the stored reply_opt_id shows which option was sent.
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 1);
        assertEquals("我负责签到", message(2).getString("attached_msg"));
        // Before the reply one of the two receivers had answered, so a count of 2 shows that the
        // screen reloaded the notice after replying.
        AppRun.waitFor(() -> detail.getJsonObjectResult().optInt("replied_count") == 2);
        assertEquals("已回复", text(detail.getWindow().getDecorView(), R.id.reply_status_text));
    }

    @Test
    public void aReplyOptionsPageFromTheDetailNamesTheTeamFromTheTeamList() throws Exception {
        AppRun.signIn("20160002");
        NewMainActivity home = AppRun.start(NewMainActivity.class);
        // Opening the message tab is what loads the team list into the "single_team" preferences.
        home.findViewById(R.id.ll_new_message_tab).performClick();
        // The message tab's team list keeps the user's teams, which the follow-up names the team from.
        AppRun.waitFor(() -> context.getSharedPreferences("single_team", Context.MODE_PRIVATE).getString("team_list", "").contains("摄影社"));
        // With url_page set, tapping option 1 also opens the page named in it. Its params carry
        // the team id and title but no team name, so the name has to come from the cached team
        // list.
        Store.find("inform_reply_opts", "id", 1).put("url_page", "{\"page\":\"inform.send\",\"params\":{\"title\":\"志愿者名单\",\"team_id\":2,\"user_id\":2}}");
        MessageDetailUltra detail = detail(1, 2);
        // Empties the queue of started activities, so the next nextIntent returns the one started
        // by the option tap.
        while (AppRun.nextIntent() != null) {
        }
        ((RecyclerView) detail.findViewById(R.id.recyclerView_opt)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent send = AppRun.nextIntent();
        assertEquals(CreateInform.class.getName(), send.getComponent().getClassName());
        assertEquals(2, send.getIntExtra("url_page_team_id", 0));
        assertEquals("摄影社", send.getStringExtra("url_page_team_name"));
        assertEquals("志愿者名单", send.getStringExtra("url_page_title"));
        // Opening the follow-up page still records the reply on the user's message.
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 1);
    }

    @Test
    public void theSenderClosesTheNotice() throws Exception {
        // User 20160001 sent notice 1, which is why the close button is visible on fragment 1.
        home("20160001");
        MessageDetailUltra detail = detail(1, 1);
        View close = detail.findViewById(R.id.inform_close_btn_wrap);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing asks for confirmation first, and only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Store and view checks that follow are valid only after the screen reports the notice
        // closed.
        AppRun.waitFor(() -> detail.getInformIsClosed());
        assertEquals(1, Store.find("informs", "id", 1).getInt("is_closed"));
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.inform_close_tag_wrap).getVisibility());
    }

    @Test
    public void statisticsPageShowsWhoRepliedWithWhatAndTheReplyRate() throws Exception {
        home("20160001");
        MessageDetailUltra detail = detail(1, 3);
        PieData data = ((PieChart) detail.findViewById(R.id.chart1)).getData();
        Map<String, Float> slices = new HashMap<String, Float>();
        // Each slice's x index points into the label list, so the map pairs a label such as "参加
        // 1人" with its value.
        for (Entry entry : data.getDataSet().getYVals()) {
            slices.put(data.getXVals().get(entry.getXIndex()), entry.getVal());
        }
        // Notice 1 has two receivers and one of them chose 参加: 1 of 2 is 50, no one chose 不参加 for
        // 0, and the one unreplied receiver is the other 50.
        assertEquals(50f, slices.get("参加 1人"), 0.01);
        assertEquals(0f, slices.get("不参加 0人"), 0.01);
        assertEquals(50f, slices.get("未回复 1人"), 0.01);
        // The chart's center text is read through its private field by reflection.
        Field centerText = PieChart.class.getDeclaredField("centerText");
        centerText.setAccessible(true);
        // The rate is replied over members, 1 of 2, printed with one decimal as 50.0%.
        assertEquals("回复率\n50.0%", centerText.get(detail.findViewById(R.id.chart1)));
        assertEquals("张明", whoReplied(detail).get("参加"));
        assertEquals("", whoReplied(detail).get("不参加"));
        assertEquals("李华", whoReplied(detail).get("未回复"));
    }

    /**
     * With a message id the counts come from that receiver's message. With message id 0 and
     * could_reply 0 they come from the notice id alone.
     */
    @Test
    public void replyStatisticsFromTheListCountWhoRepliedByMessageOrByNotice() throws Exception {
        home("20160002");
        // A notice the user received: by the user's message.
        Intent intent = new Intent(context, MessageStatistics.class);
        intent.putExtra("message_id", 2);
        intent.putExtra("could_reply", 1);
        intent.putExtra("inform_id", 1);
        intent.putExtra("fragment_index", 3);
        MessageStatistics received = AppRun.start(MessageStatistics.class, intent);
        // Polling on the rate text waits until the statistics load has filled the header.
        AppRun.waitFor(() -> text(received.getWindow().getDecorView(), R.id.message_replied_rate).equals("50.0%"));
        assertEquals("2", text(received.getWindow().getDecorView(), R.id.message_member_count));
        assertEquals("1", text(received.getWindow().getDecorView(), R.id.message_replied_member_count));
        assertEquals("张明", whoReplied(received).get("参加"));

        // A notice the user sent to others only: by the notice.
        intent = new Intent(context, MessageStatistics.class);
        intent.putExtra("message_id", 0);
        intent.putExtra("could_reply", 0);
        intent.putExtra("inform_id", 4);
        MessageStatistics sent = AppRun.start(MessageStatistics.class, intent);
        // Notice 4 has one member and no replies: 0 of 1 gives 0.0%, and its only option 收到 lists
        // no names.
        AppRun.waitFor(() -> text(sent.getWindow().getDecorView(), R.id.message_replied_rate).equals("0.0%"));
        assertEquals("1", text(sent.getWindow().getDecorView(), R.id.message_member_count));
        assertEquals("", whoReplied(sent).get("收到"));
    }

    @Test
    public void statisticsOpenedWithoutANoticeStayOpenOnRefresh() throws Exception {
        home("20160002");
        MessageStatistics statistics = AppRun.start(MessageStatistics.class);
        // Without any extras the screen shows this toast instead of loading.
        assertEquals("数据出错", ShadowToast.getTextOfLatestToast());
        shadowOf(statistics).clickMenuItem(R.id.statistic_refresh);
        // A refresh without a notice must leave the screen open rather than finish it.
        assertTrue(!statistics.isFinishing());
    }

    @Test
    public void olderDetailScreenShowsTheMessageAndRepliesFromItsButton() throws Exception {
        home("20160002");
        Intent intent = new Intent(context, MessageDetail.class);
        intent.putExtra("message_id", 2);
        intent.putExtra("inform_id", 1);
        intent.putExtra("could_reply", 1);
        MessageDetail detail = AppRun.start(MessageDetail.class, intent);
        // The sender name is filled only after the message loads, so its text is the signal the
        // load is done.
        AppRun.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.message_detail_sender).equals("张明"));
        assertEquals("本周六晚迎新晚会需要 10 名志愿者，请回复是否参加。", text(detail.getWindow().getDecorView(), R.id.message_detail_content));
        assertEquals("计算机学院学生会", text(detail.getWindow().getDecorView(), R.id.message_detail_team_name));

        // The floating button opens a dialog whose RecyclerView lists the reply options.
        detail.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.rv_reply_opt);
        // The dialog's RecyclerView lays out its rows only after the looper runs, and
        // findViewHolderForAdapterPosition returns null until then.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 is the second option, whose id 2 is the reply_opt_id awaited next.
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 2);
        AppRun.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));

        // A notice the user only sent: read by the notice.
        intent = new Intent(context, MessageDetail.class);
        intent.putExtra("inform_id", 4);
        intent.putExtra("could_reply", 0);
        MessageDetail sent = AppRun.start(MessageDetail.class, intent);
        AppRun.waitFor(() -> text(sent.getWindow().getDecorView(), R.id.message_detail_content).equals("借用的相机请于今晚前归还社团活动室。"));
        assertEquals("李华", text(sent.getWindow().getDecorView(), R.id.message_detail_sender));
    }

    @Test
    public void aTeamsNoticeSetListsItsNoticesAndOpensOne() throws Exception {
        home("20160002");
        Intent intent = new Intent(context, MessageList.class);
        // Set 1 is the team's notice set, and asset_name is passed as the list opens it.
        intent.putExtra("asset_id", 1);
        intent.putExtra("asset_name", "计算机学院学生会");
        MessageList list = AppRun.start(MessageList.class, intent);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rv_message_list);
        // Rows arrive from the server asynchronously, so the count is polled until all four
        // notices of set 1 are bound.
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("期末聚餐", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tv_title));
        assertEquals("迎新晚会志愿者招募", text(rows.findViewHolderForAdapterPosition(2).itemView, R.id.tv_title));
        // Row 2 is notice 1, so the detail it opens must carry inform_id 1 and fragment index 1.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = AppRun.nextIntent();
        assertEquals(MessageDetailUltra.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("inform_id", 0));
        assertEquals(1, opened.getIntExtra("fragment_index", 0));
    }

    @Test
    public void thePushedNoticesQuickReplyAnswersAndCloses() throws Exception {
        home("20160002");
        // The broadcast action the push SDK delivers. The receiver is called directly, without
        // registering it.
        Intent push = new Intent("com.igexin.sdk.action.PUSH");
        Bundle bundle = new Bundle();
        // Action code 10001 with a byte-array payload is the message form the receiver turns into
        // a notification.
        bundle.putInt("action", 10001);
        // The payload names message 7 and reply option 8. The quick reply later sends exactly
        // these values.
        bundle.putByteArray("payload", ("{\"title\":\"期末聚餐\",\"content\":\"请回复是否参加\",\"message_id\":7,"
                + "\"token\":\"a7f6c9e8d1b0\",\"reply_id\":8,\"set_id\":1}").getBytes("UTF-8"));
        push.putExtras(bundle);
        new PushReceiver().onReceive(context, push);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the receiver posts under. Its content intent is
        // what a tap would start.
        Notification notification = shadowOf(manager).getNotification(PushReceiver.NOTIFICATION_FLAG);
        Intent reply = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SingleReply.class.getName(), reply.getComponent().getClassName());

        SingleReply single = AppRun.start(SingleReply.class, reply);
        // SingleReply sends the reply and then finishes itself, and it shows no screen the user
        // must act on.
        AppRun.waitFor(() -> single.isFinishing());
        assertEquals(8, message(7).getInt("reply_opt_id"));
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticeSettingsSwitchesAndMethodValuesAreKept() throws Exception {
        // No sign-in is needed: the settings screen reads and writes only local settings.
        InformSetting setting = AppRun.start(InformSetting.class);
        SwitchCompat shake = (SwitchCompat) setting.findViewById(R.id.inform_setting_shake);
        // Shake starts on, and one tap stores "n" under whole_shake. Ring stays "y", so only the
        // switched setting is written.
        assertTrue(shake.isChecked());
        shake.performClick();
        assertEquals("n", SettingDao.getInstance(context).getSettingValue(context, "whole_shake"));
        assertEquals("y", SettingDao.getInstance(context).getSettingValue(context, "whole_ring"));

        ArrayList<InformMethodItem> methods = new ArrayList<InformMethodItem>();
        methods.add(new InformMethodItem(4, "短信", "", "13800000002", 0));
        // Stores one method locally so that the method list has a row with a known value to edit.
        InformMethodDao.getInstance(context).checkInformMethod(context, methods);
        InformMethodSetting method = AppRun.start(InformMethodSetting.class);
        ListView list = (ListView) method.findViewById(R.id.inform_method_list);
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value field is searched for in the dialog's window, because the dialog has no
        // id-based lookup here.
        EditText value = editText(dialog.getWindow().getDecorView());
        assertEquals("13800000002", value.getText().toString());
        value.setText("13900000009");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's save and the list refresh are posted, so the looper is idled
        // before reading the DAO and the texts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13900000009", InformMethodDao.getInstance(context).getPhoneNumber(context));
        assertTrue(AppRun.texts(method).contains("13900000009"));
    }

    @Test
    public void receiversPickTheMembersOfTheGivenTeam() throws Exception {
        home("20160001");
        // Started without team extras, the receiver list has no team chosen yet.
        ReceiverList empty = AppRun.start(ReceiverList.class);
        empty.findViewById(R.id.choose_member_edit).performClick();
        // Member picking is refused until a team is set, and the team field opens the team chooser
        // instead.
        assertEquals("未选择团队，暂无法选择成员", ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.choose_team_edit).performClick();
        assertEquals(TeamChoose.class.getName(), AppRun.nextIntent().getComponent().getClassName());

        Intent intent = new Intent(context, ReceiverList.class);
        // These extras preset the team, so the team field shows its name and the member picker
        // opens at once.
        intent.putExtra("id_direct_team", true);
        intent.putExtra("direct_team_id", 1);
        intent.putExtra("direct_team_name", "计算机学院学生会");
        ReceiverList receivers = AppRun.start(ReceiverList.class, intent);
        assertEquals("计算机学院学生会", text(receivers.getWindow().getDecorView(), R.id.choose_team_edit));
        receivers.findViewById(R.id.choose_member_edit).performClick();
        Intent members = AppRun.nextIntent();
        assertEquals(TeamMember.class.getName(), members.getComponent().getClassName());
        // The member screen gets the team id and a flag telling it to pick members rather than
        // just list them.
        assertEquals(1, members.getIntExtra("choose_team_id", 0));
        assertTrue(members.getBooleanExtra("is_choose_member", false));
    }
}
