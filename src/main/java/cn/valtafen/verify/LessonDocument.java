/*
 * Copies an HTML lesson stream into a temporary file in the cache directory while hashing it, then
 * keeps that file together with an isolated lesson origin and a detected text encoding. snapshot
 * first peeks at up to 4096 leading bytes with mark and reset, so copy still writes and hashes the
 * whole stream. copy enforces the size limit, cancellation and non-empty rules. charset tries
 * byte-order marks before a charset= declaration. If any step fails, the temporary file is deleted
 * before an exception leaves snapshot.
 */
package cn.valtafen.verify;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LessonDocument {
    /**
     * Case-insensitive match for charset= with an optional quote, capturing a name made of
     * letters, digits, underscores and hyphens, so both meta tags and content-type strings are
     * found.
     */
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*['\"]?([A-Za-z0-9_-]+)", Pattern.CASE_INSENSITIVE);
    final File file;
    final String root;
    final String encoding;

    private LessonDocument(File file, String root, String encoding) {
        this.file = file;
        this.root = root;
        this.encoding = encoding;
    }

    static LessonDocument snapshot(InputStream stream, File cacheDir, String endpointId,
                                   String fingerprint) throws IOException {
        File copy = File.createTempFile("viewer-", ".html", cacheDir);
        // Set only once the document exists, so the finally block deletes the copy after any
        // failure in hashing, copying or charset detection.
        boolean ready = false;
        try {
            byte[] head = new byte[4096];
            int read = 0;
            MessageDigest identity = LessonOriginPolicy.start(endpointId, fingerprint);
            BufferedInputStream input = new BufferedInputStream(stream);
            try (OutputStream output = new FileOutputStream(copy)) {
                // The mark covers the head size so reset stays valid after the fill loop. The loop
                // repeats because one read may return fewer bytes, for example 1500 and then 2596
                // to reach 4096.
                input.mark(head.length);
                while (read < head.length) {
                    int size = input.read(head, read, head.length - read);
                    if (size < 0) break;
                    read += size;
                }
                // Rewinding means the head bytes are written and hashed too, not skipped.
                input.reset();
                // The whole stream is written and hashed, head included, up to the 100 MiB HTML
                // limit.
                copy(input, output, FileTransfer.HTML_LIMIT, identity);
            }
            // The origin hashes endpoint, fingerprint and every file byte, so identical content
            // from the same endpoint maps to the same origin.
            LessonDocument document = new LessonDocument(copy, LessonOriginPolicy.finish(identity),
                    charset(head, read).name());
            ready = true;
            return document;
        } finally {
            if (!ready) copy.delete();
        }
    }

    /**
     * Reads 64 KiB chunks and checks the running total before writing, so a chunk that would pass
     * the limit is never written. With a maximum of 100, a total of 101 throws before any of that
     * chunk is stored. identity may be null.
     */
    static void copy(InputStream input, OutputStream output, long maximum,
                     MessageDigest identity) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) break;
            // Cancellation is noticed between chunks. The interrupt flag is only read here, not
            // cleared.
            if (Thread.currentThread().isInterrupted()) throw new IOException("课件读取已取消。");
            total += read;
            if (total > maximum) throw new IOException("文件超过大小限制。");
            output.write(buffer, 0, read);
            if (identity != null) identity.update(buffer, 0, read);
        }
        // An empty stream fails even though the limit was never reached. The output is flushed
        // only on success.
        if (total == 0) throw new IOException("文件内容为空。");
        output.flush();
    }

    /**
     * length is the number of bytes actually read and may be below the array size. FF FE gives
     * UTF-16LE, FE FF gives UTF-16BE, and EF BB BF gives UTF-8.
     */
    static Charset charset(byte[] head, int length) {
        if (length >= 2 && (head[0] & 255) == 255 && (head[1] & 255) == 254) return StandardCharsets.UTF_16LE;
        if (length >= 2 && (head[0] & 255) == 254 && (head[1] & 255) == 255) return StandardCharsets.UTF_16BE;
        if (length >= 3 && head[0] == (byte) 239 && head[1] == (byte) 187 && head[2] == (byte) 191) return StandardCharsets.UTF_8;
        // ISO-8859-1 maps each byte to one char, so an ASCII charset declaration can be found
        // whatever the real encoding is.
        Matcher matcher = CHARSET.matcher(new String(head, 0, Math.min(length, head.length),
                StandardCharsets.ISO_8859_1));
        if (matcher.find()) {
            // An unknown or unsupported name falls through to the UTF-8 default.
            try { return Charset.forName(matcher.group(1)); } catch (Exception ignored) { }
        }
        return StandardCharsets.UTF_8;
    }
}
