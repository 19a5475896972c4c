/*
 * Loads the comments of the activity given by the intent extra "id" into a RecyclerView, and posts
 * new comments or replies from the bottom input. Tapping a comment, one of its first three inline
 * replies, or a reply in the "show all" dialog stores that comment's id in repliedCommentId
 * through setReplyTarget. createComment sends that id as replied_comment_id and clears it on
 * success. getComment runs on create, on pull-to-refresh and after each successful post, and each
 * time it rebuilds the whole list. The user id and token go through the saved-instance bundle so
 * that requests still carry them after the activity is recreated.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.content.Context;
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
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ActivityCommentAdapter;
import cn.talvevan.ptime.adapter.ActivityCommentChildrenAdapter;
import cn.talvevan.ptime.object.ActivityCommentItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动评论：显示一个活动的评论及其回复，点击评论或回复可以回复对方，底部输入框发表评论。
 */
public class ActivityComment extends BaseActivity {

    private Context context = ActivityComment.this;
    private int activityId;
    /**
     * Copied from NewMainActivity's static field when the object is constructed. onCreate may
     * replace it with the value from saved state, and then with the value from the user_info
     * preferences if it is still 0.
     */
    private int userId = NewMainActivity.userId;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView rvComments;
    private TextView textViewNone;
    /**
     * Root comments only. The adapter is given this same list object, so it is cleared and
     * refilled in place rather than replaced, and notifyDataSetChanged then picks up the change.
     */
    private ArrayList<ActivityCommentItem> activityCommentItems = new ArrayList<>();
    private ActivityCommentAdapter activityCommentAdapter;
    private TextView targetText;
    private LinearLayout llTargetWrap;
    private EditText editTextComment;
    private LinearLayout llCreateComment;
    /**
     * 0 means a top-level comment. A positive value is the id of the comment being replied to.
     */
    private int repliedCommentId = 0;
    /**
     * Set before a post is sent and cleared in both callbacks, so the send button refuses a second
     * submission while one is still in flight.
     */
    private boolean isInCreateComment = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is written back into NewMainActivity's static field, because getComment and
        // createComment read it from there rather than from this activity.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }
        setContentView(R.layout.activity_activity_comment);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("评论");

        // Defaults to 0 when the extra is missing, and both URLs are built from this value.
        activityId = getIntent().getIntExtra("id", 0);
        if (userId == 0) {
            userId = getSharedPreferences("user_info", MODE_PRIVATE).getInt("user_id", 0);
        }

        textViewNone = (TextView) findViewById(R.id.comment_none);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getComment();
            }
        });

        rvComments = (RecyclerView) findViewById(R.id.activity_comment_list);
        rvComments.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        activityCommentAdapter = new ActivityCommentAdapter(context, activityCommentItems, 1);
        activityCommentAdapter.setOnItemClickListener(new ActivityCommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ActivityCommentItem rootItem = activityCommentItems.get(position);
                // The adapter's static clickPos tells which part of the row was tapped. The values
                // child_1 to child_3 pick an inline reply by index, show_all opens the dialog of
                // all replies, and any other value targets the root comment itself.
                switch (ActivityCommentAdapter.clickPos) {
                    case "child_1":
                        setReplyTarget(rootItem.getActivityCommentChildrenItems().get(0));
                        break;
                    case "child_2":
                        setReplyTarget(rootItem.getActivityCommentChildrenItems().get(1));
                        break;
                    case "child_3":
                        setReplyTarget(rootItem.getActivityCommentChildrenItems().get(2));
                        break;
                    case "show_all":
                        showAllChildren(rootItem.getActivityCommentChildrenItems());
                        break;
                    default:
                        setReplyTarget(rootItem);
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                setReplyTarget(activityCommentItems.get(position));
            }
        });
        rvComments.setAdapter(activityCommentAdapter);

        targetText = (TextView) findViewById(R.id.target_text);
        llTargetWrap = (LinearLayout) findViewById(R.id.comment_target_wrap);
        llTargetWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the banner cancels the reply, so the next post goes out as a top-level
                // comment.
                repliedCommentId = 0;
                targetText.setText("");
                llTargetWrap.setVisibility(View.GONE);
            }
        });

        editTextComment = (EditText) findViewById(R.id.edit_comment);
        llCreateComment = (LinearLayout) findViewById(R.id.create_comment);
        llCreateComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: a post still in flight, then input that is empty after
                // trimming. Only then is createComment called, and it sends the untrimmed text.
                if (isInCreateComment) {
                    Toast.makeText(context, "尚有评论正在提交中，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (editTextComment.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, "评论内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    createComment();
                }
            }
        });

        getComment();
    }

    /**
     * 设置回复对象
     */
    private void setReplyTarget(ActivityCommentItem item) {
        // Replying to a reply stores that reply's own id, not its root's. For example, tapping an
        // inline reply whose commentId is 57 makes the next post send replied_comment_id=57.
        repliedCommentId = item.getCommentId();
        targetText.setText("回复 : @" + item.getUserName());
        llTargetWrap.setVisibility(View.VISIBLE);
    }

    /**
     * 显示一条评论的全部回复，点击其中一条即回复它
     */
    private void showAllChildren(final ArrayList<ActivityCommentItem> childrenItems) {
        // A new list view and adapter are built on every call, over the same children list object
        // held by the root item.
        RecyclerView rvChildren = new RecyclerView(context);
        rvChildren.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        ActivityCommentChildrenAdapter childrenAdapter = new ActivityCommentChildrenAdapter(context, childrenItems, 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The themed builder replaces the default one from the line above only when SDK_INT is
        // greater than 11.
        if (Build.VERSION.SDK_INT > 11) {
            builder = new AlertDialog.Builder(context, R.style.BaseDialogStyle);
        }
        builder.setTitle("全部回复");
        builder.setView(rvChildren);
        // The dialog is created before the listener is attached, so the listener can dismiss it
        // right after it sets the reply target.
        final AlertDialog dialog = builder.create();

        childrenAdapter.setOnItemClickListener(new ActivityCommentChildrenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                setReplyTarget(childrenItems.get(position));
                dialog.dismiss();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press on a reply does the same thing as a tap.
                onItemClick(view, position);
            }
        });
        rvChildren.setAdapter(childrenAdapter);
        dialog.show();
    }

    /**
     * 解析一条评论；回复(children)只在根评论上有
     */
    private ActivityCommentItem parseComment(JSONObject jsonObject) throws Exception {
        // Calls itself on each child, so nested replies are parsed the same way. A missing or null
        // "children" key gives an empty list, so the item never holds a null list.
        ArrayList<ActivityCommentItem> children = new ArrayList<>();
        if (!jsonObject.isNull("children")) {
            JSONArray jsonArrayChildren = jsonObject.getJSONArray("children");
            for (int i = 0; i < jsonArrayChildren.length(); i++) {
                children.add(parseComment(jsonArrayChildren.getJSONObject(i)));
            }
        }
        // isNull is also true for absent keys, so any missing or null field gets a default: 0 for
        // ids, an empty string for text, and this page's activityId for activity_id. A value of
        // the wrong type still throws, and the whole load then fails in getComment's catch block.
        return new ActivityCommentItem(
                jsonObject.isNull("id") ? 0 : jsonObject.getInt("id"),
                jsonObject.isNull("root_id") ? 0 : jsonObject.getInt("root_id"),
                jsonObject.isNull("activity_id") ? activityId : jsonObject.getInt("activity_id"),
                jsonObject.isNull("father_id") ? 0 : jsonObject.getInt("father_id"),
                jsonObject.isNull("father_name") ? "" : jsonObject.getString("father_name"),
                jsonObject.isNull("created_by") ? 0 : jsonObject.getInt("created_by"),
                jsonObject.isNull("content") ? "" : jsonObject.getString("content"),
                jsonObject.isNull("user_name") ? "" : jsonObject.getString("user_name"),
                jsonObject.isNull("icon") ? "" : jsonObject.getString("icon"),
                jsonObject.isNull("created_at") ? "" : jsonObject.getString("created_at"),
                children);
    }

    /**
     * 获取活动评论
     */
    private void getComment() {
        // The spinner is turned on here and turned off at the start of both callbacks, whether or
        // not the parse later succeeds.
        swipeLayout.setRefreshing(true);
        AsyncHttpClient clientGetComment = new AsyncHttpClient();
        // The same URL is used for reading (GET) and for posting (POST) in createComment.
        String urlGetComment = "https://api-server.example/api/activity/" + activityId + "/comment";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        // clientdate is the current Unix time in whole seconds, sent as a string. For example,
        // 1700000000123 ms becomes "1700000000".
        long secends = System.currentTimeMillis() / 1000;
        clientGetComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientGetComment.get(urlGetComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                swipeLayout.setRefreshing(false);
                // Only 200 and 201 are parsed. Any other status that reaches this callback shows
                // the failure toast.
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject resultJSON = new JSONObject(new String(responseBody));
                        // When "error" is false, "result" holds the root comments. Otherwise the
                        // server's message is shown and the current list is left as it was.
                        if (!resultJSON.getBoolean("error")) {
                            // Cleared only after a good response, so a failed refresh keeps the
                            // comments already on screen.
                            activityCommentItems.clear();
                            JSONArray jsonArray = resultJSON.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                activityCommentItems.add(parseComment(jsonArray.getJSONObject(i)));
                            }
                            activityCommentAdapter.notifyDataSetChanged();
                            // The "no comments" text shows only when the reloaded list is empty.
                            textViewNone.setVisibility(activityCommentItems.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            Toast.makeText(context, resultJSON.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "获取评论失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "获取评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                swipeLayout.setRefreshing(false);
                // A 401 shows the signed-in-elsewhere message, opens the login flow and closes
                // this page. Any other status only shows a toast.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "获取评论失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 发表评论（有回复对象时带上 replied_comment_id）
     */
    private void createComment() {
        // Set before the request goes out and cleared in both callbacks, so a failed post can be
        // retried.
        isInCreateComment = true;
        AsyncHttpClient clientCreateComment = new AsyncHttpClient();
        String urlCreateComment = "https://api-server.example/api/activity/" + activityId + "/comment";
        RequestParams requestParams = new RequestParams();
        requestParams.put("user_id", userId);
        requestParams.put("content", editTextComment.getText().toString());
        // A reply target is sent only when it is positive, so 0 produces a top-level comment.
        if (repliedCommentId > 0) {
            requestParams.put("replied_comment_id", repliedCommentId);
        }
        long secends = System.currentTimeMillis() / 1000;
        clientCreateComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientCreateComment.addHeader("ptimeauth", NewMainActivity.userToken);

        clientCreateComment.post(urlCreateComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isInCreateComment = false;
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        if (!jsonObject.getBoolean("error")) {
                            // On success the reply target is dropped, the banner hidden, the input
                            // cleared and the keyboard closed, and then the list is reloaded so
                            // the new comment appears. targetText itself keeps its old text until
                            // the next target is set.
                            repliedCommentId = 0;
                            llTargetWrap.setVisibility(View.GONE);
                            editTextComment.setText("");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editTextComment.getWindowToken(), 0);
                            Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                            getComment();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isInCreateComment = false;
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed to the superclass afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores what onCreate reads back, using the same keys "user_id" and "token".
        outState.putInt("user_id", userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }
}
