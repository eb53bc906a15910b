/*
 * Exports bookmarked waypoints as a GPX 1.1 file on a background task, then either opens a share
 * chooser for it or shows the saved location in a toast. writeGpx writes the XML header with an
 * optional name and group colour. It then appends one batch of wpt elements per group, or for a
 * given list, through writeWaypoints, and closes the gpx element. onPreExecute shows a progress
 * dialog, and doInBackground sets success only after the file is fully written. onPostExecute
 * dismisses the dialog and reports based on that flag.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import app.ui.DialogUtil;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GpxExportTask extends AsyncTask<Void, Integer, Void> {
    public final BookmarkAct activity;
    public final StorageFile target;
    /**
     * Holds Integer group ids; the value -1 selects the default position list instead of a stored
     * group.
     */
    public final ArrayList targetGroupIds;
    public final boolean share;
    public final String trackName;

    public DetachSafeProgressDialog progressDialog;
    /**
     * Set on the background thread and read in onPostExecute; it stays false on every early
     * return.
     */
    public boolean success;

    public GpxExportTask(BookmarkAct activity, StorageFile target, ArrayList targetGroupIds, String trackName, boolean share) {
        this.activity = activity;
        this.target = target;
        this.targetGroupIds = targetGroupIds;
        this.share = share;
        this.trackName = trackName;

    }

    public static void writeGpx(Context context, File outFile, List groupIds, String trackName, ArrayList mediaFileList, boolean writeGroupColor, List overwritePosList) {
        // A supplied position list replaces loading by group, so it can stand for only one group;
        // passing it with two or more ids throws.
        if (overwritePosList != null && groupIds.size() > 1) {
            throw new IllegalArgumentException();
        }

        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"Chizroid for Android\"\n"
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "xmlns=\"http://www.topografix.com/GPX/1/1\"\n"
                + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n";

        if (! TextUtils.isEmpty(trackName)) {
            // CDATA cannot contain "]]>", so each occurrence is changed to "]]&gt;" so the section
            // does not close early; waypoint names and comments get the same treatment.
            header += "<metadata>"
                    + DialogUtil.concat("<name><![CDATA[", trackName.replace("]]>", "]]&gt;"), "]]></name></metadata>\n");
        }

        // Only one document-level sym tag is written, so the colour is added only when exactly one
        // group is exported.
        if (writeGroupColor && groupIds.size() == 1) {
            int groupId = (Integer) groupIds.get(0);
            header += "<sym>" + (int) BookmarkAct.getGroupColor(context, groupId) + "</sym>\n";
        }

        // The third argument is false only for this first write and true for every later one, so
        // the header starts the file and the waypoints and closing tag follow it.
        BookmarkStorage.writeStringToFile(outFile, header, false,false);

        if (overwritePosList != null) {
            writeWaypoints(context, outFile, overwritePosList, mediaFileList, writeGroupColor);
        } else {
            for (Object groupId1 : groupIds) {
                int groupId = (Integer) groupId1;

                if (groupId != -1) {
                    writeWaypoints(context, outFile, BookmarkStorage.loadPosList(context, groupId), mediaFileList, writeGroupColor);
                } else {
                    writeWaypoints(context, outFile, BookmarkStorage.loadDefaultPosList(context), mediaFileList, writeGroupColor);
                }
            }
        }

        BookmarkStorage.writeStringToFile(outFile, "</gpx>", true,false);
    }

    public static void writeWaypoints(Context context, File outFile, List posList, ArrayList mediaFileList, boolean writeGroupColor) {
        Time t = new Time();
        // One Time object in UTC is reused for every waypoint, so each time element is formatted
        // from the same zone.
        t.switchTimezone("UTC");

        // All waypoints of this list are collected in one buffer and written with a single call at
        // the end.
        StringBuilder buf = new StringBuilder();

        for (final Object anAllPosList : posList) {
            Waypoint p = (Waypoint) anAllPosList;

            buf.append("<wpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon).append("\">\n");

            // The elevation element is written only when a cached altitude exists for this
            // position; otherwise it is left out.
            Integer meters = AltitudeWorker.getCachedAltitude(context, p.lon, p.lat);

            if (meters != null) {
                buf.append("<ele>").append(meters).append("</ele>\n");
            }

            t.set(p.time.getTime());
            String timeStr = t.format3339(false);

            buf.append("<time>").append(timeStr).append("</time>\n");

            buf.append("<name><![CDATA[").append(p.name.replace("]]>", "]]&gt;")).append("]]></name>\n");
            if (p.comment != null && p.comment.length() > 0) {
                buf.append("<desc><![CDATA[").append(p.comment.replace("]]>", "]]&gt;")).append("]]></desc>\n");
            }

            // 2: photo attachment, 1: sound attachment
            if (p.category == 2) {
                // A photo waypoint may have several files, looked up by its timestamp; only files
                // that exist become links and, when a list is given, are collected for the caller.
                List files = MyLocDialog.listPhotoPaths(context, p.time.getTime());

                for (final Object file : files) {
                    File f = new File((String) file);

                    if (f.exists()) {
                        buf.append("<link href=\"").append(f.getName()).append("\"><type>image/jpeg</type></link>\n");

                        if (mediaFileList != null) {
                            mediaFileList.add(f);
                        }
                    }
                }
            } else if (p.category == 1) {
                // A sound waypoint has one file whose path is built from its timestamp and
                // category.
                File f = new File(MyLocDialog.photoFilePath(context, p.time.getTime(), p.category));

                if (f.exists()) {
                    buf.append("<link href=\"").append(f.getName()).append("\"><type>audio/3gpp</type></link>\n");

                    if (mediaFileList != null) {
                        mediaFileList.add(f);
                    }
                }
            }

            if (writeGroupColor) {
                if (p.iconId != -1) {
                    buf.append("<sym>").append(p.iconId).append("</sym>\n");
                }

                if (p.serial > 0) {
                    buf.append("<modTime>").append(p.serial).append("</modTime>");
                }

                buf.append("<regTime>").append(p.time.getTime()).append("</regTime>\n");
            }

            buf.append("</wpt>\n");
        }

        BookmarkStorage.writeStringToFile(outFile, buf.toString(), true, false);
    }

    @Override
    public final Void doInBackground(Void... voids) {
        AltitudeWorker.logDebug("GPX file=" + target.path);
        AltitudeWorker.logDebug("targetGroupId=" + targetGroupIds);

        File saveFile;

        if (target.isSaf) {
            // A storage-access target is not written as a plain file, so the GPX is built in a
            // fixed cache file and copied to the target afterwards.
            saveFile = new File(activity.getCacheDir(), "WptExporter.tmp");
        } else {
            saveFile = new File(target.path);
        }

        File dir = new File(saveFile.getParent());

        // Returns with success still false when the directory cannot be written.
        if (! BookmarkStorage.isWritableDir(dir)) {
            return null;
        }

        if (saveFile.exists()) {
            saveFile.delete();
        }

        // Passes no media list, no overwrite list and false for the colour flag, so groups are
        // loaded from storage and no sym, modTime or regTime tags are written.
        writeGpx(activity, saveFile, targetGroupIds, trackName, null, false, null);

        if (target.isSaf) {
            try {
                BookmarkStorage.writeSource(saveFile, target);
                saveFile.delete();
            } catch (IOException e) {
                return null;
            }
        }

        success = true;

        return null;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();

        progressDialog = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.bw_exporting_gpx));
        progressDialog.show();
    }

    @Override
    public final void onPostExecute(Void aVoid) {
        // The dialog is dismissed before either outcome is reported, so it does not stay up behind
        // the chooser or toast.
        BookmarkStorage.dismissSafely(progressDialog);

        if (success) {
            if (share) {
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("application/gpx+xml");
                // The shared file is the one at target.path, not the temporary cache file, which
                // is deleted after copying.
                File f = new File(target.path);

                AppUtils.putFileStreamExtra(activity, it, f, null);

                // If no app can handle the chooser, the exception is ignored and nothing is shown.
                try {
                    activity.startActivity(Intent.createChooser(it, null));
                } catch (ActivityNotFoundException e) {
                }
            } else {
                String sdDirPath = target.getLocalPath(activity);

                String msg = activity.getString(R.string.bw_t_export_ok) + "\n" + sdDirPath;

                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Covers an unwritable directory and a failed copy to a storage-access target.
            Toast toast = Toast.makeText(activity, R.string.bw_t_export_err, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
