/*
 * Binds three switches to the shake, ring and shine settings in SettingDao. setSwitch reads a key
 * to set the switch's start state and then writes "y" or "n" back on every toggle.
 */
package cn.talvevan.ptime.pageMessage;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.CompoundButton;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.SettingDao;

/**
 * 通知设置：收到通知时是否振动、响铃、闪光，保存在本地settings表（whole_shake、whole_ring、whole_shine，值为y或n）
 */
public class InformSetting extends BaseActivity {

    private Context context = this;
    private SettingDao settingDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("通知设置");

        settingDao = SettingDao.getInstance(context);
        setSwitch(R.id.inform_setting_shake, "whole_shake");
        setSwitch(R.id.inform_setting_ring, "whole_ring");
        setSwitch(R.id.inform_setting_shine, "whole_shine");
    }

    private void setSwitch(int switchId, final String settingKey) {
        SwitchCompat switchCompat = (SwitchCompat) findViewById(switchId);
        // Only a stored "n" turns the switch off; "y", an unknown value or any other value shows
        // it on.
        switchCompat.setChecked(!settingDao.getSettingValue(context, settingKey).equals("n"));
        // The listener is attached after setChecked, so setting the start state writes nothing
        // back.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes at once; there is no separate save step.
                settingDao.setSettingValue(context, settingKey, isChecked ? "y" : "n");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
