/*
 * network gets the bytes on a worker thread, from a data: URL or over HTTP. Then, on the UI
 * thread, it keeps them in pending and opens the create-document picker with request code SAVE.
 * result, called with the picker's answer, writes pending to the chosen document. generation links
 * each worker to the call that started it. network, navigated and destroy bump it and clear
 * pending, so a late result is dropped.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Saves what a lesson page offers as a download (a drawing, a text, a recording): the bytes are
 * read with a size limit, then the student picks where to keep them in the system's document
 * picker. blob: downloads reach this class as data: URLs, rewritten by the web_exports script.
 */
final class WebExports {
    /**
     * The request code for the picker. result ignores any other code.
     */
    static final int SAVE = 420;
    /**
     * 50 MiB, or 52,428,800 bytes.
     */
    private static final int LIMIT = 50 * 1024 * 1024;
    private final Activity activity;
    /**
     * Bytes waiting for the picker's answer. Set only just before the picker opens, and cleared by
     * result, navigated or a newer download.
     */
    private byte[] pending;
    /** Bumped by each new download and navigation, so a late read of an old page is dropped. */
    private int generation;

    WebExports(Activity activity) {
        this.activity = activity;
    }

    void network(String url, String userAgent, String contentDisposition, String mimeType) {
        // This download's generation, compared on the UI thread before its result is used.
        int current = ++generation;
        pending = null;
        new Thread(() -> {
            try {
                String mime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
                String name = null;
                byte[] bytes;
                if (url.startsWith("data:")) {
                    int comma = url.indexOf(',');
                    if (comma < 0) throw new Exception("作品数据不完整");
                    // For "data:image/png;name=a%20b.png;base64,…" the header splits into
                    // image/png, name=a%20b.png and base64. That gives mime image/png, name "a
                    // b.png" and a base64 body.
                    String[] header = url.substring(5, comma).split(";");
                    boolean base64 = false;
                    // An empty media type keeps the listener's mimeType or its fallback.
                    if (!header[0].isEmpty()) mime = header[0];
                    for (String part : header) {
                        if (part.equals("base64")) base64 = true;
                        else if (part.startsWith("name=")) name = Uri.decode(part.substring(5));
                    }
                    String body = url.substring(comma + 1);
                    // Checked before decoding, with 4 characters per 3 bytes plus padding:
                    // 52,428,800×4/3 + 4 = 69,905,070 characters. This keeps the decode's
                    // allocation bounded.
                    if (body.length() > LIMIT * 4L / 3 + 4) throw new Exception("作品超过 50 MB");
                    bytes = base64 ? Base64.decode(body, Base64.DEFAULT)
                            : Uri.decode(body).getBytes(StandardCharsets.UTF_8);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    HttpURLConnection connection = LanConnection.open(url);
                    // Waits up to 7 s to connect and 30 s for each read.
                    connection.setConnectTimeout(7000); connection.setReadTimeout(30000);
                    if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                    try {
                        if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
                        // A declared length over the limit fails early. An unknown length (-1)
                        // passes, and the read loop enforces the limit.
                        if (connection.getContentLengthLong() > LIMIT) throw new Exception("作品超过 50 MB");
                        try (InputStream input = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192]; int count;
                            while ((count = input.read(buffer)) != -1) {
                                // Checked before writing, so the buffer never grows past LIMIT.
                                if (output.size() + count > LIMIT) throw new Exception("作品超过 50 MB");
                                output.write(buffer, 0, count);
                            }
                            bytes = output.toByteArray();
                        }
                    } finally { connection.disconnect(); }
                } else throw new Exception("这个下载地址无法保存");
                // Covers decoded data: bodies, whose character bound above is only approximate.
                if (bytes.length > LIMIT) throw new Exception("作品超过 50 MB");
                // A given name has path separators, reserved characters and control characters
                // turned into "_", so "a/b:c.png" becomes "a_b_c.png". Otherwise the name is
                // guessed. data: URLs pass an empty URL so the long data string is not used.
                String fileName = name != null && !name.isEmpty() ? name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                        : URLUtil.guessFileName(url.startsWith("data:") ? "" : url, contentDisposition, mime);
                String type = mime;
                activity.runOnUiThread(() -> {
                    // A newer download or navigation has bumped generation, so this result is
                    // stale and is dropped.
                    if (current != generation || activity.isFinishing() || activity.isDestroyed()) return;
                    pending = bytes;
                    Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                            .putExtra(Intent.EXTRA_TITLE, fileName);
                    try { activity.startActivityForResult(picker, SAVE); }
                    catch (Exception error) { pending = null; toast("系统没有可用的保存位置选择器"); }
                });
            } catch (Exception error) {
                // The error is shown only if no newer download or navigation came after.
                activity.runOnUiThread(() -> { if (current == generation) toast("作品未能保存：" + error.getMessage()); });
            }
        }, "web-export").start();
    }

    /** Runs the page script that hands blob: and data: downloads to the download listener. */
    void attach(WebView webView, String script) {
        if (webView != null && script != null && !script.isEmpty()) webView.evaluateJavascript(script, null);
    }

    void navigated() {
        generation++;
        pending = null;
    }

    boolean result(int request, int result, Intent data) {
        if (request != SAVE) return false;
        // Taken and cleared before the result is checked, so a cancelled picker also discards the
        // bytes.
        byte[] bytes = pending;
        pending = null;
        // Returns true even when nothing is written, since the SAVE code belongs to this class.
        if (bytes == null || result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        try (OutputStream output = activity.getContentResolver().openOutputStream(data.getData(), "w")) {
            if (output == null) throw new Exception("无法写入所选位置");
            output.write(bytes);
            toast("作品已保存");
        } catch (Exception error) {
            toast("作品未能保存：" + error.getMessage());
        }
        return true;
    }

    void destroy() {
        // Same as a navigation: any worker still running is ignored and the bytes are released.
        navigated();
    }

    private void toast(String text) {
        // No toast once the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
