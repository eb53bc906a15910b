/*
 * Reads the recorded GPS log and turns each fixed-size record into a longitude/latitude pair. The
 * log comes either from the provider or from the upload file. Both methods synchronize on the
 * class, so loading and releasing do not interleave. loadRoute remembers its newest array and the
 * byte length it was built from. release accepts only that same array back. The next file load
 * hands it out again, without reading, as long as the file length has not changed.
 */
package com.selrovio.chizroid;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.ui.AppUtils;
import app.ui.BookmarkStorage;
import app.ui.DateTimeFields;
import app.ui.Pair;
import app.ui.SettingsStore;
import app.ui.TrackStore;
import app.ui.YtlogObserver;

/**
 * The GPS log being recorded (the ytlog record file upload.diff, or the ytlog app's provider when
 * "YTLUC" is set, as YtlogObserver reads it) as points for the maps drawn for the watch. Each
 * point is a Pair of longitude and latitude in 1e-6 degrees. An array handed back through
 * CyberJpMapView.releaseRoute is reused by the next load while the log has not grown.
 */
public final class RouteLoader {
    /**
     * Bytes per record; a log of 100 bytes yields 2 points, and its trailing 28 bytes are ignored.
     */
    private static final int RECORD_SIZE = 36;

    private static Pair[] lastLoaded;
    private static Pair[] released;
    private static long releasedLength = -1;

    /** The points of the log, oldest first; null when there is no log or it holds no point. */
    public static synchronized Pair[] loadRoute(Context context) {
        byte[] buf;
        if (SettingsStore.getStartPrefs(context).getBoolean("YTLUC", false)) {
            // The provider branch never reuses a released array; it always reads and parses.
            buf = AppUtils.queryBytes(context, "content://com.selrovio.ytlog_g.clink2/upload.diff-0");
        } else {
            File f = new File(YtlogObserver.getUploadFiles(context)[0]);
            // An unreadable or missing file gives null, like an empty log.
            if (!f.canRead()) return null;
            // An unchanged file length is taken to mean an unchanged log, so the released array is
            // returned without reading the file.
            if (released != null && releasedLength == f.length()) {
                Pair[] route = released;
                // Cleared so that a released array is handed out only once.
                released = null;
                return route;
            }
            try {
                buf = BookmarkStorage.readFileBytes(f);
            } catch (IOException e) {
                return null;
            }
        }
        int n = buf == null ? 0 : buf.length / RECORD_SIZE;
        if (n == 0) return null;
        Pair[] route = new Pair[n];
        for (int i = 0; i < n; i++) {
            DateTimeFields p = TrackStore.parseRecordAt(buf, i);
            route[i] = new Pair(p.lonE6, p.latE6);
        }
        // Stored from either branch, so a file load can compare against the length of a provider
        // load.
        releasedLength = buf.length;
        lastLoaded = route;
        return route;
    }

    /** Keeps a route that its caller is done with, for the next load of an unchanged log. */
    static synchronized void release(Pair[] route) {
        // Arrays other than the most recently loaded one are ignored, so a stale route is never
        // reused.
        if (route != null && route == lastLoaded) released = route;
    }
}
