/*
 * A Runnable given to the track registration. When run, it redraws the track dialog's content
 * through TrackStore, so the list the dialog shows includes the track just saved.
 */
package callbacks;

import android.app.AlertDialog;
import android.view.View;

import app.ui.TrackRecord;
import app.ui.TrackStore;
import com.selrovio.chizroid.MainAct;

/**
 * What follows a track registered from the logger (TrackStore.registerLatestTrack, kind 3): the
 * track dialog is filled again, so the new recent track shows in it.
 */
public final class DialogCallback implements Runnable {
    private final MainAct act;
    private final TrackRecord record;
    private final View view;
    private final Runnable done;
    private final AlertDialog dialog;
    private final int kind;

    public DialogCallback(MainAct act, TrackRecord record, View view, Runnable done, AlertDialog dialog, int kind) {
        this.act = act;
        this.record = record;
        this.view = view;
        this.done = done;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void run() {
        // It touches the views of an open dialog, so the caller has to run it on the UI thread.
        TrackStore.populateTrackDialog(act, view, done, dialog);
    }
}
