// Stand-in for the Pgyer SDK's PgyFeedbackShakeManager: shaking the device does not open feedback here.
package com.pgyersdk.feedback;

import android.app.Activity;

public class PgyFeedbackShakeManager {
    public static void register(Activity activity, boolean showFeedbackOnShake) {
    }

    public static void setShakingThreshold(int threshold) {
    }

    public static void unregister() {
    }
}
