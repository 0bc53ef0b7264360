/*
 * Drives a paired tablet through features controlled by the teacher. These are a PIN-gated teacher
 * tools menu that copies and exports diagnostics, diagnostic snapshots requested by the
 * TeacherService, and self-update, whether started by the student or queued as a remote job. Each
 * test relies on PairedTest for a running service and stored credentials, starts a Host, and
 * observes outcomes through screen text, toasts, outgoing intents in host.external, the verify
 * preferences, and fields the service records such as lastControlAck and lastDiagnostic.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlTest extends PairedTest {


    /**
     * Opens teacher tools and submits a PIN, then pauses half a second so the verification result
     * settles before the caller's next tap.
     */
    private void pin(Host host, String value) {
        host.tap("老师工具");
        host.type("老师 PIN", value);
        host.tap("验证");
        host.waitFor(0.5);
    }

    /**
     * The update package bytes come from the file named by the update.apk system property, so that
     * property must be set when these tests run.
     */
    private byte[] update() throws Exception { return Files.readAllBytes(Paths.get(System.getProperty("update.apk"))); }

    @Test public void theTeachersPinOpensDiagnosticsAndWrongOnesLock() throws Exception {
        teacher.setPin("2468");
        Host host = new Host().start();
        // The PIN is set on the service side, so waiting until teacher/pin is non-empty ensures
        // the app has fetched it before a PIN is typed.
        host.until(() -> !prefs.getString("teacher/pin", "").isEmpty(), 5);
        pin(host, "2468");
        assertTrue(host.waitForText("课堂收件箱诊断", 2));
        host.tap("复制");
        ClipboardManager clipboard = (ClipboardManager) host.application.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("\"speechModel\":\"matcha-zh-en-v1\""));
        // The PIN is verified again before exporting instead of relying on the earlier
        // verification.
        pin(host, "2468");
        host.tap("导出");
        // Export produces a wrapper intent whose EXTRA_INTENT holds the actual send intent, and
        // that intent carries the file URI in EXTRA_STREAM.
        Intent send = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri exported = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://cn.valtafen.verify.files/emergency/diagnostic.txt", exported.toString());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        host.application.getContentResolver().openInputStream(exported).transferTo(text);
        assertTrue(text.toString("UTF-8").contains("\"app\":\"1.4.2-auto-connect-preview.1 (66)\""));
        // After five wrong PINs in a row, opening teacher tools only shows the toast asking to
        // wait 5 minutes.
        for (int attempt = 0; attempt < 5; attempt++) pin(host, "1111");
        host.tap("老师工具");
        assertEquals("尝试次数过多，请 5 分钟后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aDiagnosticRequestIsAnsweredWithTheSnapshot() throws Exception {
        Host host = new Host().start();
        // Waits for the first contact, either an acknowledgement or a poll, before raising the
        // request flag, so the request is seen on a later exchange.
        host.until(() -> teacher.lastControlAck != null || teacher.polls > 0, 5);
        teacher.requestDiagnostic = true;
        host.until(() -> teacher.lastDiagnostic != null, 8);
        assertEquals("1.4.2-auto-connect-preview.1 (66)", teacher.lastDiagnostic.getString("app"));
        // The flag is false again once the snapshot has arrived, so the request is answered only
        // once.
        assertFalse(teacher.requestDiagnostic);
    }

    @Test public void selfUpdateChecksPromptsOnceVerifiesAndInstalls() throws Exception {
        // Offers version 1.4.3 with version code 67, one above the 66 shown in the app's version
        // string.
        teacher.offer(update(), 67, "1.4.3");
        Host host = new Host().start();
        assertTrue(host.waitForText("课堂收件箱有新版本 1.4.3", 10));
        // After dismissing the prompt with "later", a manual check reports the update only as a
        // toast, and the prompt text must not come back.
        host.tap("稍后");
        host.tap("检查更新");
        host.until(() -> "发现新版 1.4.3，可点击立即更新。".equals(ShadowToast.getTextOfLatestToast()), 5);
        assertFalse(host.screenTexts().contains("课堂收件箱有新版本 1.4.3"));

        // Only the next download is damaged, so the first attempt fails verification with the
        // retry hint and the second attempt gets intact bytes.
        teacher.damageNextDownload = true;
        host.hold("课堂收件箱");
        host.tap("立即更新 / 继续安装");
        assertTrue(host.waitForText("更新失败：更新包校验失败，请重试。可在老师设置中重试。", 10));
        host.tap("立即更新 / 继续安装");
        // The silent session asks the student to confirm: the system's confirmation goes to the installer.
        host.until(() -> !host.external.isEmpty(), 10);
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, host.external.get(0).getAction());
        // remote/state holds the install stage, and confirmation means the system's install
        // confirmation is pending.
        assertEquals("confirmation", prefs.getString("remote/state", ""));
        // Back from the installer, continuing the install hands it the verified package.
        host.back();
        host.tap("立即更新 / 继续安装");
        // The second outgoing intent views the package through the app's file provider with the
        // APK MIME type, and its bytes must equal the offered update exactly.
        host.until(() -> host.external.size() == 2, 10);
        Intent install = host.external.get(1);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://cn.valtafen.verify.files/updates/classroom-inbox.apk", install.getData().toString());
        ByteArrayOutputStream handed = new ByteArrayOutputStream();
        host.application.getContentResolver().openInputStream(install.getData()).transferTo(handed);
        assertArrayEquals(update(), handed.toByteArray());
    }

    @Test public void aRemoteJobWaitsForPermissionThenDownloadsAndReports() throws Exception {
        teacher.offer(update(), 67, "1.4.3");
        // While downloads are blocked the job can only be queued, and the acknowledgement reports
        // that state together with the job id returned by startJob.
        teacher.downloadAllowed = false;
        String job = teacher.startJob("idle");
        Host host = new Host().start();
        host.waitFor(0.5);
        // The update prompt may or may not be showing after half a second, so it is dismissed only
        // when present.
        if (host.screenTexts().contains("稍后")) host.tap("稍后");
        host.until(() -> teacher.lastControlAck != null && "queued".equals(teacher.lastControlAck.optString("state")), 10);
        assertEquals(job, teacher.lastControlAck.getString("task"));
        teacher.downloadAllowed = true;
        host.until(() -> !host.external.isEmpty(), 15);
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, host.external.get(0).getAction());
        // The student leaves the installer: the job is reported from where it ended.
        host.back();
        host.until(() -> "pending_confirmation".equals(teacher.lastControlAck.optString("state")), 10);
        // Although unconfirmed, the job reports progress 100 with state pending_confirmation once
        // the student leaves the installer.
        assertEquals(100, teacher.lastControlAck.getInt("progress"));
    }

    @Test public void anUpdateFromThePromptAfterACancelledJobStillInstalls() throws Exception {
        teacher.offer(update(), 67, "1.4.3");
        teacher.startJob("idle");
        Host host = new Host().start();
        host.until(() -> !host.external.isEmpty(), 15);
        // The job is cancelled while the installer is open, and after going back the stored state
        // must turn to cancelled.
        teacher.endJob("cancelled");
        host.back();
        host.until(() -> "cancelled".equals(prefs.getString("remote/state", "")), 10);
        host.hold("课堂收件箱");
        host.tap("完成设置，返回学生页");
        // Later the student's own update from the prompt installs, and leaves the cancelled job's state.
        host.tap("立即更新");
        host.until(() -> host.external.size() == 2, 10);
        assertEquals("application/vnd.android.package-archive", host.external.get(1).getType());
        // The install started from the prompt leaves remote/state untouched, so it stays
        // cancelled.
        assertEquals("cancelled", prefs.getString("remote/state", ""));
    }

    @Test public void anImmediateJobReturnsTheReaderToTheHomeScreen() throws Exception {
        teacher.offer(update(), 67, "1.4.3");
        // An immediate job interrupts an open lesson: the reader shows a 10-second countdown,
        // returns to MainActivity, and then the installer intent follows.
        teacher.startJob("immediate");
        File lesson = new File(Files.createTempDirectory("lesson").toFile(), "a.html");
        Files.write(lesson.toPath(), "<p>课</p>".getBytes(StandardCharsets.UTF_8));
        Host host = new Host().start(new Intent().setClassName("cn.valtafen.verify", HtmlViewerActivity.class.getName())
                .putExtra("uri", Uri.fromFile(lesson).toString()).putExtra("size", lesson.length()));
        assertTrue(host.waitForText("10 秒后返回首页更新。未提交的网页内容可能丢失。", 5));
        // 10.5 seconds lets the countdown run half a second past its end before the top activity
        // is checked.
        host.waitFor(10.5);
        assertTrue(host.top() instanceof MainActivity);
        host.until(() -> !host.external.isEmpty(), 15);
    }
}
