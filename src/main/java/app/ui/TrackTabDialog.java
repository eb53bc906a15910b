package app.ui;

import android.app.AlertDialog;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;

public final class TrackTabDialog {

    public BookmarkRowAdapter trackAdapter;
    public BookmarkListAdapter routeAdapter, waypointAdapter;
    public ListView trackList, routeList, waypointList;

    public AlertDialog adlg;

    /** Per record timestamp: whether the record's position was found in the location list. */
    public final LongSparseArray<Boolean> timeFlags = new LongSparseArray<>();

    public LocationLoaderThread listener_;


    public boolean isVisible_;

    public View rootMain;
    public View leftPane, rightPane;

    public TabHost tabHost;

    public int selectedTab;

    /** Adds a flag for every record that has a time and no flag yet. */
    public static void fillTimeFlags(TrackTabDialog dlg, ArrayList<Waypoint> records, ArrayList<?> locs) {
        // A null location list counts as empty. Records without a time are skipped, and a
        // timestamp that already has a flag is not checked again, so records sharing a timestamp
        // take the first record's result.
        if (locs == null) locs = new ArrayList<>();
        MyLocDialog logDlg = new MyLocDialog((ArrayList<String>) locs);
        for (Waypoint ttb : records) {
            if (ttb.time != null && dlg.timeFlags.get(ttb.time.getTime(), null) == null) {
                int ix = logDlg.findRecordIndex(ttb.lat, ttb.lon);
                dlg.timeFlags.put(ttb.time.getTime(), ix >= 0);
            }
        }
    }
}
