/*
 * Builds a backup archive of the app's user data off the UI thread while a progress dialog is
 * showing. onPreExecute shows the dialog. doInBackground clears leftovers, writes the bookmark
 * lists into a temporary work folder, copies photos, track files, tile map shortcuts, alarms,
 * GeoJSON files and vector settings beside them, zips the collected files and deletes the work
 * folder. onPostExecute then offers export and share actions, or a failure toast. Progress flows
 * through reportProgress and the shared progress and stepWeight fields, and a dismissed dialog,
 * checked by isDialogGone, makes the work stop early.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.StringUtil;

public final class BackupExportTask extends AsyncTask<Void, Void, Void> {

    public final MainAct activity;
    /**
     * When true, no photo files are copied, though waypoints whose photos are missing are still
     * downgraded in the exported lists.
     */
    public final boolean skipPhotos;
    /**
     * Bound in pixels for both width and height when resizing .jpg photos; 0 or less copies every
     * photo unchanged.
     */
    public final int photoSize;
    /**
     * When true, icon ids and group last-category values of 7 or more are written as 0 in the
     * exported lists.
     */
    public final boolean resetCounts;

    /**
     * Created in onPreExecute; once the user dismisses it, isDialogGone reports the export as
     * cancelled.
     */
    public DetachSafeProgressDialog progressDialog;
    /**
     * Set only after the zip call returns; any earlier return leaves it false, so onPostExecute
     * shows the failure toast instead of the result dialog.
     */
    public boolean zipCreated;
    /**
     * Chosen in doInBackground; onPostExecute reads its length and path for the result text.
     */
    public File zipFile;

    /**
     * Evaluated once when the class loads; it decides where the archive is written and which
     * buttons the result dialog keeps.
     */
    public static final boolean scopedStorage = AppUtils.isSdk23Plus();

    public BackupExportTask(MainAct act, boolean skipPhotos, int photoSize, boolean resetCounts) {
        this.activity = act;
        this.skipPhotos = skipPhotos;
        this.photoSize = photoSize;
        this.resetCounts = resetCounts;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();

        MainAct act = activity;

        // The dialog must exist before doInBackground runs, because isDialogGone treats a null
        // dialog as cancelled.
        progressDialog = BookmarkStorage.createProgressDialog(act, act.getString(R.string.fu_prog_1));
        progressDialog.show();
    }

    @Override
    public final Void doInBackground(Void... a) {
        MainAct act = activity;

        // Every staged file goes below this work folder, one subfolder per data kind, and the
        // whole folder is zipped as one tree.
        String workTargetPath = StringUtil.appendPath(StringUtil.newBuilder(SdCardManageAct.getCacheWorkPath(act, false)), File.separator, "workout_tmp");
        File chizroidPath = act.getExternalFilesDir(null);
        // Falls back to the internal cache directory when getExternalFilesDir returns null because
        // external app storage is unavailable.
        if (chizroidPath == null) chizroidPath = act.getCacheDir();

        String chizroidRootPath = SdCardManageAct.getWorkPath(act, chizroidPath.getAbsolutePath(), true);
        File workDir = new File(chizroidRootPath, "workout");
        // When scopedStorage is false the finished archive is written here, so the folder must
        // exist before zipping.
        if (!workDir.exists()) workDir.mkdirs();

        // 前回の残りファイルを掃除
        {
            // Archives from earlier runs can remain in workDir or the cache directory; files
            // matching ExtensionFilter(2) in both are deleted first.
            File[] deldirs = new File[2];
            deldirs[0] = workDir;
            deldirs[1] = act.getCacheDir();
            for (int d = 0; d < deldirs.length; d++) {
                File dm = deldirs[d];
                File[] oldFiles = BookmarkStorage.listFilesSafe(dm, new ExtensionFilter(2));
                for (File zf : oldFiles) {
                    zf.delete();
                    BookmarkStorage.logFileDebug("del:" + zf.getAbsolutePath());
                }
            }
        }

        // Bookmark lists and copied photos share the bkm subfolder; each other subfolder holds one
        // kind of data.
        String workBkmTargetPath = StringUtil.appendPath(StringUtil.newBuilder(workTargetPath), File.separator, "bkm");
        String workTrkTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "trk");
        String workBlaTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "bla");
        String workTmiTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "tmi");
        String workTmsTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "tmshortcut");
        String workYtaTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "yta");
        String workGjTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "gj");
        String workVtTargetPath = StringUtil.joinPath(workTargetPath, File.separator, "vt");

        // ・前回のフォルダを掃除
        BookmarkStorage.deleteRecursively(new File(workTargetPath));
        BookmarkStorage.logFileDebug("delR:" + workTargetPath);

        // The folder was just deleted, so false here means it could not be created; ClickTask(28)
        // is posted to the UI thread and the task returns with zipCreated still false.
        if (!new File(workBkmTargetPath).mkdirs()) {
            BookmarkStorage.logFileDebug("mkdir failed:" + workBkmTargetPath);
            act.runOnUiThread(new ClickTask(28, this));
            return null;

        } else {
            new File(workTrkTargetPath).mkdirs();
            new File(workBlaTargetPath).mkdirs();
            new File(workTmiTargetPath).mkdirs();
            new File(workYtaTargetPath).mkdirs();
            new File(workGjTargetPath).mkdirs();
            new File(workVtTargetPath).mkdirs();
            new File(workTmsTargetPath).mkdirs();
        }

        // Progress plan: 0.05 after setup, up to 0.25 across groups, 0.30 and 0.35 around writing
        // the lists, up to 0.60 across photos, up to 0.80 across track files, up to 0.99 while
        // zipping, then 1.0.
        reportProgress(0.05f);
        
        // ブックマークのロード

        StringBuilder posListSb = new StringBuilder();
        // posListSb gets one line per waypoint, attListSb one line per group with its last
        // category, and poscsortListSb the custom map text of groups that have one; photoPaths
        // gathers photos to copy later.
        StringBuilder attListSb = new StringBuilder();
        StringBuilder poscsortListSb = new StringBuilder();
        ArrayList<String> photoPaths = new ArrayList<>();

        // Keys are group numbers; element 0 of each value is the group name and element 2 its last
        // category as text.
        HashMap<Integer, String[]> bmap = BookmarkStorage.loadBookmarkMap(act);

        progress = 0.05f;
        // Spreads 0.20 over the groups; with 4 groups each step is 0.05, giving reports of 0.10,
        // 0.15, 0.20 and 0.25. With no groups the loop never runs, so the value is not used.
        stepWeight = 0.20f / bmap.size();
        for (Map.Entry<Integer, String[]> en : bmap.entrySet()) {
            int grpno2 = en.getKey();
            String[] grp2 = en.getValue();
            String gname = grp2[0];
            ArrayList<Waypoint> poss = BookmarkStorage.loadPosList(act, grpno2);
            for (Waypoint w : poss) {
                // exref stays true for ordinary waypoints and turns false only when a photo
                // waypoint has no photo on disk.
                boolean exref = true;
                if (w.category == 1) {
                    // 写真ファイル
                    long dtlong = w.time.getTime();
                    // Category 1 refers to one photo file derived from the waypoint time; if that
                    // file is missing, the waypoint is exported as category 0.
                    String fpath = MyLocDialog.photoFilePath(act, dtlong, w.category);
                    if (StringUtil.exists(fpath)) {
                        photoPaths.add(fpath);
                    } else {
                        BookmarkStorage.logFileDebug("Not found:" + fpath + " -> Force NORMAL");
                        exref = false;
                    }
                } else if (w.category == 2) {
                    // 写真フォルダ
                    List<String> pathlist = MyLocDialog.listPhotoPaths(act, w.time.getTime());
                    // Category 2 collects every photo found for the waypoint time; an empty list
                    // downgrades the waypoint the same way.
                    if (!pathlist.isEmpty()) {
                        photoPaths.addAll(pathlist);
                    } else {
                        BookmarkStorage.logFileDebug("Not found photo for:" + w.time.getTime() + " -> Force NORMAL");
                        exref = false;
                    }
                }
                if (!exref) {
                    // 通常に戻す
                    w.category = 0;
                }
                if (resetCounts) {
                    // Example: with resetCounts an icon id of 9 is written as 0, while 6 is kept.
                    if (w.iconId >= 7) w.iconId = 0;
                }
                // Line format: encoded group name, a space, encoded waypoint name, a space, then
                // the waypoint's own toLine text.
                posListSb.append(SettingsStore.urlEncode(gname)).append(" ").append(SettingsStore.urlEncode(w.name)).append(" ").append(w.toLine()).append("\n");
            }

            int lastcate;
            try {
                // A last category that is not numeric is exported as 0.
                lastcate = Integer.parseInt(grp2[2]);
            } catch (NumberFormatException ignore) {
                lastcate = 0;
            }
            if (resetCounts) {
                if (lastcate >= 7) lastcate = 0;
            }
            attListSb.append(SettingsStore.urlEncode(gname)).append(" ").append(lastcate).append("\n");

            // Only groups whose custom map file exists add a poscsort line, holding that file's
            // full text after the encoded name.
            if (AppUtil.getCustomMapFile(act, grpno2, false).exists()) {
                poscsortListSb.append(SettingsStore.urlEncode(gname)).append(" ").append(BookmarkStorage.readFileString(AppUtil.getCustomMapFile(act, grpno2, false))).append("\n");
            }

            reportProgress(progress += stepWeight);
            // Checked after each group, so closing the dialog stops the export between groups.
            if (isDialogGone()) return null;
        }

        // Standard Waypoints
        String gname = act.getString(R.string.ba_groupname_sh);
        // Default waypoints are exported under the localized ba_groupname_sh name and get neither
        // the photo checks nor the reset above.
        ArrayList<Waypoint> poss2 = BookmarkStorage.loadDefaultPosList(act);
        for (Waypoint pos : poss2) {
            posListSb.append(SettingsStore.urlEncode(gname)).append(" ").append(SettingsStore.urlEncode(pos.name)).append(" ").append(pos.toLine()).append("\n");
        }
        if (isDialogGone()) return null;

        reportProgress(0.30f);
        
        File poslistFile = new File(workBkmTargetPath, "poslist.ssv");
        // All three list files are written and added to the archive even when they are empty.
        BookmarkStorage.writeStringToFile(poslistFile, posListSb.toString(), false, false);
        File attlistFile = new File(workBkmTargetPath, "attlist.ssv");
        BookmarkStorage.writeStringToFile(attlistFile, attListSb.toString(), false, false);
        File poscsortFile = new File(workBkmTargetPath, "poscsort.ssv");
        BookmarkStorage.writeStringToFile(poscsortFile, poscsortListSb.toString(), false, false);
        if (isDialogGone()) return null;

        reportProgress(0.35f);

        // Resetting to the fixed stage start keeps float rounding from the group steps out of the
        // photo stage.
        progress = 0.35f;

        // Zipを作成
        // zipに含めるファイルを収集する、ワークフォルダにフォルダ構造を再現するようコピーする
        HashSet<File> zipTargets = new HashSet<>();

        // （写真ファイルフォルダ）
        if (skipPhotos || photoPaths.isEmpty()) {
            // Do Nothing
        } else {
            // 写真をリサイズしてコピーする
            stepWeight = (0.60f - progress) / photoPaths.size();
            // With 5 photos each step is (0.60 - 0.35) / 5 = 0.05. Photos with the same file name
            // land on the same path in bkm, so the later one overwrites the earlier one and the
            // set keeps a single entry.
            for (String ap : photoPaths) {
                File photo = new File(ap);
                String etp = photo.getName();
                File photo2 = new File(workBkmTargetPath, etp);
                // zip.tmp holds the re-encoded JPEG for one photo only; the finally block deletes
                // it after every photo, even when copying fails.
                File photoC = new File(workBkmTargetPath, "zip.tmp");
                try {
                    // IOException の catch を成立させるための記述
                    if (false) {
                        throw (IOException) null;
                    }
                    // Only names ending in .jpg, compared case-insensitively, are resized; other
                    // photos are copied as they are.
                    if (photoSize > 0 && photo.getName().toLowerCase(Locale.ENGLISH).endsWith(".jpg")) {
                        // リサイズ
                        Bitmap bmpx = CommonGraphics.decodeScaledBitmap(photoSize, photoSize, photo.getAbsolutePath(), false);
                        // If decoding fails, the original is copied so the photo is still
                        // archived.
                        if (bmpx == null) {
                            BookmarkStorage.logFileDebug("resize fail:" + photo.getAbsolutePath());
                            BookmarkStorage.copyFile(photo, photo2);
                        } else {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The scaled bitmap is re-encoded at JPEG quality 80 into zip.tmp;
                            // writeGeotaggedJpeg then builds photo2 from the original and that
                            // file at the new size, and its result is only logged in debug mode.
                            bmpx.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            BookmarkStorage.writeBytesToFile(photoC, baos.toByteArray(), false);

                            boolean rexec;
                            rexec = GeoJsonUtil.writeGeotaggedJpeg(photo, photoC, photo2, bmpx.getWidth(), bmpx.getHeight());
                            if (BookmarkAct.debugMode) BookmarkStorage.logFileDebug("CE:" + rexec);
                        }

                    } else {
                        BookmarkStorage.copyFile(photo, photo2);
                    }
                    
                    photo2.setLastModified(photo.lastModified());
                    zipTargets.add(photo2);
                    BookmarkStorage.logFileDebug("ziptarget:" + photo2.getPath());

                    reportProgress(progress += stepWeight);

                } catch (IOException e) {
                    // An IOException ends doInBackground with an unchecked exception, before any
                    // archive is written.
                    throw new RuntimeException(e);
                } finally {
                    photoC.delete();
                }

                if (isDialogGone()) return null;
            }
        }

        zipTargets.add(poslistFile);
        BookmarkStorage.logFileDebug("ziptarget:" + poslistFile.getPath());

        zipTargets.add(attlistFile);
        BookmarkStorage.logFileDebug("ziptarget:" + attlistFile.getPath());

        zipTargets.add(poscsortFile);
        BookmarkStorage.logFileDebug("ziptarget:" + poscsortFile.getPath());

        // （Trackフォルダ）
        reportProgress(0.60f);
        progress = 0.60f;

        // The step divides by every file in the track folder, including skipped ones, so this
        // stage can end below 0.80; the fixed report before zipping then moves the bar there.
        File[] trkFiles = BookmarkStorage.listFilesInPath(SdCardManageAct.getSdTrackPath(act), null);
        if (trkFiles.length > 0) {
            stepWeight = (0.80f - progress) / trkFiles.length;
            for (int f = 0; f < trkFiles.length; f++) {
                File curFile = trkFiles[f];
                String fname = curFile.getName();

                // Names starting with cache_ are skipped; of the rest, only meta.tsv, gpxm.tsv,
                // files ending in .dat and names starting with gpxscust are copied.
                if (!fname.startsWith("cache_")) {
                    if ("meta.tsv".equals(fname) || "gpxm.tsv".equals(fname) ||
                            fname.endsWith(".dat") || fname.startsWith("gpxscust")) {
                        File trkC = new File(workTrkTargetPath, fname);
                        try {
                            // IOException の catch を成立させるための記述
                            if (false) {
                                throw (IOException) null;
                            }
                            BookmarkStorage.copyFile(curFile, trkC);
                            trkC.setLastModified(curFile.lastModified());

                            zipTargets.add(trkC);
                            BookmarkStorage.logFileDebug("ziptarget:" + trkC.getPath());

                            reportProgress(progress += stepWeight);

                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                if (isDialogGone()) return null;
            }
        }

        // （Batchloadフォルダ）
        ArrayList bas = BatchLoader.loadAreas(act);
        File balistFile = new File(workBlaTargetPath, "balist");
        // The batch-load areas are written out again through saveAreas rather than copied, and
        // balist is added to the set whatever the list size.
        BatchLoadArea.saveAreas(act, balistFile, bas);
        zipTargets.add(balistFile);
        BookmarkStorage.logFileDebug("ziptarget:" + balistFile.getPath());

        // （タイルマップ定義ファイル）
        ArrayList<CellSourceParser> tilemaps = TileMapUtil.loadTileMapList(act, true);
        // No tmlist is written when no tile maps are defined; otherwise each map contributes one
        // toConfigString line.
        if (!tilemaps.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (CellSourceParser tm : tilemaps) {
                sb.append(tm.toConfigString()).append("\n");
            }
            File tmlistFile = new File(workTmiTargetPath, "tmlist");
            BookmarkStorage.writeStringToFile(tmlistFile, sb.toString(), false, false);
            zipTargets.add(tmlistFile);
            BookmarkStorage.logFileDebug("ziptarget:" + tmlistFile.getPath());
        }

        // （タイルマップショートカットファイル）
        File[] tmsfiles = BookmarkStorage.listFilesSafe(TileMapUtil.shortcutFile(act, 0).getParentFile(), null);
        // Every file in the folder holding shortcut 0 is copied under its own name.
        for (File tmsf : tmsfiles) {
            File tmsC = new File(workTmsTargetPath, tmsf.getName());
            try {
                // IOException の catch を成立させるための記述
                if (false) {
                    throw (IOException) null;
                }
                BookmarkStorage.copyFile(tmsf, tmsC);
                tmsC.setLastModified(tmsf.lastModified());
                zipTargets.add(tmsC);
                BookmarkStorage.logFileDebug("ziptarget:" + tmsC.getPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            if (isDialogGone()) return null;
        }

        // （アラームファイル）
        if (!YtlogObserver.loadArmList(act).isEmpty()) {
            // arm1 is copied as dalrm only when loadArmList returns at least one alarm.
            String alarmDir = YtlogObserver.getAlarmDir(act);
            File armfile = new File(alarmDir, "arm1");
            File ytaC = new File(workYtaTargetPath, "dalrm");
            try {
                // IOException の catch を成立させるための記述
                if (false) {
                    throw (IOException) null;
                }
                BookmarkStorage.copyFile(armfile, ytaC);
                zipTargets.add(ytaC);
                BookmarkStorage.logFileDebug("ziptarget:" + ytaC.getPath());

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // （GeoJSONファイル）
        File[] gjfiles = BookmarkStorage.listFilesSafe(GeoJsonUtil.getGeoJsonDir(act), null);
        if (gjfiles.length > 0) {
            for (File gjf : gjfiles) {
                String fname = gjf.getName();
                // Only .gj files, .pp files and dorder are copied from the GeoJSON folder.
                if (fname.endsWith(".gj") || fname.endsWith(".pp") || fname.equals("dorder")) {
                    File destGjFile = new File(workGjTargetPath, fname);
                    try {
                        // IOException の catch を成立させるための記述
                        if (false) {
                            throw (IOException) null;
                        }
                        BookmarkStorage.copyFile(gjf, destGjFile);
                        destGjFile.setLastModified(gjf.lastModified());
                        zipTargets.add(destGjFile);
                        BookmarkStorage.logFileDebug("ziptarget:" + destGjFile.getPath());
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }

                if (isDialogGone()) return null;
            }
        }

        // （ベクタタイル設定ファイル）
        File vtfile = new File(workVtTargetPath, "vtset");
        File vtfileC = TileMapUtil.vectorSettingFile(act);
        // The vector setting file is copied as vtset only if it exists.
        if (vtfileC.exists()) {
            try {
                // IOException の catch を成立させるための記述
                if (false) {
                    throw (IOException) null;
                }
                BookmarkStorage.copyFile(vtfileC, vtfile);
                zipTargets.add(vtfile);
                BookmarkStorage.logFileDebug("ziptarget:" + vtfile.getPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Zip生成
        reportProgress(0.80f);

        progress = 0.80f;

        // The name is the local time in yyyy-MM-dd_HHmmss form plus .chizroid, so two exports
        // within the same second get the same name.
        DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        String zipfileName = df2.format(new Date()) + ".chizroid";
        // With scopedStorage the archive goes to a cache file from AppUtils.getCacheFile;
        // otherwise it goes into workDir, whose path the result dialog shows.
        if (scopedStorage) {
            zipFile = AppUtils.getCacheFile(act, df2.format(new Date()) + ".chizroid");
        } else zipFile = new File(workDir, zipfileName);

        File[] zipFilesInt = zipTargets.toArray(new File[0]);
        // The remaining 0.19 is split across the collected files; with 19 files each step is 0.01.
        // The array is never empty, because the three list files are always added.
        stepWeight = (0.99f - progress) / zipFilesInt.length;
        AppUtils.zipFiles(zipFile, workTargetPath, zipFilesInt, false, new MultiCallback(25, this));

        reportProgress(0.99f);

        BookmarkStorage.logFileDebug("createdZip:" + zipFile.getAbsolutePath());
        // Set before cleanup, so a dismissal after this point still leads onPostExecute to offer
        // the archive.
        zipCreated = true;

        // ・当WorkフォルダをZip作成後掃除
        BookmarkStorage.deleteRecursively(new File(workTargetPath));
        BookmarkStorage.logFileDebug("delR:" + workTargetPath);

        // A dismissal here skips only the final 1.0 report.
        if (isDialogGone()) return null;
        reportProgress(1.0f);

        return null;
    }

    @Override
    public final void onPostExecute(Void result) {

        // The progress dialog is closed first in both outcomes.
        if (progressDialog != null) progressDialog.dismiss();

        MainAct act = activity;
        if (zipCreated) {
            // Zipファイル名を渡しダイアログを出す

            View view = act.getLayoutInflater().inflate(R.layout.backup_export, null);

            AlertDialog dia = new AlertDialog.Builder(act)
                    .setIcon(android.R.drawable.ic_menu_upload)
                    .setTitle(R.string.fu_gdexport2_dt)
                    .setView(view)
                    .show();

            // Export and share use ExportClickListener2 with 0 and 1; the close button dismisses
            // the result dialog itself.
            view.findViewById(R.id.bkex_btnexport).setOnClickListener(new ExportClickListener2(this, 0));
            view.findViewById(R.id.bkex_btnshare).setOnClickListener(new ExportClickListener2(this, 1));
            view.findViewById(R.id.bkex_btnclose).setOnClickListener(new DismissDialogClickListener(dia, 2));

            // The first text shows the archive size formatted by formatSize.
            String mes2 = act.getString(R.string.fu_gdexport2_dm, BookmarkStorage.formatSize(zipFile.length()));
            ((TextView)view.findViewById(R.id.txtBackupExportDesc)).setText(mes2);

            String mes3;
            View btnFolderPick = view.findViewById(R.id.btnFolderPick);

            // Without scopedStorage, the folder pick and export buttons are hidden and the text
            // shows the archive's absolute path; otherwise the pick button is set up by
            // setupSafButton with the BACKEXPORT tag and 29.
            if (!scopedStorage) {
                btnFolderPick.setVisibility(View.GONE);
                view.findViewById(R.id.bkex_btnexport).setVisibility(View.GONE);
                mes3 = act.getString(R.string.fu_gdexport2_dm2, zipFile.getAbsolutePath());
            } else {
                GeoJsonUtil.setupSafButton(act, btnFolderPick, "[SAF@BACKEXPORT]", 29);
                mes3 = act.getString(R.string.fu_gdexport2_dm2b);
            }
            ((TextView)view.findViewById(R.id.txtBackupExportDesc2)).setText(mes3);

        } else {
            // Error
            if (act != null) Toast.makeText(act, R.string.fu_t_gdexp_failed, Toast.LENGTH_LONG).show();
        }
    }

    public final boolean isDialogGone() {
        // A dialog that was never created or is no longer showing counts as cancelled;
        // doInBackground checks this between steps and returns early.
        return progressDialog == null || !progressDialog.isShowing();
    }

    public final void reportProgress(float ratio) {
        // doInBackground runs off the UI thread, so each value is posted to the activity's UI
        // thread as a ProgressMessageTask.
        activity.runOnUiThread(new ProgressMessageTask(this, ratio, 0));
    }

    /**
     * Running progress within the current stage; it is reset to each stage's fixed start value.
     */
    public float progress;
    /**
     * Amount added per item in the current stage: the stage's span divided by its item count.
     */
    public float stepWeight;
}
