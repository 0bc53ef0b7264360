/*
 * Robolectric tests that drive the app's screens through Host against a TeacherService and check
 * two things: what the service records, and what the app stores in the "verify" preferences. Most
 * tests seed the address and code before starting a Host, so the app connects on its own start.
 * They then wait on the service's acks, counted by saved(), as the sign that files arrived. The
 * cases are manual pairing, saving and opening files of three kinds, a failed download followed by
 * a retry, staging an APK for the installer, and receiving into a chosen folder. Host.closeAll and
 * teacher.stop run after every test.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class ReceivingTest {
    private TeacherService teacher;
    /**
     * These are the same preferences the tests assert against after the app has acted, so seeding
     * and checking both go through this one file.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    /**
     * Each test gets a new service at a fixed address; a test that needs a reachable local address
     * starts its own and stops it in a finally block.
     */
    @Before public void teacher() throws Exception { teacher = TeacherService.running("10.77.0.1"); }
    @After public void stop() { Host.closeAll(); teacher.stop(); }

    private Host connected() {
        // commit() writes synchronously, so address and code are already stored when the host
        // starts and the app can connect without any setup screen.
        prefs.edit().putString("address", teacher.address()).putString("code", teacher.code).commit();
        return new Host().start();
    }

    /**
     * optString gives an empty string for a missing status, so such acks are not counted; failed
     * acks are excluded too, which is why the retry test first waits on acks.size() instead.
     */
    private long saved() { return teacher.acks.stream().filter(ack -> "saved".equals(ack.optString("status"))).count(); }


    /**
     * Reads a content or file Uri completely through the application's ContentResolver, so stored
     * bytes can be compared with the bytes the teacher sent.
     */
    private static byte[] read(Uri uri) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    @Test public void manualConnectionTradesTheCodeForACredential() throws Exception {
        // A separate service on the loopback address makes the hand-typed address reachable, and
        // the host starts with empty settings.
        TeacherService local = TeacherService.running("127.0.0.1");
        try {
            Host host = new Host().start();
            // A long press on the inbox title opens setup; the other tests reach setup the same
            // way.
            host.hold("课堂收件箱");
            host.type("平板名称", "01号平板");
            // Port 99999 is above 65535, so the first attempt must be refused by the port-range
            // message within one second.
            host.type("电脑 IP 或服务地址", "127.0.0.1:99999");
            host.type("6 位配对码", "123456");
            host.tap("验证连接并保存设置");
            assertTrue(host.waitForText("端口应为 1 至 65535。", 1));
            host.type("电脑 IP 或服务地址", local.address().substring(7));
            host.type("6 位配对码", "654321");
            host.tap("验证连接并保存设置");
            assertTrue(host.waitForText("配对码不匹配", 10));
            // A wrong code must leave the stored address empty, so nothing is saved on a failed
            // check.
            assertEquals("", prefs.getString("address", ""));
            host.type("6 位配对码", "123456");
            host.tap("验证连接并保存设置");
            assertTrue(host.waitForText("连接成功，设置已保存", 10));
            assertEquals(local.address(), prefs.getString("address", ""));
            // After success the six-digit code has been replaced by a 64-character lowercase hex
            // credential, and the service's id is kept as trustedServer.
            assertTrue(prefs.getString("code", "").matches("[0-9a-f]{64}"));
            assertEquals(local.serverId, prefs.getString("trustedServer", ""));
            host.tap("完成设置，返回学生页");
            assertTrue(host.waitForText("● 已连接 · 老师", 10));
        } finally {
            local.stop();
        }
    }

    @Test public void receivesSavesAcknowledgesAndOpensFiles() throws Exception {
        byte[] html = "<h1>第一课</h1>".getBytes(StandardCharsets.UTF_8);
        teacher.send("lesson.html", html);
        teacher.send("notes.pdf", "%PDF-1.4 notes".getBytes(StandardCharsets.UTF_8));
        teacher.send("app.apk", "PK apk".getBytes(StandardCharsets.UTF_8));
        Host host = connected();
        // All three files are queued before the host starts, so they are fetched on the first
        // connection.
        host.until(() -> saved() == 3, 30);
        JSONArray history = new JSONArray(prefs.getString("history", "[]"));
        assertEquals(3, history.length());
        // History lists the newest entry first, so lesson.html, sent first of three, is at index
        // 2.
        JSONObject lesson = history.getJSONObject(2);
        assertTrue(lesson.getString("path").startsWith("Download/局域网接收/lesson-"));
        assertArrayEquals(html, read(Uri.parse(lesson.getString("uri"))));
        // The stored path is relative to external storage, so it is joined to that root to find
        // the real file.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), lesson.getString("path")).isFile());

        assertTrue(host.waitForText("notes.pdf\n已保存 · 选择应用打开", 5));
        assertTrue(host.screenTexts().contains("app.apk\n已保存，请老师安装"));
        host.tap("lesson.html\n打开学习");
        assertTrue(host.top() instanceof HtmlViewerActivity);
        assertEquals(lesson.getString("uri"), host.top().getIntent().getStringExtra("uri"));
        host.top().finish();
        host.settle();
        host.tap("notes.pdf\n已保存 · 选择应用打开");
        // The last recorded external intent is a chooser wrapping the view intent in EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant, the app picked in the chooser could not open the content Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        host.back();
        // Tapping the APK entry must send no new external intent and must leave MainActivity on
        // top.
        int opened = host.external.size();
        host.tap("app.apk\n已保存，请老师安装");
        assertEquals(opened, host.external.size());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test public void aDamagedFileFailsAndANewAttemptIsReceived() throws Exception {
        // Only the first transfer is damaged; after a failed ack, the help prompt and a failed
        // entry, a retry of the same task must be saved as attempt 2.
        teacher.damageNextDownload = true;
        TeacherService.Task task = teacher.send("lesson.html", "<p>课</p>".getBytes(StandardCharsets.UTF_8));
        Host host = connected();
        // saved() stays 0 after a failure, so this waits for any ack instead.
        host.until(() -> teacher.acks.size() == 1, 30);
        assertEquals("failed", teacher.acks.get(0).getString("status"));
        assertTrue(host.waitForText("请老师帮忙", 5));
        assertTrue(host.screenTexts().contains("lesson.html\n接收失败，请老师重试"));
        teacher.retry(task);
        host.until(() -> saved() == 1, 30);
        assertEquals(2, teacher.acks.get(1).getInt("attempt"));
    }

    @Test public void receivedPackageIsStagedForTheInstaller() throws Exception {
        byte[] apk = "PK package bytes".getBytes(StandardCharsets.UTF_8);
        teacher.send("tool.apk", apk);
        Host host = connected();
        host.until(() -> saved() == 1, 30);
        host.hold("课堂收件箱");
        host.tap("管理收到的安装包（老师使用）");
        assertTrue(host.screenTexts().contains("tool.apk"));
        host.tap("安装此 APK");
        host.until(() -> !host.external.isEmpty(), 30);
        Intent installer = host.external.get(0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The install intent must point into the app's own content authority under /install/ and
        // serve exactly the sent bytes.
        assertTrue(installer.getData().toString().startsWith("content://cn.valtafen.verify.files/install/"));
        assertArrayEquals(apk, read(installer.getData()));
    }

    @Test public void aGrantedFolderReceivesFilesUntilTheDownloadFolderIsRestored() throws Exception {
        Host host = new Host().start();
        host.hold("课堂收件箱");
        host.tap("选择接收文件夹（可选）");
        // The first external intent must be the tree-picking request; pick answers it with a
        // folder named 课堂.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, host.external.get(0).getAction());
        host.pick("课堂");
        assertTrue(host.waitForText("已记住所选文件夹", 1));
        host.tap("完成设置，返回学生页");
        // Settings are written only after the folder is chosen, and 重新连接 then makes the app
        // connect with them.
        prefs.edit().putString("address", teacher.address()).putString("code", teacher.code).commit();
        teacher.send("a.pdf", "%PDF-1.4 A".getBytes(StandardCharsets.UTF_8));
        host.tap("重新连接");
        host.until(() -> saved() == 1, 30);
        // The granted tree matches a folder of that name in external storage, which must hold
        // exactly the one sent file.
        File[] chosen = new File(android.os.Environment.getExternalStorageDirectory(), "课堂").listFiles();
        assertEquals(1, chosen.length);
        assertEquals("%PDF-1.4 A", new String(Files.readAllBytes(chosen[0].toPath()), StandardCharsets.UTF_8));
        assertTrue(host.waitForText("a.pdf\n已保存 · 选择应用打开", 5));
        host.tap("a.pdf\n已保存 · 选择应用打开");
        Intent view = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        host.back();
        host.hold("课堂收件箱");
        host.tap("恢复公共下载文件夹");
        // b.html is queued before setup is left, so it arrives after the download folder is
        // restored.
        teacher.send("b.html", "<p>B</p>".getBytes(StandardCharsets.UTF_8));
        host.tap("完成设置，返回学生页");
        host.until(() -> saved() == 2, 30);
        // Index 0 is the newest entry, b.html, which is stored under Download/局域网接收 again.
        assertTrue(new JSONArray(prefs.getString("history", "[]")).getJSONObject(0).getString("path")
                .startsWith("Download/局域网接收/b-"));
    }
}
