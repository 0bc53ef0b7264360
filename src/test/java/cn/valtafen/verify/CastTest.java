package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private TeacherService teacher;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    @Before public void paired() throws Exception {
        teacher = TeacherService.running("10.77.0.1");
        prefs.edit().putString("deviceId", "tablet-1").putString("address", teacher.address())
                .putString("code", teacher.pair("tablet-1", false)).putString("trustedServer", teacher.serverId).commit();
    }
    @After public void stop() { teacher.stop(); }

    private void waitUntil(Host host, java.util.function.BooleanSupplier done, double seconds) {
        for (int step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) host.waitFor(0.1);
        assertTrue(host.screen(), done.getAsBoolean());
    }

    private void capture(Host host, int count, boolean allow) {
        waitUntil(host, () -> host.external.size() >= count, 5);
        host.capture(allow);
    }

    @Test public void aStudentShareSendsChecksFramesAndStillsUntilStopped() throws Exception {
        Host host = new Host().start();
        host.tap("屏幕共享");
        assertTrue(host.top() instanceof CastActivity);
        host.tap("开始共享屏幕");
        capture(host, 1, true);
        assertTrue(CastService.running);
        waitUntil(host, () -> teacher.lastFrame != null, 5);
        waitUntil(host, () -> teacher.castChecks.stream().anyMatch(check -> check.optString("encoder").contains("编码器")), 6);
        teacher.requestStill();
        waitUntil(host, () -> teacher.lastStill != null, 8);
        assertTrue(teacher.lastStillId.matches("[0-9a-f]{16}"));
        host.tap("结束投屏");
        assertFalse(CastService.running);
        waitUntil(host, () -> teacher.castStopped, 3);

        prefs.edit().putString("address", "https://relay.example/r/" + "0".repeat(32)).commit();
        host.tap("开始共享屏幕");
        assertTrue(host.screenTexts().get(0).startsWith("互联网连接不支持投屏"));
    }

    @Test public void anInviteIsAcceptedOrDeclinedAndTheBadgeEndsIt() throws Exception {
        Host host = new Host().start();
        teacher.inviteCast();
        capture(host, 1, false);
        waitUntil(host, () -> "declined".equals(teacher.castState()), 5);

        teacher.inviteCast();
        capture(host, 2, true);
        waitUntil(host, () -> CastService.running, 5);
        assertEquals("authorizing", teacher.castState());
        assertTrue(host.waitForText("正在投屏 · 结束", 2));
        waitUntil(host, () -> teacher.lastFrame != null, 5);
        host.tap("正在投屏 · 结束");
        assertFalse(CastService.running);
        waitUntil(host, () -> teacher.castStopped, 3);
    }
}
