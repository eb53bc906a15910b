/*
 * Runs the UI steps of a GPX track save through owner.task: kind 0 creates and shows the save
 * progress dialog, kind 1 dismisses it and hands trackList to saveSettings if one is set, and any
 * other kind dismisses it and shows the open-error toast.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class TrackSaveProgressRunnable implements Runnable {
    public final int kind;
    public final BookmarkRunner owner;

    public TrackSaveProgressRunnable(BookmarkRunner owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                GpxSaveTask task = owner.task;
                // The dialog is stored in the task so that the later kinds can dismiss it, which
                // requires kind 0 to have run first.
                task.progressDialog = BookmarkStorage.createProgressDialog(task.activity, task.activity.getString(R.string.gpxu_tracksaving));
                task.progressDialog.show();
                break;
            }
            case 1: {
                GpxSaveTask task = owner.task;
                BookmarkStorage.dismissSafely(task.progressDialog);
                ListCallback callback = task.saveSettings;
                // With no callback set, the loaded tracks are simply dropped once the dialog
                // closes.
                if (callback != null) {
                    callback.onItemsLoaded(task.trackList);
                }
                break;
            }
            default: {
                GpxSaveTask task = owner.task;
                BookmarkStorage.dismissSafely(task.progressDialog);
                Toast.makeText(task.activity, R.string.gma_t_gpx_openerr, Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
