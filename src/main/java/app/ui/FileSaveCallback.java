/*
 * Called when a download completes, and does nothing if the activity is null or finishing.
 * Otherwise it records the path in the recent-track list with the stored index, count and time. It
 * then builds a bookmark intent from the file, label and record flags and posts a DeferredTask to
 * the UI thread. That task carries the intent and a kind 3 TrackTaskRunnable for the same path.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.selrovio.chizroid.MainAct;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class FileSaveCallback implements DownloadCallback {

    public final MainAct activity;
    public final int index;
    public final int count;
    public final long time;
    public final TrackRecord record;
    public final View view;
    public final Runnable callback;
    public final AlertDialog dialog;

    public FileSaveCallback(MainAct activity, int index, int count, long time, TrackRecord record, View view, Runnable callback, AlertDialog dialog) {
        this.activity = activity;
        this.index = index;
        this.count = count;
        this.time = time;
        this.record = record;
        this.view = view;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onDownloadComplete(String s, String label, File file, long length) {
        MainAct act = this.activity;
        // A null or finishing activity means the downloaded result is dropped without any message.
        if (act != null && !act.isFinishing()) {
            String path = s;
            int depthA = this.index;
            int depthB = this.count;
            long timestamp = this.time;
            RecentTrack.add(act, path, depthA, depthB, timestamp);
            TrackRecord record = this.record;
            // The stored count is used twice: as the second depth in the recent-track entry and as
            // the count argument to the intent builder.
            Intent intent = GpxUtil.createBookmarkIntent(act, file, label, s, depthB, record.extraFlags, record.extraIndex);
            List<Intent> intents = Collections.singletonList(intent);
            TrackTaskRunnable action = new TrackTaskRunnable(this, 3, s);
            DeferredTask task = new DeferredTask(act, intents, action, false);
            act.runOnUiThread(task);
        }

    }
}
