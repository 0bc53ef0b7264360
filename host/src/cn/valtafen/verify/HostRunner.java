// Runs the app as its users do, under Robolectric as the host: starts the teacher service stand-in
// and the relay stand-in that relays for it (relay.example, port 443) inside the private network
// namespace, launches MainActivity and follows a plain command file
// (README, "Start"). With no command file it shows the home screen and writes a screenshot.
// Screenshots need -Drobolectric.graphicsMode=NATIVE; screen sharing needs the default LEGACY mode,
// where Robolectric's image reader is the one the host feeds (HostScreen).
package cn.valtafen.verify;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import relayservice.Relay;
import teacherservice.TeacherService;

/**
 * The single test method below is the whole run; the qualifiers give the app an 800 by 1280 dp
 * screen, which sets the size of its layouts and screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class HostRunner {
    @Test public void run() throws Exception {
        TeacherService teacher = new TeacherService("三年级二班", "10.77.0.1", "123456");
        // The port actually in use is never assumed here; port() reads it back from address()
        // whenever a command needs it.
        teacher.listen(0);
        teacher.discover(43128);
        Relay relay = new Relay("10.77.0.1");
        relay.connect(teacher);
        System.out.println("老师电脑服务（替身）：" + teacher.address() + " 配对码 " + teacher.code
                + " 老师编号 " + teacher.serverId + " 互联网备用地址 " + teacher.relay);
        // The app is already on its home screen before the first command runs, so every command
        // acts on a shown activity.
        Host host = new Host().start();
        String file = System.getProperty("commands", "");
        // With no commands property, two built-in commands run instead: print the screen, then
        // save it to target/home.png.
        List<String> commands = file.isEmpty() ? List.of("screen", "shot target/home.png")
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        try {
            for (String line : commands) {
                line = line.trim().replace("${code}", teacher.code).replace("${relay}", teacher.relay);
                if (line.contains("${address}")) line = line.replace("${address}", teacher.address().substring("http://".length()));
                // Trimming comes first, so blank lines and indented "#" lines are skipped too.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                run(host, teacher, line);
            }
        } finally {
            Host.closeAll();
            teacher.stop();
            relay.stop();
        }
    }

    private static void run(Host host, TeacherService teacher, String line) throws Exception {
        // Only the first space splits the line, so the argument keeps its own spaces; a command
        // with no argument gets "".
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": host.tap(rest); break;
            case "hold": host.hold(rest); break;
            case "type": {
                // The last space separates label from value. "type Class code 42" types "42" into
                // the field labelled "Class code". A value therefore cannot contain spaces, and a
                // line with no space in its argument throws StringIndexOutOfBoundsException.
                int split = rest.lastIndexOf(' ');
                host.type(rest.substring(0, split), rest.substring(split + 1));
                break;
            }
            case "back": host.back(); break;
            case "wait": host.waitFor(Double.parseDouble(rest)); break;
            case "screen": System.out.print(host.screen()); break;
            case "shot": host.shot(rest); System.out.println("截图：" + rest); break;
            // "qr", "qr auto" and "qr relay" show the teacher's own code in its three forms; any
            // other text is encoded as given.
            case "camera": host.camera(rest.equals("qr") ? teacher.qr(false) : rest.equals("qr auto") ? teacher.qr(true)
                    : rest.equals("qr relay") ? teacher.qr(false, teacher.relay) : rest); break;
            case "capture": host.capture(rest.equals("allow")); break;
            case "pick": host.pick(rest.equals("cancel") ? null : rest); break;
            case "wifi": host.wifi(); break;
            case "teacher": teacher(teacher, rest); break;
            default: throw new IllegalArgumentException("未知命令：" + line);
        }
    }

    /**
     * Each file the teacher sent, under its file name, so a later "teacher retry <name>" can find
     * its task. A second send of the same name replaces the first, and an unknown name hands null
     * to retry. The map is static, so it outlives a single run in the same JVM.
     */
    private static final java.util.Map<String, TeacherService.Task> sent = new java.util.HashMap<>();

    /** The port the teacher's computer answers on now. */
    private static int port(TeacherService teacher) {
        return Integer.parseInt(teacher.address().replaceAll(".*:", ""));
    }

    /** What the teacher does at the computer. */
    private static void teacher(TeacherService teacher, String action) throws Exception {
        String[] parts = action.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "send": {
                // Only the file name is kept as the name the app sees, not the path the command
                // gave.
                String name = Paths.get(rest).getFileName().toString();
                sent.put(name, teacher.send(name, Files.readAllBytes(Paths.get(rest))));
                System.out.println("老师发送：" + name);
                break;
            }
            case "round": teacher.newBatch(); System.out.println("老师开始新一轮课堂内容"); break;
            case "rounds": teacher.rounds = rest.equals("on"); break;
            case "damage": teacher.damageNextDownload = true; break;
            case "retry": teacher.retry(sent.get(rest)); break;
            case "receipts": {
                teacher.acks.forEach(ack -> System.out.println("回执：" + ack));
                if (teacher.lastControlAck != null) System.out.println("远程任务回执：" + teacher.lastControlAck);
                break;
            }
            case "qr": System.out.println("二维码：" + teacher.qr(rest.equals("auto"))); break;
            case "pin": teacher.setPin(rest); break;
            case "diagnostic": teacher.requestDiagnostic = true; break;
            case "offer": teacher.offer(Files.readAllBytes(Paths.get(System.getProperty("update.apk"))), 67, "1.4.3"); break;
            case "job": System.out.println("远程更新任务：" + teacher.startJob(rest)); break;
            case "allow": teacher.downloadAllowed = rest.equals("on"); break;
            case "invite": System.out.println("投屏邀请：" + teacher.inviteCast()); break;
            case "still": teacher.requestStill(); break;
            case "casts": System.out.println("投屏：检查 " + teacher.castChecks.size() + " 次，画面 "
                    + (teacher.lastFrame == null ? 0 : teacher.lastFrame.length) + " 字节，原图 "
                    + (teacher.lastStill == null ? 0 : teacher.lastStill.length) + " 字节，已结束 " + teacher.castStopped); break;
            case "listen": System.out.println("老师电脑在端口 " + teacher.listen(0) + " 应答"); break;
            // The port is read before close, so the message names the port that stopped answering.
            case "close": {
                int port = port(teacher);
                teacher.close(port);
                System.out.println("老师电脑不再在端口 " + port + " 应答");
                break;
            }
            case "move": {
                // The old port is captured before the new listen. Closing it only afterwards means
                // the teacher keeps answering somewhere throughout the move.
                int old = port(teacher);
                teacher.listen(0);
                teacher.close(old);
                System.out.println("老师电脑换到：" + teacher.address());
                break;
            }
            // An unknown action stops the run, and the finally block in run() still closes
            // everything.
            default: throw new IllegalArgumentException("未知的老师操作：" + action);
        }
    }
}
