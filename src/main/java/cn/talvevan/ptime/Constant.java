/*
 * Provides two static helpers. intoLogin wipes the stored login fields in the user_info
 * preferences and restarts the app at LoginActivity on a fresh task. isRunningForeground looks up
 * the process whose name equals the package name and reports whether its importance is foreground.
 */
package cn.talvevan.ptime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import cn.talvevan.ptime.pageApp.LoginActivity;

/**
 * 全局操作：登录失效后回到登录页，判断应用是否在前台。
 */
public class Constant {

    /**
     * 清理用户Token和本地存储，然后打开登录页（清空原有页面栈）。
     */
    public static void intoLogin(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
        // Only these keys are removed; any other entry in user_info survives the logout.
        for (String key : new String[]{"token", "user_id", "name", "easemob_name", "number", "icon", "phone",
                "description", "is_verified", "password", "school_id"}) {
            editor.remove(key);
        }
        editor.putBoolean("login_status", false);
        // commit writes synchronously, so the login page opened next already sees login_status as
        // false.
        editor.commit();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-Activity context start the page, and CLEAR_TASK, which requires it,
        // finishes the old task so Back cannot return to a logged-in page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * 应用进程是否在前台
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The first process whose name exactly equals the package decides the result; a
            // process name with a suffix does not match, and if nothing matches the result is
            // false.
            if (info.processName.equals(context.getPackageName())) {
                // Importance must equal IMPORTANCE_FOREGROUND exactly; visible or service levels
                // count as not in the foreground.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
