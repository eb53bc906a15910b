/*
 * Applies a downloaded sync result to the local bookmarks on a background thread. It first fetches
 * full data for the new cloud entries, groups them by target group name, and stores each group in
 * an existing local group or imports it as a new one. It then walks each local/cloud pair,
 * updating name and memo, position, pin colour and the extra attributes, and copies those extras
 * to the matching entry in the list loaded from YtlogObserver. Finally it deletes the removals.
 * `sync.groupIds` and `sync.groupPins` must already be filled, and a DispatchTask3 carrying a
 * result message is always posted to the UI thread at the end.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import factory.BookmarkFactory;

import app.ui.BookmarkEntry;
import app.ui.YtlogObserver;
import app.ui.DispatchTask3;
import app.ui.CommonGraphics;
import app.ui.BookmarkImporter;
import app.ui.DetachSafeProgressDialog;
import app.ui.BookmarkStorage;
import app.ui.BookmarkEditor;
import app.ui.Waypoint;
import app.ui.Pair;

public final class BookmarkApplyTask extends Thread {

    public final BookmarkSync sync;
    public final Activity activity;
    public final List newEntries;
    public final List updates;
    public final List removals;
    public final DetachSafeProgressDialog callback;

    public BookmarkApplyTask(BookmarkSync sync, Activity activity, List items, List split, List removals, DetachSafeProgressDialog callback) {
        this.sync = sync;
        this.activity = activity;
        this.newEntries = items;
        this.updates = split;
        this.removals = removals;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Default message, which is kept if an unchecked exception escapes; the finally block
        // still posts it.
        String message = this.activity.getString(R.string.ku_aborted);
        try {
            // Loaded once, before any change in this run, and used only for the deletions at the
            // end.
            ArrayList recordList = BookmarkEntry.loadRecords(this.activity);
            // Maps entry id to group name so each fully fetched entry can be traced back to the
            // group it was paired with.
            SparseArray sparseArray = new SparseArray();
            ArrayList arrayList2 = new ArrayList();

            Iterator iterator = this.newEntries.iterator();
            while (iterator.hasNext()) {
                Pair pair = (Pair) iterator.next();
                arrayList2.add((CloudEntry) pair.second);
                sparseArray.put(((CloudEntry) pair.second).entryId, (String) pair.first);
            }

            ArrayList<CloudEntry> entries = BookmarkSync.fetchEntries(this.activity, arrayList2);

            Map map = new HashMap();

            for (CloudEntry entry : entries) {
                String groupName = (String) sparseArray.get(entry.entryId);
                if (map.get(groupName) == null) {
                    map.put(groupName, new ArrayList());
                }
                Waypoint waypoint = BookmarkFactory.toWaypoint(entry);
                ((List) map.get(groupName)).add(waypoint);
            }

            Iterator groupIterator = map.entrySet().iterator();
            while (groupIterator.hasNext()) {
                Map.Entry entry2 = (Map.Entry) groupIterator.next();
                String groupName2 = (String) entry2.getKey();
                Integer groupId = (Integer) this.sync.groupIds.get(groupName2);
                // No local group of this name: import as a new group, using the stored pin index
                // or 0 when none was recorded.
                if (groupId == null) {
                    HashMap pinIndexes = this.sync.groupPins;
                    String str = (String) entry2.getKey();
                    short s = pinIndexes.get(str) == null ? (short) 0 : CommonGraphics.parsePinIndex(((Integer) this.sync.groupPins.get(str)).toString());
                    BookmarkImporter.mergeBookmarks(this.activity, (List) entry2.getValue(), groupName2, 100000, s, null);
                } else {
                    BookmarkStorage.saveBookmarks(this.activity, (List) entry2.getValue(), groupId);
                }
            }

            ArrayList armList = YtlogObserver.loadArmList(this.activity);
            ArrayList<Waypoint> updateTargets = new ArrayList<Waypoint>();

            for (Pair pair : (List<Pair>) this.updates) {
                Waypoint err = (Waypoint) pair.first;
                Waypoint waypoint2 = (Waypoint) pair.second;

                int sortKey = err.sortKey;
                String originalName = err.name;
                String comment = waypoint2.name;

                // The edit call runs if either the name or the memo differs; only a name change
                // needs a free name.
                if (!comment.equals(originalName) || !waypoint2.comment.equals(err.comment)) {
                    if (!comment.equals(originalName)) {
                        // Append a counter until the name is free in the group
                        int entryCounter = 1;
                        // Renames are per group, because `sortKey` holds the group id set by the
                        // diff step. For example, if "Cafe" and "Cafe (1)" both exist, the loop
                        // tries "Cafe (1)" and then "Cafe (2)". The suffix is always added to the
                        // incoming base name, never to an earlier attempt.
                        while (BookmarkStorage.loadBookmark(sortKey, this.activity, comment) != null) {
                            comment = waypoint2.name + " (" + entryCounter + ")";
                            entryCounter++;
                        }
                        BookmarkSync.log("name:" + originalName + "->" + comment);
                    }
                    // Records are reloaded for each call here, unlike `recordList`.
                    BookmarkEditor.updateNameAndMemo(this.activity, err, sortKey, comment, waypoint2.comment, BookmarkEntry.loadRecords(this.activity));
                }

                double updLatitude = waypoint2.lat;
                double updLongitude = waypoint2.lon;
                // Exact double comparison, so any difference in either coordinate triggers the
                // move.
                if (updLatitude != err.lat || updLongitude != err.lon) {
                    BookmarkEditor.updatePosition(this.activity, err, sortKey, updLatitude, updLongitude);
                }

                short incomingColor = waypoint2.iconId;
                int incomingShape = waypoint2.pointType;
                if (incomingColor != err.iconId || incomingShape != err.pointType) {
                    BookmarkEditor.setPinColor(this.activity, err, sortKey, incomingColor, incomingShape);
                }

                int resolvedMode;
                // `resolvedMode` becomes 1 when any extra attribute is taken from the cloud. Mode
                // is taken only if positive, and photo and note only if non-empty, so empty
                // incoming values never clear local ones.
                if (waypoint2.mode > 0 && waypoint2.mode != err.mode) {
                    err.mode = waypoint2.mode;
                    resolvedMode = 1;
                } else {
                    resolvedMode = 0;
                }
                if (!TextUtils.isEmpty(waypoint2.photo) && !waypoint2.photo.equals(err.photo)) {
                    err.photo = waypoint2.photo;
                    resolvedMode = 1;
                }
                if (!TextUtils.isEmpty(waypoint2.note) && !waypoint2.note.equals(err.note)) {
                    err.note = waypoint2.note;
                    resolvedMode = 1;
                }

                // Any positive serial counts as a change even when it equals the local one, so the
                // point is saved again.
                boolean timestampChanged = waypoint2.serial > 0;
                if (resolvedMode != 0 || timestampChanged) {
                    if (timestampChanged) {
                        err.serial = waypoint2.serial;
                    }
                    // Saves only this one point under its group id rather than rewriting the whole
                    // group.
                    HashMap<Integer, List<Waypoint>> dirtyGroups = new HashMap<Integer, List<Waypoint>>();
                    dirtyGroups.put(sortKey, Collections.singletonList(err));
                    BookmarkStorage.saveBookmarksByGroup(this.activity, dirtyGroups);

                    if (resolvedMode != 0) {
                        // Only the first matching entry is updated. Its photo and note are
                        // overwritten only where it already has a non-empty value, while the mode
                        // is always copied.
                        for (Object armEntry : armList) {
                            Waypoint armWaypoint = (Waypoint) armEntry;
                            if (!YtlogObserver.isSamePoint(armWaypoint, err)) {
                                continue;
                            }
                            armWaypoint.mode = err.mode;
                            if (!TextUtils.isEmpty(armWaypoint.photo)) {
                                armWaypoint.photo = err.photo;
                            }
                            if (!TextUtils.isEmpty(armWaypoint.note)) {
                                armWaypoint.note = err.note;
                            }
                            updateTargets.add(armWaypoint);
                            break;
                        }
                    }
                }
            }

            // Collected entries are written back in one batch call instead of one call per point.
            if (!updateTargets.isEmpty()) {
                YtlogObserver.updateBookmarksBatch(this.activity, updateTargets);
            }

            for (Object removedObj : (List<Object>) this.removals) {
                Waypoint deleteTarget = (Waypoint) removedObj;
                // `sortKey` here is the group id that the diff step set on each deleted point.
                BookmarkAct.deleteBookmark(this.activity, deleteTarget.sortKey, false, recordList, deleteTarget, false, null);
            }

            message = this.activity.getString(R.string.ku_download_finish);
        } catch (CloudException e) {
            // A null message is posted after a cloud failure, and the sync is ended here instead.
            message = null;
            BookmarkSync.finishSync(this.activity);
        } finally {
            this.activity.runOnUiThread(new DispatchTask3(this, 10, message));
        }
    }
}
