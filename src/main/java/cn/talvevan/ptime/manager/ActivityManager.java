/*
 * Keeps one process-wide stack of activities: getInstance lazily creates the single holder, and
 * pushOneActivity first removes any stacked activity that is already finishing, then pushes the
 * new one on top.
 */
package cn.talvevan.ptime.manager;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

/**
 * 页面栈（单例），加入团队、学校认证等流程的页面压入其中。
 */
public class ActivityManager {

    private static Stack<Activity> activityStack = new Stack<Activity>();
    private static ActivityManager instance;

    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    //将页面压入栈中
    public void pushOneActivity(Activity activity) {
        for (Iterator<Activity> it = activityStack.iterator(); it.hasNext(); ) {
            if (it.next().isFinishing()) {
                it.remove();
            }
        }
        activityStack.push(activity);
    }
}
