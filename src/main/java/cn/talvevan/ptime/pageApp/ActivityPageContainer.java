/*
 * Hosts a three-page tab pager of activity lists (recent, mine, all) and loads the data those
 * pages show. On create it builds the tabs and fragments, then getActivityWhole either requests
 * fresh data over the network or replays the last cached response from the "activity_page"
 * preferences. Both paths parse the same JSON shape, put the three arrays into public static
 * fields, store per-activity like and apply flags in preferences, and then call setData on each
 * fragment. The isInHttp flag keeps a second request from starting while one is pending. The
 * static isEnrollSuccessBack flag makes the next onResume fetch again.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.fragment.ActivityAllFragment;
import cn.talvevan.ptime.fragment.ActivityMineFragment;
import cn.talvevan.ptime.fragment.ActivityRecentFragment;
import cn.talvevan.ptime.tools.CommonTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityPageContainer extends BaseActivity {

    public Context context = this;
    /**
     * Copied from MainActivity.userId when the instance is built and may be 0; onResume replaces a
     * 0 with the stored id.
     */
    private int userId = MainActivity.userId;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ActionBar actionBar;
    private ViewPager viewPager;
    /**
     * titles and fragments are parallel lists in the same order (recent, mine, all), and that
     * order must match the tab positions handled by the listener in setTabs.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Kept as fields so the load paths can call setData on the same instances that were placed in
     * the pager.
     */
    private ActivityAllFragment activityAllFragment = new ActivityAllFragment();
    private ActivityMineFragment activityMineFragment = new ActivityMineFragment();
    private ActivityRecentFragment activityRecentFragment = new ActivityRecentFragment();
    /**
     * Static, so they hold whatever the most recent parse assigned and outlive any single instance
     * of this activity.
     */
    public static JSONArray jsonArrayRecentActivity, jsonArrayAllActivity, jsonArrayMyActivity;
    private SharedPreferences sharedPreferencesAcPage;
    private SharedPreferences.Editor editor;
    private LinearLayout linearLayoutBottomLine, linearLayoutWrap;
    private DynamicBox box;
    private String offlineData = "";

    /**
     * Only the first request of an instance shows the loading overlay; later refreshes, such as
     * the one after enrollment, skip it.
     */
    private boolean isFirstIn = true;
    /**
     * Set when a request starts and cleared when it ends, so getHttpData ignores calls made while
     * a request is in flight.
     */
    public boolean isInHttp = false;
    public boolean isFromInstance = false;
    public static boolean isFromFragmentInstance = false;
    /**
     * Checked and cleared in onResume and cleared again in onDestroy; when true, the next resume
     * starts a fresh request.
     */
    public static boolean isEnrollSuccessBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the user id and token that onSaveInstanceState wrote under the keys "user_id"
        // and "token".
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userToken = savedInstanceState.getString("token", "");
            // Drop the saved fragment state so the fragments are created anew
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }

        setContentView(R.layout.activity_page_container);

        linearLayoutWrap = (LinearLayout) findViewById(R.id.viewpager_wrap);
        // The wrapper stays hidden until a request starts, and the DynamicBox draws its loading
        // overlay inside it.
        linearLayoutWrap.setVisibility(View.GONE);
        box = new DynamicBox(context, linearLayoutWrap);


        linearLayoutBottomLine = (LinearLayout) findViewById(R.id.app_bottom_line);
        Window window = getWindow();
        // From Lollipop on, the status bar is tinted; older versions show the bottom line view
        // instead. Every Snackbar here is anchored to that view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.ptime_status_bar));
        } else {
            linearLayoutBottomLine.setVisibility(View.VISIBLE);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A single preference file holds both the cached response body and the per-activity
        // is_like_ and is_apply_ flags.
        sharedPreferencesAcPage = getSharedPreferences("activity_page", Context.MODE_PRIVATE);
        editor = sharedPreferencesAcPage.edit();

        // The tabs and pager are built before any data is loaded, so the fragments are already
        // attached when a load path calls setData on them.
        setTabs();
        getActivityWhole();

    }

    public void setTabs () {

        // These titles fill the tab row, and their order has to match the order used in
        // setFragments.
        titles.add("近期活动");
        titles.add("我的活动");
        titles.add("所有活动");
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(2)));

        setFragments();
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // With only three pages, a limit of 3 keeps every page alive, so no fragment is torn down
        // when the user swipes between tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);
        // This rebuilds the tab row from the adapter, which replaces the tabs added by hand above.
        tabLayout.setTabsFromPagerAdapter(adapter);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab position maps to the page with the same index. Any position other than
                // 0 to 2 does nothing.
                switch (tab.getPosition()){
                    case 0:
                        viewPager.setCurrentItem(0);
                        break;
                    case 1:
                        viewPager.setCurrentItem(1);
                        break;
                    case 2:
                        viewPager.setCurrentItem(2);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void setFragments () {
        fragments.add(activityRecentFragment);
        fragments.add(activityMineFragment);
        fragments.add(activityAllFragment);
    }

    public void getActivityWhole() {

        // When there is no connection, no request is made and only the cached body is used.
        if (CommonTools.isNetWorkConnected(context)) {
            getHttpData();
        } else {
            setOfflineData();
        }

    }

    public void setOfflineData () {
        // The default of an empty string means nothing has been cached yet. In that case nothing
        // is parsed and no fragment receives setData.
        String offlineResult = sharedPreferencesAcPage.getString("offline_data", "");
        if (offlineResult.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(offlineResult);
                // The expected shape is a boolean "error", a "message" used when error is true,
                // and otherwise a "result" object holding the "recent", "all" and "mine" arrays.
                boolean errorCheck = jsonObject.getBoolean("error");
                if (errorCheck) {
                    Snackbar.make(linearLayoutBottomLine, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                } else {

                    JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                    jsonArrayRecentActivity = jsonObjectResult.getJSONArray("recent");
                    jsonArrayAllActivity = jsonObjectResult.getJSONArray("all");
                    jsonArrayMyActivity = jsonObjectResult.getJSONArray("mine");

                    // Each flag is keyed by activity id: an entry with id 42 and is_like 1 writes
                    // is_like_42 = 1. An id that appears in several arrays is written more than
                    // once, and the "mine" loop runs last, so its value wins.
                    for (int i = 0; i < jsonArrayRecentActivity.length(); i++) {
                        JSONObject jsonObjectTemp = jsonArrayRecentActivity.getJSONObject(i);
                        int tempId = jsonObjectTemp.getInt("id");
                        int isLike = jsonObjectTemp.getInt("is_like");
                        editor.putInt("is_like_"+tempId, isLike);
                    }
                    for (int i = 0; i < jsonArrayAllActivity.length(); i++) {
                        JSONObject jsonObjectTemp = jsonArrayAllActivity.getJSONObject(i);
                        int tempId = jsonObjectTemp.getInt("id");
                        int isLike = jsonObjectTemp.getInt("is_like");
                        editor.putInt("is_like_"+tempId, isLike);
                    }
                    for (int i = 0; i < jsonArrayMyActivity.length(); i++) {
                        JSONObject jsonObjectTemp = jsonArrayMyActivity.getJSONObject(i);
                        int tempId = jsonObjectTemp.getInt("id");
                        int isLike = jsonObjectTemp.getInt("is_like");
                        editor.putInt("is_like_"+tempId, isLike);
                        // Every activity in "mine" gets is_apply_<id> = 1. Nothing here ever
                        // clears these keys.
                        editor.putInt("is_apply_" + tempId, 1);
                    }

                    // commit writes synchronously, so the flags are stored before the fragments
                    // refresh.
                    editor.commit();

                    activityAllFragment.setData();
                    activityMineFragment.setData();
                    activityRecentFragment.setData();

                }
            } catch (Exception e) {
                // Catches any missing key, wrong type or malformed JSON. Arrays assigned before
                // the failure keep their new values.
                Snackbar.make(linearLayoutBottomLine, "数据解析出错", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public void getHttpData () {
        // The wrapper is shown even when a request is already in flight and this call does nothing
        // more.
        linearLayoutWrap.setVisibility(View.VISIBLE);

        if(!isInHttp) {

            isInHttp = true;
            if (isFirstIn) {
                isFirstIn = false;
                box.setLoadingMessage("获取最新活动中...");
                box.showLoadingLayout();
            }

            AsyncHttpClient clientGetActivity = new AsyncHttpClient();
            // Uses userId as it stands at that moment. onCreate calls this path before onResume
            // has had a chance to replace a 0.
            String urlGetActivity = "http://activity-service.example:92/api/activity?user_id=" + userId;

            clientGetActivity.get(urlGetActivity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // Only 200 and 201 count as success. Any other code that reaches onSuccess
                    // goes to the failure message below.
                    if(i==200||i==201) {
                        // Decodes the body with the platform default charset.
                        String result = new String(bytes);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            boolean errorCheck = jsonObject.getBoolean("error");
                            if (errorCheck) {
                                Snackbar.make(linearLayoutBottomLine, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                            } else {

                                JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                                jsonArrayRecentActivity = jsonObjectResult.getJSONArray("recent");
                                jsonArrayAllActivity = jsonObjectResult.getJSONArray("all");
                                jsonArrayMyActivity = jsonObjectResult.getJSONArray("mine");

                                for (int j = 0; j < jsonArrayRecentActivity.length(); j++) {
                                    JSONObject jsonObjectTemp = jsonArrayRecentActivity.getJSONObject(j);
                                    int tempId = jsonObjectTemp.getInt("id");
                                    int isLike = jsonObjectTemp.getInt("is_like");
                                    editor.putInt("is_like_"+tempId, isLike);
                                }
                                for (int j = 0; j < jsonArrayAllActivity.length(); j++) {
                                    JSONObject jsonObjectTemp = jsonArrayAllActivity.getJSONObject(j);
                                    int tempId = jsonObjectTemp.getInt("id");
                                    int isLike = jsonObjectTemp.getInt("is_like");
                                    editor.putInt("is_like_"+tempId, isLike);
                                }
                                for (int j = 0; j < jsonArrayMyActivity.length(); j++) {
                                    JSONObject jsonObjectTemp = jsonArrayMyActivity.getJSONObject(j);
                                    int tempId = jsonObjectTemp.getInt("id");
                                    int isLike = jsonObjectTemp.getInt("is_like");
                                    editor.putInt("is_like_"+tempId, isLike);
                                    editor.putInt("is_apply_" + tempId, 1);
                                }

                                Snackbar.make(linearLayoutBottomLine, "已更新最新活动数据", Snackbar.LENGTH_SHORT).show();

                                activityAllFragment.setData();
                                activityMineFragment.setData();
                                activityRecentFragment.setData();

                                // The swipe-refresh indicators are stopped only on this successful
                                // network path.
                                activityAllFragment.setSwipeLayoutStop();
                                activityMineFragment.setSwipeLayoutStop();
                                activityRecentFragment.setSwipeLayoutStop();

                            }
                            // The raw body is cached whether or not the error flag was set, so the
                            // offline path later replays exactly this response. This commit also
                            // writes the like and apply flags put above.
                            editor.putString("offline_data", result);
                            editor.commit();
                            linearLayoutWrap.setVisibility(View.GONE);
                            box.hideAll();
                        } catch (Exception e) {
                            linearLayoutWrap.setVisibility(View.GONE);
                            box.hideAll();
                            Snackbar.make(linearLayoutBottomLine, "获取最新活动失败", Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        linearLayoutWrap.setVisibility(View.GONE);
                        box.hideAll();
                        Snackbar.make(linearLayoutBottomLine, "获取最新活动失败", Snackbar.LENGTH_SHORT).show();
                    }
                    // Cleared after every outcome of onSuccess, so a later refresh can start.
                    isInHttp = false;
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A 401 sends the user to the login screen and finishes this activity instead
                    // of hiding the overlay.
                    if (i == 401) {
                        Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                        Constant.intoLogin(context);
                        finish();
                    } else {
                        linearLayoutWrap.setVisibility(View.GONE);
                        box.hideAll();
                        Snackbar.make(linearLayoutBottomLine, "获取最新活动失败", Snackbar.LENGTH_SHORT).show();
                        isInHttp = false;
                    }
                }
            });
        }
    }

    @Override
    public void onResume(){

        // A 0 means no id is known, so the stored id is fetched and also written back to the
        // shared MainActivity.userId.
        if (userId == 0) {
            userId = CommonTools.getUserId(context);
            MainActivity.userId = userId;
        }

        // Refreshes once, then clears the flag so the following resumes do not fetch again.
        if(isEnrollSuccessBack) {
            getHttpData();
            isEnrollSuccessBack = false;
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static flag keeps a pending refresh request from carrying over to a later
        // instance of this activity.
        isEnrollSuccessBack = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_page_container, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the shared MainActivity values rather than this instance's field; onCreate and
        // onRestoreInstanceState read them back.
        outState.putInt("user_id", MainActivity.userId);
        outState.putString("token", MainActivity.userToken);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Unlike the restore in onCreate, this path also writes the id back to
        // MainActivity.userId.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userId = userId;
        }
    }
}
