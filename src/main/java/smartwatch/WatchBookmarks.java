package smartwatch;

import android.content.Context;

import com.selrovio.chizroid.Bookmark;

/**
 * The bookmark list that the watch asks for.
 */
public final class WatchBookmarks {
    public static final int maxCount = 50;

    /** "latE6:lonE6" to {latE6, lonE6}; a non-number throws NumberFormatException. */
    public static int[] decodePosition(String s) {
        String[] v = s.split(":");
        return new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1])};
    }

    /** name, memo, latitude and longitude of the bookmark with this id, tab-separated; "" if none. */
    public static String getInfo(Context context, String id) {
        long idl = Long.parseLong(id);
        Bookmark bk = new Bookmark();
        String[] inf = new String[20];
        for (String line : Bookmark.loadLines(context)) {
            bk.parse(line, inf);
            if (bk.id == idl) return bk.name + "\t" + bk.memo + "\t" + bk.lat + "\t" + bk.lon;
        }
        return "";
    }
}
