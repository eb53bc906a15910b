/*
 * Finishes a track download for GpxManageAct: the track is added to RecentTrack with the mode,
 * format and id given at construction, then, unless fromMainAct is set, a bookmark intent for the
 * saved file is started and the activity finishes.
 */
package app.ui;

import com.selrovio.chizroid.GpxManageAct;

import java.io.File;

public final class GpxExportHandler implements DownloadCallback
{
    public final GpxManageAct activity;
    public final int mode, format;
    public final long trackId;
    public final String[] paths;

    public GpxExportHandler(GpxManageAct act, int mode, int format, long trackId, String[] paths)
    {
        this.activity = act;
        this.mode = mode;
        this.format = format;
        this.trackId = trackId;
        this.paths = paths;
    }

    @Override
    public final void onDownloadComplete(String trackName, String fileName, File file, long length)
    {
        GpxManageAct act = this.activity;
        RecentTrack.add(act, trackName, this.mode, this.format, this.trackId);
        if (!act.fromMainAct)
        {
            TrackRecord tr = TrackRecord.fromStrings(this.paths);
            act.startActivity(GpxUtil.createBookmarkIntent(act, file, fileName, trackName,
                    this.format, tr.extraFlags, tr.extraIndex));
            act.finish();
        }
        else if (GpxManageAct.debugEnabled)
        {
            // With fromMainAct set, only GpxManageAct.debugEnabled makes a difference, by
            // throwing; otherwise recording the track is all that happens.
            throw new IllegalStateException("execFromMainAct:true");
        }
    }
}
