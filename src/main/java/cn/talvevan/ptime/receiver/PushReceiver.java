/*
 * Receives push broadcasts, keeps only those whose action extra equals GET_MSG_DATA and that carry
 * a payload, and turns the payload's JSON into a notification that opens SingleReply. Each
 * accepted payload is also appended, one per line, to the static payloadData buffer, and the
 * application context is stored in contextPush; both are static and shared with other classes. A
 * payload that is not valid JSON is still buffered, but its exception is only printed and no
 * notification appears.
 */
package cn.talvevan.ptime.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.SingleReply;

import org.json.JSONObject;

/**
 * 个推消息接收：透传消息（payload）是一条通知的 JSON
 * {title, content, message_id, token, reply_id, set_id}，在通知栏显示，点击后由 SingleReply 快捷回复。
 */
public class PushReceiver extends BroadcastReceiver {

    //个推：透传消息数据
    private static final int GET_MSG_DATA = 10001;
    //推送通知在通知栏的id，SingleReply 和 MessageDetail 据此取消
    public static final int NOTIFICATION_FLAG = 99;

    //收到的透传消息（主界面销毁时清空）
    public static StringBuilder payloadData = new StringBuilder();
    //收到推送时的Context
    public static Context contextPush;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing bundle or any other action value, such as 10002, is ignored without side
        // effects.
        if (bundle == null || bundle.getInt("action") != GET_MSG_DATA) {
            return;
        }
        byte[] payload = bundle.getByteArray("payload");
        if (payload == null) {
            return;
        }
        // Keeps the application context rather than the receiver's short-lived one, so the static
        // field stays usable after onReceive returns.
        contextPush = context.getApplicationContext();
        // Decoded with the platform default charset.
        String data = new String(payload);
        payloadData.append(data);
        payloadData.append("\n");
        try {
            showNotification(contextPush, new JSONObject(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知栏显示推送的通知，点击打开 SingleReply 回复该消息
     */
    private void showNotification(Context context, JSONObject jsonObject) throws Exception {
        // NEW_TASK is required because the activity is started from a non-activity context.
        Intent intentReply = new Intent(context, SingleReply.class);
        intentReply.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Missing or null keys fall back to "" or 0 instead of throwing. A present but non-numeric
        // id still throws, and that exception is caught in onReceive.
        intentReply.putExtra("token", jsonObject.isNull("token") ? "" : jsonObject.getString("token"));
        intentReply.putExtra("reply_id", jsonObject.isNull("reply_id") ? 0 : jsonObject.getInt("reply_id"));
        intentReply.putExtra("message_id", jsonObject.isNull("message_id") ? 0 : jsonObject.getInt("message_id"));
        intentReply.putExtra("set_id", jsonObject.isNull("set_id") ? 0 : jsonObject.getInt("set_id"));
        // Every push uses the same request code with FLAG_UPDATE_CURRENT, so one pending intent is
        // reused and its extras are replaced. Tapping the notification therefore always replies to
        // the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_FLAG, intentReply, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = jsonObject.isNull("title") ? "" : jsonObject.getString("title");
        String content = jsonObject.isNull("content") ? "" : jsonObject.getString("content");
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(title)
                .setSmallIcon(R.drawable.ptime_logo_2)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 99 makes a new push replace the previous notification instead of stacking a
        // second one.
        manager.notify(NOTIFICATION_FLAG, notification);
    }
}
