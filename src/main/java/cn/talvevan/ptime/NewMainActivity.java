/*
 * Main screen after login. It loads the saved user profile from preferences into static fields,
 * mirrors them onto MainActivity's statics, and hosts three bottom tabs whose fragments are
 * created lazily and swapped by hide/show inside one container, with the tab bar sliding out of
 * view on scroll. On each resume it checks the server for a newer versionCode unless today's date
 * key in app_update is marked. A newer version gets an update dialog, and the package is
 * downloaded on a background thread that reports back through a Handler. The result is opened for
 * install only when its package name and signature set match the installed app.
 */
package cn.talvevan.ptime;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.fragment.NewAppFragment;
import cn.talvevan.ptime.fragment.NewMessageFragment;
import cn.talvevan.ptime.fragment.User1Fragment;
import cn.talvevan.ptime.manager.DownLoadManager;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.pageApp.LoginSchoolWeb;
import cn.talvevan.ptime.tools.TimeTools;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.pgyersdk.views.PgyerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Registered as the click listener of the three tab layouts; currentFragment and tabState hold the
 * switching state that every tab, scroll and animation method reads and updates.
 */
public class NewMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from the user_info preferences in onCreate and kept static so other screens can read
     * them without a reference to this activity; the getString and getInt defaults apply when no
     * login has been saved.
     */
    public static String userToken = "";
    public static int userId = 0;
    /**
     * 0 means not verified; while it is 0, onClick blocks the message tab and shows a prompt
     * instead.
     */
    public static int userIsVerified = 0;
    public static String userIcon = "";
    public static String userName = "";
    public static String userPhone = "";
    public static String userEaseName = "";
    public static String userNumber = "";
    public static String userDescription = "";

    //读取page的状态设置
    private SharedPreferences sharedPreferences;
    private SharedPreferences sharedPreferencesMain;
    private SharedPreferences sharedPreferencesLocal;
    /**
     * Holds one entry per day keyed by today's date; the value "1" makes onResume skip the version
     * check until the date changes.
     */
    private SharedPreferences sharedPreferencesUpdate;

    /**
     * Value read from today's key in onResume; only "0" lets the network check run.
     */
    private String isCheckedUpdateToday;
    private SharedPreferences.Editor editorUpdate;

    /**
     * The activity itself, used as the context for dialogs, intents, the inflater and the push
     * SDK.
     */
    private Context context = this;

    private FragmentManager fragmentManager;
    private FragmentAdapter fragmentAdapter;

    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    private LinearLayout llNewMessage;
    private LinearLayout llNewApp;
    private LinearLayout llNewUser;
    //底部按钮
    private LinearLayout linearLayoutTab;
    //低版本的tab阴影
    private LinearLayout linearLayoutTabShadow;

    //底部导航栏tab栏的图片
    private ImageView newMessageImg;
    private ImageView newAppImg;
    private ImageView newUserImg;

    /**
     * Fragment now visible; addOrShowFragment hides it before showing another, so initTab must set
     * it before any tab switch.
     */
    private Fragment currentFragment;

    /**
     * Each tab fragment is created on its first use, or in initTab for the app tab, and then kept
     * so later switches only hide and show it.
     */
    private Fragment fragmentNewMessage;
    private Fragment fragmentNewApp;
    private Fragment fragmentNewUser;

    //底部按钮显示状态
    private boolean tabState = true;
    //认证成功返回后需要重新加载界面
    public static boolean bindSuccessBack = false;

    //双击返回键退出的计时
    private long exitTime = 0;

    /**
     * DensityUtil.dip2px result for 1 dp, set in initUI; hideTab and showTab slide the bar over 50
     * times this, e.g. a value of 3 gives a 150 px slide.
     */
    private int pxByDp = 0;

    private final String TAG = this.getClass().getName();

    /**
     * Installed versionCode, read in onResume before the request goes out; the response handler
     * compares the server's code against it.
     */
    private int systemVersionCode;

    private Bundle savedInstanceStateWhole;


    /**
     * Order matters: preferences and the user statics come first, and initUI must run before
     * initTab because initTab sets icons on the image views that initUI looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstanceStateWhole = savedInstanceState;
        setContentView(R.layout.new_main_activity);
        // Four separate preference files: page state, saved login data, local settings and the
        // daily update marker.
        sharedPreferences = getSharedPreferences("page_status", MODE_PRIVATE);
        sharedPreferencesMain = getSharedPreferences("user_info", MODE_PRIVATE);
        sharedPreferencesLocal = getSharedPreferences("local_setting",MODE_PRIVATE);
        sharedPreferencesUpdate = getSharedPreferences("app_update",MODE_PRIVATE);
        editorUpdate = sharedPreferencesUpdate.edit();

        //设置登录用户的基本信息
        userName = sharedPreferencesMain.getString("name", "拾光");
        userEaseName = sharedPreferencesMain.getString("easemob_name", "ptimetest");
        userId = sharedPreferencesMain.getInt("user_id", 0);
        userNumber = sharedPreferencesMain.getString("number", "");
        userToken = sharedPreferencesMain.getString("token", "");
        userIcon = sharedPreferencesMain.getString("icon", "/uploads/images/20150911/e6ece41c4999d3e383532a52ff2c3c70.png");
        userPhone = sharedPreferencesMain.getString("phone", "");
        userDescription = sharedPreferencesMain.getString("description", "");
        userIsVerified = sharedPreferencesMain.getInt("is_verified", 0);
        //其他页面从MainActivity读取登录用户的信息
        MainActivity.userName = userName;
        MainActivity.userEaseName = userEaseName;
        MainActivity.userId = userId;
        MainActivity.userNumber = userNumber;
        MainActivity.userToken = userToken;
        MainActivity.userIcon = userIcon;
        MainActivity.userPhone = userPhone;
        MainActivity.userDescription = userDescription;
        /**
         * 调用初始化
         */
        initUI();
        //tab栏,fragment切换
        initTab();

        //注册推送服务
        PushManager.getInstance().initialize(context);
        // Created here so onPause can always dismiss it, even on a day when onResume skips the
        // update check.
        dialogUpdate = new Dialog(context);

    }

    /**
     * 初始化界面UI
     */
    public void initUI() {
        // Cached once so the hide and show animations need no repeated conversion.
        pxByDp = DensityUtil.dip2px(context, 1);
        //获取底部导航栏
        linearLayoutTab = (LinearLayout) findViewById(R.id.main_tab_layout);
        //导航栏三个布局
        llNewMessage = (LinearLayout) findViewById(R.id.ll_new_message_tab);
        llNewApp = (LinearLayout) findViewById(R.id.ll_new_app_tab);
        llNewUser = (LinearLayout) findViewById(R.id.ll_new_user_tab);
        llNewMessage.setOnClickListener(this);
        llNewApp.setOnClickListener(this);
        llNewUser.setOnClickListener(this);
        linearLayoutTabShadow = (LinearLayout) findViewById(R.id.low_version_tab_shadow);
        // Above API 19 the shadow layout is hidden; on 19 and below it stays visible under the tab
        // bar.
        if(Build.VERSION.SDK_INT > 19){
            linearLayoutTabShadow.setVisibility(View.GONE);
        }
        //导航栏tab图标
        newMessageImg = (ImageView) findViewById(R.id.new_message_tab_img);
        newAppImg = (ImageView) findViewById(R.id.new_app_tab_img);
        newUserImg = (ImageView) findViewById(R.id.new_user_tab_img);
    }

    /**
     * new tab
     */
    public void initTabNew() {

        // Creates all three fragments eagerly and appends them to fragments, which must already
        // hold a list before this is called.
        fragmentNewMessage = new NewMessageFragment();
        fragmentNewApp = new NewAppFragment();
        fragmentNewUser = new User1Fragment();

        fragments.add(fragmentNewMessage);
        fragments.add(fragmentNewApp);
        fragments.add(fragmentNewUser);

    }

    /**
     * 初始化加载应用tab下的fragment
     */
    public void initTab() {

        // On a fresh create fragmentNewApp is null, so the app tab becomes the first screen shown.
        if (fragmentNewApp == null) {
            //如果fragment未被创建,则创建fragment
            fragmentNewApp = new NewAppFragment();
        }
        // The isAdded check stops a repeated call from adding the same fragment twice; the tag
        // "fragment2" matches what addOrShowFragment builds for sort 2.
        if (!fragmentNewApp.isAdded()) {
            //用标签添加未被添加的fragment
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout,fragmentNewApp, "fragment2").commit();
            //用当前fragment记录当前显示的fragment
            currentFragment = fragmentNewApp;
            //改变底部menubar的颜色
            newMessageImg.setImageResource(R.drawable.new_message_grey);
            newAppImg.setImageResource(R.drawable.new_school_light);
            newUserImg.setImageResource(R.drawable.new_mine_grey);
        }
        // showTab only animates when tabState is false; on first launch tabState starts true, so
        // this call changes nothing.
        showTab();

    }

    /**
     * tab栏点击事件
     */
    @Override
    public void onClick(View v) {
        // Only the message tab is gated by verification; the app and user tabs switch directly.
        switch (v.getId()) {
            case R.id.ll_new_message_tab:
                // For unverified users the return skips tabOneClick, so the visible fragment and
                // the tab icons stay as they were.
                if(userIsVerified == 0){
                    //弹出窗口，提示到该界面认证
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("你需要认证后才能访问消息页面？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("去认证", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int which) {
                            // Both the static flag and the extra tell the bind screen it was
                            // opened from here; when bindSuccessBack is later true, onResume
                            // reloads this activity.
                            LoginSchoolWeb.bindFromApp = true;
                            Intent intentBind = new Intent(context,LoginSchoolWeb.class);
                            intentBind.putExtra("from_app",true);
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
                    // Cancel only closes the dialog; nothing else changes.
                    builder.create().show();
                    return;
                }
                tabOneClick();
                break;
            case R.id.ll_new_app_tab:

                tabTwoClick();
                break;
            case R.id.ll_new_user_tab:

                tabThreeClick();
                break;
        }
    }

    /**
     * tab栏一
     */
    private void tabOneClick(){
        // All three tab methods share one pattern: create the fragment if needed, switch to it
        // with its sort number (1, 2 or 3, forming tags fragment1 to fragment3), light its own
        // icon, grey the other two, and bring the bar back if scrolling had hidden it.
        if (fragmentNewMessage == null) {
            //如果fragment未被创建,则创建fragment
            fragmentNewMessage = new NewMessageFragment();
        }

        addOrShowFragment(getSupportFragmentManager().beginTransaction(), fragmentNewMessage, 1);

        newMessageImg.setImageResource(R.drawable.new_message_light);
        newAppImg.setImageResource(R.drawable.new_school_grey);
        newUserImg.setImageResource(R.drawable.new_mine_grey);

        // Switching tabs while the bar is scrolled away calls showTab to slide it back.
        if (!tabState) {
            showTab();
            tabState = false;
        }

    }

    /**
     * tab栏二
     */
    private void tabTwoClick() {
        if (fragmentNewApp == null) {
            //如果fragment未被创建,则创建fragment
            fragmentNewApp = new NewAppFragment();
        }
        // Sort 2 gives the same tag initTab used when it added this fragment.
        addOrShowFragment(getSupportFragmentManager().beginTransaction(), fragmentNewApp, 2);

        newMessageImg.setImageResource(R.drawable.new_message_grey);
        newAppImg.setImageResource(R.drawable.new_school_light);
        newUserImg.setImageResource(R.drawable.new_mine_grey);

        if (!tabState) {
            showTab();
            tabState = false;
        }
    }

    /**
     * tab栏三
     */
    private void tabThreeClick() {
        if (fragmentNewUser == null) {
            //如果fragment未被创建,则创建fragment
            fragmentNewUser = new User1Fragment();
        }
        // Sort 3 makes the tag "fragment3" when the user fragment is first added.
        addOrShowFragment(getSupportFragmentManager().beginTransaction(), fragmentNewUser, 3);

        newMessageImg.setImageResource(R.drawable.new_message_grey);
        newAppImg.setImageResource(R.drawable.new_school_grey);
        newUserImg.setImageResource(R.drawable.new_mine_light);

        if (!tabState) {
            showTab();
            tabState = false;
        }

    }

    /**
     * 添加或者显示fragment
     * @param transaction
     * @param fragment
     * @param sort
     */
    private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment, int sort) {

        if (fragment == null)
            System.out.println("fragment is null");

        // Clicking the tab already shown only logs, so the transaction passed in is never
        // committed.
        if (currentFragment == fragment)
            System.out.println("equal");
        else {
            // First visit hides the current fragment and adds the new one with tag "fragment" plus
            // sort, e.g. sort 3 gives "fragment3"; later visits only hide and show, so each
            // fragment keeps its views and state.
            if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
                String sortTag = "fragment" + sort;
                transaction.hide(currentFragment)
                        .add(R.id.content_layout, fragment, sortTag).commit();
            } else {
                transaction.hide(currentFragment).show(fragment).commit();
            }
            // Recorded so the next switch knows which fragment to hide.
            currentFragment = fragment;
        }
    }

    /**
     * 判断滚动事件方向和当前界面底部菜单栏显示状态，来显示或者隐藏底部菜单栏
     *
     * @param distance
     */
    public void checkTab(int distance) {


        // The sign of the scroll distance picks the direction: negative, e.g. -12, shows a hidden
        // bar; positive, e.g. 8, hides a shown one; zero changes nothing. The tabState checks keep
        // repeated scroll events from restarting the animation.
        if (distance < 0 && tabState == false) {
            showTab();
        }

        if (distance > 0 && tabState == true) {
            hideTab();
        }
    }

    /**
     * 隐藏tab菜单栏
     */
    public void hideTab() {
        // tabState flips before the animation starts, so a second call during the 320 ms slide is
        // ignored.
        if (tabState) {
            //如果当前为显示状态则隐藏
            tabState = false;
            // Animates translationY from 0 to 50 dp, moving the bar down past the screen edge;
            // with pxByDp 3 it slides 150 px.
            ValueAnimator animator = ValueAnimator.ofFloat(0, pxByDp * 50);
            animator.setTarget(linearLayoutTab);
            animator.setDuration(320).start();
            // Each frame copies the animated value into the bar's translationY.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    linearLayoutTab.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
        }
    }

    /**
     * 显示tab菜单栏
     */
    public void showTab() {
        if (tabState == false) {
            //如果tab菜单栏不是显示状态
            tabState = true;
            // Reverse of hideTab: translationY runs from 50 dp back to 0 over the same 320 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(pxByDp * 50, 0);
            animator.setTarget(linearLayoutTab);
            animator.setDuration(320).start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    linearLayoutTab.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
        }
    }

    /**
     * 获取tab菜单栏当前的状态
     */
    public boolean getTabState() {
        // Reports the shown state as the methods here track it, not a measurement of the view.
        return tabState;
    }

    /**
     * 设置tab菜单栏当前的状态
     */
    public void setTabState(boolean tabState) {
        // Only changes the flag; the bar does not move, but checkTab, showTab and hideTab then act
        // on the new value.
        this.tabState = tabState;
    }

    /**
     * activity reload
     */
    public void reload() {
        // Restarts this activity with its original intent, rebuilding every fragment; the flag and
        // the overridePendingTransition calls around finish suppress both the exit and the enter
        // animations.
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);

    }

    /**
     * On resume.
     * onresume事件
     * 认证成功返回时重新加载界面
     * 进行App更新版本检查
     */

    @Override
    protected void onResume() {
        //每天判断一次是否需要更新

        if (bindSuccessBack) {
            // Cleared before reloading so the restarted activity's onResume does not reload again.
            bindSuccessBack = false;
            reload();
        }

        if (isFirstIn) {
            isFirstIn = false;
        }
        super.onResume();
        // The key is today's date from TimeTools, and a missing key reads as "0", so the check
        // runs on every resume of a day until the user taps later in the dialog.
        isCheckedUpdateToday = sharedPreferencesUpdate.getString(TimeTools.getTodayDateUnderSlash(),"0");
        if(isCheckedUpdateToday.equals("0")){
            //检测更新
            PackageManager packageManager = this.getPackageManager();
            try {
                // Replaces the dialog from onCreate; downFile fills in and shows this instance.
                dialogUpdate = new Dialog(context);
                PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
                systemVersionCode = packageInfo.versionCode;
                AsyncHttpClient clientVersion = new AsyncHttpClient();
                // Each request carries the current Unix time in seconds as clientdate and the
                // saved token as ptimeauth.
                clientVersion.addHeader("Host", "app");
                String urlVersion = "https://api.service.example/app/1/end/android/version/newest";
                RequestParams paramsVersion = new RequestParams();
                long secends = System.currentTimeMillis() / 1000;

                clientVersion.addHeader("clientdate", "" + String.valueOf(secends));
                clientVersion.addHeader("ptimeauth", userToken);
                clientVersion.get(urlVersion, paramsVersion, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Only 200 and 201 are parsed; a parse error or missing key is caught and
                        // printed, so no dialog appears.
                        if (statusCode == 200 || statusCode == 201) {
                            String result = new String(responseBody);
                            try {
                                final JSONObject jsonObjectResult = new JSONObject(result);
                                boolean errorCheck = jsonObjectResult.getBoolean("error");
                                if (!errorCheck) {
                                    //获取版本信息
                                    final JSONObject jsonObjectTarget = jsonObjectResult.getJSONObject("result");
                                    int versionCode;
                                    // A null code becomes 0, which fails the > 0 test; e.g. server
                                    // code 12 against installed 11 shows the dialog, while 11
                                    // against 11 does not.
                                    if (jsonObjectTarget.isNull("code")) {
                                        versionCode = 0;
                                    } else {
                                        versionCode = jsonObjectTarget.getInt("code");
                                    }
                                    if (versionCode > 0 && versionCode > systemVersionCode) {
                                        //能够获取到最新版本号,并且高于当前版本号,则使用弹窗提示更新
                                        int isForce = jsonObjectTarget.getInt("is_force");
                                        String versionName = jsonObjectTarget.getString("name");
                                        String description = jsonObjectTarget.getString("description");
                                        String downloadUrl = jsonObjectTarget.getString("url");
                                        downFile(versionCode, versionName, isForce, description, downloadUrl);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 401 response sends the user to login through Constant.intoLogin; other
                        // failure codes are ignored.
                        if (statusCode == 401) {
                            Constant.intoLogin(context);
                        }

                    }

                });

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        //蒲公英更新反馈
        PgyerDialog.setDialogTitleBackgroundColor("#329da3");
        // Registered on every resume, turning on shake-to-feedback from the Pgyer SDK with a
        // shaking threshold of 1200.
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);

    }

    /**
     * 启动页
     */
    private boolean isFirstIn = true;


    /**
     * 重新添加未被添加的fragment
     */
    @Override
    protected void onPostResume() {
        // Any tab fragment that exists but is no longer attached is removed and then re-added to
        // content_layout in two separate transactions; re-added this way it carries no tag.
        super.onPostResume();
        if (fragmentNewMessage != null && !fragmentNewMessage.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragmentNewMessage).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, fragmentNewMessage)
                    .commit();
        }
        if (fragmentNewApp != null && !fragmentNewApp.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragmentNewApp).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, fragmentNewApp)
                    .commit();
        }
        if (fragmentNewUser != null && !fragmentNewUser.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(fragmentNewUser).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, fragmentNewUser)
                    .commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // dialogUpdate is never null here because onCreate creates it; dismissing keeps the update
        // dialog from outliving the paused window.
        dialogUpdate.dismiss();
    }

    /**
     * 双击返回键退出应用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a toast and records the time; a second one within 2000 ms
        // ends the app. E.g. presses at 10.0 s and 11.5 s exit, while 10.0 s and 12.5 s only show
        // the toast again and reset exitTime.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // Sets LoginActivity's static flag, then finishes this activity and every activity
                // ActivityController tracks.
                LoginActivity.ClearLoginPage = true;
                this.finish();
                ActivityController.finishAll();
            }
        } else {
            // Other keys and key actions fall through to the default handling, and its result is
            // returned.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    //-----------------------------------------------检查更新----------------------------------------------------------

    private Dialog dialogUpdate;

    //不保存界面状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Values for msg.what, used by handler alongside the literal codes 999 and 998; this class
     * itself sends only DOWN_ERROR.
     */
    private final int UPDATA_NONEED = 0;
    private final int UPDATA_CLIENT = 1;
    private final int GET_UNDATAINFO_ERROR = 2;
    private final int SDCARD_NOMOUNTED = 3;
    private final int DOWN_ERROR = 4;

    /**
     * 弹出更新提示对话框
     */

    public void downFile(final int VersionCode, String VersionName, final int IsForce, String Description, final String DownloadUrl) {

        // Builds and shows the update dialog from update_apk_dialog; the download begins only when
        // update-now is tapped.
        LayoutInflater inflaterUpdate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = inflaterUpdate.inflate(R.layout.update_apk_dialog, null);

        TextView tvVersionName = (TextView) tempView.findViewById(R.id.version_name);
        TextView tvUpdateContent = (TextView) tempView.findViewById(R.id.update_content);
        TextView tvLaterText = (TextView) tempView.findViewById(R.id.later_text);
        LinearLayout linearLayoutUpdateLater = (LinearLayout) tempView.findViewById(R.id.update_later);
        TextView tvUpdateNow = (TextView) tempView.findViewById(R.id.update_now);

        tvVersionName.setText("新版本 " + VersionName);
        // Literal backslash-n pairs in the server text become real line breaks in the description.
        tvUpdateContent.setText(Description.replace("\\n", "\n"));
        // For a forced update the later button reads as leaving the app, matching its click
        // handler below.
        if (IsForce == 1) {
            tvLaterText.setText("离开应用");
        }

        linearLayoutUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogUpdate.dismiss();
                // Tapping later writes "1" under today's key, so onResume skips the check until
                // the date changes; with a forced update the process then exits.
                editorUpdate.putString(TimeTools.getTodayDateUnderSlash(),"1");
                editorUpdate.commit();
                if (IsForce == 1) {
                    System.exit(0);
                }
            }
        });
        tvUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts first and runs in its own progress dialog, so closing this
                // dialog does not affect it.
                downLoadApk(DownloadUrl);
                dialogUpdate.dismiss();
            }
        });

        // A forced update cannot be dismissed with back; the dialog stays until a button is
        // tapped.
        dialogUpdate.setCancelable(IsForce != 1);
        Window dialogWindow = dialogUpdate.getWindow();
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested after content is set.
        dialogUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogUpdate.setContentView(tempView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Centers the dialog window; the layout params are read and written back unchanged.
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogUpdate.show();
    }



    /**
     * Created per download in downLoadApk; the handler cases that dismiss it expect a download to
     * have started first.
     */
    private ProgressDialog pd;    //进度条对话框
    /**
     * Constructed with the activity on the main thread, so messages sent from the download thread
     * are handled on the UI thread, where toasts, dialogs and startActivity are allowed.
     */
    public Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // 999 carries the downloaded File in obj and opens it for install; 998 shows a
                // stopped-download toast. Both close the progress dialog.
                case 999:
                    installApk((File) msg.obj);
                    pd.dismiss(); //结束掉进度条对话框
                    break;
                case 998:
                    Toast.makeText(context, "已终止下载", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    break;
                case UPDATA_NONEED:
                    Toast.makeText(getApplicationContext(), "不需要更新", Toast.LENGTH_SHORT).show();
                    break;
                case GET_UNDATAINFO_ERROR:
                    Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();
                    break;
                // Sent by downLoadApk's thread when the download throws; it shows a failure toast
                // and closes the progress dialog.
                case DOWN_ERROR:
                    Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    break;
            }
        }
    };

    /**
     * 下载apk
     */
    private void downLoadApk(final String downloadUrl) {
        // The negative button and a back-press cancel both set DownLoadManager.cancelFlag and
        // close the dialog; touching outside does not cancel.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新...");
        pd.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownLoadManager.cancelFlag = true;
                pd.dismiss();
            }
        });
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownLoadManager.cancelFlag = true;
                pd.dismiss();
            }
        });
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        // The download runs off the UI thread; DownLoadManager gets pd and handler, and any
        // exception it throws becomes a DOWN_ERROR message.
        new Thread() {

            public void run() {
                try {
                    DownLoadManager.getFileFromServer(downloadUrl, pd, handler);
                } catch (Exception e) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 安装apk
     *
     * @param file
     */
    protected void installApk(File file) {
        // A missing file does nothing; a package failing the signature check gets the failure
        // toast instead of the installer.
        try {
            if (file.exists()) {
                if (!isSameSignedPackage(file)) {
                    Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                //执行动作
                intent.setAction(Intent.ACTION_VIEW);
                //执行的数据类型
                intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查apk的包名和签名是否与当前应用一致
     */
    private boolean isSameSignedPackage(File apk) {
        // Reads signatures from the archive without installing it; null info, no signatures, or a
        // different package name reject it before the installed app is queried.
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            // Compared as sets, so order does not matter; e.g. installed {A} against archive {A,
            // B} is unequal, so an extra signer also fails the check.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
