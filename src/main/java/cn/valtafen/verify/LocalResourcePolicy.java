/*
 * Recognises, ignoring case, three common browser icon paths. A null or any other path gives
 * false.
 */
package cn.valtafen.verify;

import java.util.Locale;

final class LocalResourcePolicy {
    static boolean optionalIcon(String path) {
        if (path == null) return false;
        String value = path.toLowerCase(Locale.US);
        return value.equals("/favicon.ico") || value.equals("/apple-touch-icon.png")
                || value.equals("/apple-touch-icon-precomposed.png");
    }
}
