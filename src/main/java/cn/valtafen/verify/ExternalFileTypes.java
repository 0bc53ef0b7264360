/*
 * Maps a file name's last extension, matched case-insensitively, to a row holding the extension, a
 * category (document, image, video or audio) and a MIME type, and derives a size limit per
 * category. find is the single lookup that every other method goes through. For unknown names,
 * kind returns null and external returns false, while mime and limit throw
 * IllegalArgumentException.
 */
package cn.valtafen.verify;

import java.util.Locale;

final class ExternalFileTypes {
    /**
     * Rows are searched in order and the first equal extension wins; each row is {extension with
     * leading dot, category, MIME type}.
     */
    private static final String[][] FORMATS = {
            {".ppt", "document", "application/vnd.ms-powerpoint"},
            {".pptx", "document", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".pps", "document", "application/vnd.ms-powerpoint"},
            {".ppsx", "document", "application/vnd.openxmlformats-officedocument.presentationml.slideshow"},
            {".doc", "document", "application/msword"},
            {".docx", "document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".rtf", "document", "application/rtf"}, {".odt", "document", "application/vnd.oasis.opendocument.text"},
            {".odp", "document", "application/vnd.oasis.opendocument.presentation"},
            {".xls", "document", "application/vnd.ms-excel"},
            {".xlsx", "document", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".ods", "document", "application/vnd.oasis.opendocument.spreadsheet"},
            {".pdf", "document", "application/pdf"}, {".txt", "document", "text/plain"}, {".csv", "document", "text/csv"},
            {".jpg", "image", "image/jpeg"}, {".jpeg", "image", "image/jpeg"}, {".png", "image", "image/png"},
            {".gif", "image", "image/gif"}, {".webp", "image", "image/webp"}, {".bmp", "image", "image/bmp"},
            {".svg", "image", "image/svg+xml"}, {".tif", "image", "image/tiff"}, {".tiff", "image", "image/tiff"},
            {".heic", "image", "image/heic"}, {".heif", "image", "image/heif"},
            {".mp4", "video", "video/mp4"}, {".m4v", "video", "video/mp4"}, {".webm", "video", "video/webm"},
            {".mov", "video", "video/quicktime"}, {".mkv", "video", "video/x-matroska"}, {".avi", "video", "video/x-msvideo"},
            {".3gp", "video", "video/3gpp"}, {".mp3", "audio", "audio/mpeg"}, {".m4a", "audio", "audio/mp4"},
            {".wav", "audio", "audio/wav"}, {".aac", "audio", "audio/aac"}, {".ogg", "audio", "audio/ogg"},
            {".flac", "audio", "audio/flac"}, {".opus", "audio", "audio/ogg"}, {".amr", "audio", "audio/amr"}
    };

    private static String[] find(String name) {
        // Unlike an unknown extension, a null name is an error rather than a null result.
        if (name == null) throw new IllegalArgumentException("文件名为空。");
        // Locale.ROOT keeps lowercasing independent of the device language. The extension is
        // everything from the last dot, so report.final.PDF gives .pdf, archive.tar.gz gives .gz,
        // which has no row, and a name without a dot gives an empty extension that matches
        // nothing.
        String lower = name.toLowerCase(Locale.ROOT), extension = "";
        int dot = lower.lastIndexOf('.');
        if (dot >= 0) extension = lower.substring(dot);
        for (String[] format : FORMATS) if (format[0].equals(extension)) return format;
        return null;
    }

    static String kind(String name) { String[] format = find(name); return format == null ? null : format[1]; }

    static String mime(String name) {
        String[] format = find(name);
        if (format == null) throw new IllegalArgumentException("暂不支持此文件格式。");
        return format[2];
    }

    static long limit(String name) {
        String kind = kind(name);
        if (kind == null) throw new IllegalArgumentException("暂不支持此文件格式。");
        // Audio and video get 1024 MiB, documents 500 MiB, and any other known kind, which here is
        // only image, gets 100 MiB. For example, clip.MP4 is video, so the result is 1024 × 1024 ×
        // 1024 = 1,073,741,824 bytes.
        long megabytes = "audio".equals(kind) || "video".equals(kind) ? 1024L : "document".equals(kind) ? 500L : 100L;
        return megabytes * 1024L * 1024L;
    }

    static boolean external(String name) { return kind(name) != null; }
}
