/*
 * Every request resolves a document id against the static root set by serve. query answers both a
 * single document and the children of a folder, call creates or deletes files, and openFile opens
 * one in the requested mode. serve must run before the tree URI is used, and a second call
 * replaces root for all later requests. The other ContentProvider methods answer nothing.
 */
package com.selrovio.chizroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Test helper: a document tree (what the system picker hands back for ACTION_OPEN_DOCUMENT_TREE)
 * served from a plain folder. A document id is the path below the folder, "." for the folder
 * itself. Robolectric's resolver asks providers in the pre-O query form, which DocumentsProvider
 * refuses, so the document calls (query, children, open, create, delete) are answered here.
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrovio.test.documents";
    /**
     * Used as the projection when the caller passes none.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};
    public static File root;

    /** Serves folder and returns the tree URI the picker would return for it. */
    public static Uri serve(File folder) {
        root = folder;
        // Registers an instance under AUTHORITY, so the test's content resolver sends requests for
        // these URIs here.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".");
    }

    private static File file(String id) {
        // Ids map to paths below root: "." is root itself, and "a/b.gpx" is root/a/b.gpx.
        return ".".equals(id) ? root : new File(root, id);
    }

    private static String child(String parentId, String name) {
        // child(".", "walk.gpx") is "walk.gpx"; child("a", "walk.gpx") is "a/walk.gpx".
        return ".".equals(parentId) ? name : parentId + "/" + name;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
        // File.list() returns null when the id is not a folder, so a children query on a file
        // falls back to one row for the file itself.
        String[] names = uri.getPath().endsWith("/children") ? file(id).list() : null;
        for (String doc : names == null ? new String[] {id} : names) {
            String docId = names == null ? doc : child(id, doc);
            File f = file(docId);
            // Missing files give no row, so a query for a deleted document comes back empty.
            if (!f.exists()) continue;
            MatrixCursor.RowBuilder row = c.newRow();
            // A MatrixCursor row skips columns that are not in the projection, so only the
            // requested ones are filled.
            row.add(Document.COLUMN_DOCUMENT_ID, docId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        // Matched by suffix, since the framework's method names carry a prefix.
        if (method.endsWith("createDocument")) {
            String created = child(id, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                boolean ok = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? file(created).mkdirs() : file(created).createNewFile();
                if (ok) out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, created));
            } catch (IOException e) {
                return out;
            }
        } else if (method.endsWith("deleteDocument")) {
            file(id).delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns mode strings such as "r" or "rw" into the open flags.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
