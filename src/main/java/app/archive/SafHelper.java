/*
 * Static helpers shared by SafDocument: a name lookup among a tree document's children, cursor
 * closing, debug logging gated by MainAct.debugMode, and thin wrappers over DocumentsContract.
 * findFileDirect queries with the projection array, whose column order fixes the indices 0, 1 and
 * 2 read from its cursor. It returns a SafDocument with displayName and lastModified preset, so
 * that document's getters skip their own queries.
 */
package app.archive;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.selrovio.chizroid.MainAct;

import java.io.FileNotFoundException;

import app.ui.StringUtil;

public abstract class SafHelper {
    public static final String[] projection = {
            "document_id",
            "_display_name",
            "last_modified"
    };

    public static SafDocument findFileDirect(Context context, ContentProviderClient providerClient, Uri safBaseUri,
                                             String fileName) {
        ContentResolver resolver = null;
        // A non-null ContentProviderClient is used in place of the resolver; the resolver is
        // fetched only when no client is given.
        if (providerClient == null) {
            resolver = context.getContentResolver();
        } else {
            logDebug("use CPC findFileDirect");
        }

        final Uri childrenUri =
                DocumentsContract.buildChildDocumentsUriUsingTree(safBaseUri, DocumentsContract.getDocumentId(safBaseUri));

        Cursor c = null;
        Uri foundDocumentUri;

        try {
            if (providerClient != null) {
                c = providerClient.query(childrenUri, projection, null, null, null);
            } else {
                c = resolver.query(childrenUri, projection, null, null, null);
            }
            // Linear scan: the first child whose display name equals fileName exactly
            // (case-sensitive) wins, and later duplicates are ignored.
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final String displayName = c.getString(1);
                // A null modification time becomes 0 rather than leaving the preset null, so
                // getLastModified on the result never queries.
                final long lastModified = c.isNull(2) ? 0 : c.getLong(2);
                if (fileName.equals(displayName)) {
                    foundDocumentUri = DocumentsContract.buildDocumentUriUsingTree(safBaseUri, documentId);
                    SafDocument df = new SafDocument(context, foundDocumentUri);
                    df.displayName = displayName;
                    df.lastModified = lastModified;
                    logDebug("findFileDirect finish");
                    return df;
                }
            }
            return null;

        } catch (Exception e) {
            // Any exception, including a null cursor or a null fileName, yields null, the same as
            // no match.
            return null;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Null cursors are ignored; runtime exceptions from closing propagate while checked ones are
     * dropped. closeCursorQuietly behaves the same way.
     */
    public static void closeCursor(Cursor c) {
        if (c != null) {
            try {
                StringUtil.close(c);
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception e) {
            }
        }
    }

    public static void closeCursorQuietly(Cursor c) {
        // quiet close
        if (c != null) {
            try {
                StringUtil.close(c);
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignore) {
            }
        }
    }

    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz DocContractApi21", msg);
        }
    }

    /**
     * The granted folder as the provider names it, such as "primary:Download/maps".
     */
    public static String describeUri(Uri treeUri) {
        // Only parses the URI; no provider is queried.
        return DocumentsContract.getTreeDocumentId(treeUri);
    }

    public static Uri createDocument(Context context, Uri treeUri, final String mimeType,
                                     String displayName) {
        Uri result = null;
        try {
            result = DocumentsContract.createDocument(context.getContentResolver(), treeUri, mimeType, displayName);
        } catch (java.io.FileNotFoundException fe) {
            // FileNotFoundException is rethrown unchecked, so callers need no try; a null return
            // from DocumentsContract.createDocument still passes through.
            throw new RuntimeException(fe);
        }

        return result;
    }
}
