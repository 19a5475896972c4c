/*
 * Activity that sends a reply choice for a message straight from a push notification, with no user
 * input: onCreate cancels the notification, posts the reply id to the message's reply endpoint and
 * finishes once the response is handled. onSaveInstanceState always records reply_posted, so an
 * instance recreated from saved state finishes at once instead of posting again. The user id and
 * token also go through the saved bundle and are written back into MainActivity's static fields.
 */
package cn.talvevan.ptime;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.talvevan.ptime.receiver.PushReceiver;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SingleReply extends AppCompatActivity {
    private Context context = this;
    /**
     * Read from MainActivity when the activity is constructed; onCreate and onRestoreInstanceState
     * overwrite it from the saved bundle when one exists.
     */
    private int userId = MainActivity.userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the identity into the field and into MainActivity.userToken, which the auth
            // header below reads.
            userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userToken = savedInstanceState.getString("token", "");
            if (savedInstanceState.getBoolean("reply_posted", false)) {
                // The instance this one replaces has already posted the reply.
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_single_reply);

        Intent intent = this.getIntent();
        // This intent token is sent as a form parameter, while the ptimeauth header uses
        // MainActivity.userToken; the two can differ.
        String token = intent.getStringExtra("token");
        // Missing extras default to 0, which still builds a request URL and reply_opt_id.
        int replyId = intent.getIntExtra("reply_id", 0);
        int messageId = intent.getIntExtra("message_id", 0);
        intent.getIntExtra("set_id", 0);


        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(PushReceiver.NOTIFICATION_FLAG);


        AsyncHttpClient clientMessageReply = new AsyncHttpClient();
        String urlMessageReply = "https://api.app.example/api/message/" + messageId + "/reply";
        RequestParams paramsMessageReply = new RequestParams();
        paramsMessageReply.put("token", token);
        paramsMessageReply.put("user_id", userId);
        paramsMessageReply.put("reply_opt_id", replyId);
        paramsMessageReply.put("reply_method_id", 1);

        // Whole seconds since the epoch, for example 1700000000123 ms becomes 1700000000.
        long secends = System.currentTimeMillis() / 1000;
        clientMessageReply.addHeader("clientdate", "" + String.valueOf(secends));
        clientMessageReply.addHeader("ptimeauth", MainActivity.userToken);
        clientMessageReply.post(urlMessageReply, paramsMessageReply, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 and 201 are parsed; any other success code shows the server-error
                // toast, and every path in this callback finishes the activity.
                if (statusCode == 200 || statusCode == 201) {
                    String messageDetailResults = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(messageDetailResults);
                        boolean isError = jsonObject.getBoolean("error");
                        if (!isError) {
                            Toast.makeText(context, "回复成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // On 401 the activity stays open after the toast; every other failure finishes it.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_reply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Home finishes the activity but still falls through to the settings check and the
        // superclass call.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("user_id", MainActivity.userId);
        outState.putString("token", MainActivity.userToken);
        // Set unconditionally, since the post is started in onCreate before any state can be
        // saved.
        outState.putBoolean("reply_posted", true);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            // Pushes the restored id back into the shared static.
            MainActivity.userId = userId;
        }

    }
}
