/*
 * Handles dialog button clicks, with the branch picked by kind and four untyped Object slots
 * holding each case's dialog view, widgets and owners, which the case casts back to the types it
 * expects. The branches save a batch-load area and start its download, delete in batch, mark or
 * unmark bookmarks, start bookmark editing on the map, store DenpaMapUtil layer settings, store
 * measurement settings, launch background jobs behind a progress dialog, and store skip
 * preferences. The constructors assign parameter positions to different slots, so a caller must
 * use the overload that puts each object where its case reads it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LayerSettings;

import actions.BookmarkAction;
import app.ui.DialogUtil;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SettingAct;

import java.util.ArrayList;

public final class DialogClickHandler3 implements DialogInterface.OnClickListener {
    /**
     * The slots mean different things per case; for example case 0 reads owner as the BatchLoader,
     * first as the dialog view, second as the area and third as the name field.
     */
    public final Object owner;
    public final Object second;
    public final Object third;
    public final Object first;
    /**
     * Selects the onClick branch; the first constructor fixes it at 4, the others take it as an
     * argument, and any value outside 0 to 8 falls to the skip-settings branch.
     */
    public final int kind;

    // case 4
    public DialogClickHandler3(View dialogView, DenpaMapUtil helper, EditText maxCountEdit, MainAct activity) {
        this.kind = 4;
        this.first = dialogView;
        this.second = helper;
        this.third = maxCountEdit;
        this.owner = activity;
    }

    /**
     * Here f1 goes to owner and f4 to first, so argument order does not follow field order.
     */
    public DialogClickHandler3(Object f1, Object f2, Object f3, Object f4, int k) {
        this.kind = k;
        this.owner = f1;
        this.second = f2;
        this.third = f3;
        this.first = f4;
    }

    /**
     * The label edit is stored in second and the label in third; typing it as KeyEvent.Callback
     * lets any View be passed.
     */
    public DialogClickHandler3(Object owner, View dialogView, KeyEvent.Callback labelEdit, Object label, int k) {
        this.kind = k;
        this.owner = owner;
        this.first = dialogView;
        this.second = labelEdit;
        this.third = label;
    }

    /**
     * The boolean is not stored; it only gives this overload a distinct signature from the
     * Object-first one.
     */
    public DialogClickHandler3(Object second, Object third, Object first, Object owner, int k, boolean flag) {
        this.kind = k;
        this.second = second;
        this.third = third;
        this.first = first;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface arg0, int which) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                //save area
                BatchLoader bl = (BatchLoader) this.owner;
                bl.state = 3;
                bl.setButtonsVisible(false, false);

                final MainAct activity = bl.activity;
                View ll = (View) this.first;
                final EditText editText = (EditText) this.third;
                String areaName = editText.getText().toString();
                final BatchLoadArea area = (BatchLoadArea) this.second;
                // The name typed in the dialog replaces the area's name before it is saved.
                area.name = areaName;

                CheckBox chkOverwrite = (CheckBox) ll.findViewById(R.id.bloadc_overwrite);
                boolean isOverwrite = chkOverwrite.isChecked();

                //保存
                if (area.timestamp == 0L) {
                    // A zero timestamp marks a new area: it gets the current time, is appended to
                    // the full list, and the list is written under BatchLoader.lock with the
                    // cached list cleared so the next load rereads the file; existing areas go
                    // through saveArea instead.
                    area.timestamp = System.currentTimeMillis();
                    ArrayList<BatchLoadArea> areas = BatchLoader.loadAreas(activity);
                    areas.add(area);
                    synchronized (BatchLoader.lock) {
                        BatchLoadArea.saveAreas(activity, BatchLoader.getListFile(activity), areas);
                        BatchLoader.cachedAreas = null;
                    }
                } else {
                    BatchLoader.saveArea(activity, area, false);
                }

                // In offline map mode only a toast is shown, but the area has already been saved
                // above.
                if (SettingsStore.isMapViewOffline(activity)) {
                    Toast.makeText(activity, R.string.bl_offlinemode, 0).show();
                } else {
                    TaskRunnable2 task = new TaskRunnable2(activity, area, isOverwrite, 0);
                    // The task is kept in pendingTask and passed with SDK level 33, the
                    // notification permission set and request code 108 to RuntimePermissions.
                    activity.pendingTask = task;
                    RuntimePermissions.requestIfNeededFromSdk(activity, 33, RuntimePermissions.notificationPermissions, 108, task);
                }

                // Any loader held in tileSourceSettings is aborted in both the offline and online
                // paths.
                BatchLoader loader = activity.tileSourceSettings;
                if (loader != null) {
                    loader.abort();
                }

                return;
            }
            case 1: {
                //batch delete
                View ll = (View) this.first;
                boolean delArea = ((CheckBox) ll.findViewById(R.id.bloadc_deletearea)).isChecked();
                boolean delMap = ((CheckBox) ll.findViewById(R.id.bloadc_deletemap)).isChecked();
                MainAct ma = (MainAct) this.second;
                // Nothing happens unless at least one delete box is ticked; the worker thread gets
                // this handler, the progress dialog (shown with an empty message) and both flags.
                if (delArea || delMap) {
                    String msg = "";
                    DetachSafeProgressDialog pd = BookmarkStorage.createProgressDialog(ma, msg);
                    pd.show();
                    new BatchDeleteThread(this, pd, delMap, delArea).start();
                }
                return;
            }
            case 2: {
                //batch mark
                arg0.dismiss();
                // which is the chosen row, mapped through the int array in second to an action: 0
                // marks tempList into the current group, 1 clears their marks, and any other value
                // does nothing.
                int c_index = ((int[]) this.second)[which];
                ArrayList tempList = (ArrayList) this.third;
                ArrayList markedList = (ArrayList) this.first;
                BookmarkAct ba = ((BookmarkHolder) this.owner).activity;

                if (c_index == 0) {
                    // Only a positive count saves the list, makes it the marked list, toasts the
                    // count and calls handleMenu(5).
                    int maxCount = ba.markGroup(tempList, ba.groupId, markedList);
                    if (maxCount > 0) {
                        BookmarkEntry.saveRawList(ba, markedList);
                        ba.markedList = markedList;
                        Toast.makeText(ba, ba.getString(R.string.ba_t_groupmark, maxCount), 0).show();
                        ba.currentAdapter.refresh();
                        ba.handleMenu(5);
                    }
                } else if (c_index == 1) {
                    // After clearing, the marked list is reloaded from storage instead of reusing
                    // markedList.
                    int maxCount = BookmarkAct.clearMarks(ba, tempList, false, markedList, true);
                    if (maxCount > 0) {
                        ArrayList newList = BookmarkEntry.loadRecords(ba);
                        ba.markedList = newList;
                        Toast.makeText(ba, ba.getString(R.string.ba_t_batchmark_off, maxCount), 0).show();
                        ba.currentAdapter.refresh();
                        ba.handleMenu(5);
                    }
                }
                return;
            }
            case 3: {
                BookmarkAction ba = (BookmarkAction) this.second;
                // The action dialog is closed first if it is still on screen.
                AlertDialog diag = (AlertDialog) ba.dialog;
                if (diag != null && diag.isShowing()) {
                    diag.dismiss();
                }
                BookmarkEntry entry = (BookmarkEntry) this.third;
                long ts = entry.timestamp;
                Activity activity = (Activity) this.first;
                // Entries with a timestamp are found by date; entries without one use the first
                // bookmark matching the name, and the click does nothing when no name matches.
                if (ts != 0L) {
                    Pair<Integer, Waypoint> result = BookmarkStorage.findBookmarkByDate(activity, ts);
                    Waypoint notifyAction = (Waypoint) result.second;
                    final int groupId = (Integer) result.first;

                    MapOverlay.pressedIndex++;
                    BookmarkEditor editor = new BookmarkEditor();
                    MainAct bc = (MainAct) this.owner;
                    Toast.makeText(bc, R.string.be_t_start, 1).show();

                    editor.mainActivity = bc;

                    Button btn = bc.findViewById(R.id.measureBackBtn);
                    // The back button is visible only on API 29 and later and GONE otherwise; its
                    // click runs ViewClickHandler kind 1, which resets the editor and detaches it
                    // from the activity.
                    if (Build.VERSION.SDK_INT >= 29) {
                        btn.setVisibility(0);
                    } else {
                        btn.setVisibility(8);
                    }

                    btn.setOnClickListener(new ViewClickHandler(1, editor));

                    editor.overlayView = btn;
                    editor.bookmark = notifyAction;
                    editor.groupId = groupId;
                    // Coordinates are kept as integers scaled by one million, so latitude
                    // 35.681236 becomes 35681236; the cast truncates toward zero.
                    editor.pendingIndex = (int) (notifyAction.lat * 1E6);
                    editor.pendingFlag = (int) (notifyAction.lon * 1E6);
                    editor.state = 1;

                    // The editor, in state 1, is installed as the activity's auxController and the
                    // overlay is refreshed so the map picks it up.
                    bc.auxController = editor;
                    bc.refreshOverlay();

                } else {
                    Pair<Integer, Waypoint> run = null;
                    ArrayList<Waypoint> found = BookmarkStorage.findBookmarksByName(activity, entry.name, true);
                    if (!found.isEmpty()) {
                        Waypoint waypoint = found.get(0);
                        // In the name path the waypoint's sortKey is used as the group id that the
                        // date path gets from its lookup.
                        run = new Pair<>(waypoint.sortKey, waypoint);
                    }
                    if (run == null) {
                        return;
                    }
                    Waypoint waypoint = (Waypoint) run.second;
                    int groupId = (Integer)run.first;
                    MapOverlay.pressedIndex++;
                    BookmarkEditor bea = new BookmarkEditor();
                    MainAct bc = (MainAct) this.owner;
                    Toast.makeText(bc, R.string.be_t_start, 1).show();

                    bea.mainActivity = bc;

                    Button btn = bc.findViewById(R.id.measureBackBtn);
                    if (Build.VERSION.SDK_INT >= 29) {
                        btn.setVisibility(0);
                    } else {
                        btn.setVisibility(8);
                    }

                    btn.setOnClickListener(new ViewClickHandler(1, bea));

                    bea.overlayView = btn;
                    bea.bookmark = waypoint;
                    bea.groupId = groupId;
                    bea.pendingIndex = (int) (waypoint.lat * 1E6);
                    bea.pendingFlag = (int) (waypoint.lon * 1E6);
                    bea.state = 1;

                    bc.auxController = bea;
                    bc.refreshOverlay();
                }
                return;

            }
            case 4: {
                //map mode denpa
                View view = (View) this.first;
                RadioButton rad1 = view.findViewById(R.id.radDenpa_year1);
                // Selection is 1 or 2 for the two year radios and 0 when neither is checked.
                int value = 0;
                if (rad1.isChecked()) {
                    value = 1;
                } else {
                    RadioButton rad2 = view.findViewById(R.id.radDenpa_year2);
                    if (rad2.isChecked()) {
                        value = 2;
                    }
                }
                DenpaMapUtil helper = (DenpaMapUtil) this.second;
                helper.settings.selection = value;

                CheckBox chkMyOnly = view.findViewById(R.id.chkDenpaMyOnly);
                helper.settings.filterEnabled = chkMyOnly.isChecked();

                EditText maxCountEdit = (EditText) this.third;
                String maxCountStr = maxCountEdit.getText().toString();
                try {
                    // The value is written to alpha only when it parses to 1 to 255; inputs such
                    // as "300", "0" or "abc" keep the previous alpha.
                    int maxCount = Integer.parseInt(maxCountStr);
                    if (maxCount >= 1 && maxCount <= 255) {
                        helper.settings.alpha = maxCount;
                    }
                } catch (NumberFormatException ignored) {
                }

                LayerSettings settings = helper.settings;
                MainAct activity = (MainAct) this.owner;
                // Settings are saved, then the helper cache is cleared before the overlay refresh
                // so drawing uses the new values.
                DenpaMapUtil.saveSettings(activity, settings);
                helper.clearCache();
                activity.refreshOverlay();
                return;
            }
            case 5: {
                //ele. get
                MainAct activity = ((MainActAction) this.owner).activity;
                String message = activity.getString(R.string.gma_bt_prepare);
                DetachSafeProgressDialog pd = BookmarkStorage.createProgressDialog(activity, message);
                pd.show();
                // The work runs through runInBackground as TrackTaskRunnable kind 15, which
                // receives this handler and the progress dialog.
                BookmarkStorage.runInBackground(new TrackTaskRunnable(this, 15, pd));
                break;
            }
            case 6: {
                //measure fitroad,srtm
                View view = (View) this.first;
                int checkedId = ((RadioGroup) view.findViewById(R.id.measureset_fitMode)).getCheckedRadioButtonId();
                // Any choice other than fitMode1 turns road fitting on; travelMode is 0 for
                // fitMode21, 1 for fitMode22 and 2 for anything else, including no checked radio.
                boolean snap = (checkedId != R.id.measureset_fitMode1);
                GeoMeasure gm = (GeoMeasure) this.owner;
                gm.fitRoadMode = snap;
                int i = R.id.measureset_fitMode21;
                int travelMode = (checkedId == i) ? 0 : ((checkedId == R.id.measureset_fitMode22) ? 1 : 2);
                gm.travelMode = travelMode;
                gm.savePreferences();

                RadioButton rad = (RadioButton) this.second;
                gm.useSrtm = rad.isChecked();
                boolean useSrtm = gm.useSrtm;
                int[] arr = SettingsStore.atIntervals;
                Activity activity = (Activity) this.third;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("PK_MEASURE_USE_SRTM2", useSrtm);
                editor.apply();
                // When SRTM is enabled and no calculator exists yet, syncUpdateTrack is called.
                if (gm.useSrtm && gm.calculator == null) {
                    gm.syncUpdateTrack();
                }

                int checkedId2 = ((RadioGroup) view.findViewById(R.id.mesaureset_srtmPrecisionMode)).getCheckedRadioButtonId();
                // Precision is 0 for mode_1, 2 for mode_3 and 1 otherwise, and is stored under
                // MSPM in the start preferences, a separate store from the default preferences
                // used above.
                int srtmPrecision = (checkedId2 == R.id.mesaureset_srtmPrecisionMode_1) ? 0 : ((checkedId2 != R.id.mesaureset_srtmPrecisionMode_3) ? 1 : 2);
                SharedPreferences.Editor editor2 = SettingsStore.getStartPrefs(activity).edit();
                editor2.putInt("MSPM", srtmPrecision);
                editor2.apply();
                gm.updateSettingText(activity);
                return;
            }
            case 7: {
                final Activity activity = (Activity) this.second;
                final DetachSafeProgressDialog pd = DialogUtil.showProgress(activity, R.string.gma_bt_prepare, activity);
                // Same pattern as case 5, with TrackTaskRunnable kind 26 and the dialog from
                // DialogUtil.showProgress.
                BookmarkStorage.runInBackground(new TrackTaskRunnable(this, 26, pd));
                return;
            }
            case 8: {
                final MainAct activity = (MainAct) this.second;
                String message = activity.getString(R.string.gdi_prog_3);
                DetachSafeProgressDialog pd = BookmarkStorage.createProgressDialog(activity, message);
                pd.show();
                // Runs DispatchTask kind 8 in the background with this handler and the dialog.
                BookmarkStorage.runInBackground(new DispatchTask(this, 8, pd));
                return;
            }
            default: {
                int[] ids = {R.id.tuibi_r1, R.id.tuibi_r2, R.id.tuibi_r3};
                RadioGroup g = (RadioGroup) this.second;
                int checkedId = g.getCheckedRadioButtonId();
                // index is the checked radio's position in ids, so tuibi_r2 gives 1; it goes both
                // to preferences and to the SettingsStore cache so readers of either agree.
                int index = GeoUtil.indexOfInt(ids, checkedId);
                int[] arr = SettingsStore.atIntervals;
                SettingAct act = (SettingAct) this.owner;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
                editor.putInt("PK_SKIPCE1", index);
                editor.apply();
                SettingsStore.cachedSkipCe1 = index;

                EditText editText = (EditText) this.third;
                String textContent = editText.getText().toString();
                // skipCount stays 0 when the text does not parse, and only a positive value is
                // saved, so empty, zero or negative input leaves PK_SKIPCE2 and its cache
                // unchanged.
                int skipCount = 0;
                try {
                    skipCount = Integer.parseInt(textContent);
                } catch (NumberFormatException ignored) {
                }
                if (skipCount > 0) {
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(act).edit();
                    editor2.putInt("PK_SKIPCE2", skipCount);
                    editor2.apply();
                    SettingsStore.cachedSkipCe2 = skipCount;
                }

                // The checkbox state is always stored, unlike the count above.
                CheckBox chk = (CheckBox) this.first;
                boolean checked = chk.isChecked();
                SharedPreferences.Editor editor3 = PreferenceManager.getDefaultSharedPreferences(act).edit();
                editor3.putBoolean("PK_SKIPCE3", checked);
                editor3.apply();
                SettingsStore.cachedSkipCe3 = checked;
                return;
            }
        }
    }
}
