/*
 * Keeps a static list of live activities. BaseActivity adds each instance when it is created and
 * removes it when it is destroyed. finishAll finishes every listed activity that is not already
 * finishing, then empties the list.
 */
package cn.talvevan.ptime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 已打开页面的登记表。BaseActivity 在 onCreate 中加入、在 onDestroy 中移除。
 */
public class ActivityController {

    /**
     * The list is public and static, so any code can read it; each activity stays referenced until
     * it is removed or the list is cleared.
     */
    public static List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        // Removing an activity that is not listed does nothing, for example after finishAll has
        // already cleared the list.
        activities.remove(activity);
    }

    //关闭所有已登记的页面
    public static void finishAll() {
        // The loop walks a copy, so it does not depend on the shared list staying unchanged while
        // finish runs; the clear afterwards means later onDestroy removals find nothing.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    //打印所有已登记页面的名称
    public static void listAllActivityNames() {
        for (Activity activity : activities) {
            System.out.println("activity in list : " + activity.getLocalClassName());
        }
    }
}
