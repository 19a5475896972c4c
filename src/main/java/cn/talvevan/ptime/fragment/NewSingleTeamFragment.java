/*
 * Shows the signed-in user's teams in a pull-to-refresh list, and keeps the last good server reply
 * in private preferences so the list can be drawn before the network answers. analyData is the
 * hub: onCreateView feeds it the cached reply, getTeamList feeds it each fresh reply, and it
 * either parses the JSON into one full list plus own and joined sublists, or swaps the shown list
 * to one of those sublists. After each parse the shown list mDatasTarget is the same object as
 * mDatas, and every list it shows ends with a blank placeholder Team. A long press opens a dialog
 * whose switch pins or unpins a team on the server through the shared asyncHttpResponseHandler,
 * which reloads the list on success.
 */
package cn.talvevan.ptime.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.SimpleAdapter;
import cn.talvevan.ptime.object.Team;
import cn.talvevan.ptime.pageTeam.TeamDetail;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewSingleTeamFragment extends Fragment {

    /**
     * When a reply arrives, getTeamList passes the current value as firstSet, which picks between
     * building a new adapter in setAdapter and notifying the existing one.
     */
    private boolean isFirstIn = true;
    /**
     * Full list from the last successful parse; every parsed team lands here as well as in one of
     * the two sublists below.
     */
    private ArrayList<Team> mDatas;
    /**
     * List the adapter shows; after a parse it is the very same object as mDatas, not a copy.
     */
    private ArrayList<Team> mDatasTarget;
    /**
     * Teams whose leader_id differs from the signed-in user id, including teams with a null
     * leader.
     */
    private ArrayList<Team> mDatasJoin;
    /**
     * Teams whose leader_id equals the signed-in user id.
     */
    private ArrayList<Team> mDatasOwn;
    private SimpleAdapter simpleAdapter;
    /**
     * Static copy of the last string handed to analyData, whatever its type, so it can be read
     * without an instance.
     */
    public static String teamList = "";
    /**
     * Last reply that parsed with error false, also saved under team_list; type 0 compares against
     * it to skip rebuilds and type 1 reparses it.
     */
    private String preResult;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeLayout;
    private View view;
    /**
     * Page number sent with each list request; it stays 1 in this class.
     */
    private int currentPageIndex = 1;
    private SharedPreferences sharedPreferencesSingleTeam;
    private SharedPreferences.Editor editorSingleTeam;
    /**
     * Static, so any class can set it; the next onResume reloads the list and clears it.
     */
    public static boolean backSetRefresh = false;
    public static String backRefreshTeamName = "";
    private Dialog dialog;
    /**
     * True while a pin request is in flight, so further switch flips send nothing until the
     * handler clears it.
     */
    private boolean isInHttp = false;
    private boolean needCheckState = false;
    private NewMainActivity newMainActivityParent;
    private NewMessageFragment newMessageFragment;
    /**
     * Set by pull-to-refresh so that even an unchanged reply is reparsed; cleared only after a
     * parse succeeds.
     */
    private boolean isInSwipe = false;

    /**
     * Builds the views and wires scrolling, item clicks and pull-to-refresh, then draws from the
     * cached reply before any request is made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_single_team, container, false);
        newMainActivityParent = (NewMainActivity) getActivity();
        // The parent fragment must be a NewMessageFragment, or the cast throws ClassCastException;
        // its hideToolBox and resetTeamState are called from the scroll, click and parse paths.
        newMessageFragment = (NewMessageFragment) this.getParentFragment();
        // The preference file single_team holds the last good reply under the key team_list.
        sharedPreferencesSingleTeam = getActivity().getSharedPreferences("single_team", Activity.MODE_PRIVATE);
        editorSingleTeam = sharedPreferencesSingleTeam.edit();
        dialog = new Dialog(getActivity());
        mDatasTarget = new ArrayList<>();
        mDatas = new ArrayList<>();
        mDatasJoin = new ArrayList<>();
        mDatasOwn = new ArrayList<>();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.lv_message);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemViewCacheSize(10);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll reports its vertical delta to the activity, and any nonzero
                // movement in either direction also hides the parent's tool box.
                newMainActivityParent.checkTab(dy);
                if (Math.abs(dy) > 0)
                    newMessageFragment.hideToolBox();
            }
        });
        // Makes the shown list the full list itself, so a later clear or add on either one changes
        // both; the first adapter is built over this object.
        mDatasTarget = mDatas;
        simpleAdapter = new SimpleAdapter(getActivity(), mDatasTarget, mRecyclerView);
        mRecyclerView.setAdapter(simpleAdapter);
        simpleAdapter.setOnItemClickListener(new SimpleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                newMessageFragment.hideToolBox();
                // position indexes mDatasTarget, so the trailing placeholder can be clicked too
                // and gives a Team with a zero id and empty strings.
                Team tempTeam = mDatasTarget.get(position);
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
                // The public flag travels as the int 1 or 0, not as a boolean.
                teamDetailIntent.putExtra("team_is_public", tempTeam.getIsPublic() ? 1 : 0);
                getActivity().startActivity(teamDetailIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A new dialog on each press, kept in the field so the shared response handler can
                // dismiss it later.
                dialog = new Dialog(getActivity());
                final Team teamClick = mDatasTarget.get(position);
                final int teamClickId = teamClick.getTeamId();
                LayoutInflater viewLayout = (LayoutInflater) getActivity().getSystemService("layout_inflater");
                View tempView = viewLayout.inflate(R.layout.dialog_team_stick, null);
                SwitchCompat stickSwitch = (SwitchCompat) tempView.findViewById(R.id.stick_switch);
                Window dialogWindow = dialog.getWindow();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(tempView);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(lp);
                dialog.show();
                // The initial state is set before the listener is attached, so showing the dialog
                // sends no request.
                stickSwitch.setChecked(teamClick.getIsStick() == 1);
                stickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        needCheckState = isChecked;
                        // Only one pin request at a time: a flip made while isInHttp is true still
                        // moves the switch but sends nothing.
                        if (!isInHttp) {
                            isInHttp = true;
                            AsyncHttpClient clientSwitchStick = new AsyncHttpClient();
                            String urlSwitchStick = "https://api.teamapp.example/api/user/" + NewMainActivity.userId + "/team/" + teamClickId + "/stick";
                            RequestParams paramsSwitchStick = new RequestParams();
                            // Whole seconds since the epoch, for example 5999 ms gives 5, sent as
                            // clientdate next to the user token.
                            long secends = System.currentTimeMillis() / 1000;
                            clientSwitchStick.addHeader("clientdate", "" + String.valueOf(secends));
                            clientSwitchStick.addHeader("ptimeauth", NewMainActivity.userToken);
                            // Switching on sends a POST to the stick URL, switching off sends a
                            // DELETE to the same URL; both replies go to asyncHttpResponseHandler.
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
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                newMessageFragment.hideToolBox();
                // Marks the refresh as user-driven so that analyData reparses the reply even when
                // it equals preResult.
                isInSwipe = true;
                getTeamList();
            }
        });
        // The refresh spinner cycles through these four colors.
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        //初始先分析之前的结果
        preResult = sharedPreferencesSingleTeam.getString("team_list", "");
        // Type 0 with firstSet true skips the unchanged-reply shortcut, so a non-empty cache is
        // parsed and installed through setAdapter, while an empty cache starts getTeamList.
        analyData(preResult, true, 0);

        return view;
    }

    /**
     * Type 2 or 3 refills the shown list from the own or the joined sublist of the last parse, and
     * resultString is only stored in teamList. Any other type parses JSON: type 1 reparses
     * preResult and ignores resultString, and type 0 parses resultString after the unchanged-reply
     * check. firstSet true installs a new adapter, false notifies the existing one.
     */
    public void analyData(String resultString, boolean firstSet, int type) {
        teamList = resultString;
        if (type == 2) {
            //显示自己创建的团队
            if (mDatasTarget == null) {
                mDatasTarget = new ArrayList<>();
            } else {
                // Because mDatasTarget is normally the same object as mDatas, clearing it here
                // also empties mDatas; the full list comes back only with the next parse.
                mDatasTarget.clear();
            }
            for (Team teamTemp : mDatasOwn) {
                mDatasTarget.add(teamTemp);
            }
            // The blank placeholder is appended as in every shown list, so a size of 1 means the
            // sublist was empty; for example, no own teams gives just the placeholder and the
            // toast.
            mDatasTarget.add(new Team(0, "", 0, 0, "", "", "", "", 0, "", false, false, "", 0, 0, 0));
            if (mDatasTarget.size() == 1)
                Toast.makeText(getActivity(), "暂无创建的团队", Toast.LENGTH_SHORT).show();
            simpleAdapter.notifyDataSetChanged();
        } else if (type == 3) {
            //显示加入的团队
            if (mDatasTarget == null) {
                mDatasTarget = new ArrayList<>();
            } else {
                mDatasTarget.clear();
            }
            for (Team teamTemp : mDatasJoin) {
                mDatasTarget.add(teamTemp);
            }
            // Same placeholder rule as the own-teams case: a size of 1 means no joined teams.
            mDatasTarget.add(new Team(0, "", 0, 0, "", "", "", "", 0, "", false, false, "", 0, 0, 0));
            if (mDatasTarget.size() == 1)
                Toast.makeText(getActivity(), "暂无加入的团队", Toast.LENGTH_SHORT).show();
            simpleAdapter.notifyDataSetChanged();
        } else {
            //当type为0时 对比一下结果是否相同
            if (type == 0 && !firstSet && resultString.equals(preResult) && !isInSwipe) {
                newMessageFragment.resetTeamState();
                swipeLayout.setRefreshing(false);
            } else {
                if (type == 1) {
                    //使用之前缓存的结果
                    resultString = preResult;
                }
                // Only type 0 resets the parent's team state on this path; type 1 leaves it alone.
                if (type == 0)
                    newMessageFragment.resetTeamState();
                // Empty input, such as a first launch with no cache, fetches from the server
                // instead, and the reply comes back here as type 0.
                if (resultString.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        // The reply must be an object with a boolean error and, when error is
                        // false, an array under result; a missing key throws into the catch below.
                        boolean errorCheck = jsonObject.getBoolean("error");
                        if (!errorCheck) {
                            isInSwipe = false;
                            // All three lists are rebuilt from scratch, which also drops the
                            // placeholder left by the previous parse.
                            mDatas.clear();
                            mDatasJoin.clear();
                            mDatasOwn.clear();
                            // commit writes synchronously, and the cache and preResult change only
                            // once error is false.
                            editorSingleTeam.putString("team_list", resultString);
                            editorSingleTeam.commit();
                            preResult = resultString;
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject tempTeamObject = jsonArray.getJSONObject(j);
                                int tempLeaderId = 0;
                                // A null or absent leader_id leaves 0, so such a team is sorted as
                                // joined unless the user id is also 0.
                                if (!tempTeamObject.isNull("leader_id"))
                                    tempLeaderId = tempTeamObject.getInt("leader_id");
                                // Every field but is_public falls back to a default when null or
                                // absent, for example user_count to 1 and easemob_id to a fixed
                                // string; is_public goes straight to getInt, so its absence throws
                                // and the whole parse ends in the catch.
                                Team tempTeam = new Team(
                                        tempTeamObject.isNull("id") ? 0 : tempTeamObject.getInt("id"),                                      //teamId
                                        tempTeamObject.isNull("easemob_id") ? "114355374424850960" : tempTeamObject.getString("easemob_id"),                          //teamEaseId
                                        tempLeaderId,                 //leaderId
                                        tempTeamObject.isNull("user_count") ? 1 : tempTeamObject.getInt("user_count"),                           //teamUserCount
                                        tempTeamObject.isNull("leader_name") ? "" : tempTeamObject.getString("leader_name"),                          //leaderName
                                        tempTeamObject.isNull("name") ? "" : tempTeamObject.getString("name"),                                //teamName
                                        tempTeamObject.isNull("description") ? "" : tempTeamObject.getString("description"),                         //teamContent
                                        tempTeamObject.isNull("icon") ? "" : tempTeamObject.getString("icon"),                                //teamIconUrl
                                        tempTeamObject.isNull("set_id") ? 0 : tempTeamObject.getInt("set_id"),                                        //assetId
                                        tempTeamObject.isNull("join_time") ? "" : tempTeamObject.getString("join_time"),                             //joinTime
                                        tempTeamObject.isNull("is_leader") ? false : tempTeamObject.getBoolean("is_leader"),                          //isLeader
                                        tempTeamObject.getInt("is_public") == 1,  //isPublic
                                        tempTeamObject.isNull("created_at") ? "" : tempTeamObject.getString("created_at"),                           //createTime
                                        0,                                          //teamIconResId
                                        tempTeamObject.isNull("is_verified") ? 0 : tempTeamObject.getInt("is_verified"),                              //isVerified
                                        tempTeamObject.isNull("is_stick") ? 0 : tempTeamObject.getInt("is_stick")                             //isStick
                                );
                                mDatas.add(tempTeam);
                                // Each team is split by leadership: a leader_id equal to the
                                // signed-in user id goes to own, anything else goes to joined.
                                if (tempLeaderId == NewMainActivity.userId) {
                                    mDatasOwn.add(tempTeam);
                                } else {
                                    mDatasJoin.add(tempTeam);
                                }
                            }
                            // A first set builds a new adapter; otherwise the shown list is
                            // pointed back at mDatas, gets its placeholder, and the existing
                            // adapter is notified.
                            if (firstSet) {
                                setAdapter();
                            } else {
                                mDatasTarget = mDatas;
                                mDatasTarget.add(new Team(0, "", 0, 0, "", "", "", "", 0, "", false, false, "", 0, 0, 0));
                                simpleAdapter.notifyDataSetChanged();
                            }
                            swipeLayout.setRefreshing(false);
                        } else {
                            swipeLayout.setRefreshing(false);
                            Snackbar.make(mRecyclerView, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Any parse error stops the spinner and shows the failure snackbar; the
                        // lists may already have been cleared by then.
                        e.printStackTrace();
                        swipeLayout.setRefreshing(false);
                        Snackbar.make(mRecyclerView, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    getTeamList();
                }
            }
        }
    }

    /**
     * Sends a GET for the user's teams with the user id and page as parameters, plus user agent,
     * clientdate and token headers. A 200 or 201 reply goes to analyData as type 0 with isFirstIn
     * as firstSet; any other success code shows the failure snackbar.
     */
    private void getTeamList() {
        AsyncHttpClient clientGetTeam = new AsyncHttpClient();
        clientGetTeam.setUserAgent("PTime.AndroidApi");
        String urlGetTeam = "https://api.teamapp.example/api/user/" + NewMainActivity.userId + "/team";
        RequestParams paramsGetTeam = new RequestParams();
        paramsGetTeam.put("user_id", NewMainActivity.userId);
        paramsGetTeam.put("page", currentPageIndex);
        long secends = System.currentTimeMillis() / 1000;
        clientGetTeam.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetTeam.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetTeam.get(urlGetTeam, paramsGetTeam, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (statusCode == 200 || statusCode == 201) {
                    String userTeamResults = new String(bytes);
                    analyData(userTeamResults, isFirstIn, 0);
                } else {
                    swipeLayout.setRefreshing(false);
                    Snackbar.make(mRecyclerView, "团队列表更新失败", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 sends the user to login; on every failure the spinner is stopped.
                if (statusCode == 401) {
                    Constant.intoLogin(getActivity());
                }
                swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Installs a new SimpleAdapter over mDatas with its placeholder and registers the same click
     * and long-press behavior as onCreateView; its click also adds a team_member_count extra.
     */
    private void setAdapter() {
        // The spinner stops before the list is swapped, since this runs at the end of a parse.
        swipeLayout.setRefreshing(false);
        mDatasTarget = mDatas;
        mDatasTarget.add(new Team(0, "", 0, 0, "", "", "", "", 0, "", false, false, "", 0, 0, 0));
        simpleAdapter = new SimpleAdapter(getActivity(), mDatasTarget, mRecyclerView);
        mRecyclerView.setAdapter(simpleAdapter);
        simpleAdapter.setOnItemClickListener(new SimpleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                newMessageFragment.hideToolBox();
                Team tempTeam = mDatasTarget.get(position);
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
                teamDetailIntent.putExtra("team_is_public", tempTeam.getIsPublic() ? 1 : 0);
                teamDetailIntent.putExtra("team_member_count", tempTeam.getTeamIconResId());
                getActivity().startActivity(teamDetailIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                dialog = new Dialog(getActivity());
                final Team teamClick = mDatasTarget.get(position);
                final int teamClickId = teamClick.getTeamId();
                LayoutInflater viewLayout = (LayoutInflater) getActivity().getSystemService("layout_inflater");
                View tempView = viewLayout.inflate(R.layout.dialog_team_stick, null);
                SwitchCompat stickSwitch = (SwitchCompat) tempView.findViewById(R.id.stick_switch);
                Window dialogWindow = dialog.getWindow();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(tempView);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(lp);
                dialog.show();
                stickSwitch.setChecked(teamClick.getIsStick() == 1);
                stickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        needCheckState = isChecked;
                        if (!isInHttp) {
                            isInHttp = true;
                            AsyncHttpClient clientSwitchStick = new AsyncHttpClient();
                            String urlSwitchStick = "https://api.teamapp.example/api/user/" + NewMainActivity.userId + "/team/" + teamClickId + "/stick";
                            RequestParams paramsSwitchStick = new RequestParams();
                            long secends = System.currentTimeMillis() / 1000;
                            clientSwitchStick.addHeader("clientdate", "" + String.valueOf(secends));
                            clientSwitchStick.addHeader("ptimeauth", NewMainActivity.userToken);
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

    //置顶结果返回
    AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        // Shared by both long-press paths. Only a 200 or 201 reply whose error is false counts as
        // success: the dialog closes, the spinner shows and the list reloads so the new pin order
        // appears. Any other reply closes the dialog and shows the server's message or a retry
        // message.
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            if (statusCode == 200 || statusCode == 201) {
                try {
                    String result = new String(bytes);
                    JSONObject jsonObject = new JSONObject(result);
                    boolean errorCheck = jsonObject.getBoolean("error");
                    if (!errorCheck) {
                        //更新列表
                        dialog.dismiss();
                        swipeLayout.setRefreshing(true);
                        getTeamList();
                    } else {
                        dialog.dismiss();
                        Snackbar.make(swipeLayout, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    dialog.dismiss();
                    Snackbar.make(swipeLayout, "操作失败，请重试", Snackbar.LENGTH_SHORT).show();
                }
            } else {
                dialog.dismiss();
                Snackbar.make(swipeLayout, "操作失败，请重试", Snackbar.LENGTH_SHORT).show();
            }
            // Cleared on every onSuccess path, so the next switch flip can send a request.
            isInHttp = false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            if (statusCode == 401) {
                Constant.intoLogin(getActivity());
            } else {
                isInHttp = false;
                Snackbar.make(swipeLayout, "网络请求失败", Snackbar.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Up to three reloads can start here: on the first resume, when backSetRefresh is set, and
     * when TeamFragment.setResumeRefresh is set. Each flag is cleared after its request starts,
     * and when several hold, several requests are sent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isFirstIn) {
            getTeamList();
            isFirstIn = false;
        }
        if (backSetRefresh) {
            //直接刷新当前列表
            getTeamList();
            backSetRefresh = false;
        }
        if (TeamFragment.setResumeRefresh) {
            //直接刷新当前列表
            getTeamList();
            TeamFragment.setResumeRefresh = false;
        }
    }
}
