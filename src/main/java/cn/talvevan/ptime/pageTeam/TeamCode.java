/*
 * Shows a team's six-character invite code as two three-character halves and lets the team leader
 * request a new one. onCreate reads the team id, leader id and name from the launching Intent and,
 * if the team id is nonzero, fetches the code with getTeamCode. The layout is handed to DynamicBox
 * instead of setContentView, and setBaseView, which looks up the views and wires the refresh
 * button, runs only after a six-character code arrives. The refresh area is set visible when the
 * leader id equals the current user id.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.TeamDao;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import org.apache.http.Header;
import org.json.JSONObject;

public class TeamCode extends BaseActivity {
    private Context context = this;
    /**
     * Copied from the static session value when the activity is constructed; onCreate and
     * onRestoreInstanceState may overwrite it from the saved bundle.
     */
    private int userId = NewMainActivity.userId;

    private TextView tvSplitOne;
    private TextView tvSplitTwo;
    private TextView textViewTeamName;

    /**
     * The displayed halves of the code, set from characters 0 to 2 and 3 to 5.
     */
    private String teamCodeSplitOne;
    private String teamCodeSplitTwo;

    private Button btnRefreshCode;
    private LinearLayout linearLayoutRefreshWrap;

    private String teamCode;
    private String teamName;
    private int teamId;
    private boolean isLeader = false;

    private TeamDao teamDao;
    /**
     * Compared with userId in setBaseView to decide whether the refresh area is set visible.
     */
    private int teamLeaderId;

    private DynamicBox box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is recreated, the user id and token are read back from the bundle
        // written in onSaveInstanceState, with 0 and "" as defaults if a key is absent.
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userToken = savedInstanceState.getString("token","");
        }

        teamDao = TeamDao.getInstance(context);

        Intent tempIntent = getIntent();
        teamId = tempIntent.getIntExtra("team_id",0);
        // The default is the field's own value, still 0 at this point, so a missing extra leaves
        // it at 0.
        teamLeaderId = tempIntent.getIntExtra("team_leader_id",teamLeaderId);
        teamName = tempIntent.getStringExtra("team_name");

        // A team id of 0 means the Intent gave no team: only a toast is shown, no request is made
        // and box stays null.
        if(teamId == 0){
            Toast.makeText(context, "团队信息出错", Toast.LENGTH_SHORT).show();
        } else {
            box = new DynamicBox(context, R.layout.activity_team_code);
            box.setLoadingMessage("获取消息中...");
            box.setOtherExceptionTitle("获取消息出错");
            box.setOtherExceptionMessage("点击重试");
            // Tapping the box's error view repeats the request.
            box.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getTeamCode();
                }
            });

            getTeamCode();
        }
    }

    /**
     * Shows the loading layout and GETs the team's invite code. A six-character result builds the
     * page and fills the two halves; every other outcome except a 401 shows the box's error
     * layout.
     */
    public void getTeamCode(){
        box.showLoadingLayout();
        AsyncHttpClient clientGetTeamCode = new AsyncHttpClient();
        // The user id travels in the query string.
        String urlGetTeamCode = "https://api.team-calendar.example/api/team/" + teamId + "/invite_code?user_id=" + userId;

        // The clientdate header carries the current time in whole seconds, e.g. 12345678 ms
        // becomes "12345".
        long secends = System.currentTimeMillis() / 1000;
        clientGetTeamCode.addHeader("clientdate", ""+ String.valueOf(secends));
        clientGetTeamCode.addHeader("ptimeauth", NewMainActivity.userToken);

        clientGetTeamCode.get(urlGetTeamCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode == 200 || statusCode == 201){
                    String getTeamCodeString = new String(responseBody);

                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(getTeamCodeString);
                        boolean isError = jsonObject.getBoolean("error");

                        if(isError == false){
                            String result = jsonObject.getString("result");
                            // Only a code of exactly six characters is accepted; anything else
                            // shows an error toast and the error layout.
                            if(result.length() == 6){
                                box.hideAll();
                                // setBaseView must run before the texts are set, because it is
                                // where tvSplitOne and tvSplitTwo are looked up.
                                setBaseView();

                                result += "p";

                                // For a result of "AB12CD" the halves are "AB1" and "2CD".
                                teamCodeSplitOne = result.substring(0,3);
                                teamCodeSplitTwo = result.substring(3,6);

                                tvSplitOne.setText(teamCodeSplitOne);
                                tvSplitTwo.setText(teamCodeSplitTwo);
                            } else {
                                Toast.makeText(context, "邀请码解析出错", Toast.LENGTH_SHORT).show();
                                box.showExceptionLayout();
                            }


                        } else {
                            // The server reported an error; its "message" text is shown and the
                            // error layout offers a retry.
                            Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            box.showExceptionLayout();
                        }
                    } catch (Exception e) {
                        // Parsing exceptions show the error layout without a toast.
                        e.printStackTrace();
                        box.showExceptionLayout();
                    }

                } else {
                    // Only 200 and 201 are parsed; any other status delivered as success shows the
                    // error layout.
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 401 is treated as the session being taken over elsewhere: the user is sent to
                // login and this screen closes.
                if(statusCode == 401){
                    Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.showExceptionLayout();
                }
            }
        });
    }

    /**
     * Runs after each successful code fetch: sets up the action bar, looks up the code views,
     * shows the team name and wires the refresh button.
     */
    public void setBaseView(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        tvSplitOne = (TextView) findViewById(R.id.team_code_1);
        tvSplitTwo = (TextView) findViewById(R.id.team_code_2);

        textViewTeamName = (TextView) findViewById(R.id.team_code_name);
        textViewTeamName.setText(teamName);

        linearLayoutRefreshWrap = (LinearLayout) findViewById(R.id.refresh_code_wrap);
        btnRefreshCode = (Button) findViewById(R.id.refresh_code_btn);

        // Sends a PUT to the refresh endpoint and, on success, replaces the two shown halves in
        // place; the loading box is not used for this request.
        btnRefreshCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AsyncHttpClient clientGetTeamCode = new AsyncHttpClient();
                String urlGetTeamCode = "https://api.team-calendar.example/api/team/"+teamId+"/invite_code/refresh";

                RequestParams paramsGetTeamCode = new RequestParams();
                // Here the user id is sent as a request parameter rather than in the URL.
                paramsGetTeamCode.put("user_id", userId);

                long secends = System.currentTimeMillis() / 1000;
                clientGetTeamCode.addHeader("clientdate", "" + String.valueOf(secends));
                clientGetTeamCode.addHeader("ptimeauth", NewMainActivity.userToken);

                clientGetTeamCode.put(urlGetTeamCode,paramsGetTeamCode,new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (statusCode == 200 || statusCode == 201) {
                            String getTeamCodeString = new String(responseBody);

                            JSONObject jsonObject = null;

                            try {
                                jsonObject = new JSONObject(getTeamCodeString);
                                boolean isError = jsonObject.getBoolean("error");
                                if(isError == false){
                                    String newCode = jsonObject.getString("result");
                                    // The new code is split the same way as in getTeamCode, e.g.
                                    // "AB12CD" shows "AB1" and "2CD".
                                    if(newCode.length() == 6){
                                        newCode += "p";
                                        tvSplitOne.setText(newCode.substring(0, 3));
                                        tvSplitTwo.setText(newCode.substring(3, 6));

                                        Toast.makeText(context, "更换成功", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // A result that is not six characters leaves the shown
                                        // halves unchanged.
                                        Toast.makeText(context, "返回邀请码出错", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e) {
                                Toast.makeText(context, "返回数据解析失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Every failure status, 401 included, gets the same toast here.
                        Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // With both ids at their default 0, this comparison is also true.
        if(teamLeaderId == userId){
            linearLayoutRefreshWrap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //集成注册
        PgyFeedbackShakeManager.register(this,true);
        // Shake feedback is registered while the activity is in the foreground and unregistered in
        // onPause.
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        //卸载注册
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_team_code, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the action bar's home button is handled; it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static session values are saved, not the userId field.
        outState.putInt("user_id",NewMainActivity.userId);
        outState.putString("token",NewMainActivity.userToken);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate; copying the restored id back into the static field makes it
        // visible to code that reads NewMainActivity.userId.
        if(savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userId = userId;
        }
    }
}
