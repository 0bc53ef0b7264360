/*
 * Reduces https URLs to origin strings and filters WebView permission requests down to audio and
 * video capture. sameOrigin rejects whenever the page origin comes out empty, so a non-https page
 * never matches.
 */
package cn.valtafen.verify;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MediaPermissionPolicy {
    static final String AUDIO = "android.webkit.resource.AUDIO_CAPTURE";
    static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

    static String origin(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                return "";
            }
            int port = uri.getPort();
            if (port == 0 || port > 65535) return "";
            return "https://" + uri.getHost().toLowerCase(Locale.US) + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (Exception ignored) {
            return "";
        }
    }

    static boolean sameOrigin(String pageUrl, String requestOrigin) {
        String expected = origin(pageUrl);
        return !expected.isEmpty() && expected.equals(origin(requestOrigin));
    }

    /**
     * Keeps audio and video in request order and drops duplicates and every other resource type.
     */
    static String[] captureResources(String[] requested) {
        List<String> result = new ArrayList<>();
        for (String resource : requested) {
            if ((AUDIO.equals(resource) || VIDEO.equals(resource)) && !result.contains(resource)) {
                result.add(resource);
            }
        }
        return result.toArray(new String[0]);
    }
}
