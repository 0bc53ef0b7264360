// The device's storage providers, which Robolectric doesn't have: MediaStore's Downloads table
// (files under the emulated external storage, by RELATIVE_PATH and DISPLAY_NAME) and the documents
// provider behind a folder the user grants with the system's folder picker.
package cn.valtafen.verify;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * install registers both providers with Robolectric. Both providers write real files under the
 * emulated external storage. Document ids have the form "primary:" plus a path, and file() maps
 * them to those files.
 */
final class HostStorage {
    /**
     * The authority used for the tree URIs returned by tree() and for the Documents provider's
     * registration.
     */
    static final String DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * DocumentsProvider checks at attach time that it is exported, grants URI permissions and is
     * guarded by MANAGE_DOCUMENTS. The ProviderInfo is filled in to pass that check.
     */
    static void install() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = DOCUMENTS;
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = documents.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(documents);
    }

    /** The folder the user picks in the folder picker, as the tree URI the picker returns. */
    static Uri tree(String folder) {
        // For example, tree("Download/Class") gives a tree URI whose document id is
        // "primary:Download/Class".
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, "primary:" + folder);
    }

    static File file(String documentId) {
        // Drops the "primary:" prefix, so "primary:Download/a.png" maps to Download/a.png under
        // external storage. Every id is expected to begin with that prefix.
        return new File(Environment.getExternalStorageDirectory(), documentId.substring("primary:".length()));
    }

    /**
     * Implements insert, openFile, update and delete by row id. Query and getType return null.
     */
    public static class Media extends ContentProvider {
        /**
         * Holds only the files this instance inserted. Ids from other sources get
         * FileNotFoundException or a count of 0.
         */
        private final Map<Long, File> files = new HashMap<>();
        /**
         * Starts at 1 and grows only on a successful insert, so an id is never reused, even after
         * a delete.
         */
        private long next = 1;

        @Override public boolean onCreate() { return true; }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            File folder = new File(Environment.getExternalStorageDirectory(),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                // Parsed as (no folder and mkdirs fails) or createNewFile fails. The insert
                // returns null if the folder can't be made or the file already exists.
                if (!folder.isDirectory() && !folder.mkdirs() || !file.createNewFile()) return null;
            } catch (IOException error) { return null; }
            files.put(next, file);
            // The first insert returns the given URI with /1 appended, the next one /2.
            return ContentUris.withAppendedId(uri, next++);
        }

        @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(ContentUris.parseId(uri));
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
            // The values are not applied. It reports one row for a known id and zero otherwise.
            return files.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
        }

        @Override public synchronized int delete(Uri uri, String where, String[] args) {
            // The mapping is removed even if deleting the file fails. In that case 0 is returned.
            File file = files.remove(ContentUris.parseId(uri));
            return file != null && file.delete() ? 1 : 0;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    public static class Documents extends DocumentsProvider {
        /**
         * The order must match the array built in row().
         */
        private static final String[] COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_FLAGS,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED};

        @Override public boolean onCreate() { return true; }

        /**
         * There are no roots, so documents are reached only through tree URIs.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

        @Override public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            cursor.addRow(row(documentId, file(documentId)));
            return cursor;
        }

        @Override public Cursor queryChildDocuments(String parentId, String[] projection, String order) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            // listFiles returns null for a missing folder or for a file. The cursor is then empty.
            File[] children = file(parentId).listFiles();
            if (children != null) for (File child : children)
                cursor.addRow(row(parentId + "/" + child.getName(), child));
            return cursor;
        }

        /** A row as a device's storage provider gives it: the type from the name, what may be done with it. */
        private static Object[] row(String documentId, File file) {
            String type = file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR
                    : java.net.URLConnection.guessContentTypeFromName(file.getName());
            // Folders may take new children and files may be written. Both may be deleted.
            int flags = file.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                    : DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
            return new Object[] {documentId, file.getName(), type == null ? "application/octet-stream" : type,
                    file.length(), flags | DocumentsContract.Document.FLAG_SUPPORTS_DELETE, file.lastModified()};
        }

        @Override public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            File folder = file(parentId);
            File file = new File(folder, displayName);
            try {
                // Throws if the folder can't be made or a file of that name already exists.
                if (!folder.isDirectory() && !folder.mkdirs() || !file.createNewFile()) throw new FileNotFoundException(displayName);
            } catch (IOException error) { throw new FileNotFoundException(error.getMessage()); }
            return parentId + "/" + displayName;
        }

        /**
         * The result of delete is ignored, so a failed delete is silent.
         */
        @Override public void deleteDocument(String documentId) { file(documentId).delete(); }

        @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean isChildDocument(String parentId, String documentId) {
            // "primary:Download/a/b.png" is a child of "primary:Download". "primary:Downloads/x"
            // is not, because the slash is required, and an id is not its own child.
            return documentId.startsWith(parentId + "/");
        }
    }
}
