/*
 * Shows the comment thread for one object, named by intent extras, and lets the user page, reply
 * to, star, delete and post comments. onCreate checks the extras, builds the list with one
 * placeholder row and starts getFirstComment, which replaces appComments with the hot entries
 * followed by the new entries plus a trailing placeholder, then rebuilds the adapter through
 * setAdapter. The scroll listener calls getMoreComment to insert further pages before that
 * placeholder. Row clicks route to starComment, unStarComment or deleteComment, which change
 * entries in place, while createComment posts and then reloads. Every request carries a clientdate
 * header and the static NewMainActivity.userToken; isInHttpMore and isInCreateComment keep paging
 * and posting to one request at a time.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.AppCommentAdapter;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppComment extends BaseActivity {

    /**
     * Bound to this activity when the instance is built; used as the context for toasts, the
     * adapter, the loading overlay and intents.
     */
    private Context context = AppComment.this;
    /**
     * Value of the "object" extra, sent as the "object" parameter on every list and create
     * request; an empty string sends onCreate down its error branch.
     */
    private String commentOject;
    private ActionBar actionBar;
    /**
     * Zero counts as invalid in onCreate, so no list is set up and no request is made.
     */
    private int appId;
    /**
     * Copied from the static NewMainActivity.userId when the instance is built, and overwritten
     * from saved state if the activity is recreated.
     */
    private int userId = NewMainActivity.userId;
    private LinearLayout llErrorWrap;
    /**
     * Read from the intent only to build the ActionBar title; posting or deleting does not change
     * it.
     */
    private int commentCount = 0;
    private String objectId;
    private DynamicBox box;
    private SwipeRefreshLayout swipeLayout;
    /**
     * The list shared by reference with the adapter: hot entries first, new entries next, and one
     * placeholder entry last. getMoreComment depends on that placeholder staying at the end.
     */
    private ArrayList<cn.talvevan.ptime.object.AppComment> appComments;
    private AppCommentAdapter appCommentAdapter;
    private RecyclerView rvComments;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Sizes of the hot and new arrays from the most recent first load; newCount decides whether
     * scrolling to the bottom may page at all.
     */
    private int hotCount = 0;
    private int newCount = 0;
    /**
     * Set on each first load to whether the new array held a full page of 20.
     */
    private boolean couldGetNextPage = true;
    private LinearLayout llAddMore;
    /**
     * True from the start of getMoreComment until either of its callbacks runs, so an
     * idle-at-bottom scroll during a fetch starts no second request.
     */
    private boolean isInHttpMore = false;
    /**
     * Last page merged into the list; a first load counts as page 1, and the value moves forward
     * only after a page is parsed successfully.
     */
    private int currentPage = 1;
    private TextView targetText;
    private LinearLayout llTargetWrap;
    /**
     * Id of the comment being replied to; 0 means a top-level comment. A reply click sets it, and
     * it is cleared by tapping the target bar or by a successful post.
     */
    private int reCommentId = 0;
    private EditText editTextComment;
    private LinearLayout llCreateComment;
    /**
     * True while a create request is in flight; the submit button checks it before calling
     * createComment.
     */
    private boolean isInCreateComment = false;
    /**
     * Root view that the DynamicBox covers with its loading and retry layouts.
     */
    private View wholeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the user id and token before any view or request exists, so the first load
        // after recreation sends the saved credentials. The token is written back into the static
        // field that every request header reads.
        if (savedInstanceState != null)
        {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_app_comment);

        //设置ActionBar
        actionBar = getSupportActionBar();
        // The up arrow produces android.R.id.home, which onOptionsItemSelected handles by
        // finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // All four values come from the launching intent; getIntExtra falls back to 0 when an
        // extra is absent.
        commentCount = getIntent().getIntExtra("count", 0);
        commentOject = getIntent().getStringExtra("object");
        appId = getIntent().getIntExtra("app_id", 0);
        objectId = getIntent().getStringExtra("object_id");
        // Shows the count from the caller, e.g. a count of 12 gives a title ending in " (12)".
        actionBar.setTitle("评论" + " (" + commentCount + ")");

        llErrorWrap = (LinearLayout) findViewById(R.id.comment_error_wrap);
        // In the error branch none of the list views, listeners or requests are set up, so the
        // fields below stay null and only the error wrapper is shown.
        if ("".equals(commentOject) || appId == 0) { //参数异常，显示错误
            llErrorWrap.setVisibility(View.VISIBLE);
        }
        else { //正常情况
            llErrorWrap.setVisibility(View.GONE);

            //添加评论列表更多加载动画
            llAddMore = (LinearLayout) findViewById(R.id.comment_list_add_more);
            // The footer spinner stays hidden until the scroll listener starts a page fetch.
            llAddMore.setVisibility(View.GONE);

            wholeView = findViewById(R.id.whole_page);
            //添加加载动画
            box = new DynamicBox(context, wholeView);
            box.setLoadingMessage("加载评论中...");
            box.setOtherExceptionTitle("获取评论失败");
            box.setOtherExceptionMessage("点击重试");
            box.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFirstComment();
                }
            });

            //下拉刷新评论列表
            swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
            // Colors cycle through the pull-to-refresh spinner; a pull reruns the full first load
            // rather than fetching a page.
            swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeLayout.setRefreshing(false);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getFirstComment();
                }
            });

            // Seeds the list with one placeholder so the adapter has an item before the network
            // answers; the hot count starts at 0.
            appComments = new ArrayList<>();
            appComments.add(new cn.talvevan.ptime.object.AppComment(0, "", 0, "", 0,
                    "", "", 0, "", 0));
            rvComments = (RecyclerView) findViewById(R.id.app_comment_list);

            appCommentAdapter = new AppCommentAdapter(context, appComments, 0);

            linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvComments.setLayoutManager(linearLayoutManager);
            rvComments.setAdapter(appCommentAdapter);

            //向下加载监听
            rvComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Direction of the latest scroll event, kept so that paging only starts after a
                // downward drag.
                boolean isSlidingToLast = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Paging is only considered when the first load returned at least 20 new
                    // comments: 20 passes the check (20 > 19), while 15 leaves the thread on page
                    // 1 until the next refresh.
                    if (newCount > 19 && couldGetNextPage)
                    {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            LinearLayoutManager manager = (LinearLayoutManager) rvComments.getLayoutManager();
                            // 获得当前屏幕显示的最后一个item的position
                            int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
                            int totalItemCount = manager.getItemCount();

                            // Requires the last movement to be downward, so settling at the bottom
                            // after an upward scroll does not fetch.
                            if (lastVisibleItem == (totalItemCount - 1) && isSlidingToLast) {
                                // 此时已经到达列表底部了
                                if (!isInHttpMore) {
                                    // currentPage itself advances only in the success path of
                                    // getMoreComment, so a failed page is requested again the next
                                    // time the list settles at the bottom.
                                    int tempPage = currentPage + 1;
                                    llAddMore.setVisibility(View.VISIBLE);
                                    getMoreComment(tempPage);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // A dy of 0 counts as not sliding down.
                    if (dy > 0) {
                        isSlidingToLast = true;
                    } else {
                        isSlidingToLast = false;
                    }
                }
            });

            targetText = (TextView) findViewById(R.id.target_text);
            llTargetWrap = (LinearLayout) findViewById(R.id.comment_target_wrap);
            // Tapping the reply target bar cancels the reply, so the next post goes out without
            // replied_comment_id.
            llTargetWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reCommentId = 0;
                    targetText.setText("");
                    llTargetWrap.setVisibility(View.GONE);
                }
            });

            editTextComment = (EditText) findViewById(R.id.edit_comment);
            llCreateComment = (LinearLayout) findViewById(R.id.create_comment);
            llCreateComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks a second submission while one is in flight; the flag is cleared in
                    // both of createComment's callbacks.
                    if (isInCreateComment == true) {
                        Toast.makeText(context, "尚有评论正在提交中，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // The length counts characters of the raw text, spaces included, so any
                        // two characters pass.
                        if (editTextComment.getText().length() < 2) {
                            Toast.makeText(context, "评论内容最少为两个字", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            createComment();
                        }
                    }
                }
            });

            // The initial load runs only when the extras passed validation.
            getFirstComment();
        }
    }

    /**
     * 第一次加载评论
     */
    private void getFirstComment() {
        // Turns the pull spinner on for button and overlay retries too; both callbacks turn it
        // off.
        swipeLayout.setRefreshing(true);

        // A new client is built for each call, so the headers added here belong to this request
        // only.
        AsyncHttpClient clientAddComment = new AsyncHttpClient();
        clientAddComment.addHeader("Host", "comment");
        String urlAddComment = "https://api.comments.example/comment/firstload";
        RequestParams requestParams = new RequestParams();
        requestParams.put("object", commentOject);
        requestParams.put("object_id", objectId);
        requestParams.put("app_id", appId);
        requestParams.put("user_id", userId);
        // Whole seconds since the epoch; e.g. 5,000,123 ms gives a clientdate of "5000".
        long secends = System.currentTimeMillis() / 1000;
        clientAddComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientAddComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientAddComment.get(urlAddComment, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                swipeLayout.setRefreshing(false);
                // Only 200 and 201 count as success; any other status reaching onSuccess shows the
                // retry overlay.
                if (statusCode == 200 || statusCode == 201)
                {
                    try {
                        String result = new String(response);
                        System.out.println("result string : " + result);
                        // Expects an object with a boolean "error" and a "result" holding "hot"
                        // and "new" arrays; a missing key throws and is caught below, which shows
                        // the retry overlay.
                        JSONObject resultJSON = new JSONObject(result);
                        boolean error = resultJSON.getBoolean("error");
                        if (error == false)
                        {
                            // Cleared in place rather than replaced, because the adapter still
                            // holds this same list.
                            appComments.clear();
                            JSONObject jsonResult= resultJSON.getJSONObject("result");
                            JSONArray jsonArrayHot = jsonResult.getJSONArray("hot");
                            JSONArray jsonArrayNew = jsonResult.getJSONArray("new");
                            hotCount = jsonArrayHot.length();
                            newCount = jsonArrayNew.length();
                            for (int i = 0; i < jsonArrayHot.length(); i++)
                            {
                                JSONObject jsonObject= jsonArrayHot.getJSONObject(i);
                                // isNull is true for a missing key as well as for JSON null, so
                                // each absent field becomes 0 or "" instead of throwing.
                                cn.talvevan.ptime.object.AppComment appComment = new cn.talvevan.ptime.object.AppComment(
                                        jsonObject.isNull("id")?0:jsonObject.getInt("id"),
                                        jsonObject.isNull("content")?"":jsonObject.getString("content"),
                                        jsonObject.isNull("star_count")?0:jsonObject.getInt("star_count"),
                                        jsonObject.isNull("created_at")?"":jsonObject.getString("created_at"),
                                        jsonObject.isNull("is_deleted")?0:jsonObject.getInt("is_deleted"),
                                        jsonObject.isNull("user_name")?"":jsonObject.getString("user_name"),
                                        jsonObject.isNull("user_icon")?"":jsonObject.getString("user_icon"),
                                        jsonObject.isNull("is_owned")?0:jsonObject.getInt("is_owned"),
                                        jsonObject.isNull("replied_user_name")?"":jsonObject.getString("replied_user_name"),
                                        jsonObject.isNull("is_stared")?0:jsonObject.getInt("is_stared")
                                );
                                appComments.add(appComment);
                            }
                            // New entries go after every hot entry, so hot entries fill indices 0
                            // to hotCount-1.
                            for (int i = 0; i < jsonArrayNew.length(); i++)
                            {
                                JSONObject jsonObject= jsonArrayNew.getJSONObject(i);
                                cn.talvevan.ptime.object.AppComment appComment = new cn.talvevan.ptime.object.AppComment(
                                        jsonObject.isNull("id")?0:jsonObject.getInt("id"),
                                        jsonObject.isNull("content")?"":jsonObject.getString("content"),
                                        jsonObject.isNull("star_count")?0:jsonObject.getInt("star_count"),
                                        jsonObject.isNull("created_at")?"":jsonObject.getString("created_at"),
                                        jsonObject.isNull("is_deleted")?0:jsonObject.getInt("is_deleted"),
                                        jsonObject.isNull("user_name")?"":jsonObject.getString("user_name"),
                                        jsonObject.isNull("user_icon")?"":jsonObject.getString("user_icon"),
                                        jsonObject.isNull("is_owned")?0:jsonObject.getInt("is_owned"),
                                        jsonObject.isNull("replied_user_name")?"":jsonObject.getString("replied_user_name"),
                                        jsonObject.isNull("is_stared")?0:jsonObject.getInt("is_stared")
                                );
                                appComments.add(appComment);
                            }
                            //重新加载后从第一页开始翻页
                            couldGetNextPage = jsonArrayNew.length() >= 20;
                            currentPage = 1;
                            // Restores the trailing placeholder that getMoreComment inserts in
                            // front of.
                            appComments.add(new cn.talvevan.ptime.object.AppComment(0, "", 0, "", 0,
                                    "", "",  0, "", 0));
                            box.hideAll();
                            // Passes the number of hot entries, which lead the list, to the
                            // adapter built in setAdapter.
                            setAdapter(jsonArrayHot.length());
                        }
                        else {
                            // A server-reported error leaves the list untouched and offers a retry
                            // through the overlay.
                            box.showExceptionLayout();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        box.showExceptionLayout();
                    }
                }
                else {
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // Network or non-2xx failure: stop the spinner and show the retry overlay.
                swipeLayout.setRefreshing(false);
                error.printStackTrace();
                box.showExceptionLayout();
            }
        });
    }

    /**
     * Fetches one page of newer comments; this endpoint's "result" is a flat array rather than the
     * hot/new object of the first load.
     */
    private void getMoreComment(final int targetPage) {
        // Set before the request is sent so the scroll listener ignores further bottom hits until
        // a callback clears it.
        isInHttpMore = true;
        AsyncHttpClient clientAddComment = new AsyncHttpClient();
        clientAddComment.addHeader("Host", "comment");
        String urlAddComment = "https://api.comments.example/comment";
        RequestParams requestParams = new RequestParams();

        requestParams.put("object", commentOject);
        requestParams.put("object_id", objectId);
        requestParams.put("app_id", appId);
        requestParams.put("user_id", userId);
        requestParams.put("page", targetPage);
        long secends = System.currentTimeMillis()/1000;
        clientAddComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientAddComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientAddComment.get(urlAddComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared before parsing so that any outcome, including a parse failure, lets the
                // next bottom scroll try again.
                isInHttpMore = false;
                llAddMore.setVisibility(View.GONE);
                if (statusCode == 200 || statusCode == 201)
                {
                    String result = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            llAddMore.setVisibility(View.GONE);
                            int allCount = hotCount + newCount;
                            JSONArray jsonArrayResult = jsonObject.getJSONArray("result");
                            //插在末尾的空白行之前
                            int insertPosition = appComments.size() - 1;

                            for (int i = 0; i < jsonArrayResult.length(); i++) {
                                JSONObject jsonObjectHot = jsonArrayResult.getJSONObject(i);
                                cn.talvevan.ptime.object.AppComment appComment = new cn.talvevan.ptime.object.AppComment(
                                        jsonObjectHot.isNull("id")?0:jsonObjectHot.getInt("id"),
                                        jsonObjectHot.isNull("content")?"":jsonObjectHot.getString("content"),
                                        jsonObjectHot.isNull("star_count")?0:jsonObjectHot.getInt("star_count"),
                                        jsonObjectHot.isNull("created_at")?"":jsonObjectHot.getString("created_at"),
                                        jsonObjectHot.isNull("is_deleted")?0:jsonObjectHot.getInt("is_deleted"),
                                        jsonObjectHot.isNull("user_name")?"":jsonObjectHot.getString("user_name"),
                                        jsonObjectHot.isNull("user_icon")?"":jsonObjectHot.getString("user_icon"),
                                        jsonObjectHot.isNull("is_owned")?0:jsonObjectHot.getInt("is_owned"),
                                        jsonObjectHot.isNull("replied_user_name")?"":jsonObjectHot.getString("replied_user_name"),
                                        jsonObjectHot.isNull("is_stared")?0:jsonObjectHot.getInt("is_stared")
                                );
                                // Each insert pushes the placeholder one place further, keeping it
                                // last.
                                appComments.add(insertPosition + i, appComment);
                            }

                            // A range insert notifies the adapter without rebuilding it, so the
                            // scroll position is kept.
                            appCommentAdapter.notifyItemRangeInserted(insertPosition, jsonArrayResult.length());
                            // Recorded only after a parsed success, so the next fetch asks for
                            // targetPage + 1.
                            currentPage = targetPage;
                        }
                        else {
                            // Server-reported error: the page number is left as it was, so the
                            // same page is asked for again later.
                            Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isInHttpMore = false;
                llAddMore.setVisibility(View.GONE);
                Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置RecyclerView的adapter
     */
    private void setAdapter (int hotLength) {
        // Builds a new adapter on every first load, so the click listener is attached again each
        // time; the old adapter and its listener are dropped.
        appCommentAdapter = new AppCommentAdapter(context, appComments, hotLength);
        rvComments.setAdapter(appCommentAdapter);
        appCommentAdapter.setOnItemClickListener(new AppCommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int type) {
                // Position indexes appComments as it is when the click happens.
                final cn.talvevan.ptime.object.AppComment appCommentTemp = appComments.get(position);

                // Type codes come from the adapter: 0 starts a reply, 1 toggles the star, 2 opens
                // the related-comment screen.
                switch (type) {
                    case 0: //回复
                        // Only prepares the reply; the id is sent when the user next submits
                        // through createComment.
                        reCommentId = appCommentTemp.getCommentId();
                        targetText.setText("回复 : @" + appCommentTemp.getCommentUserName());
                        llTargetWrap.setVisibility(View.VISIBLE);
                        break;
                    case 1: //点赞
                        // Chooses the request from the entry's current is_stared value: 1 unstars,
                        // anything else stars.
                        if (appCommentTemp.getCommentIsStared() == 1)
                            unStarComment(position, appCommentTemp.getCommentId());
                        else
                            starComment(position, appCommentTemp.getCommentId());
                        break;
                    case 2: //关联评论
                        Intent intentRelate = new Intent(context, AppCommentRelate.class);
                        // AppCommentRelate receives the comment id under "comment_id".
                        intentRelate.putExtra("comment_id", appCommentTemp.getCommentId());
                        startActivity(intentRelate);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, final int position, int type) {
                final cn.talvevan.ptime.object.AppComment appCommentTemp = appComments.get(position);
                // Only type 3 is handled on long click; other types do nothing.
                switch (type) {
                    case 3: //自己评论
                        // Only the user's own comments offer deletion.
                        if (appCommentTemp.getCommentIsOwn() != 1)
                            return;

                        // Entries already marked deleted open no dialog.
                        if (appCommentTemp.getCommentIsDeleted() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AppComment.this);
                            // The themed builder constructor is used above API level 11; otherwise
                            // the default builder built above is kept.
                            if (Build.VERSION.SDK_INT > 11) {
                                builder = new AlertDialog.Builder(AppComment.this, R.style.BaseDialogStyle);
                            }
                            builder.setMessage("确认删除该评论吗?");
                            builder.setTitle("操作提醒");
                            builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes the comment id rather than the row position;
                                    // deleteComment finds the row again by id when the response
                                    // arrives.
                                    deleteComment(appCommentTemp.getCommentId());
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
     * 删除评论
     * @param targetCommentId
     * @param targetPosition
     */
    private void deleteComment(final int targetCommentId) {
        // Sends a DELETE with user_id in the query string; this call passes no request parameters.
        AsyncHttpClient clientDeleteComment = new AsyncHttpClient();
        clientDeleteComment.addHeader("Host", "comment");
        String urlDeleteComment = "https://api.comments.example/comment/"
                + String.valueOf(targetCommentId) + "?user_id=" + userId;
        long secends = System.currentTimeMillis() / 1000;
        clientDeleteComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientDeleteComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientDeleteComment.delete(urlDeleteComment, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201)
                {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isError = jsonObject.getBoolean("error");
                        if (isError == false) {
                            // Searches by id, so the right row is found even if paging inserted
                            // entries after the dialog opened.
                            for (int i = 0; i < appComments.size(); i++) {
                                if (appComments.get(i).getCommentId() == targetCommentId) {
                                    // Marks the entry deleted in place instead of removing it, so
                                    // other rows keep their positions and only this row is
                                    // redrawn.
                                    appComments.get(i).deleteComment();
                                    appCommentAdapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 评论点赞
     * @param targetPosition
     * @param commentId
     */
    private void starComment(final int targetPosition, final int commentId) {
        // Posts a star for one comment; the row position was captured at click time and is used to
        // update the list on success.
        final AsyncHttpClient clientStarComment = new AsyncHttpClient();
        clientStarComment.addHeader("Host", "comment");
        String urlStarComment = "https://api.comments.example/comment/"
                + String.valueOf(commentId) + "/star";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        long secends = System.currentTimeMillis()/1000;
        clientStarComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientStarComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientStarComment.post(urlStarComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            // Updates the local entry through its starComment method and redraws
                            // only that row; the list is not reloaded.
                            appComments.get(targetPosition).starComment();
                            appCommentAdapter.notifyItemChanged(targetPosition);
                            Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "点赞失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes the user's star with a DELETE request that carries user_id in its query string.
     */
    private void unStarComment(final int targetPosition, final int commentId) {
        final AsyncHttpClient clientUnStarComment = new AsyncHttpClient();
        clientUnStarComment.addHeader("Host", "comment");
        String urlUnStarComment = "https://api.comments.example/comment/" + String.valueOf(commentId) + "/star?user_id=" + userId;
        long secends = System.currentTimeMillis() / 1000;
        clientUnStarComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientUnStarComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientUnStarComment.delete(urlUnStarComment, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            // Mirrors starComment: updates the entry through unStarComment and
                            // redraws only that row.
                            appComments.get(targetPosition).unStarComment();
                            appCommentAdapter.notifyItemChanged(targetPosition);
                            Toast.makeText(context, "取消点赞成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "取消点赞失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "取消点赞失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(context, "取消点赞失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "取消点赞失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the text in the input box as a new comment, as a reply when reCommentId is set, then
     * reloads the thread on success.
     */
    private void createComment() {
        Toast.makeText(context, "提交评论中", Toast.LENGTH_SHORT).show();
        // Set before the request so repeat taps are refused until a callback clears it.
        isInCreateComment = true;
        final AsyncHttpClient clientStarComment = new AsyncHttpClient();
        clientStarComment.addHeader("Host", "comment");
        String urlStarComment = "https://api.comments.example/comment";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("app_id", appId);
        requestParams.put("object", commentOject);
        requestParams.put("object_id", objectId);
        requestParams.put("content", editTextComment.getText());
        // The reply parameter is left out entirely for top-level comments.
        if (reCommentId > 0)
            requestParams.put("replied_comment_id", reCommentId);
        long secends = System.currentTimeMillis()/1000;
        clientStarComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientStarComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientStarComment.post(urlStarComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared first so that every outcome re-enables submission.
                isInCreateComment = false;
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            // Reply target, input text and keyboard are reset only on success, so
                            // a failed post keeps the typed text for another try.
                            llTargetWrap.setVisibility(View.GONE);
                            reCommentId = 0;
                            targetText.setText("");
                            editTextComment.setText("");

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard using the input field's window token.
                            imm.hideSoftInputFromWindow(editTextComment.getWindowToken(),0); //强制隐藏键盘

                            Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                            // A full reload shows the new comment and resets paging to page 1.
                            getFirstComment();
                        } else {
                            Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isInCreateComment = false;
                error.printStackTrace();
                Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes this screen when the up arrow is pressed.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the identifiers alongside the user id and token; onCreate itself reads only
        // user_id and token back, and takes the rest from the intent again.
        outState.putInt("user_id", userId);
        outState.putString("token", NewMainActivity.userToken);
        outState.putString("object", commentOject);
        outState.putString("object_id", objectId);
        outState.putInt("app_id", appId);
        outState.putInt("count", commentCount);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The Android lifecycle runs this after onCreate and onStart, so the first load has
        // already been sent using the intent values by the time these fields are restored.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            userId = savedInstanceState.getInt("user_id", 0);
            // getString without a default returns null when a key is absent.
            objectId = savedInstanceState.getString("object_id");
            commentOject = savedInstanceState.getString("object");
            appId = savedInstanceState.getInt("app_id");
            commentCount = savedInstanceState.getInt("count");
            // Writes the restored token back into the shared static field that later requests send
            // in the ptimeauth header.
            NewMainActivity.userToken = savedInstanceState.getString("token");
        }
    }
}
