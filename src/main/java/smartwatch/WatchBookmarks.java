/*
 * Answers the watch's bookmark requests: decodePosition splits a "lon:lat" microdegree pair, and
 * getInfo scans the stored bookmark lines for the one whose timestamp equals the id.
 */
package smartwatch;

import android.content.Context;

import app.ui.BookmarkEntry;

/**
 * The bookmark list that the watch asks for.
 */
public final class WatchBookmarks {
    public static final int maxCount = 50;

    /** "lonE6:latE6" to {lonE6, latE6}; a non-number throws NumberFormatException. */
    public static int[] decodePosition(String s) {
        // Parts after the second are ignored, and a single number with no colon throws
        // ArrayIndexOutOfBoundsException; "139767124:35681236" gives {139767124, 35681236}.
        String[] v = s.split(":");
        return new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1])};
    }

    /**
     * name, memo, latitude and longitude of the bookmark with this id (its registration time,
     * BookmarkEntry.timestamp), tab-separated; "" if none.
     */
    public static String getInfo(Context context, String id) {
        // A non-numeric id throws NumberFormatException before any bookmark is read.
        long idl = Long.parseLong(id);
        BookmarkEntry bk = new BookmarkEntry();
        String[] inf = new String[21];
        for (String line : BookmarkEntry.loadRawList(context)) {
            bk.parseInto(line, inf);
            // The first matching line wins, so a later duplicate timestamp is never returned.
            if (bk.timestamp == idl) return bk.name + "\t" + bk.memo + "\t" + bk.lat + "\t" + bk.lon;
        }
        return "";
    }
}
