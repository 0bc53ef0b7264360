// Stand-in for the teacher's computer service ("课堂收件箱电脑服务"), which is not in this repository
// and can't be had. It answers what shared/TEACHER-SERVICE.md lists, and nothing else, computing
// every answer from the request and its own state. What the teacher does at the computer (send a
// file, show a QR code, set a PIN, offer an update, invite a screen share) is a plain method here.
package teacherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves device requests over HTTP on one or more ports of a host and over a UDP discovery socket,
 * answering from in-memory state: sent file tasks with per-device saved and failed sets, pairing
 * credentials, QR tickets, a control block (PIN, diagnostic, update job) and screen-share tokens.
 * Each request is parsed, then routed under the object's lock, so it never interleaves with the
 * synchronized teacher methods. Proofs are lowercase-hex HMAC-SHA256, keyed by a ticket secret or
 * by the SHA-256 of the pairing code or of a credential. batchSeq grows on sends, new batches,
 * retries and matching acks; routeStamp grows on each listen or close.
 */
public final class TeacherService {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A file the teacher sent; each device saves it, or fails the current attempt. */
    public static final class Task {
        public final String id = hex(16), name;
        public final byte[] bytes;
        public volatile int attempt = 1;
        public volatile boolean active = true;
        final Set<String> saved = new HashSet<>();
        final Map<String, Integer> failed = new HashMap<>();

        Task(String name, byte[] bytes) { this.name = name; this.bytes = bytes; }
        public String sha256() { return TeacherService.sha256(bytes); }
    }

    private static final class Credential {
        final String device;
        final boolean auto;
        Credential(String device, boolean auto) { this.device = device; this.auto = auto; }
    }

    private static final class Ticket {
        final String secret = hex(32);
        final boolean auto;
        final Set<String> nonces = new HashSet<>();
        long expires = System.currentTimeMillis() + 10 * 60_000L;
        Ticket(boolean auto) { this.auto = auto; }
    }

    public final String serverId = hex(16);
    public final String name;
    public final String host;
    public final String code;
    private final Map<Integer, HttpServer> listeners = new LinkedHashMap<>();
    private final Map<String, Credential> credentials = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    public final List<JSONObject> acks = new ArrayList<>();
    public volatile int polls;
    public volatile String batchId = hex(16);
    private long batchSeq = 1;
    private long routeStamp;
    private DatagramSocket discovery;
    private int discoveryPort;
    /** Answers this many next slice requests with 503, as a busy relay would. */
    public volatile int busySlices;
    /** The address a relay reaches this service at over the internet, once one relays for it. */
    public volatile String relay;
    /** Off: answers as a service that sends single files, without the classroom round (batch). */
    public volatile boolean rounds = true;
    /** Damages the next whole download on its way, as a failing Wi-Fi link might. */
    public volatile boolean damageNextDownload;
    // Teacher control.
    private JSONObject pin;
    public volatile boolean requestDiagnostic;
    public volatile JSONObject lastControlAck, lastDiagnostic;
    public volatile boolean downloadAllowed = true;
    private JSONObject job;
    private byte[] apk;
    private JSONObject apkInfo;
    // Screen sharing.
    private final Map<String, String> castTokens = new HashMap<>();
    private String castInvite = "", castState = "", stillId = "";
    public volatile boolean frozen;
    public volatile int fps = 10;
    public final List<JSONObject> castChecks = new ArrayList<>();
    public volatile byte[] lastFrame, lastStill;
    public volatile String lastStillId = "";
    public volatile boolean castStopped;

    public TeacherService(String name, String host, String code) {
        this.name = name; this.host = host; this.code = code;
    }

    /** A running service on a free port of that host, with the pairing code 123456. */
    public static TeacherService running(String host) throws IOException {
        TeacherService service = new TeacherService("三年级二班", host, "123456");
        service.listen(0);
        service.discover(0);
        return service;
    }

    // ---- The teacher's actions ----

    /** Starts answering on one more port of this host (a port of 0 picks a free one); returns it. */
    public synchronized int listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 32);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int bound = server.getAddress().getPort();
        listeners.put(bound, server);
        routeStamp++;
        return bound;
    }

    /** Stops answering on that port, as when the teacher's computer changes its address. */
    public synchronized void close(int port) {
        HttpServer server = listeners.remove(port);
        if (server != null) server.stop(0);
        routeStamp++;
    }

    /** Answers UDP discovery on this port (0 picks one); returns it. */
    public synchronized int discover(int port) throws IOException {
        discovery = new DatagramSocket(new InetSocketAddress("0.0.0.0", port));
        discoveryPort = discovery.getLocalPort();
        DatagramSocket socket = discovery;
        Thread thread = new Thread(() -> answerDiscovery(socket), "teacher-discovery");
        thread.setDaemon(true);
        thread.start();
        return discoveryPort;
    }

    public synchronized void stop() {
        for (HttpServer server : listeners.values()) server.stop(0);
        listeners.clear();
        if (discovery != null) discovery.close();
    }

    public synchronized String address() {
        return "http://" + host + ":" + listeners.keySet().iterator().next();
    }

    public synchronized Task send(String fileName, byte[] bytes) {
        Task task = new Task(fileName, bytes);
        tasks.add(task);
        batchSeq++;
        return task;
    }

    /** Starts a new round of classroom content: the files sent so far are no longer part of it. */
    public synchronized void newBatch() {
        tasks.clear();
        batchId = hex(16);
        batchSeq++;
    }

    /** Pairs a device directly, as a finished QR pairing would; returns its credential. */
    public synchronized String pair(String device, boolean auto) {
        String credential = hex(32);
        credentials.put(credential, new Credential(device, auto));
        return credential;
    }

    /** Sends a failed file again under a new attempt number. */
    public synchronized void retry(Task task) {
        task.attempt++;
        task.failed.clear();
        batchSeq++;
    }

    /**
     * The QR code the teacher shows, with a new ticket and the given addresses (all its routes if
     * none are given); "auto" pairings also get signed routes.
     */
    public synchronized String qr(boolean auto, String... addresses) throws Exception {
        Ticket ticket = new Ticket(auto);
        String id = hex(16);
        tickets.put(id, ticket);
        JSONObject data = new JSONObject().put("v", 1).put("server", serverId).put("ticket", id)
                .put("secret", ticket.secret).put("name", name)
                .put("addresses", addresses.length == 0 ? routes() : new JSONArray(addresses));
        if (auto) data.put("transport", "auto");
        return "classroom-inbox://join?data="
                + Base64.getUrlEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Lets every ticket shown so far expire. */
    public synchronized void expireTickets() {
        for (Ticket ticket : tickets.values()) ticket.expires = 0;
    }

    public synchronized void setPin(String value) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        int iterations = 10_000;
        byte[] digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(value.toCharArray(), salt, iterations, 256)).getEncoded();
        pin = new JSONObject().put("salt", hex(salt)).put("iterations", iterations).put("digest", hex(digest));
    }

    /** Offers an APK as the app update. */
    public synchronized void offer(byte[] bytes, int versionCode, String versionName) throws Exception {
        apk = bytes;
        apkInfo = new JSONObject().put("package", "cn.valtafen.verify").put("url", "/classroom-inbox.apk")
                .put("sha256", sha256(bytes)).put("size", bytes.length)
                .put("versionCode", versionCode).put("versionName", versionName);
    }

    /** Opens a remote update job for the offered APK ("immediate" or "idle" mode). */
    public synchronized String startJob(String mode) throws Exception {
        job = new JSONObject().put("id", hex(16)).put("state", "open").put("mode", mode)
                .put("offer", new JSONObject(apkInfo.toString()));
        return job.getString("id");
    }

    /** Ends the open job with a terminal state: "success", "cancelled" or "expired". */
    public synchronized void endJob(String state) throws Exception {
        if (job != null) job.put("state", state);
    }

    public synchronized String inviteCast() {
        castInvite = hex(16);
        castState = "invited";
        return castInvite;
    }

    public synchronized void requestStill() { stillId = hex(8); }

    /** The open invite's state: "invited", "authorizing" once accepted, "declined". */
    public synchronized String castState() { return castState; }

    /** Ends the share: the device's next check or frame gets 409. */
    public synchronized void stopCast() { castTokens.clear(); castInvite = ""; castState = ""; }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        reply(exchange, answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                read(exchange.getRequestBody()), exchange.getRequestHeaders()::getFirst));
    }

    /**
     * One request, as it comes in on a LAN port or through the relay: its answer is a status
     * (Integer) or the body of a 200 answer.
     */
    public Object answer(String path, String rawQuery, byte[] body, UnaryOperator<String> header) {
        try {
            Map<String, String> query = query(rawQuery);
            JSONObject json = body.length > 0 && path.startsWith("/api/") && !path.equals("/api/cast/frame")
                    && !path.equals("/api/cast/still") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            synchronized (this) { return route(header, path, query, json, body, header.apply("X-Pair-Code")); }
        } catch (Exception error) {
            return 400;
        }
    }

    private Object route(UnaryOperator<String> header, String path, Map<String, String> query, JSONObject body,
                         byte[] raw, String code) throws Exception {
        boolean pairing = code != null && code.equals(this.code);
        Credential credential = code == null ? null : credentials.get(code);
        boolean known = pairing || credential != null;
        switch (path) {
            case "/api/poll": return known ? poll(body, code, credential) : 401;
            case "/api/download": return known ? download(query) : 401;
            case "/api/ack": return known ? ack(body) : 401;
            case "/api/recovery/register": return pairing ? register(body) : 401;
            case "/api/recovery/proof": return alive(body, "verify", "alive");
            case "/api/pair/proof": return pairProof(query);
            case "/api/pair/join": return join(body);
            case "/api/connection/check": return check(query);
            case "/api/control/poll": return credential != null ? control(body) : 401;
            case "/api/app-update": return apkInfo != null ? apkInfo : 404;
            case "/classroom-inbox.apk": return apk == null ? 404 : damageNextDownload ? damaged(apk) : apk;
            default: return path.startsWith("/api/cast/") ? (known ? cast(path, body, raw, header) : 401) : 404;
        }
    }

    private JSONObject poll(JSONObject body, String code, Credential credential) throws Exception {
        String device = body.getString("device");
        polls++;
        JSONArray pending = new JSONArray(), items = new JSONArray();
        for (Task task : tasks) {
            Integer failedAttempt = task.failed.get(device);
            boolean failed = failedAttempt != null && failedAttempt == task.attempt;
            boolean saved = task.saved.contains(device);
            if (task.active && !saved && !failed) pending.put(new JSONObject().put("id", task.id)
                    .put("attempt", task.attempt).put("name", task.name).put("size", task.bytes.length)
                    .put("sha256", task.sha256()));
            items.put(new JSONObject().put("id", task.id).put("name", task.name).put("attempt", task.attempt)
                    .put("active", task.active ? 1 : 0).put("status", saved ? "saved" : failed ? "failed" : "sending"));
        }
        JSONObject answer = new JSONObject().put("service", "classroom-inbox").put("server_id", serverId)
                .put("tasks", pending).put("discovery_protocol", 1);
        if (rounds) answer.put("batch_protocol", 1)
                .put("batch", new JSONObject().put("id", batchId).put("seq", batchSeq).put("items", items));
        if (credential != null && credential.auto) {
            JSONArray routes = routes();
            List<String> joined = new ArrayList<>();
            for (int i = 0; i < routes.length(); i++) joined.add(routes.getString(i));
            answer.put("connection_options", new JSONObject().put("v", 1).put("auto", true)
                    .put("server", serverId).put("addresses", routes).put("stamp", routeStamp)
                    .put("proof", mac(sha256(code.getBytes(StandardCharsets.US_ASCII)), "routes|" + serverId
                            + "|" + device + "|" + routeStamp + "|" + String.join(",", joined))));
        }
        return answer;
    }

    private Object download(Map<String, String> query) {
        Task task = task(query.get("task"));
        if (task == null) return 404;
        if (!query.containsKey("offset")) return damageNextDownload ? damaged(task.bytes) : task.bytes;
        if (busySlices > 0) { busySlices--; return 503; }
        long offset = Long.parseLong(query.get("offset")), length = Long.parseLong(query.get("length"));
        if (offset < 0 || length <= 0 || offset + length > task.bytes.length) return 416;
        byte[] slice = new byte[(int) length];
        System.arraycopy(task.bytes, (int) offset, slice, 0, (int) length);
        return slice;
    }

    private byte[] damaged(byte[] bytes) {
        damageNextDownload = false;
        byte[] damaged = bytes.clone();
        damaged[damaged.length / 2] ^= 1;
        return damaged;
    }

    private JSONObject ack(JSONObject body) throws Exception {
        acks.add(body);
        Task task = task(body.getString("task"));
        if (task != null && body.getInt("attempt") == task.attempt) {
            if ("saved".equals(body.optString("status"))) task.saved.add(body.getString("device"));
            else task.failed.put(body.getString("device"), task.attempt);
            batchSeq++;
        }
        return new JSONObject().put("ok", true);
    }

    private Object register(JSONObject body) throws Exception {
        if (!serverId.equals(body.optString("server"))) return 409;
        String device = body.getString("device"), nonce = body.getString("nonce"), credential = hex(32);
        credentials.put(credential, new Credential(device, false));
        return new JSONObject().put("credential", credential).put("server", serverId).put("nonce", nonce)
                .put("discovery_port", discoveryPort)
                .put("proof", mac(sha256(code.getBytes(StandardCharsets.US_ASCII)), "registered|" + serverId + "|"
                        + device + "|" + nonce + "|" + credential + "|" + discoveryPort));
    }

    /** The recovery proof over HTTP ("verify" / "alive") and over UDP ("find" / "found"). */
    private Object alive(JSONObject query, String type, String answer) throws Exception {
        String device = query.optString("device"), nonce = query.optString("nonce");
        if (query.optInt("v") != 1 || !serverId.equals(query.optString("server"))) return 403;
        for (Map.Entry<String, Credential> entry : credentials.entrySet()) {
            if (!entry.getValue().device.equals(device)) continue;
            String key = sha256(entry.getKey().getBytes(StandardCharsets.US_ASCII));
            if (!mac(key, type + "|" + serverId + "|" + device + "|" + nonce).equals(query.optString("proof"))) continue;
            int port = listeners.keySet().iterator().next();
            return new JSONObject().put("v", 1).put("service", "classroom-inbox").put("server", serverId)
                    .put("nonce", nonce).put("port", port).put("discovery_port", discoveryPort)
                    .put("proof", mac(key, answer + "|" + serverId + "|" + device + "|" + nonce + "|"
                            + port + "|" + discoveryPort));
        }
        return 403;
    }

    private void answerDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                Object answer;
                synchronized (this) {
                    answer = alive(new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.UTF_8)), "find", "found");
                }
                if (!(answer instanceof JSONObject)) continue;
                byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (Exception ignored) { }
        }
    }

    private Object pairProof(Map<String, String> query) throws Exception {
        Ticket ticket = tickets.get(query.get("ticket"));
        if (ticket == null || ticket.expires < System.currentTimeMillis()) return 410;
        String nonce = query.get("nonce");
        ticket.nonces.add(nonce);
        return new JSONObject().put("server", serverId).put("proof", mac(ticket.secret, "teacher|" + serverId + "|" + nonce));
    }

    private Object join(JSONObject body) throws Exception {
        Ticket ticket = tickets.get(body.optString("ticket"));
        if (ticket == null || ticket.expires < System.currentTimeMillis()) return 410;
        String nonce = body.getString("nonce"), device = body.getString("device");
        if (!ticket.nonces.remove(nonce)
                || !mac(ticket.secret, "student|" + serverId + "|" + nonce + "|" + device).equals(body.optString("proof")))
            return 403;
        String credential = hex(32);
        credentials.put(credential, new Credential(device, ticket.auto));
        return new JSONObject().put("credential", credential).put("server", serverId)
                .put("proof", mac(ticket.secret, "joined|" + serverId + "|" + nonce + "|" + device + "|" + credential));
    }

    private Object check(Map<String, String> query) throws Exception {
        String device = query.get("device"), nonce = query.get("nonce");
        if (!serverId.equals(query.get("server"))) return 403;
        for (Map.Entry<String, Credential> entry : credentials.entrySet()) {
            if (!entry.getValue().device.equals(device)) continue;
            String key = sha256(entry.getKey().getBytes(StandardCharsets.US_ASCII));
            if (mac(key, "route-find|" + serverId + "|" + device + "|" + nonce).equals(query.get("proof")))
                return new JSONObject().put("service", "classroom-inbox").put("server_id", serverId).put("nonce", nonce)
                        .put("route_proof", mac(key, "route-alive|" + serverId + "|" + device + "|" + nonce));
        }
        return 403;
    }

    private JSONObject control(JSONObject body) throws Exception {
        if (body.has("ack")) lastControlAck = body.getJSONObject("ack");
        if (body.has("diagnostic")) { lastDiagnostic = body.getJSONObject("diagnostic"); requestDiagnostic = false; }
        JSONObject answer = new JSONObject().put("server", serverId).put("requestDiagnostic", requestDiagnostic)
                .put("downloadAllowed", downloadAllowed);
        if (pin != null) answer.put("pin", pin);
        if (!castInvite.isEmpty()) answer.put("cast", new JSONObject().put("request", castInvite).put("state", castState));
        if (job != null) answer.put("job", job);
        return answer;
    }

    private Object cast(String path, JSONObject body, byte[] raw, UnaryOperator<String> headers) throws Exception {
        String header = headers.apply("X-Cast-Token");
        switch (path) {
            case "/api/cast/join":
                if (body.has("invite") && !castInvite.equals(body.optString("invite"))) return 409;
                return token(body.getString("device"));
            case "/api/cast/accept":
                if (!castInvite.equals(body.optString("invite")) || !castTokens.containsKey(body.optString("token"))) return 409;
                castState = "authorizing";
                return token(body.getString("device"));
            case "/api/cast/decline":
                if (castInvite.equals(body.optString("invite"))) { castInvite = ""; castState = "declined"; }
                castTokens.remove(body.optString("token"));
                return new JSONObject().put("ok", true);
            case "/api/cast/stop":
                castTokens.remove(body.optString("token"));
                castStopped = true;
                return new JSONObject().put("ok", true);
            case "/api/cast/check":
                if (!castTokens.containsKey(body.optString("token"))) return 409;
                castChecks.add(body);
                break;
            case "/api/cast/frame":
                if (header == null || !castTokens.containsKey(header)) return 409;
                lastFrame = raw;
                break;
            case "/api/cast/still":
                if (header == null || !castTokens.containsKey(header)) return 409;
                lastStill = raw;
                lastStillId = headers.apply("X-Still-Id");
                if (stillId.equals(lastStillId)) stillId = "";
                break;
            default: return 404;
        }
        return new JSONObject().put("fps", fps).put("still_id", stillId).put("frozen", frozen);
    }

    private JSONObject token(String device) throws Exception {
        String token = hex(16);
        castTokens.put(token, device);
        castStopped = false;
        return new JSONObject().put("token", token).put("edge", 960).put("quality", 80).put("fps", fps);
    }

    // ---- Helpers ----

    private synchronized JSONArray routes() {
        JSONArray routes = new JSONArray();
        for (int port : listeners.keySet()) routes.put("http://" + host + ":" + port);
        if (relay != null) routes.put(relay);
        return routes;
    }

    private Task task(String id) {
        for (Task task : tasks) if (task.id.equals(id)) return task;
        return null;
    }

    /** Sends an answer: a status alone, or 200 with its body. */
    public static void reply(HttpExchange exchange, Object answer) throws IOException {
        if (answer instanceof Integer) reply(exchange, (Integer) answer, new byte[0]);
        else reply(exchange, 200, answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    public static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.US, "%02x", item & 255));
        return out.toString();
    }

    static String sha256(byte[] value) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(value)); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** HMAC-SHA256 keyed with the hex-decoded key, as lowercase hex. */
    static String mac(String keyHex, String message) throws Exception {
        byte[] key = new byte[keyHex.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Runs the service on its own: --host ADDRESS --port PORT --code CODE --folder DIR
     * [--name NAME] [--discovery PORT]. Every file in the folder is sent; a QR code is printed.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        TeacherService service = new TeacherService(options.getOrDefault("name", "三年级二班"),
                options.getOrDefault("host", "127.0.0.1"), options.getOrDefault("code", "123456"));
        service.listen(Integer.parseInt(options.getOrDefault("port", "8080")));
        service.discover(Integer.parseInt(options.getOrDefault("discovery", "43128")));
        File[] files = new File(options.getOrDefault("folder", ".")).listFiles(File::isFile);
        if (files != null) for (File file : files) service.send(file.getName(), Files.readAllBytes(file.toPath()));
        System.out.println("课堂收件箱电脑服务（替身） " + service.address() + " 配对码 " + service.code
                + " 老师编号 " + service.serverId + " 发送 " + service.tasks.size() + " 个文件");
        System.out.println("二维码文本：" + service.qr(false));
    }
}
