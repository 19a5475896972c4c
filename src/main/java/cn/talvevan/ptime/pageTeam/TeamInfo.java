/*
 * Shows one team's details and lets the current user join it. The team fields come from the
 * launching intent and are then refreshed from the server, either by team id (getTeamInfo) or,
 * when opened from a scan, by invite code (setTeamApply). setBaseView binds those fields into the
 * views and wires the join button, and apply posts the invite code to add the user to the team.
 * The clickable flag is shared by every handler and request callback: it blocks repeat taps while
 * a request is out and is reset when one fails. The user id and token come from static fields of
 * NewMainActivity and are carried across saved instance state.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.TeamDao;
import cn.talvevan.ptime.fragment.NewSingleTeamFragment;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.object.Team;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The team fields are mutable state shared by the network callbacks, setBaseView and the options
 * menu, so whichever wrote last decides what the views and the edit screen receive.
 */
public class TeamInfo extends BaseActivity {

    /**
     * Set to the activity itself in the constructor so the anonymous handlers can use it for
     * toasts, the DAO and the login redirect.
     */
    private Context context;

    private TeamDao teamDao;

    /**
     * Starts at 0 and comes from the intent; setTeamApply replaces it with the server's id. The
     * join handler refuses to call apply while it is 0 or below.
     */
    private int teamId;
    private int userId;
    private int teamLeaderId;
    private String teamLeaderName;
    private String teamName;
    private String teamContent;
    private String teamCreateTime;
    /**
     * 1 means public and any other value private. The intent default is 1.
     */
    private int teamIsPublic;
    private String teamCode;

    private String teamIcon;
    /**
     * True only when the server's leader_id equals the current userId.
     */
    private boolean teamIsLeader;
    private int teamSetId;
    private String teamCalendarId;
    private String teamEaseMobId;
    private int teamIsVerified;
    /**
     * Forced to 0 when the server sends is_stick as JSON null.
     */
    private int teamIsStick;

    /**
     * isApply or isFromScan shows the join panel; when both are false, setBaseView hides it.
     */
    private boolean isApply;
    private boolean isFromScan;
    /**
     * Whether the local team DAO already holds this team id. It is recomputed in setBaseView and
     * again after a code lookup, and a true value turns a join tap into an "already a member"
     * snackbar.
     */
    private boolean isExist;

    private TextView tvTeamName;
    private TextView tvTeamLeaderName;
    private TextView tvTeamContent;
    private TextView tvTeamCreateTime;
    private TextView tvTeamIsPublic;
    private LinearLayout linearLayoutApplyWrap;
    private Button btnApply;

    private ImageView imageViewVerified;


    /**
     * Guard against double submission. Handlers set it false before starting a request, and every
     * failure path sets it back to true; a successful join leaves it false because the activity
     * finishes.
     */
    private boolean clickable;
    /**
     * Wraps the activity layout and switches between the loading overlay, the exception overlay
     * and the content; tapping the exception overlay runs the retry listener set in onCreate.
     */
    private DynamicBox box;


    /**
     * Static so it outlives this instance. onResume refetches when it is true and clears it, so
     * each time it is set triggers at most one reload.
     */
    public static Boolean refreshTeamInfo = false;


    public TeamInfo() {
        super();
        context = this;
        // Read from the static at construction; onCreate may overwrite it from saved state.
        userId = NewMainActivity.userId;
        teamId = 0;
        clickable = true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process is recreated, restore the user id and token saved by
        // onSaveInstanceState, since the statics they came from may be reset.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        teamDao = TeamDao.getInstance(context);

        Intent tempIntent = this.getIntent();

        isApply = tempIntent.getBooleanExtra("is_apply", false);
        teamCode = tempIntent.getStringExtra("team_code");
        teamId = tempIntent.getIntExtra("team_id", 0);
        teamName =  tempIntent.getStringExtra("team_name");
        teamLeaderId = tempIntent.getIntExtra("team_leader_id", 0);
        teamLeaderName = tempIntent.getStringExtra("team_leader_name");
        teamContent = tempIntent.getStringExtra("team_content");
        teamCreateTime = tempIntent.getStringExtra("team_create_time");
        teamIcon = tempIntent.getStringExtra("team_icon");
        teamIsVerified = tempIntent.getIntExtra("team_is_verified", 0);
        // A missing extra counts as public.
        teamIsPublic = tempIntent.getIntExtra("team_is_public", 1);
        isFromScan = tempIntent.getBooleanExtra("from_scan", false);

        // The content views only exist inside this box, so setBaseView must look them up
        // afterwards.
        box = new DynamicBox(context, R.layout.activity_team_info);

        // Normal path: show loading, fetch by team id, and retry the same fetch when the error
        // overlay is tapped.
        if (!isFromScan) {
            box.setLoadingMessage("获取团队信息中...");
            box.showLoadingLayout();
            box.setOtherExceptionTitle("获取团队信息出错");
            box.setOtherExceptionMessage("点击重试");
            box.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getTeamInfo();
                }
            });
            getTeamInfo();
        } else {
            box.setLoadingMessage("获取团队信息中...");
            box.showLoadingLayout();
            box.setOtherExceptionTitle("获取团队信息出错");
            box.setOtherExceptionMessage("点击重试");
            box.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTeamApply();
                }
            });
            // Order matters: setBaseView must run before setTeamApply, because setTeamApply writes
            // into the text views that setBaseView looks up; reversed, they would still be null.
            box.hideAll();
            setBaseView();
            setTeamApply();
        }
    }



    /**
     * Fetches the team by teamId with the user id as a query parameter, copies the result's fields
     * into this activity, then hides the overlays and rebinds the views. Errors show a toast and
     * the exception overlay, but the views are still bound with whatever values the fields already
     * hold.
     */
    public void getTeamInfo(){
        AsyncHttpClient clientTeamDetail = new AsyncHttpClient();
        String urlTeamDetail = "https://api.planner.example/api/team/" + teamId;
        RequestParams paramsTeamDetail = new RequestParams();
        paramsTeamDetail.put("user_id",userId);

        // Client time in whole seconds since the epoch, sent as a header next to the auth token.
        long secends = System.currentTimeMillis()/1000;
        clientTeamDetail.addHeader("clientdate",""+ String.valueOf(secends));
        clientTeamDetail.addHeader("ptimeauth", NewMainActivity.userToken);


        clientTeamDetail.get(urlTeamDetail, paramsTeamDetail, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 and 201 count as success; any other code that reaches onSuccess is
                // treated as a server error.
                if (statusCode == 200 || statusCode == 201) {

                    String userMessageResults =  new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(userMessageResults);
                        boolean isError = jsonObject.getBoolean("error");

                        if (!isError) {
                            JSONObject jsonObjectTeam = jsonObject.getJSONObject("result");
                            teamName = jsonObjectTeam.getString("name");
                            teamLeaderName = jsonObjectTeam.getString("leader_name");
                            teamContent = jsonObjectTeam.getString("description");
                            teamCreateTime = jsonObjectTeam.getString("created_at");
                            teamLeaderId = jsonObjectTeam.getInt("leader_id");
                            teamIsPublic = jsonObjectTeam.getInt("is_public");
                            teamSetId = jsonObjectTeam.getInt("set_id");
                            teamCalendarId = jsonObjectTeam.getString("calendar_id");
                            teamEaseMobId = jsonObjectTeam.getString("easemob_id");
                            // For example, leader_id 7 with userId 7 gives true; with userId 8 it
                            // gives false.
                            teamIsLeader = teamLeaderId == userId;

                            teamIcon = jsonObjectTeam.getString("icon");
                            teamIsVerified = jsonObjectTeam.getInt("is_verified");


                            // getInt would throw on a JSON null, so a null is mapped to 0 instead
                            // of sending the response into the catch block.
                            teamIsStick = jsonObjectTeam.isNull("is_stick") ? 0 : jsonObjectTeam.getInt("is_stick");

                            Team teamTemp = new Team(teamId,
                                    teamEaseMobId,
                                    teamLeaderId,
                                    0,
                                    teamLeaderName,
                                    teamName,
                                    teamContent,
                                    teamIcon,
                                    teamSetId,
                                    teamCreateTime,
                                    teamIsLeader,
                                    teamIsPublic == 1,
                                    teamCalendarId,
                                    0,
                                    teamIsVerified,
                                    teamIsStick);

                            ArrayList<Team> teams = new ArrayList();
                            teams.add(teamTemp);

                            box.hideAll();
                            setBaseView();
                        } else {
                            // The server flagged an error, so its own message is shown as the
                            // toast.
                            Toast.makeText(context, jsonObject.getString("message").toString(),
                                    Toast.LENGTH_SHORT).show();
                            box.showExceptionLayout();
                            setBaseView();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "返回数据出错", Toast.LENGTH_SHORT).show();
                        box.showExceptionLayout();
                        setBaseView();
                    }
                }else {
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                    setBaseView();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 401 means the session was taken over on another device: send the user to login
                // and close this screen without touching the overlays.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                    box.showExceptionLayout();
                    setBaseView();
                }
            }


        });
    }



    /**
     * Binds the current field values into the views and sets up the action bar, the verified badge
     * and the join panel. It is called again after every fetch, so listeners are reattached each
     * time.
     */
    public void setBaseView() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Checked against the local DAO by teamId, so it is only accurate once teamId holds the
        // right id.
        isExist = teamDao.checkSingleTeam(context, teamId);

        tvTeamName = (TextView) findViewById(R.id.team_info_name);
        tvTeamLeaderName = (TextView) findViewById(R.id.team_info_leader_name);
        tvTeamContent = (TextView) findViewById(R.id.team_info_content);
        tvTeamCreateTime = (TextView) findViewById(R.id.team_info_create_time);
        tvTeamIsPublic = (TextView) findViewById(R.id.team_info_is_public);

        tvTeamName.setText(teamName);
        tvTeamContent.setText(teamContent);
        tvTeamLeaderName.setText(teamLeaderName);
        tvTeamCreateTime.setText(teamCreateTime);
        // For example, is_public 1 gives the public label, while 0 or 2 give the private one.
        tvTeamIsPublic.setText(teamIsPublic == 1 ? "公开" : "私密");

        imageViewVerified = (ImageView) findViewById(R.id.team_info_is_verified);

        // The badge shows only for exactly 1. Tapping it shows a snackbar saying the team is
        // verified.
        if (teamIsVerified == 1) {
            imageViewVerified.setVisibility(View.VISIBLE);
        } else {
            imageViewVerified.setVisibility(View.GONE);
        }
        imageViewVerified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(imageViewVerified, "此团队已经过认证", Snackbar.LENGTH_SHORT).show();
            }
        });

        linearLayoutApplyWrap = (LinearLayout) findViewById(R.id.team_info_apply_wrap);
        btnApply = (Button) findViewById(R.id.team_apply_btn);

        // The panel is shown and titled for joining only while no request is pending.
        if ((isApply || isFromScan) && clickable) {
            actionBar.setTitle("团队申请加入");
            linearLayoutApplyWrap.setVisibility(View.VISIBLE);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        clickable = false;
                        setTeamApply();
                    }
                }
            });
        }


        if (!isApply && !isFromScan) {
            linearLayoutApplyWrap.setVisibility(View.GONE);
        }

        // Android keeps a single click listener per view, so this listener replaces the one set
        // just above and handles every tap on the join button.
        btnApply.setText("加入");
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExist) {
                    Snackbar.make(linearLayoutApplyWrap, "您已在此团队中", Snackbar.LENGTH_SHORT).show();
                } else if (clickable) {
                    // A team id of 0 means no team was resolved, for example from a failed scan
                    // lookup, so joining is refused with a snackbar.
                    if (teamId > 0) {
                        clickable = false;
                        apply();
                    } else {
                        Snackbar.make(linearLayoutApplyWrap, "信息出错，无法加入", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Looks up the team by teamCode and copies the result into the fields and straight into the
     * text views. It needs the views already found by setBaseView. The box is hidden after each
     * response except a 401.
     */
    public void setTeamApply() {
        box.showLoadingLayout();

        AsyncHttpClient clientJoinWithCode = new AsyncHttpClient();
        String urlJoinWithCode = "https://api.planner.example/api/team/" + teamCode;
        RequestParams paramsJoinWithCode = new RequestParams();

        long secends = System.currentTimeMillis()/1000;
        clientJoinWithCode.addHeader("clientdate",""+ String.valueOf(secends));
        clientJoinWithCode.addHeader("ptimeauth", NewMainActivity.userToken);

        clientJoinWithCode.get(urlJoinWithCode, paramsJoinWithCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {

                    String getJoinResult =  new String(responseBody);
                    System.out.println("scan result : " + getJoinResult);
                    try {
                        JSONObject jsonObject = new JSONObject(getJoinResult);
                        boolean isError = jsonObject.getBoolean("error");

                        if (!isError) {
                            JSONObject jsonObjectTeam = jsonObject.getJSONObject("result");
                            // The id from the code lookup replaces the intent's id, so the later
                            // membership check and the join use the server's id.
                            teamId = jsonObjectTeam.getInt("id");

                            teamName = jsonObjectTeam.getString("name");
                            teamLeaderName = jsonObjectTeam.getString("leader_name");
                            teamContent = jsonObjectTeam.getString("description");
                            teamCreateTime = jsonObjectTeam.getString("created_at");
                            teamLeaderId = jsonObjectTeam.getInt("leader_id");
                            teamIsPublic = jsonObjectTeam.getInt("is_public");
                            teamSetId = jsonObjectTeam.getInt("set_id");
                            teamCalendarId = jsonObjectTeam.getString("calendar_id");
                            teamEaseMobId = jsonObjectTeam.getString("easemob_id");
                            teamIsLeader = teamLeaderId == userId;
                            teamIcon = jsonObjectTeam.getString("icon");

                            // Rechecked because teamId has just changed.
                            isExist = teamDao.checkSingleTeam(context, teamId);

                            tvTeamName.setText(teamName);
                            tvTeamContent.setText(teamContent);
                            tvTeamLeaderName.setText(teamLeaderName);
                            tvTeamCreateTime.setText(teamCreateTime);
                            tvTeamIsPublic.setText(teamIsPublic == 1 ? "公开" : "私密");

                        } else {
                            // Every failure in this callback re-enables taps so the user can
                            // retry.
                            clickable = true;
                            Toast.makeText(context, jsonObject.getString("message").toString(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        clickable = true;
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    clickable = true;
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
                // Runs after every onSuccess branch, success or not, so the loading overlay never
                // stays up.
                box.hideAll();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    clickable = true;
                    Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the invite code to the current user's team membership endpoint. On success it marks
     * the team list for refresh and closes the screen; otherwise it re-enables the button.
     */
    public void apply() {
        box.setLoadingMessage("加入中...");
        box.showLoadingLayout();
        AsyncHttpClient clientJoinWithCode = new AsyncHttpClient();
        // The user id goes in the path and the team is identified only by the invite code, so a
        // null teamCode cannot match a team even when teamId is valid.
        String urlJoinWithCode = "https://api.planner.example/api/team/user/" + userId;
        RequestParams paramsJoinWithCode = new RequestParams();
        paramsJoinWithCode.put("invite_code", teamCode);
        long secends = System.currentTimeMillis()/1000;
        clientJoinWithCode.addHeader("clientdate", "" + String.valueOf(secends));
        clientJoinWithCode.addHeader("ptimeauth", NewMainActivity.userToken);
        clientJoinWithCode.post(urlJoinWithCode, paramsJoinWithCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                box.hideAll();
                if (statusCode == 200 || statusCode == 201) {
                    String getJoinResult = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(getJoinResult);
                        boolean isError = jsonObject.getBoolean("error");
                        // clickable stays false here, so no second join can start before finish
                        // completes.
                        if (!isError) {
                            Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show();
                            clickable = false;
                            // Static flag read elsewhere so the team list reloads once the user
                            // returns to it.
                            TeamFragment.setResumeRefresh = true;
                            finish();
                        } else {
                            clickable = true;
                            Toast.makeText(context, jsonObject.getString("message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        clickable = true;
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    clickable = true;
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    clickable = true;
                    Toast.makeText(context, "加入失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A single reload per time the static flag is set. Showing the loading overlay first hides
        // stale content until the fetch rebinds the views.
        if(refreshTeamInfo) {
            box.showLoadingLayout();
            getTeamInfo();
            refreshTeamInfo = false;
        }

        // Registered here and unregistered in onPause, so it is active only while the screen is in
        // the foreground.
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200); // 数值越大，需要的力度越大

        // Reflects a name change made on another screen. The null check covers resumes that happen
        // before setBaseView has looked up the view.
        if (NewSingleTeamFragment.backSetRefresh && tvTeamName != null) {
            tvTeamName.setText(NewSingleTeamFragment.backRefreshTeamName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_team_info, menu);
        MenuItem menuItem = menu.findItem(R.id.team_info_edit);
        if (teamLeaderId == NewMainActivity.userId) {
            menuItem.setVisible(true);
        } else {
            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home://按返回键，返回
                finish();
                break;
            case R.id.team_info_edit://跳转到编辑界面
                Intent intent = new Intent(context, CreateTeam.class);
                intent.putExtra("is_edit", true);
                intent.putExtra("team_name", teamName);
                intent.putExtra("team_content", teamContent);
                intent.putExtra("team_icon", teamIcon);
                intent.putExtra("team_is_public", teamIsPublic);
                intent.putExtra("team_id", teamId);
                intent.putExtra("team_is_verified", teamIsVerified);
                startActivity(intent);
                break;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //先保存自己需要保存的数据
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        // 再执行原来的保存数据操作
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

}
