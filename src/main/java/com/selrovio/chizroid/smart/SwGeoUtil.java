/*
 * getRouteLines reads the watch's position from the query and measures every waypoint of every
 * bookmark group with Location.distanceBetween. It then sorts the results by distance and writes
 * the first MAX_LINES as text lines.
 */
package com.selrovio.chizroid.smart;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui.BookmarkStorage;
import app.ui.Waypoint;

/**
 * Distances from the watch's position to the bookmarks, for the watch's bookmark display.
 */
public final class SwGeoUtil {

    /** At most this many nearest bookmarks are sent. */
    public static final int MAX_LINES = 20;

    /**
     * query is "lonE6,latE6[,radius]". Returns one line per bookmark, nearest first:
     * name, distance in metres, bearing in degrees, latE6, lonE6, separated by tabs.
     */
    public static String getRouteLines(Context context, String query) {
        String[] q = TextUtils.split(query, ",");
        // Fewer than two fields, including an empty query, gives an empty answer; a non-numeric
        // field throws NumberFormatException.
        if (q.length < 2) return "";
        double lon = Integer.parseInt(q[0]) / 1e6;
        // The query "1500000,2500000" becomes longitude 1.5 and latitude 2.5.
        double lat = Integer.parseInt(q[1]) / 1e6;

        List<Object[]> found = new ArrayList<>();
        // res is reused for every waypoint; its values are copied into the new array straight
        // away.
        float[] res = new float[2];
        for (Iterator it = BookmarkStorage.loadBookmarkMap(context).keySet().iterator(); it.hasNext(); ) {
            for (Object o : BookmarkStorage.loadPosList(context, (Integer) it.next())) {
                Waypoint wp = (Waypoint) o;
                Location.distanceBetween(lat, lon, wp.lat, wp.lon, res);
                // res[0] is metres and res[1] the bearing from -180 to 180. Adding 360 and taking
                // the remainder maps -90 to 270 and leaves 45 at 45.
                found.add(new Object[]{(int) res[0], wp, (int) ((res[1] + 360) % 360)});
            }
        }
        // Collections.sort is stable, so waypoints at the same whole metre keep their loading
        // order.
        Collections.sort(found, (a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < found.size() && i < MAX_LINES; i++) {
            Object[] f = found.get(i);
            Waypoint wp = (Waypoint) f[1];
            sb.append(wp.name).append('\t').append(f[0]).append('\t').append(f[2]).append('\t')
                    .append((int) (wp.lat * 1e6)).append('\t').append((int) (wp.lon * 1e6)).append('\n');
        }
        return sb.toString();
    }
}
