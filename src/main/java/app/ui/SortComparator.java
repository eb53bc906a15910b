/*
 * One Comparator serves many lists. compare switches on the kind fixed at construction and casts
 * both arguments to the type that case expects, so a list must be sorted with the code made for
 * its element type, or a ClassCastException follows. Ascending cases compare a then b; the
 * newest-first, highest-first and most-first cases swap them.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * The app's sort orders, one per kind code; each caller names its code. A code no case handles
 * keeps the order.
 */
public class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    /**
     * A null date counts as 0, so it sorts as the oldest: last in newest-first order and first in
     * oldest-first order.
     */
    private static long time(Date d) {
        return d == null ? 0L : d.getTime();
    }

    /**
     * String.valueOf turns a null name into the text "null", which then sorts among the real names
     * instead of throwing. Comparison is by char code, so "Z" sorts before "a".
     */
    private static int compareText(String a, String b) {
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 3: // arrival alarms, newest first
                // Long.compare avoids the overflow that subtracting two times could cause.
                return Long.compare(time(((Waypoint) b).time), time(((Waypoint) a).time));
            case 4: // arrival alarms by name
                return compareText(((Waypoint) a).name, ((Waypoint) b).name);
            case 5: // bookmarks near a route, nearest first
            case 8: // bookmarks, nearest first
                // Float.compare orders NaN after every number, so a NaN distance sorts last.
                return Float.compare(((BookmarkEntry) a).distance, ((BookmarkEntry) b).distance);
            case 6: // bookmarks around the position, nearest first (speed holds the distance)
                return Float.compare(((Waypoint) a).speed, ((Waypoint) b).speed);
            case 7: // (index, distance) pairs, nearest first
                return Float.compare((Float) ((Pair) a).second, (Float) ((Pair) b).second);
            case 9: // points by latitude, then longitude, for a binary search
                // Example: (35.1, 139.2) comes before (35.1, 139.5), which comes before (35.2,
                // 0.0).
                int c = Double.compare(((GeoPoint) a).lat, ((GeoPoint) b).lat);
                return c != 0 ? c : Double.compare(((GeoPoint) a).lon, ((GeoPoint) b).lon);
            case 10: // bookmarks by name
                return compareText(((Waypoint) a).name, ((Waypoint) b).name);
            case 11: // external maps by name
                return compareText(((TileInfo) a).name, ((TileInfo) b).name);
            case 12: // folder list entries by name
                // Unlike the name cases, keys are compared directly, so keys must not be null
                // here.
                return ((PrefEntry) a).key.compareTo(((PrefEntry) b).key);
            case 13: // GeoJSON layers by name
                return String.valueOf(((PaintConfig) a).name).compareTo(String.valueOf(((PaintConfig) b).name));
            case 14: // GeoJSON layers, oldest (lowest id) first
                return Integer.compare(((PaintConfig) a).id, ((PaintConfig) b).id);
            case 15: // GeoJSON layers, newest first
                return Integer.compare(((PaintConfig) b).id, ((PaintConfig) a).id);
            case 16: // GeoJSON import files by path
                return compareText((String) a, (String) b);
            case 19: // track list positions, highest first, so removing one keeps the others valid
                // Example: positions 2, 5, 3 sort to 5, 3, 2.
                return Integer.compare((Integer) b, (Integer) a);
            case 21: // tracks, newest first
                return Long.compare(time(((TimeRecord) b).startTime), time(((TimeRecord) a).startTime));
            case 22: // tracks, oldest first
                return Long.compare(time(((TimeRecord) a).startTime), time(((TimeRecord) b).startTime));
            case 23: // cache areas, most files first
                // Example: counts 3, 9, 1 sort to 9, 3, 1.
                return Integer.compare(((AreaItem) b).count, ((AreaItem) a).count);
            case 24: // map cache capacity rows by their kind
                return Integer.compare(((MapCapacityType) a).capacityType, ((MapCapacityType) b).capacityType);
            case 25: // place search results by label
                return compareText(((YamareLink) a).label, ((YamareLink) b).label);
            case 26: // MBTiles maps by name
                return compareText(((CellSourceParser) a).name, ((CellSourceParser) b).name);
            case 27: // bookmark indexes by latitude
                return Integer.compare(((IntPoint) a).y, ((IntPoint) b).y);
            case 28: // recent tracks by name
                return compareText(((RecentTrack) a).name, ((RecentTrack) b).name);
            case 29: // recent tracks, newest first
                // A larger trackId counts as newer here.
                return Long.compare(((RecentTrack) b).trackId, ((RecentTrack) a).trackId);
            default:
                // Returning 0 for every pair keeps the order because List.sort and
                // Collections.sort are stable.
                return 0;
        }
    }
}
