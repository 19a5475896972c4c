/*
 * Opens WebAppHolder with the extras the app tab sends and checks the URL it loads and its title.
 * It also checks what each bridge message leads to: the share dialog with its QQ, Qzone, WeChat
 * and system-chooser shares, the comment screen's intent, the image viewer, and a message posted
 * from another thread. setUp signs in, starts the home screen and drops its first intent. It also
 * empties the static lists in which the Tencent and WeChat SDK classes record shares, so index 0
 * in each test is that test's own share.
 */
package cn.talvevan.ptime.pageApp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.Widget.WebImageVIew;
import cn.talvevan.ptime.tools.TimepickerJsBridge;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web app's page (WebAppHolder) and the messages its script sends through the bridge. No page script runs
 * here: each test takes the message from the page the holder loaded and hands it to the bridge the holder
 * registered, as the page's button does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    /**
     * Both are set by openNews, which every test calls first.
     */
    private WebAppHolder holder;
    private TimepickerJsBridge bridge;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        // Drops the intent the home screen queued on start, so later nextIntent calls return only
        // what the web app asks for.
        AppRun.nextIntent();
        // These SDK lists are static and persist across tests in one process, so they are cleared
        // before each test.
        Tencent.sharedToQQ.clear();
        Tencent.sharedToQzone.clear();
        IWXAPI.sentRequests.clear();
    }

    /** Opens the news app with the intent the app tab sends. */
    private void openNews() {
        // The user extras are copied from NewMainActivity's static fields, which hold the
        // signed-in user once the home screen has started; app_id 2 comes back in the comment
        // intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppHolder.class);
        intent.putExtra("url", "http://www.schedule-host.example:92/news");
        intent.putExtra("user_id", NewMainActivity.userId);
        intent.putExtra("number", NewMainActivity.userNumber);
        intent.putExtra("icon", NewMainActivity.userIcon);
        intent.putExtra("title", "校园新闻");
        intent.putExtra("app_id", 2);
        holder = AppRun.start(WebAppHolder.class, intent);
        // The bridge is the object the holder registered under the JavaScript name "timepicker";
        // tests call its postMessage directly.
        bridge = (TimepickerJsBridge) shadowOf(webView()).getJavascriptInterface("timepicker");
    }

    private WebView webView() {
        return (WebView) holder.findViewById(R.id.web_app_webview);
    }

    @Test
    public void thePageGetsTheUserAndTheBridge() throws Exception {
        openNews();
        // The query parameters show that the holder adds the user extras to the page URL: id 1,
        // the school number and the icon path.
        Uri loaded = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        assertEquals("/news", loaded.getPath());
        assertEquals("1", loaded.getQueryParameter("user_id"));
        assertEquals("20160001", loaded.getQueryParameter("number"));
        assertEquals("/uploads/images/user1.png", loaded.getQueryParameter("icon"));
        assertEquals("校园新闻", holder.getSupportActionBar().getTitle());
        assertTrue(bridge != null);
    }

    @Test
    public void shareOffersQQQzoneWeChatAndTheSystemChooser() throws Exception {
        openNews();
        bridge.postMessage(AppRun.pageMessage(webView(), "Share"));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // The static isCanJsBridgeShare flag is true once a Share message has been handled.
        assertTrue(WebAppHolder.isCanJsBridgeShare);

        share.findViewById(R.id.share_qq).performClick();
        // The QQ bundle takes its title from the title extra and its targetUrl from the page URL.
        Bundle qq = Tencent.sharedToQQ.get(0);
        assertEquals("校园新闻", qq.getString("title"));
        assertEquals("http://www.schedule-host.example:92/news", qq.getString("targetUrl"));
        share.findViewById(R.id.share_qzone).performClick();
        assertEquals("http://images.example/news.png", Tencent.sharedToQzone.get(0).getStringArrayList("imageUrl").get(0));
        share.findViewById(R.id.share_wechat).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) IWXAPI.sentRequests.get(0);
        assertEquals("校园新闻", req.message.title);
        // WXSceneSession means the WeChat share goes to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The WeChat click also queues an intent, which is dropped so the chooser's intent is the
        // next one.
        AppRun.nextIntent();

        share.findViewById(R.id.share_more).performClick();
        // The last option wraps a plain-text ACTION_SEND in a chooser; its text is a fixed prefix
        // joined to the title, then a space and the page URL.
        Intent chooser = AppRun.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("来自拾光的校园新闻 http://www.schedule-host.example:92/news", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentOpensTheObjectsComments() throws Exception {
        openNews();
        bridge.postMessage(AppRun.pageMessage(webView(), "Comment"));
        // The intent carries the commented object's type and id (the id as a string) and a count,
        // with app_id 2 from the holder's own extras.
        Intent intent = AppRun.nextIntent();
        assertEquals(AppComment.class.getName(), intent.getComponent().getClassName());
        assertEquals("news", intent.getStringExtra("object"));
        assertEquals("1", intent.getStringExtra("object_id"));
        assertEquals(2, intent.getIntExtra("app_id", 0));
        assertEquals(3, intent.getIntExtra("count", 0));
    }

    @Test
    public void imageBoxShowsThePictures() throws Exception {
        openNews();
        bridge.postMessage(AppRun.pageMessage(webView(), "ImageBox"));
        Intent intent = AppRun.nextIntent();
        assertEquals(WebImageVIew.class.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<String> images = (ArrayList<String>) intent.getSerializableExtra("results");
        assertEquals(2, images.size());
        WebImageVIew viewer = (WebImageVIew) AppRun.follow(intent);
        assertTrue(AppRun.texts(viewer).contains("1/2"));
    }

    @Test
    public void aMessageFromThePagesScriptThreadIsHandledOnTheMainThread() throws Exception {
        openNews();
        final String share = AppRun.pageMessage(webView(), "Share");
        // postMessage is called on a separate thread, as a JavaScript interface is, and that
        // thread is joined before waiting; the dialog can only appear once the handler's work has
        // run on the main looper, which waitFor polls for.
        Thread javaBridge = new Thread(() -> bridge.postMessage(share));
        javaBridge.start();
        javaBridge.join();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.share_qq) != null);
    }
}
