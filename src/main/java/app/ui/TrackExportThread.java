/*
 * Thread that exports one track segment as GPX for format 0, or as KML for formats 1 and 2, with 2
 * setting the KML writer's final flag. It builds the track record from paths, loads the segment's
 * points and adjusts their times before writing. Plain destinations are written directly; SAF ones
 * go through a cache file that is copied over. On success a UiTask with the MIME type and
 * destination is posted. A closing ClickTask is posted in every case, including early returns and
 * exceptions.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.SdCardManageAct;

import app.dispatch.UiTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public final class TrackExportThread extends Thread {
    public final Activity activity;
    public final String fileName;
    public final boolean includeAll;
    public final String[] paths;
    public final DetachSafeProgressDialog progressListener;
    public final int trackId;
    public final int segmentId;
    public final int format;
    public final int precision;

    public TrackExportThread(String[] paths, Activity activity, int trackId, int segmentId, int format, String fileName, boolean includeAll, int precision, DetachSafeProgressDialog progressListener) {
        super();
        this.paths = paths;
        this.activity = activity;
        this.trackId = trackId;
        this.segmentId = segmentId;
        this.format = format;
        this.fileName = fileName;
        this.includeAll = includeAll;
        this.precision = precision;
        this.progressListener = progressListener;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        Activity activity = this.activity;
        try {
            TrackRecord trackRecordFromStrings = TrackRecord.fromStrings(this.paths);
            ArrayList arrayListLoadSegmentPoints = TrackStore.readPointRecords(activity, this.trackId, this.segmentId);
            AppUtil.adjustTrackTimes(trackRecordFromStrings, arrayListLoadSegmentPoints);
            int i = this.format;
            String mimeType;
            // The MIME type is picked before the format is checked. A format above 2 still gets
            // the KML type and only throws IllegalArgumentException after createFileWrapper has
            // run.
            if (i == 0) {
                mimeType = "application/gpx+xml";
            } else {
                mimeType = "application/vnd.google-earth.kml+xml";
            }
            StorageFile fileWrapper = GeoJsonUtil.createFileWrapper(activity, "[SAF@TRACKEXPORT]", this.fileName, mimeType, SdCardManageAct.getSdTrackPath(activity), this.includeAll);
            // A null wrapper ends the export quietly; the finally block still posts the closing
            // task.
            if (fileWrapper == null) {
                return;
            }
            boolean z = fileWrapper.isSaf;
            // SAF targets are written to a cache file first and copied afterwards
            File file = z ? new File(activity.getCacheDir(), "shareOrExportAsync.tmp") : new File(fileWrapper.path);
            String strWriteGpxFile;
            if (i == 0) {
                String str = trackRecordFromStrings.name;
                String str2 = trackRecordFromStrings.path;
                String str3 = trackRecordFromStrings.uuid;
                String str4 = trackRecordFromStrings.comment;
                int i2 = trackRecordFromStrings.extraFlags;
                int i3 = trackRecordFromStrings.extraIndex;
                byte[] bArr = GpxUtil.creatorPrefix;
                strWriteGpxFile = GpxUtil.writeGpxFile(str, str2, file, Collections.singletonList(arrayListLoadSegmentPoints), str3, str4, i2, i3);
            } else {
                if (i != 1 && i != 2) {
                    throw new IllegalArgumentException("format=" + i);
                }
                strWriteGpxFile = GpxUtil.writeKmlFile(trackRecordFromStrings.name, trackRecordFromStrings.path, file, arrayListLoadSegmentPoints, this.precision, i == 2);
            }
            // A null result from the writer means nothing is reported as exported.
            if (strWriteGpxFile != null) {
                if (z) {
                    try {
                        // The cache file is deleted only after a successful copy. An IOException
                        // returns without the UiTask, leaving the file in place.
                        BookmarkStorage.writeSource(file, fileWrapper);
                        file.delete();
                    } catch (IOException unused) {
                        return;
                    }
                }
                activity.runOnUiThread(new UiTask(this, mimeType, fileWrapper, 9));
            }
        } finally {
            activity.runOnUiThread(new ClickTask(27, this));
        }
    }
}
