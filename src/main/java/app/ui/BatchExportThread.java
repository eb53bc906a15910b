/*
 * Exports a list of selected tracks on a background thread. It writes either one combined GPX file
 * or one GPX or KML file per track, then optionally zips the per-track files and either shows a
 * result message or builds a share intent. run() first picks the working and output directories
 * from the silent, zipped, hideMessage and shareMultiple flags and from whether a
 * storage-access-framework export folder is configured. It then writes each file, copying it out
 * through that framework where it applies. Progress, results and the final cleanup signal go to
 * the UI thread as runnables, and the cancel token is checked after each written file.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;


import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class BatchExportThread extends Thread {
    /**
     * When true, all tracks become segments of one GPX file named after the track with the
     * smallest key; the zip and share steps are then never reached.
     */
    public final boolean combineTracks;
    public final boolean zipped;
    public final boolean includeHidden;
    public final int detail;
    public final int precision;
    /**
     * Index into AppUtil.exportExtensions for per-track files; 0 writes GPX and any other value
     * writes KML, with value 2 passed as the KML writer's boolean flag.
     */
    public final int format;
    public final boolean shareMultiple;
    public final boolean hideMessage;
    public final boolean silent;
    public final Activity activity;
    /**
     * Raw list of TimeRecord entries: offsetMs is the key into the stored track map and flags
     * selects the point records to read.
     */
    public final ArrayList tracks;
    public final int maxPoints;
    /**
     * Polled after each written file; once BookmarkStorage reports it dismissed, the loop returns
     * with no zip, final message or share intent.
     */
    public final DetachSafeProgressDialog cancelToken;
    public final ActionRunnable2 completionHandler;

    public BatchExportThread(Activity activity, boolean silent, boolean zipped, boolean hideMessage, boolean shareMultiple, boolean combineTracks, ArrayList tracks, int maxPoints, DetachSafeProgressDialog cancelToken, ActionRunnable2 completionHandler, int format, int precision, int detail, boolean includeHidden) {
        this.activity = activity;
        this.silent = silent;
        this.zipped = zipped;
        this.hideMessage = hideMessage;
        this.shareMultiple = shareMultiple;
        this.combineTracks = combineTracks;
        this.tracks = tracks;
        this.maxPoints = maxPoints;
        this.cancelToken = cancelToken;
        this.completionHandler = completionHandler;
        this.format = format;
        this.precision = precision;
        this.detail = detail;
        this.includeHidden = includeHidden;
    }

    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();
        // files go to the zip work directory unless replaced by the export directory below
        String exportDir = StringUtil.appendAndBuild(builder.append(activity.getCacheDir().getAbsolutePath()), File.separator, "ziptmp");
        File zipTmpDir = new File(exportDir);
        // Both cache work directories start each run empty; only ziptmp is removed again in
        // finally, so processBatchExport stays on disk afterwards.
        BookmarkStorage.deleteRecursively(zipTmpDir);
        zipTmpDir.mkdirs();
        final ArrayList exportedFiles = new ArrayList();
        // The SAF folder is used only when a URI is stored for this key; otherwise safExportDir is
        // null and isExportToSAF can never become true.
        String safExportDir = "[SAF@TRACKEXPORT]";
        if (GeoJsonUtil.getSafUri(activity, "[SAF@TRACKEXPORT]") == null) {
            safExportDir = null;
        }
        String sdTrackPath = SdCardManageAct.getSdTrackPath(activity);
        File tmpDir = new File(activity.getCacheDir(), "processBatchExport");
        BookmarkStorage.deleteRecursively(tmpDir);
        tmpDir.mkdirs();
        boolean isExportToSAF;
        String zipDir;
        // Interactive case: not silent, not sharing, and not a zip whose message is hidden. Output
        // goes to the cache staging directory when SAF is configured, or straight to the SD track
        // path; zipped runs still write per-track files to ziptmp and put only the zip in zipDir.
        if (!silent && (!zipped || !hideMessage) && !shareMultiple) {
            isExportToSAF = safExportDir != null;
            if (zipped) {
                zipDir = isExportToSAF ? tmpDir.getAbsolutePath() : sdTrackPath;
            } else {
                exportDir = isExportToSAF ? tmpDir.getAbsolutePath() : sdTrackPath;
                zipDir = null;
            }
        } else {
            // Silent, shared or message-less zip runs never use SAF; from API 23 they stay in the
            // cache staging directory, and on older releases they go to the SD track path.
            if (zipped) {
                zipDir = AppUtils.isSdk23Plus() ? tmpDir.getAbsolutePath() : sdTrackPath;
            } else {
                exportDir = AppUtils.isSdk23Plus() ? tmpDir.getAbsolutePath() : sdTrackPath;
                zipDir = null;
            }
            isExportToSAF = false;
        }

        // Sanitized base names already used in this run, for duplicate renaming.
        HashSet<String> usedNameSet = new HashSet<String>();
        final LinkedHashMap trackMap = TrackStore.loadTrackMap(activity);
        try {
            String[] extensions = AppUtil.exportExtensions;
            if (combineTracks) {
                // Keyed by offsetMs, so segments are merged in ascending key order and a repeated
                // key keeps only its last flags value.
                TreeMap<Long, Integer> timeMap = new TreeMap<Long, Integer>();
                for (Object o : tracks) {
                    TimeRecord entry = (TimeRecord) o;
                    timeMap.put(entry.offsetMs, entry.flags);
                }

                if (!timeMap.isEmpty()) {
                    Long firstKey = timeMap.firstKey();
                    // Name and metadata come from the smallest key; if that track is missing from
                    // the map nothing is written and only the finally block runs.
                    if ((String[]) trackMap.get(firstKey) != null) {
                        TrackRecord trackRecord = TrackRecord.fromStrings((String[]) trackMap.get(firstKey));
                        String trackName = trackRecord.name;
                        String filename = trackName.replace(":","-").replace("/","-") + "." + extensions[0];
                        File targetFile = new File(zipped ? zipDir : exportDir, filename);
                        ArrayList extMultiTrackList = new ArrayList();
                        for (Map.Entry<Long, Integer> entry : timeMap.entrySet()) {
                            // Each segment is read with its own flags value, but its times are
                            // adjusted against the first track's record.
                            ArrayList extPointList = TrackStore.readPointRecords(activity, entry.getValue(), maxPoints);
                            AppUtil.adjustTrackTimes(trackRecord, extPointList);
                            extMultiTrackList.add(extPointList);
                        }
                        AppUtil.logExternal("multiseg:" + extMultiTrackList.size());
                        String savedFilepath = GpxUtil.writeGpxFile(trackName, trackRecord.path, targetFile, extMultiTrackList, trackRecord.uuid, trackRecord.comment, trackRecord.extraFlags, trackRecord.extraIndex);
                        // The GPX is built on local disk, copied into the SAF folder and then
                        // deleted locally, and the reported path becomes the storage file's local
                        // path.
                        if (isExportToSAF) {
                            StorageFile storageFile = new StorageFile(activity, safExportDir, filename, "application/gpx+xml");
                            BookmarkStorage.writeSource(targetFile, storageFile);
                            targetFile.delete();
                            savedFilepath = storageFile.getLocalPath(activity);
                        }

                        // Silent runs post a null message along with the file and kind 7.
                        String messageText = silent ? null : activity.getString(R.string.ka_batchedit_export_r1, savedFilepath);
                        activity.runOnUiThread(new app.dispatch.UiTask(this, messageText, targetFile, 7));
                    }
                }
                // The combined export ends here; finally still runs.
                return;
            }

            // The first matched track name, unsanitized, later names the zip; it stays null if no
            // track matched.
            String trackNameZip = null;
            int exportedCount = 0;
            for (Object o : tracks) {
                TimeRecord tr = (TimeRecord) o;
                String[] trackFields = (String[]) trackMap.get(tr.offsetMs);
                // Tracks missing from the stored map are skipped and not counted.
                if (trackFields == null) {
                    continue;
                }
                final TrackRecord entry = TrackRecord.fromStrings(trackFields);
                String name = entry.name;
                if(trackNameZip == null) {
                    trackNameZip = name;
                }
                name = name.replace(":", "-").replace("/", "-");
                // Names are compared after ':' and '/' become '-', so 'a:b' and 'a/b' collide: the
                // second becomes 'a-b(1)' and a third 'a-b(2)'.
                if(usedNameSet.contains(name)) {// avoid overwriting if there is same track name
                    String basename = name; int index = 1;
                    while(true) {
                        name = basename + "(" + index + ")";
                        if(!usedNameSet.contains(name)) break;
                        index++;
                    }
                }
                usedNameSet.add(name);
                String filename = name + "." + extensions[format];
                // For zipped runs exportDir is still ziptmp, so every per-track file of a zip
                // lands in the folder later passed to zipFiles as its base.
                File targetFile = new File(exportDir, filename);
                String savePath = null;
                ArrayList extPointList = TrackStore.readPointRecords(activity, tr.flags, maxPoints);
                AppUtil.adjustTrackTimes(entry, extPointList);
                // GPX gets a one-segment list, while KML takes the point list directly along with
                // the coordinate precision.
                if (format == 0) {
                    byte[] headerBytes = GpxUtil.creatorPrefix;
                    savePath = GpxUtil.writeGpxFile(entry.name, entry.path, targetFile, Collections.singletonList(extPointList), entry.uuid, entry.comment, entry.extraFlags, entry.extraIndex);
                } else { //KML
                    savePath = GpxUtil.writeKmlFile(entry.name, entry.path, targetFile, extPointList, precision, format == 2);
                }
                // A null path means nothing was saved; that track is neither counted nor followed
                // by a cancel check.
                if (savePath != null) {
                    // Plain saves are either copied to SAF and deleted locally or left where
                    // written; zipped and shared runs collect the file instead.
                    if(!zipped && !shareMultiple) {
                        if(isExportToSAF) {
                            String mimeType = format == 0 ? "application/gpx+xml" : "application/vnd.google-earth.kml+xml";
                            String destPath = safExportDir + File.separator + filename;
                            // Whenever isExportToSAF holds, safExportDir is the bracketed SAF key,
                            // so this prefix test picks the SAF output stream.
                            boolean isSafPath = destPath.startsWith("[SAF");
                            if (isSafPath) {
                                OutputStream stream;
                                if (isSafPath) {
                                    stream = GeoJsonUtil.openSafOutputStream(activity, destPath, mimeType);
                                } else {
                                    try {
                                        stream = new FileOutputStream(destPath);
                                    } catch (FileNotFoundException e) {
                                        stream = null;
                                    }
                                }
                                BookmarkStorage.copyFileToStream(targetFile, stream);
                            } else {
                                BookmarkStorage.copyFile(targetFile, new File(destPath));
                            }
                            targetFile.delete();
                        }
                    } else {
                        exportedFiles.add(targetFile);
                    }

                    exportedCount++;
                    // Cancellation is seen only between files; returning here skips the zip,
                    // message and intent but still runs finally.
                    if (BookmarkStorage.isDialogDismissed(cancelToken)) {
                        AppUtil.logExternal("Abort");
                        return;
                    }
                    final int finalExportedCount = exportedCount;
                    // Posts the running count to the UI thread, copied into a final local for the
                    // runnable.
                    activity.runOnUiThread(new androidx.emoji2.text.JobUiRunnable(finalExportedCount, 5, this));
                }
            }
            // No track matched the map, so nothing was written and neither a message nor an intent
            // is posted.
            if(trackNameZip == null) {
                return;
            }

       	    Intent sendIntent;
            File zipFile;
            String msgForDialog;
            if(zipped) {
                // The zip name fills the resource format with the sanitized first track name and
                // the file count, e.g. first track 'Trip' and 3 files give 'Trip' and 3.
                String zipFilename = activity.getString(R.string.ka_batchedit_export_zip, trackNameZip.replace(":", "-").replace("/", "-"), exportedCount);
                zipFile = new File(zipDir, zipFilename);
                File[] targetFiles = (File[])exportedFiles.toArray(new File[exportedFiles.size()]);
                AppUtils.zipFiles(zipFile, zipTmpDir.getAbsolutePath(), targetFiles, this.includeHidden, null);
                AppUtil.logExternal("zipped(" + targetFiles.length + "):" + zipFile.getAbsolutePath());
                String lastExportFilepath = zipFile.getAbsolutePath();
                // With SAF, zipFile is nulled after the copy; that is harmless because
                // isExportToSAF implies hideMessage is false, so the message branch is taken
                // rather than the share intent.
                if (isExportToSAF) {
                    StorageFile storageFile = new StorageFile(activity, safExportDir, zipFilename, "application/x-zip");
                    BookmarkStorage.writeSource(zipFile, storageFile);
                    zipFile.delete();
                    lastExportFilepath = storageFile.getLocalPath(activity);
                    zipFile = null;
                }
                if (!hideMessage) {
                    msgForDialog = activity.getString(R.string.ka_batchedit_export_r1, lastExportFilepath);
                } else {
                    msgForDialog = null;
                }
            } else if (!shareMultiple) {
                String printSaf;
                // The message shows a name derived from the SAF root URI when SAF is used,
                // otherwise the SD track path, together with the count.
                if (isExportToSAF) {
                    String separator = File.separator;
                    String safPath = safExportDir + separator;
                    boolean isSafPath = safPath.startsWith("[SAF");
                    printSaf = !isSafPath ? new File(safPath).getAbsolutePath()
                            : GeoJsonUtil.getUriFileName(GeoJsonUtil.getSafUri(activity, !isSafPath ? safPath : GeoJsonUtil.getSafRoot(safPath))) + separator
                            + safPath.substring(safPath.lastIndexOf(separator) + 1);
                } else {
                    printSaf = sdTrackPath;
                }

                msgForDialog = activity.getString(R.string.ka_batchedit_export_r2, printSaf, exportedCount);
                zipFile = null;
            } else {
                zipFile = null;
                msgForDialog = null;
            }

            // A null message means sharing: either all collected files in one SEND_MULTIPLE, or,
            // for a zipped run with hideMessage, the single zip, which is always a local file
            // because SAF is off in that case.
            if(msgForDialog == null) {
                if (shareMultiple) {
                    sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType(format == 0 ? "application/gpx+xml" : "application/vnd.google-earth.kml+xml");
                    AppUtils.putFilesExtra(activity, sendIntent, exportedFiles);
                } else {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("application/octet-stream");
                    AppUtils.putFileStreamExtra(activity, sendIntent, zipFile, null);
                    if (AppUtils.isSdk23Plus()) {
                        zipFile.delete();
                    }
                }
            } else {
                sendIntent = null;
            }

            // Kind 8 receives the intent and the message; exactly one of the two is non-null.
            activity.runOnUiThread(new app.dispatch.UiTask(this, sendIntent, msgForDialog, 8));

        } catch (IOException ioe) {
            // an I/O error ends the export; cleanup follows in finally
        } finally {
            // Runs on every exit, including cancel, early returns and I/O errors: ziptmp is
            // removed and kind 26 is posted.
            BookmarkStorage.deleteRecursively(zipTmpDir);
            activity.runOnUiThread(new ClickTask(26, this));
        }
    }
}
