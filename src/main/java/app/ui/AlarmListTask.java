/*
 * Runs one of three alarm-list jobs on an ArrivalAlarmList2Act, chosen by kind. Kind 0 reloads the
 * alarms and redraws the current group's rows. Kind 1 shows a progress dialog and starts a
 * BackgroundTask. Any other kind rebuilds the group pages from the stored alarms and then picks
 * the page and list row to show. That rebuild first drops alarms that lookupAlarm cannot match,
 * then drops alarms at the same point as an earlier one, and fills groupList and groupIndexMap
 * only when both checks find nothing; otherwise a dialog lists the offending names. Results go
 * into the activity's fields for later calls to read.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class AlarmListTask implements Runnable {

    public final ArrivalAlarmList2Act activity;
    /**
     * Selects the job in run: 0, 1, or any other value for the group rebuild.
     */
    public final int kind;

    public AlarmListTask(ArrivalAlarmList2Act activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ArrivalAlarmList2Act updater = this.activity;
                ArrayList list = YtlogObserver.loadArmList(updater);
                updater.rebuildPositionIndex(list);
                updater.toggleBatchMode();
                updater.alarmList = updater.loadGroupAdapter(updater.currentGroup, updater.alarmList, updater.listView);
                // The refreshing flag is raised around refreshRowViews so a refresh already under
                // way is not started a second time, and it is cleared afterwards so the next
                // reload can refresh again.
                if (!updater.refreshing) {
                    updater.refreshing = true;
                    updater.refreshRowViews();
                    updater.refreshing = false;
                }
                updater.updateTitle();
                ArrivalAlarmList2Act.restoreScrollPosition(updater);
                return;
            }
            case 1: {
                ArrivalAlarmList2Act act = this.activity;
                Dialog pd = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
                pd.show();
                // The dialog is shown before the task starts, and the task is handed both this
                // runnable and the dialog.
                new BackgroundTask(this, 0, pd).start();
                return;
            }
            default: {
                ArrivalAlarmList2Act act = this.activity;
                // groupList holds page titles and groupIndexMap maps a page position to a group
                // id; both start empty on every rebuild.
                act.groupList = new ArrayList();
                act.groupNames = BookmarkStorage.loadBookmarkMap(act);
                act.groupIndexMap = new HashMap();
                ArrayList alarms = YtlogObserver.loadArmList(act);

                HashSet usedGroupIds = new HashSet();
                ArrayList missingNames = new ArrayList();

                // Walks backwards so that removing an unmatched alarm does not shift indices still
                // to be visited; each matched alarm adds its sortKey to the set of group ids in
                // use.
                for (int bi = alarms.size() - 1; bi >= 0; bi--) {
                    Waypoint wp = (Waypoint) alarms.get(bi);

                    Waypoint matched = ArrivalAlarmList2Act.lookupAlarm(act.sortedAlarms, wp);
                    if (matched == null) {
                        missingNames.add(wp.name);
                        alarms.remove(bi);
                    } else {
                        usedGroupIds.add(matched.sortKey);
                    }
                }

                // When any alarm is unmatched, the duplicate check and grouping are skipped, so
                // groupList and groupIndexMap stay empty; the sorted names are listed in the
                // dialog.
                if (!missingNames.isEmpty()) {
                    Collections.sort(missingNames);

                    final AlertDialog.OnClickListener onClick = new BookmarkDialogClick(0);
                    AlertDialog dialog = new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.aal2_invalid_dt).
                            setMessage(act.getString(R.string.aal2_invalid_dm) + "\n" + TextUtils.join("\n", missingNames)).
                            setPositiveButton(R.string.dialog_close, onClick).
                            show();
                    // The dismiss listener receives the alarm list with the unmatched entries
                    // already removed, and kind 0.
                    dialog.setOnDismissListener(new ArrivalDismissListener(act, alarms, 0));
                } else {
                    // Duplicate checks read this unchanged copy, so removals from alarms never
                    // disturb the lower indices still compared. Each alarm is compared only with
                    // earlier ones, so the first of equal points survives: for [A, B, A2] with A2
                    // at A's point, bi=2 meets A at di=0, records A2's name and removes it.
                    ArrayList sortedAlarms = new ArrayList(alarms);

                    ArrayList duplicateNames = new ArrayList();

                    for (int bi = alarms.size() - 1; bi >= 0; bi--) {
                        Waypoint wp = (Waypoint) alarms.get(bi);

                        for (int di = bi - 1; di >= 0; di--) {
                            if (YtlogObserver.isSamePoint((Waypoint) sortedAlarms.get(di), wp)) {
                                duplicateNames.add(wp.name);
                                alarms.remove(bi);
                                break;
                            }
                        }
                    }

                    if (duplicateNames.isEmpty()) {
                        int groupIdx = 0;

                        // Pages follow the iteration order of groupNames and skip ids no alarm
                        // uses; with used ids 3 and 7 the map becomes {0:3, 1:7} and groupList
                        // gets the first name of each entry.
                        for (Iterator it = act.groupNames.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry entry = (Map.Entry) it.next();
                            Integer groupId = (Integer) entry.getKey();
                            String[] names = (String[]) entry.getValue();

                            if (!usedGroupIds.contains(groupId)) {
                                continue;
                            }
                            act.groupList.add(names[0]);

                            if (ArrivalAlarmList2Act.debug) {
                                ArrivalAlarmList2Act.logDebug("metaDataIdMap: i=" + groupIdx + ":id=" + groupId);
                            }

                            act.groupIndexMap.put(groupIdx, groupId);
                            groupIdx++;
                        }

                        // Id -1 gets a fixed label and is added after every named group, so it is
                        // the last page when present.
                        if (usedGroupIds.contains(-1)) {
                            act.groupList.add(act.getString(R.string.ba_groupname_sh));
                            act.groupIndexMap.put(groupIdx, -1);
                        }

                        // Looks for the page that shows currentGroup; if none does, position 0 is
                        // kept.
                        act.currentPos = 0;

                        for (Iterator it = act.groupIndexMap.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry entry = (Map.Entry) it.next();
                            if (((Integer) entry.getValue()).intValue() == act.currentGroup
                                    && entry.getKey() != null) {
                                act.currentPos = ((Integer) entry.getKey()).intValue();
                                break;
                            }
                        }

                        // With no groups, currentGroup becomes -1 and a long toast reports no
                        // data. Otherwise currentGroup is reset to the id at currentPos, which
                        // moves it to the first page's group when the old group is gone.
                        if (act.groupIndexMap.isEmpty()) {
                            act.currentGroup = -1;

                            Toast.makeText(act, R.string.gma_t_nodata, 1).show();
                            act.updateTitle();
                        } else {
                            act.currentGroup = ((Integer) act.groupIndexMap.get(Integer.valueOf(act.currentPos))).intValue();
                        }

                        // The pager adapter is notified only when it has been created.
                        AdapterUpdater pagerAdp = act.pagerAdapter;
                        if (pagerAdp != null) {
                            pagerAdp.notifyDataSetChanged();
                        }
                    } else {
                        // Duplicate names are sorted for display, and the group maps stay empty in
                        // this case.
                        Collections.sort(duplicateNames);

                        final DialogInterface.OnClickListener onClick = new BookmarkDialogClick(1);
                        AlertDialog dialog = new AlertDialog.Builder(act)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.aal2_duplicate_dt)
                                .setMessage(
                                        act.getString(R.string.aal2_duplicate_dm) + "\n" + TextUtils.join("\n", duplicateNames)).setPositiveButton(R.string.dialog_close, onClick)
                                .show();
                        // The dismiss listener receives the list with the later duplicates
                        // removed, and kind 1.
                        dialog.setOnDismissListener(new ArrivalDismissListener(act, alarms, 1));
                    }
                }

                // initialIndex is a one-shot request: -1 asks for the last page, a value of 0 or
                // more asks for the page whose group id equals it (page 0 if none does), and both
                // cases then set it to -2 so later rebuilds start at page 0.
                if (act.initialIndex == -1) {
                    act.pendingSelect = act.groupIndexMap.size() - 1;
                    act.initialIndex = -2;
                } else if (act.initialIndex >= 0) {
                    act.pendingSelect = 0;
                    for (Iterator it = act.groupIndexMap.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry entry = (Map.Entry) it.next();
                        if (((Integer) entry.getValue()).intValue() == act.initialIndex) {
                            act.pendingSelect = ((Integer) entry.getKey()).intValue();
                            break;
                        }
                    }
                    act.initialIndex = -2;
                } else {
                    act.pendingSelect = 0;
                }

                // A saved scroll state overrides the page choice when its first value is 0 or
                // more; its second value, when 0 or more, is the list row to select.
                Pair scroll = ArrivalAlarmList2Act.readScrollState(act);
                int topIndex = ((Integer) scroll.first).intValue();
                int topOffset = ((Integer) scroll.second).intValue();
                ArrivalAlarmList2Act.logDebug("ti=" + topIndex + ",ci=" + topOffset);

                if (topIndex >= 0) {
                    act.pendingSelect = topIndex;
                }

                try {
                    // currentPos is set from pendingSelect before the group is selected and the
                    // pager moved to it.
                    act.currentPos = act.pendingSelect;
                    ArrivalAlarmList2Act.selectGroup(act, act.currentPos);
                    act.viewPager.setCurrentItem(act.currentPos);

                    if (topOffset >= 0) {
                        act.listView.setSelection(topOffset);
                    } else if (act.lastKey != null && act.alarmList != null) {
                        for (int bi = 0; bi < act.alarmList.size(); bi++) {
                            Waypoint wp = (Waypoint) act.alarmList.get(bi);
                            if ((wp.lat + " " + wp.lon).equals(act.lastKey)) {
                                act.listView.setSelection(bi);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // failures while restoring the selection are ignored
                }
                return;
            }
        }
    }
}
