/*
 * Offers three ways into a team from one screen. Each of the three tappable rows starts its own
 * activity: a QR scan, a typed invite code or a name search. The screen closes itself on resume
 * once TeamFragment.setResumeRefresh is true, which TeamJoinCode sets after a successful join. The
 * shake-feedback listener is registered only between onResume and onPause.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.manager.ActivityManager;

import com.pgyersdk.feedback.PgyFeedbackShakeManager;

public class TeamJoin extends BaseActivity {

    /**
     * Holds the activity itself so the anonymous click listeners below can pass it as a Context,
     * since inside them this would mean the listener.
     */
    private Context context = this;

    private LinearLayout linearLayoutScan;
    private LinearLayout linearLayoutCode;
    private LinearLayout linearLayoutSearch;
    private SystemCal systemCal;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.pushOneActivity(this);


        setContentView(R.layout.activity_team_join);

        ActionBar actionBar = getSupportActionBar();
        // Shows the Up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        linearLayoutScan = (LinearLayout) findViewById(R.id.by_scan_qrcode);
        linearLayoutScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动二维码扫描页面
                Toast.makeText(context, "摄像头调用中", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, ScanActivity.class);
                startActivity(intent);
            }
        });

        linearLayoutCode = (LinearLayout) findViewById(R.id.by_invite_code);
        linearLayoutCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动请输入团队邀请码页面
                Intent intent = new Intent(context, TeamJoinCode.class);
                startActivity(intent);
            }
        });

        linearLayoutSearch = (LinearLayout) findViewById(R.id.by_search);
        linearLayoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 启动搜索按名字查找团队的页面
                Intent intent = new Intent(context, TeamSearch.class);
                startActivity(intent);
            }
        });

    }

    public void onResume(){
        super.onResume();
        // The static flag is shared with TeamJoinCode and TeamFragment. Once a join has just
        // succeeded, coming back here closes this chooser instead of showing it again.
        if (TeamFragment.setResumeRefresh){
            finish();
        }
        // Registered on every resume and unregistered in onPause, so shake feedback is active only
        // while this screen is in front.
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);

    }
    public void onPause(){
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_team_join, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Only the Up arrow is handled here; finish() returns to the previous screen, and the call
        // still falls through to the superclass.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
