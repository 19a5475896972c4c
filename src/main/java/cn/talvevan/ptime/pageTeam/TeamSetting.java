/*
 * Shows a team's settings: a switch that pins or unpins the team for the current user, and, for
 * the team leader, an entry that opens CreateTeam in edit mode. onResume calls getTeamInfo every
 * time. getTeamInfo loads the name, description, icon, public and verified flags, and pin state
 * into fields, and sets the switch without sending a request. Flipping the switch calls
 * switchStick, which POSTs to pin or DELETEs to unpin. On success it flags NewSingleTeamFragment
 * to refresh; on any failure other than 401 it puts the switch back. isSettingSwitch silences the
 * listener during programmatic changes, and isInHttp blocks a second toggle while a request is
 * pending.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.NewSingleTeamFragment;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 团队设置：置顶或取消置顶团队；团队创建者可编辑团队信息。
 */
public class TeamSetting extends BaseActivity {

    private Context context = this;

    private int teamId;
    private String teamName;
    /**
     * Compared with NewMainActivity.userId to decide whether the edit entry is shown.
     */
    private int teamLeaderId;
    /**
     * These fields are filled by getTeamInfo and passed to CreateTeam when editing. Until the
     * first successful load the strings are null and the ints are 0.
     */
    private String teamContent;
    private String teamIcon;
    private int teamIsPublic;
    private int teamIsVerified;

    private DynamicBox box;
    private TextView tvTeamName;
    private SwitchCompat stickSwitch;
    private LinearLayout linearLayoutEdit;
    // 按服务器结果回设开关时不再发请求
    private boolean isSettingSwitch = false;
    /**
     * True from the start of a pin request until its response. A toggle made in that time is
     * reverted instead of sent.
     */
    private boolean isInHttp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        teamId = getIntent().getIntExtra("team_id", 0);
        teamName = getIntent().getStringExtra("team_name");
        teamLeaderId = getIntent().getIntExtra("team_leader_id", 0);

        box = new DynamicBox(context, R.layout.activity_team_setting);
        box.setOtherExceptionTitle("获取团队设置出错");
        box.setOtherExceptionMessage("点击重试");
        // Clicking the exception layout retries getTeamInfo.
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTeamInfo();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("团队设置");

        tvTeamName = (TextView) findViewById(R.id.team_setting_name);
        tvTeamName.setText(teamName);

        stickSwitch = (SwitchCompat) findViewById(R.id.team_setting_stick);
        // Flips made by the user reach switchStick. Flips made through setSwitch are skipped,
        // because isSettingSwitch is true while setChecked runs this listener.
        stickSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isSettingSwitch) {
                    switchStick(isChecked);
                }
            }
        });

        linearLayoutEdit = (LinearLayout) findViewById(R.id.team_setting_edit);
        // Only the leader has the edit entry made visible; for anyone else it keeps the visibility
        // set in the layout.
        if (teamLeaderId == NewMainActivity.userId) {
            linearLayoutEdit.setVisibility(View.VISIBLE);
        }
        linearLayoutEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit mode reuses CreateTeam with the values from the last getTeamInfo; onResume
                // reloads them after the editor closes.
                Intent intent = new Intent(context, CreateTeam.class);
                intent.putExtra("is_edit", true);
                intent.putExtra("team_name", teamName);
                intent.putExtra("team_content", teamContent);
                intent.putExtra("team_icon", teamIcon);
                intent.putExtra("team_is_public", teamIsPublic);
                intent.putExtra("team_id", teamId);
                intent.putExtra("team_is_verified", teamIsVerified);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // onCreate never loads the team, so this call is also the first load.
        super.onResume();
        // 每次回到本页（包括编辑团队信息之后）都重新获取团队信息
        getTeamInfo();
    }

    //===============================================
    //获取团队信息（名称、简介、图标、公开、认证、置顶）
    //===============================================
    public void getTeamInfo() {
        box.setLoadingMessage("获取团队设置中...");
        // Shown on every load, including returns from the editor.
        box.showLoadingLayout();
        AsyncHttpClient clientTeamInfo = new AsyncHttpClient();
        String urlTeamInfo = "http://api.planner.example/api/team/" + teamId;
        RequestParams paramsTeamInfo = new RequestParams();
        paramsTeamInfo.put("user_id", NewMainActivity.userId);
        long secends = System.currentTimeMillis() / 1000;
        clientTeamInfo.addHeader("clientdate", "" + String.valueOf(secends));
        clientTeamInfo.addHeader("ptimeauth", NewMainActivity.userToken);
        clientTeamInfo.get(urlTeamInfo, paramsTeamInfo, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            JSONObject jsonObjectTeam = jsonObject.getJSONObject("result");
                            // name, description, icon, is_public and is_verified are required, and
                            // a missing one throws and shows the exception layout. is_stick may be
                            // null, which counts as not pinned.
                            teamName = jsonObjectTeam.getString("name");
                            teamContent = jsonObjectTeam.getString("description");
                            teamIcon = jsonObjectTeam.getString("icon");
                            teamIsPublic = jsonObjectTeam.getInt("is_public");
                            teamIsVerified = jsonObjectTeam.getInt("is_verified");
                            int teamIsStick = jsonObjectTeam.isNull("is_stick") ? 0 : jsonObjectTeam.getInt("is_stick");
                            tvTeamName.setText(teamName);
                            // Only is_stick equal to 1 turns the switch on, and setSwitch keeps
                            // this from sending a pin request.
                            setSwitch(teamIsStick == 1);
                            box.hideAll();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            box.showExceptionLayout();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "返回数据出错", Toast.LENGTH_SHORT).show();
                        box.showExceptionLayout();
                    }
                } else {
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                }
            }
        });
    }

    /**
     * Moves the switch without calling switchStick. setChecked runs the listener at once when the
     * state changes, and the flag is true for exactly that call. Example: after a failed pin,
     * setSwitch(false) turns the switch off, and the listener sees isSettingSwitch and skips the
     * DELETE.
     */
    private void setSwitch(boolean checked) {
        isSettingSwitch = true;
        stickSwitch.setChecked(checked);
        isSettingSwitch = false;
    }

    //===============================================
    //置顶（POST）或取消置顶（DELETE）团队
    //===============================================
    public void switchStick(final boolean isChecked) {
        // Example: a pin is pending and the user turns the switch off. switchStick(false) sees
        // isInHttp and calls setSwitch(true), which restores the on state without a request.
        if (isInHttp) {
            setSwitch(!isChecked);
            return;
        }
        isInHttp = true;
        AsyncHttpClient clientSwitchStick = new AsyncHttpClient();
        String urlSwitchStick = "http://api.teamapp.example/api/user/" + NewMainActivity.userId + "/team/" + teamId + "/stick";
        long secends = System.currentTimeMillis() / 1000;
        clientSwitchStick.addHeader("clientdate", "" + String.valueOf(secends));
        clientSwitchStick.addHeader("ptimeauth", NewMainActivity.userToken);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Cleared before any branch, so the next toggle is accepted whatever the result.
                isInHttp = false;
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            //返回团队列表时刷新
                            NewSingleTeamFragment.backSetRefresh = true;
                            // The team name travels with the refresh flag to
                            // NewSingleTeamFragment.
                            NewSingleTeamFragment.backRefreshTeamName = teamName;
                            Snackbar.make(stickSwitch, isChecked ? "已置顶" : "已取消置顶", Snackbar.LENGTH_SHORT).show();
                        } else {
                            // A rejected, unparsable or non-2xx response all revert the switch to
                            // its state before the tap.
                            setSwitch(!isChecked);
                            Snackbar.make(stickSwitch, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        setSwitch(!isChecked);
                        Snackbar.make(stickSwitch, "操作失败，请重试", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    setSwitch(!isChecked);
                    Snackbar.make(stickSwitch, "操作失败，请重试", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                isInHttp = false;
                // On 401 the user goes to login and the screen closes without reverting the
                // switch.
                if (statusCode == 401) {
                    Constant.intoLogin(context);
                    finish();
                } else {
                    setSwitch(!isChecked);
                    Snackbar.make(stickSwitch, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                }
            }
        };
        // Checked means pin, sent as a POST with empty params; unchecked means unpin, sent as a
        // DELETE to the same URL.
        if (isChecked) {
            clientSwitchStick.post(urlSwitchStick, new RequestParams(), handler);
        } else {
            clientSwitchStick.delete(urlSwitchStick, handler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
