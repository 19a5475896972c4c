/*
 * Shows one team's member list, first from a per-team JSON cache in SharedPreferences and then
 * from the server, and lets the user pick members, view one member's details, or remove a member.
 * onCreate reads the team from the Intent and either shows a loading box and calls getTeamMember,
 * or parses the cached text with analyResult, which also calls getTeamMember. Both parsers refill
 * mDatas and end in setViewStatus, which rebuilds the list through setAdapter. Picks live in the
 * static CreateInform.chooseMemberStatic list and the static count fields here, so they outlive
 * this activity and reach the page that opened it.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.TeamMemberAdapter;
import cn.talvevan.ptime.db.TeamMemberDao;
import cn.talvevan.ptime.object.ChooseMemberItem;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.tools.CommonTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 团队/小组成员列表
 */

public class TeamMember extends BaseActivity {

    //swipe刷新控件
    private SwipeRefreshLayout swipeLayout;

    //选择部分按钮
    private LinearLayout linearLayoutChooseWrap;
    //全选标记
    private LinearLayout linearLayoutAllChooseTag;
    //全选标记点击整体
    private LinearLayout linearLayoutAllChooseWrap;
    //确认选择按钮点击整体
    private LinearLayout linearLayoutChooseCheckBack;

    //已选成员计数显示
    private TextView tvChooseMemberCount;

    //全选文字显示
    private TextView allChooseText;

    //构造context
    private Context context = this;

    //构建加载状态盒
    private DynamicBox box;

    //数据库实例
    private TeamMemberDao teamMemberDao;

    //整页布局
    private LinearLayout linearLayoutWholePage;

    //是否第一次拜访
    private boolean isFirstIn;
    //缓存器
    private SharedPreferences sharedPreferences;
    //编辑器
    private SharedPreferences.Editor editor;

    //UserId
    private int userId = NewMainActivity.userId;

    //intent
    private Intent tempIntent;

    //组页
    private ActionBar actionBar;

    //recyclerView initial
    private RecyclerView mRecyclerView;

    private List<ChooseMemberItem> membersChoose;//已经选择的用户

    /**
     * Rows shown by the list. Both JSON parsers clear it and refill it in place. The click
     * handlers index it by adapter position, so it must keep the same order as the adapter's rows.
     */
    private ArrayList<cn.talvevan.ptime.object.TeamMember> mDatas;//团队的用户
    /**
     * Replaced with a fresh instance on every setAdapter call, always built over mDatas.
     */
    private TeamMemberAdapter mAdapter;//团队列表适配器

    //本页面使用的临时变量
    private String tempTeamName = "";//团队名称
    /**
     * Taken from the "choose_team_id" extra. 0 means the extra was absent, and onCreate and
     * getTeamMember then stop with an error toast. It also forms the cache keys: team 42 uses
     * "is_first_42" and "team_members_42".
     */
    private int tempTeamId;
    /**
     * Only a user whose id equals this value gets the long-press delete dialog. If
     * "team_leader_id" is missing it stays 0, because the default passed to getIntExtra is the
     * field's own starting value.
     */
    private int tempTeamLeaderId;//社团创建人ID
    private int tempMemberCount;//社团总人数

    //成员选择部分
    public  static  List<ChooseMemberItem> memberChooseStatic;//全局已选成员队列
    /**
     * Kept equal to chooseMemberCount and copied into CreateInform.informPageChooseCount when the
     * confirm button closes the page. Because it is static it survives to the next opening, where
     * onCreate seeds chooseMemberCount from it.
     */
    public  static int memberChooseStaticCount = 0; //全局已选个数
    //全选标记
    public static boolean isAllChoose = false;
    //是否跳转直接选择成员
    private boolean isDirectChoose;
    //是否添加通讯录
    private Boolean isAddContext = false;

    //已选择成员个数
    private int chooseMemberCount = 0;

    //数据库读取完成后，有网络则重新获取，否则直接显示
    Handler mHandler = new Handler() {
        // Runs on the thread that created the handler, the one building the activity. what 1 means
        // the database read finished. With a network connection the list is fetched again from the
        // server; without one, the rows just read are shown as they are. Other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (CommonTools.isNetWorkConnected(context)) {
                        getTeamMember();
                    } else {
                        setAdapter();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //从数据库读取团队成员
    Runnable updateThread = new Runnable() {
        // Reads this team's rows from the local database into mDatas, then posts a what=1 message
        // so the view work happens in mHandler and not on the thread running this Runnable. The
        // attached Bundle carries nothing.
        @Override
        public void run() {
            mDatas = teamMemberDao.getAllTeamMemberInfo(context, tempTeamId);
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the activity, the user id and the shared login token are
        // restored from the saved state. They fall back to 0 and to an empty string if the keys
        // are absent.
        if(savedInstanceState!=null){

            userId = savedInstanceState.getInt("user_id",0);

            NewMainActivity.userToken = savedInstanceState.getString("token","");

        }
        setContentView(R.layout.activity_team_member2);


        teamMemberDao = TeamMemberDao.getInstance(context);

        // The list must exist before setBaseView runs, because its setAdapter call wraps mDatas in
        // a new adapter.
        membersChoose = new ArrayList<ChooseMemberItem>();
        mDatas = new ArrayList<cn.talvevan.ptime.object.TeamMember>();
        mAdapter = new TeamMemberAdapter(context,mDatas);
        // Seeds the running count from the static one, so a count left by an earlier opening keeps
        // rising and falling from there.
        chooseMemberCount = memberChooseStaticCount;

        //加载Intent
        tempIntent = getIntent();

        tempTeamId = tempIntent.getIntExtra("choose_team_id",0);
        tempTeamName = tempIntent.getStringExtra("team_name");
        tempTeamLeaderId = tempIntent.getIntExtra("team_leader_id",tempTeamLeaderId);
        // True opens the page in pick mode. setAdapter then turns on the adapter's choose flag and
        // shows the pick bar, and taps on rows toggle picks instead of opening details.
        isDirectChoose = tempIntent.getBooleanExtra("is_choose_member", false);
        tempMemberCount = tempIntent.getIntExtra("team_member_count", 1);

        //实例化缓存
        sharedPreferences = getSharedPreferences("team_member_page",MODE_PRIVATE);
        //实例化编辑器
        editor = sharedPreferences.edit();
        //判断是否是第一次进入这个页面
        isFirstIn = sharedPreferences.getBoolean("is_first_" + tempTeamId, true);

        // Root layout that DynamicBox covers with its loading and exception screens.
        linearLayoutWholePage = (LinearLayout)findViewById(R.id.whole_page);
        //设置基本显示
        setBaseView();

        // Team id 0 means the extra was missing. Nothing is loaded, the list stays empty and no
        // DynamicBox is created.
        if (tempTeamId == 0){

            Toast.makeText(context, "团队信息出错", Toast.LENGTH_SHORT).show();

        }else{

            // First visit for this team, so no cache yet. The loading screen covers the page until
            // getTeamMember's callback reaches setViewStatus or its failure branch, and both hide
            // it.
            if (isFirstIn){

                box = new DynamicBox(TeamMember.this, linearLayoutWholePage);
                box.setLoadingMessage("团队成员获取中...");
                box.showLoadingLayout();

                getTeamMember();

            }else{

                // Later visits create the box without showing it and put the cached JSON on screen
                // at once; analyResult then asks the server for a fresh copy.
                box = new DynamicBox(TeamMember.this, linearLayoutWholePage);

                // An empty string marks "no cache", and analyResult then skips parsing and only
                // fetches.
                String preResult = sharedPreferences.getString("team_members_" + tempTeamId, "");

                analyResult(preResult);

            }
        }




    }

    /**
     * Parses a stored response body of the same form getTeamMember receives: an object with a
     * boolean "error", a "message" when it is true, and a "result" array of members. Every outcome
     * ends in a call to getTeamMember: parsed rows, a server error flag, an exception while
     * parsing, or empty input. Cached rows therefore show first and are then replaced by fresh
     * ones.
     */
    private void analyResult(String result){

        if (result.length() > 0){

            try {

                JSONObject jsonObject = new JSONObject(result);
                // getBoolean throws when "error" is absent or not boolean. That lands in the catch
                // below, which still shows whatever mDatas holds and fetches again.
                boolean isError = jsonObject.getBoolean("error");
                if (!isError) {
                    //清理数据
                    mDatas.clear();

                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    int usersCount = jsonArray.length();

                    // Each element becomes one member. isNull is true for a missing key or a JSON
                    // null, and either gives the default: 0 for ids, 1 for state, an empty string
                    // for text, false for the two flags.
                    for (int j = 0; j < usersCount; j++) {

                        int memberTeamId;
                        int userId;
                        int memberState;
                        String userName;
                        String userPhone;
                        String userEasemobId;
                        String userEmail;
                        int userIconResource;
                        String userNumber;
                        int userTeamId;
                        String userIconUrl;
                        String userAddTime;
                        boolean isLeader;
                        // Stays true unless "sex" is present and not 1, so "sex": 2 or 0 gives
                        // false and a missing "sex" gives true.
                        boolean userSex = true;
                        boolean couldOpera;

                        JSONObject singleUser = jsonArray.getJSONObject(j);
                        if(singleUser.isNull("team_user_id")){
                            memberTeamId = 0;
                        }else{
                            memberTeamId = singleUser.getInt("team_user_id");
                        }
                        if(singleUser.isNull("id")){
                            userId = 0;
                        }else{
                            userId = singleUser.getInt("id");
                        }
                        if(singleUser.isNull("state")){
                            memberState = 1;
                        }else{
                            memberState = singleUser.getInt("state");
                        }
                        if(singleUser.isNull("name")){
                            userName = "";
                        }else{
                            userName = singleUser.getString("name");
                        }
                        if(singleUser.isNull("easemob_id")){
                            userEasemobId = "";
                        }else{
                            userEasemobId = singleUser.getString("easemob_id");
                        }
                        if(singleUser.isNull("phone")){
                            userPhone = "";
                        }else{
                            userPhone = singleUser.getString("phone");
                        }
                        if(singleUser.isNull("email")){
                            userEmail = "";
                        }else{
                            userEmail = singleUser.getString("email");
                        }
                        // Every row gets the same bundled placeholder drawable; the "icon" URL is
                        // kept beside it for the adapter.
                        userIconResource = R.drawable.user_temp_icon;

                        if(singleUser.isNull("school_id")){
                            userNumber = "";
                        }else{
                            userNumber = singleUser.getString("school_id");
                        }

                        // Rows take this page's team id and not one from the JSON.
                        userTeamId = tempTeamId;
                        if(singleUser.isNull("icon")){
                            userIconUrl = "";
                        }else{
                            userIconUrl = singleUser.getString("icon");
                        }

                        if (singleUser.isNull("join_time")) {

                            userAddTime = "";
                        } else {
                            userAddTime = singleUser.getString("join_time");
                        }
                        if(singleUser.isNull("is_leader")){
                            isLeader = false;
                        }else{
                            isLeader = singleUser.getBoolean("is_leader");
                        }
                        if (!singleUser.isNull("sex")) {
                            if (singleUser.getInt("sex") == 1) {
                                userSex = true;
                            } else {
                                userSex = false;
                            }
                        }
                        if(singleUser.isNull("could_opera")){
                            couldOpera = false;
                        }else{
                            couldOpera = singleUser.getBoolean("could_opera");
                        }

                        //添加对象实例到数组
                        mDatas.add(new cn.talvevan.ptime.object.TeamMember(memberTeamId, userEasemobId,
                                userId, userTeamId, memberState, userIconResource, userIconUrl, userName,
                                userPhone, userEmail, userNumber, userAddTime, isLeader, userSex, couldOpera));

                    }
                    // Marks the team as visited so the next onCreate takes the cache route; commit
                    // writes synchronously before returning.
                    editor.putBoolean("is_first_" + tempTeamId, false);
                    editor.commit();
                    setViewStatus();
                }else{

                    Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                    setViewStatus();
                }

                // The server is asked even when the cache parsed fine, and the parsed rows are
                // already on screen through setViewStatus.
                getTeamMember();

            }catch (Exception e){

                e.printStackTrace();
                Toast.makeText(context, "返回数据出错", Toast.LENGTH_SHORT).show();
                setViewStatus();

                getTeamMember();
            }
        }else{

            // An empty cache string leaves nothing to show, so the request goes straight to the
            // server.
            getTeamMember();
        }
    }

    //获取团队成员
    public void getTeamMember(){

        // Sends a GET for the team's members with user_id and version=2 as query parameters. The
        // clientdate header carries epoch seconds and ptimeauth carries the login token. A 200 or
        // 201 body is stored raw as the team's cache string before parsing, so analyResult reads
        // the same text next time. Callers are onCreate, analyResult, mHandler, pull-to-refresh
        // and a finished delete.
        if (tempTeamId == 0){

            Toast.makeText(context, "团队信息出错", Toast.LENGTH_SHORT).show();
        }else{

            AsyncHttpClient clientGetMember = new AsyncHttpClient();
            String urlGetMember = "https://api.teamhub.example/api/team/" + tempTeamId + "/user";
            RequestParams paramsGetMember = new RequestParams();
            paramsGetMember.put("user_id", userId);
            paramsGetMember.put("version", 2);//版本标记

            // Whole seconds by integer division, for example 5250 ms gives 5.
            long secends = System.currentTimeMillis() /1000;
            clientGetMember.addHeader("clientdate", "" + String.valueOf(secends));
            clientGetMember.addHeader("ptimeauth", NewMainActivity.userToken);
            clientGetMember.get(urlGetMember, paramsGetMember, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes){

                    // Only 200 and 201 are parsed; any other success code shows the server error
                    // toast and keeps the current rows.
                    if (i == 200 || i == 201){

                        String getMemberString = new String(bytes);

                        // The raw body is cached before parsing, whatever its content, under the
                        // same "team_members_" key analyResult reads.
                        editor.putString("team_members_" + tempTeamId, getMemberString);
                        editor.commit();



                        try{

                            JSONObject jsonObject = new JSONObject(getMemberString);
                            boolean isError = jsonObject.getBoolean("error");
                            if (!isError){
                                //清理数据
                                mDatas.clear();

                                JSONArray jsonArray = jsonObject.getJSONArray("result");

                                int usersCount = jsonArray.length();

                                // Same field mapping and defaults as analyResult, so a change to
                                // one parser needs the same change in the other or cached and
                                // fresh rows will differ. Unlike analyResult, this loop also saves
                                // each member's easemob id, name and icon URL through UserEaseDao.
                                for (int j = 0; j < usersCount; j++){

                                    int memberTeamId;
                                    int userId;
                                    int memberState;
                                    String userName;
                                    String userPhone;
                                    String userEasemobId;
                                    String userEmail;
                                    int userIconResource;
                                    String userNumber;
                                    int userTeamId;
                                    String userIconUrl;
                                    String userAddTime;
                                    boolean isLeader;
                                    boolean userSex = true;
                                    boolean couldOpera;

                                    JSONObject singleUser = jsonArray.getJSONObject(j);
                                    if(singleUser.isNull("team_user_id")){
                                        memberTeamId = 0;
                                    }else{
                                        memberTeamId = singleUser.getInt("team_user_id");
                                    }
                                    if(singleUser.isNull("id")){
                                        userId = 0;
                                    }else{
                                        userId = singleUser.getInt("id");
                                    }
                                    if(singleUser.isNull("state")){
                                        memberState = 1;
                                    }else{
                                        memberState = singleUser.getInt("state");
                                    }
                                    if(singleUser.isNull("name")){
                                        userName = "";
                                    }else{
                                        userName = singleUser.getString("name");
                                    }
                                    if(singleUser.isNull("easemob_id")){
                                        userEasemobId = "";
                                    }else{
                                        userEasemobId = singleUser.getString("easemob_id");
                                    }
                                    if(singleUser.isNull("phone")){
                                        userPhone = "";
                                    }else{
                                        userPhone = singleUser.getString("phone");
                                    }
                                    if(singleUser.isNull("email")){
                                        userEmail = "";
                                    }else{
                                        userEmail = singleUser.getString("email");
                                    }
                                    userIconResource = R.drawable.user_temp_icon;

                                    if(singleUser.isNull("school_id")){
                                        userNumber = "";
                                    }else{
                                        userNumber = singleUser.getString("school_id");
                                    }

                                    userTeamId = tempTeamId;
                                    if(singleUser.isNull("icon")){
                                        userIconUrl = "";
                                    }else{
                                        userIconUrl = singleUser.getString("icon");
                                    }

                                    if(singleUser.isNull("join_time")){
                                        userAddTime = "";
                                    }else{
                                        userAddTime = singleUser.getString("join_time");
                                    }
                                    if(singleUser.isNull("is_leader")){
                                        isLeader = false;
                                    }else{
                                        isLeader = singleUser.getBoolean("is_leader");
                                    }

                                    if(!singleUser.isNull("sex")){
                                        if (singleUser.getInt("sex") == 1) {
                                            userSex = true;
                                        } else {
                                            userSex = false;
                                        }
                                    }
                                    if(singleUser.isNull("could_opera")){
                                        couldOpera = false;
                                    }else {
                                        couldOpera = singleUser.getBoolean("could_opera");
                                    }

                                    //添加对象实例到数组
                                    mDatas.add(new cn.talvevan.ptime.object.TeamMember(memberTeamId, userEasemobId,
                                            userId, userTeamId, memberState, userIconResource, userIconUrl, userName,
                                            userPhone, userEmail, userNumber, userAddTime, isLeader, userSex, couldOpera));
                                    //成员的环信id和名字，聊天和通知据此显示发送者
                                    cn.talvevan.ptime.db.UserEaseDao.getInstance(context).saveEaseUser(context, new cn.talvevan.ptime.object.InsertEaseItem(userEasemobId, userName, userIconUrl));

                                }

                                // The visited flag is written only when the server answered
                                // without error, so a failed first load leaves isFirstIn true and
                                // the next opening shows the loading screen again.
                                editor.putBoolean("is_first_" + tempTeamId, false);
                                editor.commit();



                                // On a first load this hides the loading box shown in onCreate and
                                // clears isFirstIn.
                                setViewStatus();

                            }else{

                                Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                setViewStatus();
                            }
                        }catch (Exception e){

                            e.printStackTrace();
                            Toast.makeText(context, "返回数据出错", Toast.LENGTH_SHORT).show();
                            setViewStatus();
                        }

                    }else{

                        Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();

                        setViewStatus();
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable){

                    // 401 means the server rejected the token. Control passes to
                    // Constant.intoLogin and this page closes.
                    if (i == 401){
                        Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();

                        //清理用户Token和本地存储
                        Constant.intoLogin(context);
                        finish();

                    }else{

                        // On any other failure the box is hidden directly rather than through
                        // setViewStatus, so isFirstIn stays true and the "is_first_" flag is not
                        // written. The rows already in mDatas are shown again.
                        Toast.makeText(context, "请求出错，请检查网络连接", Toast.LENGTH_SHORT).show();
                        //关闭加载状态
                        box.hideAll();
                        swipeLayout.setRefreshing(false);

                        setAdapter();

                    }

                }
            });

        }
    }

    //设置页面状态
    public void setViewStatus(){

        // Shared ending of every parse outcome. The loading box is hidden only while isFirstIn is
        // true, because only then did onCreate show it. Clearing the flag keeps later refreshes
        // from touching the box.
        if (isFirstIn){
            //关闭加载状态
            box.hideAll();
            isFirstIn = false;
        }

        if (swipeLayout != null){

            // Stops the pull-to-refresh spinner whether or not a pull started this fetch.
            swipeLayout.setRefreshing(false);
        }

        // Builds a new adapter and layout manager instead of notifying the old adapter, so the
        // list returns to its top.
        setAdapter();
    }

    //设置基本界面样式
    public void setBaseView(){
        //实例化组页
        actionBar = getSupportActionBar();

        //设置返回按钮有效
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Looks up the views and wires the action bar, pull-to-refresh, the confirm button and the
        // select-all toggle. It must run after setContentView. onCreate calls it once before any
        // data loads, so the first setAdapter shows an empty list.
        actionBar.setHomeButtonEnabled(true);

        actionBar.setTitle("团队成员");

        //设置选择显示部分按钮
        linearLayoutChooseWrap = (LinearLayout) findViewById(R.id.choose_member_wrap);
        linearLayoutAllChooseWrap = (LinearLayout) findViewById(R.id.all_choose_wrap);
        linearLayoutAllChooseTag = (LinearLayout) findViewById(R.id.all_choose_tag);
        linearLayoutChooseCheckBack = (LinearLayout) findViewById(R.id.team_member_choose_check);
        allChooseText = (TextView) findViewById(R.id.all_choose_text);

        // This hide is undone at once in pick mode: the setAdapter call below reaches
        // setClickDotShow and makes the bar visible again.
        if(isDirectChoose){
            linearLayoutChooseWrap.setVisibility(View.GONE);
        }

        //获取recyclerView方式
        mRecyclerView = (RecyclerView) findViewById(R.id.team_member_list);


        // Must follow the lookups of the list and the pick-bar views, since setAdapter and
        // setClickDotShow or setClickDotHide use them.
        setAdapter();

        //下拉刷新状态
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A pull only fetches from the server; the cache is written when that fetch succeeds but
        // is not read here.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getTeamMember();

            }
        });
        // Takes colour resource ids, and the spinner cycles through these four.
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        //已选人数
        tvChooseMemberCount = (TextView) findViewById(R.id.team_member_choose_count);
        // The label starts from the size of the shared pick list, which may still hold picks from
        // an earlier visit. If that list is null the layout's own text stays.
        if(CreateInform.chooseMemberStatic != null){
            tvChooseMemberCount.setText(""+CreateInform.chooseMemberStatic.size());
        }

        // In contact-import mode the confirm button collects the picked ids and adds contacts.
        // Otherwise it flags CreateInform that a pick result is waiting, hands back the count and
        // closes the page.
        linearLayoutChooseCheckBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isAddContext) {
                    //批量添加至联系人
                    int[] tempIds = new int[CreateInform.chooseMemberStatic.size()];
                    //联系人ID
                    int tempCounter = 0;
                    // tempIds has one slot per picked item, so tempCounter stops exactly at the
                    // end. Three picks fill slots 0, 1 and 2.
                    for(ChooseMemberItem chooseMemberItem : CreateInform.chooseMemberStatic){
                        //已选择用户ID
                        int singleMemberId = chooseMemberItem.getMemberId();
                        tempIds[tempCounter] = singleMemberId;
                        tempCounter++;
                    }
                    // The box's exception screen is set up so a tap on it retries the contact
                    // import.
                    box.showLoadingLayout();
                    box.setOtherExceptionTitle("添加失败");
                    box.setOtherExceptionMessage("点击重试");
                    box.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry passes the same array captured when confirm was tapped.
                            addToContact(tempIds);
                        }
                    });
                    addToContact(tempIds);
                } else {
                    //回调标记
                    CreateInform.chooseMemberBack = true;
                    //返回全局已选人数
                    CreateInform.informPageChooseCount = memberChooseStaticCount;
                    // Choose mode is cleared on the adapter before the page closes.
                    mAdapter.isChoose = false;
                    finish();
                }
            }
        });

        linearLayoutAllChooseWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all rebuilds the shared list from scratch. It adds every row whose
                // could_opera is true and whose state is not 0, so the count can be below
                // mDatas.size(): 10 rows with 2 pending gives 8.
                if (!isAllChoose) {
                    //清空已经选择的成员
                    CreateInform.chooseMemberStatic.clear();

                    //循环添加盟员至状态
                    for (int k = 0; k < mDatas.size(); k++) {
                        cn.talvevan.ptime.object.TeamMember tempTeamMember = mDatas.get(k);

                        if(!tempTeamMember.getMemberCouldOpera()){
                            continue;
                        }

                        //记录用户ID
                        int tempUserId = tempTeamMember.getMemberId();
                        //记录ptime ID
                        tempTeamMember.getTeamMemberId();
                        //成员状态
                        int tempMemberState = tempTeamMember.getMemberState();
                        // State 0 marks an application not yet handled, and such members are never
                        // added.
                        if (tempMemberState == 0) {
                            continue;
                        }
                        //成员姓名
                        String tempMemberName = tempTeamMember.getMemberName();
                        //之前已经选择：是
                        CreateInform.chooseMemberStatic.add(new ChooseMemberItem(tempUserId, tempMemberName, true));
                    }
                    //静态变量记录
                    memberChooseStaticCount = CreateInform.chooseMemberStatic.size();
                    // Both counters take the new list size, so single taps afterwards count up or
                    // down from the right base.
                    chooseMemberCount = memberChooseStaticCount;
                    //文本显示
                    tvChooseMemberCount.setText("" + memberChooseStaticCount);
                    //更新列表
                    setAdapter();

                    //改变全选前面的图标颜色
                    linearLayoutAllChooseTag.setBackgroundResource(R.drawable.radius_bg);
                    //设置全选标记
                    isAllChoose = true;
                    //右侧文字显示[取消全选]
                    allChooseText.setText("取消全选");
                } else {
                    //静态变量记录
                    memberChooseStaticCount = 0;
                    // Deselect-all assigns a new empty list instead of clearing the old one, so
                    // any other holder of the old reference keeps its items.
                    chooseMemberCount = memberChooseStaticCount;
                    //文本显示
                    tvChooseMemberCount.setText("" + 0);
                    //清空已选盟员
                    CreateInform.chooseMemberStatic = new ArrayList<>();
                    //更新列表
                    setAdapter();
                    //改变全选前面的图标颜色
                    linearLayoutAllChooseTag.setBackgroundResource(R.drawable.radius_bg_light_dark);
                    //设置全选标记
                    isAllChoose = false;
                    //右侧文字显示[全选]
                    allChooseText.setText("全选");
                }
            }
        });
    }

    //添加至通讯录
    public void addToContact(int[] tempIdsIn){

        // Runs through every row in mDatas and adds each name, phone and email as a device contact
        // through addContext. An exception on one row shows the box's exception screen, and the
        // loop goes on with the next row. Afterwards it closes the box, leaves import mode and
        // rebuilds the list so the choose marks go away.
        ArrayList<Integer> arrayListContactId = new ArrayList<>();
        //循环全部成员
        for (cn.talvevan.ptime.object.TeamMember tempTeamMember : mDatas){
            //记录名字
            String tempAddName = tempTeamMember.getMemberName();
            //记录电话
            String tempAddPhone = tempTeamMember.getMemberPhone();
            //记录邮箱
            String tempAddEmail = tempTeamMember.getMemberEmail();

            try {
                addContext(tempAddName, tempAddPhone, tempAddEmail);

            }catch (Exception e){

                e.printStackTrace();
                box.showExceptionLayout();
            }

        }

        box.hideAll();

        isAddContext = false;
        mAdapter.isChoose = false;

        setAdapter();
    }

    //设置适配器
    public void setAdapter(){

        /**
         * 设置MAdapter
         */
        mAdapter = new TeamMemberAdapter(context, mDatas);

        // The list is in choose mode when it was opened for picking or while contacts are being
        // imported. The adapter flag and the pick bar visibility are set together here.
        if (isDirectChoose || isAddContext){

            mAdapter.isChoose = true;
            setClickDotShow();

        }else{

            setClickDotHide();
        }

        // Each call attaches a fresh adapter and a fresh vertical LinearLayoutManager.
        mRecyclerView.setAdapter(mAdapter);

        //LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Both handlers read mDatas by the clicked position, so they rely on mDatas being the list
        // this adapter was built over.
        mAdapter.setOnItemClickListener(new TeamMemberAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {//点击事件

                cn.talvevan.ptime.object.TeamMember teamMember = mDatas.get(position);

                final String tempMemberName = teamMember.getMemberName();
                final String tempMemberPhone = teamMember.getMemberPhone();
                final String tempMemberEmail = teamMember.getMemberEmail();
                final String tempMemberNumber = teamMember.getMemberNumber();
                final String tempMemberAddTime = teamMember.getMemberAddTime();
                //成员在Ptime中的Id
                teamMember.getTeamMemberId();
                //成员状态(0为尚未处理申请)
                int tempMemberState = teamMember.getMemberState();
                //记录成员userId
                final int tempMemberUserId = teamMember.getMemberId();

                //是否是跳转直接选择成员
                if(isDirectChoose){

                    // In pick mode the checks run in order. A pending member (state 0) is refused
                    // first. A member whose could_opera is false is refused next, unless the row
                    // is the current user's own.
                    if (tempMemberState == 0) {
                        Snackbar.make(linearLayoutAllChooseTag, "你尚未处理此用户申请请求，暂时无法选择此用户",
                                Snackbar.LENGTH_SHORT).show();
                    } else if(!teamMember.getMemberCouldOpera()&&teamMember.getMemberId()!=userId){

                        Snackbar.make(linearLayoutAllChooseTag, "公开团队中，只有团队创建人可以选择其他成员发送通知",
                                Snackbar.LENGTH_SHORT).show();
                    }else {
                        //查看是否撤回
                        //turnChosenTag = true 选中状态 , turnChosenTag = false 取消状态
                        //设置默认选中状态
                        boolean turnChosenTag = true;

                        //查看是否已有选择列表
                        if (CreateInform.chooseMemberStatic == null){
                            // The shared list is created here if it has not been set up yet.
                            CreateInform.chooseMemberStatic = new ArrayList<>();
                        }

                        //循环数据判断是否取消选择状态
                        for (int j = 0; j < CreateInform.chooseMemberStatic.size(); j++) {
                            //获取已选择成员对象
                            ChooseMemberItem chooseMemberItem = CreateInform.chooseMemberStatic.get(j);
                            //查看用户是否存在
                            if (chooseMemberItem.getMemberId() == tempMemberUserId) {
                                //查看是否是选中状态
                                if (chooseMemberItem.getMemberChosen()) {
                                    //删去相同状态并取消选择
                                    turnChosenTag = false;
                                    // Finding this member already picked turns the tap into an
                                    // unpick.
                                    CreateInform.chooseMemberStatic.remove(j);
                                }
                            }

                        }

                        //设置点击时按钮变更
                        LinearLayout tempLinearLayout = (LinearLayout)view.findViewById(R.id.member_choose_tag);
                        // These views are looked up in the tapped row, so its look changes at once
                        // without rebuilding the adapter.
                        LinearLayout tempSideTag = (LinearLayout)view.findViewById(R.id.choose_side_tag);
                        LinearLayout tempItemWhole = (LinearLayout)view.findViewById(R.id.item_whole);
                        ImageView imageViewChooseTag = (ImageView)view.findViewById(R.id.choose_pic_tag);
                        ImageView imageViewUnchooseTag = (ImageView)view.findViewById(R.id.unchoose_pic_tag);

                        // A pick adds an entry to the shared list, paints the row as chosen and
                        // raises the count; an unpick reverses each of these.
                        if (turnChosenTag) {

                            //记录已选择成员到static
                            CreateInform.chooseMemberStatic.add(new ChooseMemberItem(tempMemberUserId, tempMemberName, true));
                            //设置按钮颜色
                            tempLinearLayout.setBackgroundResource(R.drawable.radius_bg);
                            //设置右侧标记
                            tempSideTag.setVisibility(View.VISIBLE);
                            imageViewChooseTag.setVisibility(View.VISIBLE);
                            imageViewUnchooseTag.setVisibility(View.GONE);
                            tempItemWhole.setSelected(true);
                            //选择人数+1
                            chooseMemberCount++;

                            System.out.println("chosen in : " + tempMemberName);

                        } else {
                            //恢复按钮颜色
                            tempLinearLayout.setBackgroundResource(R.drawable.radius_bg_light_dark);
                            //设置右侧标记
                            tempSideTag.setVisibility(View.GONE);
                            imageViewChooseTag.setVisibility(View.GONE);
                            imageViewUnchooseTag.setVisibility(View.VISIBLE);
                            tempItemWhole.setSelected(false);
                            //选择人数-1
                            chooseMemberCount--;

                            System.out.println("chosen out : " + tempMemberName);
                        }

                        // The shared count follows the local one: starting at 2, a pick gives 3
                        // and the label shows 3.
                        memberChooseStaticCount = chooseMemberCount;
                        tvChooseMemberCount.setText(""+chooseMemberCount);

                        // The select-all mark turns on only when the count equals the number of
                        // rows, for example 5 of 5, and off otherwise.
                        if (memberChooseStaticCount == mDatas.size()){

                            isAllChoose = true;
                            linearLayoutAllChooseTag.setBackgroundResource(R.drawable.radius_bg);

                        }else{

                            isAllChoose = false;
                            linearLayoutAllChooseTag.setBackgroundResource(R.drawable.radius_bg_light_dark);

                        }

                    }

                }else{

                    // Outside pick mode a tap opens the details dialog. It is allowed for rows
                    // with could_opera true or for the user's own row.
                    if(!teamMember.getMemberCouldOpera()&&teamMember.getMemberId()!=userId){
                        Snackbar.make(linearLayoutAllChooseTag, "公开团队中，只有团队创建人可以查看其他成员详情",
                                Snackbar.LENGTH_SHORT).show();
                    }else{

                        // The dialog comes from member_info_dialog and offers call, text and
                        // add-to-contacts actions, all using the values captured from the tapped
                        // row.
                        final Dialog dialog = new Dialog(context);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tempView = inflater.inflate(R.layout.member_info_dialog, null);
                        LinearLayout lvAdd = (LinearLayout) tempView.findViewById(R.id.add_to_phone_wrap);
                        TextView tvName = (TextView) tempView.findViewById(R.id.member_info_name);
                        TextView tvNumber = (TextView) tempView.findViewById(R.id.member_info_number);
                        TextView tvPhone = (TextView) tempView.findViewById(R.id.member_info_mobile);
                        TextView tvEmail = (TextView) tempView.findViewById(R.id.member_info_email);
                        TextView tvAddTime = (TextView) tempView.findViewById(R.id.member_add_time);

                        tvName.setText(tempMemberName);
                        tvNumber.setText(tempMemberNumber);
                        tvPhone.setText(tempMemberPhone);
                        tvEmail.setText(tempMemberEmail);
                        tvAddTime.setText(tempMemberAddTime);
                        ImageView imageViewCall = (ImageView) tempView.findViewById(R.id.member_info_call);
                        ImageView imageViewText = (ImageView) tempView.findViewById(R.id.member_info_text);

                        //拨打电话
                        imageViewCall.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("此操作将会直接呼叫此用户，是否继续？");
                                builder.setTitle("操作提示");

                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inDialog, int which) {

                                        String phoneno = tempMemberPhone;
                                        // ACTION_CALL places the call directly without the dialer
                                        // screen, which is why a confirm dialog comes first.
                                        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+ phoneno));

                                        startActivity(intent);

                                    }
                                });

                                builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inDialog, int which) {

                                        inDialog.dismiss();

                                    }
                                });
                                builder.create().show();

                            }

                        });

                        //发短信
                        imageViewText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String smsBody = "";
                                // ACTION_SENDTO with an smsto URI opens a messaging app addressed
                                // to the member's phone, with an empty body.
                                Uri smsToUri = Uri.parse("smsto:" + tempMemberPhone);
                                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                                smsIntent.putExtra("sms_body", smsBody);

                                startActivity(smsIntent);
                            }

                        });

                        //添加到通讯录
                        lvAdd.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("确定要添加至通讯录吗？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inDialog, int which) {

                                        // Adds only this member as a device contact, through the
                                        // same addContext the bulk import uses.
                                        addContext(tempMemberName, tempMemberPhone, tempMemberEmail);

                                        box.hideAll();

                                        Toast.makeText(context, "添加成功...", Toast.LENGTH_SHORT).show();
                                        inDialog.dismiss();

                                    }
                                });
                                builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inDialog, int which) {
                                        inDialog.dismiss();
                                    }
                                });

                                builder.create().show();

                            }

                        });

                        Window dialogWindow = dialog.getWindow();
                        // requestWindowFeature has to come before setContentView, or Android
                        // throws, so the title bar is removed first.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(tempView);
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                        // Centers the dialog on screen.
                        dialogWindow.setGravity(Gravity.CENTER);
                        dialogWindow.setAttributes(lp);
                        dialog.show();

                    }

                }






            }

            @Override
            public void onItemLongClick(View view, int position) {//长按事件

                // A long press acts only for the team leader, and never on the leader's own row.
                if(tempTeamLeaderId == userId) {

                    cn.talvevan.ptime.object.TeamMember tempMember = mDatas.get(position);
                    //成员在Ptime中的Id
                    tempMember.getTeamMemberId();
                    final int targetMemberUserId = tempMember.getMemberId();

                    if (targetMemberUserId!= userId){

                        //获取成员姓名
                        final String targetName = tempMember.getMemberName();

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TeamMember.this);
                        // From API 12 up the dialog uses the app's BaseDialogStyle theme; older
                        // versions keep the default look.
                        if(Build.VERSION.SDK_INT > 11) {
                            builder = new android.app.AlertDialog.Builder(TeamMember.this, R.style.BaseDialogStyle);
                        }
                        builder.setMessage("确认删除" + targetName + "吗?");
                        builder.setTitle("操作提醒");
                        builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                AsyncHttpClient clientDeleteMember = new AsyncHttpClient();
                                // A DELETE on the team's member path, with the acting user's id as
                                // a query parameter. It sends the same clientdate and ptimeauth
                                // headers as getTeamMember.
                                String urlDeleteMember = "https://api.teamhub.example/api/team/"
                                        + tempTeamId + "/user/" + targetMemberUserId + "?user_id=" + userId;

                                long secends = System.currentTimeMillis() /1000;
                                clientDeleteMember.addHeader("clientdate", "" + String.valueOf(secends));
                                clientDeleteMember.addHeader("ptimeauth", NewMainActivity.userToken);
                                clientDeleteMember.delete(context, urlDeleteMember, new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int i, Header[] headers, byte[] bytes) {

                                        if (i == 200 || i == 201) {

                                            String getDeleteResult = new String(bytes);

                                            try {

                                                JSONObject jsonObject = new JSONObject(getDeleteResult);

                                                boolean isError = jsonObject.getBoolean("error");
                                                if (!isError) {
                                                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();

                                                    //移除已删除的成员并重新获取列表
                                                    mDatas.remove(position);
                                                    // The row is removed locally at the position
                                                    // captured on long press, so the list updates at
                                                    // once. The fetch that follows then replaces mDatas
                                                    // with the server's list.
                                                    setAdapter();
                                                    getTeamMember();

                                                } else {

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

                                        // Same 401 handling as getTeamMember: control passes to
                                        // Constant.intoLogin and this page closes.
                                        if (i == 401){
                                            Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();

                                            //清理用户Token和本地存储
                                            Constant.intoLogin(context);
                                            finish();
                                        }else{

                                            Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });
                            }

                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }






            }
        });
    }

    /**
     * Makes sure the shared pick list exists. The select-all mark is turned on when the list holds
     * as many items as there are rows, for example 4 picks with 4 rows; it is never turned off
     * here.
     */
    @Override
    public void onResume(){

        //全局已选项数组实例化
        if (CreateInform.chooseMemberStatic == null){

            CreateInform.chooseMemberStatic = new ArrayList<>();
        }

        if (CreateInform.chooseMemberStatic != null && CreateInform.chooseMemberStatic.size() > 0){

            if (CreateInform.chooseMemberStatic.size() == mDatas.size()){
                isAllChoose = true;
                linearLayoutAllChooseTag.setBackgroundResource(R.drawable.radius_bg);
            }
        }

        super.onResume();
        // Shake-to-feedback is registered while the page is visible and unregistered in onPause;
        // 1200 is passed to the library as its shaking threshold.
        PgyFeedbackShakeManager.register(TeamMember.this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);

    }

    @Override
    public void onPause(){
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public void onDestroy(){

        super.onDestroy();

        // Leaves the adapter's choose flag off when the page goes away.
        mAdapter.isChoose = false;

    }

    //显示选项界面
    public void setClickDotShow(){

        linearLayoutChooseWrap.setVisibility(View.VISIBLE);
        linearLayoutAllChooseWrap.setVisibility(View.VISIBLE);
    }

    //关闭选项界面
    public void setClickDotHide(){

        linearLayoutChooseWrap.setVisibility(View.GONE);
        linearLayoutAllChooseWrap.setVisibility(View.GONE);
    }

    //添加至通讯录
    public void addContext(String userName,String userPhone,String userEmail){
        //实例化uri[固定值]
        Uri uri = Uri.parse("content://com.android.contacts/raw_contacts");
        //执行插入
        ContentResolver resolver = getContentResolver();
        // Creates one raw contact, then inserts three data rows linked to its id: the name, a
        // mobile phone and an email. The same ContentValues object is reused, and clear between
        // inserts keeps columns from one row out of the next.
        ContentValues values = new ContentValues();
        // Inserting empty values into raw_contacts creates a new raw contact. parseId reads its
        // row id from the last segment of the returned URI, so a URI ending in /raw_contacts/57
        // gives 57.
        long id = ContentUris.parseId(resolver.insert(uri, values));
        //获取data表的URI;
        uri = Uri.parse("content://com.android.contacts/data");
        // The values are still empty after the raw-contact insert, so this name row holds only
        // these three columns; data2 is the given-name column.
        values.put("raw_contact_id", id);
        values.put("mimetype", "vnd.android.cursor.item/name");
        values.put("data2", userName);//联系人名字
        resolver.insert(uri, values);
        values.clear();
        values.put("raw_contact_id", id);
        values.put("mimetype", "vnd.android.cursor.item/phone_v2");
        // For phone rows data2 is the number type, where "2" is mobile, and data1 holds the
        // number.
        values.put("data2", "2");
        values.put("data1", userPhone);
        resolver.insert(uri, values);
        values.clear();
        values.put("raw_contact_id", id);
        values.put("mimetype", "vnd.android.cursor.item/email_v2");
        // For email rows data2 is the address type, where "2" is work, and data1 holds the
        // address.
        values.put("data2", "2");
        values.put("data1", userEmail);
        resolver.insert(uri, values);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        getMenuInflater().inflate(R.menu.menu_team_member, menu);
        //判断当前是否选择成员状态
        //选择状态下去除头部菜单
        MenuItem menuItem = menu.findItem(R.id.team_member_add_context_all);
        if (isDirectChoose) {
            menuItem.setVisible(false);
        }else{
            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (item.getItemId()){

            // Choose mode is cleared on the adapter before the page closes.
            case android.R.id.home://组页返回

                mAdapter.isChoose = false;

                finish();

                break;

            /***
             * 添加所有用户到通讯录
             */
            case R.id.team_member_add_context_all:

                // Turns on contact-import mode. setAdapter shows the choose marks and the pick
                // bar, and the confirm button then adds contacts.
                isAddContext = true;
                setAdapter();

                break;

            /***
             * 邀请成员
             */

            case R.id.add_by_invite:

                // Opens InviteMethod with this team's id, name and leader id.
                Intent addIntent = new Intent(context,InviteMethod.class);
                addIntent.putExtra("team_id",tempTeamId);
                addIntent.putExtra("team_name", tempTeamName);
                addIntent.putExtra("team_leader_id",tempTeamLeaderId);

                startActivity(addIntent);

                break;

            default:

                break;

        }

        if (id == R.id.action_settings) {

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
