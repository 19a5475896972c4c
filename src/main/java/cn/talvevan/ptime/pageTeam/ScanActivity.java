/*
 * Lets the user pick an image and reads a QR code from it with ZXing. If the text is the team
 * invitation link followed by exactly six characters, it opens TeamInfo with those characters as
 * the team code. The button set up in onCreate starts a content picker. onActivityResult receives
 * the picked image's Uri and hands it to decodeQrCode, which first tries a downscaled bitmap and
 * then retries once at full size.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描二维码加入团队。设备没有摄像头时，由用户选择的图片代替摄像头画面：
 * 识别图片中的团队邀请链接（TeamQrCode 生成），取出邀请码后打开 TeamInfo 申请加入。
 */
public class ScanActivity extends BaseActivity {

    /**
     * Request code matched against the picker result in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    // TeamQrCode 二维码中的团队邀请链接，后接 6 位邀请码
    private static final String TEAM_LINK = "http://api.sample-host.example/i/";

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("扫描二维码");

        Button btnPick = (Button) findViewById(R.id.scan_pick_image);
        btnPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker, and results without an image Uri.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String text = decodeQrCode(data.getData(), true);
        if (text == null) {
            Toast.makeText(context, "图片中未识别到二维码", Toast.LENGTH_SHORT).show();
        } else if (text.startsWith(TEAM_LINK) && text.length() == TEAM_LINK.length() + 6) {
            Intent intent = new Intent(context, TeamInfo.class);
            intent.putExtra("from_scan", true);
            intent.putExtra("team_code", text.substring(TEAM_LINK.length()));
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from TeamInfo does not
            // return to the picker.
            finish();
        } else {
            Toast.makeText(context, "不是团队邀请二维码", Toast.LENGTH_SHORT).show();
        }
    }

    //===============================================
    //识别图片中的二维码，返回其内容；没有识别到时返回 null
    //===============================================
    private String decodeQrCode(Uri uri, boolean shrink) {
        // Any exception, including no QR code found, triggers one retry with shrink false; a
        // second failure returns null.
        try {
            //大图按 2 的倍数缩小到 1024 像素以内，缩小后未识别到时按原图再识别
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image dimensions and allocates no bitmap.
            options.inJustDecodeBounds = true;
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            int sampleSize = 1;
            // Doubles the sample size until both sides fit within 1024. For example, 4000x3000
            // goes 1, 2, 4 and decodes at 1000x750. With shrink false the loop is skipped and the
            // size stays 1.
            while (shrink && (options.outWidth / sampleSize > 1024 || options.outHeight / sampleSize > 1024)) {
                sampleSize *= 2;
            }
            // New options turn bounds-only mode off, and the stream is reopened because the first
            // pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            inputStream = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // An image that cannot be decoded returns null here directly, without the full-size
            // retry.
            if (bitmap == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // ARGB pixels pass through a luminance source and a HybridBinarizer to QRCodeReader.
            // TRY_HARDER asks the reader for a slower, more thorough search.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (Exception e) {
            // NotFoundException / ChecksumException / FormatException / IOException
            return shrink ? decodeQrCode(uri, false) : null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
