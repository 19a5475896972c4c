/*
 * Loads a team's account records from the server and lists each record's type, amount, payer and
 * time. onCreate reads team_id and team_name, wraps the layout in a DynamicBox, binds a
 * SimpleAdapter to mDatas, then calls getAccountList. Each call shows the loading layout and sends
 * an authenticated GET. On success it rebuilds mDatas in place and hides the box. Every failure
 * except 401 shows the exception layout, whose click listener calls getAccountList again, while a
 * 401 sends the user to login and closes the screen.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 团队账目：团队的收支记录（类别、金额、付款人、付款时间）。
 */
public class TeamAccount extends BaseActivity {

    private Context context = this;
    /**
     * Part of the request path; it is 0 when the intent carries no team_id.
     */
    private int teamId;
    private String teamName;

    private DynamicBox box;
    private ListView listViewAccount;
    private TextView tvNone;
    /**
     * Rows for accountAdapter, keyed by the four names in from. They are rebuilt in place in
     * getAccountList because the adapter holds this list.
     */
    private ArrayList<Map<String, Object>> mDatas;
    private SimpleAdapter accountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        teamId = getIntent().getIntExtra("team_id", 0);
        teamName = getIntent().getStringExtra("team_name");

        // The layout is passed to DynamicBox here rather than to setContentView, and the views
        // below are looked up after it.
        box = new DynamicBox(context, R.layout.activity_team_account);
        box.setLoadingMessage("获取团队账目中...");
        box.setOtherExceptionTitle("获取团队账目出错");
        box.setOtherExceptionMessage("点击重试");
        // Clicking the exception layout retries the load.
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAccountList();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // With no team_name the plain title is used; otherwise the team name plus the suffix.
        actionBar.setTitle(teamName == null ? "团队账目" : teamName + " 账目");

        tvNone = (TextView) findViewById(R.id.team_account_none);
        listViewAccount = (ListView) findViewById(R.id.team_account_list);
        mDatas = new ArrayList<>();
        // from and to pair by index: type_name fills account_type_name, money fills account_money,
        // and so on. Both arrays must keep the same length and order.
        String[] from = {"type_name", "money", "payer_name", "pay_time"};
        int[] to = {R.id.account_type_name, R.id.account_money, R.id.account_payer_name, R.id.account_pay_time};
        accountAdapter = new SimpleAdapter(context, mDatas, R.layout.item_team_account, from, to);
        listViewAccount.setAdapter(accountAdapter);

        getAccountList();
    }

    //===============================================
    //获取团队账目列表
    //===============================================
    public void getAccountList() {
        // Shown on every call, so a retry from the exception layout brings the spinner back.
        box.showLoadingLayout();
        AsyncHttpClient clientGetAccount = new AsyncHttpClient();
        String urlGetAccount = "http://api.teamapp.example/api/team/" + teamId + "/account";
        RequestParams paramsGetAccount = new RequestParams();
        paramsGetAccount.put("user_id", NewMainActivity.userId);
        // clientdate carries Unix seconds and ptimeauth carries the token held by NewMainActivity.
        long secends = System.currentTimeMillis() / 1000;
        clientGetAccount.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetAccount.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetAccount.get(urlGetAccount, paramsGetAccount, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            // Cleared only after the body parsed with error false and result was
                            // found, so a server error keeps the previous rows.
                            mDatas.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject account = jsonArray.getJSONObject(i);
                                Map<String, Object> map = new HashMap<>();
                                // Null fields show as empty text. money is read with getString, so
                                // a numeric value appears in its string form.
                                map.put("type_name", account.isNull("type_name") ? "" : account.getString("type_name"));
                                map.put("money", account.isNull("money") ? "" : account.getString("money"));
                                // The payer prefix is added even when payer_name is null, which
                                // leaves just the prefix.
                                map.put("payer_name", "付款人：" + (account.isNull("payer_name") ? "" : account.getString("payer_name")));
                                map.put("pay_time", account.isNull("pay_time") ? "" : account.getString("pay_time"));
                                mDatas.add(map);
                            }
                            accountAdapter.notifyDataSetChanged();
                            // The empty notice shows only when the server returned zero records.
                            tvNone.setVisibility(mDatas.size() == 0 ? View.VISIBLE : View.GONE);
                            box.hideAll();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            box.showExceptionLayout();
                        }
                    } catch (Exception e) {
                        // Parse errors, such as a missing error key, end in the exception layout
                        // just like server errors.
                        Toast.makeText(context, "返回数据出错", Toast.LENGTH_SHORT).show();
                        box.showExceptionLayout();
                    }
                } else {
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // On 401 the user is told the account signed in elsewhere, sent to login, and this
                // screen closes.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
