/*
 * Hands a place to MainAct.jumpToBookmark on the UI thread. The place's coordinates, name and time
 * are captured at construction and read only when run is called.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

/**
 * A place search hit just saved as a bookmark (kind 1): it becomes a mark on the map at the head of
 * the jump history, as a bookmark jumped to. Run in the background by
 * BookmarkStorage.runWithProgress; the mark is placed on the UI thread.
 */
public final class BookmarkSaveTask implements Runnable {
    public final MainAct activity;
    public final double lon;
    public final double lat;
    public final String name;
    public final long time;
    public final int kind;

    public BookmarkSaveTask(MainAct activity, double lon, double lat, String name, long time, int kind) {
        this.activity = activity;
        this.lon = lon;
        this.lat = lat;
        this.name = name;
        this.time = time;
        this.kind = kind;
    }

    @Override
    public void run() {
        // runOnUiThread is needed because run may execute on a background thread. Only lon, lat,
        // name and time come from this task; the other arguments are fixed as an empty text,
        // zeros, false and -1.
        activity.runOnUiThread(() -> activity.jumpToBookmark(lon, lat, name, "", 0, time, 0, 0, false, (short) 0, -1, -1));
    }
}
