/*
 * Handles a dialog button click in one of three ways fixed by the constructor, which also decides
 * what the generic fields hold. Kind 0 posts a DispatchTask2 with code 29 to the activity's UI
 * thread; kind 1 closes the bookmark action's dialog if still showing and saves the form through
 * BookmarkEditor; kind 2 either opens a sort dialog or stores the chosen GPX sort mode and reruns
 * the task. The clicked position is never read from which; kind 2 reads AppUtils.pending instead.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.selrovio.chizroid.GpxManageAct;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    /**
     * Set to 0, 1 or 2 by the constructors; onClick treats any value other than 0 and 1 as 2.
     */
    public final int kind;
    public final Object handler;
    public final Object source;
    public final Object extra;
    public final int index;
    public final Object item;
    public final Object callback;

    public DialogClickListener2(int id, Activity context, actions.BookmarkAction action, ResultCallback2 resultCallback,
                                CoordinateText coordinate, Waypoint waypoint) {
        this.kind = 0;
        source = context;
        extra = coordinate;
        item = waypoint;
        // index is the bookmark id in kinds 0 and 1 and the custom-file index in kind 2.
        index = id;
        callback = resultCallback;
        handler = action;
    }
    public DialogClickListener2(int id, Activity context, View view, actions.BookmarkAction action,
                                ResultCallback2 resultCallback, Waypoint waypoint) {
        this.kind = 1;
        handler = action;
        source = context;
        extra = view;
        index = id;
        item = waypoint;
        callback = resultCallback;
    }
    /**
     * kind 2: source holds ordinals indexed by AppUtils.pending, extra the TimeRecord list, item
     * the map keyed by offsetMs, and handler the task rerun after the sort mode is stored.
     */
    public DialogClickListener2(int[] ordinals, ArrayList regDates,
                                LinkedHashMap plainDateMap, GpxManageAct activity,
                                int keyIndex, GpxManageTask task) {
        this.kind = 2;
        source = ordinals;
        extra = regDates;
        item = plainDateMap;
        callback = activity;
        index = keyIndex;
        handler = task;
    }

    @Override
	public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((Activity) source).runOnUiThread(new DispatchTask2(29, this));
                break;
            case 1: {
                actions.BookmarkAction action = (actions.BookmarkAction) handler;
                // A null or already hidden dialog is left alone.
                Dialog shown = (AlertDialog) action.dialog;
                if (shown != null && shown.isShowing()) {
                    ((AlertDialog) action.dialog).dismiss();
                }
                BookmarkEditor.saveBookmarkForm(index, (Activity) source,
                        (View) extra, action, (ResultCallback2) callback,
                        (Waypoint) item);
                break;
            }
            default:
			// Only when the ordinal at AppUtils.pending is 4 is a sort dialog built; any other
			// ordinal is saved as GPXMSORTMOD at once.
			if (((int[]) source)[AppUtils.pending] == 4) {
            LinkedHashMap<Integer, String[]> mgpx = new LinkedHashMap<Integer, String[]>();
            for (int i = 0; i < ((ArrayList) extra).size(); i++) {
                TimeRecord tr = (TimeRecord) ((ArrayList) extra).get(i);
                // Records with offsetMs 0 or no map entry are skipped; each kept entry is keyed by
                // the hash of dat[6] and holds dat[0] plus the record's position in extra, so
                // entries with equal dat[6] hashes collapse into one.
                if (tr.offsetMs != 0
                        && ((LinkedHashMap) item).get(tr.offsetMs) != null) {
                    String[] dat = ((LinkedHashMap<Long, String[]>) item).get(tr.offsetMs);
                    mgpx.put(dat[6].hashCode(),
                            new String[] { dat[0], String.valueOf(i) });
                }
            }
            GroupSortAdapter.showSortDialog((GpxManageAct) callback, mgpx,
                    0, 1, null, new MultiCallback2(6, this), null);
        } else {
            // The file for index is deleted before the new mode is stored.
            File f = AppUtils.getGpxCustomFile((GpxManageAct) callback, index);
            if (f.exists()) {
                f.delete();
            }
            int pen = AppUtils.pending;
            int val = ((int[]) source)[pen];
            int[] vals = SettingsStore.atIntervals;

            // apply updates the in-memory preferences immediately, so the task run right after
            // already sees the new GPXMSORTMOD even if the disk write is still pending.
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences((GpxManageAct) callback);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("GPXMSORTMOD", val);
            editor.apply();
            ((GpxManageTask) handler).run();
        }
                break;
        }
	}

}
