/*
 * Shows one notice in three tabbed fragment pages (content, replies and statistics) and loads its
 * details from the server. onCreate builds the pager and the loading overlay, then posts the first
 * getInformDetail. Each successful load stores the result, the sender id and the closed flag,
 * hides the overlay and asks every fragment that has a view to redisplay. Successful replies
 * arrive through OnMessageReply, which marks the notice list for refresh and loads again.
 * closeInformShowLoading shows a dialog that the next load result dismisses through
 * dismissProgress.
 */
package cn.talvevan.ptime.pageMessage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.fragment.MessageContentFragment;
import cn.talvevan.ptime.fragment.MessageDetailFragment;
import cn.talvevan.ptime.fragment.MessageStatisFragment;
import cn.talvevan.ptime.fragment.NewMessageFragment;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 通知详情：内容、回复、统计三个页面，fragment_index 1、2、3 为初始显示的页面
 */
public class MessageDetailUltra extends BaseActivity implements MessageDetailFragment.OnMessageReply {

    private Context context = this;
    private DynamicBox box;
    private LinearLayout linearLayoutWhole;
    private ProgressDialog progressDialog;
    private MessageContentFragment messageContentFragment;
    private MessageDetailFragment messageDetailFragment;
    private MessageStatisFragment messageStatisFragment;

    /**
     * These four values are set by getInformDetail and exposed by the public getters;
     * jsonObjectResult stays null until the first successful load.
     */
    private int informId;
    private int informSenderId;
    private boolean informIsClosed;
    private JSONObject jsonObjectResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail_ultra);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("通知详情");

        Intent tempIntent = getIntent();
        informId = tempIntent.getIntExtra("inform_id", 0);
        // Without the extra, the first page (content) is shown.
        int fragmentIndex = tempIntent.getIntExtra("fragment_index", 1);

        messageContentFragment = new MessageContentFragment();
        messageDetailFragment = new MessageDetailFragment();
        messageStatisFragment = new MessageStatisFragment();
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(messageContentFragment);
        fragments.add(messageDetailFragment);
        fragments.add(messageStatisFragment);
        ArrayList<String> titles = new ArrayList<>();
        titles.add("内容");
        titles.add("回复");
        titles.add("统计");

        final ViewPager viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), fragments, titles));
        // A limit of 3 keeps all three pages alive, so fragments are not destroyed when the user
        // swipes between tabs.
        viewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Values outside 1 to 3 are ignored and leave the first page; for example, 3 selects pager
        // item 2, the statistics tab.
        if (fragmentIndex >= 1 && fragmentIndex <= 3) {
            viewPager.setCurrentItem(fragmentIndex - 1);
        }

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);
        // The overlay covers the whole page while loading, and becomes a tappable error page when
        // the first load fails.
        box = new DynamicBox(context, linearLayoutWhole);
        box.setLoadingMessage("获取通知中...");
        box.setOtherExceptionTitle("获取通知出错");
        box.setOtherExceptionMessage("点击重试");
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error page shows loading again and retries with the same id.
                box.showLoadingLayout();
                getInformDetail(informId);
            }
        });
        box.showLoadingLayout();
        //页面的fragment在第一次布局时创建，之后再加载，内容才能显示到每个页面
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                getInformDetail(informId);
            }
        });
    }

    /**
     * 获取通知详情，成功后三个页面重新显示内容
     */
    public void getInformDetail(int targetInformId) {
        // Storing the id means later retries and the reload after a reply use the notice last
        // requested.
        informId = targetInformId;
        AsyncHttpClient clientInformDetail = new AsyncHttpClient();
        clientInformDetail.setUserAgent("PTime.AndroidApi");
        String urlInformDetail = "https://api.app-backend.example/api/inform/" + informId;
        RequestParams paramsInformDetail = new RequestParams();
        // The user id and token come from the statics on NewMainActivity.
        paramsInformDetail.put("user_id", NewMainActivity.userId);
        long secends = System.currentTimeMillis() / 1000;
        clientInformDetail.addHeader("clientdate", "" + String.valueOf(secends));
        clientInformDetail.addHeader("ptimeauth", NewMainActivity.userToken);
        clientInformDetail.get(urlInformDetail, paramsInformDetail, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Both callbacks dismiss the close-notice dialog, so it disappears whatever the
                // outcome.
                dismissProgress();
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            jsonObjectResult = jsonObject.getJSONObject("result");
                            // A null sender_id becomes 0.
                            informSenderId = jsonObjectResult.isNull("sender_id") ? 0 : jsonObjectResult.getInt("sender_id");
                            // 与通知列表一致：只有is_closed为0时通知未关闭
                            informIsClosed = jsonObjectResult.isNull("is_closed") || jsonObjectResult.getInt("is_closed") != 0;
                            // By now informIsClosed is true for a null or nonzero is_closed (for
                            // example 1) and false only for 0. The overlay is hidden before the
                            // fragments are refreshed.
                            box.hideAll();
                            setFragmentsContent();
                        } else {
                            showLoadError(jsonObject.getString("message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showLoadError("数据解析出错");
                    }
                } else {
                    showLoadError("服务器出错");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                dismissProgress();
                // A 401 is taken to mean the session is no longer valid, so the user is sent to
                // login and this page closes.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    showLoadError("网络请求出错");
                }
            }
        });
    }

    private void setFragmentsContent() {
        // Fragments whose view does not exist yet are skipped, because setContent needs their
        // views.
        if (messageContentFragment.getView() != null) {
            messageContentFragment.setContent();
        }
        if (messageDetailFragment.getView() != null) {
            messageDetailFragment.setContent();
        }
        if (messageStatisFragment.getView() != null) {
            messageStatisFragment.setContent();
        }
    }

    /**
     * 首次加载失败显示可重试的出错页，已有内容时只提示
     */
    private void showLoadError(String message) {
        // With no successful load yet, the error overlay replaces the page; after one, the old
        // content stays and only the toast appears.
        if (jsonObjectResult == null) {
            box.showExceptionLayout();
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 关闭通知时显示加载框，通知重新加载后消失
     */
    public void closeInformShowLoading() {
        // A new dialog is made on each call, and dismissProgress acts only on the most recent one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("关闭通知中...");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void dismissProgress() {
        // The null check covers loads that finish when no close was ever started.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 回复状态：1 开始回复，2 回复成功，3 回复失败
     */
    @Override
    public void OnMessageReply(int status) {
        // Status 3 and any other value are ignored here.
        if (status == 1) {
            Snackbar.make(linearLayoutWhole, "回复中...", Snackbar.LENGTH_SHORT).show();
        } else if (status == 2) {
            // 回到通知列表时刷新
            if (NewMessageFragment.newInformRefresh < 2) {
                NewMessageFragment.newInformRefresh = 2;
            }
            // Reloading shows the new reply and the updated statistics.
            getInformDetail(informId);
        }
    }

    public int getInformId() {
        return informId;
    }

    public int getInformSenderId() {
        return informSenderId;
    }

    public boolean getInformIsClosed() {
        return informIsClosed;
    }

    public JSONObject getJsonObjectResult() {
        return jsonObjectResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
