/*
 * Drives team chat under Robolectric through the chat manager and the server set up by
 * AppRun.server(). It covers reaching EaseChatActivity from the team page or the old team list,
 * sending group messages, unread counts, and notifications for chats that are not open. memberSays
 * plays another device by logging in as a member, sending, then restoring the earlier login. The
 * UI helpers walk from the home message tab to a team row, then TeamDetail, then one of its grid
 * entries, and return the intent fired. Each chat opened through openChat is recorded so tearDown
 * can destroy any left open.
 */
package cn.talvevan.ptime.easemob;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.NewMessageFragment;
import cn.talvevan.ptime.fragment.NewSingleTeamFragment;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.pageTeam.TeamDetail;
import cn.talvevan.ptime.pageTeam.TeamMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Team chat (EaseChatActivity) and the chat messages that arrive while their chat is closed. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * A callback with nothing to run on success, for calls whose only check is that they do not
     * fail.
     */
    public static final EMCallBack DONE = then(() -> {
    });

    /** A chat callback that runs the step once done and fails the test on an error. */
    private static EMCallBack then(Runnable step) {
        // Each callback runs its step only on success; an error becomes an AssertionError carrying
        // the library's message, and progress is ignored.
        return new EMCallBack() {
            @Override
            public void onSuccess() {
                step.run();
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        };
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are read back through shadowOf by id 100.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Every chat opened through openChat, in order, so tearDown can reach them.
     */
    private final List<ActivityController<EaseChatActivity>> chats = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server must be set up before logging out and before any activity starts.
        AppRun.server();
        // The chat stand-in lives for the whole JVM: each test starts with no one logged in, and only this test's
        // application (the last to register, as it started) listens.
        EMChatManager.getInstance().logout(DONE);
        // The manager's listener list is private, so it is reached by reflection.
        Field listeners = EMChatManager.class.getDeclaredField("eventListeners");
        listeners.setAccessible(true);
        List<?> registered = (List<?>) listeners.get(EMChatManager.getInstance());
        // Keeps only the last registered listener: with three registered, indexes 0 and 1 are
        // removed and index 2 stays. At least one must be registered, or subList(0, -1) throws.
        registered.subList(0, registered.size() - 1).clear();
    }

    /** Closes the chats a failed test left open (they hold the open chat's id and a listener), and leaves the home screens. */
    @After
    public void tearDown() {
        for (ActivityController<EaseChatActivity> chat : chats) {
            // Skips chats a test already destroyed itself.
            if (!chat.get().isDestroyed()) {
                chat.pause().stop().destroy();
            }
        }
        AppRun.leave();
    }

    /**
     * A member on another device says something in the group (the stand-in serves one login at a time: this device's
     * user is back once it is sent, before it arrives).
     */
    private static void memberSays(String easeName, String groupId, String text) {
        EMChatManager chat = EMChatManager.getInstance();
        // The current user, null when no one is logged in, is kept so the device's login can be
        // put back.
        String own = chat.getCurrentUser();
        chat.login(easeName, "", DONE);
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // The receipt is the group id, so the message goes to that group.
        message.setReceipt(groupId);
        message.addBody(new TextMessageBody(text));
        // The earlier login is restored only in the send's success callback, so the message leaves
        // as easeName and not as this device's user.
        chat.sendMessage(message, then(() -> {
            // A null own user means no one was logged in before, so logging out restores that
            // state.
            if (own != null) {
                chat.login(own, "", DONE);
            } else {
                chat.logout(DONE);
            }
        }));
    }

    /** The row of the team list that shows the team's name. */
    private static View row(RecyclerView list, String teamName) {
        // Only rows currently attached to the RecyclerView are searched, so a row not laid out is
        // not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.team_name);
            // Children without a team_name view are passed over.
            if (name != null && teamName.equals(name.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The home screen's message tab, with the team list loaded from the server. */
    private RecyclerView messageTabTeams() throws Exception {
        // The message tab's fragment is added under the tag "fragment1", so it is looked up only
        // after the wait sees it.
        NewMainActivity home = AppRun.start(NewMainActivity.class);
        home.findViewById(R.id.ll_new_message_tab).performClick();
        AppRun.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("fragment1") != null);
        NewMessageFragment messages = (NewMessageFragment) home.getSupportFragmentManager().findFragmentByTag("fragment1");
        // A one-element array lets the lambda below hand the list out, since a captured local
        // cannot be reassigned.
        RecyclerView[] list = new RecyclerView[1];
        AppRun.waitFor(() -> {
            for (Fragment fragment : messages.getChildFragmentManager().getFragments()) {
                if (fragment instanceof NewSingleTeamFragment && fragment.getView() != null) {
                    list[0] = (RecyclerView) fragment.getView().findViewById(R.id.lv_message);
                }
            }
            // The wait ends only once the list exists and the server's team row has been bound
            // into it.
            return list[0] != null && row(list[0], "计算机学院学生会") != null;
        });
        return list[0];
    }

    /** From the message tab's team list to a team's page, then to one of its grid entries. */
    private Intent teamPageEntry(int position) throws Exception {
        // Clicking the team's row fires an intent that is checked and then followed to the
        // TeamDetail page.
        row(messageTabTeams(), "计算机学院学生会").performClick();
        Intent detail = AppRun.nextIntent();
        assertEquals(TeamDetail.class.getName(), detail.getComponent().getClassName());
        TeamDetail page = (TeamDetail) AppRun.follow(detail);
        GridView grid = (GridView) page.findViewById(R.id.team_detail_gridview);
        // No view is passed and the position doubles as the id. Position 1 leads to the chat and
        // position 2 to the members page, as the tests below use them.
        grid.performItemClick(null, position, position);
        return AppRun.nextIntent();
    }

    private ActivityController<EaseChatActivity> openChat(Intent intent) {
        assertEquals(EaseChatActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the chat through create, start and resume; recording it lets tearDown
        // close it if the test fails.
        chats.add(Robolectric.buildActivity(EaseChatActivity.class, intent).setup());
        return chats.get(chats.size() - 1);
    }

    /** The chat's entry that shows the text ("sender  time\ntext"), or "". */
    private static String entry(EaseChatActivity chat, String text) {
        ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches an entry whose text ends with a newline and the message. The whole entry is
            // returned so callers can check the sender prefix.
            if (list.getAdapter().getItem(i).toString().endsWith("\n" + text)) {
                return list.getAdapter().getItem(i).toString();
            }
        }
        // An empty string rather than null lets callers call startsWith or length without a null
        // check.
        return "";
    }

    /**
     * Types the text into the edit box and presses send.
     */
    private static void say(EaseChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_edit)).setText(text);
        chat.findViewById(R.id.chat_message_send).performClick();
    }

    private static EMMessage last(String groupId) {
        // The conversation must hold at least one message, or get(-1) throws.
        List<EMMessage> all = EMChatManager.getInstance().getConversation(groupId).getAllMessages();
        return all.get(all.size() - 1);
    }

    @Test
    public void teamChatFromTheTeamPageSendsToTheGroupAndAnotherMemberReadsIt() throws Exception {
        AppRun.signIn("20160001");
        // Grid entry 1 of the team page opens the team's group chat.
        Intent chatIntent = teamPageEntry(1);
        assertEquals("group_1", chatIntent.getStringExtra("chat_id"));
        ActivityController<EaseChatActivity> controller = openChat(chatIntent);
        EaseChatActivity chat = controller.get();
        assertEquals("计算机学院学生会", chat.getSupportActionBar().getTitle());
        // Signing in as 20160001 also logs the chat manager in as ptime_user_1.
        assertEquals("ptime_user_1", EMChatManager.getInstance().getCurrentUser());

        say(chat, "周五晚上七点开例会");
        // The sender's own messages are shown with the prefix "我  ".
        AppRun.waitFor(() -> entry(chat, "周五晚上七点开例会").startsWith("我  "));
        // The edit box is cleared once the message is sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_message_edit)).getText().toString());
        EMMessage sent = last("group_1");
        assertEquals("ptime_user_1", sent.getFrom());
        assertEquals("周五晚上七点开例会", ((TextMessageBody) sent.getBody()).getMessage());
        // This chat is closed before the second member signs in on the same device.
        controller.pause().stop().destroy();

        // 李华, another member, signs in, reads it and answers as themself.
        AppRun.signIn("20160002");
        EaseChatActivity other = openChat(chatIntent).get();
        // No members page was opened here, so the first message shows under the sender's chat id
        // and not a display name.
        assertTrue(entry(other, "周五晚上七点开例会").startsWith("ptime_user_1  "));
        say(other, "收到，准时到");
        AppRun.waitFor(() -> entry(other, "收到，准时到").startsWith("我  "));
        assertEquals("ptime_user_2", last("group_1").getFrom());
    }

    @Test
    public void aMessageSaidInTheTeamChatGoesOutAsAGroupMessage() throws Exception {
        AppRun.signIn("20160001");
        EaseChatActivity chat = openChat(teamPageEntry(1)).get();
        say(chat, "周五晚上七点开例会");
        AppRun.waitFor(() -> entry(chat, "周五晚上七点开例会").startsWith("我  "));
        // The stored message is a group chat message and not a one-to-one chat.
        assertEquals(EMMessage.ChatType.GroupChat, last("group_1").getChatType());
    }

    @Test
    public void theOldTeamListsLeftButtonOpensTheChatAndClearsTheUnreadCount() throws Exception {
        AppRun.signIn("20160001");
        AppRun.calendar();
        MainActivity main = AppRun.start(MainActivity.class);
        // Stays null if no TeamFragment is attached, and reading its view below would then fail;
        // the loop keeps the last one found.
        TeamFragment teams = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TeamFragment) {
                teams = (TeamFragment) fragment;
            }
        }
        RecyclerView list = (RecyclerView) teams.getView().findViewById(R.id.team_recyclerview);
        AppRun.waitFor(() -> row(list, "计算机学院学生会") != null);

        // The message arrives while no chat is open, so the team row shows an unread badge of 1.
        memberSays("ptime_user_2", "group_1", "活动室钥匙在我这");
        AppRun.waitFor(() -> row(list, "计算机学院学生会").findViewById(R.id.team_msg_count).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) row(list, "计算机学院学生会").findViewById(R.id.team_msg_count)).getText().toString());

        // The row's left button fires an intent carrying both the group id and the team name.
        row(list, "计算机学院学生会").findViewById(R.id.team_left_btn).performClick();
        Intent chatIntent = AppRun.nextIntent();
        assertEquals("group_1", chatIntent.getStringExtra("chat_id"));
        assertEquals("计算机学院学生会", chatIntent.getStringExtra("chat_name"));
        ActivityController<EaseChatActivity> controller = openChat(chatIntent);
        assertTrue(entry(controller.get(), "活动室钥匙在我这").length() > 0);
        // Opening the chat clears the badge, so the wait is for it to become GONE.
        AppRun.waitFor(() -> row(list, "计算机学院学生会").findViewById(R.id.team_msg_count).getVisibility() == View.GONE);

        // A message that arrives in the open chat is read there.
        memberSays("ptime_user_2", "group_1", "收到，马上来");
        AppRun.waitFor(() -> entry(controller.get(), "收到，马上来").length() > 0);
        // Pending work is allowed to finish so that a late badge update would show before the
        // check below.
        AppRun.settle();
        controller.pause().stop().destroy();
        // A message read in the open chat does not bring the badge back after the chat closes.
        assertEquals(View.GONE, row(list, "计算机学院学生会").findViewById(R.id.team_msg_count).getVisibility());
    }

    @Test
    public void aMessageForAClosedChatPostsANotificationNamingTheSenderThatOpensTheChat() throws Exception {
        AppRun.signIn("20160001");
        // The team's members page keeps each member's chat name (what names a sender).
        Intent members = teamPageEntry(2);
        assertEquals(TeamMember.class.getName(), members.getComponent().getClassName());
        TeamMember memberPage = (TeamMember) AppRun.follow(members);
        AppRun.waitFor(() -> AppRun.texts(memberPage).contains("李华"));

        memberSays("ptime_user_2", "group_1", "明天的活动改到下午");
        // Chat notifications are posted under id 100.
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(100) != null);
        Notification notification = shadowOf(notifications).getNotification(100);
        // The title is "[讨论区] " plus the team name, and the text is "sender : message" using the
        // display name.
        assertEquals("[讨论区] 计算机学院学生会", shadowOf(notification).getContentTitle().toString());
        assertEquals("李华 : 明天的活动改到下午", shadowOf(notification).getContentText().toString());

        // The notification's intent carries is_noti and group_id rather than chat_id, and
        // EaseChatActivity still opens the right group.
        Intent chatIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(chatIntent.getBooleanExtra("is_noti", false));
        assertEquals("group_1", chatIntent.getStringExtra("group_id"));
        ActivityController<EaseChatActivity> controller = openChat(chatIntent);
        EaseChatActivity chat = controller.get();
        assertEquals("计算机学院学生会", chat.getSupportActionBar().getTitle());
        assertTrue(entry(chat, "明天的活动改到下午").startsWith("李华  "));
        controller.pause().stop().destroy();
    }

    @Test
    public void noNotificationForTheChatThatIsOpen() throws Exception {
        AppRun.signIn("20160001");
        // The chat is opened directly with the extras it reads, without going through the UI.
        Intent intent = new Intent(app, EaseChatActivity.class);
        intent.putExtra("chat_type", "group");
        intent.putExtra("chat_id", "group_1");
        intent.putExtra("chat_name", "计算机学院学生会");
        ActivityController<EaseChatActivity> controller = openChat(intent);
        EaseChatActivity chat = controller.get();
        // While a chat is open its group id is held in MainActivity.currentEaseChatId; messages
        // for that id get no notification.
        assertEquals("group_1", MainActivity.currentEaseChatId);

        memberSays("ptime_user_2", "group_1", "大家到齐了吗");
        AppRun.waitFor(() -> entry(chat, "大家到齐了吗").length() > 0);
        // Pending work settles first, so a late notification would be caught by the null check.
        AppRun.settle();
        assertNull(shadowOf(notifications).getNotification(100));

        // Another group's message does notify while this chat is open.
        memberSays("ptime_user_2", "group_2", "摄影社周末外拍");
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(100) != null);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString().endsWith("摄影社周末外拍"));
        // Cleared so that the next wait sees only a newly posted notification.
        notifications.cancelAll();

        controller.pause().stop().destroy();
        // Closing the chat resets the id to empty, so group_1 notifies again below.
        assertEquals("", MainActivity.currentEaseChatId);
        memberSays("ptime_user_2", "group_1", "散会");
        AppRun.waitFor(() -> shadowOf(notifications).getNotification(100) != null);
        assertTrue(shadowOf(shadowOf(notifications).getNotification(100)).getContentText().toString().endsWith("散会"));
    }
}
