/*
 * Checks three things: the home screen with no saved connection, the crash recording that
 * ClassroomApplication installs in onCreate, and the read-only device control check reached from
 * the settings screen. The crash test sets its own default uncaught-exception handler before
 * calling onCreate. It then checks that a crash still reaches that earlier handler and is also
 * written to the verify preferences and to diagnostics.txt in the files directory.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @After public void close() { Host.closeAll(); }

    @Test public void homeShowsTitleStatusAndButtons() {
        List<String> shown = new Host().start().screenTexts();
        assertTrue(shown.contains("课堂收件箱"));
        // With no connection saved, the status line asks for the teacher's help instead of naming
        // a class.
        assertTrue(shown.contains("未设置连接 · 请老师帮助"));
        assertTrue(shown.contains("扫码连接"));
        assertTrue(shown.contains("连接诊断"));
        assertTrue(shown.contains("请老师帮忙设置"));
    }

    @Test public void uncaughtExceptionIsRecordedAndPreviousHandlerStillRuns() throws Exception {
        Throwable[] seen = new Throwable[1];
        // Installed before onCreate so the application's handler wraps it, and seen captures
        // whatever is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen[0] = error);
        ClassroomApplication application = (ClassroomApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        IllegalStateException crash = new IllegalStateException("boom");
        // The handler is called directly on the test thread rather than through a real throw, so
        // the test keeps running after the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, seen[0]);
        String recorded = application.getSharedPreferences("verify", Context.MODE_PRIVATE)
                .getString("diagnostic/javaCrash", "");
        assertTrue(recorded.startsWith("java.lang.IllegalStateException\n"));
        // The stored record starts with the exception class name on its own line and contains a
        // stack trace that includes this test method.
        assertTrue(recorded.contains("HomeScreenTest.uncaughtExceptionIsRecordedAndPreviousHandlerStillRuns"));
        assertTrue(new String(Files.readAllBytes(new File(application.getFilesDir(), "diagnostics.txt").toPath()))
                .contains("UNCAUGHT IllegalStateException"));
    }

    @Test public void deviceControlCheckShowsItsReportAndCopiesIt() {
        Host host = new Host().start();
        host.hold("课堂收件箱");
        host.tap("设备管控能力检测（只读）");
        assertTrue(host.waitForText("【检测结论】", 5));
        host.tap("复制报告");
        ClipboardManager clipboard = (ClipboardManager) host.application.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("--- 结构化信息 ---"));
        // The copied report carries a structured section whose JSON marks the check as read-only.
        assertTrue(copied.contains("\"readOnly\":true"));
        assertEquals("检测报告已复制，可粘贴发送给老师", ShadowToast.getTextOfLatestToast());
    }
}
