/*
 * Shows a fullscreen splash screen, records the app's version in static fields, starts a
 * background init request and then picks the next screen. The choice comes from flags saved in two
 * SharedPreferences files and from the network state. Each branch posts a delayed message to
 * mHandler, which starts the chosen activity and finishes the splash. The order of checks is:
 * first launch of this version code goes to the intro; unverified users go to main or login;
 * verified users online go to main, phone binding or login; offline users get the home screen or
 * the intro.
 */
package cn.talvevan.ptime;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.pageApp.BindPhone;
import cn.talvevan.ptime.pageApp.IntroActivity;
import cn.talvevan.ptime.pageApp.LoginActivity;
import cn.talvevan.ptime.pageApp.LoginSchool;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.http.Header;

public class SplashActivity extends Activity {
    private static final long SPLASH_DELAY_MILLIS = 1500;
    private static final long SPLASH_DELAY_MILLIS_OFFLINE = 1000;
    private static final String SHAREDPREFERENCES_NAME = "first_pref";
    private static final String SHAREDPREFERENCES_INFO = "user_info";
    /**
     * Set in onCreate before init() runs; init() builds the per-version intro key from
     * PACKAGE_VERSION_CODE, so if the package lookup fails the code stays 0 and the key is
     * "version_0".
     */
    public static String PACKAGE_VERSION_NAME = "";
    public static int PACKAGE_VERSION_CODE = 0;
    /**
     * Message codes handled by mHandler; GO_HOME and GO_MAIN both end in goHome().
     */
    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;
    private static final int GO_MAIN = 1002;
    private static final int GO_LOGIN = 1003;
    private static final int GO_BIND_PHONE = 1004;
    private static final int GO_BIND = 1005;
    private SharedPreferences preferences;
    private SharedPreferences preferencesInfo;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor editorUserInfo;
    private SystemCal systemCal;
    private InformMethodDao informMethodDao;
    private NotificationManager manager;
    private ImageView imageViewPic;
    private PackageManager packageManager;
    private Context context = SplashActivity.this;
    private boolean isFirstIn = false;
    private boolean isActive = false;
    private int isVerified = 0;
    private long splashStart = 0;
    private long splashEnd = 0;
    private long splashRest = 0;
    private String checkSessionUrl = "https://server.example/user/check/session";
    private boolean checkIntroStatus = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the splash is not the root of its task, the app's task is already running, so it
        // closes at once and leaves the existing screens as they are.
        if (!isTaskRoot()) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                    .FLAG_FULLSCREEN);
            setContentView(R.layout.layout_splash);
            systemCal = SystemCal.getInstance(context);
            informMethodDao = InformMethodDao.getInstance(context);
            imageViewPic = (ImageView) findViewById(R.id.splash_pic);
            packageManager = getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                PACKAGE_VERSION_NAME = packageInfo.versionName;
                PACKAGE_VERSION_CODE = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            /** 初始化页面 */
            init();
        }
    }

    protected void onResume() {
        super.onResume();
        //友盟统计页面停留及时长 第一步
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Drops every pending GO_* message and the offline runnable, so a destroyed splash never
        // starts another screen afterwards.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * 初始化参数
     */
    private void init() {
        preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        editor = preferences.edit();
        preferencesInfo = getSharedPreferences(SHAREDPREFERENCES_INFO, MODE_PRIVATE);
        // The editor must exist before getInitRequest(), because the async success callback writes
        // through editorUserInfo.
        editorUserInfo = preferencesInfo.edit();
        this.getInitRequest();
        /** 读取SharedPreferences中需要的数据 */
        isFirstIn = preferences.getBoolean("isFirstIn", true);
        isVerified = preferencesInfo.getInt("is_verified", 0);
        // The key is per version code, e.g. code 12 gives "version_12". A missing key defaults to
        // true, so the intro shows once after each new version code; lines below store false and
        // commit before posting GO_GUIDE.
        checkIntroStatus = preferences.getBoolean("version_" + PACKAGE_VERSION_CODE, true);
        isActive = preferencesInfo.getBoolean("login_status", false);
        if (checkIntroStatus) {
            editor.putBoolean("version_" + PACKAGE_VERSION_CODE, false);
            editor.commit();
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        } else if (isVerified == 0) {
            // Unverified users skip the network check: login_status true goes to main, otherwise
            // to login.
            mHandler.sendEmptyMessageDelayed(isActive ? GO_MAIN : GO_LOGIN, SPLASH_DELAY_MILLIS);
        } else {
            ConnectivityManager cwjManager;
            cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo can return null when no network is active, which is why null is
            // tested before isAvailable().
            NetworkInfo info = cwjManager.getActiveNetworkInfo();
            Calendar mCalendar = Calendar.getInstance();
            splashStart = mCalendar.getTimeInMillis();
            if (info != null && info.isAvailable()) {
                if (isActive) {
                    String checkPhoneNumber = informMethodDao.getPhoneNumber(context);

                    // An empty stored phone number sends a logged-in, verified user to the
                    // phone-binding screen instead of main.
                    if (checkPhoneNumber.length() != 0 && !(checkPhoneNumber.equals(""))) {
                        mHandler.sendEmptyMessageDelayed(GO_MAIN, SPLASH_DELAY_MILLIS);
                    } else {
                        mHandler.sendEmptyMessageDelayed(GO_BIND_PHONE, SPLASH_DELAY_MILLIS);
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
                }
            } else {
                Toast.makeText(this, "无网络连接，部分功能受限", Toast.LENGTH_SHORT).show();
                // The runnable is posted to mHandler and runs on the same thread after init()
                // returns; it then waits another 1000 ms. A user who is not logged in goes to the
                // intro, not the login screen.
                Runnable offLineRun = new Runnable() {
                    @Override
                    public void run() {
                        if (isActive) {
                            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS_OFFLINE);
                        } else {
                            Toast.makeText(SplashActivity.this, "身份信息已失效,请重新登录", Toast.LENGTH_SHORT).show();
                            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS_OFFLINE);
                        }
                    }
                };
                mHandler.post(offLineRun);
            }
        }
    }


    /**
     * Fires a GET to the init endpoint and does not wait for it; navigation goes ahead whatever
     * the outcome. The clientdate header is epoch seconds, e.g. 1234567 ms gives "1234", and
     * ptimeauth is the static token held by NewMainActivity.
     */
    public void getInitRequest() {
        AsyncHttpClient clientInit = new AsyncHttpClient();
        String urlInit = "https://api.server.example/api/app/1/end/android/init";
        long secends = System.currentTimeMillis() / 1000;
        clientInit.addHeader("clientdate", "" + String.valueOf(secends));
        clientInit.addHeader("ptimeauth", NewMainActivity.userToken);
        clientInit.get(urlInit, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is “200 OK”
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(response);
                    editorUserInfo.putString("init_result", result);
                    editorUserInfo.putBoolean("init_status", true);
                    editorUserInfo.commit();
                    System.out.println("performance bash : " + getLocalClassName() + "  gitinitrequest success");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is “4XX” (eg. 401, 403, 404)
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        }
        // Returning true consumes every touch on the splash; the ACTION_DOWN branch does nothing.
        return true;
    }

    /**
     * Handler:跳转到不同界面
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Maps each message code to a screen; a code not listed only reaches
            // super.handleMessage.
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;

                case GO_GUIDE:
                    goGuide();
                    break;
                case GO_MAIN:
                    goHome();
                    break;
                case GO_LOGIN:
                    goLogin();
                    break;
                case GO_BIND_PHONE:
                    goBindPhone();
                    break;
                case GO_BIND:
                    goBindPage();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Each go* method starts its target and then finishes the splash, so Back from the target does
     * not return here.
     */
    private void goHome() {
        Intent intent = new Intent(SplashActivity.this, NewMainActivity.class);
        SplashActivity.this.startActivity(intent);

        SplashActivity.this.finish();
    }

    private void goGuide() {
        Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
        SplashActivity.this.startActivity(intent);

        SplashActivity.this.finish();
    }

    private void goLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        SplashActivity.this.startActivity(intent);

        SplashActivity.this.finish();
    }


    private void goBindPhone() {
        Intent intent = new Intent(SplashActivity.this, BindPhone.class);
        SplashActivity.this.startActivity(intent);

        SplashActivity.this.finish();
    }

    /**
     * Reached only through GO_BIND and opens the school login screen.
     */
    private void goBindPage() {
        Intent intent = new Intent(SplashActivity.this, LoginSchool.class);
        SplashActivity.this.startActivity(intent);

        SplashActivity.this.finish();
    }
}
