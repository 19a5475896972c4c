// Stand-in for the old WeChat SDK's IWXAPI: records each request and answers it (ERR_OK) through the app's wxapi.WXEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

public class IWXAPI {
    /** What was sent, in order, for anyone (a test) to read. */
    public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

    private static final String EXTRA_TRANSACTION = "wxapi_stand_in_transaction";
    private static final String EXTRA_ERR_CODE = "wxapi_stand_in_err_code";

    private final Context context;

    IWXAPI(Context context) {
        this.context = context;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean isWXAppInstalled() {
        return true;
    }

    /** As WeChat does, answers by starting the app's WXEntryActivity, whose handleIntent passes the answer on. */
    public boolean sendReq(BaseReq req) {
        sentRequests.add(req);
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TRANSACTION, req.transaction);
        intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        context.startActivity(intent);
        return true;
    }

    /** Hands the answer carried by an intent from sendReq to the handler; false for any other intent. */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
