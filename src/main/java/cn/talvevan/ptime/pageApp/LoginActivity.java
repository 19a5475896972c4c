/*
 * Logs the user in with student number and password through an asynchronous POST and stores the
 * returned profile in the user_info preferences. The button is disabled while the request is
 * pending and is enabled again in both callbacks. A 200 or 201 reply whose error flag is false
 * goes to saveUser, which writes the profile, sets login_status and opens either the main screen
 * or the school binding page. Error flags, parse failures, other status codes and network failures
 * each show a toast. The static userToken and ClearLoginPage are shared with other screens.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录页：学号和密码登录，保存用户信息后进入主界面（未认证的用户先进入教务绑定）。
 * 它不登记到 ActivityController，登录后留在主界面之下；主界面退出程序时置 ClearLoginPage，
 * 本页回到前台时据此关闭。
 */
public class LoginActivity extends AppCompatActivity {

    //登录得到的Token，教务绑定页（LoginSchool）用它请求
    public static String userToken = "";
    //主界面退出程序时置为true，登录页随之关闭
    public static boolean ClearLoginPage = false;

    private Context context = this;
    private MaterialEditText editTextNumber;
    private MaterialEditText editTextPassword;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh page clears the flag, so a true value left from an earlier exit does not close
        // the new page in onResume.
        ClearLoginPage = false;
        setContentView(R.layout.activity_login);
        getSupportActionBar().setTitle("登录");

        editTextNumber = (MaterialEditText) findViewById(R.id.login_number);
        editTextPassword = (MaterialEditText) findViewById(R.id.login_password);
        buttonLogin = (Button) findViewById(R.id.login_button);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = editTextNumber.getText().toString();
                String password = editTextPassword.getText().toString();
                // The fields are not trimmed, so input of only spaces passes this check and is
                // sent.
                if (number.length() == 0 || password.length() == 0) {
                    Toast.makeText(context, "学号和密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    login(number, password);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return to the foreground, so the page closes as soon as it is uncovered
        // after the flag is set.
        if (ClearLoginPage) {
            finish();
        }
    }

    /**
     * 登录请求，成功后保存用户信息并跳转
     */
    public void login(String number, String password) {
        // Disabling the button prevents a second request while one is pending.
        buttonLogin.setEnabled(false);
        AsyncHttpClient clientLogin = new AsyncHttpClient();
        String urlLogin = "https://api.app.example/api/user/login";
        RequestParams paramsLogin = new RequestParams();
        paramsLogin.put("number", number);
        paramsLogin.put("password", password);
        // Whole seconds since the epoch; for example, 1700000000123 ms gives the header value
        // 1700000000.
        long secends = System.currentTimeMillis() / 1000;
        clientLogin.addHeader("clientdate", "" + String.valueOf(secends));
        clientLogin.post(urlLogin, paramsLogin, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                buttonLogin.setEnabled(true);
                // Only 200 and 201 are parsed; any other status that reaches onSuccess shows the
                // server-error toast.
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // The server reports a refused login by setting "error" to true, together
                        // with a message shown as is.
                        if (jsonObject.getBoolean("error")) {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            // Any JSON exception thrown inside saveUser, for example a missing
                            // "id" or "token", is caught below and shown as a parse error.
                            saveUser(jsonObject.getJSONObject("result"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                buttonLogin.setEnabled(true);
                Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存登录用户的信息到user_info，进入主界面；未认证的用户进入教务绑定
     */
    private void saveUser(JSONObject result) throws Exception {
        // id and token are read before any preference is written, so if either is missing nothing
        // is stored and login_status stays as it was.
        int userId = result.getInt("id");
        // A null is_verified counts as 0, which sends the user to the binding page.
        int isVerified = result.isNull("is_verified") ? 0 : result.getInt("is_verified");
        userToken = result.getString("token");

        SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
        editor.putString("token", userToken);
        editor.putInt("user_id", userId);
        // Each nullable profile field is stored as an empty string instead of null, so readers can
        // use "" as their default.
        editor.putString("name", result.isNull("name") ? "" : result.getString("name"));
        editor.putString("number", result.isNull("number") ? "" : result.getString("number"));
        editor.putString("icon", result.isNull("icon") ? "" : result.getString("icon"));
        editor.putString("phone", result.isNull("phone") ? "" : result.getString("phone"));
        editor.putString("easemob_name", result.isNull("easemob_name") ? "" : result.getString("easemob_name"));
        editor.putString("description", result.isNull("description") ? "" : result.getString("description"));
        editor.putInt("is_verified", isVerified);
        editor.putBoolean("login_status", true);
        // commit writes synchronously, so the next screen reads the new values.
        editor.commit();

        // Only a value of exactly 1 counts as verified; 0 or any other number opens LoginSchool
        // with from_app false.
        if (isVerified == 1) {
            startActivity(new Intent(context, NewMainActivity.class));
        } else {
            Intent intentBind = new Intent(context, LoginSchool.class);
            intentBind.putExtra("user_id", userId);
            intentBind.putExtra("from_app", false);
            startActivity(intentBind);
        }
    }
}
