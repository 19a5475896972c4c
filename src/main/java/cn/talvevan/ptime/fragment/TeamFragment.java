package cn.talvevan.ptime.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.SimpleAdapter;
import cn.talvevan.ptime.db.TeamDao;
import cn.talvevan.ptime.easemob.EaseChatActivity;
import cn.talvevan.ptime.object.Team;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageTeam.TeamDetail;
import cn.talvevan.ptime.pageTeam.TeamSearch;
import cn.talvevan.ptime.tools.CommonTools;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamFragment extends Fragment {

    public static boolean setResumeRefresh = false;
    public static boolean setResumeNotDetailRefresh = false;
    public static boolean isEditTeamInfoBack = false;
    public static int intoEditTeamPosition = 0;
    public static int intoEditTeamId = 0;
    // 0 - 所有，1 - 创建的，2 - 加入的
    public static int showTeamType = 0;

    private View viewRoot;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<Team> mDatas;
    private ArrayList<Team> mDatasOwn;
    private ArrayList<Team> mDatasJoin;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private SimpleAdapter mAdapter;
    private TeamDao teamDao;

    private MenuItem menuItemAllTeam;
    private MenuItem menuItemCreateTeam;
    private MenuItem menuItemJoinTeam;
    private MenuItem menuItemNetWork;

    private FloatingActionButton actionB;
    private FloatingActionButton actionA;
    private FloatingActionsMenu floatingActionsMenu;
    private LinearLayout linearLayoutButtonMenuWrap;
    private Dialog dialog;

    private int currentPageIndex = 1;
    private String debugGroupId;
    private String debugGroupName;

    private NewMsgReceiver newMsgReceiver;
    private MyConnectionListener myConnectionListener;
    public boolean isConnectedToChatRoom = false;

    private SharedPreferences sharedPreferencesPageData;
    private SharedPreferences.Editor editorPageData;


    private boolean actionMenuState = true;

    OnTeamRecyclerScroll onTeamRecyclerScrollListener;

    private HashMap<String, Integer> hashMapUnReadMsg = new HashMap<>();

    private int colorTransparent;
    private int colorTransparentHalf;

    private boolean isInHttp = false;
    private boolean needCheckState;


    private Handler mTeamHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 更新UI界面
                    if(mDatas.size() == 0) {
                        setLocalData();
                    }else{
                        showTeamType = 0;
                        setAdapter();
                    }
                    if(CommonTools.isNetWorkConnected(getActivity())) {
                        getTeamRequest();
                    }
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    private Runnable updateTeamThread = new Runnable() {
        @Override
        public void run() {
            try {
                mDatas = teamDao.getAllTeamInfo(getActivity(), false, MainActivity.userId);

                // 读取完成后，通知主线程更新UI
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                msg.setData(bundle);
                mTeamHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            if (i == 200 || i == 201) {
                String result = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean errorCheck = jsonObject.getBoolean("error");
                    if(errorCheck){
                        dialog.dismiss();
                        Snackbar.make(linearLayoutButtonMenuWrap, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                    }else{
                        dialog.dismiss();
                        swipeRefreshLayout.setRefreshing(true);
                        getTeamRequest();
                    }

                } catch (Exception e) {
                    dialog.dismiss();
                    Snackbar.make(linearLayoutButtonMenuWrap, "操作失败，请重试", Snackbar.LENGTH_SHORT).show();
                }
            }else{
                dialog.dismiss();
                Snackbar.make(linearLayoutButtonMenuWrap, "操作失败去，请重试", Snackbar.LENGTH_SHORT).show();
            }
            isInHttp = false;
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            if (getActivity() == null) {
                return;
            }
            if (i == 401) {
                // 登陆过期重新登陆
                Constant.intoLogin(getActivity());
            }else{
                isInHttp = false;
                Snackbar.make(linearLayoutButtonMenuWrap, "网络请求失败", Snackbar.LENGTH_SHORT).show();
            }
        }
    };



    public TeamFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onTeamRecyclerScrollListener = (OnTeamRecyclerScroll) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_team, container, false);
        viewRoot = view;

        // 设置开启fragment工具栏
        setHasOptionsMenu(true);

        // 初始化数据库
        teamDao = TeamDao.getInstance(getActivity());

        sharedPreferencesPageData = getActivity().getSharedPreferences("page_data", Context.MODE_PRIVATE);
        editorPageData = sharedPreferencesPageData.edit();

        // 连接监听
        if (myConnectionListener == null) {
            myConnectionListener = new MyConnectionListener();
            EMChatManager.getInstance().addConnectionListener(myConnectionListener);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(menuItemAllTeam!=null && menuItemJoinTeam!=null && menuItemCreateTeam!=null) {
                    menuItemAllTeam.setChecked(true);
                    menuItemCreateTeam.setChecked(false);
                    menuItemJoinTeam.setChecked(false);
                }
                getTeamRequest();
            }
        });
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        mDatas = new ArrayList<Team>();
        mDatasOwn = new ArrayList<Team>();
        mDatasJoin = new ArrayList<Team>();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.team_recyclerview);

        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mAdapter = new SimpleAdapter(getActivity(), mDatas, mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);

        updateTeamThread.run();

        colorTransparent = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);

        linearLayoutButtonMenuWrap = (LinearLayout) view.findViewById(R.id.fragment_team_button_menu_wrap);
        floatingActionsMenu = (FloatingActionsMenu) view.findViewById(R.id.multiple_actions);

        floatingActionsMenu.setVisibility(View.GONE);
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparent);

            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                onTeamRecyclerScrollListener.OnTeamRecyclerScroll(dy);

            }
        });


        dialog = new Dialog(getActivity());

        // 注册新消息监听
        if (newMsgReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NEW_EASEMOB_MSG");
            newMsgReceiver = new NewMsgReceiver();
            getActivity().registerReceiver(newMsgReceiver, intentFilter);
        }

        return view;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideActionMenu(){
        actionMenuState = false;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 400);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(200).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                floatingActionsMenu.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showActionMenu(){
        actionMenuState = true;

        ValueAnimator animator = ValueAnimator.ofFloat(400, 0);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                floatingActionsMenu.setTranslationY((Float) animation.getAnimatedValue());
            }
        });
    }



    public void setAdapter(){
        mAdapter = new SimpleAdapter(getActivity(), mDatas, mRecyclerView);

        if(showTeamType==1){
            mAdapter = new SimpleAdapter(getActivity(), mDatasOwn, mRecyclerView);
        }else if(showTeamType==2){
            mAdapter = new SimpleAdapter(getActivity(), mDatasJoin, mRecyclerView);
        }



        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new SimpleAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (!floatingActionsMenu.isExpanded()) {

                    Team tempTeam = mDatas.get(position);
                    if(showTeamType==1){
                        tempTeam = mDatasOwn.get(position);
                    }else if(showTeamType==2){
                        tempTeam = mDatasJoin.get(position);
                    }

                    // 设置点击存值
                    intoEditTeamPosition = position;
                    intoEditTeamId = tempTeam.getTeamId();

                    switch (mAdapter.clickType) {
                        case "teamIcon":
                            Intent teamDetailIntent = new Intent(getActivity(), TeamDetail.class);
                            teamDetailIntent.putExtra("team_id", tempTeam.getTeamId());
                            teamDetailIntent.putExtra("team_ease_id", tempTeam.getTeamEaseId());
                            teamDetailIntent.putExtra("team_icon", tempTeam.getTeamIconUrl());
                            teamDetailIntent.putExtra("team_name", tempTeam.getTeamName());
                            teamDetailIntent.putExtra("team_leader_id", tempTeam.getLeaderId());
                            teamDetailIntent.putExtra("team_leader_name", tempTeam.getLeaderName());
                            teamDetailIntent.putExtra("team_content", tempTeam.getTeamContent());
                            teamDetailIntent.putExtra("team_create_time", tempTeam.getCreateTime());
                            teamDetailIntent.putExtra("team_asset_id", tempTeam.getAssetId());
                            teamDetailIntent.putExtra("team_is_verified", tempTeam.getIsVerified());
                            teamDetailIntent.putExtra("team_is_public", tempTeam.getIsPublic() == true ? 1 : 0);
                            startActivity(teamDetailIntent);
                            break;

                        case "teamName":
                            Intent teamNameIntent = new Intent(getActivity(), TeamDetail.class);
                            teamNameIntent.putExtra("team_id", tempTeam.getTeamId());
                            teamNameIntent.putExtra("team_ease_id", tempTeam.getTeamEaseId());
                            teamNameIntent.putExtra("team_icon", tempTeam.getTeamIconUrl());
                            teamNameIntent.putExtra("team_name", tempTeam.getTeamName());
                            teamNameIntent.putExtra("team_leader_id", tempTeam.getLeaderId());
                            teamNameIntent.putExtra("team_leader_name", tempTeam.getLeaderName());
                            teamNameIntent.putExtra("team_content", tempTeam.getTeamContent());
                            teamNameIntent.putExtra("team_create_time", tempTeam.getCreateTime());
                            teamNameIntent.putExtra("team_asset_id", tempTeam.getAssetId());
                            teamNameIntent.putExtra("team_is_verified", tempTeam.getIsVerified());
                            teamNameIntent.putExtra("team_is_public", tempTeam.getIsPublic() == true ? 1 : 0);
                            startActivity(teamNameIntent);
                            break;

                        case "teamContent":
                            Intent teamContentIntent = new Intent(getActivity(), TeamDetail.class);
                            teamContentIntent.putExtra("team_id", tempTeam.getTeamId());
                            teamContentIntent.putExtra("team_ease_id", tempTeam.getTeamEaseId());
                            teamContentIntent.putExtra("team_icon", tempTeam.getTeamIconUrl());
                            teamContentIntent.putExtra("team_name", tempTeam.getTeamName());
                            teamContentIntent.putExtra("team_leader_id", tempTeam.getLeaderId());
                            teamContentIntent.putExtra("team_leader_name", tempTeam.getLeaderName());
                            teamContentIntent.putExtra("team_content", tempTeam.getTeamContent());
                            teamContentIntent.putExtra("team_create_time", tempTeam.getCreateTime());
                            teamContentIntent.putExtra("team_asset_id", tempTeam.getAssetId());
                            teamContentIntent.putExtra("team_is_verified", tempTeam.getIsVerified());
                            teamContentIntent.putExtra("team_is_public", tempTeam.getIsPublic() == true ? 1 : 0);
                            startActivity(teamContentIntent);
                            break;

                        case "teamLeftBtn":
                            Intent chatIntent = new Intent(getActivity(), EaseChatActivity.class);
                            chatIntent.putExtra("chat_type", "group");
                            chatIntent.putExtra("chat_id", tempTeam.getTeamEaseId());
                            chatIntent.putExtra("chat_name", tempTeam.getTeamName());
                            chatIntent.putExtra("leader_id", tempTeam.getLeaderId());
                            startActivity(chatIntent);
                            break;

                        case "teamRightBtn":
                            int teamId = tempTeam.getTeamId();
                            String teamName = tempTeam.getTeamName();

                            Intent teamRightBtnIntent = new Intent(getActivity(), CreateInform.class);
                            teamRightBtnIntent.putExtra("direct_team_create", true);
                            teamRightBtnIntent.putExtra("direct_team_id", teamId);
                            teamRightBtnIntent.putExtra("direct_team_name", teamName);
                            teamRightBtnIntent.putExtra("direct_team_asset_id", tempTeam.getAssetId());
                            startActivity(teamRightBtnIntent);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                dialog = new Dialog(getActivity());

                Team teamClick = null;
                switch (showTeamType){
                    case 0:
                        teamClick = mDatas.get(position);
                        break;
                    case 1:
                        teamClick = mDatasOwn.get(position);
                        break;
                    case 2:
                        teamClick = mDatasJoin.get(position);
                        break;
                }

                final int teamClickId = teamClick.getTeamId();


                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tempView = inflater.inflate(R.layout.dialog_team_stick, null);
                SwitchCompat stickSwitch = (SwitchCompat) tempView.findViewById(R.id.stick_switch);

                Window dialogWindow = dialog.getWindow();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(tempView);

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(lp);
                dialog.show();

                stickSwitch.setChecked((teamClick.getIsStick() ==1) ? true : false);

                stickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        needCheckState = isChecked;

                        if(!isInHttp) {
                            isInHttp = true;
                            AsyncHttpClient clientSwitchStick = new AsyncHttpClient();
                            String urlSwitchStick = "https://api.app.example/api/user/" + MainActivity.userId + "/team/" + teamClickId + "/stick";
                            RequestParams paramsSwitchStick = new RequestParams();

                            long secends = System.currentTimeMillis() / 1000;
                            clientSwitchStick.addHeader("clientdate", "" + String.valueOf(secends));
                            clientSwitchStick.addHeader("ptimeauth", MainActivity.userToken);
                            if (isChecked) {
                                clientSwitchStick.post(urlSwitchStick, paramsSwitchStick, asyncHttpResponseHandler);
                            } else {
                                clientSwitchStick.delete(urlSwitchStick, asyncHttpResponseHandler);
                            }
                        }
                    }
                });
            }
        });
    }

    public void getTeamRequest(){
        AsyncHttpClient clientGetTeam = new AsyncHttpClient();
        clientGetTeam.setUserAgent("PTime.AndroidApi");
        String urlGetTeam = "https://api.app.example/api/user/" + MainActivity.userId + "/team";
        RequestParams paramsGetTeam = new RequestParams();

        paramsGetTeam.put("user_id", MainActivity.userId);
        paramsGetTeam.put("page", currentPageIndex);

        long secends = System.currentTimeMillis() / 1000;
        clientGetTeam.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetTeam.addHeader("ptimeauth", MainActivity.userToken);
        clientGetTeam.get(urlGetTeam, paramsGetTeam, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (i == 200 || i == 201) {
                    String userTeamResults = new String(bytes);
                    editorPageData.putString("team_list", userTeamResults);
                    editorPageData.commit();

                    try{
                        mDatas.clear();
                        mDatasJoin.clear();
                        mDatasOwn.clear();
                        JSONObject jsonObject = new JSONObject(userTeamResults);
                        boolean isError = jsonObject.getBoolean("error");

                        if(isError){
                            swipeRefreshLayout.setRefreshing(false);
                            Snackbar.make(linearLayoutButtonMenuWrap, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                        }else {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for(int j=0; j<jsonArray.length(); j++){
                                JSONObject tempTeamObject = jsonArray.getJSONObject(j);
                                int tempLeaderId = (tempTeamObject.isNull("leader_id")) ? 0 : tempTeamObject.getInt("leader_id");

                                Team tempTeam = new Team(
                                        (tempTeamObject.isNull("id")) ? 0 : tempTeamObject.getInt("id"),
                                        (tempTeamObject.isNull("easemob_id")) ? "114355374424850960" : tempTeamObject.getString("easemob_id"),
                                        tempLeaderId,
                                        1,
                                        (tempTeamObject.isNull("leader_name")) ? "" : tempTeamObject.getString("leader_name"),
                                        (tempTeamObject.isNull("name")) ? "" : tempTeamObject.getString("name"),
                                        (tempTeamObject.isNull("description")) ? "" : tempTeamObject.getString("description"),
                                        (tempTeamObject.isNull("icon")) ? "" : tempTeamObject.getString("icon"),
                                        (tempTeamObject.isNull("set_id")) ? 0 : tempTeamObject.getInt("set_id"),
                                        (tempTeamObject.isNull("join_time")) ? "" : tempTeamObject.getString("join_time"),
                                        (tempTeamObject.isNull("is_leader")) ? false : tempTeamObject.getBoolean("is_leader"),
                                        (tempTeamObject.getInt("is_public") == 1) ? true : false,
                                        (tempTeamObject.isNull("created_at")) ? "" : tempTeamObject.getString("created_at"),
                                        0,
                                        (tempTeamObject.isNull("is_verified")) ? 0 : tempTeamObject.getInt("is_verified"),
                                        (tempTeamObject.isNull("is_stick")) ? 0 : tempTeamObject.getInt("is_stick")
                                );

                                mDatas.add(tempTeam);
                                if(tempLeaderId == MainActivity.userId){
                                    mDatasOwn.add(tempTeam);
                                }else{
                                    mDatasJoin.add(tempTeam);
                                }
                            }

                            showTeamType = 0;
                            setAdapter();
                            swipeRefreshLayout.setRefreshing(false);
                            teamDao.checkTeamInfo(getActivity(), mDatas);

                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        Snackbar.make(linearLayoutButtonMenuWrap, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                    }

                }else{
                    swipeRefreshLayout.setRefreshing(false);
                    Snackbar.make(linearLayoutButtonMenuWrap, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if(i == 401 && getActivity() != null){
                    Constant.intoLogin(getActivity());
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }



    public void setLocalData(){
        String localData = sharedPreferencesPageData.getString("team_list", "");
        if(localData.length()>0){
            try{
                mDatas.clear();
                mDatasJoin.clear();
                mDatasOwn.clear();
                JSONObject jsonObject = new JSONObject(localData);
                boolean isError = jsonObject.getBoolean("error");

                if(!isError){
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for(int j=0; j<jsonArray.length(); j++){
                        JSONObject tempTeamObject = jsonArray.getJSONObject(j);
                        int tempLeaderId = (tempTeamObject.isNull("leader_id")) ? 0 : tempTeamObject.getInt("leader_id");

                        Team tempTeam = new Team(
                                (tempTeamObject.isNull("id")) ? 0 : tempTeamObject.getInt("id"),
                                (tempTeamObject.isNull("easemob_id")) ? "114355374424850960" : tempTeamObject.getString("easemob_id"),
                                tempLeaderId,
                                1,
                                (tempTeamObject.isNull("leader_name")) ? "" : tempTeamObject.getString("leader_name"),
                                (tempTeamObject.isNull("name")) ? "" : tempTeamObject.getString("name"),
                                (tempTeamObject.isNull("description")) ? "" : tempTeamObject.getString("description"),
                                (tempTeamObject.isNull("icon")) ? "" : tempTeamObject.getString("icon"),
                                (tempTeamObject.isNull("set_id")) ? 0 : tempTeamObject.getInt("set_id"),
                                (tempTeamObject.isNull("join_time")) ? "" : tempTeamObject.getString("join_time"),
                                (tempTeamObject.isNull("is_leader")) ? false : tempTeamObject.getBoolean("is_leader"),
                                (tempTeamObject.getInt("is_public") == 1) ? true : false,
                                (tempTeamObject.isNull("created_at")) ? "" : tempTeamObject.getString("created_at"),
                                0,
                                (tempTeamObject.isNull("is_verified")) ? 0 : tempTeamObject.getInt("is_verified"),
                                (tempTeamObject.isNull("is_stick")) ? 0 : tempTeamObject.getInt("is_stick")
                        );

                        mDatas.add(tempTeam);
                        if(tempLeaderId == MainActivity.userId){
                            mDatasOwn.add(tempTeam);
                        }else{
                            mDatasJoin.add(tempTeam);
                        }
                    }

                    showTeamType = 0;
                    setAdapter();
                    swipeRefreshLayout.setRefreshing(false);
                    teamDao.checkTeamInfo(getActivity(), mDatas);

                }else{
                    swipeRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e){
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }



    public void setCollapse(){
        if(floatingActionsMenu!=null){
            floatingActionsMenu.collapse();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        setCollapse();
    }

    @Override
    public void onResume() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMGroupManager.getInstance().getGroupsFromServer();
                } catch (EaseMobException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        if(actionMenuState){
            showActionMenu();
        }else{
            hideActionMenu();
        }

        if(setResumeRefresh){
            getTeamRequest();
            setResumeRefresh = false;
        }

        if(setResumeNotDetailRefresh){
            getTeamRequest();
            setResumeNotDetailRefresh = false;
        }

        if(isEditTeamInfoBack){
            Team editedTeam = teamDao.getTeamInfo(getActivity(), intoEditTeamId);
            replaceTeamById(mDatas, editedTeam);
            replaceTeamById(mDatasOwn, editedTeam);
            replaceTeamById(mDatasJoin, editedTeam);
            mAdapter.notifyItemChanged(intoEditTeamPosition);
            isEditTeamInfoBack = false;
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(newMsgReceiver);
        EMChatManager.getInstance().removeConnectionListener(myConnectionListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_team, menu);

        // 根据网络信号设置网络图标显示
        menuItemNetWork = menu.findItem(R.id.action_team_network);
        menuItemNetWork.setVisible(!MainActivity.netWorkSignal);

        super.onCreateOptionsMenu(menu, inflater);

        menuItemAllTeam = menu.findItem(R.id.menu_team_all);
        menuItemCreateTeam = menu.findItem(R.id.menu_team_create);
        menuItemJoinTeam = menu.findItem(R.id.menu_team_join);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_team_network:
                CommonTools.intoSetNetwork(getActivity());
                break;
            case R.id.menu_team_search:
                Intent searchIntent = new Intent(getActivity(), TeamSearch.class);
                startActivity(searchIntent);
                break;


            case R.id.menu_team_all:
                setCheckBoxFalse();

                menuItemAllTeam.setChecked(true);
                showTeamType = 0;
                setAdapter();
                break;

            case R.id.menu_team_create:
                setCheckBoxFalse();
                menuItemCreateTeam.setChecked(true);
                showTeamType = 1;
                setAdapter();
                break;

            case R.id.menu_team_join:
                setCheckBoxFalse();

                menuItemJoinTeam.setChecked(true);
                showTeamType = 2;
                setAdapter();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    private void replaceTeamById(ArrayList<Team> list, Team team){
        for(int k=0; k<list.size(); k++){
            if(list.get(k).getTeamId() == intoEditTeamId){
                list.set(k, team);
                break;
            }
        }
    }

    public void setCheckBoxFalse(){
        menuItemAllTeam.setChecked(false);
        menuItemCreateTeam.setChecked(false);
        menuItemJoinTeam.setChecked(false);
    }



    public void changeNetworkIconState() {
        if (menuItemNetWork != null) {
            menuItemNetWork.setVisible(!MainActivity.netWorkSignal);
        }
    }

    private class NewMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("NEW_EASEMOB_MSG")) {
                String type = intent.getStringExtra("type");

                if (type.equals("new")) {
                    String groupId = intent.getStringExtra("group_id");
                    if (groupId.length() > 0) {
                        nofityItemByEaseMobMsg(groupId, 1);
                    }
                } else if (type.equals("off")) {
                    String[] strings = intent.getStringArrayExtra("groups_id");
                    if (strings != null && strings.length != 0) {
                        for (int k = 0; k < strings.length; k++) {
                            nofityItemByEaseMobMsg(strings[k], 1);
                        }
                    }
                } else if (type.equals("done")) {
                    String groupId = intent.getStringExtra("group_id");
                    if (groupId.length() > 0) {
                        nofityItemByEaseMobMsg(groupId, 0);
                    }
                }
            }
        }


        // 根据msgCount刷新单个Item
        public void nofityItemByEaseMobMsg(String groupId, int notifyCount) {
            Team teamTemp;
            switch (showTeamType){
                case 0:
                    for(int i=0; i< mDatas.size(); i++){
                        teamTemp = mDatas.get(i);
                        if(teamTemp.getTeamEaseId().equals(groupId)){
                            mDatas.get(i).setMsgCount(notifyCount);
                            mAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                    break;
                case 1:
                    for(int i=0; i< mDatasOwn.size(); i++){
                        teamTemp = mDatasOwn.get(i);
                        if(teamTemp.getTeamEaseId().equals(groupId)){
                            mDatasOwn.get(i).setMsgCount(notifyCount);
                            mAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                    break;

                case 2:
                    for(int i=0; i< mDatasJoin.size(); i++){
                        teamTemp = mDatasJoin.get(i);
                        if(teamTemp.getTeamEaseId().equals(groupId)){
                            mDatasJoin.get(i).setMsgCount(notifyCount);
                            mAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                    break;
            }
        }
    }


    // 实现ConnectionListener接口
    private class MyConnectionListener implements EMConnectionListener {
        @Override
        public void onConnected() {
            isConnectedToChatRoom = true;
        }

        @Override
        public void onDisconnected(final int error) {
            new Thread(new Runnable() {
                public void run() {
                    if (error == -1023) {
                        // 显示帐号已经被移除
                        System.out.println("显示帐号已经被移除");
                    } else if (error == -1014) {
                        // 显示帐号在其他设备登录
                        System.out.println("显示帐号在其他设备登录");
                    } else {
                        if (NetUtils.hasNetwork(getActivity())) {
                            //连接不到聊天服务器
                            System.out.println("连接不到聊天服务器");
                        } else {
                            //当前网络不可用，请检查网络设置
                            System.out.println("当前网络不可用，请检查网络设置");
                        }
                    }
                }
            }).start();
        }
    }


    public interface OnTeamRecyclerScroll {
        void OnTeamRecyclerScroll(int scrollY);
    }


}
