/*
 * Keeps a server-signed list of spare addresses so the app can move to another one when the
 * current address fails. remember checks a payload's connection_options against the stored server
 * id and a proof computed with LanDiscovery.mac, keyed from LanDiscovery.digest of the code, then
 * saves the list. recover, gated by enabled and reserve, drops the failed address, probes the rest
 * through verify's nonce challenge and commits the chosen one. The lock `changes` guards the
 * recovery flag, the cooldown clock and both final commits, which recheck that address, code and
 * server are unchanged.
 */
package cn.valtafen.verify;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoRoutes {
    /**
     * Lock for recovering, lastAttempt and the final preference commits in remember and recover.
     */
    private static final Object changes = new Object();
    /**
     * Set by reserve and cleared only in recover's finally, so at most one recovery runs at a
     * time.
     */
    private static boolean recovering;
    /**
     * Starts at -60000 so the first reserve passes: elapsedRealtime minus -60000 is at least
     * 60000, above either cooldown.
     */
    private static long lastAttempt = -60_000L;

    /**
     * Resets the cooldown so the next reserve after a network change is not delayed, but only when
     * no recovery is in progress.
     */
    static void networkChanged() {
        synchronized (changes) {
            if (!recovering) lastAttempt = -60_000L;
        }
    }

    /**
     * Claims the single recovery slot. Example: last attempt at 10000 ms and now 18000 ms gives
     * 8000, which passes the 5000 cooldown after a replaced network but fails the 15000 one
     * otherwise.
     */
    static boolean reserve(boolean replacedNetwork) {
        synchronized (changes) {
            long now = SystemClock.elapsedRealtime();
            long cooldown = replacedNetwork ? 5_000L : 15_000L;
            if (recovering || now - lastAttempt < cooldown) return false;
            recovering = true;
            lastAttempt = now;
            return true;
        }
    }

    /**
     * Output is part of the signed message in remember, so order and separator affect the proof
     * check; an empty list yields "".
     */
    static String join(List<String> routes) {
        StringBuilder out = new StringBuilder();
        for (String route : routes) {
            if (out.length() > 0) out.append(',');
            out.append(route);
        }
        return out.toString();
    }

    /**
     * Throws on the first bad entry, so one invalid, disallowed or duplicate address (compared
     * after ServiceAddress.normalize) rejects the whole list; 1 to 4 entries are accepted.
     */
    static List<String> addresses(JSONArray value) throws Exception {
        if (value.length() < 1 || value.length() > 4) throw new Exception("连接地址数量无效");
        List<String> routes = new ArrayList<>();
        for (int index = 0; index < value.length(); index++) {
            String route = ServiceAddress.normalize(value.getString(index));
            String host = new URI(route).getHost();
            if (!RelayEndpoint.internet(route) && !LanDiscovery.privateIp(host)) throw new Exception("连接地址不在允许范围");
            if (routes.contains(route)) throw new Exception("连接地址重复");
            routes.add(route);
        }
        return routes;
    }

    /**
     * MessageDigest.isEqual compares the byte arrays without returning early at the first
     * differing byte.
     */
    static boolean same(String a, String b) {
        byte[] left = a.getBytes(StandardCharsets.US_ASCII);
        byte[] right = b.getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(left, right);
    }

    /**
     * Returns silently on every failed check, so callers cannot tell whether routes were stored;
     * autoRouteRequested defaults to true when unset.
     */
    static void remember(SharedPreferences prefs, String active, String code, JSONObject payload, String device, LanDiscovery.Active session) {
        if (!session.live() || !prefs.getBoolean("autoRouteRequested", true) || !code.matches("[0-9a-f]{64}")) return;
        try {
            JSONObject options = payload.optJSONObject("connection_options");
            if (options == null || options.optInt("v") != 1 || !options.optBoolean("auto")) return;
            String server = payload.getString("server_id");
            // The server id in the payload, in the options and in trustedServer must all match.
            if (!server.equals(options.getString("server")) || !server.equals(prefs.getString("trustedServer", ""))) return;
            JSONArray encoded = options.getJSONArray("addresses");
            List<String> routes = addresses(encoded);
            long stamp = options.getLong("stamp");
            if (stamp < 0) return;
            // Example: server "s", device "d", stamp 7 and routes [x, y] give "routes|s|d|7|x,y";
            // the stamp only has to be non-negative.
            String message = "routes|" + server + '|' + device + '|' + stamp + '|' + join(routes);
            String expected = LanDiscovery.mac(LanDiscovery.digest(code), message);
            if (!same(expected, options.optString("proof"))) return;
            synchronized (changes) {
                // Rechecks under the lock that the session, address, code and server are
                // unchanged, so a list proven for one pairing is not saved under another; the raw
                // array is stored and recover normalizes it again.
                if (session.live() && active.equals(prefs.getString("address", "")) && code.equals(prefs.getString("code", "")) && server.equals(prefs.getString("trustedServer", ""))) prefs.edit().putString("autoRoutes", encoded.toString()).putString("autoRoutesServer", server).commit();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Two empty server strings would compare equal, but the 32-hex-digit check on trustedServer
     * rejects that case.
     */
    static boolean enabled(SharedPreferences prefs) {
        return prefs.getBoolean("autoRouteRequested", true) && prefs.getString("autoRoutesServer", "").equals(prefs.getString("trustedServer", "")) && prefs.getString("trustedServer", "").matches("[0-9a-f]{32}") && prefs.getString("code", "").matches("[0-9a-f]{64}");
    }

    /**
     * Returns normally only when the route answers the nonce challenge; every mismatch or non-200
     * reply throws.
     */
    static void verify(String route, String server, String device, String code) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String key = LanDiscovery.digest(code);
        String proof = LanDiscovery.mac(key, "route-find|" + server + '|' + device + '|' + nonce);
        String query = "?server=" + server + "&device=" + URLEncoder.encode(device, "UTF-8") + "&nonce=" + nonce + "&proof=" + proof;
        HttpURLConnection conn = LanConnection.open(route + "/api/connection/check" + query);
        boolean internet = RelayEndpoint.internet(route);
        // Internet routes get 5 s to connect and 8 s to read; LAN routes get 1.4 s for each.
        conn.setConnectTimeout(internet ? 5_000 : 1_400);
        conn.setReadTimeout(internet ? 8_000 : 1_400);
        // Redirects are not followed, so a 3xx reply fails the status check.
        conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != 200) throw new IOException("老师身份验证未通过");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = conn.getInputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the reply at 8192 bytes.
                    if (body.size() + read > 8192) throw new IOException("验证返回异常");
                    body.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            String expected = LanDiscovery.mac(key, "route-alive|" + server + '|' + device + '|' + nonce);
            if (!"classroom-inbox".equals(response.optString("service")) || !server.equals(response.optString("server_id")) || !nonce.equals(response.optString("nonce")) || !same(expected, response.optString("route_proof")))
                throw new IOException("课堂身份不一致，未切换连接");
        } finally { conn.disconnect(); }
    }

    /**
     * Returns true only when a new address was committed; apply runs once candidates exist and
     * before probing.
     */
    static boolean recover(SharedPreferences prefs, boolean replacedNetwork, LanDiscovery.Active session, Runnable apply) {
        if (!enabled(prefs) || !session.live() || !reserve(replacedNetwork)) return false;
        String failed = prefs.getString("address", "");
        String server = prefs.getString("trustedServer", "");
        String code = prefs.getString("code", "");
        String device = prefs.getString("deviceId", "");
        try {
            List<String> addresses = addresses(new JSONArray(prefs.getString("autoRoutes", "[]")));
            // Removes the failed address only when it exactly matches a normalized entry.
            addresses.remove(failed);
            if (addresses.isEmpty()) return false;
            apply.run();
            String selected = RouteSelector.choose(addresses, route -> verify(route, server, device, code), 3_000L);
            synchronized (changes) {
                // Commits only if nothing changed during probing, also recording wall-clock
                // recovery time.
                return session.live() && failed.equals(prefs.getString("address", "")) && server.equals(prefs.getString("trustedServer", "")) && code.equals(prefs.getString("code", ""))
                        && prefs.edit().putString("address", selected).putLong("lastRecoveredAt", System.currentTimeMillis()).commit();
            }
        } catch (Exception ignored) {
            // Any exception from parsing or RouteSelector.choose ends the attempt as a failure.
            return false;
        } finally {
            // Runs on every path after reserve succeeded, so later recoveries are not locked out.
            synchronized (changes) { recovering = false; }
        }
    }
}
