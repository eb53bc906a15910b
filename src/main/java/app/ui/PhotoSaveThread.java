/*
 * Copies a captured photo to its destination on a background thread, writes the heading into the
 * copy's EXIF data when one is given, and can also save the image through the scoped storage path.
 * The source file is then deleted and the last bookmark group id is passed to the UI thread in a
 * JobUiRunnable of kind 12. An IOException logs, shows an error toast and skips those later steps,
 * while PhotoSaveStep kind 1 is posted to the UI thread in every case from the finally block.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;

public final class PhotoSaveThread extends Thread {
    public final File sourceFile;
    public final File destFile;
    public final Float heading;
    public final boolean createBookmark;
    public final Activity activity;
    public final Waypoint waypoint;
    public final long photoTimestamp;
    public final DetachSafeProgressDialog progress;

    public PhotoSaveThread(File sourceFile, File destFile, Float headingDeg, boolean createBookmark, Activity activity, Waypoint waypoint, long photoTimestamp, DetachSafeProgressDialog progress) {
        this.sourceFile = sourceFile;
        this.destFile = destFile;
        this.heading = headingDeg;
        this.createBookmark = createBookmark;
        this.activity = activity;
        this.waypoint = waypoint;
        this.photoTimestamp = photoTimestamp;
        this.progress = progress;
    }

    @Override
    public final void run() {
        Float heading = this.heading;
        File dest = this.destFile;
        File source = this.sourceFile;
        Activity activity = this.activity;
        try {
            try {
                BookmarkStorage.copyFile(source, dest);
                MyLocDialog.debugLog("angle=" + heading);
                if (heading != null) {
                    ExifWriter exifWriter = new ExifWriter();
                    exifWriter.path = dest.getAbsolutePath();
                    // EXIF is written only when the copy can be read; a null heading skips it
                    // entirely.
                    if (dest.canRead()) {
                        exifWriter.saveAttributes(heading);
                    }
                }
                if (this.createBookmark) {
                    // The preference key depends on the API level: from 30 up PK_BM_PTMS_11 with
                    // default true, below it PK_BM_PTMS_10 with default false; PhotoSaveStep kind
                    // 0 is posted only when that flag is on and the scoped save fails.
                    boolean fixFile2 = Build.VERSION.SDK_INT >= 30;
                    if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(fixFile2 ? "PK_BM_PTMS_11" : "PK_BM_PTMS_10", fixFile2)
                            && !AppUtil.saveImageScoped(activity, dest)) {
                        activity.runOnUiThread(new PhotoSaveStep(this, 0));
                    }
                }
                // A failed delete is only logged and does not stop the save.
                if (source.delete()) {
                    MyLocDialog.debugLog("deleted:" + source.getAbsolutePath());
                } else {
                    MyLocDialog.debugLog("delete failed:" + source.getAbsolutePath());
                }
                int result = SettingsStore.getLastBookmarkGroupId(activity);
                activity.runOnUiThread(new androidx.emoji2.text.JobUiRunnable(result, 12, this));
            } catch (IOException e) {
                MyLocDialog.debugLog(e.toString());
                // This runs on a worker thread, so the toast must be posted to the UI thread.
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.mld_photo_save_err, Toast.LENGTH_LONG).show());
                return;
            }
        } finally {
            // Runs even after the return in the catch, and after any exception the catch does not
            // handle.
            activity.runOnUiThread(new PhotoSaveStep(this, 1));
        }
    }
}
