/*
 * Copies the body at an HTTP URL into a fixed file in the app's external cache, or the internal
 * cache when there is none. Byte progress goes to the ProgressDialog and the outcome goes to the
 * Handler. The shared cancelFlag is reset on entry and checked after every read, so a cancel stops
 * the copy between 4096-byte chunks.
 */
package cn.talvevan.ptime.manager;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.talvevan.ptime.PtimeApplication;

/**
 * 下载新版本安装包。在工作线程中调用；进度写入 pd，
 * 下载完成发送 999（obj 为下载的文件），被 cancelFlag 终止发送 998。
 */
public class DownLoadManager {

    //取消下载的标志，由进度对话框的取消按钮置为 true
    public static volatile boolean cancelFlag = false;

    public static File getFileFromServer(String path, ProgressDialog pd, Handler handler) throws Exception {
        // Reset here so that a cancel left over from an earlier download does not abort this one
        // at the first chunk.
        cancelFlag = false;
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(5000);
        InputStream is = conn.getInputStream();
        int total = conn.getContentLength();
        // getContentLength returns -1 when the length is unknown, and the dialog's max is then
        // left unchanged.
        if (total > 0) {
            pd.setMax(total);
        }
        File dir = PtimeApplication.context.getExternalCacheDir();
        if (dir == null) {
            dir = PtimeApplication.context.getCacheDir();
        }
        File file = new File(dir, "ptime_update.apk");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception e) {
            try {
                is.close();
            } finally {
                conn.disconnect();
            }
            throw e;
        }
        try {
            byte[] buffer = new byte[4096];
            int len;
            int loaded = 0;
            while ((len = is.read(buffer)) != -1) {
                // The flag is checked after a read but before the write, so that chunk is dropped
                // and the partial file is deleted. The finally block still runs and closes fos a
                // second time.
                if (cancelFlag) {
                    fos.close();
                    file.delete();
                    handler.sendEmptyMessage(998);
                    return null;
                }
                fos.write(buffer, 0, len);
                loaded += len;
                pd.setProgress(loaded);
            }
        } finally {
            fos.close();
            is.close();
            conn.disconnect();
        }
        handler.sendMessage(handler.obtainMessage(999, file));
        return file;
    }
}
