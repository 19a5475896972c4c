/*
 * Shows the signed-in user's saved collection entries in a pull-to-refresh list, loaded from the
 * collect service with the user id and the auth token as headers. getCollect fetches the list on
 * the first resume and on each pull; it clears and refills the one collectItems list that the
 * adapter holds. Tapping a row opens WebAppHolder on the entry's URL. Long-pressing asks for
 * confirmation and sends a DELETE, and the row is removed locally only when the server reports no
 * error. A 401 from either request is passed to Constant.intoLogin.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.CollectAdapter;
import cn.talvevan.ptime.object.CollectItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppCollect extends BaseActivity {

    /**
     * The activity itself, kept as a field so the anonymous listeners and HTTP callbacks can use
     * it as a Context without writing AppCollect.this.
     */
    private Context context = this;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This same instance is passed to the adapter in onCreate and later only cleared, added to or
     * removed from, never reassigned, so the adapter always sees the current contents.
     */
    private ArrayList<CollectItem> collectItems;
    private CollectAdapter collectAdapter;
    // 布局管理器（用于recycleView排版）
    private LinearLayoutManager linearLayoutManager;
    private ActionBar actionBar;

    /**
     * Copied from the static NewMainActivity.userId when the activity object is built; after
     * recreation onCreate and onRestoreInstanceState overwrite it from the bundle, falling back to
     * 0 when the key is absent.
     */
    private int userId = NewMainActivity.userId;
    /**
     * Lets onResume load the list only once; later resumes, such as returning from WebAppHolder,
     * keep the shown list until the user pulls to refresh.
     */
    private boolean isFirstIn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle also restores the shared static token, because every request here reads
        // NewMainActivity.userToken rather than a local copy.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_app_collect);
        // 设置ActionBar
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // collectItems表示当前维持的收藏列表信息
        collectItems = new ArrayList<>();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.collect_swipe);
        //设置下拉刷新进度条颜色
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Starts with no spinner; the spinner only appears when the user pulls, and getCollect
        // does not turn it on itself.
        swipeRefreshLayout.setRefreshing(false);
        // 下拉刷新事件的处理
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getCollect();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.collect_rv);
        // The adapter gets the collectItems reference, so changes to the list must be followed by
        // a notify call to show up.
        collectAdapter = new CollectAdapter(context, collectItems);
        linearLayoutManager =  new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(collectAdapter);
        collectAdapter.setOnItemClickListener(new CollectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // 点击跳转到对应URL页面
                CollectItem collectItem = collectItems.get(position);
                Intent intent = new Intent(context, WebAppHolder.class);
                intent.putExtra("url", collectItem.getCollectUrl());
                // The extras take the static NewMainActivity values, not this activity's userId
                // field.
                intent.putExtra("user_id", NewMainActivity.userId);
                intent.putExtra("number", NewMainActivity.userNumber);
                intent.putExtra("icon", NewMainActivity.userIcon);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                // 长按删除数据
                final CollectItem targetItem = collectItems.get(position);
                AlertDialog.Builder builder;
                // On API levels above 11 the dialog is built with the BaseDialogStyle theme; older
                // levels use the default constructor.
                if (Build.VERSION.SDK_INT > 11) {
                    builder = new AlertDialog.Builder(context, R.style.BaseDialogStyle);
                } else {
                    builder = new AlertDialog.Builder(context);
                }
                builder.setMessage("确认删除该收藏吗?");
                builder.setTitle("操作提醒");
                builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // 执行取消收藏
                        AsyncHttpClient clientDeleteCollect = new AsyncHttpClient();
                        clientDeleteCollect.addHeader("Host", "collect");
                        // The collection id goes in the path and the user id in the query string.
                        // For example, collect id 7 with user 3 becomes /collect/7?user_id=3.
                        final String urlGetCollect = "https://api.service-host.example/collect/" + targetItem.getCollectId() + "?user_id=" + userId;

                        // clientdate is sent in whole seconds. For example, 12,345 ms becomes 12,
                        // because integer division drops the remainder.
                        long secends = System.currentTimeMillis();
                        secends = secends / 1000;
                        clientDeleteCollect.addHeader("clientdate", "" + String.valueOf(secends));
                        clientDeleteCollect.addHeader("ptimeauth", NewMainActivity.userToken);
                        clientDeleteCollect.delete(urlGetCollect, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                // Only 200 and 201 count as success here; any other status that
                                // reaches onSuccess shows the failure toast.
                                if (statusCode == 200 || statusCode == 201) {
                                    String resultString = new String(bytes);
                                    try {
                                        JSONObject jsonObject = new JSONObject(resultString);
                                        boolean errorCheck = jsonObject.getBoolean("error");
                                        if (!errorCheck) {
                                            Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            // The index is looked up again at response time. If
                                            // the item is no longer in the list, indexOf gives -1
                                            // and nothing is removed.
                                            int index = collectItems.indexOf(targetItem);
                                            if (index >= 0) {
                                                collectItems.remove(index);
                                                // notifyItemRemoved updates only that row and shifts
                                                // the rows below it, instead of rebinding the whole
                                                // list.
                                                collectAdapter.notifyItemRemoved(index);
                                            }
                                        } else {
                                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "取消收藏失败2", Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                } else {
                                    Toast.makeText(context, "取消收藏失败3", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                // A 401 means the token was rejected, so the user is sent to the
                                // login flow instead of being shown a toast.
                                if (statusCode == 401) {
                                    Constant.intoLogin(context);
                                } else {
                                    Toast.makeText(context, "取消收藏失败4", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            }
                        });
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
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on the first pass, so only that first resume falls through to
        // getCollect.
        if (isFirstIn) {
            isFirstIn = false;
        } else {
            return;
        }
        getCollect();
    }

    /**
     * Requests the user's full collection list and, on success, replaces the contents of
     * collectItems. Called from onResume and from pull-to-refresh; every outcome stops the refresh
     * spinner.
     */
    public void getCollect() {
        AsyncHttpClient clientGetCollect = new AsyncHttpClient();
        clientGetCollect.addHeader("Host", "collect");
        String urlGetCollect = "https://api.service-host.example/collect";
        RequestParams requestParams = new RequestParams();
        // user_id goes as a query parameter on the GET, together with the same clientdate and
        // ptimeauth headers the delete uses.
        requestParams.put("user_id", userId);
        long secends = System.currentTimeMillis();
        secends = secends / 1000;
        clientGetCollect.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetCollect.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetCollect.get(urlGetCollect, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // 停止刷新转轮
                swipeRefreshLayout.setRefreshing(false);
                // 对code状态进行处理
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        String resultString = new String(bytes);
                        JSONObject jsonObject = new JSONObject(resultString);
                        boolean errorCheck = jsonObject.getBoolean("error");
                        if (!errorCheck) {
                            // 获取收藏列表成功，对列表进行初始化
                            collectItems.clear();
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject jsonObjectSingle = jsonArray.getJSONObject(k);
                                // id is read with getInt and has no null fallback, so an entry
                                // without it throws into the catch below. The other fields fall
                                // back to an empty string when they are null or absent.
                                CollectItem collectItem = new CollectItem(
                                        jsonObjectSingle.getInt("id"),
                                        jsonObjectSingle.isNull("title") ? "" : jsonObjectSingle.getString("title"),
                                        jsonObjectSingle.isNull("description") ? "" : jsonObjectSingle.getString("description"),
                                        jsonObjectSingle.isNull("url") ? "" : jsonObjectSingle.getString("url"),
                                        jsonObjectSingle.isNull("imgurl") ? "" : jsonObjectSingle.getString("imgurl"),
                                        jsonObjectSingle.isNull("created_at") ? "" : jsonObjectSingle.getString("created_at")
                                );
                                collectItems.add(collectItem);
                            }
                            // A full rebind is used because the list may differ entirely from the
                            // previous load.
                            collectAdapter.notifyDataSetChanged();
                        } else {
                            // 提示报错信息
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "获取收藏列表失败，请重试1", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "获取收藏列表失败，请重试2", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                throwable.printStackTrace();
                // 停止刷新转轮
                swipeRefreshLayout.setRefreshing(false);
                // 对code状态进行处理
                if (statusCode == 401) {
                    // An expired or invalid token on the list request goes to login, just as on
                    // delete.
                    Constant.intoLogin(context);
                } else {
                    Toast.makeText(context, "获取收藏列表失败，请重试3", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_collect, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes
                // this screen.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved value comes from the static NewMainActivity.userId, not from this activity's
        // userId field.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate and onStart on recreation. It sets the field again and copies it
            // back into the static NewMainActivity.userId so other screens see it.
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }
}
