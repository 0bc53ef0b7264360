/*
 * Builds a plain-text report on reaching the teacher's address and shows it in a dialog. show
 * opens the dialog at once with a placeholder and runs report on a worker thread. It then posts
 * the text back to the UI thread, where it also becomes what "复制报告" copies. report lists the
 * address, its kind, the local network and the expected teacher id. It then makes one request to
 * /api/poll and words any error through failure.
 */
package cn.valtafen.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * Checks the teacher's address from this tablet and reports what it found. Read-only: no setting
 * or state is written.
 */
final class ConnectionDiagnostics {
    private ConnectionDiagnostics() {}

    /** A short hint for a failed attempt on address, appended to the caller's message. */
    static String failure(Exception error, String address) {
        String where = "（" + ServiceAddress.display(address) + "）";
        String message = error.getMessage() == null ? "" : error.getMessage();
        if (error instanceof SocketTimeoutException)
            return "\n连接超时" + where + "：请确认平板与老师电脑在同一网络，且电脑防火墙允许访问。";
        if (error instanceof ConnectException)
            return "\n连接被拒绝" + where + "：老师电脑的课堂收件箱服务没有运行，或端口不对。";
        if (error instanceof NoRouteToHostException || error instanceof UnknownHostException)
            return "\n无法到达" + where + "：请检查 Wi-Fi 是否与老师电脑互通。";
        if (message.contains("身份") || message.contains("确认失败"))
            return "\n老师身份不符" + where + "：请确认扫描的是本课堂老师屏幕上的二维码。";
        if (message.startsWith("HTTP") || message.matches(".*（\\d{3}）.*"))
            return "\n老师电脑有回应，但未完成请求" + where + "：" + message;
        // The fallback shows the message, or the exception's class name when there is none.
        return "\n" + where + (message.isEmpty() ? error.getClass().getSimpleName() : message);
    }

    static String report(Context context, String address, String server) {
        StringBuilder text = new StringBuilder("课堂收件箱 · 连接诊断\n");
        // A missing address returns guidance only. No network request is made.
        if (address == null || address.isEmpty()) {
            return text.append("还没有老师电脑的地址。\n请点击“扫码连接”扫描老师屏幕上的二维码，")
                    .append("或长按首页标题进入老师设置，填写电脑地址和 6 位配对码。").toString();
        }
        // Relay addresses are named as such. Only other addresses are sorted into private or other
        // by host.
        boolean relay = RelayEndpoint.internet(address);
        String host = "";
        // A malformed address leaves host empty rather than failing the report.
        try { host = new URI(address).getHost(); } catch (Exception ignored) { }
        text.append("地址：").append(address).append('\n');
        text.append("类型：").append(relay ? "互联网备用通道" : LanDiscovery.privateIp(host)
                ? "局域网地址" : "其他地址（不是局域网地址）").append('\n');
        text.append("本机网络：").append(LanConnection.localNetwork(context) != null
                ? "已连接 Wi-Fi 或有线网络" : "未发现 Wi-Fi 或有线网络").append('\n');
        text.append("应连接的老师编号：").append(server == null || server.isEmpty() ? "未记录" : server)
                .append("\n请与老师电脑屏幕上显示的编号核对。\n");
        try {
            HttpURLConnection connection = LanConnection.open(address + "/api/poll");
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply shows as its own status.
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                // Any status means the computer answered. A 401 is read as the service running and
                // wanting the pairing code.
                text.append("服务检测：老师电脑已响应（HTTP ").append(status).append("）")
                        .append(status == 401 ? "，需要配对码，服务运行正常。" : "。");
            } finally { connection.disconnect(); }
        } catch (Exception error) {
            text.append("服务检测：未连上").append(failure(error, address));
        }
        return text.toString();
    }

    static void show(Activity activity, String address, String server) {
        TextView body = new TextView(activity);
        body.setTextSize(15);
        body.setTextColor(Color.rgb(24, 62, 53));
        body.setTextIsSelectable(true);
        // 18 dp in pixels, for example 36 at density 2.
        int padding = Math.round(18 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding, padding, padding);
        body.setText("正在检测连接…");
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(body);
        // A one-element array lets both lambdas share the report. It stays null until the report
        // arrives, so copying before then does nothing.
        String[] result = new String[1];
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("连接诊断").setView(scrollView)
                .setPositiveButton("复制报告", null).setNegativeButton("关闭", null).show();
        // The listener is set after show() and not in the builder, so tapping copy does not close
        // the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (result[0] == null) return;
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("课堂收件箱连接诊断", result[0]));
            Toast.makeText(activity, "诊断报告已复制", Toast.LENGTH_LONG).show();
        });
        // Runs off the UI thread because report makes a network request that can wait up to 5 s to
        // connect and 5 s to read.
        new Thread(() -> {
            String report = report(activity.getApplicationContext(), address, server);
            activity.runOnUiThread(() -> {
                // The result is dropped if the activity is going away or the dialog was closed.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                result[0] = report;
                body.setText(report);
            });
        }, "connection-diagnostics").start();
    }
}
