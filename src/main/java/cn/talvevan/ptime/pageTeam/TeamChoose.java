/*
 * Lets the user pick one of their teams and hands the choice back to CreateInform through its
 * static fields before closing. onCreate starts the team request with getTeamList and then builds
 * the list with setBaseView; the response arrives later and sorts teams into mOwns (is_leader
 * true) or mJoins (the rest). After setBaseView, mDatas refers to one of those two lists, and the
 * radio group switches it and rebuilds the adapter through blindView. The user id and token are
 * carried across activity recreation through the saved instance state.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.TeamChooseAdapter;
import cn.talvevan.ptime.object.ChooseTeamItem;
import cn.talvevan.ptime.pageMessage.CreateInform;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamChoose extends BaseActivity {
    private Context context = this;

    /**
     * Copied from the static session value when the activity is constructed; onCreate and
     * onRestoreInstanceState may overwrite it from the saved bundle.
     */
    private int userId = NewMainActivity.userId;

    private SwipeRefreshLayout swipeLayout;

    private RecyclerView mRecyclerView;
    private TeamChooseAdapter mAdapter;
    /**
     * The list the current adapter shows and that item clicks index into. After setBaseView it is
     * the same object as mOwns or mJoins, not a copy, so items added to either list appear through
     * it.
     */
    private ArrayList<ChooseTeamItem> mDatas;
    /**
     * Teams whose is_leader flag is true.
     */
    private ArrayList<ChooseTeamItem> mOwns;
    /**
     * Teams whose is_leader flag is false.
     */
    private ArrayList<ChooseTeamItem> mJoins;

    private RadioGroup radioGroup;
    private RadioButton radioButton;

    private String chooseMode;

    private Spinner chooseTeamSpinner;
    private String[] chooseItem;
    private ArrayAdapter chooseTeamAdapter;

    /**
     * Covers page_whole with loading and error states; tapping its error view runs getTeamList
     * again.
     */
    private DynamicBox box;
    private LinearLayout linearLayoutWhole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated, the user id and token are read back from the bundle
        // written in onSaveInstanceState, with 0 and "" as defaults if a key is absent.
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userToken = savedInstanceState.getString("token","");
        }

        // The lists exist before getTeamList starts so that the response callback has somewhere to
        // put teams.
        mDatas = new ArrayList<ChooseTeamItem>();
        mOwns = new ArrayList<ChooseTeamItem>();
        mJoins = new ArrayList<ChooseTeamItem>();

        setContentView(R.layout.activity_team_choose);

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);
        box = new DynamicBox(context,linearLayoutWhole);
        box.setLoadingMessage("团队信息获取中...");
        box.setOtherExceptionTitle("团队列表获取失败");
        box.setOtherExceptionMessage("点击重试");
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTeamList();
            }
        });

        // The request starts before setBaseView, but the response handler runs later on the main
        // thread, after onCreate has returned, so the mAdapter it notifies has been created by
        // then.
        getTeamList();

        setBaseView();
    }

    /**
     * Shows the loading layout, then GETs the user's team list and fills mOwns and mJoins from the
     * "result" array. Every outcome that is not a 401 hides the box and may show a toast.
     */
    public void getTeamList(){
        box.showLoadingLayout();

        AsyncHttpClient clientTeamChoose = new AsyncHttpClient();
        // The user id is sent both in the path and again as the user_id query parameter.
        String urlTeamChoose = "http://api.team-calendar.example/api/user/" + userId +"/team";

        RequestParams paramsTeamChoose = new RequestParams();
        paramsTeamChoose.put("user_id",userId);

        // The clientdate header carries the current time in whole seconds, e.g. 12345678 ms
        // becomes "12345".
        long secends = System.currentTimeMillis() / 1000;
        clientTeamChoose.addHeader("clientdate", ""+ String.valueOf(secends));
        clientTeamChoose.addHeader("ptimeauth", NewMainActivity.userToken);

        clientTeamChoose.get(urlTeamChoose, paramsTeamChoose, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 and 201 are parsed; any other status delivered as success falls to the
                // server-error toast.
                if (statusCode == 200 || statusCode == 201) {
                    String teamChooseString = new String(responseBody);

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(teamChooseString);
                        // getBoolean throws if "error" is missing or not a boolean, which lands in
                        // the catch below.
                        boolean resultError = jsonObject.getBoolean("error");

                        if (resultError == false) {
                            JSONArray arrayResult = jsonObject.getJSONArray("result");

                            int teamsLength = arrayResult.length();

                            int j;

                            for (j = 0; j < teamsLength; j++) {
                                JSONObject singleTeam = arrayResult.getJSONObject(j);
                                // A team without is_leader throws here; teams already added before
                                // that one stay in the lists.
                                boolean tempLeaderCheck = singleTeam.getBoolean("is_leader");
                                if (tempLeaderCheck) {
                                    // A null id becomes 0 and a null name or icon becomes "".
                                    ChooseTeamItem chooseTeamItem = new ChooseTeamItem(
                                            singleTeam.isNull("id")?0:singleTeam.getInt("id"),
                                            singleTeam.isNull("name")?"":singleTeam.getString("name"),
                                            singleTeam.isNull("icon")?"":singleTeam.getString("icon")
                                    );
                                    mOwns.add(chooseTeamItem);
                                } else {
                                    ChooseTeamItem chooseTeamItem = new ChooseTeamItem(
                                            singleTeam.isNull("id")?0:singleTeam.getInt("id"),
                                            singleTeam.isNull("name")?"":singleTeam.getString("name"),
                                            singleTeam.isNull("icon")?"":singleTeam.getString("icon")
                                    );
                                    mJoins.add(chooseTeamItem);
                                }
                            }
                            // Because mDatas is one of these two lists, notifying the current
                            // adapter is enough to show the new items.
                            mAdapter.notifyDataSetChanged();
                            box.hideAll();
                        } else {
                            box.hideAll();
                            // The server reported an error; its "message" text is shown as is.
                            Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // Any JSON or parsing exception ends up here with a generic toast.
                        box.hideAll();
                        Toast.makeText(context, "返回结果出错", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    box.hideAll();
                    Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 401 is treated as the session being taken over elsewhere: the user is sent to
                // login and this screen closes without hiding the box.
                if(statusCode == 401){
                    Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets up the action bar, the list with the owned teams as the first view, the radio group
     * that switches lists and the pull-to-refresh colours.
     */
    public void setBaseView(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);

        // The owned teams are shown first; this assigns the same list object rather than copying
        // it.
        mDatas = mOwns;

        mRecyclerView = (RecyclerView)findViewById(R.id.team_choose_list);

        mAdapter = new TeamChooseAdapter(context,mDatas);
        mRecyclerView.setAdapter(mAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // blindView replaces the adapter made above with one that also has item click handling.
        blindView(mDatas);

        radioGroup = (RadioGroup) findViewById(R.id.choose_team_radiogroup);

        // Reads the checked button's label to decide which list to show.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                radioButton = (RadioButton) findViewById(radioButtonId);
                chooseMode = radioButton.getText().toString();

                // Only an exact match with the owned-teams label shows mOwns; any other checked
                // button shows mJoins.
                if(chooseMode.equals("创建的团队")){
                    mDatas = mOwns;
                    blindView(mDatas);
                } else {
                    mDatas = mJoins;
                    blindView(mDatas);
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pulling down shows the refresh indicator, which is cleared 5000 ms later.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        swipeLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    /**
     * Builds a new adapter over the given list and attaches it, with a click handler that reports
     * the tapped team to CreateInform. Callers pass mDatas, so the handler's lookup in mDatas uses
     * the same list the adapter displays.
     */
    public void blindView(ArrayList<ChooseTeamItem> chooseTeamItems){
        mAdapter = new TeamChooseAdapter(this,chooseTeamItems);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new TeamChooseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position comes from the adapter built over this same list, so it is within
                // mDatas as long as the two stay paired.
                ChooseTeamItem chooseTeamItem = mDatas.get(position);
                int chooseTeamId = chooseTeamItem.getTeamId();
                String chooseTeamName = chooseTeamItem.getTeamName();

                // The choice goes back through static fields; isChooseTeamBack tells CreateInform
                // that a team was picked.
                CreateInform.chooseTeamId = chooseTeamId;
                CreateInform.chooseTeamName = chooseTeamName;
                CreateInform.isChooseTeamBack = true;

                // Closing returns to the previous screen, which then reads the static fields.
                finish();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(context, "long click", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        //集成注册
        PgyFeedbackShakeManager.register(this,true);
        // Shake feedback is registered while the activity is in the foreground and unregistered in
        // onPause.
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        //卸载注册
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_team_choose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the action bar's home button is handled; it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static session values are saved, not the userId field.
        outState.putInt("user_id",NewMainActivity.userId);
        outState.putString("token",NewMainActivity.userToken);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate; copying the restored id back into the static field makes it
        // visible to code that reads NewMainActivity.userId.
        if(savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userId = userId;
        }
    }
}
