/*
 * Main tabbed screen for a signed-in user, built from four fragments in a ViewPager under a
 * TabLayout. onCreate loads the stored profile into static fields that other screens read. When no
 * token is stored, it resets the saved login and opens the login screen instead. A floating action
 * menu changes its buttons per tab and slides off or back on screen as the message and team lists
 * scroll. On resume, at most once per calendar day, it asks the server for the newest version,
 * shows an update dialog, downloads the package on a worker thread and installs it only if its
 * signature matches the installed app. A connectivity receiver keeps a static online flag current
 * and tells each fragment to refresh its network icon.
 */
package cn.talvevan.ptime;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.db.UserEaseDao;
import cn.talvevan.ptime.fragment.MessageFragment;
import cn.talvevan.ptime.fragment.MoreFragment;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.fragment.User1Fragment;
import cn.talvevan.ptime.manager.DownLoadManager;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageTeam.CreateTeam;
import cn.talvevan.ptime.pageTeam.TeamJoin;
import cn.talvevan.ptime.pageUser.MySchedule;
import cn.talvevan.ptime.receiver.PushReceiver;
import cn.talvevan.ptime.tools.TimeTools;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.pgyersdk.views.PgyerDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Besides the action bar tab callbacks, it receives scroll distances from the team and message
 * fragments; both routes end in checkActionMenus.
 */
@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends BaseActivity implements ActionBar.TabListener,
        TeamFragment.OnTeamRecyclerScroll, cn.talvevan.ptime.fragment.MessageFragment.OnMessageRecyclerScroll {

    private static final float  ELEVATION_VALUE        = 3.0f;
    private static final int    TAB_INDEX_COUNT        = 4;
    private static final int    TAB_INDEX_ONE          = 0;
    private static final int    TAB_INDEX_TWO          = 1;
    private static final int    TAB_INDEX_THREE        = 2;
    private static final int    TAB_INDEX_FOUR         = 3;
    public static final String  USER_PROFILE_NOTI      = "cn.talvevan.ptime.receiver.UserProfileReceiver";

    // Kept as a field so anonymous listeners and handlers below can start activities and show
    // toasts without qualifying the outer instance.
    private Context             context                = this;
    private UserEaseDao         userEaseDao;

    //Page status
    public static boolean       userFragmentStatus     = false;
    public static boolean       messageFragmentStatus  = false;
    public static boolean       teamFragmentStatus     = false;
    public static boolean       moreFragmentStatus     = false;
    // sharedPreferences reads the page_status file and sharedPreferencesMain reads user_info; each
    // is assigned in onCreate before any read.
    private SharedPreferences   sharedPreferences;
    private SharedPreferences   sharedPreferencesMain;

    // Static so other classes can read the signed-in user without a reference to this activity;
    // userId 0 and an empty token together mean nobody is signed in, which onCreate and
    // onRestoreInstanceState both test.
    public static String        userEaseName;
    public static String        userName;
    public static String        userNumber;
    public static String        userPhone;
    public static String        userIcon;
    public static String        userDescription;
    public static String        userToken;
    public static  int          userId                 = 0;

    ////////////////////////////////////////////
    //fragment
    private User1Fragment       fragment1              = new User1Fragment();
    private MessageFragment     fragment2              = new MessageFragment();
    private TeamFragment        fragment3              = new TeamFragment();
    private MoreFragment        fragment4              = new MoreFragment();
    // Filled by setFragments in tab order (0 personal, 1 message, 2 team, 3 more) and handed to
    // FragmentAdapter, so list order must match the tab order built in setUpTabs.
    private ArrayList<Fragment> fragments              = new ArrayList<>();
    ////////////////////////////////////////////
    //actionBar
    private android.support.v7.app.ActionBar actionBar;

    //floatingActionBar
    private LinearLayout        layoutFloatingActionsMenuWrap;
    private int                 colorTransparent;
    private int                 colorTransparentHalf;
    private FloatingActionsMenu floatingActionsMenu;
    private FloatingActionButton actionCreateInform;
    private FloatingActionButton actionCreateTeam;
    private FloatingActionButton actionJoinTeam;
    // True while the floating menu is slid into view. It is set by showActionMenu and
    // hideActionMenu and forced in the tab listener, so repeated same-direction scrolls or tab
    // moves do not replay the slide animation.
    private boolean             actionMenuState             = false;
    private static boolean      messageCollapse             = false;
    private static boolean      teamCollapse                = false;

    // Tab position from the previous selection, or -1 before the first one. The tab listener uses
    // it to skip showing the menu again when moving between tabs 1 and 2 while it is already
    // visible.
    private int                 prePos                      = -1;
    public static boolean       userFragmentRefresh         = false;
    public static boolean       messageFragmentRefresh      = false;
    public static boolean       teamFragmentRefresh         = false;
    public static boolean       moreFragmentRefresh         = false;
    public static String        currentEaseChatId           = "";  //Record current chat number,used in hx

    ///////////////////////////////////////////
    //Toolbar
    private Toolbar             toolbar;
    private LinearLayout         linearLayoutTabBottomLine;
    ///////////////////////////////////////////
    //TabLayout
    private TabLayout           mTabLayout;
    //ViewPager
    private ViewPager           mViewPager;
    private ViewPagerAdapter    mViewPagerAdapter;

    //Exit
    private long exitTime = 0;

    //
    private final String  TAG                  = getClass().getName();
    // Message codes switched on by handler. DOWN_ERROR is also posted by the download thread in
    // downLoadApk when the download throws.
    private final int     UPDATA_NONEED        =  0;
    private final int     UPDATA_CLIENT        =  1;
    private final int     GET_UNDATAINFO_ERROR =  2;
    private final int     SDCARD_NOMOUNTED     =  3;
    private final int     DOWN_ERROR           =  4;

    private     ProgressDialog pd;
    private     SharedPreferences         sharedPreferencesUpdate;
    private     SharedPreferences.Editor editorUserInfo;
    private     SharedPreferences.Editor editorUpdate;
    // Per-day flag read in onResume from app_update under today's date key: "0" means no update
    // dialog yet today, "1" means one was shown.
    private     String                    isCheckedUpdateToday;
    private     int                  systemVersionCode;
    // Replaced with a fresh Dialog in every downFile call; the dialog's click listeners read this
    // field when clicked, so they dismiss whichever dialog is current.
    private     Dialog               dialogUpdate;

    //whether logout success previous time
    public static boolean               ReGetInCal = false;
    // logoutSuccess is reloaded from local_setting in the signed-in branch of onCreate. ReGetInCal
    // is consumed once in onResume.
    public static boolean               logoutSuccess = true;
    private SharedPreferences           sharedPreferencesLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("performance bash : " + getLocalClassName() + "  onCreate");

        // When the activity is recreated, the bundle written by onSaveInstanceState supplies id
        // and token. The reads from user_info below then replace both values.
        if(savedInstanceState != null){
            this.userId    = savedInstanceState.getInt("user_id", 0);
            this.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_main_activity2);

        userEaseDao = UserEaseDao.getInstance(context);
        // Each page flag defaults to false when its key was never written.
        sharedPreferences    = getSharedPreferences("page_status", Context.MODE_PRIVATE);
        userFragmentStatus   = sharedPreferences.getBoolean("user_fragment", false);
        messageFragmentStatus= sharedPreferences.getBoolean("message_fragment", false);
        teamFragmentStatus   = sharedPreferences.getBoolean("team_fragment", false);
        moreFragmentStatus   = sharedPreferences.getBoolean("more_fragment", false);

        // Defaults apply when the key is absent; with nothing stored, userId stays 0 and userToken
        // is empty, which sends control to the else branch below.
        sharedPreferencesMain = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        this.userName = sharedPreferencesMain.getString("name", "拾光");
        this.userEaseName = sharedPreferencesMain.getString("easemob_name", "ptimetest");
        this.userId = sharedPreferencesMain.getInt("user_id", 0);
        this.userNumber = sharedPreferencesMain.getString("number", "");
        this.userToken = sharedPreferencesMain.getString("token", "");
        this.userIcon = sharedPreferencesMain.getString("icon", "/uploads/images/20150911/e6ece41c4999d3e383532a52ff2c3c70.png");
        this.userPhone = sharedPreferencesMain.getString("phone", "");
        this.userDescription = sharedPreferencesMain.getString("description", "");
        //其他页面从NewMainActivity读取登录用户的信息
        NewMainActivity.userName = userName;
        // Only name, id, number, token, icon and phone are mirrored; userEaseName and
        // userDescription stay only in this class.
        NewMainActivity.userId = userId;
        NewMainActivity.userNumber = userNumber;
        NewMainActivity.userToken = userToken;
        NewMainActivity.userIcon = userIcon;
        NewMainActivity.userPhone = userPhone;
        // Runs before the token check, so the toolbar is set up even on the path that leaves for
        // the login screen.
        setUpActionBar();
        System.out.println("performance bash : " + getLocalClassName() + "  onCreate after setupactionbar");

        // Signed-in branch. sharedPreferencesUpdate and editorUpdate are assigned only here;
        // onResume skips the update check and downFile relies on editorUpdate.
        // setFloatingActionsMenu must run before setUpTabs, because the tab listener and the
        // hideActionMenu call at the end of setUpTabs use the menu views it looks up.
        if(this.userToken != null && this.userToken.length() != 0){
            sharedPreferencesLocal = getSharedPreferences("local_setting", Context.MODE_PRIVATE);
            this.logoutSuccess = sharedPreferencesLocal.getBoolean("logout_success", true);
            sharedPreferencesUpdate = getSharedPreferences("app_update", Context.MODE_PRIVATE);
            editorUpdate = sharedPreferencesUpdate.edit();
            setFloatingActionsMenu();
            setUpTabs();
            /////////////////////////////////////
            //Reinitialize personal message maintenance task
            PushManager.getInstance().initialize(this.context);
            ////////////////////////////////////////
            //version check
            dialogUpdate = new Dialog(context);
            ///////////////////////////////////////
            //Network Connection
            registerMainNetworkConnection();
            // First network check two seconds after start, delivered to checkNetworkHandler on the
            // main thread; its handler ignores the message code, so 0 carries no meaning.
            checkNetworkHandler.sendEmptyMessageDelayed(0, 2000);
            ////////////////////////////////////////
            System.out.println("performance bash : " + getLocalClassName() + "  onCreate end");
        }else{
            // No token: overwrite the stored login with empty values and a false login_status.
            // commit writes synchronously, so the login screen sees the cleared state.
            sharedPreferencesMain = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            editorUserInfo = sharedPreferencesMain.edit();
            editorUserInfo.putInt("user_id", 0);
            editorUserInfo.putString("number", "");
            editorUserInfo.putString("name", "test");
            editorUserInfo.putString("password", "");
            editorUserInfo.putString("school_id", "");
            //不自动登录
            editorUserInfo.putBoolean("login_status", false);
            editorUserInfo.commit();

            //Intent
            Constant.intoLogin(this.context);
        }
    }

    // Installs the layout's Toolbar as the support action bar with the round logo and no home
    // button.
    private void setUpActionBar() {

        getWindow();

        // Before API 21 (Lollipop), the layout's app_bottom_line view is made visible.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            linearLayoutTabBottomLine = (LinearLayout) findViewById(R.id.app_bottom_line);
            linearLayoutTabBottomLine.setVisibility(View.VISIBLE);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setIcon(R.mipmap.logo72_circle_real);
        actionBar.setHomeButtonEnabled(false);
    }

    private void setUpViewPager(){
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager        = (ViewPager) findViewById(R.id.id_viewpager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                android.support.v7.app.ActionBar actionBar = getSupportActionBar();
                actionBar.setSelectedNavigationItem(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {

                switch (state){
                    case ViewPager.SCROLL_STATE_DRAGGING:

                        break;
                    case ViewPager.SCROLL_STATE_IDLE:

                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:

                        break;
                }
            }
        });
    }

    // Builds the four titled tabs, binds them to a ViewPager backed by FragmentAdapter, and
    // installs the listener that drives both page changes and the floating menu's visibility and
    // buttons.
    private void setUpTabs(){
        System.out.println("performance bash : " + getLocalClassName() + "  in setuptabs");

        ArrayList<String> titles = new ArrayList<>();
        titles.add("个人");
        titles.add("通知");
        titles.add("团队");
        titles.add("发现");

        mTabLayout   = (TabLayout) findViewById(R.id.tabs);
        // Fixed mode gives the four tabs equal widths with no scrolling.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(2)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(3)));
        // fragments is appended to and never cleared, so this must run once per activity instance
        // or the adapter would see eight entries.
        setFragments();


        mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
        FragmentAdapter fragmentTabLayoutAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments ,titles);
        mViewPager.setAdapter(fragmentTabLayoutAdapter);
        // A limit of 4 with only four pages keeps every fragment alive after its first creation
        // instead of destroying it when it goes off screen.
        mViewPager.setOffscreenPageLimit(4);

        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(fragmentTabLayoutAdapter);
        // This listener calls mViewPager.setCurrentItem for every tab itself, so a tab tap moves
        // the pager directly from here.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tab change first closes an expanded menu, so its dimmed overlay never stays
                // over the new page.
                floatingActionsMenu.collapse();
                // On the very first selection prePos takes the current position, so the checks
                // below treat it as coming from itself.
                if(prePos == -1){
                    prePos = tab.getPosition();
                }
                switch (tab.getPosition()){
                    case 0:
                        hideActionMenu();
                        actionMenuState = false;
                        mViewPager.setCurrentItem(0);
                        break;
                    case 1:
                        // Example: from tab 2 with the menu visible (prePos 2, actionMenuState
                        // true) no animation runs; from tab 0 (prePos 0) the menu slides in. Only
                        // the create-inform button stays visible here.
                        if (prePos != 2 || (prePos == 2 && !actionMenuState)) {showActionMenu();}
                        actionMenuState = true;
                        layoutFloatingActionsMenuWrap.setVisibility(View.GONE);
                        mViewPager.setCurrentItem(1);
                        actionJoinTeam.setVisibility(View.GONE);
                        actionCreateTeam.setVisibility(View.GONE);
                        actionCreateInform.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // Mirror of case 1: coming from tab 1 with the menu already visible skips
                        // the slide, and the create-team and join-team buttons are shown in place
                        // of create-inform.
                        if (prePos != 1 || (prePos == 1 && !actionMenuState)) {showActionMenu();}
                        actionMenuState = true;
                        layoutFloatingActionsMenuWrap.setVisibility(View.GONE);
                        mViewPager.setCurrentItem(2);
                        actionCreateInform.setVisibility(View.GONE);
                        actionCreateTeam.setVisibility(View.VISIBLE);
                        actionJoinTeam.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        hideActionMenu();
                        actionMenuState = false;
                        mViewPager.setCurrentItem(3);
                        break;
                    default:break;

                }
                // Stored after the switch so each case above still sees the previous tab.
                prePos = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Start state: menu slid off screen and the message page (index 1) in front.
        hideActionMenu();
        mViewPager.setCurrentItem(1);

        System.out.println("performance bash : " + getLocalClassName() + "  in setuptabs end");

    }

    private void setFragments(){
        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        fragments.add(fragment4);
    }

    // Wires the floating action menu: a wrapper layout behind it acts as a dimmed overlay while it
    // is expanded, a tap on that overlay collapses it, and each of the three buttons opens its
    // screen and then collapses the menu.
    private void setFloatingActionsMenu(){

        colorTransparent     = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);
        layoutFloatingActionsMenuWrap = (LinearLayout) findViewById(R.id.main_actions_button_menu_wrap);
        floatingActionsMenu  = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // While expanded the overlay covers the page with the half-transparent color, and
                // taps on it reach its click listener, which collapses the menu.
                layoutFloatingActionsMenuWrap.setVisibility(View.VISIBLE);
                layoutFloatingActionsMenuWrap.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                layoutFloatingActionsMenuWrap.setVisibility(View.GONE);
                layoutFloatingActionsMenuWrap.setBackgroundColor(colorTransparent);
            }

        });
        layoutFloatingActionsMenuWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionsMenu.collapse();
            }
        });
        // Overlay starts hidden because the menu starts collapsed.
        layoutFloatingActionsMenuWrap.setVisibility(View.GONE);

        // action_a creates a team, action_b joins a team, action_c creates a notice; the tab
        // listener decides which of them are visible.
        actionCreateTeam     = (FloatingActionButton) findViewById(R.id.action_a);
        actionJoinTeam       = (FloatingActionButton) findViewById(R.id.action_b);
        actionCreateInform   = (FloatingActionButton) findViewById(R.id.action_c);

        actionCreateInform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CreateInform.class);
                startActivity(intent);
                floatingActionsMenu.collapse();
            }
        });
        actionCreateTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, CreateTeam.class);
                startActivity(intent);
                floatingActionsMenu.collapse();
            }
        });
        actionJoinTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TeamJoin.class);
                startActivity(intent);
                floatingActionsMenu.collapse();
            }
        });
    }

    // Called with scroll distances from the message and team lists. A positive distance hides the
    // menu and a negative one shows it; e.g. 12 with the menu visible hides it, -5 with it hidden
    // shows it, and 0 changes nothing. actionMenuState keeps a run of same-direction scrolls from
    // replaying the animation.
    public void checkActionMenus(int distance){
        floatingActionsMenu.collapse();
        if(!floatingActionsMenu.isExpanded()){
            if(0 < distance && actionMenuState){
                hideActionMenu();
            }
            if(0 > distance && !actionMenuState){
                showActionMenu();
            }
        }
    }

    // Slides the menu down by animating translationY from 0 to 400 pixels over 200 ms. Visibility
    // is left unchanged; the menu is moved off screen, not removed, and the state flag is cleared
    // before the animation starts.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideActionMenu(){
        actionMenuState = false;
        ValueAnimator animator = ValueAnimator.ofFloat(.0f, 400.0f);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(200)
                .start();
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        floatingActionsMenu.setTranslationY((Float) animation.getAnimatedValue());
                    }
                });
    }
    // Reverse of hideActionMenu: translationY goes from 400 back to 0 over 300 ms, and visibility
    // is set to VISIBLE on each frame in case the menu had been hidden.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showActionMenu(){
        actionMenuState = true;

        ValueAnimator animator = ValueAnimator.ofFloat(400.0f, .0f);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(300)
                .start();
        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        floatingActionsMenu.setVisibility(View.VISIBLE);
                        floatingActionsMenu.setTranslationY((Float) animation.getAnimatedValue());
                    }
                });


    }

    // Reopens the schedule screen once if ReGetInCal was set elsewhere, then runs the once-a-day
    // version check and registers shake-to-feedback for this resume.
    @Override
    protected void onResume() {
        System.out.println("performance bash : " + getLocalClassName() + "  onResume");

        //If not get in calendar in this time ,get in immediately
        if(ReGetInCal){
            // Cleared before starting MySchedule so the next resume does not open it again; re_in
            // tells that screen this is a repeat entry.
            ReGetInCal = false;
            Intent intentReInCal = new Intent(this.context, MySchedule.class);
            intentReInCal.putExtra("re_in", true);
            startActivity(intentReInCal);
        }
        super.onResume();
        MobclickAgent.onResume(context);
        //没有token时onCreate已转到登录页，不检查更新
        isCheckedUpdateToday = sharedPreferencesUpdate == null ? "" : sharedPreferencesUpdate.getString(TimeTools.getTodayDateUnderSlash(), "0");
        // "0" means no dialog yet today; once downFile stores "1" under today's key the check is
        // skipped until the date key changes. With no update preferences the value is "" and the
        // check is skipped.
        if(isCheckedUpdateToday.equals("0")){
            //get installed version
            PackageManager packageManager = getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                // Installed versionCode; the server's code must be strictly greater for the dialog
                // to appear.
                systemVersionCode       = packageInfo.versionCode;
                AsyncHttpClient clientVersion = new AsyncHttpClient();
                String urlVersion = "https://api.scheduler.example/api/app/1/end/android/version/newest";
                RequestParams paramsVersion = new RequestParams();
                // Request headers carry the current Unix time in seconds as clientdate and the
                // user token as ptimeauth.
                long secends = System.currentTimeMillis()/1000;
                clientVersion.addHeader("clientdate", "" +String.valueOf(secends));
                clientVersion.addHeader("ptimeauth", this.userToken);
                //通过GET方式发送到服务器
                clientVersion.get(urlVersion, paramsVersion, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // Only 200 or 201 bodies are parsed. The JSON needs a false error flag and
                        // a result object with code, is_force, name, description and url; any
                        // parse failure is swallowed and no dialog appears. Example: installed 12,
                        // server 13 shows the dialog; server 12 does nothing.
                        if (i == 200 || i == 201) {
                            String result = new String(bytes);
                            try {
                                JSONObject jsonObjectResult = new JSONObject(result);
                                boolean errorCheck     = jsonObjectResult.getBoolean("error");

                                if (!errorCheck) {
                                    JSONObject jsonObjectTarget = jsonObjectResult.getJSONObject("result");
                                    int versionCode             = jsonObjectTarget.getInt("code");
                                    int isForce                 = jsonObjectTarget.getInt("is_force");
                                    String versionName          = jsonObjectTarget.getString("name");
                                    String description          = jsonObjectTarget.getString("description");
                                    String downloadUrl          = jsonObjectTarget.getString("url");

                                    if(versionCode > systemVersionCode){
                                        downFile(versionCode, versionName, isForce, description, downloadUrl);
                                    }
                                }

                            } catch (Exception e) {

                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // A 401 reply is treated as an expired login and sends the user to the
                        // login screen.
                        if (i == 401) {
                            Constant.intoLogin(context);
                        }
                    }
                });

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Registered on every resume and paired with PgyFeedbackShakeManager.unregister in
        // onPause, so shake feedback is active only while this screen is in front.
        PgyerDialog.setDialogTitleBackgroundColor("#329da3");
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);

    }

    //下载更新文件
    public void downFile(final int VersionCode, final String VersionName, final int IsForce, final String Description, final String DownloadUrl) {

        // Shows the update dialog; the download starts only when the user taps update now. It also
        // records today as checked, whatever the user then chooses.
        View tempView = ((LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)))
                .inflate(R.layout.update_apk_dialog, null);

        TextView tvVersionName     = (TextView) tempView.findViewById(R.id.version_name);
        TextView tvUpdateContent   = (TextView) tempView.findViewById(R.id.update_content);
        TextView tvLaterText       = (TextView) tempView.findViewById(R.id.later_text);
        LinearLayout linearLayoutUpdateLater = (LinearLayout) tempView.findViewById(R.id.update_later);
        TextView tvUpdateNow       = (TextView) tempView.findViewById(R.id.update_now);

        tvVersionName.setText(VersionName);
        tvUpdateContent.setText(Description);
        // Only is_force equal to 1 forces the update: the later button is relabeled, the dialog
        // cannot be cancelled, and pressing later ends the process. Any other value leaves the
        // update optional.
        if(IsForce == 1){
            tvLaterText.setText("离开应用");
        }

        linearLayoutUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogUpdate.dismiss();
                if(IsForce == 1){
                    System.exit(0);
                }
            }
        });

        tvUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downLoadApk(DownloadUrl);
                dialogUpdate.dismiss();
            }
        });

        dialogUpdate = new Dialog(context);
        // With a forced update, back and outside touches cannot dismiss the dialog, leaving only
        // the two buttons.
        dialogUpdate.setCancelable(IsForce != 1);
        Window dialogWindow = dialogUpdate.getWindow();
        // The platform requires requestWindowFeature before setContentView, so this order must
        // stay.
        dialogUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogUpdate.setContentView(tempView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialogUpdate.show();

        // Marks today's date key as "1" so onResume skips the server check for the rest of the
        // day.
        editorUpdate.putString(TimeTools.getTodayDateUnderSlash(), "1");
        editorUpdate.commit();

    }

    // Pairs with the bundle read at the top of onCreate: id and token survive recreation.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("user_id", userId);
        outState.putString("token", userToken);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);

        // If the static id has been reset to 0, for example after the process was recreated, both
        // id and token are read back from user_info.
        if(MainActivity.userId == 0){
            SharedPreferences sharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            MainActivity.userId    = sharedPreferences.getInt("user_id", 0);
            MainActivity.userToken = sharedPreferences.getString("token", "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        //这个函数记得加上
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared push payload buffer and drops the connectivity receiver. The null
        // check inside the unregister call covers the no-token path, where no receiver was
        // registered.
        PushReceiver.payloadData.delete(0, PushReceiver.payloadData.length());
        unregisterMainNetworkConnection();
        System.out.println("performance bash : " + getLocalClassName() + "  onDestroy");
    }

    // Shows a horizontal progress dialog and runs DownLoadManager.getFileFromServer on a new
    // thread, passing the dialog and handler. Results and errors come back as handler messages, so
    // toasts and dismissals happen on the main thread.
    private void downLoadApk(final String downloadUrl) {

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在下载更新...");
        //设置取消按钮
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets the static DownLoadManager.cancelFlag before closing the dialog; the
                // back-key listener below does the same.
                DownLoadManager.cancelFlag = true;
                pd.dismiss();
            }
        });
        //设置返回时后台停止
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownLoadManager.cancelFlag = true;
                pd.dismiss();
            }
        });
        // Outside touches do not cancel; only the cancel button or the back key stop the download.
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    DownLoadManager.getFileFromServer(downloadUrl, pd, handler);
                } catch (Exception e) {
                    // Any exception from the download becomes DOWN_ERROR, which shows the failure
                    // toast and closes the progress dialog.
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();

    }

    // Created on the main thread, so it handles messages there. Code 999 carries the downloaded
    // File in msg.obj and leads to install; 998 reports a stopped download; both close the
    // progress dialog.
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATA_NONEED:
                    Toast.makeText(getApplicationContext(), "不需要更新", Toast.LENGTH_SHORT).show();
                    break;
                case GET_UNDATAINFO_ERROR:
                    //服务器超时
                    Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();
                    break;
                case DOWN_ERROR:
                    //客户端连接失败或sd卡问题
                    Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    break;
                case 999:
                    // Download finished
                    installApk((File) msg.obj);
                    pd.dismiss(); //结束掉进度条对话框
                    break;
                case 998:
                    // Download stopped
                    Toast.makeText(context, "已终止下载", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    break;
            }
        }
    };

    // Hands the file to the package installer through ACTION_VIEW with the APK MIME type, but only
    // after the signature check passes; otherwise the same failure toast as a download error is
    // shown.
    protected void installApk(File file) {
        if (!hasInstalledSignature(file)) {
            Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        //执行动作
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    // True only when the file exists, the archive parses with at least one signature, its package
    // name equals this app's, and its signature array equals the installed one element by element
    // in order. Example: a file built for another package returns false before the installed
    // signatures are read.
    private boolean hasInstalledSignature(File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        PackageManager packageManager = getPackageManager();
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // The team and message lists both route their scroll distance to the same menu logic.
    @Override
    public void OnTeamRecyclerScroll(int distance) {
        checkActionMenus(distance);
    }

    @Override
    public void OnMessageRecyclerScroll(int distance) {
        checkActionMenus(distance);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.action_homepage_item_1:

                break;
            case R.id.action_homepage_item_2:

                break;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    public class ViewPagerAdapter extends FragmentPagerAdapter{

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;
            switch (position){
                case 0:
                    fragment = fragment1;
                    break;
                case 1:
                    fragment = fragment2;
                    break;
                case 2:
                    fragment = fragment3;
                    break;
                case 3:
                    fragment = fragment4;
                    break;
                default:
                    throw new IllegalStateException("No fragment at position " + position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabLabel = null;
            switch (position) {
                case TAB_INDEX_ONE:
                    tabLabel = getString(R.string.tab_1);
                    break;
                case TAB_INDEX_TWO:
                    tabLabel = getString(R.string.tab_2);
                    break;
                case TAB_INDEX_THREE:
                    tabLabel = getString(R.string.tab_3);
                    break;
                case TAB_INDEX_FOUR:
                    tabLabel = getString(R.string.tab_4);
                    break;
            }
            return tabLabel;
        }
    }

    // Back must be pressed twice within 2000 ms to leave. exitTime starts at 0, so the first press
    // always shows the hint. Presses 1500 ms apart exit; presses 2500 ms apart show the hint again
    // and restart the window.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        //Press back twice within two seconds to exit
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(System.currentTimeMillis() - exitTime > 2000){
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }else{
                // Before closing every activity, the login page is flagged to clear itself.
                LoginActivity.ClearLoginPage = true;
                finish();
                ActivityController.finishAll();
            }
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // Turns a "yyyy-MM-dd HH:mm:ss" timestamp into a relative label by integer division of the
    // elapsed milliseconds. Under an hour it gives minutes, at least 1; under a day, hours; under
    // seven days, days; otherwise month-day. Example: 90 minutes ago gives hours 1; 10 days ago
    // gives MM-dd. An empty or unparseable string gives "".
    public static String getLightTime(String time){
        String result;
        if(time.length() == 0){
            result = "";
        }else{
            // Both formats are created per call, so concurrent callers never share a
            // SimpleDateFormat; parsing uses the default time zone.
            SimpleDateFormat simpleDateFormat         = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat simpleDateFormatLight    = new SimpleDateFormat("MM-dd");
            try{
                Date date           = simpleDateFormat.parse(time);
                Date dateNow        = new Date();
                long diff           = dateNow.getTime() - date.getTime();
                long days           = diff / (1000 * 60 * 60 * 24);
                long  hours         = diff / (1000 * 60 * 60);
                long  mins          = diff / (1000 * 60);
                if(days == 0){
                    if(hours == 0){
                        mins = mins == 0 ? 1 : mins;
                        result = mins  + "分钟前";
                    }else{
                        result = hours + "小时前";
                    }
                }else if(days < 7){
                    result = days  + "天前";
                }else{
                    result = "" + simpleDateFormatLight.format(date);
                }
            }catch (Exception e){
                e.printStackTrace();
                result = "";
            }
        }
        return result;
    }

    //Online or not
    public static boolean netWorkSignal = true;

    ////////////////////////////////////////////////
    //Inform subfragments change status signal
    private void setFragmentsNetworkState(){
        fragment1.changeNetworkIconState();
        fragment2.changeNetworkIconState();
        fragment3.changeNetworkIconState();
        fragment4.changeNetworkIconState();
    }

    // Only mobile and Wi-Fi are checked, so a device connected only through another network type
    // counts as offline. Either one connected makes the flag true.
    public void checkNetwork(){

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device may lack a mobile or wifi interface, in which case its info is null
        boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
        boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
        if(!mobConnected && !wifiConnected){
            netWorkSignal = false;
        }
        else{
            netWorkSignal = true;
        }
        setFragmentsNetworkState();
    }

    private MainNetworkConnection mainNetworkConnection;
    // Any message triggers a check; it is used for the delayed first check scheduled in onCreate.
    private Handler               checkNetworkHandler   = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            checkNetwork();
            super.handleMessage(msg);
        }
    };

    // Listens for connectivity change broadcasts so every change re-runs checkNetwork. It is
    // registered only in the signed-in branch of onCreate and removed in onDestroy.
    private void registerMainNetworkConnection(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mainNetworkConnection = new MainNetworkConnection();
        registerReceiver(mainNetworkConnection, filter);
    }
    private  void unregisterMainNetworkConnection(){
        if(mainNetworkConnection != null){
            unregisterReceiver(mainNetworkConnection);
        }
    }
    // Non-static inner class so onReceive can call the activity's checkNetwork directly.
    private class MainNetworkConnection extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetwork();
        }
    }

}
