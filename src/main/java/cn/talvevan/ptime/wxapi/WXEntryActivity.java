/*
 * Receives callbacks from WeChat after a share. Each incoming intent, from onCreate or
 * onNewIntent, is passed to the SDK, which calls onReq or onResp; an intent the SDK does not
 * handle closes the screen at once. A result toast appears only when isShareToWeChat was set
 * before sharing, and both onReq and onResp close the screen.
 */
package cn.talvevan.ptime.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页：微信分享结束后回到这里，提示分享结果后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    //分享到微信前置为true，收到结果后复位
    public static boolean isShareToWeChat = false;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent reflects the latest callback.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (isShareToWeChat) {
            // Reset before the toast, so a later callback that does not come from a share shows
            // nothing.
            isShareToWeChat = false;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "分享出错", Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
