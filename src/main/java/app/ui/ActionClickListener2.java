/*
 * Routes taps from bookmark rows, a coordinate form and a recent-track dialog through one click
 * handler, and the mode that each constructor sets decides what a tap does. All five constructors
 * put their arguments into the same six generic fields, so a field's real type depends on the
 * mode, and each case in onClick casts the fields back to the types its constructor stored. The
 * bookmark modes rewrite the entry's raw line in the activity's bookmarkList, save the whole list
 * and refresh the map. The selection and track modes rebuild or close the dialog through
 * TrackStore.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ActionClickListener2 implements View.OnClickListener {

    public final int mode; // 0=toggleMeasure, 1=toggleTargetLoc, 2=chooseJPRectZone, 3=toggleSelection, 4=openRecentTrack
    /**
     * Holds the Activity in modes 0 to 2, the refresh Runnable in mode 3 and the track AlertDialog
     * in mode 4.
     */
    public final Object context;
    /**
     * Holds the BookmarkEntry in modes 0 and 1, the CoordinateText in mode 2, the selection string
     * in mode 3 and the Button that starts a load in mode 4.
     */
    public final Object data;
    public final View view;
    public final KeyEvent.Callback callback;
    /**
     * Holds the measure ImageButton in modes 0 and 1, the second EditText in mode 2, the dialog in
     * mode 3 and the Runnable in mode 4.
     */
    public final Object extra;

    /**
     * The form controls are kept in the fields so that the zone-list DialogClickListener, which
     * gets this object, can reach them.
     */
    public ActionClickListener2(Activity activity, CoordinateText coordinateText, Button button, EditText firstText, EditText secondText) {
        this.mode = 2;
        this.context = activity;
        this.data = coordinateText;
        this.view = button;
        this.callback = firstText;
        this.extra = secondText;
    }

    @Override
    public void onClick(View clickedView) {
        switch (this.mode) {
            case 0:
                BookmarkEntry measureEntry = (BookmarkEntry) this.data;
                measureEntry.checked = (!measureEntry.checked);
                // Measuring and being the destination exclude each other: turning measurement on
                // clears the destination flag and resets its icon. `view` is the entry's row view
                // in this mode.
                if ((measureEntry.checked) && (measureEntry.groupIdByte == 1)) {
                    measureEntry.groupIdByte = 0;
                    ((ImageButton) view.findViewById(R.id.bmeBtnTargetLoc)).setImageResource(R.drawable.tloc);
                }
                MainAct measureAct = (MainAct) this.callback;
                measureAct.clearTrackNames();
                // The entry is found by its micro-degree lon/lat, not by position. If no line
                // matches, the entry object has been changed but nothing is saved or redrawn.
                int measureIndex = BookmarkEntry.indexOfLatLon(measureAct.bookmarkList, measureEntry.lonMicro, measureEntry.latMicro);
                if (measureIndex >= 0) {
                    measureAct.bookmarkList.set(measureIndex, measureEntry.toRawString());
                    BookmarkEntry.saveRawList((Activity) context, measureAct.bookmarkList);
                    measureAct.refreshSafely();
                    measureAct.refreshOverlay();
                    ((ImageButton) extra).setImageResource(measureEntry.checked ? R.drawable.meas : R.drawable.meas_b);
                }
                return;

            case 1:
                BookmarkEntry targetEntry = (BookmarkEntry) this.data;
                // Toggles the destination flag. Setting it also clears measurement, which mirrors
                // case 0.
                if (targetEntry.groupIdByte == 1) {
                    targetEntry.groupIdByte = 0;
                } else {
                    targetEntry.groupIdByte = 1;
                    targetEntry.checked = false;
                    ((ImageButton) extra).setImageResource(R.drawable.meas_b);
                }
                MainAct targetAct = (MainAct) this.callback;
                // The previous destination line is reset before the new entry is written. If both
                // are at the same index, the later set wins, so the entry keeps its new state.
                if (targetAct.selectedIndex2 >= 0) {
                    BookmarkEntry previousTarget = new BookmarkEntry();
                    previousTarget.parseLine((String) targetAct.bookmarkList.get(targetAct.selectedIndex2));
                    previousTarget.groupIdByte = 0;
                    targetAct.bookmarkList.set(targetAct.selectedIndex2, previousTarget.toRawString());
                }
                int targetIndex = BookmarkEntry.indexOfLatLon(targetAct.bookmarkList, targetEntry.lonMicro, targetEntry.latMicro);
                if (targetIndex >= 0) {
                    targetAct.bookmarkList.set(targetIndex, targetEntry.toRawString());
                    Activity targetActivity = (Activity) this.context;
                    BookmarkEntry.saveRawList(targetActivity, targetAct.bookmarkList);
                    targetAct.refreshSafely();
                    targetAct.refreshOverlay();
                    boolean isTarget = targetEntry.groupIdByte == 1;
                    ((ImageButton) view).setImageResource(isTarget ? R.drawable.tloc_b : R.drawable.tloc);
                    Toast.makeText(targetActivity, isTarget ? targetActivity.getString(R.string.ba_t_destin_set, new Object[]{targetEntry.name}) : targetActivity.getString(R.string.ba_t_destin_reset, new Object[]{targetEntry.name}), 0).show();
                }
                return;

            case 2:
                Activity zoneActivity = (Activity) this.context;
                // DialogClickListener gets this listener (kind 7), so the chosen zone can be
                // applied to the form controls that the mode-2 constructor stored.
                new AlertDialog.Builder(zoneActivity).setTitle(zoneActivity.getString(R.string.be_jprect_dt) + " :" + zoneActivity.getString(R.string.mx_wgs84)).setItems(R.array.jpru_zonelist, new DialogClickListener(7, this)).show();
                return;

            case 3:
                Pair selectionTag = (Pair) clickedView.getTag();
                // The tag's index is stored plus one, so selectedIndex of -1 means nothing is
                // selected. Example: tapping row 2 sets selectedIndex to 3, and tapping row 2
                // again matches 3 - 1 and clears the selection.
                int selectionIndex = ((Integer) selectionTag.first).intValue();
                MainAct selectionAct = (MainAct) this.callback;
                if (selectionIndex == selectionAct.selectedIndex - 1) {
                    selectionAct.selectedIndex = -1;
                    selectionAct.extraUrl = null;
                    SettingsStore.saveAftMd5(selectionAct, "");
                } else {
                    selectionAct.selectedIndex = (selectionIndex + 1);
                    selectionAct.extraUrl = ((String) data);
                    SettingsStore.saveAftMd5(selectionAct, selectionAct.extraUrl);
                }
                // The dialog is rebuilt after every toggle, so the rows show the new selection
                // state.
                TrackStore.populateTrackDialog(selectionAct, view, (Runnable) this.context, (AlertDialog) extra);
                return;

            default:
                Pair trackTag = (Pair) clickedView.getTag();
                RecentTrack recentTrack = (RecentTrack) trackTag.first;
                TextView trackLabel = (TextView) trackTag.second;
                ((Button) data).setEnabled(false);
                trackLabel.setTextColor(-7829368);
                MainAct trackAct = (MainAct) this.callback;
                LinkedHashMap trackMap = TrackStore.loadTrackMap(trackAct);
                long trackId = recentTrack.trackId;
                String[] trackInfo = (String[]) trackMap.get(trackId);
                AlertDialog trackDialog = (AlertDialog) this.context;

                // With no map entry for the id, the stored track list no longer matches the recent
                // entry. The dialog closes and the activity handles menu command 28.
                if (trackInfo == null) {
                    Toast.makeText(trackAct, R.string.dtdu_t_trackmodified, 1).show();
                    trackDialog.dismiss();
                    trackAct.handleMenuCommand(28);
                } else {
                    int lastPos = recentTrack.lastPos;
                    int groupId = recentTrack.groupId;
                    ArrayList points = TrackStore.readPointRecords(trackAct, lastPos, groupId);
                    TrackStore.logTrackDialog("RC:" + points.size());
                    // A recent entry with no readable points is dropped and the dialog is rebuilt
                    // without it. Otherwise the points are loaded in the background and
                    // FileSaveCallback receives the dialog to finish up.
                    if (points.isEmpty()) {
                        RecentTrack.remove(trackAct, lastPos, groupId);
                        TrackStore.populateTrackDialog(trackAct, view, (Runnable) extra, trackDialog);
                    } else {
                        TrackRecord record = TrackRecord.fromStrings(trackInfo);
                        new AsyncLoadTask(trackAct, trackInfo, points, new FileSaveCallback(trackAct, lastPos, groupId, trackId, record, view, (Runnable) extra, trackDialog)).execute(new Void[0]);
                    }
                }
        }
    }

    public ActionClickListener2(BookmarkEntry entry, View entryView, MainAct act, Activity activity, ImageButton measureButton) {
        this.mode = 0;
        this.data = entry;
        this.view = entryView;
        this.callback = act;
        this.context = activity;
        this.extra = measureButton;
    }

    public ActionClickListener2(BookmarkEntry entry, ImageButton measureButton, MainAct act, Activity activity, ImageButton targetButton) {
        this.mode = 1;
        this.data = entry;
        this.extra = measureButton;
        this.callback = act;
        this.context = activity;
        this.view = targetButton;
    }

    public ActionClickListener2(MainAct act, String selection, View listView, Runnable refresher, AlertDialog dialog) {
        this.mode = 3;
        this.callback = act;
        this.data = selection;
        this.view = listView;
        this.context = refresher;
        this.extra = dialog;
    }

    public ActionClickListener2(Button button, MainAct act, AlertDialog dialog, View listView, Runnable refresher) {
        this.mode = 4;
        this.data = button;
        this.callback = act;
        this.context = dialog;
        this.view = listView;
        this.extra = refresher;
    }
}
