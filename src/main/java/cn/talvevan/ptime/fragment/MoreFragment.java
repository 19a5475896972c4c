/*
 * Shows the user's app list and two recommended banner slots, first from JSON cached in the
 * "more_fragment" preferences and then from the server. onCreateView restores the cached data and
 * wires the clicks. onResume fetches both feeds when a network is present, caches the raw
 * responses, and redraws; offline it re-reads the cached app list. appList is shared by the
 * adapter, the click handlers and setAppList, so adapter positions always index it. A long press
 * opens a dialog whose switch PUTs the app's is_inform flag and puts the switch back if the call
 * fails.
 */
package cn.talvevan.ptime.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.AppListAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.helper.OnStartDragListener;
import cn.talvevan.ptime.object.ActivityItem;
import cn.talvevan.ptime.object.AppItem;
import cn.talvevan.ptime.object.AppRecommendItem;
import cn.talvevan.ptime.pageApp.ActivityPageContainer;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.tools.CommonTools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements OnStartDragListener {

    /**
     * Held so the anonymous listeners can pass this fragment to AppListAdapter as its
     * OnStartDragListener in setAdapter.
     */
    private MoreFragment moreFragment = this;
    /**
     * Replaced by a new Dialog on every long press, so only the most recently opened notification
     * dialog is referenced here.
     */
    private Dialog dialog;

    /**
     * Shared by every image load in this fragment, so a banner fades in only the first time its
     * URI finishes loading.
     */
    private ImageLoadingListener animateFirstListener = new MoreFragment.AnimateFirstDisplayListener();
    /**
     * Built in onCreateView and must exist before any displayImage call, including calls made from
     * network callbacks in onResume.
     */
    private DisplayImageOptions options;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private MenuItem menuItemNetWork;
    private LinearLayout linearLayoutWrap;
    /**
     * Taken once from linearLayoutWrap; setAdapter rewrites its height each time the list changes.
     */
    private ViewGroup.LayoutParams layoutParams;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private AppListAdapter mAppAdapter;
    private LinearLayout linearLayoutAllApp;
    private LinearLayout linearLayoutAllActivity;

    /**
     * Raw cached recommend response, or "" when nothing has been cached yet.
     */
    private String acTopResult;
    /**
     * Raw cached app-list response, or "" when nothing has been cached yet.
     */
    private String myAppResult;

    private ActivityItem acTopPos1Item;
    private ActivityItem acTopPos2Item;
    private ImageView acTopPos1;
    private ImageView acTopPos2;

    /**
     * Backing list for the adapter; click handlers look up items by adapter position, so it must
     * not change without setAdapter or a notify call.
     */
    private ArrayList<AppItem> appList;

    //推荐应用两个位置的信息
    private AppRecommendItem appRecommendItemPos1;
    /**
     * Slot items stay null until a response contains that index; the banner click handlers check
     * for null and for id 0 before opening anything.
     */
    private AppRecommendItem appRecommendItemPos2;

    /**
     * "more_fragment" caches both raw responses, and "app_list_page" receives a color string per
     * app id in setAppList.
     */
    private SharedPreferences sharedPreferencesMore;
    private SharedPreferences sharedPreferencesAcPage;
    private SharedPreferences sharedPreferencesAppListPage;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor editorAcPage;
    private SharedPreferences.Editor editorAppListPage;

    /**
     * Builds the views and fills them from cache only; fresh data is requested later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        // Shows a loading drawable while fetching and a broken-image drawable for an empty or
        // failed URI, and caches images in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)            // resource or drawable
                .showImageForEmptyUri(R.drawable.broken360)    // resource or drawable
                .showImageOnFail(R.drawable.broken360)       // resource or drawable
                .cacheInMemory(true)                        // default is false
                .cacheOnDisk(true)                          // default is false
                .considerExifParams(true)                   // default is false
                .build();
        // Created before the cached list is parsed into it; setAppList clears and refills it
        // later.
        appList = new ArrayList<>();
        linearLayoutWrap = (LinearLayout) view.findViewById(R.id.app_wrap);
        // These are the same params object that setAdapter edits, so the wrap's height follows the
        // number of list items.
        layoutParams = linearLayoutWrap.getLayoutParams();

        linearLayoutAllApp = (LinearLayout) view.findViewById(R.id.more_all_app);
        linearLayoutAllApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AppList.class);
                startActivity(intent);
            }
        });

        linearLayoutAllActivity = (LinearLayout) view.findViewById(R.id.more_all_activity);
        linearLayoutAllActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityPageContainer.class);
                startActivity(intent);
            }
        });

        dialog = new Dialog(getActivity());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.app_recyclerview);
        linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Keeps up to ten off-screen item views before they are recycled.
        mRecyclerView.setItemViewCacheSize(10);

        //获取sharepreference中的存储的信息
        sharedPreferencesMore = getActivity().getSharedPreferences("more_fragment", Activity.MODE_PRIVATE);
        editor = sharedPreferencesMore.edit();
        // The "" default makes the length checks below skip parsing when no response has been
        // cached.
        acTopResult = sharedPreferencesMore.getString("app_recommend_result", "");
        myAppResult = sharedPreferencesMore.getString("my_app_result", "");
        sharedPreferencesAcPage = getActivity().getSharedPreferences("activity_page", Activity.MODE_PRIVATE);
        editorAcPage = sharedPreferencesAcPage.edit();
        sharedPreferencesAppListPage = getActivity().getSharedPreferences("app_list_page", Activity.MODE_PRIVATE);
        editorAppListPage = sharedPreferencesAppListPage.edit();

        acTopPos1 = (ImageView) view.findViewById(R.id.ac_top_pos_1);
        acTopPos2 = (ImageView) view.findViewById(R.id.ac_top_pos_2);

        // Expects {"error":false,"result":[...]}, and only result indexes 0 and 1 are used. With
        // three entries the third is ignored; with one entry slot 2 stays null. Any exception,
        // such as a missing "img", ends parsing silently and keeps whatever slots were already
        // set.
        if (acTopResult.length() != 0){
            try{
                JSONObject jsonObject = new JSONObject(acTopResult);
                boolean isError = jsonObject.getBoolean("error");
                if (!isError) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    // The j <= 1 bound limits the loop to the two banner slots whatever the array
                    // length.
                    for (int j = 0; j < jsonArray.length() && j <= 1; j++) {
                        JSONObject jsonObjectSingle = jsonArray.getJSONObject(j);
                        String coverSingle = jsonObjectSingle.getString("img");
                        int tempAcId = jsonObjectSingle.getInt("id");
                        AppRecommendItem appRecommendItemTemp = new AppRecommendItem(tempAcId,
                                jsonObjectSingle.getString("title"),
                                jsonObjectSingle.getString("img"),
                                jsonObjectSingle.getString("url"),
                                jsonObjectSingle.getString("created_at")
                        );
                        if (j == 0) {
                            appRecommendItemPos1 = appRecommendItemTemp;
                            imageLoader.displayImage(coverSingle, acTopPos1, options, animateFirstListener);
                        }

                        if (j == 1) {
                            appRecommendItemPos2 = appRecommendItemTemp;
                            imageLoader.displayImage(coverSingle, acTopPos2, options, animateFirstListener);
                        }
                    }
                }
            } catch (Exception e){

            }
        }

        // From the cache only the first two apps are taken, then an id-0 item with is_inform 1 is
        // appended when at least one real item was read. Example: a cached list of five apps gives
        // appList size 3, so setAdapter sizes the wrap from 3*65+12 = 207 dp.
        if (myAppResult.length() != 0){
            try {
                JSONObject jsonObject = new JSONObject(myAppResult);
                boolean isError = jsonObject.getBoolean("error");
                if (!isError){

                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int k = 0; k < jsonArray.length() && k <= 1; k++){
                        JSONObject jsonObjectItem = jsonArray.getJSONObject(k);
                        // Nullable string fields become "" and need_verified defaults to 1, but id
                        // and is_inform are required. If getInt throws, the remaining items are
                        // skipped, earlier items stay in appList and setAdapter is not reached.
                        AppItem appItem = new AppItem(jsonObjectItem.getInt("id"),
                                jsonObjectItem.isNull("name")?"":jsonObjectItem.getString("name"),
                                jsonObjectItem.isNull("description")?"":jsonObjectItem.getString("description"),
                                jsonObjectItem.isNull("introduction")?"":jsonObjectItem.getString("introduction"),
                                jsonObjectItem.isNull("icon")?"":jsonObjectItem.getString("icon"),
                                jsonObjectItem.isNull("url")?"":jsonObjectItem.getString("url"),
                                jsonObjectItem.getInt("is_inform"),
                                0,
                                jsonObjectItem.isNull("need_verified")?1:jsonObjectItem.getInt("need_verified")
                        );
                        appList.add(appItem);
                    }

                    if (appList.size() > 0){
                        appList.add(new AppItem(0, "", "", "", "", "", 1, 0, 1));
                    }
                    setAdapter();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Opens the slot only when its item exists and has a non-zero id, passing the slot's url
        // and title with the user fields held statically on MainActivity; otherwise a short toast
        // is shown.
        acTopPos1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appRecommendItemPos1 != null && appRecommendItemPos1.getItemId() != 0){
                    Intent intent = new Intent(getActivity(), WebAppHolder.class);
                    intent.putExtra("url", appRecommendItemPos1.getItemUrl());
                    intent.putExtra("user_id", MainActivity.userId);
                    intent.putExtra("number", MainActivity.userNumber);
                    intent.putExtra("icon", MainActivity.userIcon);
                    intent.putExtra("title", appRecommendItemPos1.getItemTitle());
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "暂时无法查看该信息", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same rule as slot 1, applied to the second recommended item.
        acTopPos2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appRecommendItemPos2 != null && appRecommendItemPos2.getItemId() != 0){
                    Intent intent = new Intent(getActivity(), WebAppHolder.class);
                    intent.putExtra("url", appRecommendItemPos2.getItemUrl());
                    intent.putExtra("user_id", MainActivity.userId);
                    intent.putExtra("number", MainActivity.userNumber);
                    intent.putExtra("icon", MainActivity.userIcon);
                    intent.putExtra("title", appRecommendItemPos2.getItemTitle());
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "暂时无法查看该信息", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Requests run on every resume, so returning from AppList or WebAppHolder refreshes both the
     * list and the banners.
     */
    @Override
    public void onResume() {
        super.onResume();
        //有网络时从服务器获取，否则读取缓存
        if (CommonTools.isNetWorkConnected(getActivity())){
            //我的应用列表
            AsyncHttpClient clientGetAppList = new AsyncHttpClient();
            // Each request gets a fresh client carrying this user agent and the clientdate and
            // ptimeauth headers.
            clientGetAppList.setUserAgent("PTime.AndroidApi");
            // The user id appears both in the path and as the user_id query parameter.
            String urlGetAppList = "https://api.app-host.example/api/user/" + MainActivity.userId + "/app";
            RequestParams paramsGetAppList = new RequestParams();
            paramsGetAppList.put("user_id", MainActivity.userId);
            // clientdate is the current time in whole seconds since the epoch, and ptimeauth is
            // the token held on MainActivity.
            long secends = System.currentTimeMillis() / 1000;
            clientGetAppList.addHeader("clientdate", "" + String.valueOf(secends));
            clientGetAppList.addHeader("ptimeauth", MainActivity.userToken);
            // Only 200 and 201 are used. The raw body is cached before parsing, so the next
            // onCreateView or offline resume reads this response even if it carries error true.
            clientGetAppList.get(urlGetAppList, paramsGetAppList, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    if (i == 200 || i == 201) {
                        String getAppListString = new String(bytes);
                        editor.putString("my_app_result", getAppListString);
                        editor.commit();
                        setAppList(getAppListString);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // The callback can arrive after the fragment detaches, so getActivity is
                    // checked before sending the user to login on 401. Other failures are ignored
                    // and the cached view stays.
                    if (i == 401 && getActivity() != null) {
                        Constant.intoLogin(getActivity());
                    }
                }
            });

            //获取顶部推荐信息
            AsyncHttpClient clientAppRecommend = new AsyncHttpClient();
            clientAppRecommend.setUserAgent("PTime.AndroidApi");
            String urlGetAcTop = "https://api.app-host.example/api/app/recommend";
            RequestParams paramsGetAcTop = new RequestParams();
            //设置header
            secends = System.currentTimeMillis() / 1000;
            clientAppRecommend.addHeader("clientdate", "" + String.valueOf(secends));
            clientAppRecommend.addHeader("ptimeauth", MainActivity.userToken);
            clientAppRecommend.get(urlGetAcTop, paramsGetAcTop, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Caches the body, then repeats the cache-path parsing: at most two slots,
                    // with exceptions swallowed.
                    if (i == 200 || i == 201) {
                        String getAppListString = new String(bytes);
                        editor.putString("app_recommend_result", getAppListString);
                        editor.commit();
                        try{
                            JSONObject jsonObject = new JSONObject(getAppListString);
                            boolean isError = jsonObject.getBoolean("error");
                            if (!isError){
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                for (int j = 0; j < jsonArray.length() && j <= 1; j++){
                                    JSONObject jsonObjectSingle = jsonArray.getJSONObject(j);
                                    String coverSingle = jsonObjectSingle.getString("img");
                                    int tempAcId = jsonObjectSingle.getInt("id");
                                    AppRecommendItem appRecommendItemTemp = new AppRecommendItem(tempAcId,
                                            jsonObjectSingle.getString("title"),
                                            jsonObjectSingle.getString("img"),
                                            jsonObjectSingle.getString("url"),
                                            jsonObjectSingle.getString("created_at")
                                            );
                                    if (j == 0){
                                        appRecommendItemPos1 = appRecommendItemTemp;
                                        imageLoader.displayImage(coverSingle, acTopPos1, options, animateFirstListener);
                                    }

                                    if (j == 1){
                                        appRecommendItemPos2 = appRecommendItemTemp;
                                        imageLoader.displayImage(coverSingle, acTopPos2, options, animateFirstListener);
                                    }
                                }
                            }
                        } catch (Exception e){

                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if (i == 401 && getActivity() != null) {
                        Constant.intoLogin(getActivity());
                    }
                }
            });
        } else {
            // Offline, the cached list goes through setAppList, which keeps every item and adds no
            // placeholder, unlike the two-item parse in onCreateView.
            String targetAppListResult = sharedPreferencesMore.getString("my_app_result", "");
            if (targetAppListResult.length() > 0){
                setAppList(targetAppListResult);
            }
        }
    }

    /**
     * Rebuilds appList from a response only when error is false, so an error response leaves the
     * current list untouched. The list is cleared first, so an exception partway through leaves
     * only the items parsed before it, and the adapter is not rebuilt. No placeholder item is
     * appended here.
     */
    public void setAppList(String targetString){
        try{
            JSONObject jsonObject = new JSONObject(targetString);
            boolean isError = jsonObject.getBoolean("error");
            if (!isError){
                appList.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                for (int j = 0; j < jsonArray.length(); j++){
                    JSONObject tempJsonObject = jsonArray.getJSONObject(j);
                    AppItem appItem = new AppItem(tempJsonObject.getInt("id"),
                            tempJsonObject.isNull("name")?"":tempJsonObject.getString("name"),
                            tempJsonObject.isNull("description")?"":tempJsonObject.getString("description"),
                            tempJsonObject.isNull("introduction")?"":tempJsonObject.getString("introduction"),
                            tempJsonObject.isNull("icon")?"":tempJsonObject.getString("icon"),
                            tempJsonObject.isNull("url")?"":tempJsonObject.getString("url"),
                            tempJsonObject.getInt("is_inform"),
                            0,
                            tempJsonObject.isNull("need_verified")?1:tempJsonObject.getInt("need_verified")
                    );
                    appList.add(appItem);
                    // Writes each app's color under "app_color_<id>", storing "" when color is
                    // null, and commits per item.
                    editorAppListPage.putString("app_color_" + appItem.getAppId(), tempJsonObject.isNull("color")?"":tempJsonObject.getString("color"));
                    editorAppListPage.commit();
                }
                setAdapter();
            }
        } catch (Exception e){

        }
    }

    /**
     * Creates a new adapter on each call rather than notifying the old one, so any previous
     * adapter and its listener are dropped.
     */
    public void setAdapter(){
        mAppAdapter = new AppListAdapter(getActivity(), appList, moreFragment);
        mRecyclerView.setAdapter(mAppAdapter);

        int tempSize = appList.size();
        // The height grows by 65 dp per item plus 12 dp and goes through DensityUtil.dip2px.
        // Example: 4 items give 4*65+12 = 272 dp.
        int tempLength = DensityUtil.dip2px(getActivity(), tempSize * 65 + 12);
        layoutParams.height = tempLength;
        linearLayoutWrap.setLayoutParams(layoutParams);

        mAppAdapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // A tap acts only while AppListAdapter.clickType is 1; any other value makes the
                // tap do nothing here.
                if (AppListAdapter.clickType == 1){
                    final AppItem appItem = appList.get(position);
                    String tempTitle = appItem.getAppName();
                    String tempUrl = appItem.getAppUrl();
                    Intent intent = new Intent(getActivity(), WebAppHolder.class);
                    // An app with an empty url opens this fixed address instead.
                    if (tempUrl.length() == 0){
                        tempUrl = "http://203.0.113.10:81";
                    }
                    intent.putExtra("url", tempUrl);
                    intent.putExtra("user_id", MainActivity.userId);
                    intent.putExtra("number", MainActivity.userNumber);
                    intent.putExtra("icon", MainActivity.userIcon);
                    intent.putExtra("title", tempTitle);
                    // app_id is added on top of the extras used by the banner clicks.
                    intent.putExtra("app_id", appItem.getAppId());
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, final int position) {
                dialog = new Dialog(getActivity());
                final AppItem appItemClick = appList.get(position);
                final int appItemClickId = appItemClick.getAppId();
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

                // Set before the listener is attached, so setting the initial state never triggers
                // a request.
                notificationSwitch.setChecked(appItemClick.getAppIsInform() == 1 ? true : false);
                notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        // Returns when the switch already matches the stored flag. This also stops
                        // the revert calls below from sending a second request. Example: stored 1,
                        // user turns it off, request fails, setChecked(true) fires with true equal
                        // to stored 1, and the listener returns.
                        if (isChecked == (appItemClick.getAppIsInform() == 1)) return;
                        int informValue = isChecked ? 1 : 0;
                        AsyncHttpClient clientSwitchInform = new AsyncHttpClient();
                        // PUTs is_inform as 1 or 0 to the user's entry for this app id.
                        String urlSwitchInform = "https://api.app-host.example/api/user/" + MainActivity.userId + "/app/" + appItemClickId;
                        RequestParams paramsSwitchInform = new RequestParams();
                        paramsSwitchInform.put("is_inform", informValue);
                        long secends = System.currentTimeMillis() / 1000;
                        clientSwitchInform.addHeader("clientdate", "" + String.valueOf(secends));
                        clientSwitchInform.addHeader("ptimeauth", MainActivity.userToken);
                        clientSwitchInform.put(urlSwitchInform, paramsSwitchInform, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                if (i == 200 || i == 201) {
                                    String getAppListString = new String(bytes);
                                    try{
                                        JSONObject jsonObject = new JSONObject(getAppListString);
                                        boolean isError = jsonObject.getBoolean("error");
                                        // On success the model flag is updated before the row
                                        // refresh, so later toggles in this dialog compare against
                                        // the new value.
                                        if (!isError){
                                            final Snackbar snackbar = Snackbar.make(linearLayoutWrap, "更改成功", Snackbar.LENGTH_SHORT);
                                            snackbar.show();
                                            appList.get(position).changeIsInform(isChecked?1:0);
                                            mAppAdapter.notifyItemChanged(position);
                                        } else {
                                            final Snackbar snackbar = Snackbar.make(linearLayoutWrap, jsonObject.getString("message"), Snackbar.LENGTH_SHORT);
                                            snackbar.show();
                                            notificationSwitch.setChecked(isChecked?false:true);
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                } else {
                                    final Snackbar snackbar = Snackbar.make(linearLayoutWrap, "服务器异常", Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                    notificationSwitch.setChecked(isChecked?false:true);
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // The fragment may already be detached, so nothing is shown or
                                // reverted in that case.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A 401 sends the user to login without reverting the switch; any
                                // other failure shows a snackbar and reverts it.
                                if (i == 401) {
                                    Constant.intoLogin(getActivity());
                                } else {
                                    final Snackbar snackbar = Snackbar.make(linearLayoutWrap, "网络请求失败", Snackbar.LENGTH_SHORT);
                                    snackbar.show();
                                    notificationSwitch.setChecked(isChecked?false:true);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_more, menu);
        menuItemNetWork = menu.findItem(R.id.action_more_network);
        // The network item is visible only while MainActivity.netWorkSignal is false.
        menuItemNetWork.setVisible(MainActivity.netWorkSignal ? false : true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_more_network:
                // Hands off to CommonTools to open the network settings screen; the event still
                // falls through to super.
                CommonTools.intoSetNetwork(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * menuItemNetWork is null until the options menu has been created, so calls before that do
     * nothing.
     */
    public void changeNetworkIconState() {
        if (menuItemNetWork != null){
            menuItemNetWork.setVisible(MainActivity.netWorkSignal ? false : true);
        }
    }

    /**
     * The URI list is static and synchronized, so it is shared by every instance of this listener
     * and safe for callbacks from loader threads. Only successful loads count: the first
     * completion for a URI fades in over 500 ms and later ones appear at once. Entries are never
     * removed, so the list grows with each distinct URI.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
