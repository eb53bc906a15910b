/*
 * Builds a map of photo paths on a worker thread, using the bookmark list when the activity is
 * MainAct and the file name otherwise, then copies its keys in map order into a list. An empty
 * list posts a PhotoBackupToast of kind 0. A non-empty list posts a UiTask of kind 12 with the
 * list and map, unless the progress dialog has been dismissed. A PhotoBackupToast of kind 1 is
 * always posted last.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.MainAct;

import app.dispatch.UiTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class PathListLoaderThread extends Thread {
    public final Activity activity;
    public final long trackId;
    public final String filePath;
    public final String fileName;
    public final DetachSafeProgressDialog token;
    public final int mode;
    public final TimedOwner listener;

    public PathListLoaderThread(Activity activity, long trackId, String filePath, String fileName, DetachSafeProgressDialog dialog, int mode, TimedOwner listener) {
        this.activity = activity;
        this.trackId = trackId;
        this.filePath = filePath;
        this.fileName = fileName;
        this.token = dialog;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;

        try {
            LinkedHashMap photoMap;
            final boolean isMainActFile = activity instanceof MainAct;
            if (isMainActFile) {
                photoMap = MyLocDialog.buildNearbyPhotoMap(activity, this.trackId, this.filePath, ((MainAct) activity).bookmarkList);
            } else {
                photoMap = MyLocDialog.buildPhotoMap(activity, this.trackId, this.filePath, this.fileName);
            }

            final ArrayList pathList = new ArrayList();
            Iterator iter = photoMap.keySet().iterator();

            while (iter.hasNext()) {
                pathList.add((String) iter.next());
            }

            AppUtils.logPhoto("pathList.size=" + pathList.size());
            if (pathList.isEmpty()) {
                activity.runOnUiThread(new PhotoBackupToast(this, 0));
            } else {
                // If the dialog was dismissed, the paths found are dropped; an empty result still
                // shows its toast whatever the dialog's state.
                if (!BookmarkStorage.isDialogDismissed(this.token)) {
                    activity.runOnUiThread(new UiTask(this, pathList, photoMap, 12));
                }
            }
        } finally {
            // Posted in finally, so it runs even if building the map throws.
            activity.runOnUiThread(new PhotoBackupToast(this, 1));
        }

    }
}
