/*
 * Shows the signed-in user's profile from the user_info preferences: name, login number, phone,
 * description and an avatar loaded through Universal Image Loader. Every value is read once in
 * onCreate, so changes to user_info while the screen is open appear only when it is created again.
 * The avatar URL joins a fixed host, the stored icon path (or a default path when none is stored)
 * and a "-360" suffix. The image is drawn as a circle.
 */
package cn.talvevan.ptime.pageUser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

/**
 * 个人信息：登录用户的头像、姓名、帐号、手机和个人描述（来自user_info）
 */
public class UserSingle extends BaseActivity {

    private Context context = this;
    private ImageView imageViewIcon;
    private TextView textViewName;
    private TextView textViewNumber;
    private TextView textViewPhone;
    private TextView textViewDescription;

    /**
     * This is the library's shared singleton; the library requires its init call to have been made
     * before displayImage is used here.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_single);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("个人信息");

        // Placeholders cover the loading wait and an empty or failed URI. Images are cached on
        // disk but not in memory, and decoded as RGB_565, which takes two bytes per pixel instead
        // of four. CircleBitmapDisplayer crops to a circle with a white stroke of width 0.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)
                .showImageForEmptyUri(R.drawable.broken360)
                .showImageOnFail(R.drawable.broken360)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 0))
                .build();

        imageViewIcon = (ImageView) findViewById(R.id.user_single_icon);
        textViewName = (TextView) findViewById(R.id.user_single_name);
        textViewNumber = (TextView) findViewById(R.id.user_single_number);
        textViewPhone = (TextView) findViewById(R.id.user_single_phone);
        textViewDescription = (TextView) findViewById(R.id.user_single_description);

        SharedPreferences sharedPreferencesUserInfo = context.getSharedPreferences("user_info", MODE_PRIVATE);
        String phone = sharedPreferencesUserInfo.getString("phone", "");
        String description = sharedPreferencesUserInfo.getString("description", "");
        textViewName.setText(sharedPreferencesUserInfo.getString("name", ""));
        textViewNumber.setText(sharedPreferencesUserInfo.getString("number", ""));
        // An empty phone or description shows "未填写" instead of a blank field; name and number are
        // shown as stored and stay blank when missing.
        textViewPhone.setText(phone.length() > 0 ? phone : "未填写");
        textViewDescription.setText(description.length() > 0 ? description : "未填写");
        // The icon value is appended directly after the host, so a stored path has to start with a
        // slash like the default does. The "-360" suffix is added to the default and stored paths
        // alike.
        imageLoader.displayImage("http://source.app.example"
                + sharedPreferencesUserInfo.getString("icon", "/uploads/images/20150911/e6ece41c4999d3e383532a52ff2c3c70.png")
                + "-360", imageViewIcon, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
