/*
 * Background thread that imports a set of GPX files into one track group and reports the result.
 * It first picks the target group: either a new group named after the first file, or the id and
 * name given by the caller. It then imports the files with progress updates and drops a new group
 * that ended up empty. In every case it builds a status message, hands it to the UI thread, and
 * deletes the temporary import directory in the cache.
 */
package app.ui;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

import app.ui.StringUtil;

public final class GpxImportThread extends Thread {
    public final GpxManageAct activity;
    public final int trackId;
    public final ArrayList files;
    public final String fallbackName;
    public final DetachSafeProgressDialog progressListener;
    public final String progressPrefix;
    public final boolean replaceExisting;

    public GpxImportThread(GpxManageAct activity, int trackId, ArrayList files, String fallbackName, DetachSafeProgressDialog progressListener, String progressPrefix, boolean replaceExisting) {
        this.activity = activity;
        this.trackId = trackId;
        this.files = files;
        this.fallbackName = fallbackName;
        this.progressListener = progressListener;
        this.progressPrefix = progressPrefix;
        this.replaceExisting = replaceExisting;
    }

    @Override
    public final void run() {
        int trackIdResult = 0;
        String trackName = null;
        ArrayList wptImportNames = new ArrayList();
        ArrayList paths = this.files;
        int count = 0;
        GpxManageAct activity = this.activity;

        try {
            // 100000 asks for a new group: its base name is the first file's name without the gpx
            // extension, and createGroup returns the new id and final name as a pair. files must
            // hold at least one entry here and below.
            if (this.trackId == 100000) {
                String name0 = ((File)paths.get(0)).getName();
                String base = BookmarkImporter.stripExtension(name0, "gpx");
                Pair p = GpxManageAct.createGroup(activity, activity.groupMap, null, base);
                trackIdResult = (Integer)p.first;
                trackName = (String)p.second;
            } else {
                trackName = this.fallbackName;
                trackIdResult = this.trackId;
            }

            // Each file gets an equal integer share of 100; with 3 files perFile is 33, and with
            // more than 100 files it becomes 0.
            int perFile = 100 / paths.size();
            DetachSafeProgressDialog dialog = this.progressListener;
            BookmarkStorage.setProgressMessage(activity, dialog, this.progressPrefix + "0%");
            count = GpxManageAct.importGpxFiles(activity, trackIdResult, paths, dialog, this.progressPrefix, 0, perFile, wptImportNames, false, this.replaceExisting);
            // Only a group created by this thread is removed when nothing was imported; the map
            // change is saved and its cache deleted. A caller-supplied group stays even when
            // empty.
            if (count == 0 && this.trackId == 100000) {
                activity.groupMap.remove(Integer.valueOf(trackIdResult));
                TrackStore.saveGroupTable(activity, activity.groupMap);
                BookmarkStorage.deleteCache(activity.self, trackIdResult);
            }
        } catch (WrapperException wrapperException) {
            // Import failures are swallowed unless debug is on, where they are rethrown; the
            // finally block still reports either way.
            if (GpxManageAct.debugEnabled) {
                throw new RuntimeException(wrapperException);
            }
        } finally {
            // Runs after success and failure alike: a count of 0 yields the no-track message,
            // otherwise the loaded message with the group name, or an empty name, and the count.
            String statusMsg = count > 0 ? activity.getString(R.string.bw_t_loaded1b, trackName != null ? trackName : "", Integer.valueOf(count)) : activity.getString(R.string.gma_import_notrack);
            // Waypoint import names collected during the import are grouped and appended after a
            // blank line.
            if (wptImportNames.size() > 0) {
                String grouped = BookmarkImporter.groupNames(activity, wptImportNames);
                statusMsg = StringUtil.appendLines(statusMsg, "\n\n").append(activity.getString(R.string.gma_import_wpt, grouped)).toString();
            }

            // The result is handed to the UI thread through DispatchRunnable mode 0; the temporary
            // directory is then deleted on this thread, possibly while that runnable is still
            // queued.
            activity.runOnUiThread(new DispatchRunnable(this, count, trackIdResult, statusMsg, 0));
            BookmarkStorage.deleteRecursively(new File(activity.getCacheDir(), "importGpxFromDir"));
        }
    }
}
