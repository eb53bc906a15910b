/*
 * Handles a dialog button or item tap by kind, casting owner to the object that kind was built
 * with. Kinds 2, 4, 6 and 7 share one shape: collect what was ticked and return quietly when
 * nothing was. Otherwise they show a progress dialog and start a background task, handing the
 * dialog to it. Kind 5 instead runs the upload through runWithProgress and reports the result with
 * a toast posted to the UI thread.
 */
package androidx.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import app.bookmark.sync.BookmarkApplyTask;
import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.GpxSyncTask;
import app.bookmark.sync.GroupLoadThread;
import app.cache.CacheStore;
import app.geojson.MenuActionTask;
import app.ui.BookmarkStorage;
import app.ui.BookmarkSyncThread;
import app.ui.ChizTask;
import app.ui.DetachSafeProgressDialog;
import app.ui.DispatchTask3;
import app.ui.ViewUpdateTask;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog item and OK handlers picked by kind. Kind 1 is the 3D map's relief menu (owner MenuActionTask): item 1 shows the hillshade under the map (GRUHS),
 * item 0 the elevation colours, and the copyright line follows. The others belong to the exchange
 * with the cloud companion app: 2 the groups ticked for upload are compared with the cloud
 * (BookmarkSyncThread), 3 opens the companion app's store page, 4 downloads the ticked GeoJSON layers
 * (ChizTask 5), 5 uploads the ticked kinds of
 * change, 6 the groups ticked for download are compared with the local ones (GpxSyncTask), 7
 * applies the ticked kinds of downloaded change (BookmarkApplyTask; owner the confirmation view,
 * tagged with its GpxSyncTask).
 */
public final class DialogAnswerListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;

    public DialogAnswerListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            MenuActionTask task = (MenuActionTask) owner;
            // which is the tapped item's index, so only item 1 stores true. apply writes the
            // preference without blocking.
            task.activity.getSharedPreferences("STRT", 0).edit().putBoolean("GRUHS", which == 1).apply();
            task.activity.updateCopyrightText();
        } else if (kind == 2 || kind == 6) {
            GroupLoadThread load = (GroupLoadThread) ((DispatchTask3) owner).target;
            BookmarkSync sync = load.loader;
            Activity act = load.activity;
            // Upload (kind 2) needs a ticked group in either set, and download (kind 6) needs a
            // ticked name. With none ticked, the dialog just closes and no task starts.
            if (kind == 2 ? sync.checkedGroups.isEmpty() && sync.checkedNewGroups.isEmpty() : sync.selectedNames.isEmpty()) {
                return;
            }
            DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
            // The dialog is shown before the thread starts, and the thread receives it.
            progress.show();
            if (kind == 2) {
                // Cloud groups ticked that have no local group lose all their cloud entries.
                new BookmarkSyncThread(sync, sync.checkedGroups, act, new ArrayList<>(), new ArrayList<>(),
                        sync.checkedNewGroups, new ArrayList<>(), progress).start();
            } else {
                // The task gets the ticked names plus three new empty lists.
                new GpxSyncTask(sync, act, sync.selectedNames, new ArrayList(), new ArrayList(), new ArrayList(), progress).start();
            }
        } else if (kind == 3) {
            ((Activity) owner).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.selrovio.kmicloud")));
        } else if (kind == 4) {
            // The GeoJSON layers ticked in the cloud list (UiTask 23: owner ChizTask 4, secondary
            // the layer ids by name) are downloaded by ChizTask 5.
            app.dispatch.UiTask list = (app.dispatch.UiTask) owner;
            ChizTask task = (ChizTask) list.owner;
            java.util.HashMap ids = (java.util.HashMap) list.secondary;
            java.util.HashMap downloads = new java.util.HashMap();
            // Each ticked name is mapped to its layer id; a name missing from ids maps to null.
            for (Object name : ((BookmarkSync) task.third).checkedNames) downloads.put(name, ids.get(name));
            // With nothing ticked there is no download and no progress dialog.
            if (downloads.isEmpty()) {
                return;
            }
            Activity act = (Activity) task.first;
            DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.yrrx_savegpx1));
            progress.show();
            // The first task's second field is handed on to the new ChizTask.
            new ChizTask(act, downloads, progress, (app.ui.ActionRunnable2) task.second).start();
        } else if (kind == 5) {
            ViewUpdateTask confirm = (ViewUpdateTask) owner;
            BookmarkSyncThread diff = (BookmarkSyncThread) confirm.valueF;
            final ArrayList entries = new ArrayList();
            // The three boxes pick the extra, firstTarget and secondTarget lists in that order.
            // The ticked lists are joined into one upload batch.
            if (((CheckBox) confirm.valueA).isChecked()) entries.addAll((ArrayList) diff.extra);
            if (((CheckBox) confirm.valueD).isChecked()) entries.addAll((ArrayList) diff.firstTarget);
            if (((CheckBox) confirm.valueE).isChecked()) entries.addAll((ArrayList) diff.secondTarget);
            if (entries.isEmpty()) {
                return;
            }
            final Activity act = diff.activity;
            BookmarkStorage.runWithProgress(act, act.getString(R.string.yrrx_savegpx1), new Runnable() {
                @Override
                public void run() {
                    // uploadEntries returns -1 on failure. Only a negative count shows the error
                    // toast, so zero entries applied still counts as success.
                    final int done = CacheStore.uploadEntries(act, entries);
                    // The toast is posted through runOnUiThread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act, done < 0 ? R.string.ku_upload_ng : R.string.ku_upload_ok, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else if (kind == 7) {
            View view = (View) owner;
            GpxSyncTask diff = (GpxSyncTask) view.getTag();
            // An unticked box replaces its list with an empty one, so the apply task gets only the
            // chosen kinds.
            List added = ((CheckBox) view.findViewById(R.id.bmimm_chkadd)).isChecked() ? diff.added : Collections.emptyList();
            List modified = ((CheckBox) view.findViewById(R.id.bmimm_chkmod)).isChecked() ? diff.modified : Collections.emptyList();
            List deleted = ((CheckBox) view.findViewById(R.id.bmimm_chkdel)).isChecked() ? diff.deleted : Collections.emptyList();
            // If all three are unticked or empty, nothing is applied.
            if (added.isEmpty() && modified.isEmpty() && deleted.isEmpty()) {
                return;
            }
            DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(diff.activity, diff.activity.getString(R.string.yrrx_savegpx1));
            progress.show();
            new BookmarkApplyTask(diff.sync, diff.activity, added, modified, deleted, progress).start();
        }
    }
}
