/*
 * Shows reply statistics for one message or inform: how many people it was sent to, how many
 * replied, the reply rate, and a list of reply groups with the users in each. onCreate reads the
 * ids from the launching intent, binds the views with setBaseView, and starts getHttpStatistics,
 * which fetches the summary over HTTP and parses it into the count fields and messageStatLists.
 * setAdapter then pushes that shared state into the list and text views. A DynamicBox over the
 * page shows loading and error layouts, and tapping it retries the request.
 */
package cn.talvevan.ptime.pageMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ReplyStatisticsListAdapter;
import cn.talvevan.ptime.object.MessageStatGrid;
import cn.talvevan.ptime.object.MessageStatList;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageStatistics extends BaseActivity {

    private Context context = this;

    private ReplyStatisticsListAdapter mListViewAdapter;

    /**
     * Declared here but not read or written anywhere in this class.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> mArrayList;

    private ListView mListView;

    /**
     * Rows for the list adapter, one per entry of the response's "list" array. It is cleared
     * before each successful parse, so a refresh replaces the rows rather than adding to them.
     */
    private ArrayList<MessageStatList> messageStatLists = new ArrayList<>();

    /**
     * Filled from the response's "count" object and read by setAdapter. A missing or null value
     * becomes 0.
     */
    private int messageSendCount;
    private int messageRepliedCount;

    private TextView messageSendCountText;
    private TextView messageReplidCountText;
    private TextView messageRepliedRateText;

    // 原来intent中获取的message_id
    private int messageId;

    /**
     * Used instead of messageId to build the request URL when couldReply is not 1.
     */
    private int informId;

    /**
     * Defaults to 1 when the intent has no "could_reply" extra, which selects the message reply
     * URL.
     */
    private int couldReply;

    /**
     * Stays null when the intent carries neither id, since it is only created in the else branch
     * of onCreate.
     */
    private DynamicBox box;

    /**
     * Passed to the list adapter. It is only set to the page layout on the valid-id path and
     * otherwise stays null.
     */
    private View view;
    private LinearLayout linearLayoutWhole;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_statistics);

        // 得到从 intent，也就是上个页面传递过来的 messageId
        Intent tempIntent = getIntent();
        messageId = tempIntent.getIntExtra("message_id", 0);
        informId = tempIntent.getIntExtra("inform_id", 0);
        couldReply = tempIntent.getIntExtra("could_reply", 1);

        // Without either id there is nothing to request, so the views are bound and setAdapter
        // shows the empty list and zero counts.
        if (messageId == 0 && informId == 0) {
            Toast.makeText(context, "数据出错", Toast.LENGTH_SHORT).show();
            setBaseView();
            setAdapter();
        } else {

            //  整个 page
            linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);

            // 魔法网络检测布局
            view = linearLayoutWhole;
            // Wraps the whole page, so its loading and exception layouts cover all of the content.
            box = new DynamicBox(context, linearLayoutWhole);

            // 定义加载时和出错时的文字
            box.setLoadingMessage("获取数据中...");

            box.setOtherExceptionTitle("获取数据出错");
            box.setOtherExceptionMessage("点击重试");
            // Tapping the box, for example on the exception layout, sends the same request again.
            box.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHttpStatistics();
                }
            });

            // 展示加载动画布局
            box.showLoadingLayout();

            // Views must be bound before the request, because its callback calls setAdapter, which
            // writes to them.
            setBaseView();
            getHttpStatistics();
        }
    }

    // 获取消息回复汇总
    public void getHttpStatistics() {

        AsyncHttpClient clientMessageStat = new AsyncHttpClient();

        // Defaults to the message endpoint. For example, messageId 12 gives
        // ".../api/message/12/reply".
        String urlMessageStat = "https://api.noticeapp.example/api/message/" + messageId + "/reply";

        // Any couldReply value other than 1 switches to the inform endpoint keyed by informId.
        if (couldReply != 1) {
            urlMessageStat = "https://api.noticeapp.example/api/inform/" + informId + "/reply";
        }

        RequestParams paramsMessageStat = new RequestParams();
        paramsMessageStat.put("token", MainActivity.userToken);
        paramsMessageStat.put("user_id", MainActivity.userId);

        // 请求的时间戳，秒
        long secends = System.currentTimeMillis() / 1000;
        // Sent as whole seconds since the epoch, for example 1500000000123 ms becomes
        // "1500000000".
        clientMessageStat.addHeader("clientdate", secends + "");

        clientMessageStat.addHeader("ptimeauth", MainActivity.userToken);


        clientMessageStat.get(urlMessageStat, paramsMessageStat, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {


                // Any other success status falls through to the "server error" toast and the
                // exception layout.
                if (statusCode == 200 || statusCode == 201) {
                    String messageStatResults = new String(bytes);

                    System.out.println("result:..." + messageStatResults);

                    // 解析 JSON 数据
                    try {
                        JSONObject jsonObject = new JSONObject(messageStatResults);

                        // The body carries its own "error" flag. When it is true, its "message" is
                        // shown instead of parsing a result.
                        Boolean jsonHttpError = jsonObject.getBoolean("error");

                        if (!jsonHttpError) {
                            // 清空之前的数据
                            messageStatLists.clear();

                            JSONObject objectResult = jsonObject.getJSONObject("result");
                            JSONObject objectCount = objectResult.getJSONObject("count");

                            JSONArray arrayList = objectResult.getJSONArray("list");

                            // isNull is true for both an absent key and a JSON null, so either
                            // case gives a count of 0.
                            messageSendCount = objectCount.isNull("send_count") ? 0: objectCount.getInt("send_count");
                            messageRepliedCount = objectCount.isNull("replied_count") ? 0: objectCount.getInt("replied_count");

                            // uesres 的数组
                            JSONArray tempListUsersArray;

                            for (int k = 0; k < arrayList.length(); k++) {
                                JSONObject listObject = arrayList.getJSONObject(k);

                                int tempListId = listObject.isNull("id") ? 0 : listObject.getInt("id");
                                String tempListContent = listObject.isNull("content") ? "" : listObject.getString("content");
                                int tempListIsExpected = listObject.isNull("is_expected") ? 0 : listObject.getInt("is_expected");

                                // A group with no "users" still gets a row, with an empty user
                                // list.
                                tempListUsersArray = listObject.isNull("users") ? null : listObject.getJSONArray("users");

                                // 数据表 MessageStatList 中的 MessageStatGrid 数组
                                ArrayList<MessageStatGrid> messageStatGridsArr = new ArrayList<MessageStatGrid>();

                                if (tempListUsersArray != null) {
                                    for (int l = 0; l < tempListUsersArray.length(); l++) {
                                        JSONObject usersArrayObject = tempListUsersArray.getJSONObject(l);

                                        MessageStatGrid messageStatGridTemp = new MessageStatGrid(
                                                usersArrayObject.isNull("user_id") ? 0 : usersArrayObject.getInt("user_id"),
                                                usersArrayObject.isNull("user_name") ? "" : usersArrayObject.getString("user_name"),
                                                usersArrayObject.isNull("user_icon") ? "" : usersArrayObject.getString("user_icon"),
                                                usersArrayObject.isNull("user_phone") ? "" : usersArrayObject.getString("user_phone"),
                                                usersArrayObject.isNull("reply_time") ? "" : usersArrayObject.getString("reply_time"),
                                                usersArrayObject.isNull("attached_msg") ? "" : usersArrayObject.getString("attached_msg"),
                                                usersArrayObject.isNull("reply_method_id") ? 0 : usersArrayObject.getInt("reply_method_id"),
                                                usersArrayObject.isNull("reply_method_name") ? "" : usersArrayObject.getString("reply_method_name"),
                                                usersArrayObject.isNull("reply_method_icon") ? "" : usersArrayObject.getString("reply_method_icon")
                                        );

                                        messageStatGridsArr.add(messageStatGridTemp);
                                    }
                                }
                                // Rows keep the order of the server's list.
                                messageStatLists.add(new MessageStatList(tempListId, tempListContent, tempListIsExpected, messageStatGridsArr));
                            }

                            // 隐藏所有的加载、出错等布局
                            box.hideAll();
                            // A new adapter is built from messageStatLists on each successful
                            // load.
                            setAdapter();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // 展示出错布局
                            box.showExceptionLayout();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                        // 展示出错布局
                        box.showExceptionLayout();
                    }
                } else {
                    // 服务器错误
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 ends the session here: it opens login and closes this screen instead of
                // offering a retry.
                if (i == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }
        });
    }


    public void setBaseView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mListView = (ListView) findViewById(R.id.listView);

        // 通知成员总数, 通知回复人数, 回复比率
        messageSendCountText = (TextView) findViewById(R.id.message_member_count);
        messageReplidCountText = (TextView) findViewById(R.id.message_replied_member_count);
        messageRepliedRateText = (TextView) findViewById(R.id.message_replied_rate);
    }

    /**
     * Writes the current counts and rows to the views. The rate text is only set when
     * messageSendCount is positive, so with zero sends it keeps its layout value.
     */
    public void setAdapter() {
        mListViewAdapter = new ReplyStatisticsListAdapter(context, messageStatLists, view);
        mListView.setAdapter(mListViewAdapter);

        // 赋值
        messageReplidCountText.setText(messageRepliedCount + "");
        messageSendCountText.setText(messageSendCount + "");

        double tempF;

        if (messageSendCount > 0) {
            System.out.println("send count : " + messageSendCount + " replied count : " + messageRepliedCount);

            // The cast to double avoids integer division. For example, 3 replied of 7 sent gives
            // 42.857….
            tempF = (double) messageRepliedCount / messageSendCount * 100;

            // 精确到两位
            double tempF2 = new BigDecimal(tempF).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            String tempRateString = String.valueOf(tempF2);

            messageRepliedRateText.setText(tempRateString + "%");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (item.getItemId()) {
            case R.id.statistic_refresh:
                // box is null when onCreate found no ids, so refresh does nothing in that case.
                // The request is asynchronous, so showing the loading layout after starting it
                // still happens before the response arrives.
                if (box != null) {
                    getHttpStatistics();
                    box.showLoadingLayout();
                }
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Reached for every item, including after the cases handled above.
        return super.onOptionsItemSelected(item);
    }
}
