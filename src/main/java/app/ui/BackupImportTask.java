/*
 * Restores an app backup zip in two stages on an AsyncTask worker. doInBackground first extracts
 * the archive into a freshly emptied work directory, then calls importBackup, which walks the bkm,
 * trk, bla, tmi, tmshortcut, yta, gj and vt subfolders. doInBackground sets previewMode to true,
 * so in that run every write to app storage is skipped and the walk only fills the per-category
 * counters. onPostExecute then shows those counts in a dialog with one checkbox per category, or
 * posts an exit runnable when the check failed or found nothing. The progress dialog from
 * onPreExecute is also the cancel signal: once it is not showing, isActive returns true and both
 * stages stop early.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GDriveImporter;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BackupImportTask extends AsyncTask<Void, Float, Void> {
    public static final int STATE_IDLE = 0;
    /**
     * The count fields are filled by importBackup and read by onPostExecute to label, check and
     * enable one checkbox each.
     */
    public int alarmCount;
    public int batchAreaCount;
    public int bookmarkCount;
    /**
     * Set only after extraction and importBackup both finish without error or cancellation;
     * onPostExecute shows the choice dialog only when it is true.
     */
    public boolean checkPassed;
    public final File backupFile;
    /**
     * Each copy, apply, update or auto flag gates the writes of one category, and has effect only
     * while previewMode is false.
     */
    public boolean autoRegisterAlarms;
    public boolean copyBookmarkFiles;
    public boolean copyGjFiles;
    public boolean copyTmShortcuts;
    public boolean copyTrackFiles;
    public boolean copyVtSet;
    public final GDriveImporter context;
    public int gjCount;
    public int mapCount;
    public int mediaCount;
    /**
     * Fraction from 0 to 1 posted to the dialog; progressIncrement is the step per item in the
     * stage being walked and is recomputed for each stage.
     */
    public float progress;
    public DetachSafeProgressDialog progressDialog;
    public float progressIncrement;
    public String progressMessage;
    public boolean applyBookmarks;
    public boolean updateBaList;
    /**
     * While true, importBackup reads and counts but never changes bookmarks, files, preferences or
     * lists.
     */
    public boolean previewMode;
    /**
     * Set in preview when some alarm points in the backup match no existing bookmark;
     * onPostExecute then leaves the destination checkbox unchecked.
     */
    public boolean ytDestUnmatched;
    public int trackCount;
    public int vtCount;
    /**
     * Path of the extraction directory, set by doInBackground before importBackup resolves its
     * subfolders against it.
     */
    public String workDir;

    public BackupImportTask(GDriveImporter context, File backupFile) {
        this.context = context;
        this.backupFile = backupFile;
    }

    /**
     * Returns true only when every stage runs to the end, and false as soon as isActive reports
     * cancellation. Progress moves from 0.05 to 0.4 over bookmark lines, from 0.4 to 0.6 over bkm
     * media files and from 0.6 to 0.95 over track files, then is set to 1.0. Parse errors that are
     * not caught here propagate to doInBackground.
     */
    public final boolean importBackup() throws IOException {
        String bkmPath = workDir + File.separator + "bkm";
        String trkPath = workDir + File.separator + "trk";
        String blaPath = workDir + File.separator + "bla";
        String tmiPath = workDir + File.separator + "tmi";
        String tmShortPath = workDir + File.separator + "tmshortcut";
        String ytaPath = workDir + File.separator + "yta";
        String gjPath = workDir + File.separator + "gj";
        String vtPath = workDir + File.separator + "vt";

        File poslistFile = new File(bkmPath, "poslist.ssv");
        String currentSsv = BookmarkStorage.readFileString(poslistFile);

        // Each attlist.ssv line is a URL-encoded group name and an integer; lines with a missing
        // or non-numeric second field are dropped by the empty catch.
        HashMap<String, Integer> attMap = new HashMap<>();
        File attlistFile = new File(bkmPath, "attlist.ssv");
        String[] lines = TextUtils.split(BookmarkStorage.readFileString(attlistFile), "\n");
        for (String line : lines) {
            String[] parts = TextUtils.split(line, " ");
            try {
                attMap.put(SettingsStore.urlDecode(parts[0]), Integer.parseInt(parts[1]));
            } catch (Exception e) {
            }
        }

        // The optional poscsort.ssv maps a group name to a raw string that is later written as
        // that group's custom sort file; lines without a second field are skipped.
        HashMap<String, String> sortMap = new HashMap<>();
        File csortFile = new File(bkmPath, "poscsort.ssv");
        if (csortFile.exists()) {
            lines = TextUtils.split(BookmarkStorage.readFileString(csortFile), "\n");
            for (String line : lines) {
                String[] parts = TextUtils.split(line, " ");
                try {
                    String name = SettingsStore.urlDecode(parts[0]);
                    try {
                        sortMap.put(name, parts[1]);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
        }

        List<Waypoint> shortcuts = new ArrayList<>();
        String sdBookmarkPath = BookmarkStorage.getSdCardBookmarkDir(context);
        // Group index mapped to {name, index + 1, attribute}; for example the third group "Hut"
        // with attribute 4 becomes key 2 with {"Hut", "3", "4"}.
        HashMap<Integer, String[]> newAttMap = new HashMap<>();
        // Entries whose group name equals this localized string are collected as shortcuts and use
        // no group index.
        String shColor = context.getString(R.string.ba_groupname_sh);
        List<Waypoint> tempEntries = new ArrayList<>();

        // Existing groups and their custom sort files are removed first, so the imported groups
        // can be renumbered from 0.
        if (!previewMode && applyBookmarks) {
            Map<Integer, Integer> existingMap = BookmarkStorage.loadBookmarkMap(context);
            for (Integer key : existingMap.keySet()) {
                BookmarkStorage.clearPosList(context, key);
                AppUtil.deleteCustomMap(context, key);
            }
        }

        // Each poslist.ssv line holds a group name, an entry name and entry data. The step comes
        // from the raw line count, blank lines included, so 70 lines give 0.35 / 70 = 0.005 per
        // entry.
        String[] splitSsv = currentSsv.split("\n");
        progress = 0.05F;
        progressIncrement = 0.35F / splitSsv.length;
        int currentGroupIndex = -1;
        String currentCategory = "";

        // Groups form from runs of consecutive lines: a change of category flushes the previous
        // run. The sequence A, A, B, A therefore yields group 0 (A), group 1 (B) and a separate
        // group 2 (A).
        for (String entryStr : splitSsv) {
            entryStr = entryStr.trim();
            if (entryStr.length() != 0) {
                // The limit of 3 keeps spaces inside the data field; a non-blank line with fewer
                // than three fields throws and ends the whole import.
                String[] parts = entryStr.split(" ", 3);
                String groupCategory = SettingsStore.urlDecode(parts[0]);
                String entryName = SettingsStore.urlDecode(parts[1]);
                String entryData = parts[2];
                Waypoint entry = new Waypoint();
                Waypoint.parseLine(entry, entryData);
                entry.name = entryName;

                if (!groupCategory.equals(currentCategory)) {
                    // Flushes the finished run, either saved under its group index or kept as
                    // shortcuts; it counts in both cases.
                    if (!tempEntries.isEmpty()) {
                        if (!currentCategory.equals(shColor)) {
                            if (!previewMode && applyBookmarks) {
                                BookmarkStorage.saveBookmarks(context, tempEntries, currentGroupIndex);
                            }
                        } else {
                            shortcuts.addAll(tempEntries);
                        }
                        bookmarkCount += tempEntries.size();
                    }
                    if (!groupCategory.equals(shColor)) {
                        // The index starts at -1, so the first non-shortcut group gets 0 and its
                        // stored position string is "1".
                        currentGroupIndex++;
                        int attNum = 0;
                        Integer attObj = attMap.get(groupCategory);
                        if (attObj != null) {
                            attNum = attObj;
                        }
                        newAttMap.put(currentGroupIndex, new String[]{groupCategory, String.valueOf(currentGroupIndex + 1), String.valueOf(attNum)});

                        if (!previewMode && applyBookmarks) {
                            String sortColor = sortMap.get(groupCategory);
                            if (sortColor != null) {
                                File output = AppUtil.getCustomMapFile(context, currentGroupIndex, false);
                                BookmarkStorage.writeStringToFile(output, sortColor, false, false);
                            }
                        }
                    }
                    currentCategory = groupCategory;
                    tempEntries.clear();
                }

                tempEntries.add(entry);
                progress += progressIncrement;
                updateProgress(progress);
                // Checked after every entry so that a cancel stops the loop promptly.
                if (isActive()) {
                    return false;
                }
            }
        }

        // The last run has no following category change, so it is flushed here.
        if (!tempEntries.isEmpty()) {
            if (!currentCategory.equals(shColor)) {
                if (!previewMode && applyBookmarks) {
                    BookmarkStorage.saveBookmarks(context, tempEntries, currentGroupIndex);
                }
            } else {
                shortcuts.addAll(tempEntries);
            }
            bookmarkCount += tempEntries.size();
        }

        if (!previewMode && applyBookmarks) {
            BookmarkStorage.saveMetaMap(context, newAttMap, false);
        }

        // Default bookmarks are deleted by name and replaced by the shortcuts, each stored in the
        // settings preferences under its own name; a repeated name keeps the later entry.
        if (!previewMode && applyBookmarks) {
            List<Waypoint> loadedWaypoints = BookmarkStorage.loadDefaultPosList(context);
            for (Waypoint w : loadedWaypoints) {
                BookmarkStorage.deleteDefaultBookmark(context, w.name);
            }
            for (Waypoint w : shortcuts) {
                SharedPreferences.Editor editor = BookmarkStorage.getSettingsPrefs(context).edit();
                editor.putString(w.name, w.toLine());
                editor.apply();
            }
        }

        // Resets the RT value in the RBK preferences and empties the raw bookmark list and the
        // recent list.
        if (!previewMode && applyBookmarks) {
            int[] atIntervals = SettingsStore.atIntervals;
            SharedPreferences prefs = context.getSharedPreferences("RBK", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("RT", 0);
            editor.apply();
            BookmarkEntry.saveRawList(context, new ArrayList<>());
            BookmarkAct.saveRecent(context, new ArrayList<>());
        }

        // Every later stage is nested under a cancellation check, so a cancel at any point falls
        // through to the final return false.
        if (!isActive()) {
            progress = 0.4F;
            updateProgress(0.4F);
            // Every bkm file except the three list files counts as media and is copied with its
            // modification time kept. The list files still advance progress.
            File[] bkmFiles = BookmarkStorage.listFilesInPath(bkmPath, null);
            if (bkmFiles.length > 0) {
                progressIncrement = (0.6F - progress) / bkmFiles.length;
                for (File srcFile : bkmFiles) {
                    if (!"poslist.ssv".equals(srcFile.getName())) {
                        if (!"attlist.ssv".equals(srcFile.getName())) {
                            if (!"poscsort.ssv".equals(srcFile.getName())) {
                                File destFile = new File(sdBookmarkPath, srcFile.getName());
                                if (!previewMode && copyBookmarkFiles) {
                                    BookmarkStorage.copyFile(srcFile, destFile);
                                    destFile.setLastModified(srcFile.lastModified());
                                }
                                mediaCount++;
                            }
                        }
                    }
                    progress += progressIncrement;
                    updateProgress(progress);
                    if (isActive()) {
                        return false;
                    }
                }
            }

            progress = 0.6F;
            updateProgress(0.6F);
            // The track directory is deleted and recreated before copying, so existing tracks are
            // replaced rather than merged. A failed mkdirs is only logged.
            File[] trkFiles = BookmarkStorage.listFilesInPath(trkPath, null);
            if (trkFiles.length > 0) {
                progressIncrement = (0.95F - progress) / trkFiles.length;
                String sdTrackPath = SdCardManageAct.getSdTrackPath(context);
                if (trkFiles.length > 0 && !previewMode && copyTrackFiles) {
                    BookmarkStorage.deleteRecursively(new File(sdTrackPath));
                    if (!new File(sdTrackPath).mkdirs()) {
                        GDriveImporter.logDebug("mkdir failed:" + sdTrackPath);
                    }
                }

                for (File srcFile : trkFiles) {
                    File destFile = new File(sdTrackPath, srcFile.getName());
                    if (!previewMode && copyTrackFiles) {
                        BookmarkStorage.copyFile(srcFile, destFile);
                        destFile.setLastModified(srcFile.lastModified());
                    }
                    // All files are copied, but only .dat files are counted as tracks.
                    if (srcFile.getName().endsWith(".dat")) {
                        trackCount++;
                    }
                    progress += progressIncrement;
                    updateProgress(progress);
                    if (isActive()) {
                        return false;
                    }
                }
            }

            // After tracks are replaced, the RGT value and the recent track list are reset, and
            // every file beside cache file 0 is deleted.
            if (!previewMode && copyTrackFiles) {
                int[] atIntervals = SettingsStore.atIntervals;
                SharedPreferences prefs = context.getSharedPreferences("RBK", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RGT", 0);
                editor.apply();
                RecentTrack.save(context, new ArrayList<>());
                File trackPath = BookmarkStorage.getCacheFile(context, 0).getParentFile();
                for (File f : BookmarkStorage.listFilesSafe(trackPath, BookmarkStorage.lock)) {
                    boolean deleted = f.delete();
                    BookmarkStorage.logCacheDebug("del:" + f.getAbsolutePath() + ":" + deleted);
                }
            }

            if (!isActive()) {
                File baFile = new File(blaPath, "balist");
                if (baFile.exists()) {
                    // Each area's type, size, color and style codes are zeroed and the area is
                    // hidden before it is saved.
                    ArrayList<BatchLoadArea> baList = BatchLoadArea.loadAreas(context, baFile);
                    if (!baList.isEmpty()) {
                        GDriveImporter.logDebug("baFile:size=" + baList.size() + ":" + baFile.getAbsolutePath());
                        for (BatchLoadArea area : baList) {
                            area.typeCode = 0;
                            area.sizeCode = 0;
                            area.colorCode = 0;
                            area.styleCode = 0;
                            area.visible = false;
                        }
                        if (!previewMode && updateBaList) {
                            // Saved under BatchLoader.lock, and the cached list is cleared so the
                            // next read reloads from the file.
                            synchronized (BatchLoader.lock) {
                                BatchLoadArea.saveAreas(context, BatchLoader.getListFile(context), baList);
                                BatchLoader.cachedAreas = null;
                            }
                        }
                    } else {
                        GDriveImporter.logDebug("baFile empty:" + baFile.getAbsolutePath());
                    }
                    // Counted even in preview mode and even when the list is empty.
                    batchAreaCount = baList.size();
                }

                File tiFile = new File(tmiPath, "tmlist");
                if (tiFile.exists()) {
                    String tmText = BookmarkStorage.readFileString(tiFile);
                    ArrayList<CellSourceParser> tiList = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    // One parser is built per non-blank line, with one StringBuilder shared across
                    // calls; lines for which parse returns null are dropped from both the list and
                    // mapCount.
                    String[] tiLines = tmText.split("\n");
                    GDriveImporter.logDebug("tmlines=" + tiLines.length);
                    for (int i = 1; i <= tiLines.length; i++) {
                        String entry = tiLines[i - 1].trim();
                        if (!TextUtils.isEmpty(entry)) {
                            CellSourceParser parser = CellSourceParser.parse(context, entry, builder, true);
                            if (parser != null) {
                                tiList.add(parser);
                            }
                        }
                    }
                    GDriveImporter.logDebug("tmList=" + tiList.size());
                    if (!previewMode && !tiList.isEmpty() && copyTmShortcuts) {
                        TileMapUtil.saveTileMapList(context, tiList);
                    }
                    mapCount = tiList.size();
                }

                // Shortcut files replace the whole destination directory; this stage sets no count
                // and does not advance progress.
                File[] tmShortFiles = BookmarkStorage.listFilesInPath(tmShortPath, null);
                if (tmShortFiles.length > 0) {
                    String destDir = TileMapUtil.shortcutFile(context, 0).getParent();
                    if (!previewMode && copyTmShortcuts) {
                        BookmarkStorage.deleteRecursively(new File(destDir));
                        if (!new File(destDir).mkdirs()) {
                            GDriveImporter.logDebug("mkdir failed:" + destDir);
                        }
                    }
                    for (File srcFile : tmShortFiles) {
                        File dstFile = new File(destDir, srcFile.getName());
                        if (!previewMode && copyTmShortcuts) {
                            BookmarkStorage.copyFile(srcFile, dstFile);
                            dstFile.setLastModified(srcFile.lastModified());
                        }
                        if (isActive()) {
                            return false;
                        }
                    }
                }

                File dalrmFile = new File(ytaPath, "dalrm");
                if (dalrmFile.exists()) {
                    List<Waypoint> alarmList = YtlogObserver.readAlarmFile(dalrmFile);
                    // matchedList holds the alarm points that match existing bookmarks. In
                    // preview, a shorter matched list than alarm list sets ytDestUnmatched.
                    ArrayList<Waypoint> matchedList = YtlogObserver.matchBookmarks(context, alarmList);
                    if (previewMode) {
                        GDriveImporter.logDebug("matchedBkPoslist=" + matchedList.size() + ",alarmPlist=" + alarmList.size());
                        if (matchedList.size() < alarmList.size()) {
                            ytDestUnmatched = true;
                        }
                    }
                    alarmCount = alarmList.size();
                    // With auto registration, unmatched points are registered as new bookmarks,
                    // appended to the matched ones, imported and saved as the alarm list.
                    if (!previewMode && alarmCount > 0 && autoRegisterAlarms) {
                        List<Waypoint> autoPosList = YtlogObserver.registerNewPoints(context, alarmList, matchedList);
                        GDriveImporter.logDebug("autoReg:" + autoPosList.size());
                        matchedList.addAll(autoPosList);
                        GDriveImporter.importBookmarks(context, matchedList);
                        YtlogObserver.saveAlarmList(context, matchedList);
                    }
                }

                if (!isActive()) {
                    // GeoJSON files also replace their directory; all are copied but only .gj
                    // files are counted.
                    File[] gjFiles = BookmarkStorage.listFilesInPath(gjPath, null);
                    if (gjFiles.length > 0) {
                        String destDir = GeoJsonUtil.getGeoJsonDir(context).getAbsolutePath();
                        if (!previewMode && copyGjFiles) {
                            BookmarkStorage.deleteRecursively(new File(destDir));
                            if (!new File(destDir).mkdirs()) {
                                GDriveImporter.logDebug("mkdir failed:" + destDir);
                            }
                        }
                        for (File srcFile : gjFiles) {
                            File destFile = new File(destDir, srcFile.getName());
                            if (!previewMode && copyGjFiles) {
                                BookmarkStorage.copyFile(srcFile, destFile);
                                destFile.setLastModified(srcFile.lastModified());
                            }
                            if (srcFile.getName().endsWith(".gj")) {
                                gjCount++;
                            }
                            if (isActive()) {
                                return false;
                            }
                        }
                    }
                    // The stored group ids are cleared after GeoJSON files are replaced, even when
                    // the backup held none.
                    if (!previewMode && copyGjFiles) {
                        GeoJsonUtil.saveGroupIds(context, Collections.emptyList());
                    }
                    if (!isActive()) {
                        // A failed copy of the vector settings file is swallowed, and vtCount
                        // becomes 1 whenever the file exists.
                        File vtSetFile = new File(vtPath, "vtset");
                        if (vtSetFile.exists()) {
                            if (!previewMode && copyVtSet) {
                                try {
                                    BookmarkStorage.copyFile(vtSetFile, TileMapUtil.vectorSettingFile(context));
                                } catch (IOException e) {
                                }
                            }
                            vtCount = 1;
                        }
                        if (!isActive()) {
                            updateProgress(1.0f);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // true once the progress dialog is gone, i.e. the user has cancelled
    public final boolean isActive() {
        // Also true before onPreExecute has created the dialog, because progressDialog is still
        // null then.
        return progressDialog == null || !progressDialog.isShowing();
    }

    /**
     * Called from the worker thread, so the dialog update is posted to the UI thread as a
     * ProgressMessageTask.
     */
    public final void updateProgress(float progress) {
        context.runOnUiThread(new ProgressMessageTask(this, progress, 1));
    }

    @Override
    public final Void doInBackground(Void... params) {
        progressMessage = context.getString(R.string.gdi_prog_2);
        previewMode = true;
        workDir = SdCardManageAct.getCacheWorkPath(context, false) + File.separator + "work";
        BookmarkStorage.deleteRecursively(new File(workDir));
        GDriveImporter.logDebug("delR:" + workDir);
        if (!new File(workDir).mkdirs()) {
            GDriveImporter.logDebug("mkdir failed:" + workDir);
            context.runOnUiThread(new ExitAfterToastRunnable(this, 0));
            return null;
        } else {
            GDriveImporter.logDebug("start decode process");
            if (!isActive()) {
                updateProgress(0.03F);
                File srcFile = backupFile;
                File destDir = new File(workDir);
                byte[] buffer = AppUtils.BUFFER;

                // AppUtils.BUFFER is shared static state, so the lock keeps other users out while
                // it is filled. AppUtils.progress counts the files extracted.
                synchronized (buffer) {
                    AppUtils.progress = 0;
                    ZipInputStream zin = null;
                    BufferedOutputStream bos = null;
                    // failures while writing an entry are logged as such, and every failure aborts
                    boolean writing = false;

                    try {
                        // Each non-directory entry is written under workDir, its CRC is checked,
                        // and one finished file advances progress by 0.01.
                        zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcFile)));

                        while (true) {
                            ZipEntry entry = zin.getNextEntry();
                            if (entry == null) {
                                AppUtils.logZip("decode finished");
                                break;
                            }

                            if (!entry.isDirectory()) {
                                // Directory entries are skipped; the parent folders of each file
                                // are created on demand.
                                File file = new File(destDir, entry.getName());
                                // The trailing separator keeps a sibling such as "work2" from
                                // passing the prefix test. With destDir /c/work, the entry "../x"
                                // resolves to /c/x, and extraction stops with checkPassed false.
                                String destPath = destDir.getCanonicalPath() + File.separator;
                                if (!file.getCanonicalPath().startsWith(destPath)) {
                                    AppUtils.logZip("invalid entry:" + entry.getName());
                                    return null;
                                }
                                File parentDir = file.getParentFile();
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs();
                                }

                                writing = true;
                                // Opened with append false, so an existing file of the same name
                                // is overwritten.
                                bos = new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath(), false));
                                CRC32 crc32 = new CRC32();
                                int size;
                                while ((size = zin.read(buffer)) >= 0) {
                                    bos.write(buffer, 0, size);
                                    crc32.update(buffer, 0, size);
                                }

                                bos.flush();
                                bos.close();
                                writing = false;
                                file.setLastModified(entry.getTime());
                                // getCrc returns -1 when the archive records no CRC, and then no
                                // check is made; a mismatch stops extraction with checkPassed
                                // false.
                                long expectedCrc = entry.getCrc();
                                if (expectedCrc != -1L && expectedCrc != crc32.getValue()) {
                                    AppUtils.logZip("CRC failed:" + entry.getName());
                                    return null;
                                } else {
                                    ++AppUtils.progress;
                                    // For example, after the fifth file the bar shows 0.05.
                                    updateProgress(0.01F * AppUtils.progress);
                                }
                            }
                        }
                    } catch (IOException e) {
                        AppUtils.logZip(e.toString());
                        if (writing) {
                            AppUtils.logZip("write aborted");
                        }
                        return null;
                    } finally {
                        BookmarkStorage.closeOutput(bos);
                        BookmarkStorage.closeInput(zin);
                    }
                }

                // A cancel during extraction skips the check stage.
                if (isActive()) {
                    return null;
                } else {
                    GDriveImporter.logDebug("start check process");
                    updateProgress(0.2F);

                    try {
                        // A false result or any exception leaves checkPassed false, so
                        // onPostExecute posts the exit runnable instead of the dialog.
                        if (!importBackup()) {
                            GDriveImporter.logDebug("check process error");
                            return null;
                        }
                    } catch (Exception e) {
                        GDriveImporter.logDebug(e.toString());
                        return null;
                    }

                    checkPassed = true;
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public final void onPostExecute(Void result) {
        if (checkPassed && bookmarkCount + mediaCount + trackCount + batchAreaCount + mapCount + alarmCount + gjCount + vtCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.gdi_load_dt);
            View view = context.getLayoutInflater().inflate(R.layout.gdrive_imp, null);
            builder.setView(view);

            TextView txtBookmark = view.findViewById(R.id.gdiimp_txtbookmark);
            txtBookmark.setText(context.getString(R.string.bfi_marge2, bookmarkCount));
            CheckBox chkBookmark = view.findViewById(R.id.gdiimp_chkbookmark);
            chkBookmark.setChecked(bookmarkCount > 0);
            chkBookmark.setEnabled(bookmarkCount > 0);

            TextView txtMedia = view.findViewById(R.id.gdiimp_txtmedia);
            txtMedia.setText(context.getString(R.string.gdi_cntfile, mediaCount));
            CheckBox chkMedia = view.findViewById(R.id.gdiimp_chkmedia);
            chkMedia.setChecked(mediaCount > 0);
            chkMedia.setEnabled(mediaCount > 0);

            TextView txtTrack = view.findViewById(R.id.gdiimp_txttrack);
            txtTrack.setText(context.getString(R.string.gdi_cntgroup, trackCount));
            CheckBox chkTrack = view.findViewById(R.id.gdiimp_chktrack);
            chkTrack.setChecked(trackCount > 0);
            chkTrack.setEnabled(trackCount > 0);

            TextView txtBatchloadarea = view.findViewById(R.id.gdiimp_txtbatchloadarea);
            txtBatchloadarea.setText(context.getString(R.string.gdi_cntarea, batchAreaCount));
            CheckBox chkBatchloadarea = view.findViewById(R.id.gdiimp_chkbatchloadarea);
            chkBatchloadarea.setChecked(batchAreaCount > 0);
            chkBatchloadarea.setEnabled(batchAreaCount > 0);

            TextView txtWmt = view.findViewById(R.id.gdiimp_txtwmt);
            txtWmt.setText(context.getString(R.string.gdi_cntmap, mapCount));
            CheckBox chkWmt = view.findViewById(R.id.gdiimp_chkwmt);
            chkWmt.setChecked(mapCount > 0);
            chkWmt.setEnabled(mapCount > 0);

            TextView txtDest = view.findViewById(R.id.gdiimp_txtytdest);
            txtDest.setText(context.getString(R.string.gdi_cntpoint, alarmCount));
            CheckBox chkDest = view.findViewById(R.id.gdiimp_chkytdest);
            // The destination checkbox starts unchecked when some alarm points had no matching
            // bookmark, and gets a CheckVisibilityListener bound to the bookmark checkbox.
            chkDest.setChecked(alarmCount > 0 && !ytDestUnmatched);
            chkDest.setEnabled(alarmCount > 0);

            if (ytDestUnmatched) {
                chkDest.setOnCheckedChangeListener(new CheckVisibilityListener(this, 2, chkBookmark));
            }

            TextView txtGj = view.findViewById(R.id.gdiimp_txtgj);
            // The GeoJSON and vector rows reuse the map count string.
            txtGj.setText(context.getString(R.string.gdi_cntmap, gjCount));
            CheckBox chkGj = view.findViewById(R.id.gdiimp_chkgj);
            chkGj.setChecked(gjCount > 0);
            chkGj.setEnabled(gjCount > 0);

            TextView txtVt = view.findViewById(R.id.gdiimp_txtvt);
            txtVt.setText(context.getString(R.string.gdi_cntmap, vtCount));
            CheckBox chkVt = view.findViewById(R.id.gdiimp_chkvt);
            chkVt.setChecked(vtCount > 0);
            chkVt.setEnabled(vtCount > 0);

            // OK, Cancel and the back button all end through this shared exit runnable; the OK
            // listener also receives all eight checkboxes.
            ExitAfterToastRunnable dismissListener = new ExitAfterToastRunnable(this, 1);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton(R.string.dialog_ok, new AlarmDialogClickListener(
                    this, chkBookmark, chkMedia, chkTrack, chkBatchloadarea, chkWmt, chkGj, chkDest, chkVt, dismissListener));
            builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener(22, dismissListener));
            builder.setOnCancelListener(new CancelHandler(5, dismissListener));
            builder.show();
        } else {
            context.runOnUiThread(new ExitAfterToastRunnable(this, 2));
        }
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        progressDialog = BookmarkStorage.createProgressDialog(context, context.getString(R.string.gdi_prog_1));
        progressDialog.show();
    }
}
