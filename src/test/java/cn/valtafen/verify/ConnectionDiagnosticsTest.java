/*
 * Exercises ConnectionDiagnostics in two ways. show() opens a diagnostics screen over the top
 * activity and probes an address. failure() turns an exception and an address into a hint string.
 * The live test probes a running TeacherService on a LAN-style address, then a port known to be
 * closed, then an empty address, and expects a different message for each case.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teacherservice.TeacherService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDiagnosticsTest {
    @After public void close() { Host.closeAll(); }

    @Test public void reportsAReachableServiceAndARefusal() throws Exception {
        TeacherService teacher = TeacherService.running("10.77.0.1");
        int closed;
        // Binding port 0 and closing the socket straight away leaves a port number with nothing
        // listening on it, so connecting there is refused rather than timing out.
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        try {
            Host host = new Host().start();
            ConnectionDiagnostics.show(host.top(), teacher.address(), teacher.serverId);
            // The expected text counts an HTTP 401 answer as the teacher computer having
            // responded, so any HTTP reply proves it is reachable.
            assertTrue(host.screen(), host.waitForText("老师电脑已响应（HTTP 401）", 10));
            assertTrue(host.screenTexts().toString().contains("类型：局域网地址"));
            assertTrue(host.screenTexts().toString().contains(teacher.serverId));
            // Each probe returns to the previous screen before the next show(), so every report is
            // read from a fresh diagnostics screen.
            host.back();
            ConnectionDiagnostics.show(host.top(), "http://10.77.0.1:" + closed, "");
            assertTrue(host.waitForText("连接被拒绝", 10));
            host.back();
            ConnectionDiagnostics.show(host.top(), "", "");
            assertTrue(host.waitForText("还没有老师电脑的地址", 5));
        } finally {
            teacher.stop();
        }
    }

    @Test public void failureHintsTellTimeoutFromRefusal() {
        String timeout = ConnectionDiagnostics.failure(new SocketTimeoutException(), "http://10.0.0.2:8080");
        String refused = ConnectionDiagnostics.failure(new ConnectException(), "http://10.0.0.2:8080");
        assertTrue(timeout.contains("连接超时（10.0.0.2）"));
        assertTrue(refused.contains("连接被拒绝"));
        assertNotEquals(timeout, refused);
        // A plain Exception carrying the identity-failure message maps to the identity-mismatch
        // hint, so failure() looks at the message and not only at the exception type.
        assertTrue(ConnectionDiagnostics.failure(new Exception("老师身份验证失败，未保存连接。"), "http://10.0.0.2:8080")
                .contains("老师身份不符"));
    }
}
