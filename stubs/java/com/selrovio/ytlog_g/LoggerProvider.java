// Stand-in for the track logger app's provider (com.selrovio.ytlog_g, another app, not in this
// project): authority com.selrovio.ytlog_g.clink2. The logger keeps every fix it logs as one
// 36-byte record (little-endian: latitude and longitude in millionths of a degree as int32,
// altitude in metres as int16, time in ms as int64, accuracy in metres as int16, the segment colour
// as the byte at offset 28) and serves "upload.sdiff" (how many fixes it holds), "upload.diff-N"
// (the records from the N-th fix on) and "isarm" (the cue of the armed arrival alarm, empty when
// none is armed). Fixes come from record(), the alarm from arm()/disarm(): a test or run plays the
// logger's part with them. StopReceiver is the logger's receiver of the app's stop button
// (com.selrovio.chizroid.ACT_AS): it ends the ringing alarm, so isarm is empty again. The query must carry the time token (AppUtils.queryBytes adds it): hex of
// seconds / n, then the hex digit n, within a minute of now; anything else is refused.
// Tests and runs register it with Robolectric.setupContentProvider(LoggerProvider.class, AUTHORITY).
package com.selrovio.ytlog_g;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class LoggerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.selrovio.ytlog_g.clink2";
    static final int RECORD = 36;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private String cue = "";
    static LoggerProvider running;

    @Override
    public boolean onCreate() {
        running = this;
        return true;
    }

    public static final class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.selrovio.chizroid.ACT_AS".equals(intent.getAction()) && running != null) {
                running.disarm();
            }
        }
    }

    /** Logs one fix, as the logger does when its GPS reports one. */
    public synchronized void record(double lat, double lon, int altitude, int accuracy, long time, int colour) {
        ByteBuffer b = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) Math.round(lat * 1E6)).putInt((int) Math.round(lon * 1E6)).putShort((short) altitude)
                .putLong(time).putShort((short) accuracy);
        b.put(28, (byte) colour);
        log.write(b.array(), 0, RECORD);
    }

    /** Arms an arrival alarm (cue is the logger's token of it) or, with disarm, clears it. */
    public synchronized void arm(String cue) {
        this.cue = cue;
    }

    public synchronized void disarm() {
        this.cue = "";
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
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getLastPathSegment();
        if (path == null || uri.getQuery() == null || !tokenValid(uri.getQuery())) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] all = log.toByteArray();
        byte[] answer;
        if ("upload.sdiff".equals(path)) {
            answer = String.valueOf(all.length / RECORD).getBytes(StandardCharsets.UTF_8);
        } else if ("isarm".equals(path)) {
            answer = cue.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("upload.diff-")) {
            int from;
            try {
                from = Integer.parseInt(path.substring("upload.diff-".length()));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException(path);
            }
            int start = Math.min(Math.max(from, 0) * RECORD, all.length);
            answer = java.util.Arrays.copyOfRange(all, start, all.length);
        } else {
            throw new FileNotFoundException(path);
        }
        try {
            File out = File.createTempFile("ytlog", ".bin", getContext().getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(answer);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
            // the open descriptor keeps the data; a caller that polls leaves no files behind
            out.delete();
            return fd;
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
