/*
 * Compares cloud bookmarks with local groups and sorts the differences into the caller's `added`,
 * `modified` and `deleted` lists, which take the shapes the apply step expects. It first records
 * every local group's name-to-id mapping into `sync.groupIds`. It then pages through the cloud
 * entries of each requested group name and matches them to local points by time or by name.
 * Unmatched cloud entries become add candidates, unless a bookmark with their time already exists.
 * Local points that no cloud entry has a time for are marked for deletion. It posts either a
 * "nothing to do" task or a summary task to the UI thread, and DownloadNoneTask with 1 is always
 * posted afterwards.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.util.SparseArray;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.cache.CacheStore;

import factory.BookmarkFactory;

import app.ui.Pair;
import app.ui.DetachSafeProgressDialog;
import app.ui.BookmarkStorage;
import app.ui.Waypoint;

public final class GpxSyncTask extends Thread {

    public final BookmarkSync sync;
    public final Activity activity;
    public final HashSet names;
    public final ArrayList deleted;
    public final ArrayList modified;
    public final ArrayList added;
    public final DetachSafeProgressDialog callback;

    public GpxSyncTask(BookmarkSync sync, Activity activity, HashSet names, ArrayList deleted, ArrayList modified, ArrayList added, DetachSafeProgressDialog callback) {
        this.sync = sync;
        this.activity = activity;
        this.names = names;
        this.deleted = deleted;
        this.modified = modified;
        this.added = added;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            ArrayList tmpList = new ArrayList();
            ArrayList<String> groupNames = new ArrayList();
            Iterator iterator = BookmarkStorage.loadBookmarkMap(this.activity).entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Integer groupId = (Integer) entry.getKey();
                // The first element of each stored value array is the group name.
                String groupName = ((String[]) entry.getValue())[0];
                groupNames.add(groupName);
                // Shared with the apply step, which uses this map to decide between saving into an
                // existing group and importing a new one.
                this.sync.groupIds.put(groupName, groupId);
            }

            Iterator<String> it = this.names.iterator();
            while (it.hasNext()) {
                String groupName2 = it.next();
                BookmarkSync.log("gn=" + groupName2);
                ArrayList tListAllMod = new ArrayList();
                ArrayList arrayList = new ArrayList();
                int i = 0;
                while (true) {
                    // Pages are requested at offsets 0, 100, 200 and so on until one comes back
                    // empty. For example, 250 entries give pages of 100, 100 and 50, then an empty
                    // page at 300.
                    ArrayList fetchPage = CacheStore.fetchEntries(i, this.activity, groupName2);
                    if (fetchPage == null) {
                        // A null page aborts the whole run, not just this group. The return still
                        // runs the finally block.
                        BookmarkSync.finishSync(this.activity);
                        return;
                    }
                    BookmarkSync.log("tmpList:" + fetchPage.size());
                    if (fetchPage.size() == 0) {
                        break;
                    }
                    arrayList.addAll(fetchPage);
                    i += 100;
                }

                Integer localGroupId = (Integer) this.sync.groupIds.get(groupName2);
                // Every entry of a group with no local id is an add candidate.
                if (localGroupId == null) {
                    Iterator iterator2 = arrayList.iterator();
                    while (iterator2.hasNext()) {
                        tmpList.add(new Pair(groupName2, (CloudEntry) iterator2.next()));
                    }
                    continue;
                }

                BookmarkSync.log("gno=" + localGroupId);
                ArrayList<Waypoint> localPoints = BookmarkStorage.loadPosList(this.activity, localGroupId);
                Iterator iterator3 = arrayList.iterator();
                while (iterator3.hasNext()) {
                    CloudEntry entry2 = (CloudEntry) iterator3.next();
                    // Match by time when exactly one local point has it, otherwise by name
                    Waypoint waypoint = null;
                    for (Waypoint point : localPoints) {
                        // `extra` holds the entry's time as millisecond text and is compared with
                        // the local point's time.
                        if (entry2.extra.equals(String.valueOf(point.time.getTime()))) {
                            // A second point with the same time cancels the time match and ends
                            // the scan, so the name fallback below runs.
                            if (waypoint != null) {
                                waypoint = null;
                                break;
                            }
                            waypoint = point;
                        }
                    }
                    if (waypoint == null) {
                        for (Waypoint point : localPoints) {
                            if (entry2.label.equals(point.name)) {
                                waypoint = point;
                                break;
                            }
                        }
                    }
                    if (waypoint != null) {
                        // The group id is stored in `sortKey` so the apply step can address the
                        // point's group.
                        waypoint.sortKey = localGroupId;
                        tListAllMod.add(new Pair(waypoint, entry2));
                    } else {
                        tmpList.add(new Pair(groupName2, entry2));
                    }
                }

                // Local points without a cloud entry of the same time
                nextPoint:
                for (Waypoint today : localPoints) {
                    Iterator iterator4 = arrayList.iterator();
                    while (iterator4.hasNext()) {
                        if (((CloudEntry) iterator4.next()).extra.equals(String.valueOf(today.time.getTime()))) {
                            continue nextPoint;
                        }
                    }
                    // A point matched only by name, whose time differs, is therefore also listed
                    // for deletion.
                    today.sortKey = localGroupId;
                    this.deleted.add(today);
                }

                ArrayList arrayList3 = new ArrayList(tListAllMod.size());
                Iterator it2 = tListAllMod.iterator();
                while (it2.hasNext()) {
                    arrayList3.add((CloudEntry) ((Pair) it2.next()).second);
                }
                // Full data is fetched only for matched entries. It is indexed by entry id so each
                // pair can find its fetched entry.
                ArrayList fetchEntries = BookmarkSync.fetchEntries(this.activity, arrayList3);
                arrayList3.clear();
                SparseArray sparseArray = new SparseArray();
                Iterator itEntry = fetchEntries.iterator();
                while (itEntry.hasNext()) {
                    CloudEntry entry3 = (CloudEntry) itEntry.next();
                    sparseArray.put(entry3.entryId, entry3);
                }
                Iterator itMod = tListAllMod.iterator();
                while (itMod.hasNext()) {
                    Pair pair = (Pair) itMod.next();
                    Waypoint waypoint2 = (Waypoint) pair.first;
                    Waypoint waypoint22 = BookmarkFactory.toWaypoint((CloudEntry) sparseArray.get(((CloudEntry) pair.second).entryId));
                    // A pair counts as modified only when `isChanged` reports a difference between
                    // the local point and the fetched one.
                    if (BookmarkSync.isChanged(waypoint2, waypoint22)) {
                        this.modified.add(new Pair(waypoint2, waypoint22));
                    }
                }
            }

            ArrayList arrayList4 = new ArrayList();
            for (int i5 = 0; i5 < tmpList.size(); i5++) {
                // A non-numeric `extra` would throw NumberFormatException, which is not caught
                // here; only the finally block runs.
                arrayList4.add(Long.valueOf(Long.parseLong(((CloudEntry) ((Pair) tmpList.get(i5)).second).extra)));
            }
            // Entries whose time already exists locally are not added again
            Pair[] existingPairs = BookmarkStorage.findBookmarksByDates(this.activity, arrayList4);
            int i6 = 0;
            // `existingPairs` is index-aligned with `tmpList`, and `i6` counts the candidates
            // skipped because their time already exists.
            for (int i7 = 0; i7 < tmpList.size(); i7++) {
                if (existingPairs[i7] == null) {
                    this.added.add((Pair) tmpList.get(i7));
                } else {
                    i6++;
                }
            }
            if (BookmarkAct.debugMode) {
                BookmarkSync.log("add:" + this.added.size());
                BookmarkSync.log("skipAddCount=" + i6);
                BookmarkSync.log("mod:" + this.modified.size());
                BookmarkSync.log("del:" + this.deleted.size());
            }
            if (this.added.isEmpty() && this.modified.isEmpty() && this.deleted.isEmpty()) {
                this.activity.runOnUiThread(new DownloadNoneTask(this, 0));
            } else {
                // The skipped count is handed to the UI task along with this task's three lists.
                this.activity.runOnUiThread(new androidx.emoji2.text.JobUiRunnable(i6, 16, this));
            }
        } catch (CloudException e) {
            // A cloud failure ends the sync without posting either result task.
            BookmarkSync.finishSync(this.activity);
        } finally {
            // Posted on every exit path, including the early return and a cloud failure, and after
            // either result task.
            this.activity.runOnUiThread(new DownloadNoneTask(this, 1));
        }
    }
}
