/*
 * Drives the home screen's app tab, made of a grid of the user's apps and a drag-to-reorder list.
 * Data flows from the server response through analyAppList to setAppList. setAppList orders the
 * items by the "app_sort" id string saved in the "new_app_fragment" preferences and appends apps
 * it does not know. The sort menu item toggles between two modes. startSort copies appItems into
 * the static appItemsStatic, which the list adapter rearranges while dragging; finishSort applies
 * that order back to appItems and saves it. Tapping a grid item opens the app in WebAppHolder, and
 * a long press shows a dialog that switches the app's notifications on the server.
 */
package cn.talvevan.ptime.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.NewAppGridAdapter;
import cn.talvevan.ptime.adapter.NewAppListAdapter;
import cn.talvevan.ptime.helper.ItemTouchHelperViewHolder;
import cn.talvevan.ptime.helper.OnStartDragListener;
import cn.talvevan.ptime.object.AppItem;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.LoginSchool;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.tools.CommonTools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页“应用”tab：我的应用（宫格），点击打开应用，长按开关应用通知；
 * 排序模式下拖动调整顺序，顺序保存在本地；菜单进入全部应用
 */
public class NewAppFragment extends Fragment implements OnStartDragListener {

    //排序中的应用顺序，NewAppListAdapter拖动时同步改写
    public static ArrayList<AppItem> appItemsStatic = new ArrayList<>();
    //是否处于排序模式，NewAppListAdapter据此为每项添加拖动监听
    public static boolean isInSort = false;

    /**
     * Root layout that the Snackbars in the notification dialog are anchored to.
     */
    private FrameLayout frameLayoutWrap;
    private GridView gridViewApp;
    private RecyclerView recyclerViewSort;
    private MenuItem menuItemSort;

    private NewAppGridAdapter newAppGridAdapter;
    private NewAppListAdapter newAppListAdapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * List shared with the grid adapter. It is always cleared and refilled rather than replaced,
     * because the adapter holds this same object.
     */
    private ArrayList<AppItem> appItems;
    /**
     * The notification dialog shown by the latest long press. The grid's click handler checks it,
     * and the request callbacks dismiss it.
     */
    private Dialog dialog;

    //本地缓存的我的应用列表和排序
    private SharedPreferences sharedPreferencesApp;
    private SharedPreferences.Editor editorApp;

    /**
     * Makes onResume fetch from the server once per fragment instance, even when nothing triggers
     * a reload.
     */
    private boolean isFirst = true;
    //从本页进入了全部应用
    private boolean isToAppList = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_app, container, false);
        setHasOptionsMenu(true);
        // Reset here because isInSort is static and could still be true from an earlier instance
        // of this fragment.
        isInSort = false;

        // These preferences hold "my_app_result", the last server response that parsed, and
        // "app_sort", the saved order.
        sharedPreferencesApp = getActivity().getSharedPreferences("new_app_fragment", Activity.MODE_PRIVATE);
        editorApp = sharedPreferencesApp.edit();

        frameLayoutWrap = (FrameLayout) view.findViewById(R.id.new_app_wrap);
        gridViewApp = (GridView) view.findViewById(R.id.new_app_grid);
        recyclerViewSort = (RecyclerView) view.findViewById(R.id.new_app_sort_rv);
        recyclerViewSort.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        appItems = new ArrayList<>();
        newAppGridAdapter = new NewAppGridAdapter(getActivity(), appItems);
        gridViewApp.setAdapter(newAppGridAdapter);
        newAppGridAdapter.setOnItemClickListener(new NewAppGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //长按弹出通知开关后，松手时的点击不再打开应用
                if (dialog != null && dialog.isShowing()) {
                    return;
                }
                openApp(appItems.get(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {
                showInformDialog(position);
            }
        });

        //排序：按下即开始拖动，上下拖动调整顺序
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only vertical drags are allowed, and the swipe directions are 0, so the user
                // cannot start a swipe.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // The adapter's onItemMove does the reordering, and its return value tells
                // ItemTouchHelper whether the move took place.
                return newAppListAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //未开启滑动（排序时按下即开始拖动），只为接口完整：移除该项
                appItemsStatic.remove(viewHolder.getAdapterPosition());
                newAppListAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The picked-up row is highlighted during a drag, and clearView removes the
                // highlight when the gesture ends.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
                }
            }
        });
        // The helper is bound to the sort list once. onStartDrag later hands it the row to drag.
        itemTouchHelper.attachToRecyclerView(recyclerViewSort);

        //先显示缓存的列表
        setAppList(sharedPreferencesApp.getString("my_app_result", ""));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //首次进入，或从全部应用返回且添加/移除了应用（标志由“我的”页重新加载小部件后清零）
        if (isFirst || (isToAppList && AppList.isOperateSuccessBack > 0)) {
            isFirst = false;
            getAppList();
        }
        isToAppList = false;
    }

    /**
     * 从服务器获取我的应用列表，无网络时保留缓存
     */
    public void getAppList() {
        // Without a network connection, nothing is requested and the cached list stays on screen.
        if (!CommonTools.isNetWorkConnected(getActivity())) {
            return;
        }
        AsyncHttpClient clientGetAppList = new AsyncHttpClient();
        clientGetAppList.setUserAgent("PTime.AndroidApi");
        String urlGetAppList = "https://api.app-host.example/api/user/" + NewMainActivity.userId + "/app";
        RequestParams paramsGetAppList = new RequestParams();
        paramsGetAppList.put("user_id", NewMainActivity.userId);
        // The clientdate header carries the current time in seconds, and ptimeauth carries the
        // user's token.
        long secends = System.currentTimeMillis() / 1000;
        clientGetAppList.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetAppList.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetAppList.get(urlGetAppList, paramsGetAppList, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // A response is cached and shown only when it is a 200 or 201 that analyAppList
                // can parse, so a bad body never overwrites a good cache.
                if (i == 200 || i == 201) {
                    String getAppListString = new String(bytes);
                    if (analyAppList(getAppListString) != null) {
                        editorApp.putString("my_app_result", getAppListString);
                        editorApp.commit();
                        setAppList(getAppListString);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 sends the user to the login screen, but only while the fragment is still
                // attached; other failures are ignored.
                if (i == 401 && getActivity() != null) {
                    Constant.intoLogin(getActivity());
                }
            }
        });
    }

    /**
     * 解析应用列表 {error, result:[{id, name, description, introduction, icon, url, is_inform, need_verified}]}，
     * 出错时返回null
     */
    public static ArrayList<AppItem> analyAppList(String targetString) {
        try {
            JSONObject jsonObject = new JSONObject(targetString);
            // A true "error" flag, a missing key or malformed JSON all produce null. Callers treat
            // null as "keep what is shown".
            if (jsonObject.getBoolean("error")) {
                return null;
            }
            ArrayList<AppItem> appItemsResult = new ArrayList<>();
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject tempJsonObject = jsonArray.getJSONObject(j);
                // Null string fields become "", and a null is_inform or need_verified defaults to
                // 1. The eighth constructor argument is always 0.
                appItemsResult.add(new AppItem(tempJsonObject.getInt("id"),
                        tempJsonObject.isNull("name") ? "" : tempJsonObject.getString("name"),
                        tempJsonObject.isNull("description") ? "" : tempJsonObject.getString("description"),
                        tempJsonObject.isNull("introduction") ? "" : tempJsonObject.getString("introduction"),
                        tempJsonObject.isNull("icon") ? "" : tempJsonObject.getString("icon"),
                        tempJsonObject.isNull("url") ? "" : tempJsonObject.getString("url"),
                        tempJsonObject.isNull("is_inform") ? 1 : tempJsonObject.getInt("is_inform"),
                        0,
                        tempJsonObject.isNull("need_verified") ? 1 : tempJsonObject.getInt("need_verified")
                ));
            }
            return appItemsResult;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按本地保存的顺序显示应用，新添加的应用排在后面
     */
    public void setAppList(String targetString) {
        ArrayList<AppItem> appItemsResult = analyAppList(targetString);
        if (appItemsResult == null) {
            return;
        }
        appItems.clear();
        // Walks the saved id string in order and moves each matching app out of the parsed list.
        // For example, the saved string "7_3_" with parsed apps 3, 5, 7 gives 7, 3, then the
        // leftover 5. split drops the trailing empty piece, an empty saved string yields one ""
        // that matches nothing, and ids the server no longer returns are skipped.
        for (String sortId : sharedPreferencesApp.getString("app_sort", "").split("_")) {
            for (int i = 0; i < appItemsResult.size(); i++) {
                if (String.valueOf(appItemsResult.get(i).getAppId()).equals(sortId)) {
                    // Removing the app from appItemsResult places it only once, even if its id
                    // appears twice in the saved string. The break is needed because the indices
                    // shift after the removal.
                    appItems.add(appItemsResult.remove(i));
                    break;
                }
            }
        }
        // Apps missing from the saved order, such as newly added ones, keep the server's order at
        // the end.
        appItems.addAll(appItemsResult);
        newAppGridAdapter.notifyDataSetChanged();
    }

    /**
     * 打开应用，需要认证的应用先提示认证
     */
    public void openApp(AppItem appItem) {
        // An app with need_verified 1 is blocked while userIsVerified is 0. The user is offered
        // the LoginSchool screen instead, with from_app set.
        if (appItem.getAppNeedVerified() == 1 && NewMainActivity.userIsVerified == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示");
            builder.setMessage("该应用需要认证后才能使用");
            builder.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface inDialog, int which) {
                    Intent intentBind = new Intent(getActivity(), LoginSchool.class);
                    intentBind.putExtra("user_id", NewMainActivity.userId);
                    intentBind.putExtra("from_app", true);
                    startActivity(intentBind);
                    inDialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface inDialog, int which) {
                    inDialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        // An app whose url was null or empty in the response cannot be opened, and only a toast is
        // shown.
        if (appItem.getAppUrl().length() == 0) {
            Toast.makeText(getActivity(), "暂时无法打开该应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // The web app screen receives the app URL, the user's id, number and icon, and the app's
        // title and id.
        Intent intent = new Intent(getActivity(), WebAppHolder.class);
        intent.putExtra("url", appItem.getAppUrl());
        intent.putExtra("user_id", NewMainActivity.userId);
        intent.putExtra("number", NewMainActivity.userNumber);
        intent.putExtra("icon", NewMainActivity.userIcon);
        intent.putExtra("title", appItem.getAppName());
        intent.putExtra("app_id", appItem.getAppId());
        startActivity(intent);
    }

    /**
     * 应用通知开关
     */
    public void showInformDialog(final int position) {
        // Stored in the field so the grid click handler and the request callbacks can check and
        // dismiss it.
        dialog = new Dialog(getActivity());
        final AppItem appItemClick = appItems.get(position);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = inflater.inflate(R.layout.dialog_onoff_app_notification, null);
        final SwitchCompat notificationSwitch = (SwitchCompat) tempView.findViewById(R.id.notification_switch);
        Window dialogWindow = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(tempView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();

        // The initial state is set before the listener is attached, so showing the dialog sends no
        // request.
        notificationSwitch.setChecked(appItemClick.getAppIsInform() == 1);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                AsyncHttpClient clientSwitchInform = new AsyncHttpClient();
                String urlSwitchInform = "https://api.app-host.example/api/user/" + NewMainActivity.userId + "/app/" + appItemClick.getAppId();
                RequestParams paramsSwitchInform = new RequestParams();
                // Each toggle sends a PUT with is_inform set to 1 or 0 for this app.
                paramsSwitchInform.put("is_inform", isChecked ? 1 : 0);
                long secends = System.currentTimeMillis() / 1000;
                clientSwitchInform.addHeader("clientdate", "" + String.valueOf(secends));
                clientSwitchInform.addHeader("ptimeauth", NewMainActivity.userToken);
                clientSwitchInform.put(urlSwitchInform, paramsSwitchInform, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String message = "服务器异常";
                        if (i == 200 || i == 201) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(bytes));
                                // The local item and the grid change only after the server
                                // confirms. When the error flag is set, the server's message
                                // replaces the default "server error" text; a parse failure keeps
                                // the default.
                                if (!jsonObject.getBoolean("error")) {
                                    message = "更改成功";
                                    appItemClick.changeIsInform(isChecked ? 1 : 0);
                                    newAppGridAdapter.notifyDataSetChanged();
                                } else {
                                    message = jsonObject.getString("message");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //失败时关闭对话框，再次长按时显示原来的状态
                        dialog.dismiss();
                        Snackbar.make(frameLayoutWrap, message, Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        if (getActivity() == null) {
                            return;
                        }
                        // A 401 goes to the login screen and leaves the dialog open. Any other
                        // failure closes the dialog and reports that the network request failed.
                        if (i == 401) {
                            Constant.intoLogin(getActivity());
                        } else {
                            dialog.dismiss();
                            Snackbar.make(frameLayoutWrap, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * 进入排序模式：以列表显示，按下拖动
     */
    public void startSort() {
        isInSort = true;
        // Two separate copies are made. appItemsStatic is the order the list adapter rewrites
        // during drags, the adapter gets its own list, and appItems stays untouched until
        // finishSort.
        appItemsStatic = new ArrayList<>(appItems);
        newAppListAdapter = new NewAppListAdapter(getActivity(), new ArrayList<>(appItems), this);
        newAppListAdapter.setOnItemClickListener(new NewAppListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Toast.makeText(getActivity(), "按住应用上下拖动调整顺序", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(getActivity(), "按住应用上下拖动调整顺序", Toast.LENGTH_SHORT).show();
            }
        });
        recyclerViewSort.setAdapter(newAppListAdapter);
        // Sort mode swaps the grid for the list, and the menu item, if it has been created,
        // changes to "完成" (done).
        gridViewApp.setVisibility(View.GONE);
        recyclerViewSort.setVisibility(View.VISIBLE);
        if (menuItemSort != null) {
            menuItemSort.setTitle("完成");
        }
    }

    /**
     * 结束排序：保存顺序并回到宫格
     */
    public void finishSort() {
        isInSort = false;
        //按排序结果重排当前列表，排序期间新添加的应用排在后面，已移除的不再出现
        ArrayList<AppItem> appItemsSorted = new ArrayList<>();
        // Rebuilds appItems in the dragged order by taking each app from appItems by id. For
        // example, appItems A, B, C with a sorted order of C, A give C, A, and the leftover B is
        // appended. Ids that are no longer in appItems are skipped.
        for (AppItem sortItem : appItemsStatic) {
            for (int i = 0; i < appItems.size(); i++) {
                if (appItems.get(i).getAppId() == sortItem.getAppId()) {
                    appItemsSorted.add(appItems.remove(i));
                    break;
                }
            }
        }
        appItemsSorted.addAll(appItems);
        appItems.clear();
        appItems.addAll(appItemsSorted);
        StringBuilder sortIds = new StringBuilder();
        // The order is saved as ids, each followed by "_", for example "7_3_5_"; this is the
        // format setAppList splits on.
        for (AppItem appItem : appItems) {
            sortIds.append(appItem.getAppId()).append("_");
        }
        editorApp.putString("app_sort", sortIds.toString());
        editorApp.commit();
        newAppGridAdapter.notifyDataSetChanged();
        recyclerViewSort.setVisibility(View.GONE);
        gridViewApp.setVisibility(View.VISIBLE);
        if (menuItemSort != null) {
            menuItemSort.setTitle("排序");
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the list adapter when a row is pressed, which starts the drag immediately.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_app, menu);
        menuItemSort = menu.findItem(R.id.action_app_sort);
        // The title reflects the current mode, because the menu can be recreated while sorting is
        // active.
        menuItemSort.setTitle(isInSort ? "完成" : "排序");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_app_sort:
                if (isInSort) {
                    finishSort();
                } else {
                    startSort();
                }
                break;
            case R.id.action_app_all:
                // Marks the trip so that onResume can decide whether to reload when the user comes
                // back.
                isToAppList = true;
                Intent intent = new Intent(getActivity(), AppList.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
