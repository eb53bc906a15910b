/*
 * Background task that writes bookmark groups to a CSV file and then either opens a share chooser
 * or shows where the file was saved. onPreExecute shows a progress dialog. doInBackground builds
 * the file one group at a time. onPostExecute dismisses the dialog and reads the success flag,
 * which is set only when the whole write has finished. When the target's isSaf flag is set, rows
 * go to a temporary file in the cache directory and are copied to the target at the end. If
 * altitude lookup is enabled, each waypoint's tag is filled from a cache or a batch query before
 * its rows are written.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Exports the given group ids to CSV: a header line, then one row per bookmark holding name, lat,
 * lon, comment, icon, altitude, group name and attachment names.
 */
public final class CsvExportTask extends AsyncTask {
    public final BookmarkAct activity;
    public final StorageFile target;
    public final boolean useSjis;
    public final boolean useCrlf;
    public final boolean sendIntent;
    public final boolean resolveNames;
    public final ArrayList points;
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    public DetachSafeProgressDialog progress;
    /**
     * Stays false when the directory cannot be written or the final copy fails, and onPostExecute
     * then shows the error toast.
     */
    public boolean success;

    public CsvExportTask(BookmarkAct act, StorageFile file, ArrayList dataPoints, boolean targetSjis, boolean targetCrlf, boolean sendAfterExport, boolean lookupAltitude) {
        activity = act;
        target = file;
        useSjis = targetSjis;
        useCrlf = targetCrlf;
        sendIntent = sendAfterExport;
        resolveNames = lookupAltitude;
        points = dataPoints;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        Void[] unused = (Void[]) objArr;
        StorageFile target = this.target;
        AltitudeWorker.logDebug("CSV file=" + target.path);
        boolean sjis = useSjis;
        AltitudeWorker.logDebug("encoding=".concat(sjis ? "SJIS" : "UTF8"));
        boolean crlf = useCrlf;
        AltitudeWorker.logDebug("line feed=".concat(crlf ? "CRLF" : "LF"));
        File file = target.isSaf ? new File(activity.getCacheDir(), "CsvExporter.tmp") : new File(target.path);
        // If the parent directory is not writable, nothing is written and success stays false.
        if (BookmarkStorage.isWritableDir(new File(file.getParent()))) {
            Context ctx = activity;
            // The header is written with append false, which replaces any earlier content. Each
            // group's rows below are appended.
            BookmarkStorage.writeStringToFile(file, ctx.getString(R.string.bw_csvheader) + (crlf ? "\r\n" : "\n"), false, sjis);
            HashMap map = BookmarkStorage.loadBookmarkMap(ctx);
            // points holds group ids, not waypoints. The id -1 stands for the default group, whose
            // name comes from a string resource.
            ArrayList<Integer> groupIds = points;
            int size = groupIds.size();
            int index = 0;
            while (index < size) {
                int groupId = groupIds.get(index);
                index += 1;
                String flattenedData;
                ArrayList positionsList;
                if (groupId == -1) {
                    flattenedData = ctx.getString(R.string.ba_groupname_sh);
                    positionsList = BookmarkStorage.loadDefaultPosList(ctx);
                } else {
                    // Any other id must be present in the loaded map, and its group name is
                    // element 0 of the stored array.
                    flattenedData = ((String[]) map.get(groupId))[0];
                    positionsList = BookmarkStorage.loadPosList(ctx, groupId);
                }
                String lineEnding = crlf ? "\r\n" : "\n";
                boolean needsLookup = resolveNames;
                // Altitudes are resolved in two passes: cached values go straight into tag, and
                // the remaining points are collected for one batch query.
                if (needsLookup) {
                    ArrayList itemsNeedingLookup = new ArrayList(positionsList.size());
                    ArrayList listCopy = positionsList;
                    int listSize = listCopy.size();
                    int idx = 0;
                    while (idx < listSize) {
                        Waypoint point = (Waypoint) listCopy.get(idx);
                        idx += 1;
                        double lat = point.lat;
                        double lon = point.lon;
                        Integer cachedAlt = AltitudeWorker.getCachedAltitude(ctx, lat, lon);
                        if (cachedAlt != null) {
                            point.tag = cachedAlt.toString();
                        } else {
                            itemsNeedingLookup.add(point);
                        }
                    }

                    ArrayList lons = new ArrayList(itemsNeedingLookup.size());
                    ArrayList lats = new ArrayList(itemsNeedingLookup.size());
                    ArrayList lookupList = itemsNeedingLookup;
                    int lookupSize = lookupList.size();
                    idx = 0;
                    while (idx < lookupSize) {
                        Waypoint pt = (Waypoint) lookupList.get(idx);
                        idx += 1;
                        // Coordinates are narrowed to float before being stored as Double, so the
                        // query sees only float precision, about seven significant digits.
                        double lon = (float) pt.lon;
                        double lat = (float) pt.lat;
                        lons.add(lon);
                        lats.add(lat);
                    }

                    // Result index i matches index i of itemsNeedingLookup. A null result leaves
                    // those tags untouched.
                    int[] altitudes = AltitudeHelper.queryAltitudes(ctx, lats, lons, false, false);
                    if (altitudes != null) {
                        int i = 0;
                        while (i < itemsNeedingLookup.size()) {
                            // -1000 marks an altitude the query could not supply. Such points are
                            // neither tagged nor cached.
                            if (altitudes[i] != -1000) {
                                Waypoint point = (Waypoint) itemsNeedingLookup.get(i);
                                point.tag = String.valueOf(altitudes[i]);
                                double lat = point.lat;
                                double lon = point.lon;
                                int val = altitudes[i];
                                // Each returned altitude is also passed to cacheAltIndex with the
                                // point's full-precision coordinates.
                                LocationLoaderThread.cacheAltIndex(activity, lat, lon, val);
                            }
                            i++;
                        }
                    }
                }

                StringBuilder sbBody = new StringBuilder();
                ArrayList dataPoints = positionsList;
                int dataSize = dataPoints.size();
                int idx = 0;
                while (idx < dataSize) {
                    Waypoint pt = (Waypoint) dataPoints.get(idx);
                    idx += 1;
                    // Name, comment and group name go through sanitizeField. Lat and lon are
                    // written as double text, e.g. "139.7671".
                    sbBody.append(BookmarkStorage.escapeCsvField(pt.name));
                    sbBody.append(",");
                    sbBody.append(pt.lat);
                    sbBody.append(",");
                    sbBody.append(pt.lon);
                    sbBody.append(",");
                    sbBody.append(BookmarkStorage.escapeCsvField(pt.comment));
                    sbBody.append(",");
                    short iconId = pt.iconId;
                    // An iconId of -1 means no icon and writes an empty column. Any other value is
                    // written as its number, e.g. 12 gives "12".
                    sbBody.append(iconId == -1 ? "" : (Object) Short.valueOf(iconId));
                    sbBody.append(",");
                    // The altitude column is filled only when lookup ran in this export. Otherwise
                    // any existing tag is ignored.
                    String tagString = (needsLookup && pt.tag != null) ? pt.tag : "";
                    sbBody.append(tagString);
                    sbBody.append(",");
                    sbBody.append(BookmarkStorage.escapeCsvField(flattenedData));

                    // Collects one rotation angle per category 2 photo. The angles are written
                    // after all the file names, so a row with two photos ends
                    // name1,name2,angle1,angle2.
                    ArrayList attachments = new ArrayList();
                    int attType = pt.category;
                    if (attType == 2) {
                        List photos = MyLocDialog.listPhotoPaths(ctx, pt.time.getTime());
                        for (String img : (List<String>) photos) {
                            File imgFile = new File(img);
                            sbBody.append(",");
                            sbBody.append(imgFile.getName());
                            Float rotation = GeoJsonUtil.readExifDirection(img);
                            if (rotation != null) {
                                // Adding 0.5 and then truncating rounds a non-negative angle to
                                // the nearest whole number, e.g. 89.6 becomes 90. A photo without
                                // a direction still gets an empty angle entry, so names and angles
                                // stay paired by position.
                                int rotInt = (int) (rotation.floatValue() + 0.5f);
                                attachments.add(String.valueOf(rotInt));
                            } else {
                                attachments.add("");
                            }
                        }
                    } else if (attType == 1) {
                        // Category 1 gets at most one media file name, written only if the file
                        // exists, and no angle column.
                        String mediaPath = MyLocDialog.photoFilePath(ctx, pt.time.getTime(), pt.category);
                        File mediaFile = new File(mediaPath);
                        if (mediaFile.exists()) {
                            sbBody.append(",");
                            sbBody.append(mediaFile.getName());
                        }
                    }

                    if (pt.category == 2) {
                        ArrayList angles = attachments;
                        int angleSize = angles.size();
                        int i = 0;
                        while (i < angleSize) {
                            String angleValue = (String) angles.get(i);
                            i++;
                            sbBody.append(",");
                            sbBody.append(angleValue);
                        }
                    }

                    sbBody.append(lineEnding);
                }
                // Each group's rows are built in memory and appended in one write with the chosen
                // encoding.
                BookmarkStorage.writeStringToFile(file, sbBody.toString(), true, sjis);
            }

            // The temporary file is copied to the target and then deleted. On an IOException the
            // method returns before success is set, so the error toast appears and the temporary
            // file is not deleted.
            if (target.isSaf) {
                try {
                    BookmarkStorage.writeSource(file, target);
                    file.delete();
                } catch (IOException err) {
                    return null;
                }
            }
            success = true;
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        Void ignored = (Void) result;
        BookmarkStorage.dismissSafely(progress);
        if (success) {
            Context ctx = activity;
            if (sendIntent) {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/csv");
                // The shared stream is the file at target.path.
                AppUtils.putFileStreamExtra(ctx, shareIntent, new File(target.path), null);
                try {
                    // If no app can handle the share, the exception is caught and nothing is
                    // shown.
                    ctx.startActivity(Intent.createChooser(shareIntent, null));
                } catch (ActivityNotFoundException e) {
                }
            } else {
                StringBuilder msg = new StringBuilder();
                msg.append(ctx.getString(R.string.bw_t_export_ok));
                msg.append("\n");
                msg.append(target.getLocalPath(ctx));
                Toast.makeText(ctx, msg.toString(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, R.string.bw_t_export_err, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        progress = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.bw_exporting_csv));
        progress.show();
    }
}
