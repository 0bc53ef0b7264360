/*
 * Content provider that serves files from five fixed folders. A URI must have exactly two path
 * segments: a folder key, then a file name. file resolves and canonicalizes the target, rejects
 * anything outside the folder or not a regular file, and expires emergency files after 30 minutes.
 * openFile passes the caller's mode through for capture and allows only reading elsewhere. query
 * reports the name and size. Writes through insert, update and delete throw.
 */
package cn.valtafen.verify;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // For example /downloads/a.pdf has two segments, while /downloads or /a/b/c is rejected.
        if (uri.getPathSegments().size() != 2) throw new FileNotFoundException("Invalid file URI");
        try {
            String folderName = uri.getPathSegments().get(0);
            File folder;
            boolean emergency = false;
            if ("downloads".equals(folderName)) folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "局域网接收").getCanonicalFile();
            else if ("capture".equals(folderName)) folder = new File(getContext().getCacheDir(),
                    "capture").getCanonicalFile();
            else if ("emergency".equals(folderName)) {
                folder = new File(getContext().getCacheDir(), "emergency").getCanonicalFile();
                emergency = true;
            } else if ("install".equals(folderName)) folder = new File(getContext().getCacheDir(),
                    "install").getCanonicalFile();
            else if ("updates".equals(folderName)) folder = new File(getContext().getFilesDir(),
                    "updates").getCanonicalFile();
            else throw new FileNotFoundException("Invalid file URI");
            // Canonicalizing both paths resolves ".." and symbolic links. The separator suffix
            // stops a sibling such as "capture2" matching "capture", and it also rejects the
            // folder itself.
            File target = new File(folder, uri.getLastPathSegment()).getCanonicalFile();
            if (!target.getPath().startsWith(folder.getPath() + File.separator) || !target.isFile())
                throw new FileNotFoundException("File not available");
            // 1800000 ms is 30 minutes counted from the file's last modification time, not from
            // its creation.
            if (emergency && System.currentTimeMillis() - target.lastModified() > 1800000L)
                throw new FileNotFoundException("临时读取授权已过期，请老师重新打开");
            return target;
        } catch (IOException exception) { throw new FileNotFoundException(exception.getMessage()); }
    }

    /**
     * The MIME type comes from the name alone, without checking that the file exists. Capture
     * files are video/mp4 for .mp4 and image/jpeg otherwise.
     */
    @Override public String getType(Uri uri) {
        if (uri.getPathSegments().size() == 2 && "capture".equals(uri.getPathSegments().get(0)))
            return uri.getLastPathSegment().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        if (uri.getLastPathSegment().endsWith(".txt")) return "text/plain";
        return FileTransfer.mime(uri.getLastPathSegment());
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Capture files accept any mode the caller parses, such as "rw". Every other folder demands
     * exactly "r", so "w" or "rw" throws.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() == 2 && "capture".equals(uri.getPathSegments().get(0)))
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * With null columns, name and size are returned. Unrecognised columns stay null in the row,
     * and an unavailable file yields a null cursor instead of an exception.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns); Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
                else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
            }
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
