/*
 * Runs one of four background jobs, picked by the mode set in the constructor, and reads its
 * inputs from six untyped Object fields whose meaning depends on which constructor built it. Mode
 * 0 applies a changed preference value to a track record and relabels a button. Mode 1 zips a list
 * of files. Mode 2 counts cache files for several map types and reports running totals. Mode 3
 * uploads a file plus an optional settings file. Modes 1, 2 and 3 end by posting a runnable to an
 * activity's UI thread.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.geojson.AltitudeTileLoader;
import app.cache.CacheStore;

import app.state.ActivityState;
import app.bookmark.sync.BookmarkSync;
import app.bookmark.sync.UploadDialogTask;
import app.ui.StringUtil;
import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.FileLib;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Each constructor sets every field, but the roles differ. The first puts the MainAct in primary
 * and the View in holder. The second puts the TrackTaskRunnable in holder and the zip's output
 * File in primary. The third puts the DialogClickHandler in holder and the upload File in primary.
 */
public final class ActionRunnable implements Runnable {
    public final Object holder;
    public final Object primary;
    public final Object secondary;
    public final int mode;
    public final Object tertiary;
    public final Object quaternary;

    /**
     * Used for modes 0 and 2, chosen by the last argument. For mode 0, secondary is the previous
     * preference value, tertiary a TrackRecord and quaternary its Long key.
     */
    public ActionRunnable(MainAct holderIn, Object act, Object posRaw, Object gpsPos, View advanceTemp, int gpsPos2) {
        mode = gpsPos2;
        primary = holderIn;
        secondary = act;
        tertiary = posRaw;
        quaternary = gpsPos;
        holder = advanceTemp;
    }

    /**
     * Always builds a mode 1 zip job: tertiary holds the files, quaternary the name passed to
     * zipFiles, and secondary the string later given to BookmarkDeleteRequest.
     */
    public ActionRunnable(TrackTaskRunnable holderIn, String act, File posRaw, ArrayList gpsPos, String zipName) {
        mode = 1;
        holder = holderIn;
        secondary = act;
        primary = posRaw;
        tertiary = gpsPos;
        quaternary = zipName;
    }

    /**
     * Always builds a mode 3 upload job, which run handles in its default branch; secondary and
     * tertiary become the last two arguments of uploadCjJson.
     */
    public ActionRunnable(DialogClickHandler advanceHolderIn, File advanceSec, String advanceTemp, String bearing, DetachSafeProgressDialog holder) {
        mode = 3;
        this.holder = advanceHolderIn;
        primary = advanceSec;
        secondary = advanceTemp;
        tertiary = bearing;
        quaternary = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainAct act = (MainAct) primary;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
                String newTemp = prefs.getString("PGATEMP", "");
                // Nothing changes when the preference is empty or still equals the previous value
                // in secondary, so a run without an edit leaves the record and the button
                // untouched.
                if (!TextUtils.isEmpty(newTemp) && !newTemp.equals((String) secondary)) {
                    TrackRecord tr = (TrackRecord) tertiary;
                    tr.description = newTemp;
                    String[] records = tr.toStrings();
                    // The record is rewritten through toStrings and stored under the Long key from
                    // quaternary before the cache check, which receives both the old and the new
                    // value.
                    TrackStore.putEntry(act, (Long) quaternary, records);

                    AsyncLoadTask.expireCacheIfNeeded(
                            (MainAct) primary, tr.category,
                            0, 0, (String) secondary, newTemp, 0, 0, 0, 0);

                    // Only the exact description "2" selects the first label; any other text, such
                    // as "1", gets the second.
                    String msg = "2".equals(tr.description) ? act.getString(R.string.dtdu_altmode_gsi) : act.getString(R.string.dtdu_altmode_gpx);
                    ((Button) holder).setText(act.getString(R.string.dtdu_alt, msg));
                }
                break;
            case 1:
                File outFilePath = (File) primary;
                ArrayList<File> fileNames = (ArrayList<File>) tertiary;
                boolean debugMode = BluetoothAct.debugMode;
                // The list is copied into an array because zipFiles takes File[]; an empty list
                // gives a zero-length array.
                File[] all1 = new File[fileNames.size()];
                fileNames.toArray(all1);
                // After zipping, the follow-up request is posted to the activity reached through
                // holder's target and owner, so that step runs on the UI thread.
                AppUtils.zipFiles(outFilePath, (String) quaternary, all1, false, null);

                ((MainActAction) ((DialogClickHandler3) ((TrackTaskRunnable) holder).target).owner).activity.runOnUiThread(new BookmarkDeleteRequest(
                        ((MainActAction) ((DialogClickHandler3) ((TrackTaskRunnable) holder).target).owner).activity,
                        (String) secondary, outFilePath, 24, 0));
                break;
            case 2:
                // Each MapCapacityType carries a type code, a file count, that count times a fixed
                // per-type factor, and whether counting stopped early; for example, 100 files in
                // the first folder give 100 * 56 = 5600.
                MultiCallback2 capacityCallback = new MultiCallback2(7, this);
                MainAct rumext = (MainAct) primary;
                String wpath = CacheCapacityHelper.getStoragePath(rumext);

                FileLib f = new FileLib();
                androidx.appcompat.app.FileCount z;

                z = CacheCapacityHelper.countFiles(f, new File(wpath, "WDEF1").getAbsolutePath(), "");

                BoolHolder state = (BoolHolder) secondary;
                // The cancel flag is read again after every count, so a cancel takes effect
                // between folders and skips the remaining updates and the final UI post.
                if (state.enabled) {
                    MultiCallback2.logCanceled();
                    return;
                }
                capacityCallback.updateList(new MapCapacityType(3, z.count, z.count * 56, z.stoppedEarly));

                z = CacheCapacityHelper.countFiles(f, new File(AltitudeTileLoader.getSdCacheDir(rumext)).getAbsolutePath(), "");
                if (state.enabled) {
                    MultiCallback2.logCanceled();
                    return;
                }
                capacityCallback.updateList(new MapCapacityType(6, z.count, z.count * 128, z.stoppedEarly));

                z = CacheCapacityHelper.countFiles(f, new File(wpath, "WPNI1").getAbsolutePath(), "");
                if (state.enabled) {
                    MultiCallback2.logCanceled();
                    return;
                }
                // This type rounds up with Math.ceil, so 3 files give ceil(1.2) = 2 rather than 1.
                capacityCallback.updateList(new MapCapacityType(7, z.count, (int) Math.ceil(z.count * 0.4F), z.stoppedEarly));

                z = CacheCapacityHelper.countFiles(f, new File(wpath, "WVP1").getAbsolutePath(), "");
                if (state.enabled) {
                    MultiCallback2.logCanceled();
                    return;
                }
                capacityCallback.updateList(new MapCapacityType(8, z.count, z.count * 16, z.stoppedEarly));

                File cdir = ExternalMapUtil.getCustomDir(rumext);
                z = CacheCapacityHelper.countFiles(f, cdir.getAbsolutePath(), "");
                if (state.enabled) {
                    MultiCallback2.logCanceled();
                    return;
                }
                capacityCallback.updateList(new MapCapacityType(5, z.count, z.count * 116, z.stoppedEarly));

                // Check Dxx
                String prefixString = StringUtil.joinPath(new StringBuilder().append(wpath), File.separator, "D");
                long curtime = System.currentTimeMillis();
                // Gives this folder scan a 20000 ms budget; once it runs out, or once a count
                // stops early, the loop breaks and the final update carries true as its last flag.
                long end = curtime + 20000L;
                long allSize = 0;
                boolean available = false;
                for (int k = -99; k <= 99; k++) {
                    String k2s = String.valueOf(k);
                    // Only single-character results are padded, so 7 becomes "07" while -5 and 42
                    // keep their own text.
                    if (k2s.length() == 1) k2s = "0" + k2s;
                    String fpath = androidx.fragment.app.StringBuildSteps.concat(prefixString, k2s);
                    if (StringUtil.isExisting(fpath)) {
                        z = CacheCapacityHelper.countFiles(f, fpath, "");
                        if (state.enabled) {
                            MultiCallback2.logCanceled();
                            return;
                        }
                        allSize += z.count;

                        if (z.stoppedEarly || System.currentTimeMillis() > end) {
                            available = true;
                            break;
                        }
                    }
                    // Interim updates go out at every multiple of ten, whether or not that folder
                    // exists, and always carry true; only the update after the loop carries the
                    // real outcome.
                    if (k % 10 == 0)
                        capacityCallback.updateList(new MapCapacityType(1, allSize, allSize * 41, true));
                }
                capacityCallback.updateList(new MapCapacityType(1, allSize, allSize * 41, available));

                // Check Yxx
                prefixString = StringUtil.joinPath(new StringBuilder().append(wpath), File.separator, "Y");
                curtime = System.currentTimeMillis();
                end = curtime + 20000L;
                allSize = 0;
                available = false;
                for (int k = -99; k <= 99; k++) {
                    String k2s = String.valueOf(k);
                    if (k2s.length() == 1) k2s = "0" + k2s;
                    String fpath = androidx.fragment.app.StringBuildSteps.concat(prefixString, k2s);
                    if (StringUtil.isExisting(fpath)) {
                        // Unlike the other counts, this one passes a non-empty third argument to
                        // countFiles.
                        z = CacheCapacityHelper.countFiles(f, fpath, "YX-");
                        if (state.enabled) {
                            MultiCallback2.logCanceled();
                            return;
                        }
                        allSize += z.count;

                        if (z.stoppedEarly || System.currentTimeMillis() > end) {
                            available = true;
                            break;
                        }
                    }
                    if (k % 10 == 0)
                        capacityCallback.updateList(new MapCapacityType(2, allSize, allSize * 41, true));
                }
                capacityCallback.updateList(new MapCapacityType(2, allSize, allSize * 41, available));

                // Check the filtered files in the storage directory
                File[] files = BookmarkStorage.listFilesInPath(wpath, new ExtensionFilter(5));
                available = false;
                allSize = 0;
                // This loop has no time budget: only an early-stopped count ends it, and an update
                // is sent after each file rather than every tenth.
                for (File file : files) {
                    z = CacheCapacityHelper.countFiles(f, file.getAbsolutePath(), "");
                    if (state.enabled) {
                        MultiCallback2.logCanceled();
                        return;
                    }

                    allSize += z.count;

                    if (z.stoppedEarly) {
                        available = true;
                        break;
                    }
                    capacityCallback.updateList(new MapCapacityType(4, allSize, allSize * 21, true));
                }
                capacityCallback.updateList(new MapCapacityType(4, allSize, allSize * 21, available));

                // The list in the callback target's tertiary field is copied before sorting, so
                // SortComparator does not reorder the original list.
                ArrayList data = (ArrayList) ((ActionRunnable) capacityCallback.target).tertiary;
                ArrayList result = new ArrayList<>(data);
                Collections.sort(result, new SortComparator(24));

                RadioUpdateRunnable ui = new RadioUpdateRunnable(
                        capacityCallback, result, 1);
                ((MainAct) ((ActionRunnable) capacityCallback.target).primary).runOnUiThread(ui);
                break;

            default:
                UploadDialogTask task = (UploadDialogTask) ((DialogClickHandler) holder).dep1;
                // Stays null if uploadCjJson throws; the finally block still posts DispatchTask3,
                // so the UI side gets null in that case.
                Integer remoteId = null;
                try {
                    BookmarkSync.log("uploadCjJson:");
                    ActivityState currentState = task.host;
                    remoteId = CacheStore.uploadCjJson((Activity) currentState.activity, (File) primary, ((PaintConfig) currentState.target).id, (String) secondary, (String) tertiary);
                    BookmarkSync.log("remoteId=" + remoteId);

                    currentState = task.host;
                    File fsetting = GeoJsonUtil.getSettingsFile((Activity) currentState.activity, ((PaintConfig) currentState.target).id);
                    // The settings file is uploaded only when it exists, with the id returned by
                    // the first upload in the "i=" argument.
                    if (fsetting.exists()) {
                        ActivityState overlay = task.host;
                        CacheStore.uploadCjProperty((Activity) overlay.activity, fsetting, "cjpropupload", "i=" + remoteId.intValue());
                        BookmarkSync.log("uploaded:" + fsetting.getAbsolutePath());
                    }
                } finally {
                    ActivityState hostState = task.host;
                    ((Activity) hostState.activity).runOnUiThread(new DispatchTask3(this, 7, remoteId));
                }
                break;
        }
    }
}
