/*
 * Classifies incoming file names as url, apk, html or one of the external categories, and gives
 * each kind a MIME type and a byte limit. It also copies a stream while checking its length
 * against the declared size and computing a SHA-256 hash. kind, mime and limit check the three
 * built-in suffixes first and hand every other name to ExternalFileTypes; copy does not use names
 * and takes the limit as an argument.
 */
package cn.valtafen.verify;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/** File format, limit and transfer rules. */
public final class FileTransfer {
    public static final long HTML_LIMIT = 100L * 1024L * 1024L;
    public static final long APK_LIMIT = 200L * 1024L * 1024L;
    public static final long INLINE_HTML_LIMIT = 10L * 1024L * 1024L;
    public static final String APK_MIME = "application/vnd.android.package-archive";

    private FileTransfer() {}

    public interface Progress { void update(long completed, long total); }

    public static final class Result {
        public final long size;
        public final String sha256;
        Result(long size, String sha256) { this.size = size; this.sha256 = sha256; }
    }

    public static String kind(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // These suffixes are checked before ExternalFileTypes, which has no rows for .url, .apk or
        // .html; an unrecognised extension throws instead of returning null.
        if (lower.endsWith(".url")) return "url";
        if (lower.endsWith(".apk")) return "apk";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "html";
        String external = ExternalFileTypes.kind(name);
        if (external == null) throw new IllegalArgumentException("暂不支持此格式。可接收 HTML、网址、文档、图片、音视频和 APK。");
        return external;
    }

    public static String mime(String name) {
        String kind = kind(name);
        return "apk".equals(kind) ? APK_MIME
                : "url".equals(kind) ? "text/plain"
                : "html".equals(kind) ? "text/html" : ExternalFileTypes.mime(name);
    }

    public static long limit(String name) {
        String kind = kind(name);
        return "apk".equals(kind) ? APK_LIMIT
                : "url".equals(kind) ? 64L * 1024L
                : "html".equals(kind) ? HTML_LIMIT : ExternalFileTypes.limit(name);
    }

    public static Result copy(InputStream input, OutputStream output, long declared, long limit,
            Progress progress) throws Exception {
        // declared must be within 1..limit before any byte is read. The loop then fails as soon as
        // the running total passes declared or limit, and a short stream fails after the loop, so
        // success means exactly declared bytes were written.
        if (declared <= 0 || declared > limit) throw new IOException("文件为空或超过大小限制。");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read == 0) continue;
            total += read;
            if (total > declared || total > limit) throw new IOException("文件内容超过声明的大小。");
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            if (progress != null) progress.update(total, declared);
        }
        if (total != declared) throw new IOException("文件内容不完整。");
        output.flush();
        StringBuilder hash = new StringBuilder();
        for (byte item : digest.digest()) {
            // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
            // leading zero (e.g. 0x0a becomes 0a), so the hash is always 64 lowercase hex
            // characters.
            int value = item & 0xff;
            if (value < 16) hash.append('0');
            hash.append(Integer.toHexString(value));
        }
        return new Result(total, hash.toString());
    }
}
