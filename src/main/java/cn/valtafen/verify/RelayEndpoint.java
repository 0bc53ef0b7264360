/*
 * Recognises the address of an internet relay: HTTPS on the default port, one of two fixed hosts,
 * and a path of /r/ followed by 32 lowercase hex characters, with no user info, query or fragment.
 */
package cn.valtafen.verify;

import java.net.URI;

final class RelayEndpoint {
    static final String HOST = "relay.example";
    static final String LEGACY_HOST = "legacy-relay.example";

    static boolean valid(URI uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && (HOST.equalsIgnoreCase(uri.getHost())
                || LEGACY_HOST.equalsIgnoreCase(uri.getHost()))
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && uri.getRawPath() != null
                && uri.getRawPath().matches("/r/[a-f0-9]{32}");
    }

    /**
     * Any value that fails to parse counts as not a relay.
     */
    static boolean internet(String value) {
        try {
            return valid(new URI(value));
        } catch (Exception error) {
            return false;
        }
    }

    static boolean request(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            // The first 35 characters of the path are "/r/" plus the 32-hex id, so a request URL
            // counts only when its base, rebuilt from scheme and authority, is itself a valid
            // relay.
            return path != null && path.matches("/r/[a-f0-9]{32}/.*")
                    && internet(uri.getScheme() + "://" + uri.getRawAuthority()
                    + path.substring(0, 35));
        } catch (Exception error) {
            return false;
        }
    }
}
