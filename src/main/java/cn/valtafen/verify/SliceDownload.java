/*
 * Presents a remote file of known size as an InputStream by fetching it over HTTP in consecutive
 * slices of up to 2 MiB. Each slice is requested by appending offset and length parameters to the
 * base URL and is read completely into one reused buffer. read then hands out that buffer until it
 * is drained, and the next slice is fetched. Transient failures are retried with backoff, while
 * Rejected failures end the stream at once.
 */
package cn.valtafen.verify;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

final class SliceDownload extends InputStream {
    private static final int SLICE = 2 * 1024 * 1024;

    interface Connection {
        HttpURLConnection open(String query) throws IOException;
    }

    private final String url;
    private final String code;
    private final long size;
    private final Connection connection;
    private final byte[] buffer = new byte[SLICE];
    private long offset;
    private int position;
    private int available;

    SliceDownload(String url, String code, long size, Connection connection) {
        this.url = url;
        this.code = code;
        this.size = size;
        this.connection = connection;
    }

    /**
     * Makes at most five attempts at one slice, sleeping about 1, 2, 4 and then 8 seconds, plus up
     * to half a second of jitter, between them; offset advances only after a full slice arrives,
     * so each retry repeats the same range.
     */
    private boolean fill() throws IOException {
        if (position < available) return true;
        if (offset >= size) return false;
        int length = (int) Math.min(buffer.length, size - offset);
        for (int attempt = 0; ; attempt++) {
            try {
                fetch(length);
                position = 0;
                available = length;
                offset += length;
                return true;
            } catch (Rejected e) {
                throw e;
            } catch (IOException e) {
                if (attempt >= 4) throw e;
            }
            try {
                Thread.sleep((1000L << attempt) + (long) (Math.random() * 500));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("接收已取消。", interrupted);
            }
        }
    }

    private void fetch(int length) throws IOException {
        HttpURLConnection request = connection.open(url + "&offset=" + offset + "&length=" + length);
        int read = 0;
        try {
            request.setConnectTimeout(7000);
            request.setReadTimeout(size > 100L * 1024 * 1024 ? 60_000 : 30_000);
            request.setInstanceFollowRedirects(false);
            request.setRequestProperty("X-Pair-Code", code);
            request.setRequestProperty("Accept-Encoding", "identity");
            int status = request.getResponseCode();
            // These statuses are thrown as plain IOException, which fill retries; any other
            // non-200 status is final.
            if (status == 429 || status == 502 || status == 503 || status == 504) {
                throw new IOException("互联网通道暂未响应（HTTP " + status + "）。");
            }
            if (status != 200) {
                throw new Rejected("互联网分段接收失败（HTTP " + status + "）。请确认老师端也已更新。");
            }
            if (request.getContentLength() != length) {
                throw new Rejected("课件分段大小不匹配，请确认老师端也已更新。");
            }
            try (InputStream input = request.getInputStream()) {
                while (read < length) {
                    int count = input.read(buffer, read, length - read);
                    if (count < 0) throw new EOFException("课件分段未接收完整。");
                    read += count;
                }
                // Even one byte beyond the declared length counts as a mismatch rather than being
                // ignored.
                if (input.read() != -1) throw new Rejected("课件分段超过声明大小。");
            }
        } finally {
            request.disconnect();
        }
    }

    private static final class Rejected extends IOException {
        Rejected(String message) {
            super(message);
        }
    }

    @Override
    public int read() throws IOException {
        // The mask returns the byte as 0 to 255, so -1 stays reserved for end of stream.
        return fill() ? buffer[position++] & 255 : -1;
    }

    @Override
    public int read(byte[] target, int start, int count) throws IOException {
        if (count == 0) return 0;
        if (!fill()) return -1;
        // Copies at most what is left of the current slice, so a call may return fewer bytes than
        // asked for before the end.
        int copied = Math.min(count, available - position);
        System.arraycopy(buffer, position, target, start, copied);
        position += copied;
        return copied;
    }
}
