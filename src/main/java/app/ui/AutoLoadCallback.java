/*
 * Completes an automatic track load once its download finishes: the file is first added to the
 * recent track list with the track code, format and map id given at construction, then the shared
 * trackInfo gets the path as title, the URL as file name and the format as type. onComplete runs
 * last, so it sees the updated trackInfo.
 */
package app.ui;

import android.app.Activity;

import com.selrovio.chizroid.Storage;

import java.io.File;

public final class AutoLoadCallback implements DownloadCallback {
    public final Activity activity;
    public final int trackCode;
    public final int fileFormat;
    public final long mapId;
    public final Storage.AutoLoadTrackInfo trackInfo;
    public final Runnable onComplete;

    public AutoLoadCallback(Activity activity, int trackCode, int fileFormat,
                            long mapId, Storage.AutoLoadTrackInfo trackInfo, Runnable onComplete) {
        this.activity = activity;
        this.trackCode = trackCode;
        this.fileFormat = fileFormat;
        this.mapId = mapId;
        this.trackInfo = trackInfo;
        this.onComplete = onComplete;
    }

    @Override
    public final void onDownloadComplete(final String filePath, final String fileUrl, final File file, final long elapsedMs) {
        RecentTrack.add(this.activity, filePath, this.trackCode, this.fileFormat, this.mapId);
        this.trackInfo.title = filePath;
        this.trackInfo.fileName = fileUrl;
        this.trackInfo.type = this.fileFormat;
        this.onComplete.run();
    }
}
