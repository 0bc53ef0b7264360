/*
 * Derives a per-lesson https origin on the reserved .invalid domain from a SHA-256 over endpoint
 * id, fingerprint and content, and recognises URLs on these hosts. start and finish bracket a
 * digest that callers feed with content, and root does both for one byte array. local accepts the
 * shared host or a lesson- host with 40 hex digits. same also requires both hosts to match.
 */
package cn.valtafen.verify;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class LessonOriginPolicy {
    static final String LEGACY = "https://classroom-inbox.invalid/";

    static String root(String endpointId, String fingerprint, byte[] signed) {
        MessageDigest digest = start(endpointId, fingerprint);
        digest.update(signed);
        return finish(digest);
    }

    /**
     * A null input counts as empty. The zero-byte separators keep ("ab","c") distinct from
     * ("a","bc").
     */
    static MessageDigest start(String endpointId, String fingerprint) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((endpointId == null ? "" : endpointId).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update((fingerprint == null ? "" : fingerprint).getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            return digest;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot allocate isolated lesson origin", failure);
        }
    }

    static String finish(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        // The 32 digest bytes become 64 hex characters. The first 40 are kept, which matches the
        // 40-hex pattern that local accepts.
        for (byte item : digest.digest()) builder.append(String.format(
                Locale.US, "%02x", item & 255));
        return "https://lesson-" + builder.substring(0, 40) + ".classroom-inbox.invalid/";
    }

    static boolean local(String url) {
        try {
            URI value = new URI(url);
            String host = value.getHost();
            // Only https on the default port or 443 with no user info passes, and the host is
            // compared case-insensitively. A lesson host on :443 passes, while the same host on
            // :8443 fails.
            return "https".equalsIgnoreCase(value.getScheme()) && value.getUserInfo() == null
                    && (value.getPort() == -1 || value.getPort() == 443) && host != null && (host.equalsIgnoreCase(
                            "classroom-inbox.invalid") || host.toLowerCase(Locale.US)
                            .matches("lesson-[0-9a-f]{40}\\.classroom-inbox\\.invalid"));
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean same(String left, String right) {
        try {
            URI first = new URI(left), second = new URI(right);
            // local is checked first, so both hosts are known to be non-null before they are
            // compared. Ports are not compared.
            return local(left) && local(right) && first.getHost().equalsIgnoreCase(second.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }
}
