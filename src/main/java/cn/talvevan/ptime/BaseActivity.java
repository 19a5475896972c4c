/*
 * Registers each subclass instance with ActivityController after its own onCreate has run, and
 * unregisters it after onDestroy. A subclass that overrides either method must call super, or the
 * list falls out of step.
 */
package cn.talvevan.ptime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 所有页面的基类：创建时登记到 ActivityController，销毁时移除，
 * 以便退出程序时 ActivityController.finishAll() 能关闭全部页面。
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityController.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityController.removeActivity(this);
    }
}
