/*
 * Handles clicks on the track-management screen, picking its behavior from the action number fixed
 * at construction and reading or changing the activity's shared state: navMode, groupKeys,
 * trackList and batchSelection. Some actions rebuild the drawer list, either all groups or the
 * recent tracks joined with their group names, and others open the drawer or a group menu. The
 * batch actions turn the sorted selection set into a list of slots and pass it, with an
 * ActionRunnable2 callback, to the move, delete or export dialogs. The export action inflates its
 * dialog layout, sets its widgets' starting state and hands them to the dialog's button listeners.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeSet;

/**
 * One instance per button: actionId picks the branch in onClick, and activity is the screen whose
 * fields every branch reads or writes.
 */
public final class GpxManageClickListener implements View.OnClickListener
{
    public final int actionId;
    public final GpxManageAct activity;

    public GpxManageClickListener(GpxManageAct act, int id) {
        this.actionId = id;
        this.activity = act;
    }

    @Override
    public final void onClick(View view) {
        GpxManageAct activity = this.activity;
        switch (actionId) {
            // Action 0 goes back to the group list; navMode 0 is also the state that action 2
            // checks before it restores the scroll position.
            case 0 -> {
                activity.navMode = 0;
                activity.reloadGroups();
            }


            // Sets navMode 2 and replaces groupKeys; the loop fills nameLabels and groupKeys
            // together, so label i always matches key i.
            case 1 -> { // Recent
                activity.navMode = 2;
                ArrayList<String> nameLabels = new ArrayList<>();
                activity.groupKeys = new ArrayList<>();
                // A recent entry is skipped when its track is no longer in the store or its group
                // id is missing from groupMap, so this list can be shorter than the recent
                // history.
                LinkedHashMap trackBoxMap = TrackStore.loadEntries(activity);
                ArrayList<RecentTrack> recentList = RecentTrack.load(activity.self, true);
                for (RecentTrack recent : recentList) {
                    String[] trackData = (String[]) trackBoxMap.get(recent.trackId);
                    if (trackData == null) continue;
                    TrackRecord trackRec = TrackRecord.fromStrings(trackData);
                    Integer groupId = recent.groupId;
                    String[] groupData = (String[]) activity.groupMap.get(groupId);
                    if (groupData == null) continue;
                    String groupName = groupData[0];
                    // Example: a recent track named A in a group whose first field is B is shown
                    // as "A : B".
                    nameLabels.add(recent.name + " : " + groupName);
                    // The key pairs the group id with the track record's category, so a later tap
                    // on that row can find the track's group.
                    activity.groupKeys.add(new Pair(groupId, trackRec.category));
                }
                // The adapter is built only after the loop, so it shows every label at once.
                BookmarkGroupAdapter adapter = new BookmarkGroupAdapter(activity, activity, nameLabels);
                activity.groupAdapter = adapter;
                activity.groupListView.setAdapter(adapter);
                ((TextView) activity.findViewById(R.id.txtBkNdTitle)).setText(activity.getString(R.string.tc_disptrack_4, Integer.valueOf(50)));
                ((ImageButton) activity.findViewById(R.id.btnBkNdRecent)).setVisibility(View.GONE);
                ((ImageButton) activity.findViewById(R.id.btnBkNdSearchCancel)).setVisibility(View.VISIBLE);
            }

            // The list is scrolled back to groupPosition only in group mode (navMode 0); if that
            // fails, the error is printed only when debugEnabled, and the drawer still opens.
            case 2 -> {
                if (activity.navMode == 0) {
                    try {
                        activity.groupListView.setSelection(activity.groupPosition);
                    } catch (Exception ex) {
                        if (GpxManageAct.debugEnabled) {
                            ex.printStackTrace();
                        }
                    }
                }
                activity.drawerLayout.openDrawer(activity.drawerContent);
            }


            case 3 ->
                    GpxManageAct.showGroupMenu(activity, activity.groupPosition);
            // Actions 4 and 5 both run menu command 6.
            case 4 -> {
                activity.handleMenuCommand(6);
            }
            case 5 -> {
                activity.handleMenuCommand(6);
            }
            // Counts the slots that hold a non-null record with a non-zero offsetMs. If the
            // selection is already that size it is cleared; otherwise every such slot is added.
            // Example: with three eligible slots and two selected, 2 != 3, so all three become
            // selected; a second press finds 3 == 3 and clears them.
            case 6 -> { // check all, or clear when all are checked
                int checkedCount = 0;
                for (int slot = 0; slot < activity.trackList.size(); ++slot) {
                    if (activity.trackList.get(slot) == null || ((TimeRecord) activity.trackList.get(slot)).offsetMs == 0L) continue;
                    ++checkedCount;
                }
                if (activity.batchSelection.size() == checkedCount) {
                    activity.batchSelection.clear();
                } else {
                    for (int slot = 0; slot < activity.trackList.size(); ++slot) {
                        if (activity.trackList.get(slot) == null || ((TimeRecord) activity.trackList.get(slot)).offsetMs == 0L) continue;
                        activity.batchSelection.add(slot);
                    }
                }
                // The screen is refreshed after both branches so the checks it shows match
                // batchSelection.
                activity.refreshSafe();
            }
            // batchSelection is a TreeSet, so the copied slots reach the move dialog in ascending
            // order; callback action 22 runs through ActionRunnable2.
            case 7 -> {
                ArrayList<Integer> idxList = new ArrayList<>(activity.batchSelection.size());
                for (Integer idx : (TreeSet<Integer>) activity.batchSelection) {
                    idxList.add(idx);
                }
                GpxManageAct.showMoveGroupDialog(activity, activity, idxList, activity.groupPosition, activity.currentGroupId, new ActionRunnable2(22, this));
            }
            // Same ascending copy as for moving, handed to the delete confirmation with callback
            // action 23.
            case 8 -> {
                ArrayList<Integer> idxList = new ArrayList<>(activity.batchSelection.size());
                for (Integer idx : (TreeSet<Integer>) activity.batchSelection) {
                    idxList.add(idx);
                }
                GpxManageAct.confirmDelete(activity.currentGroupId, activity, activity, idxList, new ActionRunnable2(23, this));
            }
            case 9 -> { // batch export of the checked tracks
                ArrayList<TimeRecord> recList = new ArrayList<>();
                // A selected slot whose record is null or has offsetMs 0 is left out of the
                // export.
                for (Integer idxObj : (TreeSet<Integer>) activity.batchSelection) {
                    int idx = idxObj;
                    if (activity.trackList.get(idx) == null || ((TimeRecord) activity.trackList.get(idx)).offsetMs == 0L) continue;
                    recList.add((TimeRecord) activity.trackList.get(idx));
                }
                // If no exportable record remains, the switch ends without showing a dialog.
                if (recList.isEmpty()) break;
                // The status of the first record sets targetAppIdx for the whole batch.
                int targetAppIdx = ((TimeRecord) recList.get(0)).status;
                ActionRunnable2 callback = new ActionRunnable2(24, this);
                AppUtil.textColor = -16776961;
                View exportView = activity.getLayoutInflater().inflate(R.layout.trackexport_batch, null);
                // With two or more records isMulti is true; it shows the multi-segment option and
                // is passed to setupExportFormat.
                boolean isMulti = recList.size() >= 2;
                AppUtil.setupExportFormat(activity, exportView, isMulti);
                RadioGroup formatGroup = (RadioGroup) exportView.findViewById(R.id.expformat_g);
                View colorPickButton = (Button) exportView.findViewById(R.id.btnColorPick);
                CheckBox zipBox = (CheckBox) exportView.findViewById(R.id.expZip);
                RadioGroup zipEncGroup = (RadioGroup) exportView.findViewById(R.id.expZipRadEnc_g);
                View zipLayout = exportView.findViewById(R.id.llExpZip);
                View multisegLayout = exportView.findViewById(R.id.llExpMultisegGpx);
                CheckBox multisegBox = (CheckBox) exportView.findViewById(R.id.expMultisegGpx);
                multisegLayout.setVisibility(isMulti ? View.VISIBLE : View.GONE);
                ((TextView) exportView.findViewById(R.id.txtExpMultisegGpxDesc)).setText(activity.getString(R.string.tebx_multigpx_3, Integer.valueOf(recList.size())));
                ((TextView) exportView.findViewById(R.id.exp_batchtitle)).setText(activity.getString(R.string.tebx_title, Integer.valueOf(recList.size())));
                // The zip box and the multi-segment box each get a listener that holds the other
                // widget, so a change to one can act on the other.
                zipBox.setOnCheckedChangeListener(new VisibilityCheckListener(zipLayout, multisegBox, 2));
                multisegBox.setOnCheckedChangeListener(new CheckChangeListener3(3, zipBox));
                // The dialog opens on the first format in exportFormatIds, with the color button
                // and zip options hidden and the first zip encoding checked.
                formatGroup.check(AppUtil.exportFormatIds[0]);
                colorPickButton.setVisibility(View.GONE);
                zipLayout.setVisibility(View.GONE);
                ((RadioButton) exportView.findViewById(R.id.expZipRadEnc1)).setChecked(true);
                // The positive and neutral buttons both use ExportDialogClickListener2 with the
                // same widgets, records and callback, built through its two different
                // constructors.
                new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_menu_save)
                        .setTitle(R.string.ba_csvexp_btn1).setView(exportView)
                        .setPositiveButton(R.string.ba_csvexp_btn1,
                                new ExportDialogClickListener2(activity, formatGroup, zipBox, zipEncGroup, multisegBox, recList, targetAppIdx, callback))
                        .setNeutralButton(R.string.ba_csvexp_btn2,
                                new ExportDialogClickListener2(formatGroup, zipBox, zipEncGroup, multisegBox, activity, recList, targetAppIdx, callback))
                        .setNegativeButton(R.string.dialog_cancel, new GpxManageDialogListener(10)).show();
                // The folder button is wired after show(); the tag string and request code 106 are
                // passed on unchanged.
                GeoJsonUtil.setupSafButton(activity, exportView.findViewById(R.id.btnFolderPick), "[SAF@TRACKEXPORT]", 106);
            }
            // okVals 4, 3, 2 go both to pickStrings and to the click listener, so the listener
            // gets the same values that built the list; the empty strings at indexes 0 and 1 are
            // not among them.
            default -> {
                String[] strs = {"", "", activity.getString(R.string.dialog_cancel), activity.getString(R.string.gma_btshare), activity.getString(R.string.gma_loadgpx)};
                int[] okVals = {4, 3, 2};
                new AlertDialog.Builder(activity).setTitle("").setItems(GeoUtil.pickStrings(strs, okVals), new DialogClickListener3(this, 22, okVals)).show();
            }

        }
    }

}
