/*
 * Shows the app name from resources and the versionName that PackageManager reports for this
 * package, and closes the screen when the action bar's up button is pressed.
 */
package cn.talvevan.ptime.pageApp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;

/**
 * 关于：应用名称和版本号。
 */
public class AboutApp extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("关于");

        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        TextView textViewVersion = (TextView) findViewById(R.id.about_app_version);
        // If the lookup throws NameNotFoundException, the version view keeps whatever text the
        // layout gave it, and only the stack trace is printed.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            textViewVersion.setText("版本 " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow enabled in onCreate by finishing the activity. Every other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
