/*
 * Hosts a web page given by the url extra in a WebView. It adds the user_id, number and icon
 * extras to the address as query parameters and exposes a TimepickerJsBridge under the name
 * "timepicker". The action bar shows the title extra or, when none is given, the title the page
 * reports. Back goes back through the web history before leaving, and the Up button closes the
 * page.
 */
package cn.talvevan.ptime.pageApp;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

/**
 * 轻应用容器：加载应用页面（带上当前用户的 user_id、number、icon），
 * 页面通过 TimepickerJsBridge 发起分享、评论、课表导入和看图。
 */
public class WebAppHolder extends BaseActivity {

    //页面通过JS发起了分享（TimepickerJsBridge.showShareDialog 置为true）
    public static boolean isCanJsBridgeShare = false;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app_holder);

        // The url extra is passed straight to Uri.parse below, so callers must always supply it.
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (title != null) {
            actionBar.setTitle(title);
        }

        webView = (WebView) findViewById(R.id.web_app_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The title listener is installed only without a title extra, so a given title is never
        // replaced by the page title.
        if (title == null) {
            //没有传入标题时用页面的标题
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String pageTitle) {
                    actionBar.setTitle(pageTitle);
                }
            });
        }
        webView.addJavascriptInterface(new TimepickerJsBridge(this), "timepicker");

        // 把当前用户交给页面
        String number = getIntent().getStringExtra("number");
        String icon = getIntent().getStringExtra("icon");
        // appendQueryParameter encodes each value and keeps any query the url already has; a
        // missing user_id becomes 0, and a missing number or icon becomes an empty parameter.
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("user_id", "" + getIntent().getIntExtra("user_id", 0))
                .appendQueryParameter("number", number == null ? "" : number)
                .appendQueryParameter("icon", icon == null ? "" : icon)
                .build();
        webView.loadUrl(uri.toString());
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
