/*
 * Shows one event's details screen and lets the user enroll, like or unlike, comment on and share
 * that event. The event's id, title, cover, times, organizer and place come from the launching
 * Intent and fill the header text views, while the long introduction loads into a WebView behind a
 * DynamicBox loading overlay. Enroll and like state are cached per event id in the "activity_page"
 * preferences and read back on open; enrolling and toggling the like go to the server with
 * clientdate and ptimeauth headers, and a 401 sends the user to login. The enrolled-attendee grid
 * is fetched into data_list and redrawn by setAdapter, and sharing goes through QQ, Qzone, WeChat
 * or the system chooser from a dialog.
 */
package cn.talvevan.ptime.pageApp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ActivityAttendeeAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.AttendeeInfo;
import cn.talvevan.ptime.tools.CommonTools;
import cn.talvevan.ptime.wxapi.WXEntryActivity;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityDetail extends BaseActivity {

    /**
     * Static, so other classes can see it; set when the WeChat share button is tapped and cleared
     * again in onDestroy.
     */
    public static boolean isShareWechat = false;
    /**
     * Static flag set by each ShareListener callback once a QQ or Qzone share returns, whatever
     * the outcome; cleared in onDestroy.
     */
    public static boolean isShareOpetaBack = false;

    private Context context = this;
    private ActionBar actionBar;
    private LinearLayout linearLayoutAttendBtn;
    private LinearLayout linearLayoutWebViewWrap;
    private LinearLayout linearLayoutCommentWrap;
    private LinearLayout linearLayoutStarWrap;
    private LinearLayout linearLayoutShareWrap;
    private LinearLayout linearLayoutBottomToolBar;

    private TextView textViewTitle;
    private TextView textViewStartTime;
    private TextView textViewEndTime;
    private TextView textViewOrganizer;
    private TextView textViewPlace;
    private TextView textViewIntroduction;
    private TextView textViewButton;

    private ImageView imageViewComment;
    private ImageView imageViewShare;
    private ImageView imageViewStar;

    private WebView webView;

    private DynamicBox box;

    /**
     * Read from MainActivity's static when the object is built; if that is 0,
     * onRestoreInstanceState and onResume fill it from stored user data.
     */
    private int userId = MainActivity.userId;
    private int activityId = 0;
    private String activityTitle = "";
    private String activityCover = "";
    private String activityStartTime = "";
    private String activityEndTime = "";
    private String activityOrganizer = "";
    private String activityPlace = "";
    /**
     * Only a default: onCreate replaces it with the flag stored under "is_like_<id>" before the
     * star icon is drawn.
     */
    private boolean isLike = true;
    private boolean isApply = false;
    private boolean hasEnloadList = true;
    /**
     * Guards the enroll button so a second tap while the POST is pending sends nothing; reset in
     * both response callbacks.
     */
    private boolean isInAddRequest = false;

    /**
     * Holds per-event flags keyed by event id, e.g. "is_like_42" and "is_apply_42", stored as 1
     * for true and 0 for false.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private IWXAPI api;

    private GridView gridView;
    private ActivityAttendeeAdapter activityAttendeeAdapter;
    /**
     * Filled by getAttendee and handed to the grid adapter by setAdapter, so both read the same
     * list instance.
     */
    private ArrayList<AttendeeInfo> data_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores user id and token after the process was recreated, because the static
        // MainActivity values may have been lost.
        if (savedInstanceState != null) {
            this.userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userToken = savedInstanceState.getString("token", "");
        }
        setContentView(R.layout.activity_detail);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        // An id of 0 is used when the extra is missing, and every request URL below is built from
        // this value.
        this.activityId = intent.getIntExtra("id", 0);
        this.activityTitle = intent.getStringExtra("title");
        this.activityCover = intent.getStringExtra("cover");
        this.activityStartTime = intent.getStringExtra("start_time");
        this.activityEndTime = intent.getStringExtra("end_time");
        this.activityOrganizer = intent.getStringExtra("organizer");
        this.activityPlace = intent.getStringExtra("place");

        this.isApply = intent.getBooleanExtra("is_apply", false);
        actionBar.setTitle("活动详情");

        this.sharedPreferences = getSharedPreferences("activity_page", MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
        // A missing key yields 0, i.e. false; the stored flag then replaces the is_apply extra
        // read from the Intent, so the cached value decides the button label.
        int tempIsLike = this.sharedPreferences.getInt("is_like_" + String.valueOf(this.activityId), 0);
        int tempIsApply = this.sharedPreferences.getInt("is_apply_" + String.valueOf(this.activityId), 0);
        this.isLike = tempIsLike == 1 ? true : false;
        this.isApply = tempIsApply == 1 ? true : false;
        linearLayoutCommentWrap = (LinearLayout) findViewById(R.id.comment_btn_wrap);
        linearLayoutStarWrap = (LinearLayout) findViewById(R.id.star_btn_wrap);
        linearLayoutShareWrap = (LinearLayout) findViewById(R.id.share_btn_wrap);

        //活动信息控件实例与活动基本信息渲染
        textViewEndTime = (TextView) findViewById(R.id.ad_end_time);
        textViewStartTime = (TextView) findViewById(R.id.ad_start_time);
        textViewOrganizer = (TextView) findViewById(R.id.ad_organizer);
        textViewPlace = (TextView) findViewById(R.id.ad_place);
        textViewTitle = (TextView) findViewById(R.id.ad_title);
        textViewIntroduction = (TextView) findViewById(R.id.ad_introduction_html);
        textViewButton = (TextView) findViewById(R.id.button_text);
        textViewEndTime.setText(this.activityEndTime);
        textViewStartTime.setText(this.activityStartTime);
        textViewOrganizer.setText(this.activityOrganizer);
        textViewPlace.setText(this.activityPlace);
        textViewTitle.setText(this.activityTitle);
        // The bottom button's label reflects the enroll state decided just above.
        if (isApply) {
            textViewButton.setText("已报名");
        } else {
            textViewButton.setText("点击报名");
        }
        //活动信息控件实例与活动基本信息渲染 结束

        linearLayoutAttendBtn = (LinearLayout) findViewById(R.id.ad_attend_btn);
        // Enroll flow: refuse if already enrolled or a request is pending, otherwise POST the user
        // id and update the label, cache and attendee grid on success.
        linearLayoutAttendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isApply) {
                    // linearLayoutBottomToolBar is assigned later in onCreate, but a tap can only
                    // arrive after onCreate returns, so it is set by then.
                    Snackbar.make(linearLayoutBottomToolBar, "您已报名", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (isInAddRequest) {
                    Snackbar.make(linearLayoutBottomToolBar, "正在报名中，请勿重复请求", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                Snackbar.make(linearLayoutBottomToolBar, "正在报名", Snackbar.LENGTH_SHORT).show();
                // Set before the request is sent; the callbacks clear it so the user can retry
                // after a failure.
                isInAddRequest = true;
                AsyncHttpClient clientEnrollActivity = new AsyncHttpClient();
                String urlEnrollActivity = "http://api-server.example:92/api/activity/" + activityId + "/enroll";
                RequestParams requestParamsEnroll = new RequestParams();
                requestParamsEnroll.put("user_id", userId);
                // The clientdate header carries the current Unix time in whole seconds, e.g.
                // 1500000000123 ms becomes 1500000000.
                long secends = System.currentTimeMillis() / 1000;
                clientEnrollActivity.addHeader("clientdate", "" + String.valueOf(secends));
                clientEnrollActivity.addHeader("ptimeauth", MainActivity.userToken);
                clientEnrollActivity.post(urlEnrollActivity, requestParamsEnroll, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        isInAddRequest = false;
                        // HTTP success is not enough: the JSON body's "error" flag must also be
                        // false before the enrollment counts.
                        if (i == 200 || i == 201) {
                            String resultString = new String(bytes);
                            try {
                                JSONObject jsonObject = new JSONObject(resultString);
                                boolean errorCheck = jsonObject.getBoolean("error");
                                if (errorCheck) {
                                    // The server's own "message" text is shown when it reports an
                                    // error.
                                    Snackbar.make(linearLayoutBottomToolBar, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(linearLayoutBottomToolBar, "报名成功", Snackbar.LENGTH_SHORT).show();
                                    // Static flag on ActivityPageContainer set so that screen can
                                    // tell an enrollment happened.
                                    ActivityPageContainer.isEnrollSuccessBack = true;
                                    textViewButton.setText("已报名");
                                    isApply = true;
                                    // Caching the flag makes a reopened detail page show the
                                    // enrolled label without asking the server.
                                    editor.putInt("is_apply_" + String.valueOf(activityId), 1);
                                    editor.commit();
                                    // Reloads the attendee grid so the newly enrolled user
                                    // appears.
                                    getAttendee();
                                }
                            } catch (Exception e) {
                                // Also catches a body that is not JSON or lacks the "error" or
                                // "message" key.
                                Snackbar.make(linearLayoutBottomToolBar, "报名失败", Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            Snackbar.make(linearLayoutBottomToolBar, "报名失败", Snackbar.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        isInAddRequest = false;
                        // 401 means the token was rejected; the user is sent to login and this
                        // screen is closed.
                        if (i == 401) {
                            Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                            Constant.intoLogin(context);
                            finish();
                        } else {
                            Snackbar.make(linearLayoutBottomToolBar, "报名失败", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        imageViewComment = (ImageView) findViewById(R.id.ad_comment_btn);

        imageViewShare = (ImageView) findViewById(R.id.ad_share_btn);

        imageViewStar = (ImageView) findViewById(R.id.ad_star_btn);

        linearLayoutCommentWrap.setOnClickListener(new View.OnClickListener(

        ) {
            @Override
            public void onClick(View v) {
                // The comment screen only receives the event id and loads the rest itself.
                Intent intentComment = new Intent(context, ActivityComment.class);
                intentComment.putExtra("id", activityId);
                startActivity(intentComment);
            }
        });

        linearLayoutStarWrap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setStar decides between like and unlike from the current isLike value.
                setStar();
            }
        });
        // Icon chosen from the cached like flag; the success handler swaps it after each toggle.
        if (isLike) {
            imageViewStar.setImageDrawable(getResources().getDrawable(R.drawable.iconfont_heart));
        } else {
            imageViewStar.setImageDrawable(getResources().getDrawable(R.drawable.iconfont_heart_grey));
        }

        linearLayoutShareWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        webView = (WebView) findViewById(R.id.activity_detail_webview);
        // JavaScript and DOM storage are enabled for the introduction page, which is rendered at
        // its own width rather than a wide viewport.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(false);
        linearLayoutBottomToolBar = (LinearLayout) findViewById(R.id.bottom_tool_bar);
        linearLayoutWebViewWrap = (LinearLayout) findViewById(R.id.webview_wrap);
        // The loading overlay wraps the WebView container; setStar reuses the same box to cover
        // the page while its request runs.
        box = new DynamicBox(context, linearLayoutWebViewWrap, true);
        box.setLoadingMessage("加载详情中...");
        box.showLoadingLayout();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 means the page finished loading, so the overlay is removed; it
                // stays up for any lower value.
                if (newProgress == 100) {
                    box.hideAll();

                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        // The introduction page gets the event id in its path and the user id plus a from=android
        // marker in its query.
        webView.loadUrl("http://api-server.example:92/api/activity/" + this.activityId + "/introduction?" + "user_id=" + this.userId + "&from=android");


        gridView = (GridView) findViewById(R.id.ac_attendee);
        // Created before the first fetch so getAttendee can clear and fill it.
        data_list = new ArrayList<>();
        getAttendee();

    }

    /**
     * Fetches the enrolled people for this event, rebuilds data_list from the "result" array and
     * redraws the grid; called on open and after a successful enroll.
     */
    public void getAttendee() {
        AsyncHttpClient clientGetAttendee = new AsyncHttpClient();
        String urlGetAttendee = "http://api-server.example:92/api/activity/" + activityId + "/person";
        RequestParams paramsGetAttendee = new RequestParams();
        // The token is sent both as a query parameter and in the ptimeauth header.
        paramsGetAttendee.put("token", MainActivity.userToken);
        long secends = System.currentTimeMillis() / 1000;
        clientGetAttendee.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetAttendee.addHeader("ptimeauth", MainActivity.userToken);
        clientGetAttendee.get(urlGetAttendee, paramsGetAttendee, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (i == 200 || i == 201) {
                    String result = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean errorCheck = jsonObject.getBoolean("error");
                        // When the body's "error" flag is true nothing changes and no message is
                        // shown.
                        if (errorCheck == false) {
                            // Cleared first so repeated calls replace the list instead of
                            // appending duplicates.
                            data_list.clear();
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObjectAttendee = jsonArray.getJSONObject(j);
                                // Each entry must carry user_id, icon and name; a missing key
                                // throws and lands in the catch below, leaving the list partly
                                // filled.
                                AttendeeInfo attendeeInfoTemp =
                                        new AttendeeInfo(jsonObjectAttendee.getInt("user_id"),
                                                jsonObjectAttendee.getString("icon"),
                                                jsonObjectAttendee.getString("name"));
                                data_list.add(attendeeInfoTemp);
                            }
                            setAdapter();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The trailing 1, 2 and 3 in these messages tell parse errors, non-200/201
                        // codes and transport failures apart.
                        Snackbar.make(linearLayoutWebViewWrap, "获取已报名人员列表失败1", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(linearLayoutWebViewWrap, "获取已报名人员列表失败2", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Snackbar.make(linearLayoutWebViewWrap, "获取已报名人员列表失败3", Snackbar.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Binds data_list to a fresh adapter and sizes the grid to fit every row, as its height is set
     * here rather than left to wrap its content.
     */
    public void setAdapter() {
        activityAttendeeAdapter = new ActivityAttendeeAdapter(ActivityDetail.this, data_list);
        gridView.setAdapter(activityAttendeeAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Rows are the item count divided by columns, rounded up, at 64 dp per row: 9 attendees in
        // 4 columns give ceil(2.25) = 3 rows, so 192 dp converted to pixels; an empty list gives
        // height 0.
        double perColumn = gridView.getNumColumns();
        double data_list_length = data_list.size();
        double targetLine = Math.ceil(data_list_length / perColumn);
        System.out.println("target line : " + targetLine);
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        // DensityUtil converts the dp total to pixels for this screen's density before it becomes
        // the layout height.
        layoutParams.height = DensityUtil.dip2px(context, (float) targetLine * 64);
        System.out.println("target height : " + layoutParams.height);
        gridView.setLayoutParams(layoutParams);
    }


    /**
     * Builds the share dialog from dialog_share and wires its four targets: QQ, Qzone, WeChat and
     * the system share chooser.
     */
    public void showShareDialog() {
        Dialog dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View tempView = inflater.inflate(R.layout.dialog_share, null);
        LinearLayout linearLayoutQQ = (LinearLayout) tempView.findViewById(R.id.share_qq);

        linearLayoutQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Tencent instance is created on each tap, and the results come back through
                // onActivityResult to a ShareListener.
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
                final ShareListener myListener = new ShareListener();
                Bundle params = new Bundle();
                // Request type 1 is passed in both the QQ and Qzone bundles.
                params.putInt("req_type", 1);
                params.putString("title", "拾光活动分享");
                params.putString("summary", "我在拾光参加活动：" + activityTitle + " (你也来吧) ");
                // Shared links point to the event's web page built from the event id.
                params.putString("targetUrl", "http://api-server.example:92/activity/web/" + activityId);
                // QQ takes the cover URL as a single string, while Qzone below needs it wrapped in
                // a list.
                params.putString("imageUrl", activityCover);
                System.out.println("activity_cover : " + activityCover);
                mTencent.shareToQQ(ActivityDetail.this, params, myListener);
            }
        });

        LinearLayout linearLayoutQzone = (LinearLayout) tempView.findViewById(R.id.share_qzone);
        linearLayoutQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
                final ShareListener myListener = new ShareListener();
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", "拾光活动分享");
                params.putString("summary", "我在拾光参加活动：" + activityTitle + " (你也来吧) ");
                params.putString("targetUrl", "http://api-server.example:92/activity/web/" + activityId);
                ArrayList<String> strings = new ArrayList<>();
                strings.add(activityCover);
                // Qzone reads imageUrl as a string list, so the single cover URL is wrapped in
                // one.
                params.putStringArrayList("imageUrl", strings);
                mTencent.shareToQzone(ActivityDetail.this, params, myListener);
            }
        });

        LinearLayout linearLayoutWeChat = (LinearLayout) tempView.findViewById(R.id.share_wechat);
        linearLayoutWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShareWechat = true;
                // The API object is stored in a field and registered with the same app id before
                // use.
                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
                // 将该app注册到微信
                api.registerApp("YOUR_WECHAT_APP_ID");
                // Without the WeChat client installed nothing is sent and only a message is shown.
                if (!api.isWXAppInstalled()) {
                    Snackbar.make(linearLayoutWebViewWrap, "您还未安装微信客户端", Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = "http://api-server.example:92/activity/web/" + activityId;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = "拾光活动分享";
                        msg.description = "我在拾光参加活动：" + activityTitle + " (你也来吧) ";
                        // The thumbnail is the bundled logo150 drawable, not the event cover, so
                        // no network fetch is needed.
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo150);
                        msg.setThumbImage(thumb);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in milliseconds serves as the request's transaction id,
                        // letting each send be told apart.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // WXSceneSession sends to a chat conversation rather than to Moments.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        // Static flag on WXEntryActivity set before sending, so that class can
                        // tell the callback it receives comes from a share.
                        WXEntryActivity.isShareToWeChat = true;
                        // 调用api接口发送数据到微信
                        api.sendReq(req);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout linearLayoutMore = (LinearLayout) tempView.findViewById(R.id.share_more);
        linearLayoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text ACTION_SEND carrying the event title and web link, shown through a
                // chooser titled with this Activity's title.
                Intent intentShare = new android.content.Intent("android.intent.action.SEND");
                // step 2 设置一个类型
                intentShare.setType("text/plain");
                // step 3 设置标题
                intentShare.putExtra(Intent.EXTRA_SUBJECT, "Share");
                intentShare.putExtra(Intent.EXTRA_TITLE, "拾光活动分享");
                // step 4 设置内容
                intentShare.putExtra(Intent.EXTRA_TEXT, "我在拾光参加活动：" + activityTitle + " ,进来看看吧" + " ( http://api-server.example:92/activity/web/" + activityId + " )");
                // step 6 添加一个标志
                intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // step 7 创建分享的Dialog
                startActivity(Intent.createChooser(intentShare, getTitle()));
            }
        });

        Window dialogWindow = dialog.getWindow();
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(tempView);
        // The attributes are read and written back unchanged; only the centre gravity alters the
        // dialog's placement.
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * Toggles the like: DELETE when currently liked, POST when not, both to the same /like URL and
     * sharing one response handler.
     */
    public void setStar() {
        // The overlay covers the page until the handler hides it in every branch except the 401
        // redirect.
        box.setLoadingMessage("提交中...");
        box.showLoadingLayout();
        AsyncHttpClient clientGetActivity = new AsyncHttpClient();
        String urlGetActivity = "http://api-server.example:92/api/activity/" + activityId + "/like";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        long secends = System.currentTimeMillis() / 1000;
        clientGetActivity.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetActivity.addHeader("ptimeauth", MainActivity.userToken);
        // The choice uses isLike as it stands now; the handler flips the flag only after the
        // server confirms.
        if (this.isLike == true) {
            clientGetActivity.delete(context, urlGetActivity, null, requestParams, asyncHttpResponseHandler);
        } else {
            clientGetActivity.post(urlGetActivity, requestParams, asyncHttpResponseHandler);
        }
    }

    /**
     * Shared by both like and unlike requests; it works out which one succeeded from isLike, which
     * setStar left unchanged.
     */
    AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {

            if (i == 200 || i == 201) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean errorCheck = jsonObject.getBoolean("error");
                    if (errorCheck) {
                        box.hideAll();
                        Snackbar.make(linearLayoutWebViewWrap, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                    } else {
                        box.hideAll();
                        String snackBarString = "点赞成功";
                        // A true isLike means the DELETE was sent, so success means unliked: flag
                        // to false, cache 0, empty heart; otherwise the POST liked it.
                        if (isLike) {
                            isLike = false;
                            snackBarString = "取消成功";
                            editor.putInt("is_like_" + String.valueOf(activityId), 0);
                            imageViewStar.setImageDrawable(getResources().getDrawable(R.drawable.iconfont_heart_empty));
                        } else {
                            isLike = true;
                            editor.putInt("is_like_" + String.valueOf(activityId), 1);
                            imageViewStar.setImageDrawable(getResources().getDrawable(R.drawable.iconfont_heart));
                        }
                        // One commit stores whichever branch's value was put.
                        editor.commit();
                        Snackbar.make(linearLayoutWebViewWrap, snackBarString, Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    box.hideAll();
                    Snackbar.make(linearLayoutWebViewWrap, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                }

            } else {
                box.hideAll();
                Snackbar.make(linearLayoutWebViewWrap, "服务器异常", Snackbar.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            // A 401 goes to login and closes the screen without hiding the overlay, since the
            // Activity is finishing.
            if (i == 401) {
                Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                Constant.intoLogin(context);
                finish();
            } else {
                box.hideAll();
                Snackbar.make(linearLayoutWebViewWrap, "请求失败", Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Both share flags are static and would outlive this screen, so they are reset when it is
        // destroyed.
        this.isShareWechat = false;
        this.isShareOpetaBack = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result of the QQ or Qzone share screen to the Tencent SDK, which then calls
        // the given ShareListener.
        final ShareListener myListener = new ShareListener();
        Tencent.onActivityResultData(requestCode, resultCode, data, myListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the user id and token so onCreate can restore them if the process is killed.
        outState.putInt("user_id", this.userId);
        outState.putString("token", MainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the restored id is still 0, the "user_info" preferences supply it and MainActivity's
        // static is updated too.
        if (this.userId == 0) {
            this.userId = getSharedPreferences("user_info", MODE_PRIVATE).getInt("user_id", 0);
            MainActivity.userId = this.userId;
        }
    }

    @Override
    public void onResume() {
        // Last fallback before the screen shows: a 0 user id is reloaded through CommonTools.
        if (this.userId == 0) {
            this.userId = CommonTools.getUserId(context);
        }
        super.onResume();
    }



    /**
     * Handles the outcome of a QQ or Qzone share: each callback shows a short toast and sets
     * isShareOpetaBack.
     */
    private class ShareListener implements IUiListener {
        @Override
        public void onCancel() {
            Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
            isShareOpetaBack = true;
        }

        @Override
        public void onComplete(Object arg0) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
            isShareOpetaBack = true;
        }

        @Override
        public void onError(UiError arg0) {
            // Error code, message and detail from the SDK are printed before the toast.
            System.out.println("error code:" + arg0.errorCode + " msg:" + arg0.errorMessage + " detail:" + arg0.errorDetail);
            Toast.makeText(context, "分享出错", Toast.LENGTH_SHORT).show();
            isShareOpetaBack = true;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_detail, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
