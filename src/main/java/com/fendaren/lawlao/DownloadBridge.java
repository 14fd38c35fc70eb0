/*
 * Decodes a base64 data URL handed over by page script and writes the bytes to the public
 * Downloads folder, reporting every outcome through the activity's toast. On API 29 and up it
 * inserts a MediaStore Downloads entry and streams into its URI; below that it writes a File in
 * the public directory. The stored name comes from sanitize, which uses extForMime to add an
 * extension when the name lacks one.
 */
package com.fendaren.lawlao;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * WebView 下载桥：接收页面脚本传来的 data: URL（base64），解码后保存到系统「下载」目录。
 * API 29+ 走 MediaStore Downloads，更低版本直接写 Environment.DIRECTORY_DOWNLOADS。
 */
public class DownloadBridge {

    /**
     * Supplies the application context used for storage and the toast used for every message.
     */
    private final MainActivity activity;

    DownloadBridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public void save(String filename, String dataUrl) {
        try {
            if (dataUrl == null) { activity.toast("下载失败：空内容"); return; }
            // Example: "data:application/pdf;base64,JVBE..." splits into header
            // "data:application/pdf;base64" and payload "JVBE..."; with no comma, or one at index
            // 0, the whole string is decoded and the header stays empty.
            int comma = dataUrl.indexOf(',');
            String header = comma > 0 ? dataUrl.substring(0, comma) : "";
            String base64 = comma > 0 ? dataUrl.substring(comma + 1) : dataUrl;

            String mime = "application/octet-stream";
            int s = header.indexOf(':'), e = header.indexOf(';');
            // MIME is the text between ':' and the first ';', here "application/pdf"; a header
            // without a ';' after the ':' keeps the octet-stream default.
            if (s >= 0 && e > s) mime = header.substring(s + 1, e);

            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // failure toast.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            String name = sanitize(filename, mime);

            Context app = activity.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri uri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { activity.toast("下载失败：无法创建文件"); return; }
                try (OutputStream os = app.getContentResolver().openOutputStream(uri)) {
                    if (os != null) os.write(bytes);
                }
            } else {
                // API 29 以下：MediaStore.Downloads 不可用，直接写公共下载目录。
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                // FileOutputStream truncates any existing file of the same name.
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
            }
            activity.toast("已保存到「下载」：" + name);
        } catch (Exception ex) {
            activity.toast("下载失败：" + ex.getMessage());
        }
    }

    /**
     * Lets the injected script report fetch or read errors; it only shows a toast.
     */
    @JavascriptInterface
    public void fail(String reason) {
        activity.toast("下载失败：" + reason);
    }

    private String sanitize(String filename, String mime) {
        String n = (filename == null || filename.trim().isEmpty()) ? "老法智_下载" : filename.trim();
        // Replaces \ / : * ? " < > | with underscores, so the name cannot carry path separators.
        n = n.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Any dot counts as an extension: "contract" with application/pdf becomes "contract.pdf",
        // while "report.v2" is left as is.
        if (!n.contains(".")) {
            String ext = extForMime(mime);
            if (ext != null) n = n + "." + ext;
        }
        return n;
    }

    private String extForMime(String mime) {
        if (mime == null) return null;
        // Substring checks run in order and the first match wins, so an "msword" type also gets
        // "docx".
        if (mime.contains("wordprocessingml") || mime.contains("msword")) return "docx";
        if (mime.contains("pdf")) return "pdf";
        if (mime.contains("plain")) return "txt";
        if (mime.contains("json")) return "json";
        if (mime.contains("zip")) return "zip";
        if (mime.contains("png")) return "png";
        if (mime.contains("jpeg") || mime.contains("jpg")) return "jpg";
        return null;
    }
}
