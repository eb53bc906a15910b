/*
 * Confirms one of two dialog actions, with the mode fixed by which constructor built it. Built
 * from a BookmarkAct, it either opens a name-sort dialog or deletes a custom map entry, saves the
 * chosen sort mode and runs a follow-up task. Built from GpxManageAct, it sorts a copy of a list
 * and starts ConfirmState behind a progress dialog. The shared fields hold different types per
 * mode, so each branch casts them as its constructor stored them.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public final class GpxDeleteRequest implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object list;
    public final Object context;
    public final int index;
    public final Object bookmarkAct;

    /**
     * Sets mode 1, which falls to the default branch; the list stored here is later copied and
     * sorted.
     */
    public GpxDeleteRequest(int i, Activity activity, GpxManageAct gpxManageAct, List list, ActionRunnable2 actionRunnable2) {
        this.mode = 1;
        this.owner = gpxManageAct;
        this.list = list;
        this.context = activity;
        this.index = i;
        this.bookmarkAct = actionRunnable2;
    }

    /**
     * Sets mode 0; the int array is read as sort modes indexed by AppUtil.mapState, and the
     * ArrayList as waypoints.
     */
    public GpxDeleteRequest(int[] iArr, ArrayList arrayList, BookmarkAct bookmarkAct, int i, BookmarkTask2 bookmarkTask2) {
        this.mode = 0;
        this.list = iArr;
        this.context = arrayList;
        this.bookmarkAct = bookmarkAct;
        this.index = i;
        this.owner = bookmarkTask2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object obj = this.context;
        Object obj2 = this.owner;
        switch (this.mode) {
            case 0:
                int[] sortModes = (int[]) list;
                // A sort mode of 4 leads to the sort dialog instead of deleting and saving.
                if (sortModes[AppUtil.mapState] == 4) {
                    LinkedHashMap same_name = new LinkedHashMap();
                    for (int i = 0; i < ((ArrayList) obj).size(); i++) {
                        Waypoint waypoint = (Waypoint) ((ArrayList) obj).get(i);
                        if (!(waypoint == null || "".equals(waypoint.name))) {
                            // Keys by the name's hashCode, so waypoints sharing a name collapse to
                            // one entry that holds the last index seen and sits where that name
                            // first appeared; null entries and empty names are left out.
                            same_name.put(Integer.valueOf(waypoint.name.hashCode()), new String[]{waypoint.name, String.valueOf(i)});
                        }
                    }
                    GroupSortAdapter.showSortDialog((BookmarkAct) this.bookmarkAct, same_name, 0, 1, null, new MultiCallback(11, this), null);
                    break;
                } else {
                    // Deletes the custom map at index, then stores the selected sort mode under
                    // BKSORTMOD before running the follow-up task.
                    AppUtil.deleteCustomMap((BookmarkAct) this.bookmarkAct, this.index);
                    int sortMode = sortModes[AppUtil.mapState];
                    int[] intervals = SettingsStore.atIntervals;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((BookmarkAct) this.bookmarkAct).edit();
                    editor.putInt("BKSORTMOD", sortMode);
                    editor.apply();
                    ((BookmarkTask2) obj2).run();
                    break;
                }
            default:
                // Sorting a copy leaves the caller's list in its own order; size is the item count
                // handed to ConfirmState with the progress dialog.
                ArrayList arrayList = new ArrayList((List) list);
                Collections.sort(arrayList, new SortComparator(19));
                int size = arrayList.size();
                String message = ((GpxManageAct) obj2).getString(R.string.ba_batchedit_delete_d1);
                DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog((Activity) obj, message);
                progress.show();
                // The progress dialog is shown before ConfirmState starts, so it is visible while
                // that work runs.
                new ConfirmState(this, arrayList, progress, size).start();
                return;
        }
    }
}
