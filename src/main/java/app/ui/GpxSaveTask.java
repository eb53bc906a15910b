/*
 * Imports a GPX file into bookmarks and then offers its track segments for opening; the file is
 * either local or first downloaded from a Uri. onPreExecute shows a progress dialog.
 * doInBackground fills tracks, okTracks, errTracks, overwritten and errorMessage, and
 * onPostExecute reads those fields on the UI thread to report and pick the next step.
 * copyAttachments fetches or copies media linked from waypoints, and buildTrack writes one parsed
 * segment to a record file and describes it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GpxSaveTask extends AsyncTask<Void, Void, Void> {
    /**
     * Mode 0, given to BookmarkRunner in the overwrite case and to TrackMergeClickListener for the
     * positive button of the multi-segment dialog.
     */
    public static final int FLAG_NONE = 0;

    public final File targetFile;
    public boolean useDefaultName;
    public List okTracks;
    public final Activity activity;
    public List tracks;
    public String errorMessage;
    public DetachSafeProgressDialog progressDialog;
    public ArrayList trackList;
    public List errTracks;
    public boolean showResult;
    public ListCallback saveSettings;
    public boolean overwritten;
    public Uri uri;
    public String fileName;
    /**
     * Mode-2 runner that onPostExecute starts on a new thread when the file holds exactly one
     * track.
     */
    public final BookmarkRunner openRunner;
    // the track-setting dialog's values of RouteApi's track import (mode 12); its saveSettings
    // (androidx.appcompat.widget.CommentLoadOrTrackSave kinds 6, 7) saves the tracks with them, so nothing here reads them
    public String[] importSettings;

    /**
     * Every Uri import targets the same remote.gpx file in the SD track directory.
     */
    public GpxSaveTask(GpxManageAct gpxManageAct, Uri uri) {
        openRunner = new BookmarkRunner(this, 2);
        this.activity = gpxManageAct;
        this.uri = uri;
        this.targetFile = new File(PathUtil.DialogUtil.join(new StringBuilder().append(SdCardManageAct.getSdTrackPath(gpxManageAct)), File.separator, "remote.gpx"));
    }

    /**
     * z becomes useDefaultName: when set, the parsed name is kept as the bookmark name even if
     * empty, instead of falling back to the file name.
     */
    public GpxSaveTask(Activity activity, File file, boolean z) {
        this.openRunner = new BookmarkRunner(this, 2);
        this.activity = activity;
        this.targetFile = file;
        this.useDefaultName = z;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = BookmarkStorage.createProgressDialog(this.activity, this.activity.getString(R.string.gpxu_loading_gpx));
        this.progressDialog.show();
    }

    @Override
    public final Void doInBackground(Void... params) {
        Activity activity = this.activity;
        try {
            List gpxFile;
            if (this.uri != null) {
                gpxFile = GpxUtil.downloadTorvetroGpx(activity, this.uri, this.targetFile);
                // A null download ends the task with tracks still null and no errorMessage, so
                // onPostExecute shows the generic open-error toast.
                if (gpxFile == null) {
                    return null;
                }
            } else {
                gpxFile = GeoJsonUtil.loadGpxFile(activity, this.targetFile, false);
            }
            this.tracks = gpxFile;
            LoadState parseGpxAsWpt = GpxUtil.parseGpxAsWpt(activity, this.targetFile, false);
            String string = TextUtils.isEmpty(this.fileName) ? parseGpxAsWpt.name : this.fileName;
            // lists[0] holds the waypoints that parsed and lists[1] those that failed; index is
            // passed on as the merge level.
            List[] categorized = parseGpxAsWpt.lists;
            short level = parseGpxAsWpt.index;
            this.okTracks = categorized[0];
            this.errTracks = categorized[1];
            GpxUtil.logDebug("ok count=" + this.okTracks.size() + ",err count=" + this.errTracks.size());
            if (this.okTracks.size() > 0) {
                copyAttachments(activity, this.okTracks);
                // The file name, passed through stripExtension with "gpx", is used only when
                // useDefaultName is off and the chosen name is empty.
                String stripExtension = (this.useDefaultName || !TextUtils.isEmpty(string)) ? string : BookmarkImporter.stripExtension(this.targetFile.getName(), "gpx");
                if (this.showResult && !TextUtils.isEmpty(stripExtension)) {
                    // Runs only when showResult is set; the first stored bookmark whose first
                    // string equals the name marks the import as overwriting.
                    for (Object entry : BookmarkStorage.loadBookmarkMap(activity).entrySet()) {
                        String[] strArr = (String[]) ((Map.Entry) entry).getValue();
                        if (stripExtension.equals(strArr != null ? strArr[0] : "")) {
                            this.overwritten = true;
                            break;
                        }
                    }
                }
                if (this.overwritten) {
                    activity.runOnUiThread(new BookmarkRunner(this, FLAG_NONE));
                }
                // The overwrite flag picks 100001 over 100000 as the fourth argument, and the
                // mode-1 runner is handed over as the callback.
                BookmarkImporter.mergeBookmarks(this.activity, this.okTracks, stripExtension, this.overwritten ? 100001 : 100000, level, new BookmarkRunner(this, 1));
            }
            return null;
        } catch (WrapperException e) {
            return null;
        } catch (WrappedIOException e2) {
            // This message is shown only when tracks is still null, because onPostExecute checks
            // tracks first.
            this.errorMessage = activity.getString(R.string.sa_disable_sdcard_dm);
        }
        return null;
    }

    /**
     * For waypoints of category 1 or 2, each line of the label is one source. http, https and
     * content sources are read into memory and written to the destination, and any other line is
     * copied as a local path. A failed source sets the waypoint's category to 0 and its label to
     * null, while the lines already split keep being processed.
     */
    public static void copyAttachments(Context context, List tracks) {
        Iterator iterator = tracks.iterator();
        while (iterator.hasNext()) {
            Waypoint waypoint = (Waypoint) iterator.next();
            if (waypoint.category == 2 || waypoint.category == 1) {
                String[] split = waypoint.label.split("\n");
                for (int j = 1; j <= split.length; j++) {
                    // Category 1 uses index 1 for every line, while category 2 numbers lines from
                    // 1, so a two-line label goes to indexes 1 and 2. Once a failure has reset the
                    // category to 0, later lines take the indexed path.
                    String destPath = waypoint.category == 1
                            ? MyLocDialog.photoFilePath(context, waypoint.time.getTime(), 1)
                            : MyLocDialog.photoPathForIndex(context, waypoint.time.getTime(), j);
                    String label = split[j - 1];
                    if (label.startsWith("http://") || label.startsWith("https://") || label.startsWith("content://")) {
                        byte[] data;
                        try {
                            if (label.startsWith("content://")) {
                                InputStream in = context.getContentResolver().openInputStream(Uri.parse(label + "?" + TrackStore.queryToken()));
                                data = BookmarkStorage.readStreamBytes(in);
                            } else {
                                data = ImageLoader2.fetchBytes(label);
                            }
                        } catch (Exception e) {
                            if (MainAct.debugMode || GpxManageAct.debugEnabled) {
                                e.printStackTrace();
                            }
                            data = null;
                        }
                        if (data != null) {
                            GpxUtil.logDebug("GET:" + label + "->" + destPath);
                            File destFile = new File(destPath);
                            BookmarkStorage.writeBytesToFile(destFile, data, false);
                        } else {
                            waypoint.category = 0;
                            waypoint.label = null;
                        }
                    } else {
                        File srcFile = new File(label);
                        try {
                            GpxUtil.logDebug("do cp:" + srcFile.getAbsolutePath() + "->" + destPath);
                            File destFile = new File(destPath);
                            BookmarkStorage.copyFile(srcFile, destFile);
                        } catch (IOException e4) {
                            GpxUtil.logDebug("err:" + e4);
                            waypoint.category = 0;
                            waypoint.label = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPostExecute(Void result) {
        Activity activity = this.activity;
        BookmarkStorage.dismissSafely(this.progressDialog);
        // The count is shown only when something imported and no overwrite happened; for example,
        // 5 good and 2 failed gives the bw_t_loaded1 text for 5 plus a line of bw_t_loaded2 for 2.
        if (this.okTracks != null && this.okTracks.size() > 0 && !this.overwritten) {
            String string = activity.getString(R.string.bw_t_loaded1, new Object[]{Integer.valueOf(this.okTracks.size())});
            if (this.errTracks.size() > 0) {
                string = PathUtil.DialogUtil.appendLine(string, "\n").append(activity.getString(R.string.bw_t_loaded2, new Object[]{Integer.valueOf(this.errTracks.size())})).toString();
            }
            if (this.showResult) {
                // With showResult set and no segments, the result stays on screen as a dialog;
                // otherwise a long toast is used.
                if (this.tracks == null || this.tracks.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.dialog_save_finished)
                            .setIcon(R.drawable.menu_bookmark)
                            .setMessage(string)
                            .setPositiveButton(R.string.dialog_close, new ChoiceClickListener(1))
                            .show();
                } else {
                    Toast.makeText(activity, string, 1).show();
                }
            } else {
                Toast.makeText(activity, string, 1).show();
            }
            if (activity instanceof BookmarkAct) {
                ((BookmarkAct) activity).reloadGroups();
            }
        }
        // Several segments open a dialog whose buttons give TrackMergeClickListener modes 0 and 1.
        // One segment starts openRunner. None closes the activity unless showResult is set.
        if (this.tracks != null) {
            GpxUtil.logDebug("gcsize=" + this.tracks.size());
            if (this.tracks.size() > 1) {
                int size = this.tracks.size();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(R.drawable.track_btn);
                builder.setTitle(R.string.gu_multiseg_dt);
                builder.setMessage(activity.getString(R.string.gu_multiseg_dm, new Object[]{Integer.valueOf(size)}));
                builder.setPositiveButton(R.string.gu_multiseg_dm1, new TrackMergeClickListener(this, FLAG_NONE));
                builder.setNegativeButton(R.string.gu_multiseg_dm2, new TrackMergeClickListener(this, 1));
                builder.show();
            } else if (this.tracks.size() == 1) {
                new Thread(this.openRunner).start();
            } else if (!this.showResult) {
                this.activity.finish();
            }
        } else if (this.errorMessage != null) {
            Toast.makeText(this.activity, this.errorMessage, 1).show();
            if (!this.showResult) {
                this.activity.finish();
            }
        } else {
            Toast.makeText(this.activity, R.string.gma_t_gpx_openerr, 1).show();
            if (!this.showResult) {
                this.activity.finish();
            }
        }
    }

    /**
     * Appends one starting record, then every point of infoRecord, to the record file for trackId,
     * and returns a TrackRecord describing the segment; i is the segment's position in file.
     */
    public static TrackRecord buildTrack(Context context, InfoRecord infoRecord, File file, int i, int trackId) throws WrapperException {
        long currentTimeMillis = System.currentTimeMillis();
        TrackStore.appendRecord(TrackStore.getRecordFile(context, trackId), 1.0f, 0.0f, -30000.0f, currentTimeMillis);
        File trackFile = TrackStore.getRecordFile(context, trackId);
        // The point writes hold the TrackStore.class lock and append after the starting record
        // written above.
        synchronized (TrackStore.class) {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(trackFile.getAbsolutePath(), true));
                for (DateTime dt : infoRecord.points) {
                    // Coordinates are stored as millionths of a degree, so a latE6 of 35681236
                    // becomes 35.681236.
                    TrackStore.writeRecord(out, ((float) dt.latE6) / 1000000.0f, ((float) dt.lonE6) / 1000000.0f, dt.altitude, dt.toDate().getTime(), dt.signal);
                }
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        String trackName = infoRecord.memo;
        // An empty memo takes the file name, and a memo that is only the 1-based segment number
        // gets the file name in front: i=0 of walk.gpx with memo "(1)" becomes "walk.gpx (1)".
        if (trackName == null || trackName.length() == 0) {
            trackName = file.getName();
        } else if (trackName.equals("(" + (i + 1) + ")")) {
            trackName = file.getName() + " " + trackName;
        }
        TrackRecord record = new TrackRecord();
        record.name = trackName;
        record.path = infoRecord.source;
        record.uuid = infoRecord.name;
        record.pointCount = infoRecord.points.length;
        // "0" only when the name starts with the literal prefix tested here; a null or empty name
        // gives "1".
        record.description = infoRecord.name != null && infoRecord.name.length() != 0 && infoRecord.name.startsWith("My Tracks") ? "0" : "1";
        int maxPoints = SettingsStore.getMabiDefault(context);
        // Point counts above the SettingsStore limit store the limit, so 5000 points with a limit
        // of 3000 gives 3000; smaller tracks store 0.
        record.colorIndex = infoRecord.points.length > maxPoints ? maxPoints : 0;
        record.category = BookmarkStorage.md5Hex(file);
        // Segments after the first append their index to the file hash so each one gets its own
        // category; i=2 gives the hash plus "2", and segment 0 keeps the bare hash.
        if (i > 0) {
            record.category += i;
        }
        record.visible = true;
        record.comment = infoRecord.extra;
        record.extraFlags = infoRecord.level;
        record.extraIndex = infoRecord.color;
        return record;
    }
}
