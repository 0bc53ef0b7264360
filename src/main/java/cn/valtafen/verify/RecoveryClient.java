/*
 * Recovers the connection to a trusted teacher server on the local network after its address
 * changes. exchange sends one bounded JSON POST, confirm uses it to check a signed reply for a
 * fresh nonce, remember turns a six-digit pairing code into a stored 64-hex credential or records
 * that a credential was confirmed, and recover discovers a new address over UDP and saves it. All
 * four share the preference keys address, code, trustedServer, recoveryConfirmed and
 * discoveryPort. Saves go through the changes lock and recheck those keys first, and recover needs
 * the credential that remember stores.
 */
package cn.valtafen.verify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

final class RecoveryClient {
    /**
     * One shared throttle for every caller, so recovery attempts from different places are
     * rate-limited together.
     */
    private static final RecoveryPolicy policy = new RecoveryPolicy();
    /**
     * Lock held while checking and saving preferences, so two saves never interleave their recheck
     * and commit.
     */
    private static final Object changes = new Object();

    /**
     * Resets the throttle (only when no attempt is running) and clears cached route and LAN
     * connection state, so the next recover can start at once on the new network.
     */
    static void networkChanged() {
        policy.networkChanged();
        AutoRoutes.networkChanged();
        LanConnection.invalidate();
    }

    /**
     * True only for a local, non-relay address that already holds a 64-hex credential; for example
     * a stored code of "123456" fails, so recover waits until remember has exchanged it.
     */
    static boolean eligible(SharedPreferences preferences) {
        return !RelayEndpoint.internet(preferences.getString("address", ""))
                && preferences.getString("trustedServer", "").matches("[0-9a-f]{32}")
                && preferences.getString("code", "").matches("[0-9a-f]{64}");
    }

    /**
     * A null network goes through LanConnection; otherwise the connection is opened on that
     * network.
     */
    static JSONObject exchange(String server, String path, JSONObject request, String pairingCode,
                               Network network) throws Exception {
        URL url = new URL(server + path);
        HttpURLConnection connection = network == null
                ? LanConnection.open(server + path) : (HttpURLConnection) network.openConnection(url);
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        // Redirects are not followed, so the reply always comes from the exact server that was
        // asked.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (pairingCode != null) connection.setRequestProperty("X-Pair-Code", pairingCode);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends the known body size instead of buffering or chunking it.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Any status other than 200 fails the call before the body is read.
            if (connection.getResponseCode() != 200) throw new IOException("老师未提供连接恢复服务");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Replies larger than 8 KiB are rejected.
                    if (output.size() + count > 8192) throw new IOException("连接验证返回异常");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every failure, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * Returns the reply only if it is valid for a fresh random nonce, so an old reply cannot be
     * reused for a new check.
     */
    static JSONObject confirm(String server, String teacher, String device, String code,
                              Network network) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject reply = exchange(server, "/api/recovery/proof",
                LanDiscovery.query("verify", teacher, device, nonce, code), null, network);
        URI uri = new URI(server);
        int expected = uri.getPort() == -1 ? ("https".equals(uri.getScheme()) ? 443 : 80)
                : uri.getPort();
        if (!LanDiscovery.valid(reply, "alive", teacher, device, nonce, code)
                || reply.getInt("port") != expected) throw new IOException("老师身份验证失败");
        return reply;
    }

    /**
     * Always records the route with AutoRoutes first; the work below runs only for discovery
     * protocol 1, a live attempt and a 32-hex teacher id, and every failure is swallowed.
     */
    static void remember(SharedPreferences preferences, String server, String pairingCode,
                         JSONObject reply, String device, LanDiscovery.Active active) {
        AutoRoutes.remember(preferences, server, pairingCode, reply, device, active);
        if (reply.optInt("discovery_protocol") != 1 || !active.live()) return;
        String teacher = reply.optString("server_id");
        if (!teacher.matches("[0-9a-f]{32}")) return;
        synchronized (changes) {
            // The pairing must still be the one this reply belongs to; a newer address or code is
            // never overwritten.
            if (!active.live() || !server.equals(preferences.getString("address", ""))
                    || !pairingCode.equals(preferences.getString("code", ""))) return;
            try {
                if (pairingCode.matches("[0-9]{6}")) {
                    // A six-digit pairing code is exchanged for a long-lived credential.
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    JSONObject response = exchange(server, "/api/recovery/register",
                            new JSONObject().put("device", device).put("server", teacher)
                                    .put("nonce", nonce), pairingCode, null);
                    String credential = response.getString("credential");
                    int discoveryPort = response.optInt("discovery_port");
                    // The expected proof is keyed with the digest of the pairing code over every
                    // field of the reply, joined by "|", so the credential and port cannot be
                    // altered without failing the compare below.
                    String proof = LanDiscovery.mac(LanDiscovery.digest(pairingCode),
                            "registered|" + teacher + "|" + device + "|" + nonce + "|"
                                    + credential + "|" + discoveryPort);
                    if (!credential.matches("[0-9a-f]{64}")
                            || !teacher.equals(response.optString("server"))
                            || !nonce.equals(response.optString("nonce"))
                            || discoveryPort < 1 || discoveryPort > 65535
                            || !MessageDigest.isEqual(
                            proof.getBytes(StandardCharsets.US_ASCII),
                            response.optString("proof").getBytes(StandardCharsets.US_ASCII)))
                        return;
                    // Checked again after the round trip, which can take several seconds, in case
                    // the attempt was cancelled meanwhile.
                    if (!active.live() || !server.equals(preferences.getString("address", ""))
                            || !pairingCode.equals(preferences.getString("code", ""))) return;
                    // Replacing the code with the credential makes eligible true from now on.
                    preferences.edit()
                            .putString("code", credential)
                            .putString("trustedServer", teacher)
                            .putString("recoveryConfirmed", teacher)
                            .putInt("discoveryPort", discoveryPort)
                            .commit();
                } else if (eligible(preferences)
                        && !teacher.equals(preferences.getString("recoveryConfirmed", ""))) {
                    JSONObject confirmed = confirm(server, teacher, device,
                            LanDiscovery.digest(pairingCode), null);
                    if (active.live() && server.equals(preferences.getString("address", ""))
                            && pairingCode.equals(preferences.getString("code", "")))
                        preferences.edit().putString("recoveryConfirmed", teacher)
                                .putInt("discoveryPort", confirmed.getInt("discovery_port"))
                                .commit();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tries the routes kept by AutoRoutes first, then a UDP search for the teacher. It returns
     * true only when a new address has been committed.
     */
    static boolean recover(Context context, SharedPreferences preferences, boolean urgent,
                           LanDiscovery.Active active, Runnable cancel) {
        if (AutoRoutes.recover(preferences, urgent, active, cancel)) return true;
        // reserve runs last, so a throttle slot is taken only when an attempt really starts; the
        // finally below always gives it back.
        if (!eligible(preferences) || !active.live()
                || !policy.reserve(SystemClock.elapsedRealtime(), urgent)) return false;

        final String address = preferences.getString("address", "");
        final String pairingCode = preferences.getString("code", "");
        final String teacher = preferences.getString("trustedServer", "");
        final String device = preferences.getString("deviceId", "");
        try (DatagramSocket socket = new DatagramSocket()) {
            cancel.run();
            Network network = LanConnection.localNetwork(context);
            if (network != null) {
                try {
                    // Binds the UDP search to the local network; if binding fails, network becomes
                    // null and confirm uses the LanConnection route.
                    network.bindSocket(socket);
                } catch (Exception e) {
                    network = null;
                }
            }
            String code = LanDiscovery.digest(pairingCode);
            // The default discovery port is used when none has been stored yet.
            int discoveryPort = preferences.getInt("discoveryPort", LanDiscovery.PORT);
            String replacement = LanDiscovery.find(teacher, device, code, discoveryPort, socket,
                    active);
            // No reply, the same address again, or a cancelled attempt all leave preferences
            // unchanged.
            if (replacement == null || replacement.equals(address) || !active.live()) return false;
            // Throws when the found server cannot prove it is the trusted teacher, which makes the
            // method return false.
            confirm(replacement, teacher, device, code, network);
            synchronized (changes) {
                // All three keys must still match what the search started from; otherwise another
                // change took place and the found address is dropped.
                if (!active.live() || !address.equals(preferences.getString("address", ""))
                        || !teacher.equals(preferences.getString("trustedServer", ""))
                        || !pairingCode.equals(preferences.getString("code", ""))) return false;
                return preferences.edit().putString("address", replacement)
                        .putLong("lastRecoveredAt", System.currentTimeMillis())
                        .commit();
            }
        } catch (Exception e) {
            return false;
        } finally {
            policy.release();
        }
    }
}
