/*
 * Shows whether the signed-in user has a bound academic account, read from the user_info
 * preferences, and lets them bind or rebind it through LoginSchool. onCreate only finds the views
 * and wires the button. The shown state is rebuilt in onResume, so coming back from LoginSchool
 * after a bind shows the new values without recreating the screen. The button passes the stored
 * user_id and a from_app flag set to true.
 */
package cn.talvevan.ptime.pageUser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.pageApp.LoginSchool;

/**
 * 帐号绑定：显示当前绑定的教务帐号（user_info中的is_verified、name、school_id），并可(重新)绑定
 */
public class BindAccount extends BaseActivity {

    /**
     * Captured when the activity is constructed, so the anonymous click listener can build its
     * Intent with this activity as context.
     */
    private Context context = this;
    private SharedPreferences sharedPreferencesUserInfo;
    private TextView textViewState;
    private LinearLayout linearLayoutInfo;
    private TextView textViewName;
    private TextView textViewSchoolId;
    private Button buttonBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("帐号绑定");

        // This is the same preferences file that onResume rereads on every resume; MODE_PRIVATE
        // keeps it to this app.
        sharedPreferencesUserInfo = getSharedPreferences("user_info", MODE_PRIVATE);
        textViewState = (TextView) findViewById(R.id.bind_account_state);
        linearLayoutInfo = (LinearLayout) findViewById(R.id.bind_account_info);
        textViewName = (TextView) findViewById(R.id.bind_account_name);
        textViewSchoolId = (TextView) findViewById(R.id.bind_account_school_id);
        buttonBind = (Button) findViewById(R.id.bind_account_btn);
        buttonBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //绑定成功后LoginSchool关闭并回到本页
                Intent intent = new Intent(context, LoginSchool.class);
                // Passes 0 when no user_id has been saved.
                intent.putExtra("user_id", sharedPreferencesUserInfo.getInt("user_id", 0));
                intent.putExtra("from_app", true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only an is_verified value of exactly 1 counts as bound; a missing key reads as 0 and
        // takes the unbound branch.
        if (sharedPreferencesUserInfo.getInt("is_verified", 0) == 1) {
            //登录时已认证的用户没有school_id，此时number即学号
            String schoolId = sharedPreferencesUserInfo.getString("school_id", "");
            // An empty school_id falls back to the stored login number, so the id row shows the
            // number instead of staying blank.
            if (schoolId.length() == 0) {
                schoolId = sharedPreferencesUserInfo.getString("number", "");
            }
            textViewState.setText("已绑定教务帐号");
            textViewName.setText(sharedPreferencesUserInfo.getString("name", ""));
            textViewSchoolId.setText(schoolId);
            linearLayoutInfo.setVisibility(View.VISIBLE);
            buttonBind.setText("重新绑定");
        } else {
            textViewState.setText("尚未绑定教务帐号，绑定后可以使用消息和需要认证的应用");
            // GONE rather than INVISIBLE, so the name and id block takes no space while unbound.
            linearLayoutInfo.setVisibility(View.GONE);
            buttonBind.setText("绑定教务帐号");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen and returns to whatever started it.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
