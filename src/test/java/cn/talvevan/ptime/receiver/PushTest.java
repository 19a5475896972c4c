/*
 * Feeds a push payload to the app as a broadcast and follows the notification that PushReceiver
 * posts through to the SingleReply screen. `push` sends the broadcast and idles the main looper,
 * so the notification exists when the test looks it up by PushReceiver.NOTIFICATION_FLAG. The
 * saved intent behind the notification's content PendingIntent is then opened. The tests check
 * that this clears the notification, which toast is shown, that the page finishes, and what the
 * stub server stored for message 7. One test clears PushReceiver's and MainActivity's static user
 * state first, and the reply still reaches the server.
 */
package cn.talvevan.ptime.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.SingleReply;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: a Getui payload's notification and its quick reply (SingleReply). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager keeps the posted notifications, so the tests can read
     * them by id.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Hands a payload to the app as the push service does: its broadcast with action and payload extras. */
    private void push(String payload) {
        // The action, the numeric "action" extra of 10001 and the payload as bytes make up the
        // broadcast the receiver handles; setPackage keeps delivery to this app's receivers.
        Intent intent = new Intent("com.igexin.sdk.action.PUSH");
        intent.setPackage(app.getPackageName());
        intent.putExtra("action", 10001);
        intent.putExtra("payload", payload.getBytes());
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before push returns, so the notification can be
        // read right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push for 李华's message 7: notice 5 (期末聚餐), answered with its option 7 (参加). */
    private static String payload(String token) throws Exception {
        // The message row for id 7 is expected to end with option 7 and method 1, the values
        // carried here as reply_id and set_id; the token is what the server checks.
        return new JSONObject().put("title", "期末聚餐").put("content", "期末聚餐定在下周三晚上，请回复是否参加。")
                .put("message_id", 7).put("token", token).put("reply_id", 7).put("set_id", 1).toString();
    }

    @Test
    public void aPushShowsItsNotificationWhoseQuickReplyReachesTheServer() throws Exception {
        AppRun.signIn("20160002");
        AppRun.start(NewMainActivity.class);
        // After sign-in and the main screen, the push SDK is expected to be initialised.
        assertTrue(PushManager.getInstance().isInitialized());

        push(payload("a7f6c9e8d1b0"));
        Notification notification = shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_FLAG);
        assertEquals("期末聚餐", shadowOf(notification).getContentTitle().toString());
        assertEquals("期末聚餐定在下周三晚上，请回复是否参加。", shadowOf(notification).getContentText().toString());

        // The intent saved in the notification's PendingIntent is the one a tap would start.
        Intent reply = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SingleReply.class.getName(), reply.getComponent().getClassName());
        SingleReply page = (SingleReply) AppRun.follow(reply);
        // Opening the reply page cancels the notification.
        assertNull(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_FLAG));
        AppRun.waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // On success the page finishes itself after the toast, with no user input.
        assertTrue(page.isFinishing());
        JSONObject message = Store.find("messages", "id", 7);
        assertEquals(7, message.getInt("reply_opt_id"));
        assertEquals(1, message.getInt("reply_method_id"));
    }

    @Test
    public void theNotificationTappedInANewProcessRepliesAndClearsIt() throws Exception {
        push(payload("a7f6c9e8d1b0"));
        // The system ended the process that took the push; the notification stays.
        PushReceiver.contextPush = null;
        // With these statics cleared, the reply below runs without the user id and token that
        // MainActivity would otherwise hold.
        MainActivity.userId = 0;
        MainActivity.userToken = null;
        Intent reply = shadowOf(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_FLAG).contentIntent).getSavedIntent();
        SingleReply page = (SingleReply) AppRun.follow(reply);
        assertNull(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_FLAG));
        // The page still finishes and stores the answer, so the intent alone is enough to reply.
        AppRun.waitFor(page::isFinishing);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        assertEquals(7, Store.find("messages", "id", 7).getInt("reply_opt_id"));
    }

    @Test
    public void aRefusedReplyShowsTheServersMessage() throws Exception {
        AppRun.signIn("20160002");
        AppRun.start(NewMainActivity.class);
        // The server refuses this token, so the reply must fail.
        push(payload("wrong-token"));
        Intent reply = shadowOf(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_FLAG).contentIntent).getSavedIntent();
        SingleReply page = (SingleReply) AppRun.follow(reply);
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the text the server sent with its refusal.
        assertEquals("消息口令出错", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        // The page finishes, and message 7 still has no answer recorded.
        assertTrue(Store.find("messages", "id", 7).isNull("reply_opt_id"));
    }
}
