// Stand-in for the companion PDF print app's provider (com.selrovio.chizpdf, another app, not in this
// project): authority com.selrovio.chizpdf.pp, path "wh" answers "width,height,label" of the area one
// sheet covers, in metres on the ground, for the paper and scale set on it (A4 landscape at 1:25000
// unless a test sets others). The query must carry the app's time token (TrackStore.queryToken):
// hex(seconds / n) then the hex digit n, within a minute of now; anything else is refused.
// Tests register it with Robolectric.setupContentProvider(PrintRangeProvider.class, AUTHORITY).
package com.selrovio.chizpdf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PrintRangeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrovio.chizpdf.pp";

    /** Paper width and height in millimetres, and the map scale's denominator. */
    public static int paperWidthMm = 297, paperHeightMm = 210, scale = 25000;
    public static String paperName = "A4";

    @Override
    public boolean onCreate() {
        return true;
    }

    static boolean tokenValid(String token) {
        try {
            int n = Integer.parseInt(token.substring(token.length() - 1), 16);
            long sec = Long.parseLong(token.substring(0, token.length() - 1), 16) * n;
            return n > 0 && Math.abs(System.currentTimeMillis() / 1000L - sec) < 60;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"wh".equals(uri.getLastPathSegment()) || uri.getQuery() == null || !tokenValid(uri.getQuery())) {
            throw new FileNotFoundException(uri.toString());
        }
        long widthM = (long) paperWidthMm * scale / 1000L;
        long heightM = (long) paperHeightMm * scale / 1000L;
        String answer = widthM + "," + heightM + "," + paperName + " 1:" + scale;
        try {
            File out = File.createTempFile("range", ".txt", getContext().getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(answer.getBytes(StandardCharsets.UTF_8));
            }
            return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "text/plain";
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
