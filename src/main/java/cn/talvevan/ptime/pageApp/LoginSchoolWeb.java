/*
 * Loads the school binding web page for the stored user in a WebView and exposes a
 * TimepickerJsBridge to the page under the name "timepicker". The static bindFromApp is set from
 * the from_app extra on each creation. The user id and token are read from the user_info
 * preferences and sent in the page address. Back first goes back through the web history, and the
 * Up button closes the page.
 */
package cn.talvevan.ptime.pageApp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

/**
 * 网页版教务认证：加载学校绑定页面，页面通过 TimepickerJsBridge 发回认证结果（Verify）。
 */
public class LoginSchoolWeb extends BaseActivity {

    //从应用内（主界面）打开：认证成功后返回主界面并重新加载，否则进入主界面
    public static boolean bindFromApp = false;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_school_web);
        // Overwritten on every creation, and false when the extra is absent, as it is when
        // LoginActivity passes false.
        bindFromApp = getIntent().getBooleanExtra("from_app", false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("教务信息绑定");

        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        // Missing values fall back to user id 0 and an empty token, which are still sent.
        int userId = sharedPreferences.getInt("user_id", 0);
        String token = sharedPreferences.getString("token", "");

        webView = (WebView) findViewById(R.id.login_school_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes links open inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new TimepickerJsBridge(this), "timepicker");
        // The token is URL-encoded; the integer user id needs no encoding.
        webView.loadUrl("https://api.school-bind.example/bind?user_id=" + userId + "&token=" + Uri.encode(token));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through the page history while there is one, and leaves the activity
        // only on the first page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
