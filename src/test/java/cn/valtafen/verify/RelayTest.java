/*
 * Robolectric tests of the app reaching the teacher service through Relay, which passes each
 * request to a connected TeacherService. Before each test a service and a relay are started on one
 * address, and connect sets teacher.relay to the relay address. The tests pair by QR code and by
 * hand, receive a small file and a large one, and fall back from the LAN to the relay and back
 * again. They also check which features the app withholds over the relay.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relayservice.Relay;
import teacherservice.TeacherService;

/** The internet backup channel: the app's jobs through the relay stand-in (stubs/relay). */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private TeacherService teacher;
    private Relay relay;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    @Before public void teacher() throws Exception {
        teacher = TeacherService.running("10.77.0.1");
        relay = new Relay("10.77.0.1");
        // connect registers the service under a random id and stores the relay address with that
        // id in teacher.relay, which the tests then use as the expected stored address.
        relay.connect(teacher);
        // The recovery client is told the network changed before each test, before any Host
        // starts.
        RecoveryClient.networkChanged();
    }
    @After public void stop() { Host.closeAll(); teacher.stop(); relay.stop(); }

    private long saved() { return teacher.acks.stream().filter(ack -> "saved".equals(ack.optString("status"))).count(); }

    /**
     * Fills in the address and code and submits; it returns the same host so that a test can go on
     * with it.
     */
    private Host typed(Host host, String address, String code) {
        host.type("电脑 IP 或服务地址", address);
        host.type("6 位配对码", code);
        host.tap("验证连接并保存设置");
        return host;
    }

    @Test public void pairsByQrCodeOrByHandThroughTheRelay() throws Exception {
        Host host = new Host().start();
        host.tap("扫码连接");
        // The QR carries both a LAN address and the relay address, and the app must end up on the
        // relay, as shown by the status line and the stored address.
        host.camera(teacher.qr(false, "http://10.77.0.1:9", teacher.relay));
        assertTrue(host.waitForText("加入这个课堂？", 15));
        host.tap("确认连接");
        assertTrue(host.waitForText("● 已连接 · 互联网备用 · 三年级二班", 10));
        assertEquals(teacher.relay, prefs.getString("address", ""));
        assertTrue(prefs.getString("code", "").matches("[0-9a-f]{64}"));

        host.hold("课堂收件箱");
        // An address with /api after it carries a path, so it must be refused with the
        // no-file-path message before anything is sent.
        typed(host, teacher.relay + "/api", "123456");
        assertTrue(host.waitForText("请输入 IP 或完整服务地址，不包含文件路径。", 1));
        // Relay answers for the legacy host name as well, so a wrong code sent there gets the
        // pairing-code mismatch reply.
        typed(host, teacher.relay.replace("relay.example", "legacy-relay.example"), "654321");
        assertTrue(host.waitForText("配对码不匹配", 10));
        typed(host, teacher.relay, "123456");
        assertTrue(host.waitForText("连接成功，设置已保存", 10));
        assertEquals(teacher.relay, prefs.getString("address", ""));
        host.tap("完成设置，返回学生页");
        assertTrue(host.waitForText("互联网备用 · ● 已连接", 10));
    }

    @Test public void receivesFilesAndALargeOneInSlices() throws Exception {
        // Slightly over 10 MiB from a fixed seed, so the content is the same on every run.
        byte[] large = new byte[10 * 1024 * 1024 + 17];
        new Random(7).nextBytes(large);
        teacher.send("lesson.html", "<h1>课</h1>".getBytes(StandardCharsets.UTF_8));
        teacher.send("video.mp4", large);
        // One busy slice is set, and the later check that it is back at 0 shows the app met it and
        // still finished the file.
        teacher.busySlices = 1;
        prefs.edit().putString("address", teacher.relay).putString("code", teacher.code).commit();
        Host host = new Host().start();
        host.until(() -> saved() == 2, 60);
        assertEquals(0, teacher.busySlices);
        JSONArray history = new JSONArray(prefs.getString("history", "[]"));
        // History index 0 is the newest entry, the video sent second, and its bytes must match the
        // original exactly.
        try (InputStream input = host.application.getContentResolver().openInputStream(
                Uri.parse(history.getJSONObject(0).getString("uri")));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            assertArrayEquals(large, output.toByteArray());
        }
    }

    @Test public void switchesToTheRelayWhenTheLanStopsAndBackOnReconnect() throws Exception {
        Host host = new Host().start();
        host.tap("扫码连接");
        host.camera(teacher.qr(true));
        assertTrue(host.waitForText("加入这个课堂？", 10));
        host.tap("确认连接");
        assertTrue(host.waitForText("● 已连接 · 三年级二班", 10));
        String lan = teacher.address();
        assertEquals(lan, prefs.getString("address", ""));
        // This QR leads to a LAN connection, and pairing stores two automatic routes.
        assertEquals(2, new JSONArray(prefs.getString("autoRoutes", "[]")).length());
        // The pattern removes everything up to the last colon, leaving the port, so the LAN
        // listener is closed and the app must move to the relay.
        teacher.close(Integer.parseInt(lan.replaceAll(".*:", "")));
        host.until(() -> teacher.relay.equals(prefs.getString("address", "")), 40);
        assertTrue(host.waitForText("互联网备用 · ● 已连接", 10));
        // The service listens again on a new port; the app must learn that port into autoRoutes,
        // and after a reconnect return to the LAN there.
        int moved = teacher.listen(0);
        host.until(() -> prefs.getString("autoRoutes", "").contains(":" + moved), 20);
        host.waitFor(5);
        host.tap("重新连接");
        host.until(() -> prefs.getString("address", "").equals("http://10.77.0.1:" + moved), 20);
    }

    @Test public void screenSharingUpdatesControlAndRecoveryStayOnTheLan() throws Exception {
        // A diagnostic request and an update offer are queued, so the test can check that neither
        // is served while the app is on the relay.
        teacher.requestDiagnostic = true;
        teacher.offer(new byte[] {1}, 99, "9.9");
        // The credential is paired for tablet-1 and the relay is the stored address, so the app
        // starts connected through the relay.
        prefs.edit().putString("deviceId", "tablet-1").putString("address", teacher.relay)
                .putString("code", teacher.pair("tablet-1", false)).putString("trustedServer", teacher.serverId).commit();
        Host host = new Host().start();
        assertTrue(host.waitForText("互联网备用 · ● 已连接", 10));
        host.tap("连接诊断");
        assertTrue(host.waitForText("互联网备用通道", 10));
        host.back();
        host.tap("检查更新");
        assertTrue(host.screen().contains("互联网连接不提供安装包更新"));
        host.tap("屏幕共享");
        host.tap("开始共享屏幕");
        assertTrue(host.waitForText("互联网连接不支持投屏", 1));
        host.back();
        // With the service gone from the relay, the app must report the teacher as away and
        // retrying, and lastDiagnostic stays null because nothing was sent.
        relay.disconnect(teacher);
        assertTrue(host.waitForText("老师端暂时未连接，将自动重试", 10));
        assertNull(teacher.lastDiagnostic);
    }
}
