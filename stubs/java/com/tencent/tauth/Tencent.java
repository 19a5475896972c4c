// Stand-in for the QQ open SDK's Tencent: records each share to QQ or Qzone (no QQ here) and reports it done.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
    /** What was shared, in order, for anyone (a test) to read. */
    public static final List<Bundle> sharedToQQ = new ArrayList<Bundle>();
    public static final List<Bundle> sharedToQzone = new ArrayList<Bundle>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        sharedToQQ.add(new Bundle(params));
        listener.onComplete(params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        sharedToQzone.add(new Bundle(params));
        listener.onComplete(params);
    }

    /** Shares are answered at once, so no activity result is ever theirs. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
