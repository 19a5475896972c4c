/*
 * Shows one message's reply status and its reply options, and posts the option the user taps to
 * the inform service. onCreateView binds the views and the tap handler; setContent must then run,
 * after the host activity has its detail JSON ready, to fill the reply state (couldReply,
 * replyToken, messageId) and the option list that the tap handler and replyMessage read. A tap may
 * first open another screen described by the option's url_page, then posts the reply through
 * replyMessage. Progress is reported as 1 (sent), 2 (succeeded) or 3 (failed) through the
 * OnMessageReply listener taken from the host in onAttach.
 */
package cn.talvevan.ptime.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ReplyOptAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.ReplyOptItem;
import cn.talvevan.ptime.pageApp.InformMethodSetting;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageDetailUltra;
import cn.talvevan.ptime.pageTeam.InviteMethod;
import cn.talvevan.ptime.pageTeam.TeamSearch;
import cn.talvevan.ptime.tools.TimeTools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects to live inside MessageDetailUltra, which also supplies the detail JSON, inform id and
 * closed flag, and to have a host that implements OnMessageReply.
 */
public class MessageDetailFragment extends Fragment{
    private RecyclerView recyclerViewOpt;
    private ReplyOptAdapter replyOptAdapter;
    /**
     * Backing list shared with replyOptAdapter; it is filled in place by setContent, so the
     * adapter sees the same instance.
     */
    private ArrayList<ReplyOptItem> replyOptItems = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessageDetailUltra messageDetailUltra;
    private LinearLayoutManager linearLayoutManager;
    private JSONObject jsonObjectInDetailPage;
    private JSONArray jsonArrayUsers;
    private JSONArray jsonArrayOpts;
    private TextView textViewReplyStatus;
    private TextView textViewReplyTime;
    private TextView textViewReplyContent;
    private MaterialEditText editTextAttach;

    private LinearLayout linearLayoutReplyStatusBar;
    private LinearLayout linearLayoutStateWrap;
    private LinearLayout linearLayoutCloseWrap;
    /**
     * Layout params of the state wrap; kept alongside layoutParamsSwipe but only the latter is
     * resized in setContent.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Held so setContent can change the option list's height and reapply it.
     */
    private ViewGroup.LayoutParams layoutParamsSwipe;
    /**
     * Pixels in one dp for this screen, used as the unit when sizing the option list.
     */
    private int dpToPxHeight = 0;
    /**
     * 1 means the current user may reply; it stays 0 until setContent reads could_reply, so taps
     * before loading are refused with a snackbar.
     */
    private int couldReply;
    private int isOwn;
    /**
     * Only ever set to true, never cleared, so once the user is found in inform_user it stays true
     * across later setContent calls.
     */
    private boolean isInInformUsers;
    /**
     * Sent as the token parameter of the reply; loaded from message.token only when the reply
     * section is read in setContent.
     */
    private String replyToken;
    private String replyContent;
    private String replyTime;
    private String replyAttachMsg;
    /**
     * Path segment of the reply URL; stays 0 until setContent reads message.id.
     */
    private int messageId = 0;
    private int toReplyOptId;
    /**
     * The tapped option's url_page text: either a JSON page descriptor or an address to open in
     * WebAppHolder.
     */
    private String toReplyUrlPage;
    /**
     * The tapped option's text, shown in the status bar once the reply succeeds.
     */
    private String toReplyContent;
    private SharedPreferences sharedPreferencesPageStat;
    private SharedPreferences.Editor editor;
    /**
     * Cached team list JSON from the single_team preferences, read once per view creation and
     * searched by team id for team.invite and inform.send.
     */
    private String teamList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);
        // The cast throws if the host is any other activity.
        messageDetailUltra = (MessageDetailUltra) getActivity();

        // Converting 1.0 dp yields the pixel size of one dp, the multiplier used when sizing the
        // option list.
        dpToPxHeight = DensityUtil.dip2px(messageDetailUltra, 1.0F);

        linearLayoutManager = new LinearLayoutManager(messageDetailUltra, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerViewOpt = (RecyclerView)view.findViewById(R.id.recyclerView_opt);
        recyclerViewOpt.setLayoutManager(linearLayoutManager);

        linearLayoutStateWrap = (LinearLayout) view.findViewById(R.id.detail_page_state_wrap);
        linearLayoutCloseWrap = (LinearLayout) view.findViewById(R.id.inform_close_tag_wrap);

        // Taken after the views are found; changing these objects and calling setLayoutParams is
        // how setContent resizes the layout.
        layoutParams = linearLayoutStateWrap.getLayoutParams();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        layoutParamsSwipe = swipeRefreshLayout.getLayoutParams();

        sharedPreferencesPageStat = getActivity().getSharedPreferences("single_team", Context.MODE_PRIVATE);
        editor = sharedPreferencesPageStat.edit();
        // Defaults to an empty string; building a JSONObject from it throws, which the lookups
        // below catch, so the target screen simply gets no team name.
        teamList = sharedPreferencesPageStat.getString("team_list", "");

        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                                          android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setRefreshing(false);
        // Pulling to refresh only stops the spinner; no data is reloaded here.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(){
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        replyOptAdapter = new ReplyOptAdapter(messageDetailUltra, replyOptItems);
        recyclerViewOpt.setAdapter(replyOptAdapter);
        replyOptAdapter.setOnItemClickListener(new ReplyOptAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position){
                // Rejects taps unless the server allowed replies, including the default 0 before
                // setContent has run.
                if(couldReply != 1){
                    Snackbar.make(linearLayoutReplyStatusBar, "您无法回复此消息", Snackbar.LENGTH_SHORT).show();
                }
                else if(replyToken.length() == 0){
                    Snackbar.make(linearLayoutReplyStatusBar, "消息口令出错", Snackbar.LENGTH_SHORT).show();
                }
                else{
                    // Positions match replyOptItems because the adapter was built on that list.
                    ReplyOptItem replyOptItem = replyOptItems.get(position);
                    toReplyOptId = replyOptItem.getReplyId();
                    toReplyContent = replyOptItem.getReplyContent();
                    toReplyUrlPage = replyOptItem.getReplyPageUrl();

                    // Skips navigation when url_page is missing, empty or the literal text null;
                    // the reply is still posted below.
                    if(toReplyUrlPage != null && toReplyUrlPage.length() > 0 && !toReplyUrlPage.equals("null")){
                        try{
                            // A descriptor looks like a JSON object with a page name and a params
                            // object; anything that fails to parse jumps to the catch below.
                            JSONObject jsonObjectResult = new JSONObject(toReplyUrlPage);
                            String pageType = jsonObjectResult.getString("page");

                            if(pageType.equals("inform.show")){
                                JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                String paramTag = jsonObjectParam.getString("tag");
                                int paramInformId = jsonObjectParam.getInt("id");
                                Intent intentPage = new Intent(getActivity(), MessageDetailUltra.class);
                                intentPage.putExtra("is_http", true);
                                intentPage.putExtra("inform_id", paramInformId);
                                // Tag stats opens the detail screen at fragment index 3; other
                                // tags use the activity's default page.
                                if(paramTag.equals("stats")){
                                    intentPage.putExtra("fragment_index", 3);
                                }
                                startActivity(intentPage);
                            }
                            else if(pageType.equals("inform.setting")){
                                Intent intentInformSetting = new Intent(getActivity(), InformMethodSetting.class);
                                startActivity(intentInformSetting);
                            }
                            else if(pageType.equals("inform.send")){
                                JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                String title = jsonObjectParam.getString("title");
                                int teamId = jsonObjectParam.getInt("team_id");
                                int userId = jsonObjectParam.getInt("user_id");

                                // Both ids must be positive, otherwise only a toast is shown and
                                // no screen opens.
                                if(teamId > 0 && userId > 0){
                                    Intent intentInformSend = new Intent(getActivity(), CreateInform.class);
                                    intentInformSend.putExtra("url_page_title", title);
                                    intentInformSend.putExtra("url_page_from", 1);
                                    intentInformSend.putExtra("url_page_team_id", teamId);
                                    intentInformSend.putExtra("url_page_user_id", userId);
                                    try{
                                        // Finds the team by id in the cached list to pass its
                                        // name; the first match wins, and with no match the name
                                        // extra is left out.
                                        JSONObject jsonObjectTeamList = new JSONObject(teamList);
                                        JSONArray jsonArray = jsonObjectTeamList.getJSONArray("result");
                                        JSONObject jsonObjectTemp;
                                        int tempTeamId;
                                        String tempTeamName;
                                        for(int k = 0; k < jsonArray.length(); ++ k){
                                            jsonObjectTemp = jsonArray.getJSONObject(k);
                                            tempTeamId = jsonObjectTemp.isNull("id") ? 0 : jsonObjectTemp.getInt("id");
                                            tempTeamName = jsonObjectTemp.isNull("name") ? "" : jsonObjectTemp.getString("name");
                                            if(tempTeamId == teamId){
                                                intentInformSend.putExtra("url_page_team_name", tempTeamName);
                                                break;
                                            }
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    startActivity(intentInformSend);
                                }
                                else{
                                    Toast.makeText(getActivity(), "数据出错，暂无法跳转", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else if(pageType.equals("team.explore")){
                                Intent intentTeamSearch = new Intent(getActivity(), TeamSearch.class);
                                startActivity(intentTeamSearch);
                            }
                            else if(pageType.equals("team.invite")){
                                Intent intentTeamInvite = new Intent(getActivity(), InviteMethod.class);
                                intentTeamInvite.putExtra("is_from_url", 1);

                                // A missing params object or team_id throws here, is caught below
                                // and, since the text starts with a brace, nothing opens.
                                JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                int teamId = jsonObjectParam.getInt("team_id");

                                // The team extras are added only when a cached team matches;
                                // InviteMethod is opened either way once team_id is positive.
                                if(teamId > 0){
                                    try{
                                        JSONObject jsonObjectTeamList = new JSONObject(teamList);
                                        JSONArray jsonArray = jsonObjectTeamList.getJSONArray("result");
                                        JSONObject jsonObjectTemp;
                                        int tempTeamId;
                                        String tempTeamName;
                                        int tempTeamLeaderId;
                                        String tempTeamIcon;
                                        for(int k = 0; k < jsonArray.length(); ++ k){
                                            jsonObjectTemp = jsonArray.getJSONObject(k);
                                            tempTeamId = jsonObjectTemp.isNull("id") ? 0 : jsonObjectTemp.getInt("id");
                                            tempTeamName = jsonObjectTemp.isNull("name") ? "" : jsonObjectTemp.getString("name");
                                            tempTeamLeaderId = jsonObjectTemp.isNull("leader_id") ? 0 : jsonObjectTemp.getInt("leader_id");
                                            tempTeamIcon = jsonObjectTemp.isNull("icon") ? "" : jsonObjectTemp.getString("icon");

                                            if(tempTeamId == teamId){
                                                intentTeamInvite.putExtra("url_team_id", teamId);
                                                intentTeamInvite.putExtra("url_team_name", tempTeamName);
                                                intentTeamInvite.putExtra("url_team_leader_id", tempTeamLeaderId);
                                                intentTeamInvite.putExtra("url_team_icon", tempTeamIcon);
                                                break;
                                            }
                                        }
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    startActivity(intentTeamInvite);
                                }
                                else{
                                    Toast.makeText(getActivity(), "数据出错，暂无法跳转", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        catch(Exception e){
                            // not a page descriptor: open it as a web page
                            if(!toReplyUrlPage.trim().startsWith("{")){
                                // Reached for any exception in the try, so text that starts with a
                                // brace but is malformed or lacks keys is dropped quietly, while a
                                // plain address opens in WebAppHolder with the user's id, number
                                // and icon.
                                Intent intent = new Intent(messageDetailUltra, WebAppHolder.class);
                                intent.putExtra("url", toReplyUrlPage);
                                intent.putExtra("user_id", NewMainActivity.userId);
                                intent.putExtra("number", NewMainActivity.userNumber);
                                intent.putExtra("icon", NewMainActivity.userIcon);
                                startActivity(intent);
                            }
                        }
                    }
                    // Runs after any navigation attempt, whether it opened a screen, showed a
                    // toast or failed, so the tap always records the reply.
                    replyMessage(toReplyOptId);
                }
            }
            // Long presses are accepted but do nothing.
            @Override
            public void onItemLongClick(View view, int position){
            }
        });

        // These views are bound after the tap handler is set, which is fine because the handler
        // only reads them when a tap happens.
        linearLayoutReplyStatusBar = (LinearLayout) view.findViewById(R.id.reply_status_bar);
        textViewReplyStatus = (TextView) view.findViewById(R.id.reply_status_text);
        textViewReplyTime = (TextView) view.findViewById(R.id.reply_time_text);
        textViewReplyContent = (TextView) view.findViewById(R.id.reply_content_text);
        editTextAttach = (MaterialEditText) view.findViewById(R.id.attach_edittext);

        return view;
    }

    /**
     * Rebuilds the reply section and option list from the host's detail JSON; meant to be called
     * after onCreateView, possibly more than once.
     */
    public void setContent(){
        jsonObjectInDetailPage = messageDetailUltra.getJsonObjectResult();

        try{
            jsonArrayUsers = jsonObjectInDetailPage.getJSONArray("inform_user");
            JSONObject jsonObjectTemp;
            int tempUserId;
            // Scans every entry without breaking early; a single matching user_id is enough to
            // mark the user as a recipient.
            for(int j = 0; j < jsonArrayUsers.length(); ++ j){
                jsonObjectTemp = jsonArrayUsers.getJSONObject(j);
                tempUserId = jsonObjectTemp.getInt("user_id");
                if(tempUserId == NewMainActivity.userId){
                    isInInformUsers = true;
                }
            }

            isOwn = jsonObjectInDetailPage.getInt("is_own");
            couldReply = jsonObjectInDetailPage.getInt("could_reply");

            // Message data is read only when the user may reply or is a recipient; otherwise
            // token, messageId and the status bar keep their earlier values.
            if(couldReply == 1 || isInInformUsers){
                JSONObject jsonObjectMessage = jsonObjectInDetailPage.getJSONObject("message");
                replyToken = jsonObjectMessage.getString("token");
                replyContent = jsonObjectMessage.isNull("reply_opt_content") ? "" : jsonObjectMessage.getString("reply_opt_content");
                replyTime = jsonObjectMessage.isNull("reply_time") ? "" : jsonObjectMessage.getString("reply_time");
                messageId = jsonObjectMessage.getInt("id");

                // A non-empty reply_opt_content marks the message as already answered, e.g.
                // content Yes shows replied with the stored reply time.
                if(replyContent.length() > 0){
                    linearLayoutReplyStatusBar.setBackgroundColor(messageDetailUltra.getResources().getColor(R.color.message_replied));
                    textViewReplyStatus.setText("已回复");
                    textViewReplyContent.setText("  " + replyContent);
                    textViewReplyTime.setText("" + replyTime);
                }
                else{
                    linearLayoutReplyStatusBar.setBackgroundColor(messageDetailUltra.getResources().getColor(R.color.message_unreplied));
                    textViewReplyStatus.setText("未回复");
                    textViewReplyTime.setText("");
                }


                replyAttachMsg = jsonObjectMessage.isNull("attached_msg") ? "" : jsonObjectMessage.getString("attached_msg");
                // Prefills the attachment box only when the server has a non-empty attached
                // message, so text the user typed is not cleared by an empty one.
                if(replyAttachMsg.length() > 0){
                    editTextAttach.setText(replyAttachMsg);
                }
            }

            // Cleared before refilling so repeated calls do not duplicate options.
            replyOptItems.clear();

            jsonArrayOpts = jsonObjectInDetailPage.getJSONArray("inform_reply_opt");
            for(int i = 0; i < jsonArrayOpts.length(); ++ i){
                JSONObject jsonObjectSingleOpt = jsonArrayOpts.getJSONObject(i);

                // Each option carries its id, the host's inform id, content, is_expected,
                // replied_count and url_page; a missing key throws and stops the loop with the
                // list partly filled.
                ReplyOptItem replyOptItem = new ReplyOptItem(
                        jsonObjectSingleOpt.getInt("id"),
                        messageDetailUltra.getInformId(),
                        jsonObjectSingleOpt.getString("content"),
                        jsonObjectSingleOpt.getInt("is_expected"),
                        jsonObjectSingleOpt.getInt("replied_count"),
                        jsonObjectSingleOpt.getString("url_page"));

                replyOptItems.add(replyOptItem);
            }

            // The adapter is told once after the whole list is rebuilt.
            replyOptAdapter.notifyDataSetChanged();
            // A closed inform collapses the option list to zero height, shows the closed tag and
            // hides the attachment box.
            if(messageDetailUltra.getInformIsClosed()){
                linearLayoutReplyStatusBar.setBackgroundColor(messageDetailUltra.getResources().getColor(R.color.message_closed));
                layoutParamsSwipe.height = 0;
                linearLayoutCloseWrap.setVisibility(View.VISIBLE);
                editTextAttach.setVisibility(View.GONE);
            }
            else{
                linearLayoutCloseWrap.setVisibility(View.GONE);
                // size the option list so that every option row fits
                layoutParamsSwipe.height = (12 + 50 * replyOptItems.size()) * dpToPxHeight;
            }
            // The new height only takes effect once the params are reapplied to the view.
            swipeRefreshLayout.setLayoutParams(layoutParamsSwipe);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the chosen option for the loaded message; the listener hears 1 before the request and
     * 2 or 3 once it finishes, except on a 401.
     */
    public void replyMessage(final int replyOptId){
        onMessageReplyListener.OnMessageReply(1);
        AsyncHttpClient clientMessageReply = new AsyncHttpClient();
        clientMessageReply.addHeader("Host", "inform");

        // The message id goes into the path, so a call before setContent has loaded it uses 0.
        String urlMessageReply = "https://api.inform-service.example/message/" + messageId + "/reply";

        RequestParams paramsMessageReply = new RequestParams();
        paramsMessageReply.put("token", replyToken);
        paramsMessageReply.put("user_id", NewMainActivity.userId);
        paramsMessageReply.put("reply_opt_id", replyOptId);
        // Reply method 1 is sent for every tap from this screen.
        paramsMessageReply.put("reply_method_id", 1);
        // The attachment is sent only when the box holds text.
        if(!(editTextAttach.getText().equals("null")) && editTextAttach.getText().length() != 0){
            paramsMessageReply.put("attached_msg", editTextAttach.getText().toString());
        }
        // Whole seconds since the epoch, sent as the clientdate header with the user's auth token.
        long secends = System.currentTimeMillis()/1000;
        clientMessageReply.addHeader("clientdate", "" + String.valueOf(secends));
        clientMessageReply.addHeader("ptimeauth", NewMainActivity.userToken);
        clientMessageReply.post(urlMessageReply, paramsMessageReply, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Only 200 and 201 count as answered; other success codes report failure 3.
                if(i == 200 || i == 201){
                    String messageDetailResults = new String(bytes);

                    try{
                        JSONObject jsonObject = new JSONObject(messageDetailResults);
                        // The body must carry a boolean error flag; a missing flag lands in the
                        // parse error branch.
                        boolean isError = jsonObject.getBoolean("error");

                        if(!isError){
                            linearLayoutReplyStatusBar.setBackgroundColor(messageDetailUltra.getResources().getColor(R.color.message_replied));
                            textViewReplyStatus.setText("已回复");
                            // Shows the text of the tapped option and the device's current time
                            // rather than values from the response.
                            textViewReplyContent.setText(" (" + toReplyContent + ")");
                            textViewReplyTime.setText("于 " + TimeTools.getTodayDateTime());
                            Snackbar.make(linearLayoutReplyStatusBar, "回复成功", Snackbar.LENGTH_SHORT).show();
                            // Static flag that tells MessageFragment to reload its messages when
                            // it next resumes.
                            MessageFragment.setResumeRefreshMessage = true;
                            onMessageReplyListener.OnMessageReply(2);
                        }
                        else{
                            onMessageReplyListener.OnMessageReply(3);
                            // On a server-side error the response's message field is shown to the
                            // user.
                            Snackbar.make(linearLayoutReplyStatusBar, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception e){
                        onMessageReplyListener.OnMessageReply(3);
                        Snackbar.make(linearLayoutReplyStatusBar, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                    }
                }
                else{
                    onMessageReplyListener.OnMessageReply(3);
                    Snackbar.make(linearLayoutReplyStatusBar, "服务器异常", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable){
                throwable.printStackTrace();
                // A 401 sends the user to login and closes the activity without reporting status
                // 3; the null check covers a fragment already detached when the response arrives.
                if(i == 401){
                    Activity activity = getActivity();
                    if(activity != null){
                        Toast.makeText(activity, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                        Constant.intoLogin(activity);
                        activity.finish();
                    }
                }
                else{
                    // Every other failure, including network errors, shows a retry hint and
                    // reports 3.
                    Snackbar.make(linearLayoutReplyStatusBar, "请求失败 , 请重试", Snackbar.LENGTH_SHORT).show();
                    onMessageReplyListener.OnMessageReply(3);
                }
            }
        });
    }

    /**
     * Implemented by the host activity to follow reply progress: 1 when sending starts, 2 on
     * success, 3 on failure.
     */
    public interface OnMessageReply{
        void OnMessageReply(int status);
    }

    /**
     * Stays null if the host does not implement OnMessageReply, in which case the first call in
     * replyMessage fails.
     */
    OnMessageReply onMessageReplyListener;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // The failed cast is caught and printed, so attaching to any host succeeds.
            onMessageReplyListener = (OnMessageReply) activity;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

}
