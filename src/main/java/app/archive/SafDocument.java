/*
 * Wraps one Storage Access Framework document URI with the Context used to reach its provider, and
 * answers existence, name, modification time and child listings by querying the ContentResolver.
 * Each method opens a cursor for only the columns it needs and closes it through SafHelper in a
 * finally block, so a failed query ends as false, null, 0 or an empty array. When
 * SafHelper.findFileDirect presets displayName and lastModified, the getters return those values
 * without querying. Child URIs are built with the tree-based DocumentsContract helpers, so uri
 * must come from a tree grant.
 */
package app.archive;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.FilenameFilter;
import java.util.ArrayList;

import app.ui.MultiCallback2;

public final class SafDocument {
    public final Context context;
    public final Uri uri;
    /**
     * Null unless preset from outside; a name queried by getDisplayName is not stored here, so
     * later calls query again.
     */
    public String displayName;
    public Long lastModified;

    public SafDocument(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * Returns the document URI of the granted tree's root; below API 21 the tree helpers do not
     * exist and null comes back, so callers must check.
     */
    public static SafDocument fromTreeUri(Context context, Uri treeUri) {
        String documentId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            return new SafDocument(context, docUri);
        }
        return null;
    }

    public boolean exists() {
        Uri uri = this.uri;
        Context context = this.context;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[] { "document_id" }, null, null, null);
            // Any row means the document exists; an empty cursor, a null cursor (getCount throws)
            // or any provider exception gives false.
            return c.getCount() > 0;
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            return false;
        } finally {
            SafHelper.closeCursorQuietly(c);
        }
    }

    public String getDisplayName() {
        String s = this.displayName;
        if (s != null) {
            return s;
        }
        Uri uri = this.uri;
        Context context = this.context;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[] { "_display_name" }, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            SafHelper.closeCursorQuietly(c);
        }

        return null;
    }

    public SafDocument[] listFiles() {
        Context context = this.context;
        ContentResolver resolver = context.getContentResolver();
        Uri self = this.uri;
        // These calls sit outside the try, so a uri that is not a document URI throws here instead
        // of giving an empty list.
        Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(self,
                DocumentsContract.getDocumentId(self));
        ArrayList<Uri> results = new ArrayList<Uri>();
        Cursor c = null;
        try {
            c = resolver.query(docUri, new String[] { "document_id" }, null, null, null);
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                // Building each child against the tree URI keeps its URI tree-based, so listFiles
                // can be called on it too.
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(self,
                        documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            // Rows read before a failure are still returned, so the result is a partial or empty
            // array, never null.
            SafHelper.logDebug("Failed query: " + e);
        } finally {
            SafHelper.closeCursor(c);
        }

        Uri[] result = results.toArray(new Uri[results.size()]);

        SafDocument[] resultFiles = new SafDocument[result.length];
        for (int i = 0; i < result.length; i++) {
            // Children carry no preset name or time, so each getter on them runs its own query.
            resultFiles[i] = new SafDocument(context, result[i]);
        }
        return resultFiles;
    }

    // The filter sees only the display name; entries with a negative modification time are skipped.
    public SafDocument[] listFilesFiltered(MultiCallback2 callback1) {
        Context context = this.context;
        ContentResolver resolver = context.getContentResolver();
        Uri self = this.uri;
        Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(self,
                DocumentsContract.getDocumentId(self));
        ArrayList<Uri> results = new ArrayList();
        Cursor c = null;
        try {
            // Name and time are read only for filtering and are not preset on the returned
            // documents.
            c = resolver.query(docUri, new String[] { "document_id", "_display_name", "last_modified" }, null, null, null);
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                String displayName = c.getString(1);
                long lastModified = c.getLong(2);
                // The filter receives a null directory. If callback1.target is not a
                // FilenameFilter, the cast throws inside the try, ending the loop with the entries
                // accepted so far.
                if (!((FilenameFilter) callback1.target).accept(null, displayName)) {
                    continue;
                }
                if (lastModified < 0) {
                    continue;
                }
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(self, documentId);
                results.add(documentUri);
            }
        } catch (Exception e) {
            SafHelper.logDebug("Failed query: " + e);
        } finally {
            SafHelper.closeCursor(c);
        }

        Uri[] result = (Uri[]) results.toArray(new Uri[0]);

        SafDocument[] resultFiles = new SafDocument[result.length];
        for (int i = 0; i < result.length; i++) {
            resultFiles[i] = new SafDocument(context, result[i]);
        }
        return resultFiles;
    }

    public long getLastModified() {
        Long l = this.lastModified;
        if (l != null) {
            return l;
        }
        Uri uri = this.uri;
        Context context = this.context;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = resolver.query(uri, new String[] { "last_modified" }, null, null, null);
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
        } finally {
            SafHelper.closeCursorQuietly(c);
        }

        // 0 stands for a missing row, a null column and a failed query alike, so it cannot be told
        // apart from a real time of 0.
        return 0;
    }
}
