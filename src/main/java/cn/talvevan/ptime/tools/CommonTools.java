/*
 * Static helpers used across the app: clipping a bitmap to a rounded shape, reading the screen
 * width and the stored user id, opening the system wireless settings, and checking the active
 * network. None of them keeps state; each reads from the Context or bitmap it is given.
 */
package cn.talvevan.ptime.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * 通用工具类
 */
public class CommonTools {

    /**
     * 圆角图片（圆角半径为宽度的一半），bitmap 为 null 时返回 null
     */
    public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 gives the output an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A radius of half the width turns a square bitmap into a circle; for example, 200x200
        // gives a radius of 100. A taller bitmap gets rounded ends instead.
        float radius = bitmap.getWidth() / 2f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps source pixels only where the rounded rect was already drawn, so the bitmap
        // is clipped to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 本地保存的登录用户id
     */
    public static int getUserId(Context context) {
        // Returns 0 when no user has been saved.
        return context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("user_id", 0);
    }

    /**
     * 打开系统网络设置
     */
    public static void intoSetNetwork(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, hence the null
        // check.
        return info != null && info.isConnected();
    }

    /**
     * 是否连接的是wifi
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Mobile data and every other connection type give false, even while connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
