// Stand-in for the official internet relay ("官方备用服务", RelayEndpoint), which can't be had here.
// It answers HTTPS on port 443 for relay.example and legacy-relay.example under /r/<id>/, and hands
// each request to the teacher service stand-in it relays for, and that service's answer back, as the
// relay does over the connection the teacher's computer keeps open to it. Its certificate is the one
// the build makes (target/relay/relay.p12); the test JVM resolves both names to this machine
// (host/hosts) and trusts that certificate.
package relayservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import teacherservice.TeacherService;

public final class Relay {
    private static final Pattern PATH = Pattern.compile("/r/([a-f0-9]{32})(/.*)");
    private final HttpsServer server;
    private final Map<String, TeacherService> teachers = new ConcurrentHashMap<>();

    /** Answers on port 443 of that address, with the certificate in the keystore the build made. */
    public Relay(String address) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "classroom".toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("relay.keystore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The teacher's computer connects to the relay: returns the relay address it is reached at. */
    public String connect(TeacherService teacher) {
        String id = TeacherService.hex(16);
        teachers.put(id, teacher);
        return teacher.relay = "https://relay.example/r/" + id;
    }

    /** The teacher's computer leaves the relay: its requests get 503, as a relay with no computer. */
    public void disconnect(TeacherService teacher) {
        teachers.values().remove(teacher);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        Matcher path = PATH.matcher(exchange.getRequestURI().getRawPath());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!host.equals("relay.example") && !host.equals("legacy-relay.example") || !path.matches()) {
            TeacherService.reply(exchange, 404);
            return;
        }
        TeacherService teacher = teachers.get(path.group(1));
        TeacherService.reply(exchange, teacher == null ? 503 : teacher.answer(path.group(2),
                exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders()::getFirst));
    }
}
