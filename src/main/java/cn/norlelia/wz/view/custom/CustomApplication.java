/*
 * Keeps the app-wide list of live activities that BaseActivity adds to and removes from. It can
 * answer whether an activity of an exact class is open, and it can unwind back to the task tab.
 */
package cn.norlelia.wz.view.custom;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cn.norlelia.wz.view.tabactivity.TabTaskAcitivity;

public class CustomApplication extends Application {

    //已创建且未销毁的页面，按打开顺序
    public final List<Activity> activities = new ArrayList<>();

    public boolean isActivityRunning(Class<?> cls) {
        for (Activity activity : activities) {
            // Compares exact classes, so a subclass of cls does not count as a match.
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    /**
     * 去完成任务：回到任务页，关闭其上的页面
     */
    public void goComplete() {
        boolean above = false;
        // The loop runs over a copy so it is not disturbed if the list changes while activities
        // finish. Every activity opened after the first TabTaskAcitivity is finished. If there is
        // none, a task tab is started, and FLAG_ACTIVITY_NEW_TASK is needed because this is an
        // application context rather than an activity.
        for (Activity activity : new ArrayList<>(activities)) {
            if (above) {
                activity.finish();
            }
            above |= activity instanceof TabTaskAcitivity;
        }
        if (!above) {
            startActivity(new Intent(this, TabTaskAcitivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
