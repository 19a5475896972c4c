/*
 * Shows a list of inform messages fetched from the message API and keeps its last full list
 * response in the "single_inform" preferences under "inform_list". onCreateView draws that cached
 * JSON first, and onResume then refreshes it through getInforms(0). getInforms pages further with
 * the last real row's time and id as a cursor, getUnrepliedInform loads only unreplied items, and
 * analyData redraws from cached or given JSON or filters the last full list by ownership.
 * messageList always ends with a blank placeholder Message used as the footer row, while
 * messageListOri holds the same rows without it. Tapping a row either opens a detail or statistics
 * screen or posts a reply through replyMessageInListPage, which updates the tapped row and may
 * open a page named in the chosen option.
 */
package cn.talvevan.ptime.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MessageAdapter;
import cn.talvevan.ptime.adapter.ReplyOptAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.Message;
import cn.talvevan.ptime.object.ReplyOptItem;
import cn.talvevan.ptime.pageApp.InformMethodSetting;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageDetailUltra;
import cn.talvevan.ptime.pageMessage.MessageStatistics;
import cn.talvevan.ptime.pageTeam.InviteMethod;
import cn.talvevan.ptime.pageTeam.TeamSearch;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A child of NewMessageFragment inside NewMainActivity; both are cast on creation and called
 * directly, so it only works when hosted there.
 */
public class NewSingleInformFragment extends Fragment {

    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    private View view;
    /**
     * True until the first onResume, which uses it to start one network refresh after the cached
     * list has been drawn.
     */
    private boolean isFirstIn = true;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView mRecyclerView;
    /**
     * Created in setAdapter; the network handlers notify it, so they rely on setAdapter having run
     * first.
     */
    private MessageAdapter mMessageAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Footer spinner: made visible when a next-page request starts and hidden again by both
     * response handlers of getInforms.
     */
    private LinearLayout linearLayoutAddMore;
    /**
     * Holds the "inform_list" string; analyData and getInforms(0) write it, and onCreateView and
     * analyData for types 1 to 3 read it.
     */
    private SharedPreferences sharedPreferencesSingleInform;
    private SharedPreferences.Editor editorSingleInform;
    /**
     * Cached list JSON read once in onCreateView. analyData compares unreplied results against it.
     */
    private String preResult;

    /**
     * The reply dialog from the most recent tap on the third reply control; its option listener
     * dismisses it before sending.
     */
    private Dialog dialog;
    private ReplyOptAdapter replyOptAdapter;
    private RecyclerView rvReplyOpt;

    /**
     * Rows bound to the adapter, including the trailing placeholder footer.
     */
    private ArrayList<Message> messageList;
    /**
     * Copy of the last parsed real rows without the footer; analyData filters it for types 2 and 3
     * so filtering never needs a new request.
     */
    private ArrayList<Message> messageListOri;
    private ArrayList<ReplyOptItem> replyOptItems;
    private ArrayList<ReplyOptItem> replyOptItemsInDialog;

    /**
     * Parent fragment, cast from getParentFragment; used to hide its tool box, reset its inform
     * state and update its tag number.
     */
    private NewMessageFragment newMessageFragment;
    private NewMainActivity parentActivity;
    /**
     * The Message from the most recent row tap; replyMessageInListPage edits this object and finds
     * its row again with indexOf.
     */
    private Message tempMessage;
    private TextView replyDialogContent;

    /**
     * Reply token, message id and inform id copied from tempMessage on a reply tap;
     * replyMessageInListPage reads the token and message id from here, not from its parameters.
     */
    private String dialogToken;
    private int dialogMessageId;
    private int dialogInformId;

    /**
     * Page last loaded by getInforms; a refresh resets it to 1, and scrolling to the end asks for
     * currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Page size the server is assumed to use; both the scroll check and couldGetNextPage compare
     * against it.
     */
    private int perPage = 15;
    /**
     * True while a refresh or next-page request is pending, so the scroll listener does not start
     * a second next-page request.
     */
    private boolean isInHttpMore = false;
    /**
     * Raised by each refresh; a next-page request keeps the value it started with and its result
     * is dropped once a refresh has begun since.
     */
    private int refreshSerial = 0;

    /**
     * Cursor for the next page, taken from the last real row just before a next-page request.
     */
    private int lastOldInformId = 0;
    private String lastOldInformTime = "";
    /**
     * Cleared by a short page, set again by a full one (a refresh that brings 15 rows pages on).
     */
    private boolean couldGetNextPage = true;
    /**
     * Set by a pull-to-refresh and cleared when analyData parses a successful result; while set,
     * analyData will not skip an unchanged unreplied result.
     */
    private boolean isInSwipe = false;
    private boolean resultError = false;

    private int currentType = 0; // 0: unreplied, 1: all, 2: own, 3: not own

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container,
                 Bundle savedInstanceState) {

        // The layout must hold the footer spinner, the RecyclerView and the SwipeRefreshLayout
        // looked up below; each findViewById result is used without a null check.
        view = inflater.inflate(R.layout.fragment_single_inform, container, false);

        parentActivity = (NewMainActivity)getActivity();
        newMessageFragment = (NewMessageFragment)getParentFragment();
        linearLayoutAddMore = (LinearLayout)view.findViewById(R.id.message_fragment_add_more);
        // Private per-app preferences; the cached list survives restarts, so a new fragment can
        // draw rows before any network call returns.
        sharedPreferencesSingleInform = getActivity().getSharedPreferences("single_inform", Context.MODE_PRIVATE);
        editorSingleInform = sharedPreferencesSingleInform.edit();
        // Read only here, so analyData later compares unreplied results with the value cached at
        // creation, not with later writes.
        preResult = sharedPreferencesSingleInform.getString("inform_list", "");
        messageListOri = new ArrayList<>();
        messageList = new ArrayList<>();
        replyOptItems = new ArrayList<>();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.lv_message);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the last scroll event, set in onScrolled, so the end-of-list check
            // below only fires after a downward scroll.
            boolean isSlidingToLast = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging runs only when the list holds more than one page (15 rows plus the footer
                // makes 16 > 15), the previous page was full, and the parent is not in its
                // unreplied mode.
                if (messageList.size() > perPage && couldGetNextPage && !NewMessageFragment.isUnrepliedInform) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // 获取最后一个完全显示的ItemPosition
                        LinearLayoutManager llmMessage = (LinearLayoutManager) recyclerView.getLayoutManager();
                        // Waits until the footer, the last adapter position, is fully on screen; a
                        // partly shown footer does not count.
                        int lastVisibleItem = llmMessage.findLastCompletelyVisibleItemPosition();
                        int totalItem = llmMessage.getItemCount();
                        // 判断是否滚动到底部，并且是向下滚动
                        if (lastVisibleItem == (totalItem - 1) && isSlidingToLast) {
                            //加载更多功能的代码
                            if (!isInHttpMore && (currentType!=2 && currentType !=3)) {
                                int tempPage = currentPage + 1;
                                // size - 2 skips the footer placeholder at size - 1 and takes the
                                // last real row; its inform id and send time become the
                                // server-side cursor for the next page.
                                Message lastMessage = messageList.get(messageList.size() - 2);
                                lastOldInformId = lastMessage.getMessageInformId();
                                lastOldInformTime = lastMessage.getMessageSendTime();
                                // tempPage is passed but currentPage is only updated when the
                                // response arrives, so a failed request leaves the next attempt at
                                // the same page.
                                getInforms(tempPage);
                                linearLayoutAddMore.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event is forwarded to the activity with its vertical delta,
                // whatever the direction.
                parentActivity.checkTab(dy);
                // 大于0向下滚动，反之向上滚动
                if (dy > 0) {
                    isSlidingToLast = true;
                    newMessageFragment.hideToolBox();
                } else {
                    isSlidingToLast = false;
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull always asks for page 0, which clears the list and replaces the cached
                // "inform_list" on success.
                newMessageFragment.hideToolBox();
                // isInSwipe remains true until analyData next parses a successful result;
                // getInforms(0) does not clear it itself.
                isInSwipe = true;
                getInforms(0);
            }
        });
        // Four colours cycled by the refresh spinner.
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Draws the cached list before any network call: firstSet true makes analyData build the
        // adapter, and an empty cache still builds one holding only the footer.
        analyData(preResult, true, 0);

        return view;

    }

    /**
     * Redraws the list for type 0 (unreplied JSON given as resultString), 1 (all, from the cache)
     * or 2 and 3 (own or not own, filtered from messageListOri). firstSet true builds the adapter
     * through setAdapter; false reuses the existing one. On a parse failure or an error flag in
     * the JSON it only stops the refresh spinner and leaves the list as it was.
     */
    public void analyData(String resultString, boolean firstSet, int type) {
        // Stored before any branch, so later code such as the scroll listener sees the requested
        // type even when nothing is redrawn.
        currentType = type;
        // For types 1 to 3 the argument is ignored and the list JSON now stored under
        // "inform_list" is used instead.
        if (type > 0) {
            resultString = sharedPreferencesSingleInform.getString("inform_list", "");
        }
        // Skip case: an unreplied result equal to the creation-time cache, outside the first draw
        // and outside a pull-to-refresh, only resets the parent's state and stops the spinner
        // without touching the rows.
        if (type == 0 && !firstSet && resultString.equals(preResult) && !isInSwipe) {
            newMessageFragment.resetInformState();
            // 未回复数据和上次相同则不刷新
            swipeLayout.setRefreshing(false);
        } else {
            // An empty string, such as a first run with nothing cached, goes to setAdapter, which
            // adds a footer and attaches a new adapter.
            if (resultString.length() > 0) {
                if (type == 2 || type == 3) {
                    int checkTag = 0;
                    // Type 2 keeps rows whose is_own is 1; type 3 keeps rows whose is_own is 0.
                    if (type == 2) {
                        checkTag = 1;
                    }
                    // 数据过滤分析
                    ArrayList<Message> messagesTemp = new ArrayList<>(messageListOri);
                    messageList.clear();
                    for (Message message : messagesTemp) {
                        // inform id > 0 also drops any placeholder row, whose inform id is 0, so
                        // the filtered list ends with exactly one footer.
                        if (message.getMessageIsOwn()==checkTag && message.getMessageInformId() > 0) {
                            messageList.add(message);
                        }
                    }
                    // Footer placeholder, all zeros and empty strings, appended after the filtered
                    // rows.
                    messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
                    messagesTemp.clear();
                    mMessageAdapter.notifyDataSetChanged();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(resultString);
                        // getBoolean throws if "error" is missing; the catch below then only stops
                        // the spinner.
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            resultError = false;
                            isInSwipe = false;
                            messageList.clear();
                            // Only a successful result replaces the cache; commit writes
                            // synchronously before the rows are parsed.
                            editorSingleInform.putString("inform_list", resultString);
                            editorSingleInform.commit();
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int j=0 ; j<jsonArray.length() ; j++) {
                                // Each entry becomes a Message; missing or null fields fall back
                                // to 0 or "", except could_reply, which defaults to 1.
                                JSONObject tempMessage = jsonArray.getJSONObject(j);
                                int tempMessageId = 0;
                                // id is checked for presence as well as null, so an entry without
                                // the key gets message id 0 instead of throwing.
                                if (tempMessage.has("id")) {
                                    if (!tempMessage.isNull("id")) {
                                        tempMessageId = tempMessage.getInt("id");
                                    }
                                }
                                int tempInformId = tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id");
                                // Null is_closed counts as closed; only an explicit 0 marks the
                                // message open, and any other number keeps it closed.
                                boolean isClosedCheck = true;
                                if (!tempMessage.isNull("is_closed")) {
                                    if (tempMessage.getInt("is_closed") == 0) {
                                        isClosedCheck = false;
                                    } else {
                                        isClosedCheck = true;
                                    }
                                }
                                replyOptItems.clear();
                                ArrayList<ReplyOptItem> replyOptItemsTemp = new ArrayList<>();
                                // getJSONArray throws when inform_reply_opt is absent, which
                                // aborts the whole parse through the catch below.
                                JSONArray replyOptResult = tempMessage.getJSONArray("inform_reply_opt");
                                for (int k = 0; k < replyOptResult.length(); k++) {
                                    JSONObject tempReplyOpt = replyOptResult.getJSONObject(k);
                                    // Each option carries the parent's inform id so a reply can be
                                    // tied back to its message.
                                    int tempOptId = tempReplyOpt.isNull("id")?0:tempReplyOpt.getInt("id");
                                    ReplyOptItem tempItem = new ReplyOptItem(
                                            tempOptId,
                                            tempInformId,
                                            tempReplyOpt.isNull("content")?"":tempReplyOpt.getString("content"),
                                            tempReplyOpt.isNull("is_expected")?0:tempReplyOpt.getInt("is_expected"),
                                            tempReplyOpt.isNull("replied_count")?0:tempReplyOpt.getInt("replied_count"),
                                            tempReplyOpt.isNull("url_page")?"":tempReplyOpt.getString("url_page")
                                    );
                                    replyOptItemsTemp.add(tempItem);
                                }
                                Message newMessage = new Message(
                                        tempMessageId,
                                        1,
                                        tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id"),
                                        tempMessage.isNull("title")?"":tempMessage.getString("title"),
                                        tempMessage.isNull("content")?"":tempMessage.getString("content"),
                                        tempMessage.isNull("sender_name")?"":tempMessage.getString("sender_name"),
                                        tempMessage.isNull("sender_icon")?"":tempMessage.getString("sender_icon"),
                                        tempMessage.isNull("send_count")?0:tempMessage.getInt("send_count"),
                                        tempMessage.isNull("replied_count")?0:tempMessage.getInt("replied_count"),
                                        tempMessage.isNull("send_time")?"":tempMessage.getString("send_time"),
                                        isClosedCheck,
                                        tempMessage.isNull("close_time")?"":tempMessage.getString("close_time"),
                                        tempMessage.isNull("reply_opt_content")?"":tempMessage.getString("reply_opt_content"),
                                        tempMessage.isNull("special")?"":tempMessage.getString("special"),
                                        replyOptItemsTemp,
                                        tempMessage.isNull("token")?"":tempMessage.getString("token"),
                                        tempMessage.isNull("could_reply")?1:tempMessage.getInt("could_reply"),
                                        tempMessage.isNull("is_own")?0:tempMessage.getInt("is_own"),
                                        tempMessage.isNull("is_urgent")?0:tempMessage.getInt("is_urgent")
                                );
                                System.out.println("temp message detail : " + newMessage.getMessageTitle() + "------" + newMessage.getMessageReplyOptContent());
                                messageList.add(newMessage);
                            }
                            // Copied before the footer is added, so messageListOri holds real rows
                            // only.
                            messageListOri = new ArrayList<>(messageList);
                            swipeLayout.setRefreshing(false);
                            // First draw builds the adapter, and setAdapter adds the footer; later
                            // draws add the footer here and refresh the existing adapter.
                            if (firstSet) {
                                setAdapter();
                            } else {
                                messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
                                mMessageAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // A server-side error keeps the current rows and cache and only ends
                            // the refresh.
                            resultError = true;
                            swipeLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        swipeLayout.setRefreshing(false);
                    }
                }
            } else {
                setAdapter();
            }
        }
    }

    /**
     * Loads the full list for a page: 0 is a refresh that replaces rows and cache, above 1 appends
     * the next page after the cursor, and 1 hands the raw body to analyData as unreplied data.
     * currentType becomes 1 as soon as it is called, before the response.
     */
    public void getInforms(final int page) {
        currentType = 1;
        // Example: with refreshSerial at 3, a refresh makes it 4 and uses 4; a next-page request
        // started earlier kept 3, and its late success is discarded at the check below because 3
        // != 4.
        final int requestSerial = page == 0 ? ++refreshSerial : refreshSerial;
        // Refreshes also set isInHttpMore, so no next-page request starts while a refresh is
        // pending.
        if (page > 1 || page == 0) {
            isInHttpMore = true;
        }
        AsyncHttpClient clientGetMessageAsset = new AsyncHttpClient();
        // Every request of this class also sends the current time in seconds and the user's token
        // as headers.
        clientGetMessageAsset.setUserAgent("PTime.AndroidApi");

        String urlGetMessageAsset = "https://api.service.example/api/message";
        RequestParams paramsGetMessageAsset = new RequestParams();
        paramsGetMessageAsset.put("user_id", NewMainActivity.userId);
        // Only next-page requests send the cursor; page 0 asks from the start.
        if (page > 1) {
            paramsGetMessageAsset.put("inform_time", lastOldInformTime);
            paramsGetMessageAsset.put("inform_id", lastOldInformId);
        }

        long secends = System.currentTimeMillis() / 1000L;
        clientGetMessageAsset.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetMessageAsset.addHeader("ptimeauth", NewMainActivity.userToken);

        clientGetMessageAsset.get(urlGetMessageAsset, paramsGetMessageAsset, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Only next-page results are dropped when stale; refresh results always apply,
                // since the newer refresh supersedes the older page.
                if (page > 1 && requestSerial != refreshSerial) {
                    return;
                }
                isInHttpMore = false;
                // Hidden on every accepted success, including server error results and parse
                // failures below.
                linearLayoutAddMore.setVisibility(View.GONE);
                // Only 200 and 201 are treated as data; any other success code shows a toast and
                // ends the spinner.
                if (i == 200 || i == 201) {
                    String userMessageIndexResults = new String(bytes);
                    if (page > 1 || page == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(userMessageIndexResults);
                            boolean isError = jsonObject.getBoolean("error");
                            if (!isError) {
                                resultError = false;
                                // A refresh also resets the parent's inform state and replaces the
                                // cache, which a next-page result never does.
                                if (page == 0) {
                                    newMessageFragment.resetInformState();
                                    editorSingleInform.putString("inform_list", userMessageIndexResults);
                                    editorSingleInform.commit();
                                }
                                // page < 2 here means page 0, since page 1 went to analyData; the
                                // list is rebuilt from empty.
                                if (page < 2) {
                                    messageList.clear();
                                } else {
                                    // A next page first removes the old footer, e.g. from 16 rows
                                    // index 15, and tells the adapter that index 15 (the new size)
                                    // is gone, before appending.
                                    messageList.remove(messageList.size()-1);
                                    mMessageAdapter.notifyItemRemoved(messageList.size());
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                // 判断是否后面有数据，没有则不去获取
                                int tempInsertItemsCount = jsonArray.length();
                                // A page shorter than perPage is taken as the end of the list.
                                // Nine results against 15 stop paging until a full page comes.
                                couldGetNextPage = tempInsertItemsCount >= perPage;
                                for (int j=0 ; j<jsonArray.length() ; j++) {
                                    JSONObject tempMessage = jsonArray.getJSONObject(j);
                                    int tempMessageId = 0;
                                    if (tempMessage.has("id")) {
                                        if (!tempMessage.isNull("id")) {
                                            tempMessageId = tempMessage.getInt("id");
                                        }
                                    }
                                    int tempInformId = tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id");
                                    boolean isClosedCheck = true;
                                    if (!tempMessage.isNull("is_closed")) {
                                        if (tempMessage.getInt("is_closed") == 0) {
                                            isClosedCheck = false;
                                        } else {
                                            isClosedCheck = true;
                                        }
                                    }
                                    replyOptItems.clear();
                                    ArrayList<ReplyOptItem> replyOptItemsTemp = new ArrayList<ReplyOptItem>();
                                    JSONArray replyOptResult = tempMessage.getJSONArray("inform_reply_opt");
                                    for (int k=0 ; k<replyOptResult.length() ; k++) {
                                        JSONObject tempReplyOpt = replyOptResult.getJSONObject(k);
                                        int tempOptId = tempReplyOpt.isNull("id")?0:tempReplyOpt.getInt("id");
                                        ReplyOptItem tempItem = new ReplyOptItem(
                                                tempOptId,
                                                tempInformId,
                                                tempReplyOpt.isNull("content")?"":tempReplyOpt.getString("content"),
                                                tempReplyOpt.isNull("is_expected")?0:tempReplyOpt.getInt("is_expected"),
                                                tempReplyOpt.isNull("replied_count")?0:tempReplyOpt.getInt("replied_count"),
                                                tempReplyOpt.isNull("url_page")?"":tempReplyOpt.getString("url_page")
                                        );
                                        replyOptItemsTemp.add(tempItem);
                                    }
                                    Message newMessage = new Message(
                                            tempMessageId,
                                            1,
                                            tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id"),
                                            tempMessage.isNull("title")?"":tempMessage.getString("title"),
                                            tempMessage.isNull("content")?"":tempMessage.getString("content"),
                                            tempMessage.isNull("sender_name")?"":tempMessage.getString("sender_name"),
                                            tempMessage.isNull("sender_icon")?"":tempMessage.getString("sender_icon"),
                                            tempMessage.isNull("send_count")?0:tempMessage.getInt("send_count"),
                                            tempMessage.isNull("replied_count")?0:tempMessage.getInt("replied_count"),
                                            tempMessage.isNull("send_time")?"":tempMessage.getString("send_time"),
                                            isClosedCheck,
                                            tempMessage.isNull("close_time")?"":tempMessage.getString("close_time"),
                                            tempMessage.isNull("reply_opt_content")?"":tempMessage.getString("reply_opt_content"),
                                            tempMessage.isNull("special")?"":tempMessage.getString("special"),
                                            replyOptItemsTemp,
                                            tempMessage.isNull("token")?"":tempMessage.getString("token"),
                                            tempMessage.isNull("could_reply")?1:tempMessage.getInt("could_reply"),
                                            tempMessage.isNull("is_own")?0:tempMessage.getInt("is_own"),
                                            tempMessage.isNull("is_urgent")?0:tempMessage.getInt("is_urgent")
                                    );
                                    messageList.add(newMessage);
                                }
                                // Recopied before the footer so filters by type 2 and 3 see all
                                // pages loaded so far.
                                messageListOri = new ArrayList<>(messageList);
                                // A fresh footer keeps the invariant that the last row is the
                                // placeholder.
                                messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
                                mMessageAdapter.notifyDataSetChanged();
                                swipeLayout.setRefreshing(false);
                                // A refresh counts as page 1, so the next scroll asks for page 2.
                                currentPage = page;
                                if (page == 0) {
                                    currentPage = 1;
                                }
                            } else {
                                swipeLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            swipeLayout.setRefreshing(false);
                        }
                    } else {
                        // Page 1 result is routed to analyData as type 0 with firstSet false,
                        // which may skip it when it matches the creation-time cache.
                        analyData(userMessageIndexResults, false, 0);
                    }
                } else {
                    Toast.makeText(getActivity(), "服务器出错", Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Failure always clears the pending flag and spinners, even when detached, so a
                // later scroll or pull can retry.
                linearLayoutAddMore.setVisibility(View.GONE);
                isInHttpMore = false;
                swipeLayout.setRefreshing(false);
                // After detachment no toast or login screen is started, because getActivity() is
                // null.
                if (getActivity() == null) {
                    return;
                }
                // HTTP 401 means authentication failed and sends the user to login; other failures
                // show a network error toast.
                if (i == 401) {
                    // 认证失败，重新登录
                    Constant.intoLogin(getActivity());
                } else {
                    Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads only unreplied messages (is_unreplied=1) into the list. Unlike getInforms it does not
     * write the cache, update messageListOri or touch paging, so a later type 2 or 3 filter still
     * works on the last full list.
     */
    public void getUnrepliedInform() {
        currentType = 0;
        // Spinner is shown immediately; every outcome below turns it off.
        swipeLayout.setRefreshing(true);
        AsyncHttpClient clientGetUnrepliedMessage = new AsyncHttpClient();
        clientGetUnrepliedMessage.setUserAgent("PTime.AndroidApi");

        String urlGetUnrepliedMessage = "https://api.service.example/api/message";
        RequestParams paramsGetUnrepliedMessage = new RequestParams();
        paramsGetUnrepliedMessage.put("user_id", NewMainActivity.userId);
        paramsGetUnrepliedMessage.put("is_unreplied", 1);

        long secends = System.currentTimeMillis() / 1000L;
        clientGetUnrepliedMessage.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetUnrepliedMessage.addHeader("ptimeauth", NewMainActivity.userToken);

        clientGetUnrepliedMessage.get(urlGetUnrepliedMessage, paramsGetUnrepliedMessage, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (i == 200 || i == 201) {
                    String userMessageIndexResults = new String(bytes);

                        try {
                            JSONObject jsonObject = new JSONObject(userMessageIndexResults);
                            boolean isError = jsonObject.getBoolean("error");
                            if (!isError) {
                                swipeLayout.setRefreshing(false);
                                // Rows are cleared and the adapter told at once, so the per-row
                                // insert notices below start from an empty list and their indexes
                                // match.
                                messageList.clear();
                                mMessageAdapter.notifyDataSetChanged();
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                for (int j=0 ; j<jsonArray.length() ; j++) {
                                    JSONObject tempMessage = jsonArray.getJSONObject(j);
                                    int tempMessageId = 0;
                                    if (tempMessage.has("id")) {
                                        if (!tempMessage.isNull("id")) {
                                            tempMessageId = tempMessage.getInt("id");
                                        }
                                    }

                                    int tempInformId = tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id");
                                    // Read into locals here while the Message below parses the
                                    // same keys again; the locals do not change what is built.
                                    int tempIsOwn = tempMessage.isNull("is_own")?0:tempMessage.getInt("is_own");
                                    int tempCouldReply = tempMessage.isNull("could_reply")?1:tempMessage.getInt("could_reply");
                                    String tempMessageContent = tempMessage.isNull("reply_opt_content")?"":tempMessage.getString("reply_opt_content");
                                    boolean isClosedCheck = true;
                                    if (!tempMessage.isNull("is_closed")) {
                                        if (tempMessage.getInt("is_closed") == 0) {
                                            isClosedCheck = false;
                                        } else {
                                            isClosedCheck = true;
                                        }
                                    }
                                    replyOptItems.clear();
                                    ArrayList<ReplyOptItem> replyOptItemsTemp = new ArrayList<ReplyOptItem>();
                                    JSONArray replyOptResult = tempMessage.getJSONArray("inform_reply_opt");
                                    for (int k=0 ; k<replyOptResult.length() ; k++) {
                                        JSONObject tempReplyOpt = replyOptResult.getJSONObject(k);
                                        int tempOptId = tempReplyOpt.isNull("id")?0:tempReplyOpt.getInt("id");
                                        ReplyOptItem tempItem = new ReplyOptItem(
                                                tempOptId,
                                                tempInformId,
                                                tempReplyOpt.isNull("content")?"":tempReplyOpt.getString("content"),
                                                tempReplyOpt.isNull("is_expected")?0:tempReplyOpt.getInt("is_expected"),
                                                tempReplyOpt.isNull("replied_count")?0:tempReplyOpt.getInt("replied_count"),
                                                tempReplyOpt.isNull("url_page")?"":tempReplyOpt.getString("url_page")
                                        );
                                        replyOptItemsTemp.add(tempItem);
                                    }
                                    Message newMessage = new Message(
                                            tempMessageId,
                                            1,
                                            tempMessage.isNull("inform_id")?0:tempMessage.getInt("inform_id"),
                                            tempMessage.isNull("title")?"":tempMessage.getString("title"),
                                            tempMessage.isNull("content")?"":tempMessage.getString("content"),
                                            tempMessage.isNull("sender_name")?"":tempMessage.getString("sender_name"),
                                            tempMessage.isNull("sender_icon")?"":tempMessage.getString("sender_icon"),
                                            tempMessage.isNull("send_count")?0:tempMessage.getInt("send_count"),
                                            tempMessage.isNull("replied_count")?0:tempMessage.getInt("replied_count"),
                                            tempMessage.isNull("send_time")?"":tempMessage.getString("send_time"),
                                            isClosedCheck,
                                            tempMessage.isNull("close_time")?"":tempMessage.getString("close_time"),
                                            tempMessage.isNull("reply_opt_content")?"":tempMessage.getString("reply_opt_content"),
                                            tempMessage.isNull("special")?"":tempMessage.getString("special"),
                                            replyOptItemsTemp,
                                            tempMessage.isNull("token")?"":tempMessage.getString("token"),
                                            tempMessage.isNull("could_reply")?1:tempMessage.getInt("could_reply"),
                                            tempMessage.isNull("is_own")?0:tempMessage.getInt("is_own"),
                                            tempMessage.isNull("is_urgent")?0:tempMessage.getInt("is_urgent")
                                    );
                                    messageList.add(newMessage);
                                    // Because the list was emptied first, row j sits at adapter
                                    // position j.
                                    mMessageAdapter.notifyItemInserted(j);
                                }
                                messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
                                // Footer index equals the result count, e.g. 4 results put it at
                                // position 4.
                                mMessageAdapter.notifyItemInserted(jsonArray.length());
                                // An empty result still leaves the footer and adds a toast saying
                                // there are no unreplied informs.
                                if (jsonArray.length() == 0) {
                                    Toast.makeText(getActivity(), "暂无未回复通知", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                swipeLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            swipeLayout.setRefreshing(false);
                        }
                } else {
                    Toast.makeText(getActivity(), "服务器出错", Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                throwable.printStackTrace();
                swipeLayout.setRefreshing(false);
                if (getActivity() == null) {
                    return;
                }
                if (i == 401) {
                    // 认证失败，重新登录
                    Constant.intoLogin(getActivity());
                } else {
                    Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adds the footer to messageList and attaches a new adapter with the row tap handler. Each
     * call appends one more footer to the current list before binding it.
     */
    private void setAdapter() {
        swipeLayout.setRefreshing(false);
        messageList.add(new Message(0, 0, 0, "", "", "", "", 0, 0, "", false, "", "", "", new ArrayList<ReplyOptItem>(), "", 0, 0, 0));
        mMessageAdapter = new MessageAdapter(getActivity(), messageList);
        mRecyclerView.setAdapter(mMessageAdapter);
        // The tap handler reads static MessageAdapter.clickType and clickReplyPos to choose the
        // action for the tapped row.
        mMessageAdapter.setOnItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                newMessageFragment.hideToolBox();
                // The last position is the footer placeholder, so taps on it do nothing beyond
                // hiding the tool box.
                if (position != (messageList.size() - 1)) {
                    tempMessage = messageList.get(position);
                    // "statistic" opens the statistics screen on index 3 with the row's message
                    // id, reply flag and inform id.
                    if (MessageAdapter.clickType.equals("statistic")) {
                        Intent intent = new Intent(getActivity(), MessageStatistics.class);
                        intent.putExtra("message_id", tempMessage.getMessageId());
                        intent.putExtra("could_reply", tempMessage.getMessageCouldReply());
                        intent.putExtra("inform_id", tempMessage.getMessageInformId());
                        intent.putExtra("fragment_index", 3);
                        getActivity().startActivity(intent);
                    } else if (MessageAdapter.clickType.equals("direct_reply") && MessageAdapter.clickReplyPos == 3) {

                        // replyMessageInListPage builds its URL and token from these fields, and
                        // its success handler updates tempMessage in messageList. All of them
                        // must be set before it is called.
                        dialogToken = tempMessage.getMessageReplyToken();
                        dialogMessageId = tempMessage.getMessageId();
                        dialogInformId = tempMessage.getMessageInformId();
                        replyOptItemsInDialog = tempMessage.getMessageReplyOptItems();

                        dialog = new Dialog(getActivity());
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tempView = inflater.inflate(R.layout.message_list_reply_dialog, null);
                        final MaterialEditText attachMsgContent = (MaterialEditText) tempView.findViewById(R.id.attach_edittext);
                        replyDialogContent = (TextView)tempView.findViewById(R.id.reply_dialog_content);
                        // An empty title falls back to the message body as the dialog's heading.
                        replyDialogContent.setText(tempMessage.getMessageTitle().length()==0?tempMessage.getMessageContent():tempMessage.getMessageTitle());
                        rvReplyOpt = (RecyclerView)tempView.findViewById(R.id.rv_reply_opt);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        rvReplyOpt.setLayoutManager(linearLayoutManager);
                        // The dialog shares the Message's own option list, so option positions map
                        // straight to replyOptItemsInDialog indexes.
                        replyOptAdapter = new ReplyOptAdapter(getActivity(), replyOptItemsInDialog);
                        rvReplyOpt.setAdapter(replyOptAdapter);

                        ViewGroup.LayoutParams layoutParams = rvReplyOpt.getLayoutParams();
                        // Height is fixed to 52dp per option converted to pixels, e.g. 3 options
                        // give 156dp, so the list shows all options without scrolling.
                        layoutParams.height = replyOptItemsInDialog.size() * DensityUtil.dip2px(getActivity(), 52);

                        replyOptAdapter.setOnItemClickListener(new ReplyOptAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int optPosition) {

                                // The dialog closes before the request is sent. optPosition is the
                                // index into replyOptItemsInDialog, and the extra text is read at
                                // click time.
                                dialog.dismiss();
                                Snackbar.make(mRecyclerView, "回复中...", Snackbar.LENGTH_SHORT).show();
                                ReplyOptItem tempReplyOptItem = replyOptItemsInDialog.get(optPosition);
                                int tempReplyOptId = tempReplyOptItem.getReplyId();
                                int tempReplyOptCount = tempReplyOptItem.getReplyRepliedCount();
                                String tempReplyOptContent = tempReplyOptItem.getReplyContent();
                                // The previous choice is passed as oldOptContent; the success
                                // handler compares the new choice with the current tempMessage
                                // instead.
                                String tempOldReplyOptContent = tempMessage.getMessageReplyOptContent();
                                String tempReplyUrlPage = tempReplyOptItem.getReplyPageUrl();
                                replyMessageInListPage(tempReplyOptId, tempReplyOptContent, tempOldReplyOptContent, tempReplyOptCount, tempReplyUrlPage, attachMsgContent.getText().toString());

                            }

                            @Override
                            public void onItemLongClick(View view, int optPosition) {

                            }
                        });

                        Window dialogWindow = dialog.getWindow();
                        // requestWindowFeature must come before setContentView, since Android
                        // rejects feature requests once content has been added.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(tempView);
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        // Gravity is set on the window, and the attributes object read above is
                        // written back afterwards.
                        dialogWindow.setGravity(Gravity.CENTER);
                        dialogWindow.setAttributes(lp);
                        dialog.show();

                    } else if (MessageAdapter.clickType.equals("direct_reply") && MessageAdapter.clickReplyPos != 3) {
                        // Same dialog fields as the dialog path, because replyMessageInListPage
                        // reads the token and message id from them.
                        dialogToken = tempMessage.getMessageReplyToken();
                        dialogMessageId = tempMessage.getMessageId();
                        dialogInformId = tempMessage.getMessageInformId();
                        ArrayList<ReplyOptItem> replyOptItemsTemp = tempMessage.getMessageReplyOptItems();
                        // Example: control 2 on a message with one option, or any control with
                        // none, gets a cannot-reply snackbar instead of a request.
                        if (replyOptItemsTemp.size() == 0 || (MessageAdapter.clickReplyPos==2 && replyOptItemsTemp.size()<2)) {
                            Snackbar.make(mRecyclerView, "无法回复", Snackbar.LENGTH_SHORT).show();
                        } else {
                            // clickReplyPos is 1-based: control 1 uses option index 0, control 2
                            // uses option index 1.
                            ReplyOptItem targetItem = replyOptItemsTemp.get(MessageAdapter.clickReplyPos - 1);
                            // Direct replies send no extra text, so attached_msg is left out of
                            // the request.
                            replyMessageInListPage(targetItem.getReplyId(), targetItem.getReplyContent(), tempMessage.getMessageReplyOptContent(), targetItem.getReplyRepliedCount(), targetItem.getReplyPageUrl(), "");
                        }
                    } else {
                        // The three detail branches send identical extras and differ only in
                        // fragment_index: 2 after "reply_done_click", 3 after "reply_stat_click",
                        // 1 otherwise.
                        if (MessageAdapter.clickType.equals("reply_done_click")) {
                            Intent itemIntent = new Intent(getActivity(), MessageDetailUltra.class);
                            itemIntent.putExtra("detail_content", tempMessage.getMessageContent());
                            itemIntent.putExtra("detail_team", "");
                            itemIntent.putExtra("detail_sender", tempMessage.getMessageSender());
                            itemIntent.putExtra("detail_send_time", tempMessage.getMessageSendTime());
                            itemIntent.putExtra("detail_type", "123123");

                            itemIntent.putExtra("inform_id", tempMessage.getMessageInformId());
                            itemIntent.putExtra("could_reply", tempMessage.getMessageCouldReply());
                            itemIntent.putExtra("message_id", tempMessage.getMessageId());
                            itemIntent.putExtra("token", tempMessage.getMessageReplyToken());
                            itemIntent.putExtra("reply_content", tempMessage.getMessageReplyOptContent());
                            itemIntent.putExtra("detail_status", true);
                            itemIntent.putExtra("fragment_index", 2);

                            getActivity().startActivity(itemIntent);
                        } else if (MessageAdapter.clickType.equals("reply_stat_click")) {
                            Intent itemIntent = new Intent(getActivity(), MessageDetailUltra.class);
                            itemIntent.putExtra("detail_content", tempMessage.getMessageContent());
                            itemIntent.putExtra("detail_team", "");
                            itemIntent.putExtra("detail_sender", tempMessage.getMessageSender());
                            itemIntent.putExtra("detail_send_time", tempMessage.getMessageSendTime());
                            itemIntent.putExtra("detail_type", "123123");

                            itemIntent.putExtra("inform_id", tempMessage.getMessageInformId());
                            itemIntent.putExtra("could_reply", tempMessage.getMessageCouldReply());
                            itemIntent.putExtra("message_id", tempMessage.getMessageId());
                            itemIntent.putExtra("token", tempMessage.getMessageReplyToken());
                            itemIntent.putExtra("reply_content", tempMessage.getMessageReplyOptContent());
                            itemIntent.putExtra("detail_status", true);
                            itemIntent.putExtra("fragment_index", 3);

                            getActivity().startActivity(itemIntent);
                        } else {
                            Intent itemIntent = new Intent(getActivity(), MessageDetailUltra.class);
                            itemIntent.putExtra("detail_content", tempMessage.getMessageContent());
                            itemIntent.putExtra("detail_team", "");
                            itemIntent.putExtra("detail_sender", tempMessage.getMessageSender());
                            itemIntent.putExtra("detail_send_time", tempMessage.getMessageSendTime());
                            itemIntent.putExtra("detail_type", "123123");

                            itemIntent.putExtra("inform_id", tempMessage.getMessageInformId());
                            itemIntent.putExtra("could_reply", tempMessage.getMessageCouldReply());
                            itemIntent.putExtra("message_id", tempMessage.getMessageId());
                            itemIntent.putExtra("token", tempMessage.getMessageReplyToken());
                            itemIntent.putExtra("reply_content", tempMessage.getMessageReplyOptContent());
                            itemIntent.putExtra("detail_status", true);
                            itemIntent.putExtra("fragment_index", 1);

                            getActivity().startActivity(itemIntent);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // First resume after creation refreshes from the server over the cached rows drawn in
        // onCreateView.
        if (isFirstIn) {
            getInforms(0);
            isFirstIn = false;
        }
        // newInformRefresh is a shared static countdown: each resume with a positive value
        // refreshes once and lowers it by one. A reply sets it to 2, so the next two resumes each
        // refresh.
        if (NewMessageFragment.newInformRefresh > 0) {
            getInforms(0);
            NewMessageFragment.newInformRefresh--;
        }
    }

    /**
     * Posts the chosen option for dialogMessageId with dialogToken, then updates tempMessage in
     * the list and may open the page described by urlPage. optCount and oldOptContent are taken
     * but not read. A reply method id of 1 is always sent.
     */
    public void replyMessageInListPage(final int optId, final String optContent, final String oldOptContent, final int optCount, final String urlPage, String attachString) {
        AsyncHttpClient clientMessageReply = new AsyncHttpClient();
        String urlMessageReply = "https://api.service.example/api/message/" + dialogMessageId + "/reply";
        System.out.println("reply opt http address : "+urlMessageReply);
        RequestParams paramsMessageReply = new RequestParams();
        paramsMessageReply.put("token", dialogToken);
        paramsMessageReply.put("user_id", NewMainActivity.userId);
        paramsMessageReply.put("reply_opt_id", optId);
        paramsMessageReply.put("reply_method_id", 1);
        // attached_msg is sent only when text was entered; an empty string leaves the key out.
        if (attachString.length() > 0) {
            paramsMessageReply.put("attached_msg", attachString);
        }

        long secends = System.currentTimeMillis() / 1000L;
        clientMessageReply.addHeader("clientdate", "" + String.valueOf(secends));
        clientMessageReply.addHeader("ptimeauth", NewMainActivity.userToken);

        clientMessageReply.post(urlMessageReply, paramsMessageReply, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (i == 200 || i == 201) {
                    String messageDetailResults = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(messageDetailResults);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            // Successful replies call the parent's changeTagNumber with 1 before
                            // anything else.
                            newMessageFragment.changeTagNumber(1);

                            // Raised to 2 but never lowered here, so a higher pending count from
                            // elsewhere is kept.
                            if (NewMessageFragment.newInformRefresh < 2) {
                                NewMessageFragment.newInformRefresh = 2;
                            }

                            // The replied count goes up only when the message had no reply before.
                            // A repeat reply leaves the count as it is and stores a changed choice.
                            if (tempMessage.getMessageReplyOptContent().length() == 0) {
                                tempMessage.setMessageRepliedCount(tempMessage.getMessageRepliedCount() + 1);
                                tempMessage.setMessageReplyOptContent(optContent);
                            } else {
                                if (!optContent.equals(tempMessage.getMessageReplyOptContent())) {
                                    tempMessage.setMessageReplyOptContent(optContent);
                                }
                            }
                            // tempMessage comes from the last item click, not from this response;
                            // its row is looked up in the current list.
                            int replyPosition = messageList.indexOf(tempMessage);
                            // A row missing from the current list, for example after a refresh
                            // replaced the objects, is not updated on screen.
                            if (replyPosition >= 0) {
                                messageList.set(replyPosition, tempMessage);
                                mMessageAdapter.notifyItemChanged(replyPosition);
                            }

                            if (urlPage.length() > 0) {
                                try {
                                    // If urlPage is not JSON, the catch opens it as a web page
                                    // through openUrlHook; a page descriptor that a step below
                                    // fails on (a missing "params" key, for example) opens nothing.
                                    // Either way the user sees the success toast.
                                    JSONObject jsonObjectResult = new JSONObject(urlPage);
                                    // Known page values are inform.show, inform.setting,
                                    // inform.send, team.explore and team.invite; any other value
                                    // opens nothing but still shows the success toast.
                                    String pageType = jsonObjectResult.getString("page");
                                    if (pageType.equals("inform.show")) {
                                        JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                        String paramTag = jsonObjectParam.getString("tag");
                                        int paramInformId = jsonObjectParam.getInt("id");
                                        Intent intentPage = new Intent(getActivity(), MessageDetailUltra.class);
                                        intentPage.putExtra("is_http", true);
                                        intentPage.putExtra("inform_id", paramInformId);
                                        // Only the "stats" tag selects index 3; other tags leave
                                        // fragment_index unset for the detail screen.
                                        if (paramTag.equals("stats")) {
                                            intentPage.putExtra("fragment_index", 3);
                                        }
                                        getActivity().startActivity(intentPage);
                                    } else if (pageType.equals("inform.setting")) {
                                        Intent intentInformSetting = new Intent(getActivity(), InformMethodSetting.class);
                                        getActivity().startActivity(intentInformSetting);
                                    } else if (pageType.equals("inform.send")) {
                                        JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                        String title = jsonObjectParam.getString("title");
                                        int teamId = jsonObjectParam.getInt("team_id");
                                        int userId = jsonObjectParam.getInt("user_id");
                                        // Both ids must be positive; otherwise a toast reports the
                                        // data cannot open a page and no activity starts.
                                        if (teamId > 0 && userId > 0) {
                                            Intent intentInformSend = new Intent(getActivity(), CreateInform.class);
                                            intentInformSend.putExtra("url_page_title", title);
                                            intentInformSend.putExtra("url_page_from", 1);
                                            intentInformSend.putExtra("url_page_team_id", teamId);
                                            intentInformSend.putExtra("url_page_user_id", userId);
                                            try {
                                                // The team name is looked up in the shared team-list
                                                // JSON; a parse failure is swallowed and the screen
                                                // opens without url_page_team_name.
                                                JSONObject jsonObjectTeamList = new JSONObject(NewSingleTeamFragment.teamList);
                                                JSONArray jsonArray = jsonObjectTeamList.getJSONArray("result");
                                                for (int k=0 ; k<jsonArray.length() ; k++) {
                                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(k);
                                                    int tempTeamId = jsonObjectTemp.isNull("id")?0:jsonObjectTemp.getInt("id");
                                                    String tempTeamName = jsonObjectTemp.isNull("name")?"":jsonObjectTemp.getString("name");
                                                    if (tempTeamId == teamId) {
                                                        intentInformSend.putExtra("url_page_team_name", tempTeamName);
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                            getActivity().startActivity(intentInformSend);
                                        } else {
                                            Toast.makeText(getActivity(), "数据出错，暂无法跳转", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (pageType.equals("team.explore")) {
                                        Intent intentTeamSearch = new Intent(getActivity(), TeamSearch.class);
                                        getActivity().startActivity(intentTeamSearch);
                                    } else if (pageType.equals("team.invite")) {
                                        Intent intentTeamInvite = new Intent(getActivity(), InviteMethod.class);
                                        intentTeamInvite.putExtra("is_from_url",1);
                                        JSONObject jsonObjectParam = jsonObjectResult.getJSONObject("params");
                                        int teamId = jsonObjectParam.getInt("team_id");
                                        // Needs a positive team id and a non-empty team list; the
                                        // four team extras are set only when a team with that id
                                        // is found.
                                        if (teamId > 0 && NewSingleTeamFragment.teamList.length()>0) {
                                            try {
                                                JSONObject jsonObjectTeamList = new JSONObject(NewSingleTeamFragment.teamList);
                                                JSONArray jsonArray = jsonObjectTeamList.getJSONArray("result");
                                                for (int k=0 ; k<jsonArray.length() ; k++) {
                                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(k);
                                                    int tempTeamId = jsonObjectTemp.isNull("id")?0:jsonObjectTemp.getInt("id");
                                                    String tempTeamName = jsonObjectTemp.isNull("name")?"":jsonObjectTemp.getString("name");
                                                    int tempTeamLeaderId = jsonObjectTemp.isNull("leader_id")?0:jsonObjectTemp.getInt("leader_id");
                                                    String tempTeamIcon = jsonObjectTemp.isNull("icon")?"":jsonObjectTemp.getString("icon");
                                                    if (tempTeamId == teamId) {
                                                        intentTeamInvite.putExtra("url_team_id", teamId);
                                                        intentTeamInvite.putExtra("url_team_name", tempTeamName);
                                                        intentTeamInvite.putExtra("url_team_leader_id", tempTeamLeaderId);
                                                        intentTeamInvite.putExtra("url_team_icon", tempTeamIcon);
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // When the team list fails to parse, a toast points
                                                // the user to the team page, yet the invite screen
                                                // below is still started with only is_from_url set.
                                                Toast.makeText(getActivity(), "请至团队页面打开团队进行操作", Toast.LENGTH_SHORT).show();
                                                e.printStackTrace();
                                            }
                                            getActivity().startActivity(intentTeamInvite);
                                        } else {
                                            Toast.makeText(getActivity(), "数据出错，暂无法跳转", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Reached after every page type, matched or not, so a parsed
                                    // descriptor always ends with the success toast.
                                    Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "回复成功", Toast.LENGTH_SHORT).show();
                                    // A string starting with "{" is a broken descriptor and opens
                                    // nothing; anything else is treated as a URL for the web
                                    // holder.
                                    if (!urlPage.trim().startsWith("{")) {
                                        openUrlHook(urlPage);
                                    }
                                }
                            } else {
                                // With no page to open, success is shown as a snackbar instead of
                                // a toast.
                                Snackbar.make(mRecyclerView, "回复成功", Snackbar.LENGTH_SHORT).show();
                            }
                        } else {
                            // An error result shows the server's "message" text; if that key is
                            // missing the outer catch shows a parse error instead.
                            Snackbar.make(mRecyclerView, jsonObject.getString("message").toString(), Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Snackbar.make(mRecyclerView, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(mRecyclerView, "服务器出错", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Nothing is shown once the fragment has left its activity, since getActivity()
                // returns null then.
                if (getActivity() == null) {
                    return;
                }
                // A 401 sends the user to login as in the list requests; any other failure shows a
                // network snackbar.
                if (i == 401) {
                    // 认证失败，重新登录
                    Constant.intoLogin(getActivity());
                } else {
                    Snackbar.make(mRecyclerView, "网络请求出错，请检查网络", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens the given address in WebAppHolder along with the current user's id, number and icon
     * from NewMainActivity's static fields. Needs an attached activity, since getActivity() is
     * used without a check.
     */
    public void openUrlHook(String tempHook) {
        Intent intent = new Intent(getActivity(), WebAppHolder.class);
        intent.putExtra("url", tempHook);
        intent.putExtra("user_id", NewMainActivity.userId);
        intent.putExtra("number", NewMainActivity.userNumber);
        intent.putExtra("icon", NewMainActivity.userIcon);
        getActivity().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
