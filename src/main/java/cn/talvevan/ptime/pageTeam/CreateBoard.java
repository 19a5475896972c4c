/*
 * Posts a new board entry for a team from a screen with an action-bar "done" item and an up
 * button. The activity reads the team id from its launch intent and then waits for a menu tap. On
 * "done" it sends an asynchronous GET carrying the current user id. It parses the JSON reply, and
 * on success it raises TeamBoard's static refresh flag and closes itself. Every outcome is
 * reported to the user with a short toast.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class CreateBoard extends BaseActivity {
    /**
     * Kept as a field so the anonymous HTTP handler below can reach the activity, since inside
     * that handler "this" is the handler itself.
     */
    private Context context=this;
    private int teamId;
    private MaterialEditText createBoardContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_board);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // When the "team_id" extra is absent, this falls back to 0.
        teamId=getIntent().getIntExtra("team_id",0);

        createBoardContent=(MaterialEditText)findViewById(R.id.create_board_content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_board, menu);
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
            case R.id.create_board_done:
                // "Sending..." is shown right away, because the request below returns at once and
                // its reply arrives later through the handler.
                Toast.makeText(context,"发送中...",Toast.LENGTH_SHORT).show();

                AsyncHttpClient clientCreateBoard = new AsyncHttpClient();
                String urlCreateBoard = "http://service.example:88/v1/pt/event";
                RequestParams paramsCreateBoard = new RequestParams();
                paramsCreateBoard.put("user_id", MainActivity.userId);
                // The user id is sent as a query parameter; the handler's callbacks are posted
                // back to the thread that created it, which here is the UI thread, so they can
                // show toasts and call finish().
                clientCreateBoard.get(urlCreateBoard, paramsCreateBoard, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The library calls onSuccess for any 2xx status, but only 200 is accepted
                        // here, so a 201 or 204 reply still falls to the "server error" toast.
                        if(i== HttpStatus.SC_OK){
                            String results = new String(bytes);
                            try {
                                JSONObject jsonObject = new JSONObject(results);
                                // getBoolean throws if "error" is missing or not a boolean; that
                                // case, like malformed JSON, lands in the catch below.
                                boolean jsonError = jsonObject.getBoolean("error");
                                if (!jsonError) {
                                    Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
                                    // The static flag is set before finish() so it is already true
                                    // by the time the previous screen can run again.
                                    TeamBoard.isFresh=true;
                                    finish();
                                } else {
                                    // A server-reported failure shows the server's own "message"
                                    // text and keeps the screen open so the user can retry.
                                    Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                }
                            }catch (Exception e){
                                Toast.makeText(context,"返回数据异常",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(context,"服务器异常",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Reached for non-2xx statuses as well as connection failures; all of them
                        // get the same "network error" toast.
                        Toast.makeText(context,"网络出错，请检查网络",Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
        // Returns true without calling the superclass only for the settings item; every other
        // item, including home and done, also goes through the default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
}
