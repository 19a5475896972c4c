/*
 * Lists the comments related to one comment, whose id comes from the "comment_id" intent extra,
 * and lets the user star or unstar them and delete their own. getCommentList fetches page 1 on
 * create and on each pull. On success it refills the shared appComments list and calls setAdapter,
 * which builds a new adapter and attaches the click handlers. A tap of type 1 calls starComment,
 * which sends POST or DELETE depending on the current star state. A long-press of type 3 on an
 * owned, undeleted comment confirms and then calls deleteComment. Both star and delete change the
 * local comment object and refresh its row instead of reloading the list.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.AppCommentRelateAdapter;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppCommentRelate extends BaseActivity {

    private Context context = this;
    private DynamicBox dynamicBox;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvCommentList;
    /**
     * One list shared by every adapter that setAdapter creates; it is cleared and refilled in
     * place on each successful load.
     */
    private ArrayList<cn.talvevan.ptime.object.AppComment> appComments;
    /**
     * Replaced on each successful load. starComment and deleteComment notify whichever adapter is
     * current when their responses arrive.
     */
    private AppCommentRelateAdapter appCommentRelateAdapter;
    // 布局管理器（用于recycleView排版）
    private LinearLayoutManager linearLayoutManager;
    private ActionBar actionBar;

    /**
     * Starts from the static NewMainActivity.userId and is replaced by the bundle value after
     * recreation, defaulting to 0.
     */
    private int userId = NewMainActivity.userId;
    private int commentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_comment_relate);
        // 获得当前的评论ID
        commentId = getIntent().getIntExtra("comment_id", 0);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
        }
        // 设置ActionBar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        appComments = new ArrayList<>();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // 设置下拉刷新进度条颜色
        swipeRefreshLayout.setRefreshing(false);
        // The pull spinner cycles through these four holo colors.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCommentList();
            }
        });

        rvCommentList = (RecyclerView) findViewById(R.id.rv_comment_relate);
        // The first adapter has no click listeners; setAdapter replaces it after the first
        // successful load.
        appCommentRelateAdapter = new AppCommentRelateAdapter(context, appComments);
        linearLayoutManager =  new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // 放入布局管理器
        rvCommentList.setLayoutManager(linearLayoutManager);
        // 放入adapter
        rvCommentList.setAdapter(appCommentRelateAdapter);
        // 获取评论列表

        getCommentList();
    }

    private void getCommentList() {
        // The spinner is turned on by code so the first load shows progress; every branch of the
        // handler turns it off again.
        swipeRefreshLayout.setRefreshing(true);

        AsyncHttpClient clientGetComment = new AsyncHttpClient();
        clientGetComment.addHeader("Host", "comment");
        // The comment id goes into the path. For example, comment 42 gives /comment/42/relate.
        String urlGetComment = "https://api.service-host.example/comment/" + commentId + "/relate";
        RequestParams requestParams = new RequestParams();
        // Only page 1 is requested; no later pages are fetched here.
        requestParams.put("page", 1);
        requestParams.put("user_id", userId);
        long secends = System.currentTimeMillis();
        secends = secends / 1000;
        clientGetComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetComment.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetComment.get(urlGetComment, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (statusCode == 200 || statusCode == 201) {
                    // 对成功返回的文本进行解析
                    String resultstring = new String(bytes);
                    // Prints the raw response body to standard output before it is parsed.
                    System.out.println("result string : " + resultstring);
                    try {
                        JSONObject resultjsonobj = new JSONObject(resultstring);
                        Boolean error = resultjsonobj.getBoolean("error");
                        if (!error) {
                            swipeRefreshLayout.setRefreshing(false);
                            // 获取评论列表
                            appComments.clear();
                            JSONArray result = resultjsonobj.getJSONArray("result");
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject temp = result.getJSONObject(i);
                                // 添加评论对象到列表
                                cn.talvevan.ptime.object.AppComment appComment = new cn.talvevan.ptime.object.AppComment(
                                        temp.isNull("id") ? 0 : temp.getInt("id"),
                                        temp.isNull("content") ? "" : temp.getString("content"),
                                        temp.isNull("star_count") ? 0 : temp.getInt("star_count"),
                                        temp.isNull("created_at") ? "" : temp.getString("created_at"),
                                        temp.isNull("is_deleted") ? 0 : temp.getInt("is_deleted"),
                                        temp.isNull("user_name") ? "" : temp.getString("user_name"),
                                        temp.isNull("user_icon") ? "" : temp.getString("user_icon"),
                                        temp.isNull("is_owned") ? 0 : temp.getInt("is_owned"),
                                        temp.isNull("replied_user_name") ? "" : temp.getString("replied_user_name"),
                                        temp.isNull("is_stared") ? 0 : temp.getInt("is_stared")
                                );
                                appComments.add(appComment);
                            }
                            // 重新设置adapter
                            setAdapter();
                        } else {
                            // When the server reports an error, the old list is kept and only the
                            // spinner is stopped; no message is shown.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                    }


                } else {
                    // 其他code状态码信息的处理
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network failures are only logged, with no toast and no separate handling for
                // 401.
                throwable.printStackTrace();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Builds a fresh adapter over appComments, sets it on the RecyclerView, and attaches the tap
     * and long-press handlers. Called after each successful getCommentList.
     */
    private void setAdapter() {
        appCommentRelateAdapter = new AppCommentRelateAdapter(context, appComments);
        rvCommentList.setAdapter(appCommentRelateAdapter);
        // 设置长按删除
        appCommentRelateAdapter.setOnItemClickListener(new AppCommentRelateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int type) {
                // 点赞或取消点赞
                if (type == 1) {
                    starComment(position);
                }
            }

            @Override
            public void onItemLongClick(View view, final int position, final int type) {
                // 获得当前position对应的评论
                final cn.talvevan.ptime.object.AppComment appCommentTemp = appComments.get(position);
                switch (type) {
                    // Only long-presses of type 3 lead to deletion; every other type is ignored.
                    case 3: {

                        // 如果评论是属于当前用户的就可以删除
                        if (appCommentTemp.getCommentIsOwn() == 1) {
                            if (appCommentTemp.getCommentIsDeleted() == 0) {
                                // 弹出删除框
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT > 11) {
                                    builder = new AlertDialog.Builder(AppCommentRelate.this, R.style.BaseDialogStyle);
                                } else {
                                    builder = new AlertDialog.Builder(AppCommentRelate.this);
                                }
                                builder.setMessage("确认删除该评论吗?");
                                builder.setTitle("操作提醒");
                                builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        // 从服务器中删除数据
                                        deleteComment(appCommentTemp.getCommentId());
                                    }
                                });

                                builder.setNegativeButton("取消",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Toggles the star on the comment at targetPosition and updates that row in place only after
     * the server confirms. Shows a toast for every outcome.
     */
    private void starComment(final int targetPosition) {
        final cn.talvevan.ptime.object.AppComment appCommentTemp = appComments.get(targetPosition);
        // The star state is captured before the request, so the request method, the toggle
        // direction and the messages all follow the state at the moment of the tap.
        final boolean isStared = appCommentTemp.getCommentIsStared() == 1;
        AsyncHttpClient clientStarComment = new AsyncHttpClient();
        clientStarComment.addHeader("Host", "comment");
        String urlStarComment = "https://api.service-host.example/comment/" + appCommentTemp.getCommentId() + "/star";
        // The same seconds value as elsewhere: milliseconds divided by 1000, with the remainder
        // dropped.
        long secends = System.currentTimeMillis() / 1000;
        clientStarComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientStarComment.addHeader("ptimeauth", NewMainActivity.userToken);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The message starts as the failure text and is replaced only when the body parses
                // and "error" is false.
                String message = isStared ? "取消点赞失败" : "点赞失败";
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject resultjsonobj = new JSONObject(new String(bytes));
                        if (!resultjsonobj.getBoolean("error")) {
                            if (isStared) {
                                // The local object is updated through its own methods, so no
                                // reload is needed to show the new state.
                                appCommentTemp.unStarComment();
                                message = "取消点赞成功";
                            } else {
                                appCommentTemp.starComment();
                                message = "点赞成功";
                            }
                            appCommentRelateAdapter.notifyItemChanged(targetPosition);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, isStared ? "取消点赞失败" : "点赞失败", Toast.LENGTH_SHORT).show();
            }
        };
        // Already starred means unstar: a DELETE with user_id in the query string. Otherwise a
        // POST sends user_id as a form parameter.
        if (isStared) {
            clientStarComment.delete(urlStarComment + "?user_id=" + userId, handler);
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("user_id", userId);
            clientStarComment.post(urlStarComment, requestParams, handler);
        }
    }

    /**
     * Asks the server to delete the comment with this id and, on success, marks the matching local
     * comment as deleted instead of removing its row.
     */
    private void deleteComment(final int targetCommentId) {
        AsyncHttpClient clientDeleteComment = new AsyncHttpClient();
        clientDeleteComment.addHeader("Host", "comment");
        String urlDeleteComment = "https://api.service-host.example/comment/" + targetCommentId + "?user_id=" + userId;
        long secends = System.currentTimeMillis();
        secends = secends / 1000;
        clientDeleteComment.addHeader("clientdate", "" + String.valueOf(secends));
        clientDeleteComment.addHeader("ptimeauth", NewMainActivity.userToken);
        clientDeleteComment.delete(urlDeleteComment, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Stays false unless the status is 200 or 201 and the body parses with "error"
                // false, so every other path shows the failure toast.
                boolean deleted = false;
                if (statusCode == 200 || statusCode == 201) {
                    // 对成功返回的文本进行解析
                    String resultstring = new String(bytes);
                    try {
                        JSONObject resultjsonobj = new JSONObject(resultstring);
                        Boolean error = resultjsonobj.getBoolean("error");
                        if (!error) {
                            // 删除成功后将本地的评论标记为已删除
                            for (int i = 0; i < appComments.size(); i++) {
                                if (appComments.get(i).getCommentId() == targetCommentId) {
                                    // The row stays in the list and is marked through the
                                    // comment's own deleteComment method; notifyItemChanged then
                                    // redraws only that position.
                                    appComments.get(i).deleteComment();
                                    appCommentRelateAdapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            deleted = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!deleted) {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Transport failures and non-2xx statuses show the same generic message, with no
                // special handling for 401.
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate arrives as android.R.id.home and closes this
                // screen.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 保存用户ID
        outState.putInt("user_id", userId);
        // 保存评论ID
        outState.putInt("comment_id", commentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            // getInt without a default returns 0 if the key is absent. The value only matters for
            // later refreshes, because the first request was already built in onCreate.
            commentId = savedInstanceState.getInt("comment_id");
        }
    }
}
