/*
 * Turns a typed IP address or server address into one canonical http or https base URL, and turns
 * such a URL back into short display text. normalize rejects anything it cannot canonicalize with
 * an Exception whose message is meant for the user, and display is its lenient inverse for the
 * default case.
 */
package cn.valtafen.verify;

import java.net.URI;
import java.util.Locale;

final class ServiceAddress {
    static String normalize(String text) throws Exception {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) throw new Exception("请填写电脑 IP 或服务地址。");
        if (value.matches(".*[\\s\\\\].*")) {
            throw new Exception("服务地址不能包含空格或反斜杠。");
        }
        boolean full = value.contains("://");
        URI uri;
        try { uri = new URI(full ? value : "http://" + value); }
        catch (Exception e) { throw new Exception("服务地址格式错误。"); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        if (!scheme.equals("http") && !scheme.equals("https") || host == null || host.isEmpty()
                || uri.getUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()
                && !uri.getRawPath().equals("/") && !RelayEndpoint.valid(uri))) {
            throw new Exception("请输入 IP 或完整服务地址，不包含文件路径。");
        }
        int port = uri.getPort();
        // An empty port, as in "host:", leaves getPort at -1, so a trailing colon on the authority
        // is checked separately.
        if (port != -1 && (port < 1 || port > 65535)
                || uri.getRawAuthority().endsWith(":")) {
            throw new Exception("端口应为 1 至 65535。");
        }
        if (host.matches("[0-9.]+")) {
            // The limit of -1 keeps trailing empty parts, so "1.2.3.4." has five parts and is
            // rejected; the three-digit limit also keeps parseInt from overflowing.
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) throw new Exception("IP 地址需完整填写四段数字。");
            for (String part : parts) {
                if (part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255) {
                    throw new Exception("IP 地址中的数字应为 0 至 255。");
                }
            }
        }
        if (!full && port == -1) port = 8080;
        return scheme + "://" + host.toLowerCase(Locale.ROOT)
                + (port == -1 ? "" : ":" + port)
                + (RelayEndpoint.valid(uri) ? uri.getRawPath() : "");
    }

    /**
     * An http URL on port 8080 is shown as the bare host; anything else, or unparsable text, is
     * shown unchanged.
     */
    static String display(String url) {
        try {
            URI uri = new URI(url);
            if ("http".equals(uri.getScheme()) && uri.getPort() == 8080) return uri.getHost();
        } catch (Exception ignored) { }
        return url;
    }
}
