/*
 * Runs one of three jobs, chosen by mode, against a shared GpxSaveTask. Mode 0 dismisses the
 * task's progress dialog, and mode 1 asks a BookmarkAct host to reload its groups. Any other mode
 * turns the task's tracks into attribute string arrays on the calling thread. Around that work it
 * posts TrackSaveProgressRunnable steps to the UI thread: step 0 before the loop, then step 1 on
 * success or step 2 if an exception stops it, each only when the activity is present.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.Arrays;

public final class BookmarkRunner implements Runnable {
    /**
     * Only 0 and 1 are matched; every other value takes the track-building branch.
     */
    public final int mode;
    public final GpxSaveTask task;

    public BookmarkRunner(GpxSaveTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BookmarkStorage.dismissSafely(this.task.progressDialog);
                return;
            case 1:
                {
                    Activity activity = this.task.activity;
                    // Any other kind of activity skips the reload without error.
                    if (activity instanceof BookmarkAct) {
                        ((BookmarkAct) activity).reloadGroups();
                    }
                    return;
                }
            default:
                {
                    GpxSaveTask task = this.task;
                    task.activity.runOnUiThread(new TrackSaveProgressRunnable(this, 0));
                    // A fresh list replaces any earlier results, so each run starts empty.
                    task.trackList = new ArrayList<>();
                    try {
                        for (int i = 0; i < task.tracks.size(); i++) {
                            InfoRecord record = (InfoRecord) task.tracks.get(i);
                            // Records without points add nothing, so trackList can be shorter than
                            // tracks and its indexes need not match.
                            if (record.points.length > 0) {
                                // The index passed is the position in tracks, not in trackList.
                                String[] attributes = GpxSaveTask.buildTrack(task.activity, record, task.targetFile, i, 0).toStrings();
                                task.trackList.add(attributes);
                                GpxUtil.logDebug("attrib=" + Arrays.toString(attributes));
                            }
                        }
                        Activity activity = task.activity;
                        if (activity != null) {
                            activity.runOnUiThread(new TrackSaveProgressRunnable(this, 1));
                        }
                    } catch (Exception e) {
                        // Arrays already added before the exception stay in trackList.
                        Activity activity = task.activity;
                        if (activity != null) {
                            activity.runOnUiThread(new TrackSaveProgressRunnable(this, 2));
                        }
                    }
                    return;
                }
        }
    }
}
