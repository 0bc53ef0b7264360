/*
 * Finds a classroom-inbox server on the local network by broadcasting a signed UDP query. It
 * accepts only a reply whose proof, computed with the shared key over the query fields and the
 * advertised ports, matches. query and valid build and check the two message types. find gathers
 * the broadcast addresses of private IPv4 interfaces and resends the query on a schedule; it
 * returns the server's HTTP base address, or null after five seconds or once active reports false.
 */
package cn.valtafen.verify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** UDP discovery and LAN-address checks. */
final class LanDiscovery {
    interface Active { boolean live(); }

    static final int PORT = 43128;

    static String digest(String value) throws Exception {
        StringBuilder hash = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.US_ASCII));
        for (byte item : digest) hash.append(String.format(Locale.US, "%02x", item & 0xff));
        return hash.toString();
    }

    static String mac(String key, String value) throws Exception {
        return PairClient.mac(key, value);
    }

    static boolean privateIp(String value) {
        if (value == null || !value.matches("(?:10\\.\\d+\\.\\d+\\.\\d+|192\\.168\\.\\d+\\.\\d+|"
                + "172\\.(?:1[6-9]|2[0-9]|3[01])\\.\\d+\\.\\d+)")) return false;
        for (String part : value.split("\\.")) if (part.length() > 3 || Integer.parseInt(part) > 255) return false;
        return true;
    }

    /**
     * The proof signs type|hash|id|nonce, so the same proof does not fit a different type, server,
     * device or nonce.
     */
    static JSONObject query(String type, String hash, String id, String nonce, String key) throws Exception {
        return new JSONObject().put("service", "classroom-inbox").put("v", 1)
                .put("server", hash).put("device", id).put("nonce", nonce)
                .put("proof", mac(key, type + "|" + hash + "|" + id + "|" + nonce));
    }

    static boolean valid(JSONObject item, String type, String hash, String id, String nonce, String key)
            throws Exception {
        int port = item.optInt("port"), discovery = item.optInt("discovery_port");
        if (item.optInt("v") != 1 || !"classroom-inbox".equals(item.optString("service"))
                || !hash.equals(item.optString("server")) || !nonce.equals(item.optString("nonce"))
                || port < 1 || port > 65535 || discovery < 1 || discovery > 65535) return false;
        // The reply's proof also covers both ports, so they cannot be changed without the key;
        // MessageDigest.isEqual compares without stopping at the first mismatching byte.
        String expected = mac(key, type + "|" + hash + "|" + id + "|" + nonce + "|" + port + "|" + discovery);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                item.optString("proof").getBytes(StandardCharsets.US_ASCII));
    }

    static String find(String hash, String id, String key, int port, DatagramSocket socket, Active active)
            throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        byte[] payload = query("find", hash, id, nonce, key).toString().getBytes(StandardCharsets.UTF_8);
        Set<InetAddress> addresses = new LinkedHashSet<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InterfaceAddress candidate : network.getInterfaceAddresses())
                if (privateIp(candidate.getAddress().getHostAddress()) && candidate.getBroadcast() != null)
                    addresses.add(candidate.getBroadcast());
        }
        if (addresses.isEmpty()) return null;
        addresses.add(InetAddress.getByName("255.255.255.255"));
        socket.setBroadcast(true);
        // The 250 ms receive timeout lets the loop recheck active.live(), the five-second deadline
        // and the send schedule between packets.
        socket.setSoTimeout(250);
        long start = System.nanoTime();
        int sends = 0;
        long nextSend = 0;
        // One byte more than the 2048 accepted lets an oversized reply be detected by its length
        // instead of being cut silently.
        byte[] response = new byte[2049];
        while (active.live() && (System.nanoTime() - start) / 1_000_000 < 5_000) {
            long elapsed = (System.nanoTime() - start) / 1_000_000;
            // nextSend is measured from start, so the three rounds go out at about 0, 1000 and
            // 2500 ms, each to at most five addresses in insertion order.
            if (sends < 3 && elapsed >= nextSend) {
                int count = 0;
                for (InetAddress address : addresses) {
                    if (count++ == 5) break;
                    try { socket.send(new DatagramPacket(payload, payload.length, address, port)); }
                    catch (Exception ignored) {}
                }
                sends++;
                nextSend = sends == 1 ? 1000 : 2500;
            }
            try {
                DatagramPacket packet = new DatagramPacket(response, response.length);
                socket.receive(packet);
                String source = packet.getAddress().getHostAddress();
                if (!privateIp(source) || packet.getLength() > 2048) continue;
                JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8));
                if (valid(answer, "found", hash, id, nonce, key))
                    return "http://" + source + ":" + answer.getInt("port");
            } catch (SocketTimeoutException | IllegalArgumentException | JSONException ignored) {}
        }
        return null;
    }
}
