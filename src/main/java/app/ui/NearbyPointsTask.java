/*
 * Background runnable that gathers recorded points from every group key in counts, sorts them by
 * distance from the map's current point and passes the nearest ones to the UI. It first adds the
 * names of layer segments that hold data to ids. It then joins each group's record list with a
 * label map while reporting progress from 5% towards 90%. results receives (position, name) pairs
 * up to a configured limit, and the whole sorted list goes to a TrackTaskRunnable. A closing
 * ClickTask is always posted to the UI thread, even when an exception escapes.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class NearbyPointsTask implements Runnable {
    public final MainAct act;
    public final HashSet ids;
    public final DetachSafeProgressDialog progress;
    public final String title;
    public final LinkedHashMap counts;
    public final ArrayList results;
    public final View anchor;
    public final LinearLayout layout;
    public final MainActAction listener;
    public final AlertDialog dialog;

    public NearbyPointsTask(MainAct act, HashSet ids, DetachSafeProgressDialog progress, String title, LinkedHashMap counts, ArrayList results, View anchor, LinearLayout layout, MainActAction listener, AlertDialog dialog) {
        this.act = act;
        this.ids = ids;
        this.progress = progress;
        this.title = title;
        this.counts = counts;
        this.results = results;
        this.anchor = anchor;
        this.layout = layout;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LinkedHashMap map = this.counts;
        String str = this.title;
        DetachSafeProgressDialog jVar = this.progress;
        MainAct act = this.act;
        try {
            // Segment 0 pairs with baseLats, and segments 1 to 29 pair with cachedPageLists 0 to
            // 28. So segments needs at least 30 entries and the page list at least 29.
            if (act.baseLats != null) {
                this.ids.add(act.layerStack.segments[0].name);
            }
            for (int i = 0; i < 29; i++) {
                if (((int[]) act.cachedPageLists.get(i)).length > 0) {
                    this.ids.add(act.layerStack.segments[i + 1].name);
                }
            }
            LinkedHashMap mapLoadLabelMap = TrackStore.loadEntries(act);
            ArrayList arrayList = new ArrayList(200);
            int i3 = 5;
            BookmarkStorage.setProgressMessage(act, jVar, str + " 5%");
            // Groups share the progress range between 5% and 90%
            int size = 85 / map.size();
            for (Integer key : (Set<Integer>) map.keySet()) {
                int iIntValue = key;
                TallyMap tallyMapReadRecordList = TallyMap.readRecordList(act, iIntValue);
                // Groups without a record list are skipped without advancing the progress figure.
                if (tallyMapReadRecordList == null) {
                    continue;
                }
                List listLoadRecordsForGroup = TrackStore.readKukanList(act, iIntValue);
                for (int i4 = 0; i4 < listLoadRecordsForGroup.size(); i4++) {
                    TimeRecord timeRecord = (TimeRecord) listLoadRecordsForGroup.get(i4);
                    // A record's offsetMs looks up its label and its flags looks up the tallied
                    // track. Records missing either are dropped, and found tracks are filled in
                    // place.
                    String[] strArr = (String[]) mapLoadLabelMap.get(timeRecord.offsetMs);
                    if (strArr != null) {
                        int i5 = timeRecord.flags;
                        RecentTrack recentTrack = (RecentTrack) tallyMapReadRecordList.counts.get(i5);
                        if (recentTrack != null) {
                            recentTrack.name = strArr[0];
                            recentTrack.groupId = iIntValue;
                            recentTrack.trackId = timeRecord.offsetMs;
                            recentTrack.lastPos = timeRecord.flags;
                            arrayList.add(recentTrack);
                        }
                    }
                }
                i3 += size;
                BookmarkStorage.setProgressMessage(act, jVar, str + " " + i3 + "%");
            }
            if (!arrayList.isEmpty()) {
                Waypoint centerPoint = act.getCurrentPoint();
                // Scaled to integer microdegrees for the comparator; 35.5 becomes 35500000.
                int lat = (int) (centerPoint.lat * 1E06);
                int lon = (int) (centerPoint.lon * 1E06);
                Collections.sort(arrayList, new DistanceComparator(lat, lon));
                TrackStore.logDebug("sorted");
                BookmarkStorage.setProgressMessage(act, jVar, str + " 90%");
                // At most the configured count is listed, fewer if fewer tracks were found.
                int iMin = Math.min(SettingsStore.getRtc2(act), arrayList.size());
                for (int i8 = 0; i8 < iMin; i8++) {
                    RecentTrack recentTrack2 = (RecentTrack) arrayList.get(i8);
                    this.results.add(new Pair(Integer.valueOf(i8), recentTrack2.name));
                }
                // The UI task is posted only when something was found; the finally task runs
                // either way.
                act.runOnUiThread(new TrackTaskRunnable(this, 2, arrayList));
            }
        } finally {
            act.runOnUiThread(new ClickTask(17, this));
        }
    }
}
