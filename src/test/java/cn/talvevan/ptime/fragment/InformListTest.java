/*
 * Robolectric tests of the notice list inside the home screen's message tab, run against the stub
 * server whose tables each test seeds or edits through Store. Each test calls openMessageTab,
 * which signs in, starts NewMainActivity, clicks the message tab and waits until the
 * NewSingleInformFragment child has a view. The helpers tab, list, rows and titles then reach down
 * from the activity's fragment manager to the RecyclerView and its MessageAdapter. send seeds a
 * notice with one reply option and one message row per receiver. The tests drive taps, menu items,
 * pull to refresh and scrolling, then assert on the rendered rows, the tab's count text and the
 * server's message rows.
 */
package cn.talvevan.ptime.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MessageAdapter;
import cn.talvevan.ptime.object.Message;
import cn.talvevan.ptime.pageApp.InformMethodSetting;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageDetailUltra;
import cn.talvevan.ptime.pageTeam.InviteMethod;
import cn.talvevan.ptime.pageTeam.TeamSearch;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The notice list on the home screen's message tab. */
@RunWith(RobolectricTestRunner.class)
public class InformListTest {

    /**
     * Set by openMessageTab; every other helper reads through it, so they can be called only after
     * that method has run.
     */
    private NewMainActivity home;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any Store edits the test makes.
        AppRun.server();
    }

    /** Signs the user in, starts the home screen and opens its message tab. */
    private void openMessageTab(String number) throws Exception {
        AppRun.signIn(number);
        home = AppRun.start(NewMainActivity.class);
        home.findViewById(R.id.ll_new_message_tab).performClick();
        // The tab's fragments are added after the click, so the wait polls list() until the child
        // fragment exists and has inflated its view; rows() would fail on a null view otherwise.
        AppRun.waitFor(() -> list() != null && list().getView() != null);
    }

    private NewMessageFragment tab() {
        // The message tab is found by the tag fragment1 in the activity's fragment manager; the
        // cast returns null before the tab has been added.
        return (NewMessageFragment) home.getSupportFragmentManager().findFragmentByTag("fragment1");
    }

    private NewSingleInformFragment list() {
        if (tab() == null) {
            return null;
        }
        // The notice list is a child fragment of the tab; the first NewSingleInformFragment among
        // the children is returned, and null means it is not attached yet.
        for (Fragment child : tab().getChildFragmentManager().getFragments()) {
            if (child instanceof NewSingleInformFragment) {
                return (NewSingleInformFragment) child;
            }
        }
        return null;
    }

    private RecyclerView rows() {
        return (RecyclerView) list().getView().findViewById(R.id.lv_message);
    }

    /** The titles of the rows shown, without the empty last row. */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        MessageAdapter adapter = (MessageAdapter) rows().getAdapter();
        // Stops at getItemCount() - 1 to skip the trailing row; with 6 items positions 0 to 4 are
        // read, and a null adapter or a count of 1 gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount() - 1; i++) {
            titles.add(((Message) adapter.getItem(i)).getMessageTitle());
        }
        return titles;
    }

    /** A notice the sender sent to the receivers, with one option 收到, as the server keeps it. */
    static JSONObject send(int teamId, int senderId, String title, String time, int... receivers) throws Exception {
        return send(teamId, senderId, title, time, "", receivers);
    }

    /** The same, with the follow-up page of its option. */
    static JSONObject send(int teamId, int senderId, String title, String time, String urlPage, int... receivers) throws Exception {
        // The informs row is inserted first because its generated id links the reply option and
        // every message; the content repeats the title, and the notice is open and not urgent.
        JSONObject inform = Store.insert("informs", new JSONObject().put("team_id", teamId).put("sender_id", senderId)
                .put("title", title).put("content", title).put("is_urgent", 0).put("send_time", time)
                .put("is_closed", 0).put("close_time", JSONObject.NULL));
        // The single option is expected and carries urlPage, which the overload without it passes
        // as an empty string.
        Store.insert("inform_reply_opts", new JSONObject().put("inform_id", inform.getInt("id")).put("content", "收到")
                .put("is_expected", 1).put("url_page", urlPage));
        for (int receiver : receivers) {
            // One unreplied message per receiver; the token joins the notice id and the receiver,
            // so notice 9 to user 2 gives token9_2 and tokens stay distinct. With no receivers the
            // notice has no messages.
            Store.insert("messages", new JSONObject().put("inform_id", inform.getInt("id")).put("user_id", receiver)
                    .put("token", "token" + inform.getInt("id") + "_" + receiver).put("reply_opt_id", JSONObject.NULL)
                    .put("reply_time", JSONObject.NULL).put("attached_msg", JSONObject.NULL)
                    .put("reply_method_id", JSONObject.NULL));
        }
        return inform;
    }

    /** The row at the position, scrolled into view. */
    private View row(int position) {
        // Scrolling alone only posts a layout; idling the main looper lets the RecyclerView lay
        // out the row, so that findViewHolderForAdapterPosition can return a holder.
        rows().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses an item of the overflow menu. */
    private void menu(int itemId) {
        // Feeds a fake menu item straight into the activity's menu callback, as a tap on the
        // options menu would.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    private static JSONObject message(int id) {
        return Store.find("messages", "id", id);
    }

    /** Scrolls the list down to its last row as a finger does, and lets it settle. */
    private void scrollToEnd() {
        // Smooth scrolling is animated over frames, so the looper is advanced three seconds of
        // fake time for the scroll to reach the last row and trigger whatever loads the next page.
        rows().smoothScrollToPosition(rows().getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void listLoadsTheUsersNoticesNewestFirstAndCountsTheUnreplied() throws Exception {
        openMessageTab("20160002");
        // User 20160002 sees five seeded notices; the tab text 通知 (2) counts the two still
        // awaiting this user's reply.
        List<String> expected = Arrays.asList("期末聚餐", "器材归还提醒", "周末外拍活动", "周五例会", "迎新晚会志愿者招募");
        AppRun.waitFor(() -> titles().equals(expected));
        AppRun.waitFor(() -> AppRun.texts(home).contains("通知 (2)"));
    }

    @Test
    public void aRowReusedForANoticeWithoutTitleShowsOnlyThatNotice() throws Exception {
        // Blanks notice 2's title in the stub store before the screen loads, so it arrives without
        // a title and lands fourth.
        Store.find("informs", "id", 2).put("title", "");
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().equals(Arrays.asList("期末聚餐", "器材归还提醒", "周末外拍活动", "", "迎新晚会志愿者招募")));

        // One holder bound in turn to 迎新晚会志愿者招募, to 周五例会 (no title) and back, as scrolling reuses it.
        RecyclerView.Adapter adapter = rows().getAdapter();
        // A fresh holder, rather than one from the laid-out list, lets the test bind positions in
        // a fixed order: 4, then 3, then 4 again. The untitled notice shows its body in tv_title
        // and leaves tv_content empty; rebinding position 4 must restore its content, so view
        // state left from the previous bind would fail the last assert.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows(), 0);
        adapter.bindViewHolder(holder, 4);
        adapter.bindViewHolder(holder, 3);
        assertEquals("周五下午四点在学生活动中心开例会。", AppRun.text(holder.itemView, R.id.tv_title));
        assertEquals("", AppRun.text(holder.itemView, R.id.tv_content));
        adapter.bindViewHolder(holder, 4);
        assertEquals("本周六晚迎新晚会需要 10 名志愿者，请回复是否参加。", AppRun.text(holder.itemView, R.id.tv_content));
    }

    @Test
    public void pullToRefreshShowsNewNoticesAndTheListPagesOnPastFifteenRows() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5);
        // A first page shorter than 15 rows; then 20 more notices arrive.
        for (int i = 1; i <= 20; i++) {
            // Twenty notices to user 2, sent at 08:01 to 08:20 of one day, so they are newer than
            // the seeded ones and numbered in time order; %02d keeps the minutes at two digits.
            send(1, 1, "第" + i + "次值日安排", String.format("2026-12-20 08:%02d:00", i), 2);
        }
        AppRun.pullToRefresh((SwipeRefreshLayout) list().getView().findViewById(R.id.swipe_container));
        // The refreshed first page holds 15 rows, notices 20 down to 6.
        AppRun.waitFor(() -> titles().size() == 15);
        assertEquals("第20次值日安排", titles().get(0));

        scrollToEnd();
        // Scrolling to the footer loads the next page and appends 10 more: notices 5 to 1 at
        // positions 15 to 19, then the five seeded ones, ending at position 24.
        AppRun.waitFor(() -> titles().size() == 25);
        assertEquals("第6次值日安排", titles().get(14));
        assertEquals("第5次值日安排", titles().get(15));
        assertEquals("迎新晚会志愿者招募", titles().get(24));
    }

    @Test
    public void filtersShowTheUnrepliedTheOwnTheOthersAndAllOfTheLatestList() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5);
        // The next start shows the list kept from this one first; the server has a new notice by then.
        send(1, 1, "元旦晚会节目征集", "2026-12-20 08:00:00", 2);
        openMessageTab("20160002");
        // Six rows and a count of 3 show that the new notice reached the list after the kept one
        // was shown.
        AppRun.waitFor(() -> titles().size() == 6);
        AppRun.waitFor(() -> AppRun.texts(home).contains("通知 (3)"));

        // The own and not-own filters are asserted at once, so they filter the rows already
        // loaded; the own filter keeps 器材归还提醒 and 周末外拍活动.
        menu(R.id.menu_inform_own);
        assertEquals(Arrays.asList("器材归还提醒", "周末外拍活动"), titles());
        menu(R.id.menu_inform_not_own);
        assertEquals(Arrays.asList("元旦晚会节目征集", "期末聚餐", "周五例会", "迎新晚会志愿者招募"), titles());
        menu(R.id.menu_inform_unreplied);
        // Only the unreplied filter is awaited; it sets the static isUnrepliedInform flag, which
        // the all filter clears again.
        AppRun.waitFor(() -> titles().equals(Arrays.asList("元旦晚会节目征集", "期末聚餐", "迎新晚会志愿者招募")));
        assertEquals(true, NewMessageFragment.isUnrepliedInform);
        menu(R.id.menu_inform_all);
        assertEquals(Arrays.asList("元旦晚会节目征集", "期末聚餐", "器材归还提醒", "周末外拍活动", "周五例会", "迎新晚会志愿者招募"), titles());
        assertEquals(false, NewMessageFragment.isUnrepliedInform);
    }

    @Test
    public void replyingWithTheFirstOptionAtOnceMarksTheRowAndCountsDown() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5 && AppRun.texts(home).contains("通知 (2)"));
        // The static counter is zeroed so that the final assertion counts only the increments this
        // reply causes, which end at 2.
        NewMessageFragment.newInformRefresh = 0;
        // Position 4 holds message 2 for this user; tapping its first option records reply option
        // 1 on the server, and the row then shows the option text with a leading space.
        row(4).findViewById(R.id.reply_pos_1_wrap).performClick();
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 1);
        AppRun.waitFor(() -> AppRun.texts(home).contains("通知 (1)"));
        View replied = row(4);
        assertEquals(View.VISIBLE, replied.findViewById(R.id.reply_done_data_line).getVisibility());
        assertEquals(" 参加", ((TextView) replied.findViewById(R.id.reply_done_content)).getText().toString());
        assertEquals(2, NewMessageFragment.newInformRefresh);
    }

    @Test
    public void aSecondReplyWithAnotherOptionShowsThatOptionInTheRow() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5);
        NewMessageFragment.newInformRefresh = 0;
        row(4).findViewById(R.id.reply_pos_1_wrap).performClick();
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 1);
        // Lets the first reply settle before the second tap, so the second reply replaces one
        // already recorded.
        AppRun.settle();
        // The second option through the row's own button (hidden once replied; a tap before the first answer comes back).
        row(4).findViewById(R.id.reply_pos_2_wrap).performClick();
        AppRun.waitFor(() -> message(2).optInt("reply_opt_id") == 2);
        AppRun.waitFor(() -> " 不参加".equals(((TextView) row(4).findViewById(R.id.reply_done_content)).getText().toString()));
    }

    @Test
    public void replyingThroughTheChoiceDialogSendsTheOptionAndTheAttachedMessage() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5);
        // The third slot of row 0 opens the choice dialog, headed by the notice; the attached text
        // is typed before an option is chosen because choosing sends at once and closes the
        // dialog.
        row(0).findViewById(R.id.reply_pos_3_wrap).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("期末聚餐", ((TextView) dialog.findViewById(R.id.reply_dialog_content)).getText().toString());
        ((EditText) dialog.findViewById(R.id.attach_edittext)).setText("晚点到");
        RecyclerView options = (RecyclerView) dialog.findViewById(R.id.rv_reply_opt);
        // The options RecyclerView needs a layout pass before its holders exist; position 1 of
        // this notice's options is the option stored with id 8.
        shadowOf(Looper.getMainLooper()).idle();
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(false, dialog.isShowing());
        AppRun.waitFor(() -> message(7).optInt("reply_opt_id") == 8);
        assertEquals("晚点到", message(7).getString("attached_msg"));
    }

    @Test
    public void aReplyOptionsPageIsOpenedAfterTheReply() throws Exception {
        openMessageTab("20160001");
        AppRun.waitFor(() -> titles().size() == 3);
        // Each pair holds a follow-up page and the activity class the reply should start: JSON
        // pages name an in-app screen with optional params, and a plain http link goes to the web
        // holder.
        String[][] pages = {
                {"{\"page\":\"inform.show\",\"params\":{\"tag\":\"stats\",\"id\":1}}", MessageDetailUltra.class.getName()},
                {"{\"page\":\"inform.setting\"}", InformMethodSetting.class.getName()},
                {"{\"page\":\"inform.send\",\"params\":{\"title\":\"活动反馈\",\"team_id\":1,\"user_id\":2}}", CreateInform.class.getName()},
                {"{\"page\":\"team.explore\"}", TeamSearch.class.getName()},
                {"{\"page\":\"team.invite\",\"params\":{\"team_id\":1}}", InviteMethod.class.getName()},
                {"http://www.schedule-host.example:92/guide", WebAppHolder.class.getName()}};
        List<Intent> opened = new ArrayList<Intent>();
        for (int i = 0; i < pages.length; i++) {
            // One new notice from user 2 to user 1 per page, timed 08:00 to 08:05 so each is the
            // newest; the refresh puts it at row 0.
            JSONObject inform = send(1, 2, "跟进" + i, "2026-12-20 08:0" + i + ":00", pages[i][0], 1);
            AppRun.pullToRefresh((SwipeRefreshLayout) list().getView().findViewById(R.id.swipe_container));
            AppRun.waitFor(() -> titles().get(0).equals(inform.optString("title")));
            // Drains every intent started so far, so the next one read belongs to this reply.
            while (AppRun.nextIntent() != null) {
            }
            row(0).findViewById(R.id.reply_pos_1_wrap).performClick();
            // The page starts only after the reply round trip, so the test waits for a started
            // activity before reading it.
            AppRun.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent intent = AppRun.nextIntent();
            assertEquals(pages[i][1], intent.getComponent().getClassName());
            opened.add(intent);
        }
        // The extras carry what each page needs: the notice id and tab index for the stats view,
        // the title, team id and team name for a new notice, the team name and leader for invites,
        // and the link for the web page. The team name 计算机学院学生会 is not in any page JSON, so it
        // comes from team 1.
        assertEquals(1, opened.get(0).getIntExtra("inform_id", 0));
        assertEquals(3, opened.get(0).getIntExtra("fragment_index", 0));
        assertEquals("活动反馈", opened.get(2).getStringExtra("url_page_title"));
        assertEquals(1, opened.get(2).getIntExtra("url_page_team_id", 0));
        assertEquals("计算机学院学生会", opened.get(2).getStringExtra("url_page_team_name"));
        assertEquals("计算机学院学生会", opened.get(4).getStringExtra("url_team_name"));
        assertEquals(1, opened.get(4).getIntExtra("url_team_leader_id", 0));
        assertEquals("http://www.schedule-host.example:92/guide", opened.get(5).getStringExtra("url"));
    }

    /** A row's reply buttons as shown, a divider as |. */
    private static String buttons(View row) {
        // Reply buttons and their dividers are siblings under the first button's parent; a visible
        // slot with no children counts as a divider, otherwise its first child's text is appended,
        // giving strings such as 参加|不参加|更多.
        ViewGroup line = (ViewGroup) row.findViewById(R.id.reply_pos_1_wrap).getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < line.getChildCount(); i++) {
            View slot = line.getChildAt(i);
            if (slot.getVisibility() == View.VISIBLE) {
                shown.append(((ViewGroup) slot).getChildCount() == 0 ? "|" : ((TextView) ((ViewGroup) slot).getChildAt(0)).getText());
            }
        }
        return shown.toString();
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aRowShowsItsNoticesFirstTwoOptionsAndMoreWhateverItShowedBefore() throws Exception {
        // 社团纳新 is the newest notice and gets three options; 图书归还, a day earlier, has one. With the
        // five seeded notices the list has seven rows, with 社团纳新 at 0 and 图书归还 at 1.
        JSONObject three = send(1, 1, "社团纳新", "2026-12-20 08:00:00", 2);
        JSONObject later = Store.insert("inform_reply_opts", new JSONObject().put("inform_id", three.getInt("id"))
                .put("content", "稍后").put("is_expected", 0).put("url_page", ""));
        Store.insert("inform_reply_opts", new JSONObject().put("inform_id", three.getInt("id"))
                .put("content", "去看看").put("is_expected", 0).put("url_page", ""));
        send(1, 1, "图书归还", "2026-12-19 08:00:00", 2);
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 7);
        // One row shows one notice after another, as when the list scrolls.
        RecyclerView.Adapter adapter = rows().getAdapter();
        // Binding one holder to positions 1, 2 and 0 in turn checks that each bind sets the
        // buttons from its own notice: one option gives a single button, and three options give
        // the first two plus 更多, whatever the previous bind showed.
        RecyclerView.ViewHolder row = adapter.createViewHolder(rows(), 0);
        adapter.bindViewHolder(row, 1);
        assertEquals("收到", buttons(row.itemView));
        adapter.bindViewHolder(row, 2);
        assertEquals("参加|不参加|更多", buttons(row.itemView));
        adapter.bindViewHolder(row, 0);
        assertEquals("收到|稍后|更多", buttons(row.itemView));
        // The second slot of the rebound row must send the second option, 稍后, matched by its
        // generated id.
        row.itemView.findViewById(R.id.reply_pos_2_wrap).performClick();
        AppRun.waitFor(() -> Store.find("messages", "inform_id", three.optInt("id")).optInt("reply_opt_id") == later.optInt("id"));
    }

    @Test
    public void aClosedNoticeTakesNoMoreReplies() throws Exception {
        openMessageTab("20160002");
        AppRun.waitFor(() -> titles().size() == 5);
        assertEquals("周末外拍活动", titles().get(2));
        // 周末外拍活动 at row 2 is closed, so the tap shows the refusal text and message 5 keeps a null
        // reply.
        row(2).findViewById(R.id.reply_pos_1_wrap).performClick();
        AppRun.waitFor(() -> AppRun.texts(home).contains("通知已关闭，无法回复"));
        assertEquals(true, message(5).isNull("reply_opt_id"));
    }
}
