/*
 * Shows the notices of one group, identified by asset_id from the launching intent, in a
 * RecyclerView with pull-to-refresh, and opens MessageDetailUltra for a tapped notice. onCreate
 * binds MessageAdapter to messageList and starts the first load. getMessages runs for that first
 * load and for each swipe, sending an authenticated GET. A successful response goes to
 * setMessages, which rebuilds messageList in place and notifies the adapter; the list is cleared
 * and refilled rather than replaced because the adapter holds the same object. Every response path
 * stops the refresh spinner, and a 401 sends the user to login and closes the screen.
 */
package cn.talvevan.ptime.pageMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MessageAdapter;
import cn.talvevan.ptime.object.Message;
import cn.talvevan.ptime.object.ReplyOptItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个通知组（团队）的通知列表，点击打开通知详情
 */
public class MessageList extends BaseActivity {

    private Context context = this;
    /**
     * Group id sent as set_id in getMessages and copied into every parsed Message; it is 0 when
     * the intent carries no asset_id.
     */
    private int assetId;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView mRecyclerView;
    private LinearLayout linearLayoutNone;
    private MessageAdapter mMessageAdapter;
    /**
     * Backing list given to MessageAdapter in onCreate and mutated in place by setMessages. After
     * each successful parse its last element is a blank placeholder row.
     */
    private ArrayList<Message> messageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        Intent tempIntent = getIntent();
        assetId = tempIntent.getIntExtra("asset_id", 0);
        String assetName = tempIntent.getStringExtra("asset_name");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Falls back to the generic title when asset_name is missing or empty.
        actionBar.setTitle(assetName == null || assetName.length() == 0 ? "通知列表" : assetName);

        linearLayoutNone = (LinearLayout) findViewById(R.id.message_list_none);
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_message_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mMessageAdapter = new MessageAdapter(context, messageList);
        mRecyclerView.setAdapter(mMessageAdapter);
        mMessageAdapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 最后一行是空的占位行
                if (position == messageList.size() - 1) {
                    // Example: with three notices the list holds four items, so a tap at position
                    // 3 is the placeholder and nothing opens.
                    return;
                }
                Message tempMessage = messageList.get(position);
                // Chooses the detail tab from the static MessageAdapter.clickType.
                // reply_done_click or direct_reply give 2, reply_stat_click or statistic give 3,
                // and any other value keeps 1.
                int fragmentIndex = 1;
                if (MessageAdapter.clickType.equals("reply_done_click") || MessageAdapter.clickType.equals("direct_reply")) {
                    fragmentIndex = 2;
                } else if (MessageAdapter.clickType.equals("reply_stat_click") || MessageAdapter.clickType.equals("statistic")) {
                    fragmentIndex = 3;
                }
                // inform_id, message_id and could_reply come from the tapped Message as built in
                // setMessages.
                Intent itemIntent = new Intent(context, MessageDetailUltra.class);
                itemIntent.putExtra("inform_id", tempMessage.getMessageInformId());
                itemIntent.putExtra("message_id", tempMessage.getMessageId());
                itemIntent.putExtra("could_reply", tempMessage.getMessageCouldReply());
                itemIntent.putExtra("fragment_index", fragmentIndex);
                startActivity(itemIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only starts a new request; the spinner is turned off in the response
                // handlers.
                getMessages();
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // setRefreshing does not call onRefresh, so the spinner is turned on by hand for the first
        // load and getMessages is called directly next.
        swipeLayout.setRefreshing(true);
        getMessages();
    }

    /**
     * 获取该通知组的通知
     */
    public void getMessages() {
        // A new client is made per call. user_id and set_id go as query parameters, and the
        // clientdate and ptimeauth headers use values held by NewMainActivity.
        AsyncHttpClient clientGetMessage = new AsyncHttpClient();
        clientGetMessage.setUserAgent("PTime.AndroidApi");
        String urlGetMessage = "https://api.service.example/api/message";
        RequestParams paramsGetMessage = new RequestParams();
        paramsGetMessage.put("user_id", NewMainActivity.userId);
        paramsGetMessage.put("set_id", assetId);
        // Unix time in whole seconds; for example 12,345 ms becomes 12.
        long secends = System.currentTimeMillis() / 1000L;
        clientGetMessage.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetMessage.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetMessage.get(urlGetMessage, paramsGetMessage, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Stopped before any branch, so the spinner ends on success, server error and
                // parse error alike.
                swipeLayout.setRefreshing(false);
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        // When error is false, result holds the notice array. Otherwise the
                        // server's message is shown and the current list is left untouched.
                        if (!jsonObject.getBoolean("error")) {
                            setMessages(jsonObject.getJSONArray("result"));
                        } else {
                            Snackbar.make(mRecyclerView, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Also catches exceptions thrown from setMessages, such as a missing
                        // error, result or inform_reply_opt key.
                        e.printStackTrace();
                        Snackbar.make(mRecyclerView, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(mRecyclerView, "服务器出错", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                swipeLayout.setRefreshing(false);
                // On 401 the user is told the account signed in elsewhere, sent to login, and this
                // screen closes.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Snackbar.make(mRecyclerView, "网络请求出错，请检查网络", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 与首页通知列表相同的字段解析，末尾加一个空的占位行
     */
    private void setMessages(JSONArray jsonArray) throws Exception {
        // Cleared first so that a refresh replaces the rows instead of appending to them.
        messageList.clear();
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject tempMessage = jsonArray.getJSONObject(j);
            // A null inform_id becomes 0 and is reused for the message and for each of its reply
            // options.
            int tempInformId = tempMessage.isNull("inform_id") ? 0 : tempMessage.getInt("inform_id");
            ArrayList<ReplyOptItem> replyOptItems = new ArrayList<>();
            // inform_reply_opt is required. A missing key throws, which stops the parse and shows
            // the parse-error snackbar in getMessages.
            JSONArray replyOptResult = tempMessage.getJSONArray("inform_reply_opt");
            for (int k = 0; k < replyOptResult.length(); k++) {
                JSONObject tempReplyOpt = replyOptResult.getJSONObject(k);
                replyOptItems.add(new ReplyOptItem(
                        tempReplyOpt.isNull("id") ? 0 : tempReplyOpt.getInt("id"),
                        tempInformId,
                        tempReplyOpt.isNull("content") ? "" : tempReplyOpt.getString("content"),
                        tempReplyOpt.isNull("is_expected") ? 0 : tempReplyOpt.getInt("is_expected"),
                        tempReplyOpt.isNull("replied_count") ? 0 : tempReplyOpt.getInt("replied_count"),
                        tempReplyOpt.isNull("url_page") ? "" : tempReplyOpt.getString("url_page")));
            }
            // Null strings become "" and null counts become 0. could_reply defaults to 1, and
            // is_closed treats null as closed: 0 gives false, while null or 2 give true.
            messageList.add(new Message(
                    tempMessage.isNull("id") ? 0 : tempMessage.getInt("id"),
                    assetId,
                    tempInformId,
                    tempMessage.isNull("title") ? "" : tempMessage.getString("title"),
                    tempMessage.isNull("content") ? "" : tempMessage.getString("content"),
                    tempMessage.isNull("sender_name") ? "" : tempMessage.getString("sender_name"),
                    tempMessage.isNull("sender_icon") ? "" : tempMessage.getString("sender_icon"),
                    tempMessage.isNull("send_count") ? 0 : tempMessage.getInt("send_count"),
                    tempMessage.isNull("replied_count") ? 0 : tempMessage.getInt("replied_count"),
                    tempMessage.isNull("send_time") ? "" : tempMessage.getString("send_time"),
                    tempMessage.isNull("is_closed") || tempMessage.getInt("is_closed") != 0,
                    tempMessage.isNull("close_time") ? "" : tempMessage.getString("close_time"),
                    tempMessage.isNull("reply_opt_content") ? "" : tempMessage.getString("reply_opt_content"),
                    tempMessage.isNull("special") ? "" : tempMessage.getString("special"),
                    replyOptItems,
                    tempMessage.isNull("token") ? "" : tempMessage.getString("token"),
                    tempMessage.isNull("could_reply") ? 1 : tempMessage.getInt("could_reply"),
                    tempMessage.isNull("is_own") ? 0 : tempMessage.getInt("is_own"),
                    tempMessage.isNull("is_urgent") ? 0 : tempMessage.getInt("is_urgent")));
        }
        // Checked before the placeholder is added, so the empty view shows when the server sent no
        // notices even though the list then holds one item.
        linearLayoutNone.setVisibility(messageList.size() == 0 ? View.VISIBLE : View.GONE);
        // Blank trailing row. onItemClick ignores the last position, so this row never opens a
        // detail screen.
        messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
        mMessageAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button closes this screen and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
