/*
 * Runs the screen that creates a new team or edits an existing one, chosen by the "is_edit" intent
 * extra. onCreate reads the edit extras, reserves a timestamped JPEG path on external storage, and
 * wires the camera and album buttons, which are gated on network and Wi-Fi state. onActivityResult
 * chains a pick or capture into the system crop, then uploads the cropped image and keeps the
 * returned URL in targetIconUrl. The menu's done item validates and trims the name and
 * description, then calls createTeamHttp or updateTeamHttp, which send the same five fields. The
 * user id and token live in static fields of NewMainActivity; success sets static refresh flags on
 * NewSingleTeamFragment and, for edits, on TeamInfo.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.NewSingleTeamFragment;
import cn.talvevan.ptime.tools.CommonTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateTeam extends BaseActivity {

    private static final String TAG = "MyActivity";
    private static final String IMAGE_UNSPECIFIED = "image/*";
    private static String IMAGE_FILE_LOCATION = "";

    private Context context = CreateTeam.this;

    /**
     * Starts as the URI of IMAGE_FILE_LOCATION and is the camera's output target; an album result
     * replaces it with the gallery item's URI.
     */
    private Uri imageUri;
    /**
     * Read from the static NewMainActivity.userId when the activity object is constructed, then
     * overwritten from the saved state if there is one.
     */
    private int userId = NewMainActivity.userId;

    private ImageView display;

    private ImageView imageView;
    private Bitmap photoOri;

    /**
     * Only ALBUM_REQUEST_CODE, CAMERA_REQUEST_CODE and CROP_REQUEST_CODE are dispatched in
     * onActivityResult; as switch case labels they must keep distinct values or the switch will
     * not compile.
     */
    final private static int ALBUM_REQUEST_CODE = 1;
    final private static int CAMERA_REQUEST_CODE = 2;
    final private static int CROP_REQUEST_CODE = 4 ;
    final private static int CROP_BIG_PICTURE = 3;
    final private static int CROP_SMALL_PICTURE = 4;
    final private static int TAKE_BIG_PICTURE = 1;
    final private static int TAKE_SMALL_PICTURE = 2;
    final private static int CHOOSE_BIG_PICTURE = 5;
    final private static int CHOOSE_SMALL_PICTURE = 6;

    private LinearLayout linearLayoutWhole;

    private TextView textViewWarning;

    // team isEditing
    private Boolean isEdit = false;
    /**
     * Empty until an upload succeeds or edit mode prefills it; sent unchanged as the "icon" field,
     * so a team created without an upload sends an empty string.
     */
    private String targetIconUrl = "";

    /**
     * 1 means searchable and 0 means invite-only, going by the warning texts; sent as "is_public".
     * It defaults to 1, matching the public radio button.
     */
    private int teamType = 1;
    private String teamName;
    private String teamContent;

    private RadioGroup radioGroup;
    private RadioButton radioButton;
    private RadioButton radioButtonIsPublic;
    private RadioButton radioButtonNotPublic;

    private MaterialEditText etTeamName;
    private MaterialEditText etTeamContent;

    /**
     * Loading overlay over the whole page; its message is replaced before each request so the same
     * box serves both the upload and the submit.
     */
    private DynamicBox box;

    // edit
    private int editTeamId;
    /**
     * Filled only from intent extras when isEdit is true; otherwise they keep Java defaults (0 or
     * null).
     */
    private int  editTeamIsPublic;
    private String editTeamName;
    private String editTeamContent;
    private String  editTeamIcon;
    private int editTeamIsVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the id and writes the saved token back into the static
        // NewMainActivity.userToken before any view is built, so requests made after the activity
        // is recreated still carry the token saved in onSaveInstanceState.
        if(savedInstanceState != null )  {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_create_team);

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);
        // The box wraps page_whole and is hidden at once so the form shows; each request later
        // calls showLoadingLayout and hides it again in its callbacks.
        box = new DynamicBox(context, linearLayoutWhole);
        box.setLoadingMessage("团队创建中...");
        box.hideAll();

        Intent intent     = getIntent();
        // A missing extra defaults to false, so launching without it always means create mode.
        this.isEdit = intent.getBooleanExtra("is_edit", false);

        final ActionBar actionBar = getSupportActionBar();
        // Enabling the home button makes the up arrow deliver android.R.id.home, which
        // onOptionsItemSelected handles by finishing.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Missing extras fall back to 0 for the id, 1 (public) for visibility and 0 (not verified)
        // for verification; the strings stay null if absent.
        if(isEdit) {
            this.editTeamId = intent.getIntExtra("team_id", 0);
            this.editTeamContent = intent.getStringExtra("team_content");
            this.editTeamIsPublic = intent.getIntExtra("team_is_public", 1);
            this.editTeamIcon =   intent.getStringExtra("team_icon");
            this.editTeamName = intent.getStringExtra("team_name");
            this.editTeamIsVerified = intent.getIntExtra("team_is_verified", 0);
            actionBar.setTitle("编辑团队信息");
        }

        /* camera show and upload */
        String sdcardPathDir=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
        // Creates the ptime folder directly under the external storage root; mkdir makes one level
        // only, and its result is not checked.
        File file =new File(sdcardPathDir+"ptime"+File.separator);
        if(!file.exists()){
            file.mkdir();
        }

        // 使用系统当前日期加以调整作为照片的名称
        String tempName = System.currentTimeMillis()   + "ptime";
        IMAGE_FILE_LOCATION = "file://" + Environment.getExternalStorageDirectory()+"/ptime/"+tempName+".jpg";// 照片命名  // 该照片的绝对路径
        imageUri = Uri.parse(IMAGE_FILE_LOCATION);

        /* show or upload image
        * set image view
        * two buttons ( from_camera, from_album ) */
        imageView = (ImageView) findViewById(R.id.show_result_pic);

        /* camera and album buttons */
        Button buttonCamera = (Button) findViewById(R.id.from_camera);
        Button buttonAlbum  = (Button) findViewById(R.id.from_album);
        // With no network only a toast shows; on Wi-Fi the gallery picker opens at once; on other
        // networks a dialog warns about mobile data, and only its positive button opens the same
        // picker.
        buttonAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (CommonTools.isNetWorkConnected(context)) {

                    if(CommonTools.isWifiConnected(context)) {

                        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED); // 设置文件类型
                        startActivityForResult(intentFromGallery, ALBUM_REQUEST_CODE);

                    } else {

                        AlertDialog.Builder builder;
                        if (Build.VERSION.SDK_INT > 11 ) {
                            builder = new AlertDialog.Builder(CreateTeam.this, R.style.BaseDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(CreateTeam.this);;
                        }
                        builder.setMessage("检测到当前为非WIFI环境 , 上传图片可能会消费一点流量 , 建议在WIFI情况下设置头像");
                        builder.setTitle("操作提醒");
                        builder.setPositiveButton("继续上传", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED); // 设置文件类型
                                startActivityForResult(intentFromGallery, ALBUM_REQUEST_CODE);
                            }
                        });
                        builder.setNegativeButton("放弃操作", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }

                } else {
                    Toast.makeText(context, "无网络连接，请先连接网络再操作", Toast.LENGTH_SHORT).show();
                }
            }
        });
        /* camera */
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (CommonTools.isNetWorkConnected(context)) {

                    if(CommonTools.isWifiConnected(context)) {

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, CAMERA_REQUEST_CODE);

                    }else {

                        AlertDialog.Builder builder ;
                        if (Build.VERSION.SDK_INT > 11) {
                            builder = new AlertDialog.Builder(CreateTeam.this, R.style.BaseDialogStyle);
                        } else {
                            builder = new AlertDialog.Builder(CreateTeam.this);;
                        }
                        builder.setMessage("检测到当前为非WIFI环境 , 上传图片可能会消费一点流量 , 建议在WIFI情况下设置头像");
                        builder.setTitle("操作提醒");
                        builder.setPositiveButton("继续上传", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, CAMERA_REQUEST_CODE);
                            }
                        });
                        builder.setNegativeButton("放弃操作", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();

                    }

                } else {
                    Toast.makeText(context, "无网络连接，请先连接网络再操作", Toast.LENGTH_SHORT).show();
                }
            }
        });


        this.textViewWarning = (TextView) findViewById(R.id.create_team_warning);

        /* show private or public */
        radioGroup = (RadioGroup)findViewById(R.id.create_team_type);
        // Registered before the edit prefill below, so the prefill's setChecked calls also run
        // this listener and set the matching warning text. A checked id other than the two buttons
        // leaves teamType and the text unchanged.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            // 通过RadioGroup的内部类OnCheckedChangeListener获得选择改变后的结果
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                int radioButtonId = group.getCheckedRadioButtonId();
                // Only the checked id picks the branch; the looked-up button itself is not used
                // for the decision.
                radioButton = (RadioButton)findViewById( radioButtonId );

                if(radioButtonId == R.id.RadioButton01)
                {
                    teamType = 1 ;
                    textViewWarning.setText("你的团队将可以在团队搜索中被搜索到");
                }
                if (radioButtonId == R.id.RadioButton02)
                {
                    teamType = 0;
                    textViewWarning.setText("你的团队将无法在团队搜索中被搜索到,只可通过邀请码或二维码邀请");
                }
            }
        });

        radioButtonIsPublic = (RadioButton) findViewById(R.id.RadioButton01);
        radioButtonNotPublic = (RadioButton) findViewById(R.id.RadioButton02);

        etTeamName = (MaterialEditText) findViewById(R.id.create_team_name);
        etTeamContent = (MaterialEditText) findViewById(R.id.create_team_info);

        // Copies the edit extras into the form and sets teamType directly as well as through the
        // radio buttons, so the submitted visibility matches the shown one even before the user
        // touches the group.
        if(isEdit) {
            etTeamName.setText(editTeamName);
            etTeamContent.setText(editTeamContent);
            if(editTeamIsPublic == 1) {
                teamType = 1 ;
                radioButtonIsPublic.setChecked(true);
                radioButtonNotPublic.setChecked(false);
            } else {
                teamType = 0;
                radioButtonIsPublic.setChecked(false);
                radioButtonNotPublic.setChecked(true);
            }
            // Keeps the existing icon, so an edit that uploads nothing resends the current icon
            // URL.
            targetIconUrl = editTeamIcon;
        }

        /* if is verified team */
        if(editTeamIsVerified == 1 ) {
            // With the field disabled and no clear button, the submitted name stays the prefilled
            // editTeamName.
            etTeamName.setEnabled(false);
            etTeamName.setShowClearButton(false);
            etTeamName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "认证团队无法修改名称，如有需求，请单独反馈", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Launches the crop activity for a 1:1 square scaled to the screen width, e.g. a
     * 1080-pixel-wide display asks for a 1080 by 1080 result. With return-data false and
     * EXTRA_OUTPUT set to IMAGE_FILE_LOCATION, the cropped image is written to that file, and
     * CROP_REQUEST_CODE reads it back from there rather than from the result intent.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是选取图片的宽高
        int t = getWindowManager().getDefaultDisplay().getWidth();
        intent.putExtra("outputX", t);
        intent.putExtra("outputY", t);

        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);

        // Keeping the bitmap out of the result intent avoids passing a full-screen-sized image
        // through the intent extras.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(IMAGE_FILE_LOCATION));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_REQUEST_CODE);

    }

    // 判断sd卡是否被挂载
    private boolean isSDCardCanUser() {
        // True only when the state is exactly MEDIA_MOUNTED; a read-only mount or a removed card
        // gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null when the URI cannot be opened; BitmapFactory.decodeStream also returns null
     * when the data cannot be decoded, so callers must null-check either way.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case ends in break, and the early breaks inside the try blocks leave the switch,
        // skipping the rest of that step.
        switch (requestCode) {

            // resultCode is not checked here; a cancelled pick gives null data, so the null check
            // alone gates this path.
            case ALBUM_REQUEST_CODE:
                Log.i(TAG, "相册，开始裁剪");
                // 读取相册缩放图片
                Log.i(TAG, "相册 [ " + data + " ]");

                if (data != null) {

                    imageUri = data.getData();
                    System.out.println("image_uri : " + imageUri.toString());

                    // If the gallery item cannot be decoded this is null, and compress below then
                    // throws, which the catch turns into the read-failure toast.
                    photoOri = decodeUriAsBitmap(imageUri);

                    /* crop a copy, so that the crop's output leaves the album image as it is */
                    try {
                        // Writing the album image as a quality-100 JPEG into IMAGE_FILE_LOCATION
                        // means the crop below both reads and writes the app's own file, never the
                        // gallery original.
                        FileOutputStream iStreamCopy = new FileOutputStream(new File(Uri.parse(IMAGE_FILE_LOCATION).getPath()));
                        try {
                            photoOri.compress(Bitmap.CompressFormat.JPEG, 100, iStreamCopy);
                        } finally {
                            iStreamCopy.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
                        // Leaves the switch, so no crop starts from a half-written copy.
                        break;
                    }
                    startCrop(Uri.parse(IMAGE_FILE_LOCATION));

                }
                break;

            case CAMERA_REQUEST_CODE:
                // 照相拍照
                if (resultCode != RESULT_OK) {
                    break;
                }
                Log.i(TAG, "相机, 开始裁剪");
                startCrop(imageUri);
                break;

            case CROP_REQUEST_CODE :

                Log.i(TAG, "相册裁剪成功");
                Log.i(TAG, "裁剪以后 [ " + data + " ]");

                // A cancelled crop may return null data; the image itself is read from
                // IMAGE_FILE_LOCATION, not from this intent.
                if(data != null){

                    System.out.println("imageuri_location" + IMAGE_FILE_LOCATION);
                    System.out.println("imageuri" + imageUri.toString());

                    Bitmap photo = decodeUriAsBitmap(Uri.parse(IMAGE_FILE_LOCATION));
                    // Stops before upload when the crop left no decodable file, so the preview and
                    // the icon URL stay as they were.
                    if (photo == null) {
                        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                    /* show image */
                    imageView.setImageBitmap(photo);

                    // The cropped bitmap is rewritten as a quality-100 JPEG into testImg.png at
                    // the storage root, and this file, not the crop file, is what gets uploaded.
                    File fImage = new File( Environment.getExternalStorageDirectory()+ "/" + "testImg.png" );
                    try {
                        fImage.createNewFile();
                        FileOutputStream iStream = new FileOutputStream(fImage);
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, iStream);
                        iStream.close();
                    }catch( Exception e){
                        e.printStackTrace();
                        Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    /* upload file function */
                    box.setLoadingMessage("图片上传中...");
                    box.showLoadingLayout();

                    AsyncHttpClient clientSendIcon = new AsyncHttpClient();
                    String urlSendIcon = "https://api.teamapp.example/api/file" ;
                    RequestParams paramsSendIcon  = new RequestParams();

                    try {
                        // RequestParams.put with a File declares FileNotFoundException, so a
                        // missing file hides the overlay and stops here without sending anything.
                        paramsSendIcon.put("file",  fImage) ;
                    } catch (Exception e){
                        e.printStackTrace();
                        box.hideAll();
                        Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Seconds since the epoch, by integer division, e.g. a millisecond count of
                    // 12,345 gives "12".
                    long secends = System.currentTimeMillis()/1000;
                    clientSendIcon.addHeader("clientdate", "" + String.valueOf(secends));
                    // Every request in this screen sends the same two headers: clientdate and the
                    // static token as ptimeauth.
                    clientSendIcon.addHeader("ptimeauth", NewMainActivity.userToken);

                    clientSendIcon.post(urlSendIcon, paramsSendIcon, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {

                            box.hideAll();

                            if(i == 200 || i == 201) {

                                String uploadResult = new String(bytes);
                                try {
                                    JSONObject jsonObject = new JSONObject(uploadResult);
                                    boolean is_error = jsonObject.getBoolean("error");

                                    if(is_error == false) {

                                        targetIconUrl = jsonObject.getString("result");
                                        Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();

                                    } else {
                                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception je) {
                                    Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                                }

                            }  else {
                                Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                            if(i == 401) {
                                Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                                Constant.intoLogin(context);
                                finish();
                            } else {
                                box.hideAll();
                                Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
                            }

                        }

                        @Override
                        public void onProgress(int bytesWritten, int totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                            int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                            System.out.println("upload progress : " + count );
                            Log.e("上传 Progress>>>>>",  bytesWritten+" / "+ totalSize);
                        }
                    });

                }

                break ;
        }
    }

    // pgyer
    @Override
    public void onResume() {
        super.onResume();

        // PGYER , feedback
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    // pgyer
    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }
    // pgyer function end

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_team, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes; the done item validates and submits. Both, and the empty-field
        // returns, fall through to the superclass handler.
        switch (item.getItemId()) {

            case android.R.id.home :
                finish();
                break ;

            case R.id.team_create_done :

                teamName    = etTeamName.getText().toString();
                teamContent = etTeamContent.getText().toString();

                // The empty checks run before truncation, so a blank name or description never
                // reaches the network and no overlay is shown.
                if(teamName.length() == 0) {
                    Toast.makeText(context, "团队名称不能为空", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                if(teamContent.length() == 0) {
                    Toast.makeText(context, "团队描述不能为空", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                // Lengths count UTF-16 chars, e.g. a 30-char name is cut to its first 25 and a
                // 130-char description to its first 120; no message tells the user.
                if(teamName.length() > 25) {
                    teamName = teamName.substring(0,25);
                    System.out.println("sub string : " + teamName);
                }

                if(teamContent.length() > 120) {
                    teamContent = teamContent.substring(0,120);
                }

                // start request
                box.setLoadingMessage("团队创建中...");
                box.showLoadingLayout();

                if(!this.isEdit) {
                    createTeamHttp();
                } else {
                    updateTeamHttp();
                }

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    // network
    public void createTeamHttp() {

        AsyncHttpClient clientCreateTeam = new AsyncHttpClient();
        String urlCreateTeam = "https://api.teamapp.example/api/team";
        RequestParams paramsCreateTeam = new RequestParams();

        paramsCreateTeam.put("leader_id", NewMainActivity.userId);
        paramsCreateTeam.put("is_public", teamType);
        paramsCreateTeam.put("name", teamName);
        paramsCreateTeam.put("description", teamContent);
        paramsCreateTeam.put("icon", targetIconUrl);

        long secends = System.currentTimeMillis()/1000;
        clientCreateTeam.addHeader("clientdate", "" + String.valueOf(secends));
        clientCreateTeam.addHeader("ptimeauth", NewMainActivity.userToken);
        // The user-agent header is set to an empty string on this request only.
        clientCreateTeam.addHeader("user-agent", "" );

        clientCreateTeam.post(urlCreateTeam, paramsCreateTeam, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                box.hideAll();
                // A 200 or 201 body needs a boolean "error"; when it is false, a null "result" is
                // taken as 0, and any id below 1 counts as failure. For example, a result of 57
                // shows the invite dialog, and the invite screen is opened for team 57.
                if (i == 200 || i == 201) {
                    String createResult = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(createResult);
                        boolean is_error = jsonObject.getBoolean("error");
                        int newTeamId ;
                        if (!is_error) {

                            if(jsonObject.isNull("result")) {
                                newTeamId = 0 ;
                            } else {
                                newTeamId = jsonObject.getInt("result");
                            }
                            if( newTeamId < 1) {
                                Toast.makeText(context, "创建失败，请重试", Toast.LENGTH_SHORT).show();
                            } else {

                                AlertDialog.Builder builder ;
                                if (Build.VERSION.SDK_INT >= 11) {
                                    builder = new AlertDialog.Builder(CreateTeam.this, R.style.BaseDialogStyle);
                                } else {
                                    builder = new AlertDialog.Builder(CreateTeam.this);
                                }
                                builder.setMessage("团队创建成功后，您可以通过多种方式邀请成员，去邀请吗?");
                                builder.setTitle("创建成功");
                                // A final copy is needed because the anonymous click listener can
                                // only capture final locals, and newTeamId is assigned in two
                                // branches.
                                final int inviteTeamId = newTeamId;
                                builder.setPositiveButton("去邀请", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The invite screen gets the new id, the trimmed name, the
                                        // leader id and the icon URL, and this screen finishes so
                                        // back does not return to the filled form.
                                        Intent inviteIntent = new Intent(context, InviteMethod.class);
                                        inviteIntent.putExtra("team_id", inviteTeamId);
                                        inviteIntent.putExtra("team_name", teamName);
                                        inviteIntent.putExtra("team_leader_id", NewMainActivity.userId);
                                        inviteIntent.putExtra("team_icon", targetIconUrl);
                                        startActivity(inviteIntent);
                                        finish();
                                    }
                                });
                                // Set as soon as creation succeeds, before the user picks a
                                // button, so both choices leave the refresh flag and the new name
                                // in place.
                                NewSingleTeamFragment.backSetRefresh     = true ;
                                NewSingleTeamFragment.backRefreshTeamName = teamName ;
                                builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception je) {
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // On 401 this shows the login prompt and opens login; other failures hide the
                // overlay and print the stack trace.
                if(i == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                } else {
                    box.hideAll();
                    throwable.printStackTrace();
                    Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    // network
    public void updateTeamHttp() {

        // PUTs the same five fields as createTeamHttp to the team path with editTeamId appended,
        // e.g. id 42 gives a path ending in "/42"; an edit opened without a team_id extra uses 0.
        AsyncHttpClient clientUpdateTeam = new AsyncHttpClient();
        String urlUpdateTeam = "https://api.teamapp.example/api/team/" + this.editTeamId ;
        RequestParams paramsUpdateTeam = new RequestParams();

        paramsUpdateTeam.put("leader_id", NewMainActivity.userId);
        paramsUpdateTeam.put("is_public", teamType);
        paramsUpdateTeam.put("name", teamName);
        paramsUpdateTeam.put("description", teamContent);
        paramsUpdateTeam.put("icon", targetIconUrl);

        long secends = System.currentTimeMillis()/1000;
        clientUpdateTeam.addHeader("clientdate", "" + String.valueOf(secends));
        clientUpdateTeam.addHeader("ptimeauth", NewMainActivity.userToken);

        clientUpdateTeam.put(urlUpdateTeam, paramsUpdateTeam, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                box.hideAll();
                if(i == 200 || i == 201) {
                    String createResult = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(createResult);
                        boolean is_error = jsonObject.getBoolean("error");
                        // Success sets the refresh flags on TeamInfo and NewSingleTeamFragment
                        // before finish, so they are already set when the previous screen resumes.
                        if(!is_error) {
                            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                            TeamInfo.refreshTeamInfo = true ;

                            NewSingleTeamFragment.backSetRefresh     = true ;
                            NewSingleTeamFragment.backRefreshTeamName = teamName ;

                            finish();
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception je) {
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 opens login and finishes this screen; other failures keep the form open
                // with the overlay hidden so the user can retry.
                if(i == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    box.hideAll();
                    Toast.makeText(context, "网络出错", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static NewMainActivity values rather than the userId field, so the bundle
        // holds whatever the main screen last stored.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already read the same bundle; it also copies the id back into
        // the static NewMainActivity.userId, which onCreate does not do.
        if(savedInstanceState != null)  {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }
}
