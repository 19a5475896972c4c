/*
 * Walks the user through importing their class timetable from a school records service, in a fixed
 * chain of requests. On creation it fetches a pre-check (school number, type, time hash, optional
 * verification-code image). The done menu item then posts the login. On success it asks whether a
 * table exists, and when it does it downloads the weekly detail. The detail is written through
 * ClassTableDao, and a preference flag and ClassTable.checkRefresh are set before the activity
 * closes. The pre-check response fills fields that the later steps read back, so the steps must
 * run in this order.
 */
package cn.talvevan.ptime.pageUser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.ClassTableDao;
import cn.talvevan.ptime.object.ClassTableItem;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Each network step shows the DynamicBox loading layout. Every failure path hides it again and
 * reports with a Toast or Snackbar, so the page never stays stuck on the loading screen after an
 * error.
 */
public class ClassTableImport extends BaseActivity {

    /**
     * Holds the activity itself so the anonymous HTTP handlers can build toasts and call
     * Constant.intoLogin without qualifying the outer this.
     */
    private Context context = this;
    private MaterialEditText etName, etPwd, etVcode;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ImageView imageViewVcode;
    private LinearLayout linearLayoutWholePage, linearLayoutImportWrap;
    private DynamicBox box;
    /**
     * These are all set in getPreVcode's success branch. schoolName, timeMD5, sessionId and
     * picData are later read by importClassTable, and timeMD5 is also read by getClassTable. They
     * stay null until a pre-check succeeds.
     */
    private String picData, picDataReal, sessionId, schoolName, timeMD5, type;
    /**
     * Snapshot of the three inputs, taken when the import starts; getClassTable later reads
     * targetName to choose the table type.
     */
    private String targetName, targetPwd, targetVcode;
    private ClassTableDao classTableDao;
    /**
     * Copied from the static MainActivity.userId when the activity is constructed, and overwritten
     * from the saved bundle when the activity is recreated.
     */
    private int userId = MainActivity.userId;


    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Fades in each image URI only on its first completed load; see AnimateFirstDisplayListener
     * below.
     */
    private ImageLoadingListener animateFirstListener = new ClassTableImport.AnimateFirstDisplayListener();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. The static token is restored
        // before getPreVcode runs below, so the first request does not go out with an empty token.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);

            MainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_class_table_import);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        classTableDao = ClassTableDao.getInstance(context);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)
                .showImageForEmptyUri(R.drawable.broken360)
                .showImageOnFail(R.drawable.broken360)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        etName = (MaterialEditText) findViewById(R.id.import_name);
        etPwd = (MaterialEditText) findViewById(R.id.import_password);
        linearLayoutWholePage = (LinearLayout) findViewById(R.id.whole_page);
        linearLayoutImportWrap = (LinearLayout) findViewById(R.id.import_vcode_wrap);
        imageViewVcode = (ImageView) findViewById(R.id.import_vcode_pic);
        etVcode = (MaterialEditText) findViewById(R.id.import_vcode);
        // Private "class_table" preferences; only the "import" flag is written here, after a
        // successful import.
        sharedPreferences = getSharedPreferences("class_table", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        box = new DynamicBox(context, linearLayoutWholePage);
        box.setOtherExceptionTitle("教务系统访问失败，暂时无法操作");
        box.setOtherExceptionMessage("重试");
        // The retry action on the error layout simply reruns the pre-check from the start.
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPreVcode();
            }
        });

        // The pre-check starts at once, because login needs the school number and time hash it
        // returns.
        getPreVcode();
    }

    /*
    获取预验证信息
     */
    public void getPreVcode() {
        // The loading layout covers the whole page while the pre-check is in flight. Every branch
        // in the handlers below calls hideAll, including the 401 path, which closes the activity
        // instead.
        box.setLoadingMessage("请求验证中...");
        box.showLoadingLayout();

        //获取预验证api
        AsyncHttpClient clientGetPrePic = new AsyncHttpClient();
        String urlGetPrePic = "https://www.schedule-host.example/api/ed/pre";
        RequestParams paramsGetPrePic = new RequestParams();
        paramsGetPrePic.put("token", MainActivity.userToken);

        // Both headers are sent on every call except the detail download. clientdate is the Unix
        // time in whole seconds, so a call at 1,700,000,000,500 ms sends "1700000000".
        long secends = System.currentTimeMillis() / 1000;
        clientGetPrePic.addHeader("clientdate", secends+"");
        clientGetPrePic.addHeader("ptimeauth", MainActivity.userToken);

        clientGetPrePic.get(urlGetPrePic, paramsGetPrePic, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                //获取到预验证信息
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A body with error=true still arrives as HTTP 200. The server's own
                        // message is shown, and the fields below stay unset.
                        boolean errorCode = jsonObject.getBoolean("error");
                        if (errorCode) {
                            box.hideAll();
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject jsonObjectResult = jsonObject.getJSONObject("result");

                            schoolName = jsonObjectResult.getString("school_num");
                            type = jsonObjectResult.getString("type");
                            picData = jsonObjectResult.getString("pic_path");
                            // The session id is always empty here, yet it is still sent to login
                            // as an empty string.
                            sessionId = "";
                            timeMD5 = jsonObjectResult.getString("time_md5");

                            // A non-empty pic_path means the user must type a verification code.
                            // An empty one hides the code row, and importClassTable then skips the
                            // code check.
                            if (picData.length() > 0) {
                                // 去掉 data URI 前缀，只保留 base64 数据
                                picDataReal = picData.substring(22);
                                picDataReal = picDataReal.replace("=", " ");

                                System.out.println("pic data real : " + picDataReal);

                                try {
                                    // Any decode failure is caught locally. The user sees a
                                    // Snackbar, but the pre-check still counts as done, and the
                                    // fields set above remain usable.
                                    byte[] byteIcon = Base64.decode(picDataReal, Base64.NO_WRAP);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteIcon, 0, byteIcon.length);
                                    imageViewVcode.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Snackbar.make(linearLayoutWholePage, "验证码图片出错", Snackbar.LENGTH_SHORT).show();
                                }
                                box.hideAll();
                            } else {
                                picDataReal = "";
                                linearLayoutImportWrap.setVisibility(View.GONE);
                                box.hideAll();
                            }

                            box.hideAll();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        box.hideAll();
                        Snackbar.make(linearLayoutWholePage, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    box.hideAll();
                    Snackbar.make(linearLayoutWholePage, "服务器出错", Snackbar.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // 401 is treated as the session being taken over by another device: the user is
                // sent to the login screen and this page closes.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    Snackbar.make(linearLayoutWholePage, "请求出错，请检查网络", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
    导入课表
     */
    public void importClassTable() {
        // Validation runs in order. First the typed account must equal the school number returned
        // by the pre-check; if no pre-check has succeeded, schoolName is null, equals returns
        // false, and only the "own table" message appears. Next, name and password must be
        // non-empty, and the code too when a code image was supplied. Only then is the login
        // posted. A successful login chains straight into getClassTable without hiding the loading
        // layout.
        targetName = etName.getText().toString();
        targetPwd = etPwd.getText().toString();
        targetVcode = etVcode.getText().toString();

        //提交信息条件限制
        if (!targetName.equals(schoolName)) {
            Snackbar.make(linearLayoutWholePage, "只能导入自己的课表", Snackbar.LENGTH_SHORT).show();
        } else if (targetName.length() < 1 || targetPwd.length() < 1 || (picData.length() > 0 && targetVcode.length() < 1)) {
            Snackbar.make(linearLayoutWholePage, "填入信息不能为空", Snackbar.LENGTH_SHORT).show();
        } else {
            box.setLoadingMessage("课表导入中...");
            box.showLoadingLayout();

            //登录到教务系统
            AsyncHttpClient clientClassTableLogin = new AsyncHttpClient();
            String urlClassTableLogin = "https://www.schedule-host.example/api/ed/login";
            RequestParams paramsClassTableLogin = new RequestParams();
            paramsClassTableLogin.put("token", MainActivity.userToken);
            paramsClassTableLogin.put("time_md5", timeMD5);
            paramsClassTableLogin.put("school_num", schoolName);
            paramsClassTableLogin.put("password", targetPwd);
            paramsClassTableLogin.put("vcode", targetVcode);
            paramsClassTableLogin.put("session_id", sessionId);
            // The option parameter is sent as a one-element list holding 1.
            ArrayList<Integer> integers = new ArrayList<>();
            integers.add(1);
            paramsClassTableLogin.put("option", integers);

            long secends = System.currentTimeMillis() / 1000;
            clientClassTableLogin.addHeader("clientdate", secends+"");
            clientClassTableLogin.addHeader("ptimeauth", MainActivity.userToken);

            clientClassTableLogin.post(urlClassTableLogin, paramsClassTableLogin, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Unlike the other steps, login accepts only status 200 here; a 201 lands in
                    // the server-error branch.
                    if (statusCode == 200) {
                        String classTableImportResult = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(classTableImportResult);
                            boolean classTableImportResultError = jsonObject.getBoolean("error");

                            if (!classTableImportResultError) {
                                // The loading layout stays visible, because the next request
                                // continues the same import.
                                getClassTable();

                            } else {
                                box.hideAll();
                                Snackbar.make(imageViewVcode, jsonObject.getString("message").toString(), Snackbar.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            box.hideAll();
                            Snackbar.make(imageViewVcode, "返回数据异常", Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        box.hideAll();
                        Snackbar.make(imageViewVcode, "服务器异常", Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Same 401 handling as the pre-check: toast, go to login, close this page.
                    if (statusCode == 401) {
                        Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                        Constant.intoLogin(context);
                        finish();
                    } else {
                        box.hideAll();
                        Snackbar.make(imageViewVcode, "请求失败，请检查网络", Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /*
    获取课表数据
     */
    public void getClassTable() {
        // Chooses table_type and record_type from the typed account, using plain string rules. The
        // only decision made on the response is whether result.table equals 1. A 1 moves on to
        // getClassTableDetail; a null or any other number tells the user no table exists yet.
        AsyncHttpClient clientGetTable = new AsyncHttpClient();
        String urlGetTable = "https://www.schedule-host.example/api/ed/table";
        RequestParams paramsGetTable = new RequestParams();
        paramsGetTable.put("token", MainActivity.userToken);
        paramsGetTable.put("time_md5", timeMD5);

        //系统默认
        String tableType = "ysu";
        // Defaults are "ysu" and record type 1.
        int recordType = 1;
        // An 11-character account that starts with "S" or "s" gets "gra". For example,
        // "S2019000001" gives "gra", while "2011xxxxxxx" (11 characters, third character '1')
        // gives "liren". Any other length, or a different third character, keeps "ysu".
        if (targetName.length() == 11 && (targetName.substring(0, 1).equals("S") || targetName.substring(0, 1).equals("s"))) {
            tableType = "gra";
        } else if (targetName.length() == 11 && targetName.substring(2, 3).equals("1")) {
            tableType = "liren";
        }
        // Accounts shorter than 11 characters send record type 0, so "12345" sends ysu with 0.
        // Longer accounts keep 1.
        if (targetName.length() < 11) {
            recordType = 0;
        }

        paramsGetTable.put("table_type", tableType);
        paramsGetTable.put("record_type", recordType);

        long secends = System.currentTimeMillis() / 1000;
        clientGetTable.addHeader("clientdate", secends+"");
        clientGetTable.addHeader("ptimeauth", MainActivity.userToken);

        clientGetTable.post(urlGetTable, paramsGetTable, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    System.out.println(" get table result : " + result);

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean errorCode = jsonObject.getBoolean("error");

                        if (errorCode) {
                            box.hideAll();
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                            // A null or missing "table" reads as 0, which takes the "not generated
                            // yet" branch instead of throwing.
                            int status = jsonObjectResult.isNull("table") ? 0 : jsonObjectResult.getInt("table");


                            if (status == 1) {
                                getClassTableDetail();
                            } else {
                                box.hideAll();
                                Toast.makeText(context, "教务系统暂未生成课表，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        box.hideAll();
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    box.hideAll();
                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (statusCode == 401) {
                    // Unlike the other 401 handlers, this one redirects without a toast or
                    // hideAll, since the activity closes.
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    Toast.makeText(context, "网络请求出错", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*
    获取课表详情，解析后写入数据库
     */
    public void getClassTableDetail() {
        // Reads result.result from the same endpoint by GET. That object has keys "1" to "7" for
        // weekdays; each day holds a "count" and numbered entries "0" to count-1. Parsing runs
        // inside one try, so a single missing field aborts the whole import before the DAO is
        // touched. Only a fully parsed week is passed to updateAllClassTable.
        AsyncHttpClient clientGetTableDetail = new AsyncHttpClient();
        String urlGetTableDetail = "https://www.schedule-host.example/api/ed/table";
        RequestParams paramsGetTableDetail = new RequestParams();
        paramsGetTableDetail.put("token", MainActivity.userToken);

        clientGetTableDetail.get(urlGetTableDetail, paramsGetTableDetail, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200 || statusCode == 201) {
                    String result = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonObjectWhole = jsonObject.getJSONObject("result");

                        JSONObject jsonObjectResult = jsonObjectWhole.getJSONObject("result");

                        // Keyed by weekday 1–7. Every day gets an entry, even when empty, so the
                        // DAO always receives all seven keys.
                        HashMap<Integer, ArrayList<ClassTableItem>> tableItems = new HashMap<>();


                        //遍历一周七天
                        for (int j = 1; j <= 7; j++) {
                            System.out.println("in week day loop : " + j);
                            ArrayList<ClassTableItem> classTableItems = new ArrayList<>();

                            // A missing or null weekday becomes an empty list rather than an
                            // error.
                            if (jsonObjectResult.isNull(String.valueOf(j))) {
                                tableItems.put(j, classTableItems);
                            } else {
                                JSONObject jsonObjectWeekDay = jsonObjectResult.getJSONObject(String.valueOf(j));

                                // count drives the loop. With count 2, keys "0" and "1" are read,
                                // and a key missing below count throws and fails the import.
                                int tempCount = jsonObjectWeekDay.getInt("count");
                                System.out.println(" in week day loop count : " + tempCount);
                                for (int k = 0; k < tempCount; k++) {
                                    JSONObject jsonObjectSingleClass = jsonObjectWeekDay.getJSONObject(String.valueOf(k));
                                    System.out.println("in single class loop : " + jsonObjectSingleClass.getString("subject_name"));
                                    ClassTableItem classTableItemSingle = new ClassTableItem(
                                            jsonObjectSingleClass.getString("id"),
                                            jsonObjectSingleClass.getString("subject_name"),
                                            jsonObjectSingleClass.getString("teacher_name"),
                                            1,
                                            jsonObjectSingleClass.getString("addr"),
                                            jsonObjectSingleClass.getString("week_n"),
                                            jsonObjectSingleClass.getString("week_start"),
                                            jsonObjectSingleClass.getString("week_end"),
                                            jsonObjectSingleClass.getString("class_n"),
                                            jsonObjectSingleClass.getString("others")
                                    );

                                    classTableItems.add(classTableItemSingle);
                                }

                                tableItems.put(j, classTableItems);
                            }
                        }

                        // Runs on the handler's thread with the whole week at once. If it throws,
                        // the catch shows the failure toast, and the flag and refresh marker are
                        // not set.
                        classTableDao.updateAllClassTable(context, tableItems);

                        // The flag is set only after the database update returns; commit writes it
                        // synchronously.
                        editor.putBoolean("import", true);
                        editor.commit();

                        // Static marker that ClassTable reads, so it reloads the table when it is
                        // shown again.
                        ClassTable.checkRefresh = true;

                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        box.hideAll();

                        Toast.makeText(context, "导入失败", Toast.LENGTH_SHORT).show();
                    }

                    box.hideAll();
                } else {
                    box.hideAll();
                    Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Unlike the earlier steps, this failure path has no 401 redirect; every failure
                // just shows a retry toast.
                box.hideAll();
                Toast.makeText(context, "请求失败,请重试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_class_table_import, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The id is read once more here only for the return value at the end of this method.
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.import_classtable_done:
                // A quick pre-check on the raw text fields. importClassTable repeats the emptiness
                // check after its school-number match.
                if (etName.length() > 0 && etPwd.length() > 0) {
                    importClassTable();
                } else {
                    Toast.makeText(this, "帐号密码不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // The result depends only on whether the item is action_settings. The home and done cases
        // still fall through to the superclass after running.
        return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static user id and token, not the instance copy, so onCreate and
        // onRestoreInstanceState can put them back after the process is recreated.
        outState.putInt("user_id", MainActivity.userId);
        outState.putString("token", MainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores both the static MainActivity.userId and this activity's copy, with 0 when the
        // key is absent.
        if (savedInstanceState != null)
            MainActivity.userId = userId = savedInstanceState.getInt("user_id", 0);
    }

    /**
     * Image-loader listener that animates a bitmap only the first time its URI finishes loading.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by every instance of the listener and across
         * activity recreations, and can be updated from loader threads.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI already in the list is shown without animation. Null bitmaps are ignored
                // and never recorded.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // A 500 ms fade. The URI is recorded only after the animation starts, so the
                    // same URI never fades twice.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
