/*
 * Lists every app from the server, marks which ones are already in the user's own list, and lets
 * the user add or remove them. Loading is chained: getMyAppList fills myAppIds, and only then does
 * getAllAppList fetch all apps and set each item's isDeleted mark from that set. A tap on an
 * unmarked app adds it at once, a tap on a marked one asks for confirmation before removing it,
 * and a long press shows its introduction. A successful change updates the row in place and sets
 * the static isOperateSuccessBack to 1.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.AppListMoreAdapter;
import cn.talvevan.ptime.fragment.NewAppFragment;
import cn.talvevan.ptime.object.AppItem;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 全部应用：点击未添加的应用添加到我的应用，点击已添加的应用确认后移除，长按查看介绍
 */
public class AppList extends BaseActivity {

    //添加或移除应用成功后置为1，返回后应用页和“我的”页重新加载
    public static int isOperateSuccessBack = 0;

    private Context context = this;
    private FrameLayout frameLayoutWrap;
    private RecyclerView recyclerView;
    private AppListMoreAdapter appListMoreAdapter;
    private ArrayList<AppItem> appItems;
    //我的应用id
    private HashSet<Integer> myAppIds = new HashSet<>();
    /**
     * Holds the last dialog shown, either the remove confirmation or the introduction. The tap
     * handler checks it so that taps are ignored while that dialog is open.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("全部应用");

        //显示添加/已添加标志，不显示拖动手柄
        AppListMoreAdapter.isInAppListPage = true;
        // These are static fields on the adapter, so they stay at these values for any later user
        // of the adapter until something changes them.
        AppListMoreAdapter.isPopTag = false;

        frameLayoutWrap = (FrameLayout) findViewById(R.id.app_list_wrap);
        recyclerView = (RecyclerView) findViewById(R.id.app_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        appItems = new ArrayList<>();
        //没有拖动手柄，不需要拖动监听
        appListMoreAdapter = new AppListMoreAdapter(context, appItems, null);
        recyclerView.setAdapter(appListMoreAdapter);
        appListMoreAdapter.setOnItemClickListener(new AppListMoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                //长按弹出介绍后，松手时的点击不再处理
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                // clickType is read from the adapter's static field. Taps with any value other
                // than 1 are ignored here.
                if (AppListMoreAdapter.clickType == 1) {
                    final AppItem appItem = appItems.get(position);
                    // A value of 1 marks an app that is not in my apps, as set in getAllAppList,
                    // so it is added right away. Removing an app needs confirmation first.
                    if (appItem.getAppIsDeleted() == 1) {
                        operateApp(position, true);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("提示");
                        builder.setMessage("确定将“" + appItem.getAppName() + "”从我的应用中移除？");
                        builder.setPositiveButton("移除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int which) {
                                // Uses the position captured when the row was tapped. operateApp
                                // takes the item from appItems at that index.
                                operateApp(position, false);
                                inDialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int which) {
                                inDialog.dismiss();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                AppItem appItem = appItems.get(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(appItem.getAppName());
                // Shows the introduction when it is non-empty, and the description otherwise.
                builder.setMessage(appItem.getAppIntroduction().length() > 0 ? appItem.getAppIntroduction() : appItem.getAppDescription());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface inDialog, int which) {
                        inDialog.dismiss();
                    }
                });
                // Kept in the field so that the tap which follows the long press is ignored while
                // this dialog is showing.
                dialog = builder.create();
                dialog.show();
            }
        });

        // Starts the chain. The full list is requested only after my apps have been loaded.
        getMyAppList();
    }

    /**
     * 先获取我的应用，用于标记全部应用中已添加的应用
     */
    public void getMyAppList() {
        AsyncHttpClient clientGetMyApp = new AsyncHttpClient();
        clientGetMyApp.setUserAgent("PTime.AndroidApi");
        // The user id appears both in the path and as a query parameter.
        String urlGetMyApp = "https://api.app-host.example/api/user/" + NewMainActivity.userId + "/app";
        RequestParams paramsGetMyApp = new RequestParams();
        paramsGetMyApp.put("user_id", NewMainActivity.userId);
        // clientdate is the current Unix time in seconds and ptimeauth is the static token, the
        // same two headers that every request on this page sends.
        long secends = System.currentTimeMillis() / 1000;
        clientGetMyApp.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetMyApp.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetMyApp.get(urlGetMyApp, paramsGetMyApp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ArrayList<AppItem> myAppItems = null;
                if (i == 200 || i == 201) {
                    // A null result from analyAppList is handled like a status other than 200 or
                    // 201: it shows an error snackbar and stops the chain, so getAllAppList is
                    // never called.
                    myAppItems = NewAppFragment.analyAppList(new String(bytes));
                }
                if (myAppItems == null) {
                    Snackbar.make(frameLayoutWrap, "获取应用列表失败", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Cleared before refilling, so that a repeated call does not keep ids of apps the
                // user has since removed.
                myAppIds.clear();
                for (AppItem appItem : myAppItems) {
                    myAppIds.add(appItem.getAppId());
                }
                getAllAppList();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 opens the login flow, but unlike the comment page it does not finish this
                // activity.
                if (i == 401) {
                    Constant.intoLogin(context);
                } else {
                    Snackbar.make(frameLayoutWrap, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 获取全部应用
     */
    public void getAllAppList() {
        AsyncHttpClient clientGetAllApp = new AsyncHttpClient();
        clientGetAllApp.setUserAgent("PTime.AndroidApi");
        String urlGetAllApp = "https://api.app-host.example/api/app";
        long secends = System.currentTimeMillis() / 1000;
        clientGetAllApp.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetAllApp.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetAllApp.get(urlGetAllApp, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ArrayList<AppItem> allAppItems = null;
                if (i == 200 || i == 201) {
                    allAppItems = NewAppFragment.analyAppList(new String(bytes));
                }
                if (allAppItems == null) {
                    Snackbar.make(frameLayoutWrap, "获取应用列表失败", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // The shared list is refilled in place because the adapter holds this same object.
                appItems.clear();
                for (AppItem appItem : allAppItems) {
                    //1为未添加
                    appItem.changeIsDeleted(myAppIds.contains(appItem.getAppId()) ? 0 : 1);
                    appItems.add(appItem);
                }
                appListMoreAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (i == 401) {
                    Constant.intoLogin(context);
                } else {
                    Snackbar.make(frameLayoutWrap, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 添加(POST)或移除(DELETE)我的应用
     */
    public void operateApp(final int position, final boolean isAdd) {
        // Both the AppItem and the position are captured when the request starts. On success that
        // same object is changed and that row index is redrawn.
        final AppItem appItem = appItems.get(position);
        AsyncHttpClient clientOperate = new AsyncHttpClient();
        String urlOperate = "https://api.app-host.example/api/user/" + NewMainActivity.userId + "/app/" + appItem.getAppId();
        long secends = System.currentTimeMillis() / 1000;
        clientOperate.addHeader("clientdate", "" + String.valueOf(secends));
        clientOperate.addHeader("ptimeauth", NewMainActivity.userToken);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Shown when the status is not 200 or 201, or when the body fails to parse. A
                // server-side error replaces it with the server's message.
                String message = "服务器异常";
                if (i == 200 || i == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            message = isAdd ? "已添加到我的应用" : "已从我的应用中移除";
                            // Flips the local mark so that the row's next tap does the opposite
                            // operation. The static flag tells the pages returned to that they
                            // need to reload.
                            appItem.changeIsDeleted(isAdd ? 0 : 1);
                            appListMoreAdapter.notifyItemChanged(position);
                            isOperateSuccessBack = 1;
                        } else {
                            message = jsonObject.getString("message");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Snackbar.make(frameLayoutWrap, message, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (i == 401) {
                    Constant.intoLogin(context);
                } else {
                    Snackbar.make(frameLayoutWrap, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        // Both operations use the same URL: a POST with empty params adds the app, and a DELETE
        // removes it.
        if (isAdd) {
            clientOperate.post(urlOperate, new RequestParams(), handler);
        } else {
            clientOperate.delete(urlOperate, handler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
