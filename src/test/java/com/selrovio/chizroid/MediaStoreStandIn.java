/*
 * Serves the media store's authority for tests from an in-memory list of rows. insert adds a row
 * and returns its content Uri, openFile maps the id in a Uri to a file in the provider's cache
 * folder, and query lists the rows newest first. A gallery save therefore runs insert and then
 * openFile for writing. A reader queries and then opens for reading.
 */
package com.selrovio.chizroid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Stand-in for the system's media store (authority "media"), for tests: images inserted on any
 * volume get a row (id, name, times) and a file under the provider's own folder, which
 * content://media/external/images/media/ID opens; queries list the rows newest first.
 */
public final class MediaStoreStandIn extends ContentProvider {
    /**
     * Each row holds id, display name, date added and date modified, in the query's column order.
     */
    final ArrayList<Object[]> rows = new ArrayList<>();

    public static MediaStoreStandIn install() {
        return org.robolectric.Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Files are named by id, in a mediastore folder under the cache dir that is created on demand.
     */
    File fileOf(long id) {
        File dir = new File(getContext().getCacheDir(), "mediastore");
        dir.mkdirs();
        return new File(dir, id + ".jpg");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids start at 1 and follow the row count, so the second insert gets 2.
        long id = rows.size() + 1;
        // Both dates are seconds plus the id, so a later insert is always newer, even within the
        // same second.
        long now = System.currentTimeMillis() / 1000L;
        rows.add(new Object[]{id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), now + id, now + id});
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(ContentUris.parseId(uri));
        // A mode containing w creates or truncates the file for writing; any other mode opens it
        // read-only.
        return ParcelFileDescriptor.open(file, mode.contains("w")
                ? ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED});
        // Rows are added from last to first, so the newest comes first whatever sortOrder asks.
        for (int i = rows.size() - 1; i >= 0; i--) {
            cursor.addRow(rows.get(i));
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing and report one row.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes change nothing and report none.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }
}
