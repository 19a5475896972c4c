/*
 * Turns text into a square black-and-white QR code bitmap. ZXing encodes the content with a UTF-8
 * hint so non-ASCII text is kept intact. Each module of the resulting matrix is then copied into
 * an ARGB pixel array, and that array fills the bitmap.
 */
package cn.talvevan.ptime.api;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片工具：生成二维码
 */
public class BitmapUtil {

    /**
     * 生成边长为 widthAndHeight(px) 的二维码图片
     */
    public static Bitmap createQRCode(String content, int widthAndHeight) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // The requested size is passed as a hint only; the width and height used below are read
        // back from the matrix, not taken from the argument.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: module (x, y) goes to index y * width + x. For example, (3, 2)
                // in a 100-wide matrix lands at index 203.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
