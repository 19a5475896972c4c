/*
 * Shows a QR code that encodes a team invite link, along with the team name, for the team id and
 * name passed in the launching intent. onCreate sets up a loading overlay and immediately calls
 * getQrCode, which asks the server for the team's six-character invite code. Only a code of
 * exactly that length is stored and handed to setQrCodeImage, which draws the QR bitmap at 80% of
 * the screen width. Any other server answer, a parse error or a network failure switches the
 * overlay to its error layout, and a 401 sends the user to login and closes the screen.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.BitmapUtil;

import com.example.loadinglib.DynamicBox;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 团队邀请二维码页面
 */
public class TeamQrCode extends BaseActivity {

    private Context context = this;
    private LinearLayout linearLayoutWhole;
    private ImageView imageViewQrCode;
    private TextView textViewTeamName;
    /**
     * Read from the team_id extra, or 0 when the extra is absent; it becomes part of the request
     * path.
     */
    private int teamId;
    private int userId = NewMainActivity.userId;
    private String teamName;
    private String teamCode;
    /**
     * The six-character code from the server, set only after the length check in getQrCode.
     */
    private String InviteCode;

    //添加的默认界面
    private DynamicBox box;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            // On recreation the saved id is read back into the field and the saved token into
            // MainActivity.userToken, with 0 and an empty string as defaults.
            userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_team_qr_code);

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);

        //加入默认界面
        box = new DynamicBox(context,linearLayoutWhole);
        box.setLoadingMessage("二维码获取中...");
        box.setOtherExceptionTitle("获取失败");
        box.setOtherExceptionMessage("点击重试");
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);


        Intent tempIntent = getIntent();

        teamId = tempIntent.getIntExtra("team_id",0);
        teamName = tempIntent.getStringExtra("team_name");

        // The request starts before imageViewQrCode is looked up. This works because the response
        // callback is delivered on the main thread after onCreate has returned, by which time the
        // view field is set.
        getQrCode();


        imageViewQrCode = (ImageView) findViewById(R.id.qrcode_image);

        textViewTeamName = (TextView) findViewById(R.id.invite_team_name);
        textViewTeamName.setText(teamName);

    }
    //===============================================
    //从服务器获取团队的二维码邀请码
    //===============================================
    public void getQrCode(){
        // The loading layout stays up until the response picks either hideAll or the error layout.
        box.showLoadingLayout();
        AsyncHttpClient clientGetTeamCode = new AsyncHttpClient();
        String urlGetTeamCode = "https://api.sample-host.example/api/team/"+ teamId +"/invite_code";

        RequestParams paramsGetTeamCode = new RequestParams();

        // Sent as a query parameter of the GET, with clientdate (client time in whole seconds) and
        // the auth token as headers.
        paramsGetTeamCode.put("user_id",userId);
        long secends = System.currentTimeMillis()/1000;
        clientGetTeamCode.addHeader("clientdate",""+String.valueOf(secends));
        clientGetTeamCode.addHeader("ptimeauth", NewMainActivity.userToken);

        clientGetTeamCode.get(urlGetTeamCode,paramsGetTeamCode,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                if (i == 200 || i ==201) {
                    String getTeamCodeString = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(getTeamCodeString);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            String result = jsonObject.getString("result");
                            // The length check guards setQrCodeImage: only a six-character result
                            // becomes the invite code, and any other length shows a toast and the
                            // error layout.
                            if (result.length() == 6) {
                                box.hideAll();
                                InviteCode = result;
                                setQrCodeImage();
                            } else {
                                Toast.makeText(context, "获取二维码解析出错", Toast.LENGTH_SHORT).show();
                                box.showExceptionLayout();
                            }

                        } else {
                            Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            box.showExceptionLayout();
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        box.showExceptionLayout();
                    }
                } else {
                    box.showExceptionLayout();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 means the token is no longer accepted, so the user is sent to login and
                // this screen is finished so that back does not return to it.
                if (i == 401){
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.showExceptionLayout();
                }
            }
        });
    }

    //===============================================
    //显示团队的二维码
    //===============================================

    public void setQrCodeImage(){
        // The QR code encodes a link ending in the invite code, not the bare code.
        String uri = "http://api.sample-host.example/i/" + InviteCode;
        WindowManager wm = this.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // The target side length is 80% of the screen width, e.g. a screen 1080 pixels wide gives
        // 864.0.
        double widthDouble = width *0.8;

        String widthString = String.valueOf(widthDouble);
        System.out.println("width string:..." +widthString);
        // Keeps only the digits before the decimal point so the value parses as an int, e.g. 864.0
        // becomes 864; a width such as 863.2 is truncated, not rounded.
        String widthPart = widthString.split("\\.")[0];

        try {
            Bitmap bitmap = BitmapUtil.createQRCode(uri, Integer.parseInt(widthPart));
            if(bitmap != null){

                imageViewQrCode.setImageBitmap(bitmap);

            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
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
        getMenuInflater().inflate(R.menu.menu_team_qr_code, menu);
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
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static id and token rather than this screen's fields.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null){
            // Restores the field and also writes the id back to the static for other screens.
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }
}
