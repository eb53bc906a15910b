/*
 * Updates stored bookmark records in the background. Every raw record is loaded and parsed into a
 * BookmarkEntry. Entries whose timestamp is in addSet get a new trackIndex and a rebuilt label,
 * and entries in removeSet get a new altIndex. The list is written back only if something changed.
 * If pending is not empty, the bookmarks for those timestamps are looked up, their group id and
 * order are set to -1, they are grouped by each row's integer key and saved per group. A
 * DispatchTask2 with code 19 is always posted to the UI thread afterwards.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BookmarkSyncTask implements Runnable {
    public final Set pending;

    public final Activity activity;
    public final HashSet addSet;
    public final int addValue;
    public final HashSet removeSet;
    public final int removeValue;
    public final DetachSafeProgressDialog listener;
    public final DispatchTask2 onDone;
    public BookmarkSyncTask(Activity activity, HashSet addSet, int i, HashSet removeSet, int i0, Set set0, DetachSafeProgressDialog dialog, DispatchTask2 dispatchTask2) {
        this.activity = activity;
        this.addSet = addSet;
        this.addValue = i;
        this.removeSet = removeSet;
        this.removeValue = i0;
        this.pending = set0;
        this.listener = dialog;
        this.onDone = dispatchTask2;
    }

    @Override
    public final void run() {
        int modifiedCnt = 0;
        Activity act = this.activity;

        try {
            ArrayList records = BookmarkEntry.loadRecords(act);

            // One 21-slot buffer is shared by parseInto across all records, so no new array is
            // made per line.
            String[] parts = new String[21];
            for(int i = 0; i < records.size(); ++i) {
                String raw = (String)records.get(i);
                BookmarkEntry entry = new BookmarkEntry();
                entry.parseInto(raw, parts);
                boolean modified = false;
                // A timestamp in both sets changes both fields but still counts as one modified
                // record.
                if (this.addSet.contains(entry.timestamp)) {
                    entry.trackIndex = this.addValue;
                    // The label is rebuilt from the new track index, so it must be set after
                    // trackIndex.
                    entry.label = BookmarkEntry.formatTrackName(this.activity, entry.trackIndex, entry.name, entry.lon, entry.lat, entry.timestamp);
                    modified = true;
                }

                if (this.removeSet.contains(entry.timestamp)) {
                    entry.altIndex = this.removeValue;
                    modified = true;
                }

                if (modified) {
                    // Only changed rows are serialised again; all other raw strings stay exactly
                    // as loaded.
                    records.set(i, entry.toRawString());
                    modifiedCnt++;
                }
            }

            BookmarkAct.logDebug("jhModifiedCnt=" + modifiedCnt);
            // With modifiedCnt 0 nothing is written, so an unchanged list never touches storage.
            if (modifiedCnt > 0) {
                BookmarkEntry.saveRawList(this.activity, records);
            }

            if (!this.pending.isEmpty()) {
                List timestamps = new ArrayList(this.pending);
                Pair[] rows = BookmarkStorage.findBookmarksByDates(this.activity, timestamps);

                HashMap batchMap = new HashMap();
                // Null rows are skipped. Rows with the same first value are collected into one
                // list, so each key is saved once.
                for (Pair row : rows) {
                    if (row != null) {
                        Integer key = Integer.valueOf(((Integer) row.first).intValue());
                        if (batchMap.get(key) == null) {
                            batchMap.put(key, new ArrayList());
                        }
                        Waypoint point = (Waypoint) row.second;
                        point.groupId = -1;
                        point.groupOrder = -1;
                        ((List) batchMap.get(key)).add(point);
                    }
                }
                BookmarkStorage.saveBookmarksByGroup(this.activity, batchMap);
            }
        } finally {
            // Because this sits in finally, the UI thread is notified even when loading or saving
            // throws. The exception still propagates after the post.
            this.activity.runOnUiThread(new DispatchTask2(19, this));
        }
    }
}
