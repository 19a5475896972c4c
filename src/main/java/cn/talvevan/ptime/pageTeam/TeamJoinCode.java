/*
 * Lets the user type a six-character team invite code as two three-character halves and submits it
 * to the server to join that team. Text watchers cap each field at three characters and move focus
 * to the second field when the first one fills. The done menu item checks both lengths, shows a
 * loading overlay and posts the joined code for the current user id. On success it sets
 * TeamFragment.setResumeRefresh and finishes, which makes TeamJoin close too on its next resume.
 * The user id and token go through the saved-instance bundle so the request still carries them
 * after the activity is recreated.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.manager.ActivityManager;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 填写六位邀请码Activity
 * 只用于自行输入六位邀请码并使用
 * 此Activity通过http协议（Post请求）向服务器发送团队邀请码信息
 */
public class TeamJoinCode extends BaseActivity {

    private Context context = this;

    private MaterialEditText editTextOne;
    private MaterialEditText editTextTwo;
    private LinearLayout linearLayoutWhole;

    private String teamCodePartOne;
    private String teamCodePartTwo;

    /**
     * Copied from the static NewMainActivity.userId when the activity is constructed; later
     * changes to the static are not seen unless the bundle restore below overwrites this field.
     */
    private int userId = NewMainActivity.userId;

    //添加的默认界面
    private DynamicBox box;

    private ActivityManager activityManager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the id and token written in
        // onSaveInstanceState are put back, with 0 and an empty token as defaults.
        if (savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        activityManager = ActivityManager.getInstance();
        activityManager.pushOneActivity(this);

        setContentView(R.layout.activity_team_join_code);

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);

        // The overlay is attached to the page root and hidden at once; it is shown only while the
        // join request is in flight.
        box = new DynamicBox(context,linearLayoutWhole);
        box.setLoadingMessage("团队加入中...");
        box.hideAll();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        editTextOne = (MaterialEditText) findViewById(R.id.team_join_code_1);
        editTextTwo = (MaterialEditText) findViewById(R.id.team_join_code_2);

        editTextOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing the third character moves focus to the second field so the user can keep
                // typing without tapping.
                if (editTextOne.getText().toString().length() == 3) {
                    editTextTwo.performClick();
                    editTextTwo.requestFocus();
                }

                // setText fires this watcher again. Pasting abcd into the first field cuts it to
                // abc, and the re-entry then sees length 3 and moves focus on.
                if (editTextOne.getText().toString().length() > 3){
                    editTextOne.setText(
                            editTextOne.getText().toString()
                                    .substring(0, 3)
                    );
                }

            }
        });

        editTextTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same three-character cap applies to the second half; the watcher fires again
                // after setText, but the text is then short enough to stop.
                if (editTextTwo.getText().toString().length() > 3) {
                    editTextTwo.setText(
                            editTextTwo.getText().toString()
                                    .substring(0, 3));
                }
            }
        });

    }

    public void onResume(){
        super.onResume();
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }
    public void onPause(){
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_team_join_code, menu);
        return true;
    }

        public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.team_join_code_done:
                teamCodePartOne = editTextOne.getText().toString();
                teamCodePartTwo = editTextTwo.getText().toString();
                // Both halves must be exactly three characters; otherwise no request is made and
                // only a toast asking for a valid six-character code appears.
                if(teamCodePartOne.length() == 3 && teamCodePartTwo.length() == 3){
                    box.showLoadingLayout();
                    AsyncHttpClient clientJoinWithCode = new AsyncHttpClient();
                    String urlJoinWithCode = "https://api.sample-host.example/api/team/user/"+userId;

                    RequestParams paramsJoinWithCode = new RequestParams();

                    // The server receives the two halves joined, e.g. abc and 123 become abc123.
                    paramsJoinWithCode.put("invite_code",teamCodePartOne+teamCodePartTwo);
                    // Client time in whole seconds for the clientdate header, e.g. 12345 ms since
                    // the epoch gives 12.
                    long secends = System.currentTimeMillis()/1000;
                    clientJoinWithCode.addHeader("clientdate",""+String.valueOf(secends));
                    // The shared static token authenticates the request; a rejected token shows up
                    // as status 401 in onFailure.
                    clientJoinWithCode.addHeader("ptimeauth", NewMainActivity.userToken);

                    clientJoinWithCode.post(urlJoinWithCode,paramsJoinWithCode,new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            // The overlay is hidden before any branch, so every success outcome
                            // leaves the form usable again.
                            box.hideAll();

                            if (i ==200 || i ==201) {
                                String getJoinResult = new String(bytes);
                                try {
                                    JSONObject jsonObject = new JSONObject(getJoinResult);
                                    // The HTTP status alone is not enough: the body carries its
                                    // own error flag, and when that flag is true the server's
                                    // message field is shown instead.
                                    boolean isError = jsonObject.getBoolean("error");
                                    if (!isError) {
                                        Toast.makeText(context, "加入成功", Toast.LENGTH_SHORT).show();
                                        // Tells the team list to refresh and TeamJoin to close
                                        // when they next resume.
                                        TeamFragment.setResumeRefresh = true;
                                        finish();
                                    } else {
                                        Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e){
                                    Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            // A 401 means the session token is no longer accepted, so the user is
                            // sent to the login screen; other failures hide the overlay and report
                            // a network error.
                            if (statusCode == 401){
                                Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                                Constant.intoLogin(context);
                            } else {
                                box.hideAll();
                                Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(context, "请输入有效的六位邀请码", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static id rather than the field, so the value written is whatever
        // NewMainActivity holds at save time.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null){
            // Besides restoring the field, this writes the id back into the static so other
            // screens reading NewMainActivity.userId see it after recreation.
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }

    }
}
