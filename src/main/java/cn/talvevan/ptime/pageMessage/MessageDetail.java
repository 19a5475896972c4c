/*
 * Shows the details of one message or inform fetched over HTTP, and lets the user reply to a
 * message by picking one of its reply options in a dialog. onCreate reads the ids and reply flag
 * from the launching intent, may clear the push notification, and sets up a loading box around the
 * page. It then calls getHttpDetail, which fills the detail fields and the shared reply option
 * list; setDetailContent copies those fields into the text views. The reply dialog reads that same
 * list, and posts the reply token taken from the detail response. The options menu opens the
 * statistics screen with the same ids.
 */
package cn.talvevan.ptime.pageMessage;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ReplyOptAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.db.ReplyOptDao;
import cn.talvevan.ptime.object.ReplyOptItem;
import cn.talvevan.ptime.receiver.PushReceiver;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is shared between the asynchronous HTTP callbacks and the click listeners; every callback
 * runs on the activity's own fields, so values such as replyToken and replyOptItems depend on
 * whether a detail fetch has already succeeded.
 */
public class MessageDetail extends BaseActivity{

    private TextView tvContent, tvSpecial, tvType, tvTeam, tvSender, tvSendTime;
    private LinearLayout linearLayoutWhole;
    private DynamicBox box;
    private Context context = this;
    private Intent tempIntent;
    /**
     * All three come from intent extras and default to 0; couldReply equal to 1 selects the
     * message endpoint and enables replies, and any other value uses the inform endpoint with
     * informId.
     */
    private int messageId, couldReply, informId;
    /**
     * When true, request failures switch the loading box to its retry layout instead of only
     * showing a toast; onCreate sets it to true after reading the extra.
     */
    private boolean httpMessage = false;
    /**
     * Stays empty until a successful fetch with couldReply 1 returns a token; it is the token sent
     * with a reply, not the user's login token.
     */
    private String replyToken = "";
    private String detailContent, detailSpecial, detailType, detailTeam, detailSender, detailSendTime;
    private FloatingActionButton floatingActionButton;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Cleared and refilled by each successful detail fetch, and read directly by the reply
     * dialog's adapter.
     */
    private ArrayList<ReplyOptItem> replyOptItems;
    private RecyclerView rvReplyOpt;
    private ReplyOptAdapter replyOptAdapter;
    private ReplyOptDao replyOptDao;
    private boolean isFromMore = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        replyOptDao = ReplyOptDao.getInstance(context);
        tempIntent = getIntent();
        httpMessage = tempIntent.getBooleanExtra("is_http", false);
        messageId = tempIntent.getIntExtra("message_id", 0);
        isFromMore = tempIntent.getBooleanExtra("is_from_more_and_cancel", false);
        informId = tempIntent.getIntExtra("inform_id", 0);
        couldReply = tempIntent.getIntExtra("could_reply", 0);
        // 取消消息推送到通知栏
        if(isFromMore) {
            // Only the notification posted under PushReceiver.NOTIFICATION_FLAG is cancelled;
            // notifications with other ids stay.
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PushReceiver.NOTIFICATION_FLAG);
        }
        // Created before any request, so opening the reply dialog before the fetch finishes shows
        // an empty list with height 0.
        replyOptItems = new ArrayList<>();
        httpMessage = true;
        // The layout must be set before findViewById and before DynamicBox wraps page_whole.
        setContentView(R.layout.activity_detail_message);
        linearLayoutWhole = (LinearLayout)findViewById(R.id.page_whole);
        box = new DynamicBox(context, linearLayoutWhole);
        box.setLoadingMessage("获取消息中...");
        box.setOtherExceptionTitle("获取消息出错");
        box.setOtherExceptionMessage("点击重试");
        // Tapping the box's error layout re-runs the same request with the same ids, which gives
        // the retry behaviour.
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHttpDetail();
            }
        });
        // The loading layout stays until getHttpDetail hides it on success or swaps it for the
        // error layout.
        box.showLoadingLayout();
        // 标题栏
        ActionBar actionBar = getSupportActionBar();
        // The home arrow shown here is handled in onOptionsItemSelected, where it closes the
        // screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // 内容
        tvContent = (TextView) findViewById(R.id.message_detail_content);
        tvSpecial = (TextView) findViewById(R.id.message_detail_special);
        tvType = (TextView) findViewById(R.id.message_detail_type);
        tvTeam = (TextView) findViewById(R.id.message_detail_team_name);
        tvSender = (TextView) findViewById(R.id.message_detail_sender);
        tvSendTime = (TextView) findViewById(R.id.message_detail_send_time);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replies need couldReply to be exactly 1, so an intent without the extra (default
                // 0) cannot reply.
                if (couldReply != 1) {
                    Snackbar.make(tvContent, "你无法对此消息进行回复操作", Snackbar.LENGTH_SHORT).show();
                } else {
                    // Each tap builds a new dialog and a new adapter, so the dialog lists the
                    // options as they are at that moment.
                    final Dialog dialog = new Dialog(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View tempView = inflater.inflate(R.layout.message_list_reply_dialog, null);
                    rvReplyOpt = (RecyclerView) tempView.findViewById(R.id.rv_reply_opt);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    rvReplyOpt.setLayoutManager(linearLayoutManager);
                    replyOptAdapter = new ReplyOptAdapter(context, replyOptItems);
                    rvReplyOpt.setAdapter(replyOptAdapter);
                    ViewGroup.LayoutParams layoutParams = rvReplyOpt.getLayoutParams();
                    // The list is sized to fit every row without scrolling: rows times dip2px(52),
                    // so three options give three times that value and an empty list gives 0.
                    layoutParams.height = replyOptItems.size() * DensityUtil.dip2px(context, 52);
                    replyOptAdapter.setOnItemClickListener(new ReplyOptAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View optView, int position) {
                            // position indexes the same list the adapter was built from, so it
                            // matches the tapped row.
                            ReplyOptItem tempReplyOptItem = replyOptItems.get(position);
                            int tempReplyOptId = tempReplyOptItem.getReplyId();
                            // 发送回复
                            AsyncHttpClient clientMessageReply = new AsyncHttpClient();
                            String urlMessageReply = "https://api.app-backend.example/api/message/" + messageId + "/reply";
                            RequestParams paramsMessageReply = new RequestParams();
                            // Sends the token from the detail response, which is still an empty
                            // string if no fetch has succeeded.
                            paramsMessageReply.put("token", replyToken);
                            paramsMessageReply.put("user_id", MainActivity.userId);
                            paramsMessageReply.put("reply_opt_id", tempReplyOptId);
                            paramsMessageReply.put("reply_method_id", 1);
                            clientMessageReply.post(urlMessageReply, paramsMessageReply, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                    // Only 200 and 201 count as success; any other status passed
                                    // to onSuccess shows the server error toast.
                                    if (i == 200 || i == 201) {
                                        String messageDetailResults = new String(bytes);
                                        try {
                                            JSONObject jsonObject = new JSONObject(messageDetailResults);
                                            // The body's error flag decides the outcome; a missing
                                            // key throws and ends in the parse error toast.
                                            boolean isError = jsonObject.getBoolean("error");
                                            if (!isError) {
                                                // The dialog is closed only on success, so after an
                                                // error the user can pick an option again.
                                                box.hideAll();
                                                Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            } else {
                                                // The server's message is shown and the dialog stays
                                                // open.
                                                Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                    Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onItemLongClick(View optView, int position) {

                        }
                    });
                    // The no-title feature must be requested before setContentView on the dialog,
                    // or Android rejects the request.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    Window dialogWindow = dialog.getWindow();
                    dialog.setContentView(tempView);
                    // The window attributes are read and written back after centring the gravity,
                    // so the dialog opens in the middle of the screen.
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    dialogWindow.setGravity(Gravity.CENTER);
                    dialogWindow.setAttributes(lp);
                    dialog.show();
                }
            }
        });
        // 获取信息
        sharedPreferences = getSharedPreferences("user_info", context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // A userId below 1 means it was not set yet, so it is restored from preferences (0 if
        // absent) before the request that sends it.
        if(MainActivity.userId < 1){
            MainActivity.userId = sharedPreferences.getInt("user_id", 0);
        }
        // httpMessage is true at this point, so the details are fetched from the server.
        if(httpMessage) {
            getHttpDetail();
        }else{
            box.setLoadingMessage("回复中...");
            box.hideAll();
            getHttpDetail();
            // 其他活动传递过来
            boolean detailStatus = tempIntent.getBooleanExtra("detail_status", false);
            if (detailStatus) {
                detailContent = tempIntent.getStringExtra("detail_content");
                detailType = tempIntent.getStringExtra("detail_type");
                detailTeam = tempIntent.getStringExtra("detail_team");
                detailSender = tempIntent.getStringExtra("detail_sender");
                detailSendTime = tempIntent.getStringExtra("detail_send_time");
                setDetailContent();
            } else {
                Toast.makeText(context, "通知详情请求出错", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called from onCreate and from the retry click; on success it rebuilds the detail fields and
     * reply options and shows them, otherwise it shows a toast and, when httpMessage is set, the
     * retry layout.
     */
    public void getHttpDetail(){
        // 获取网络信息
        AsyncHttpClient clientMessageDetail = new AsyncHttpClient();
        String urlMessageDetail = "https://api.app-backend.example/api/message/" + messageId;
        // Messages that cannot be replied to are loaded from the inform path by informId instead
        // of the message path by messageId.
        if(couldReply != 1){
            urlMessageDetail = "https://api.app-backend.example/api/inform/" + informId;
        }
        RequestParams paramsMessageDetail = new RequestParams();
        // Uses the logged in user's token and id held in MainActivity's static fields.
        paramsMessageDetail.put("token", MainActivity.userToken);
        paramsMessageDetail.put("user_id", MainActivity.userId);
        clientMessageDetail.get(urlMessageDetail, paramsMessageDetail, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Any other status is treated as a server error even if onSuccess was called.
                if (i == 200 || i == 201) {
                    String messageDetailResults = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(messageDetailResults);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            // The list is cleared only after the error flag is false, so a failed
                            // refresh keeps the previous options.
                            replyOptItems.clear();
                            JSONObject objectResult = jsonObject.getJSONObject("result");
                            if(couldReply == 1) {
                                replyToken = objectResult.isNull("token") ? "" : objectResult.getString("token");
                                int tempReplyOptId = objectResult.isNull("reply_opt_id") ? 0 : objectResult.getInt("reply_opt_id");
                                if(tempReplyOptId != 0){
                                    String tempReplyOptContent = objectResult.isNull("reply_opt_content") ? "" : objectResult.getString("reply_opt_content");
                                    String tempReplyTime = objectResult.isNull("reply_time") ? "" :objectResult.getString("reply_time");
                                }
                                // A message result nests the inform's fields under inform, while
                                // special and token sit on the result itself; a missing inform
                                // object throws and ends in the parse error toast.
                                JSONObject objectInform = objectResult.getJSONObject("inform");
                                detailContent = objectInform.isNull("content") ? "" : objectInform.getString("content");
                                detailSpecial = objectResult.isNull("special") ? "" : objectResult.getString("special");
                                detailTeam = objectInform.isNull("set_name") ? "" : objectInform.getString("set_name");
                                detailSender = objectInform.isNull("sender_name") ? "" : objectInform.getString("sender_name");
                                detailSendTime = objectInform.isNull("send_time") ? "" : objectInform.getString("send_time");
                                // The type is always empty here, so setDetailContent shows its
                                // default label.
                                detailType = "";
                                // Each option takes its own id, content, is_expected,
                                // replied_count and url_page, plus the parent inform's id; null
                                // values become 0 or an empty string.
                                JSONArray replyOptResult = objectInform.getJSONArray("inform_reply_opt");
                                for(int j = 0; j < replyOptResult.length(); j++){
                                    JSONObject tempReplyOpt = replyOptResult.getJSONObject(j);
                                    ReplyOptItem tempItem = new ReplyOptItem(
                                            tempReplyOpt.isNull("id") ? 0 : tempReplyOpt.getInt("id"),
                                            objectInform.isNull("id") ? 0 : objectInform.getInt("id"),
                                            tempReplyOpt.isNull("content") ? "" : tempReplyOpt.getString("content"),
                                            tempReplyOpt.isNull("is_expected") ? 0 : tempReplyOpt.getInt("is_expected"),
                                            tempReplyOpt.isNull("replied_count") ? 0 : tempReplyOpt.getInt("replied_count"),
                                            tempReplyOpt.isNull("url_page") ? "" : tempReplyOpt.getString("url_page"));
                                    replyOptItems.add(tempItem);
                                }
                                // The filled list is passed to the DAO together with the result's
                                // inform_id, which becomes 0 when null.
                                replyOptDao.checkAllOptInfo(context, (objectResult.isNull("inform_id") ? 0 : objectResult.getInt("inform_id")),
                                        replyOptItems);
                            }else{
                                // An inform result is flat, with no special text and no reply
                                // options, so the option list stays empty.
                                detailContent = objectResult.isNull("content") ? "" : objectResult.getString("content");
                                detailSpecial = "";
                                detailTeam = objectResult.isNull("set_name") ? "" : objectResult.getString("set_name");
                                detailSender = objectResult.isNull("sender_name") ? "" : objectResult.getString("sender_name");
                                detailSendTime = objectResult.isNull("send_time") ? "" : objectResult.getString("send_time");
                                detailType = "";
                            }

                            // 显示内容
                            box.hideAll();
                            setDetailContent();
                        } else {
                            // With httpMessage set, the retry layout is shown so a tap can request
                            // again.
                            if(httpMessage)box.showExceptionLayout();
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Parse failures from any missing field or wrong type land here, after
                        // some detail fields may already have been overwritten.
                        e.printStackTrace();
                        if(httpMessage) box.showExceptionLayout();
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if(httpMessage) box.showExceptionLayout();
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network failures get the same retry layout as server and parse errors.
                if(httpMessage) box.showExceptionLayout();
                Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the detail fields into the text views; it must run after the fields are set, since
     * detailType is read for its length.
     */
    public void setDetailContent(){
        tvContent.setText(detailContent);
        tvSpecial.setText(detailSpecial);
        // The default label is stored back into the field, so later calls keep it.
        detailType = detailType.length() == 0 ? "默认通知" : detailType;
        tvType.setText(detailType);
        tvTeam.setText(detailTeam);
        tvSender.setText(detailSender);
        tvSendTime.setText(detailSendTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_detail, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()){
            // The home arrow closes the screen; the call then still reaches super.
            case android.R.id.home:
                finish();
                break;
            case R.id.detail_to_statistic:
                // The statistics screen gets the same three ids, so it loads the same message or
                // inform.
                Intent intent = new Intent(this, MessageStatistics.class);
                intent.putExtra("message_id", messageId);
                intent.putExtra("could_reply", couldReply);
                intent.putExtra("inform_id", informId);
                startActivity(intent);
                break;
        }

        // super runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
