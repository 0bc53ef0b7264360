/*
 * Robolectric tests of screen sharing, against the teacher fake and the prefs inherited from
 * PairedTest. capture waits for the app to ask for screen capture, then answers the dialog.
 * changeOnce draws one frame through HostScreen and waits up to about 5 s until the teacher has
 * one. One test shares from the student's button and the other from a teacher invite. Both end the
 * cast and wait for the teacher to see it stop.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastTest extends PairedTest {


    private void capture(Host host, int count, boolean allow) {
        // count is cumulative over the test. In the invite test, the second answer waits for 2
        // entries because the declined request was the first.
        host.until(() -> host.external.size() >= count, 5);
        host.capture(allow);
    }

    /** The screen changes once, then stays as it is: the teacher gets a frame of it within 5 s. */
    private void changeOnce() throws InterruptedException {
        // Cleared so only a frame sent after this change satisfies the wait.
        teacher.lastFrame = null;
        HostScreen.frame();
        // Up to 50 rounds of 100 ms real time and 100 ms of main-looper time, about 5 s in all.
        for (int step = 0; step < 50 && teacher.lastFrame == null; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(teacher.lastFrame);
    }

    @Test public void aStudentShareSendsChecksFramesAndStillsUntilStopped() throws Exception {
        Host host = new Host().start();
        host.tap("屏幕共享");
        assertTrue(host.top() instanceof CastActivity);
        host.tap("开始共享屏幕");
        capture(host, 1, true);
        assertTrue(CastService.running);
        host.until(() -> teacher.lastFrame != null, 5);
        host.until(() -> teacher.castChecks.stream().anyMatch(check -> check.optString("encoder").contains("编码器")), 6);
        // At 2 fps, a change that comes inside the interval after a sent frame is sent when it ends.
        teacher.fps = 2;
        host.waitFor(0.3);
        changeOnce();
        changeOnce();
        teacher.requestStill();
        host.until(() -> teacher.lastStill != null, 8);
        // The still's id must be exactly 16 lowercase hex characters.
        assertTrue(teacher.lastStillId.matches("[0-9a-f]{16}"));
        host.tap("结束投屏");
        assertFalse(CastService.running);
        host.until(() -> teacher.castStopped, 3);

        // A relay address must make the share button refuse with the internet-connection message
        // and not start capture.
        prefs.edit().putString("address", "https://relay.example/r/" + "0".repeat(32)).commit();
        host.tap("开始共享屏幕");
        assertTrue(host.screenTexts().get(0).startsWith("互联网连接不支持投屏"));
    }

    @Test public void anInviteIsAcceptedOrDeclinedAndTheBadgeEndsIt() throws Exception {
        Host host = new Host().start();
        teacher.inviteCast();
        capture(host, 1, false);
        host.until(() -> "declined".equals(teacher.castState()), 5);

        teacher.inviteCast();
        capture(host, 2, true);
        host.until(() -> CastService.running, 5);
        assertEquals("authorizing", teacher.castState());
        assertTrue(host.waitForText("正在投屏 · 结束", 2));
        host.until(() -> teacher.lastFrame != null, 5);
        // Tapping the running badge ends the cast, just as "结束投屏" does in the first test.
        host.tap("正在投屏 · 结束");
        assertFalse(CastService.running);
        host.until(() -> teacher.castStopped, 3);
    }
}
