/*
 * Shows one group conversation as a plain text list and sends text messages into it. onCreate
 * reads the group id from either the notification extras or the normal extras. It also logs into
 * the chat service when the stored account differs from the one signed in. onResume publishes the
 * open group id in MainActivity.currentEaseChatId, registers the event listener and reloads;
 * onPause clears that id and unregisters. Every refresh runs loadMessages on the UI thread,
 * whether it comes from login, an incoming event, a successful send or a resume, and each call
 * rebuilds the whole list.
 */
package cn.talvevan.ptime.easemob;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.UserEaseDao;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 团队讨论区：环信群聊。显示该群会话的消息，底部输入框发送消息；打开期间记录当前群号，
 * 以免为正在查看的群发通知。
 */
public class EaseChatActivity extends BaseActivity {

    private Context context = this;
    /**
     * Group id. It is never null after onCreate, because a missing extra becomes the empty string,
     * so the equals calls made on it cannot throw.
     */
    private String chatId;
    private String chatName;
    /**
     * Chat account of the signed-in user, read from the user_info preferences. loadMessages uses
     * it to recognise the user's own messages.
     */
    private String userEaseName;
    private ListView listViewMessages;
    /**
     * Backing list of the ArrayAdapter. It is cleared and refilled in place, so the adapter keeps
     * seeing the same list object.
     */
    private ArrayList<String> messageTexts = new ArrayList<>();
    private ArrayAdapter<String> messageAdapter;
    private EditText editTextMessage;
    /**
     * Shows month, day, hours and minutes with no year. The format is not thread-safe, so it is
     * only used from the UI thread, inside loadMessages.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

    // 环信的监听在后台线程回调，刷新列表需回到主线程
    private EMEventListener eventListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            EMMessage message = (EMMessage) event.getData();
            // Only events whose recipient is this group trigger a reload; events for other
            // conversations are ignored by this screen.
            if (chatId.equals(message.getTo())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMessages();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ease_chat);

        Intent intent = getIntent();
        // A screen started from a notification passes the group under group_id and group_name;
        // other callers pass it under chat_id and chat_name.
        if (intent.getBooleanExtra("is_noti", false)) {
            chatId = intent.getStringExtra("group_id");
            chatName = intent.getStringExtra("group_name");
        } else {
            chatId = intent.getStringExtra("chat_id");
            chatName = intent.getStringExtra("chat_name");
        }
        if (chatId == null) {
            chatId = "";
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // When no name was passed, the title falls back to the generic "discussion area" text.
        actionBar.setTitle(chatName == null || chatName.length() == 0 ? "讨论区" : chatName);

        listViewMessages = (ListView) findViewById(R.id.chat_message_list);
        messageAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, messageTexts);
        listViewMessages.setAdapter(messageAdapter);

        editTextMessage = (EditText) findViewById(R.id.chat_message_edit);
        Button buttonSend = (Button) findViewById(R.id.chat_message_send);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // 发送消息前需登录环信，帐号为用户信息中的 easemob_name（换了帐号则重新登录）
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        userEaseName = sharedPreferences.getString("easemob_name", "");
        // Login runs only when the stored account is not the one already signed in. The load in
        // onResume can run before an asynchronous login completes, so onSuccess loads the messages
        // again.
        if (!userEaseName.equals(EMChatManager.getInstance().getCurrentUser())) {
            EMChatManager.getInstance().login(userEaseName, sharedPreferences.getString("password", ""), new EMCallBack() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMessages();
                        }
                    });
                }

                @Override
                public void onError(int code, final String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A login failure is only reported with a toast; the screen stays
                            // open, and sending is still attempted on request.
                            Toast.makeText(context, "聊天服务登录失败：" + message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onProgress(int progress, String status) {
                    System.out.println("ease login progress : " + progress + " " + status);
                }
            });
        }
    }

    /**
     * 从会话中读出全部消息，每条显示为"发送者  时间"和内容
     */
    private void loadMessages() {
        UserEaseDao userEaseDao = UserEaseDao.getInstance(context);
        messageTexts.clear();
        // Reads every message of the group's conversation. Because messageTexts is cleared first,
        // repeated refreshes never duplicate entries.
        for (EMMessage message : EMChatManager.getInstance().getConversation(chatId).getAllMessages()) {
            String senderName;
            // The user's own messages are labelled "我" (me). Other senders are looked up in
            // ease_user, one database query per message. When no row exists, the raw sender id is
            // shown instead; String.valueOf renders a null sender as "null".
            if (message.getFrom() != null && message.getFrom().equals(userEaseName)) {
                senderName = "我";
            } else {
                senderName = userEaseDao.getUserNameByEaseId(context, message.getFrom());
                if (senderName.length() == 0) {
                    senderName = String.valueOf(message.getFrom());
                }
            }
            String content;
            if (message.getBody() instanceof TextMessageBody) {
                content = ((TextMessageBody) message.getBody()).getMessage();
            } else {
                // Bodies that are not text are shown through their string form.
                content = String.valueOf(message.getBody());
            }
            // Each entry has a header line "sender  MM-dd HH:mm" followed by the content on the
            // next line.
            messageTexts.add(senderName + "  " + timeFormat.format(new Date(message.getMsgTime())) + "\n" + content);
        }
        messageAdapter.notifyDataSetChanged();
    }

    private void sendMessage() {
        final String content = editTextMessage.getText().toString();
        // Whitespace-only input is rejected, but the untrimmed text is what gets sent.
        if (content.trim().length() == 0) {
            Toast.makeText(context, "消息内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // The message is sent as a group message addressed to chatId; the group's conversation
        // picks it up, so the reload after success shows it.
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setReceipt(chatId);
        message.addBody(new TextMessageBody(content));
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The input is cleared only if it still holds the text that was sent, so
                        // anything typed while the send was in flight is kept.
                        if (editTextMessage.getText().toString().equals(content)) {
                            editTextMessage.setText("");
                        }
                        loadMessages();
                    }
                });
            }

            @Override
            public void onError(int code, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "发送失败：" + error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
                System.out.println("ease send progress : " + progress + " " + status);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in the foreground, MainActivity.currentEaseChatId holds this group,
        // so no notification is raised for the group being viewed. The listener is registered only
        // for the same period.
        MainActivity.currentEaseChatId = chatId;
        EMChatManager.getInstance().registerEventListener(eventListener);
        loadMessages();

        // 打开讨论区即视为已读，团队列表清除该群的未读标记
        Intent intentDone = new Intent("NEW_EASEMOB_MSG");
        intentDone.putExtra("type", "done");
        intentDone.putExtra("group_id", chatId);
        sendBroadcast(intentDone);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the id on pause lets notifications for this group appear again once the screen
        // is hidden. The unregister call pairs with the registration in onResume.
        MainActivity.currentEaseChatId = "";
        EMChatManager.getInstance().unregisterEventListener(eventListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button simply closes the screen.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
