/*
 * Offers four ways to invite people into a team: an invite-code screen, a QR-code screen, sharing
 * a link, and a notice about batch import. Team id, name, icon and leader come from intent extras,
 * and when is_from_url is 1 the url_-prefixed extras take their place. Sharing needs an invite
 * code, which is fetched once over HTTPS with date and token headers and cached in inviteCode;
 * showShareDialog then builds QQ, Qzone, WeChat and system-chooser options, all of which embed
 * that code. The user id and token are kept in the saved instance state, and QQ results come back
 * through onActivityResult to ShareListener toasts.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.wxapi.WXEntryActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class InviteMethod extends BaseActivity {

    /**
     * Kept as a field so the anonymous listeners and handlers below can refer to the activity.
     */
    private Context context=this;

    /**
     * The static value is copied once, when the activity is constructed; onCreate and
     * onRestoreInstanceState overwrite it from saved state after a recreation.
     */
    private int userId=NewMainActivity.userId;

    private int teamId;
    private int teamLeaderId;
    /**
     * Starts empty so the first tap on the app-share row triggers a fetch, and later taps reuse
     * the fetched code for as long as this activity instance lives.
     */
    private String inviteCode ="";
    private String teamName;
    private String teamIcon;
    private int isFromUrl=0;

    /**
     * Assigned only when the WeChat option is tapped, with a new instance each time.
     */
    private IWXAPI api;

    private LinearLayout inviteCodeLayout;
    private LinearLayout inviteQrCodeLayout;
    private LinearLayout inviteAppLayout;
    private LinearLayout inviteBatchLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id and token are restored before any request can run, and the token is written back
        // to the static NewMainActivity.userToken because the invite-code request reads its auth
        // header from there.
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userToken = savedInstanceState.getString("token","");
        }
        setContentView(R.layout.activity_invite_method);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent tempIntent=getIntent();
        teamId=tempIntent.getIntExtra("team_id",0);
        teamName=tempIntent.getStringExtra("team_name");
        teamIcon=tempIntent.getStringExtra("team_icon");
        teamLeaderId=tempIntent.getIntExtra("team_leader_id",0);
        isFromUrl=tempIntent.getIntExtra("is_from_url",0);

        // For example, with is_from_url 1, team_id 5 and url_team_id 9, teamId ends as 9; if a
        // url_ extra is missing, the int fields fall back to 0 and the string fields become null.
        if(isFromUrl==1){
            teamId=tempIntent.getIntExtra("url_team_id",0);
            teamIcon=tempIntent.getStringExtra("url_team_icon");
            teamLeaderId=tempIntent.getIntExtra("url_team_leader_id",0);
            teamName=tempIntent.getStringExtra("url_team_name");
        }

        inviteCodeLayout=(LinearLayout)findViewById(R.id.team_invite_code);
        inviteQrCodeLayout=(LinearLayout)findViewById(R.id.team_invite_qrcode);
        inviteAppLayout=(LinearLayout)findViewById(R.id.team_invite_app);
        inviteBatchLayout=(LinearLayout)findViewById(R.id.team_invite_batch);

        //邀请码
        inviteCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The leader id is forwarded here but not to the QR-code screen below.
                Intent inviteCodeIntent=new Intent(context,TeamCode.class);
                inviteCodeIntent.putExtra("team_id",teamId);
                inviteCodeIntent.putExtra("team_leader_id",teamLeaderId);
                inviteCodeIntent.putExtra("team_name",teamName);
                startActivity(inviteCodeIntent);
            }
        });
        
        inviteQrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent inviteQrCodeIntent=new Intent(context,TeamQrCode.class);
                inviteQrCodeIntent.putExtra("team_id",teamId);
                inviteQrCodeIntent.putExtra("team_name",teamName);
                startActivity(inviteQrCodeIntent);
            }
        });
        
        inviteAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no code has been fetched yet; a non-empty one skips the
                // network and opens the dialog at once.
                if(inviteCode.length()==0){
                    AsyncHttpClient clientGetTeamCode=new AsyncHttpClient();
                    String urlGetTeamCode="https://api.service.example/api/team/"+teamId+"/invite_code";
                    RequestParams paramsGetTeamCode=new RequestParams();
                    paramsGetTeamCode.put("user_id",userId);
                    // The header carries whole seconds since the epoch: 1234567 ms becomes 1234.
                    long secends = System.currentTimeMillis() / 1000;
                    clientGetTeamCode.addHeader("clientdate", ""+String.valueOf(secends));
                    clientGetTeamCode.addHeader("ptimeauth", NewMainActivity.userToken);
                    clientGetTeamCode.get(urlGetTeamCode,paramsGetTeamCode,new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            // Both 200 and 201 are accepted as a successful fetch.
                            if (i == 200 || i == 201) {
                                String resultString = new String(bytes);
                                try {
                                    JSONObject jsonObject = new JSONObject(resultString);
                                    boolean errorCheck = jsonObject.getBoolean("error");
                                    if (errorCheck) {
                                        // Snackbars are anchored to the QR-code row only because
                                        // they need some view in this layout to attach to.
                                        Snackbar.make(inviteQrCodeLayout, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        // The code is cached before the dialog opens because every
                                        // share option builds its link from this field.
                                        inviteCode = jsonObject.getString("result");
                                        showShareDialog();
                                    }
                                } catch (Exception e) {
                                    Snackbar.make(inviteQrCodeLayout, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                                }
                            } else {
                                Snackbar.make(inviteQrCodeLayout, "服务器异常", Snackbar.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            // A 401 status is handed to Constant.intoLogin, while any other
                            // failure shows a retry message.
                            if (i == 401) {
                                Constant.intoLogin(context);
                            } else {
                                Snackbar.make(inviteQrCodeLayout, "获取邀请信息出错，请重试", Snackbar.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else{
                    showShareDialog();
                }
            }
        });
        
        inviteBatchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(inviteBatchLayout,"请登录拾光网页版体验批量导入功能",Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh dialog on each call with one click handler per share target. Every target
     * builds its link from inviteCode, so this is called only after that field holds a code,
     * either fetched just now or cached earlier. The text uses teamName and the images use
     * teamIcon; if either is null, Java string concatenation inserts the word "null".
     */
    public void showShareDialog(){
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_share, null);

        LinearLayout linearLayoutQQ = (LinearLayout) dialogView.findViewById(R.id.share_qq);
        linearLayoutQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Tencent instance is created on each tap, and results go to a new
                // ShareListener.
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
                IUiListener myListener = new ShareListener();
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", "拾光邀请");
                params.putString("summary",  "我在拾光，邀请你加入团队："+teamName+" (点击加入) ");
                params.putString("targetUrl",  "http://api.service.example/i/"+inviteCode);
                // The image path is host + teamIcon + "-360", so a teamIcon of "/a.png" yields
                // ".../a.png-360"; the same string is used as both the remote and the local image
                // URL.
                params.putString("imageUrl", "http://source.service.example"+teamIcon+"-360");
                params.putString("imageLocalUrl", "http://source.service.example"+teamIcon+"-360");
                mTencent.shareToQQ(InviteMethod.this, params, myListener);
            }
        });

        LinearLayout linearLayoutQzone = (LinearLayout) dialogView.findViewById(R.id.share_qzone);
        linearLayoutQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
                IUiListener myListener = new ShareListener();
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", "拾光邀请");
                params.putString("summary",  "我在拾光，邀请你加入团队："+teamName+" (点击加入) ");
                params.putString("targetUrl",  "http://api.service.example/i/"+inviteCode);
                // The Qzone share takes its image as a list under "imageUrl", unlike the QQ share
                // above, which takes a single string.
                ArrayList<String> strings=new ArrayList<>();
                strings.add("http://source.service.example"+teamIcon+"-360");
                params.putStringArrayList("imageUrl", strings);
                mTencent.shareToQzone(InviteMethod.this, params, myListener);
            }
        });


        LinearLayout linearLayoutWeChat = (LinearLayout) dialogView.findViewById(R.id.share_wechat);
        linearLayoutWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID",true);
                api.registerApp("YOUR_WECHAT_APP_ID");
                // When the WeChat client is missing, only a snackbar is shown and no request is
                // sent.
                if (!api.isWXAppInstalled()) {
                    Snackbar.make(inviteQrCodeLayout, "您还未安装微信客户端", Snackbar.LENGTH_SHORT).show();
                }else{
                    try {
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = "http://api.service.example/i/"+inviteCode;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = "拾光邀请";
                        msg.description ="我在拾光，欢迎来到团队："+teamName+" (点击加入) ";
                        // The thumbnail comes from a bundled drawable, not from the team icon used
                        // by the QQ shares.
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo150);
                        msg.setThumbImage(thumb);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in milliseconds serves as the transaction id that
                        // identifies this request.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        // WXSceneSession sends the link to a chat session.
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        // The static flag is raised before sendReq so that WXEntryActivity can
                        // tell this reply is for a share.
                        WXEntryActivity.isShareToWeChat=true;
                        api.sendReq(req);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout linearLayoutMore=(LinearLayout)dialogView.findViewById(R.id.share_more);
        linearLayoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentShare=new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, "Share");
                intentShare.putExtra(Intent.EXTRA_TITLE, "拾光邀请");
                intentShare.putExtra(Intent.EXTRA_TEXT, "我在拾光，欢迎来到团队："+teamName+" (点击加入 http://api.service.example/i/"+inviteCode+" )");
                // The chooser is launched with the new-task flag and uses this activity's title as
                // its heading.
                intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intentShare, getTitle()));
            }
        });

        // The window is fetched before the content is set; its attributes are read and written
        // back unchanged, and only the gravity is set to center.
        Window dialogWindow = dialog.getWindow();
        // Android requires requestWindowFeature to be called before setContentView, so these two
        // lines must stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }
    
    public void shareQQ(){
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite_method, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The home item finishes the activity and still falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener myListener = new ShareListener();
        // The QQ SDK receives its share result here and reports it to a new ShareListener, which
        // shows the toast.
        Tencent.onActivityResultData(requestCode, resultCode, data, myListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The static NewMainActivity values are saved, not this activity's own fields.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and also pushes the restored id back into the static
        // NewMainActivity.userId, which onCreate alone does not do.
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id",0);
            NewMainActivity.userId = userId;
        }
    }

    /**
     * Shows toasts for the three outcomes of a QQ or Qzone share: success, error, and cancel.
     */
    private class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object arg0) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError arg0) {
            Toast.makeText(context, "分享出错", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
        }
    }
}
