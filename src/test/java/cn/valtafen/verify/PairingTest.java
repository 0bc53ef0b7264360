/*
 * Covers joining a classroom and keeping the connection: scanning bad, expired and valid QR codes,
 * a denied camera, a screen rebuilt mid-join, switching between saved automatic routes, LAN
 * rediscovery after the teacher moves port, and immediate polls on reconnect or a Wi-Fi change.
 * Each test starts its own TeacherService, calls RecoveryClient.networkChanged(), and reads
 * results from the verify preferences. A successful pairing stores address, a 64-hex-digit code
 * and trustedServer there.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private TeacherService teacher;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    @Before public void teacher() throws Exception {
        teacher = TeacherService.running("10.77.0.1");
        RecoveryClient.networkChanged();
    }
    @After public void stop() { Host.closeAll(); teacher.stop(); }

    /**
     * Taps the scan button, requires the scanner activity to be on top, and feeds the QR text to
     * the Host's camera.
     */
    private Host scan(Host host, String qr) throws Exception {
        host.tap("扫码连接");
        assertTrue(host.top() instanceof ScanActivity);
        host.camera(qr);
        return host;
    }

    /**
     * Rewrites one field of a join link. It decodes the URL-safe Base64 JSON after the data=
     * prefix, sets key to value, and re-encodes without line wraps so the link stays a single
     * token. For example, withData(qr, "v", 2) gives the same code but with version 2.
     */
    private static String withData(String qr, String key, Object value) throws Exception {
        String prefix = "classroom-inbox://join?data=";
        JSONObject data = new JSONObject(new String(Base64.decode(qr.substring(prefix.length()), Base64.URL_SAFE),
                StandardCharsets.UTF_8)).put(key, value);
        return prefix + Base64.encodeToString(data.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }


    @Test public void scanningTheTeachersCodePairsAndBadCodesSaveNothing() throws Exception {
        Host host = new Host().start();
        // Three failures in order: an unsupported version, a 64-character secret that does not
        // match the teacher, and an expired code. null marks the last case because that code must
        // be fetched fresh and its tickets expired just before scanning.
        String[] bad = {withData(teacher.qr(false), "v", 2), withData(teacher.qr(false), "secret", "ab".repeat(32)), null};
        String[] messages = {"二维码格式不正确或版本不兼容", "老师身份不符", "二维码已过期"};
        for (int index = 0; index < bad.length; index++) {
            String qr = bad[index];
            if (qr == null) { qr = teacher.qr(false); teacher.expireTickets(); }
            scan(host, qr);
            assertTrue(host.screen(), host.waitForText("连接未完成", 10));
            assertTrue(host.screen(), host.screenTexts().toString().contains(messages[index]));
            // Address must stay empty after each failure, so nothing from a rejected code is
            // saved.
            assertEquals("", prefs.getString("address", ""));
            host.tap("返回");
        }
        scan(host, teacher.qr(false));
        assertTrue(host.waitForText("加入这个课堂？", 10));
        host.tap("确认连接");
        assertTrue(host.waitForText("● 已连接 · 三年级二班", 10));
        assertEquals(teacher.address(), prefs.getString("address", ""));
        assertTrue(prefs.getString("code", "").matches("[0-9a-f]{64}"));
        assertEquals(teacher.serverId, prefs.getString("trustedServer", ""));

        host.tap("扫码连接");
        host.tap("无法扫码？手动连接");
        assertTrue(host.screenTexts().contains("老师设置"));
    }

    @Test public void aDeniedCameraIsAskedForOnceAndLeavesTheManualConnection() throws Exception {
        Host host = new Host().start();
        shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA);
        host.tap("扫码连接");
        // Keeps the single permission request so that assertSame later shows no second request was
        // made.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        // The student denies: the scanner comes back without asking again.
        host.permission(false);
        assertTrue(host.screenTexts().contains("相机权限未允许，可以点击下方“手动连接”。"));
        assertSame(asked, shadowOf(host.top()).getLastRequestedPermission());
    }

    @Test public void aScreenRebuiltWhileJoiningEndsThePairingAndScanningOpensAgain() throws Exception {
        Host host = scan(new Host().start(), teacher.qr(false));
        assertTrue(host.waitForText("加入这个课堂？", 10));
        host.view("确认连接").performClick();
        // Idling the main looper runs the click's queued work before the new intent rebuilds the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is rebuilt by a new intent while the join runs: the pairing still ends.
        ((MainActivity) host.top()).onNewIntent(new Intent(host.application, MainActivity.class));
        host.until(() -> !host.screenTexts().contains("正在保存课堂连接…"), 10);
        // The join may end either way, and a failure page is left so that scanning can be opened
        // again.
        if (host.screenTexts().contains("连接未完成")) host.tap("返回");
        host.tap("扫码连接");
        assertTrue(host.top() instanceof ScanActivity);
    }

    @Test public void automaticRoutesSwitchOnlyToARouteThatPassesTheCheck() throws Exception {
        int first = Integer.parseInt(teacher.address().replaceAll(".*:", ""));
        // The same service listens on a second port, and qr(true) then yields two automatic
        // routes, as the length check confirms.
        int second = teacher.listen(0);
        Host host = scan(new Host().start(), teacher.qr(true));
        assertTrue(host.waitForText("加入这个课堂？", 10));
        host.tap("确认连接");
        assertTrue(host.waitForText("● 已连接 · 三年级二班", 10));
        JSONArray routes = new JSONArray(prefs.getString("autoRoutes", "[]"));
        assertEquals(2, routes.length());
        assertEquals(teacher.serverId, prefs.getString("autoRoutesServer", ""));
        String saved = prefs.getString("address", "");
        // current is the route the app saved, and other is the remaining one of the two.
        int current = Integer.parseInt(saved.replaceAll(".*:", "")), other = current == first ? second : first;

        host.hold("课堂收件箱");
        teacher.close(other);
        // An impostor with a different class name takes the other port while the real service
        // closes the current one, so the only reachable route fails the identity check.
        TeacherService impostor = new TeacherService("冒充的课堂", "10.77.0.1", "123456");
        impostor.listen(other);
        teacher.close(current);
        host.tap("完成设置，返回学生页");
        host.waitFor(8);
        // After 8 seconds the saved address must be unchanged, meaning the app did not move to the
        // impostor's route.
        assertEquals(saved, prefs.getString("address", ""));

        impostor.stop();
        teacher.listen(other);
        String moved = "http://10.77.0.1:" + other;
        // Reconnect is tapped up to five times, 6 seconds apart, until the address moves to the
        // genuine service's other port.
        for (int attempt = 0; attempt < 5 && !moved.equals(prefs.getString("address", "")); attempt++) {
            host.tap("重新连接");
            host.waitFor(6);
        }
        assertEquals(moved, prefs.getString("address", ""));
        assertTrue(host.waitForText("● 已连接 · 三年级二班", 10));
    }

    @Test public void lanRecoveryFindsTheTeacherOnItsNewPort() throws Exception {
        // Seeds only an address and the service's code, with no trustedServer, and waits for a
        // discovery port to be stored before the teacher moves.
        prefs.edit().putString("address", teacher.address()).putString("code", teacher.code).commit();
        Host host = new Host().start();
        host.until(() -> prefs.getInt("discoveryPort", 0) > 0, 10);
        assertTrue(prefs.getString("code", "").matches("[0-9a-f]{64}"));
        int old = Integer.parseInt(teacher.address().replaceAll(".*:", ""));
        int moved = teacher.listen(0);
        teacher.close(old);
        // Allows up to 30 seconds for discovery to find the new port after the old one closes.
        host.until(() -> prefs.getString("address", "").equals("http://10.77.0.1:" + moved), 30);
        assertTrue(host.waitForText("● 已连接 · 老师", 10));
    }

    @Test public void reconnectAndAWifiChangeEachPollAtOnce() throws Exception {
        prefs.edit().putString("address", teacher.address()).putString("code", teacher.code).commit();
        Host host = new Host().start();
        assertTrue(host.waitForText("● 已连接 · 老师", 10));
        // Half a second lets startup polling settle, so the count taken next reflects only the
        // tap.
        host.waitFor(0.5);
        int before = teacher.polls;
        host.tap("重新连接");
        // Each trigger must cause a new poll within one second.
        host.until(() -> teacher.polls > before, 1);
        host.waitFor(0.5);
        int wifi = teacher.polls;
        host.wifi();
        host.until(() -> teacher.polls > wifi, 1);
    }
}
