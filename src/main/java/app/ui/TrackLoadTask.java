/*
 * Loads one or more tracks, each described by an Intent, into MainAct as the main track or as
 * numbered backup tracks. onPreExecute copies each intent's extras into parallel arrays indexed
 * like intents, shows a progress dialog and clears the saved auto-load record when it names the
 * first track. doInBackground then handles the intents in order under a lock on this class: it
 * claims a free backup slot, drops a loaded track with the same digest, parses the intent,
 * converts its points to arrays and installs them under MainAct.lock. onPostExecute does its UI
 * follow-up only when the whole loop finished, and failures instead post TrackResultRunnable code
 * 0 or 1 to the UI thread.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import app.geojson.AltitudeTileLoader;

public final class TrackLoadTask extends AsyncTask<Void, Void, Void> {
    public final MainAct activity;
    public final List<Intent> intents;
    public final Runnable onDone;
    public DetachSafeProgressDialog progressDialog;
    public androidx.appcompat.widget.IntentLink loadResult;
    /**
     * Set only after the loop in doInBackground completes; it stays false when a slot search or a
     * parse fails, so onPostExecute then only dismisses the dialog.
     */
    public boolean loaded;
    /**
     * Recomputed for each intent: true once a main track exists, so after the first intent
     * installs itself as the main track, later intents in the same run go to backup slots.
     */
    public boolean loadAsBackup;
    public boolean firstLoadAsBackup;
    /**
     * True only from the single-intent constructor; it skips the bookmark-list sync after the
     * loop.
     */
    public boolean fromIntent;
    public boolean autoLoad;
    /**
     * Parallel arrays filled in onPreExecute with one entry per intent and read by the same index
     * in doInBackground.
     */
    public String[] digests;
    public String[] gpxNames;
    public int[] bookmarkNos;
    public int[] lineColors;
    public int[] lineWidths;
    /**
     * Auto-load map as read before onPreExecute clears it; onPostExecute writes it back after a
     * successful load.
     */
    public LinkedHashMap autoLoadMap;

    /**
     * Gives each point its index, cumulative distance in whole meters, rank and times. Each leg is
     * rounded on its own before summing, so legs of 10.4 m and 20.6 m give distances 0, 10 and 31.
     * An empty list yields an empty array.
     */
    public static TrackPointInfo[] buildTrackDescArray(ArrayList<Waypoint> trackPoints) {
        TrackPointInfo[] result = new TrackPointInfo[trackPoints.size()];
        if (!trackPoints.isEmpty()) {
            int distance = 0;
            // When the first and last timestamps are equal, every point gets 0 for both its own
            // time and the start time.
            boolean sameStartEnd = trackPoints.get(0).time.getTime() == trackPoints.get(trackPoints.size() - 1).time.getTime();
            long firstTime = trackPoints.get(0).time.getTime();
            for (int i = 0; i < trackPoints.size(); i++) {
                Waypoint point = trackPoints.get(i);
                if (i > 0) {
                    double d = GpxUtil.distanceMeters(trackPoints.get(i - 1).lat, trackPoints.get(i - 1).lon, point.lat, point.lon);
                    distance += (int) (d + 0.5d);
                }
                TrackPointInfo desc = new TrackPointInfo();
                long epochTime = sameStartEnd ? 0L : point.time.getTime();
                long startTime = sameStartEnd ? 0L : firstTime;
                desc.setPoint(i, distance, point.rank, epochTime, startTime);
                result[i] = desc;
            }
        }
        return result;
    }

    /**
     * Single-intent constructor: no completion callback, not an auto-load, and fromIntent set.
     */
    public TrackLoadTask(MainAct activity, Intent intent, ArrayList<Waypoint> trackPoints) {
        this.activity = activity;
        this.intents = Collections.singletonList(intent);
        Collections.singletonList(trackPoints);
        this.onDone = null;
        this.fromIntent = true;
    }

    /**
     * Batch constructor; trackPoints is only checked to have one entry per intent, and a mismatch
     * throws IllegalArgumentException.
     */
    public TrackLoadTask(MainAct activity,
                  List<Intent> intents,
                  ArrayList<Waypoint> trackPoints,
                  Runnable onDone,
                  boolean fromAutoLoad) {
        this.activity = activity;
        this.intents = intents;
        this.onDone = onDone;
        this.autoLoad = fromAutoLoad;
        log("forAutoLoad=" + fromAutoLoad);
        if (intents.size() != trackPoints.size()) {
            throw new IllegalArgumentException("intentList=" + intents.size() + ",trackPointsList=" + trackPoints.size());
        }
    }

    @Override
    public final Void doInBackground(Void... args) {
        int i;
        int backupSlot;
        boolean isGsiAltLog;
        MainAct mainAct = this.activity;
        int[] intervals = SettingsStore.atIntervals;
        // PK_TLABK picks bookmark handling below: 2 adds none, 1 adds start and goal bookmarks,
        // any other value only a goal; a non-numeric value falls back to 0.
        String string = PreferenceManager.getDefaultSharedPreferences(mainAct).getString("PK_TLABK", String.valueOf(0));
        try {
            i = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            i = 0;
        }
        // Holds a class-wide lock across every intent, so concurrent tasks search slots and
        // install tracks one after another.
        synchronized (TrackLoadTask.class) {
            for (int intentIndex = 0; intentIndex < this.intents.size(); intentIndex++) {
                Intent intent = this.intents.get(intentIndex);
                // find the first empty backup slot
                int slot = 0;
                // Slots 0 to 28 are tried; a slot is free when its cachedPageLists array is empty,
                // and filling it in the backup branch marks it used for the next search. Even a
                // load that ends up as the main track needs a free slot.
                while (true) {
                    if (slot >= 29) {
                        backupSlot = -1;
                        break;
                    }
                    int len = ((int[]) this.activity.cachedPageLists.get(slot)).length;
                    log("bn=" + slot + ",len=" + len);
                    if (len == 0) {
                        backupSlot = slot;
                        break;
                    }
                    slot++;
                }
                log("useBn=" + backupSlot);
                // No free slot: post code 0 and stop with loaded false; intents already handled in
                // this run stay installed.
                if (backupSlot < 0) {
                    this.activity.runOnUiThread(new TrackResultRunnable(this, 0));
                    return null;
                }
                synchronized (MainAct.lock) {
                    // Backup slot n lives in segments[n + 1], so segmentIndex - 1 passes the slot
                    // number of the segment whose name equals this digest; only the first match is
                    // removed.
                    if (this.activity.layerStack != null && !TextUtils.isEmpty(this.digests[intentIndex])) {
                        int segmentIndex = 0;
                        while (true) {
                            if (segmentIndex >= this.activity.layerStack.segments.length) {
                                break;
                            } else if (this.digests[intentIndex].equals(this.activity.layerStack.segments[segmentIndex].name)) {
                                TrackChart.removeTrack(this.activity, segmentIndex - 1);
                                log("dup:" + segmentIndex);
                                break;
                            } else {
                                segmentIndex = segmentIndex + 1;
                            }
                        }
                    }
                }
                this.loadAsBackup = this.activity.baseLats != null && this.activity.layerStack != null;
                log("loadAsBackup=" + this.loadAsBackup);
                if (intentIndex == 0) {
                    this.firstLoadAsBackup = this.loadAsBackup;
                }
                // loadResult keeps only the latest intent's result, and onPostExecute reads its
                // position.
                this.loadResult = TrackStore.parseBookmarkIntent(this.activity, intent);
                Bundle extras = intent.getExtras();
                ArrayList<Waypoint> trackPoints = this.loadResult != null ? (ArrayList<Waypoint>) this.loadResult.points : null;
                if (trackPoints != null) {
                    log("start track points process");
                    int size = trackPoints.size();
                    int[] newLats = new int[size];
                    int[] newLons = new int[size];
                    long[] newPgofs = new long[size];
                    int[] newLayers = new int[size];
                    // Altitudes come from altitude tiles when PK_YTLOG_GSIALT is on (default true)
                    // and either the intent carries a positive ytver or TrackChart.isNotEmpty
                    // rejects the gpx name.
                    if (PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("PK_YTLOG_GSIALT", true) && ((extras != null && extras.getInt("ytver") > 0) || !TrackChart.isNotEmpty(this.gpxNames[intentIndex]))) {
                        isGsiAltLog = true;
                    } else {
                        isGsiAltLog = false;
                    }
                    log("useGsiAltForYtlog=" + isGsiAltLog);
                    if (isGsiAltLog) {
                        // fillAltitude overwrites each waypoint's rank in place, and the loader's
                        // memory is released once all points are done.
                        AltitudeTileLoader altLoader = new AltitudeTileLoader(this.activity, 14);
                        for (int k = 0; k < size; k++) {
                            Waypoint wp = trackPoints.get(k);
                            int oldRank = wp.rank;
                            if (altLoader.fillAltitude(this.activity, wp) && MainAct.debugMode) {
                                log("set GsiAlt[" + k + "]:" + oldRank + "->" + wp.rank);
                            }
                        }
                        altLoader.clearMemory();
                    }
                    for (int k = 0; k < size; k++) {
                        Waypoint wp = trackPoints.get(k);
                        // Coordinates become integer micro-degrees, truncated: 35.6812345 becomes
                        // 35681234; times stay in milliseconds and rank goes into the layer array.
                        newLats[k] = (int) (wp.lat * 1000000.0d);
                        newLons[k] = (int) (wp.lon * 1000000.0d);
                        newPgofs[k] = wp.time.getTime();
                        newLayers[k] = wp.rank;
                    }
                    TrackChart tc = TrackChart.getInstance(MainAct.densityScale, MainAct.debugMode, this.activity.getApplicationContext());
                    log("start generateTrackDescArray");
                    TrackPointInfo[] newDescs = buildTrackDescArray(trackPoints);
                    log("start prepareWithPositionList");
                    // Segment 0 is the main track and backup slot n is segment n + 1.
                    tc.resetSegment(this.loadAsBackup ? backupSlot + 1 : 0, trackPoints);
                    log("finish track points process");
                    synchronized (MainAct.lock) {
                        if (this.loadAsBackup) {
                            log("Load as trackBkPoint");
                            // Filling these lists at backupSlot also makes the slot non-empty, so
                            // the next intent's search skips it.
                            this.activity.cachedPageLists.set(backupSlot, newLats);
                            this.activity.cachedIndexLists.set(backupSlot, newLons);
                            this.activity.cachedInfoLists.set(backupSlot, newDescs);
                            this.activity.trackBkPointTime.set(backupSlot, newPgofs);
                            this.activity.cachedFlagLists.set(backupSlot, newLayers);
                            TrackData trackData = tc.segments[backupSlot + 1];
                            trackData.name = this.digests[intentIndex];
                            trackData.note = this.gpxNames[intentIndex];
                            trackData.selectedIndex = this.bookmarkNos[intentIndex];
                            trackData.level = this.lineColors[intentIndex];
                            trackData.parentIndex = this.lineWidths[intentIndex];
                            this.activity.trackPointDesc = newDescs;
                            this.activity.layerStack = tc;
                            // If this digest is the one held in extraUrl, its segment becomes the
                            // selected one.
                            if (!TextUtils.isEmpty(this.activity.extraUrl) && this.activity.extraUrl.equals(this.digests[intentIndex])) {
                                this.activity.selectedIndex = backupSlot + 1;
                            }
                        } else {
                            log("Load as trackPoint");
                            tc.loadSettings(this.activity);
                            this.activity.baseLats = newLats;
                            this.activity.baseLons = newLons;
                            this.activity.layerArray = newDescs;
                            this.activity.trackPointDesc = newDescs;
                            this.activity.trackPointTime = newPgofs;
                            this.activity.trackPointAlt = newLayers;
                            this.activity.layerIndexes = newLayers;
                            // fixedZoom starts false here and is only turned on below from the
                            // intent extras.
                            this.activity.fixedZoom = false;
                            TrackData trackData2 = tc.segments[0];
                            trackData2.name = this.digests[intentIndex];
                            trackData2.note = this.gpxNames[intentIndex];
                            trackData2.selectedIndex = this.bookmarkNos[intentIndex];
                            trackData2.level = this.lineColors[intentIndex];
                            trackData2.parentIndex = this.lineWidths[intentIndex];
                            this.activity.layerStack = tc;
                            if (!TextUtils.isEmpty(this.activity.extraUrl) && this.activity.extraUrl.equals(this.digests[intentIndex])) {
                                this.activity.selectedIndex = 0;
                            }
                            if (extras != null) {
                                boolean autoUpdate = extras.getBoolean("autoup", false);
                                log("autoUpdate=" + autoUpdate);
                                this.activity.autoTrackOn = extras.getBoolean("sleep_off", false);
                                log("sleepOff=" + this.activity.autoTrackOn);
                                this.activity.sortMode = extras.getInt("ytver");
                                log("ytver=" + this.activity.sortMode);
                                boolean useCpFromIntent = extras.getBoolean("use_cp");
                                log("use_cp=" + useCpFromIntent);
                                SharedPreferences.Editor putBoolean = SettingsStore.getStartPrefs(this.activity).edit();
                                putBoolean.putBoolean("YTLUC", useCpFromIntent);
                                putBoolean.apply();
                                this.activity.activeIndex = extras.getInt("mrver");
                                log("mrver=" + this.activity.activeIndex);
                                boolean isGold = extras.getBoolean("yt_g", false);
                                log("isGold=" + isGold);
                                // segments[0].name was just set to this digest, so this tests
                                // whether the intent lacked bkdig. Then a ytver of 201 or more, or
                                // an mrver of 502 or more, takes fixedZoom from autoup; lower
                                // versions force it on.
                                if (tc.segments[0].name == null) {
                                    if (this.activity.sortMode >= 201 || this.activity.activeIndex >= 502) {
                                        this.activity.fixedZoom = autoUpdate;
                                    } else {
                                        this.activity.fixedZoom = true;
                                    }
                                } else {
                                    this.activity.fixedZoom = false;
                                }
                                // Gold intents turn fixedZoom off only when queryYtlogFlag answers
                                // an explicit false; null keeps it on.
                                if (isGold && this.activity.fixedZoom) {
                                    Boolean isYtTracking = AppUtils.queryYtlogFlag(this.activity);
                                    log("isYtTracking=" + isYtTracking);
                                    if (isYtTracking != null && !isYtTracking.booleanValue()) {
                                        this.activity.fixedZoom = false;
                                    }
                                }
                                this.activity.currentTitle = extras.getString("creator");
                                log("gpxCreator=" + this.activity.currentTitle);
                                this.activity.lastCategory = extras.getString("mobileApn");
                                log("mobileApn=" + this.activity.lastCategory);
                            }
                        }
                        this.activity.syncBookmarkSkipMode();
                        this.activity.pendingTiles.clear();
                        this.activity.updateCurrentLayers();
                        ui.MapState.loadTrackPaints(this.activity);
                        // Bookmarks need a digest, at least two points and PK_TLABK not set to 2.
                        if (!(i == 2 || this.digests[intentIndex] == null || size < 2)) {
                            String gpxCreator = this.gpxNames[intentIndex];
                            int bkGroupId = BookmarkAct.findOrCreateGroup(this.activity, gpxCreator);
                            // Only a group with no stored positions gets bookmarks, so a group
                            // that already holds some is left alone. The goal uses tim + 1 so its
                            // time differs from the start's, and both calls pass lon before lat.
                            if (BookmarkStorage.loadPosList(this.activity, bkGroupId).isEmpty()) {
                                long tim = System.currentTimeMillis();
                                if (i == 1) {
                                    BookmarkAct.addBookmark(this.activity, bkGroupId, this.activity.getString(R.string.tl_bookmark_s1), this.activity.getString(R.string.tl_bookmark_s2, new Object[]{gpxCreator}), newLons[0], newLats[0], tim, (short) -1, false);
                                }
                                BookmarkAct.addBookmark(this.activity, bkGroupId, this.activity.getString(R.string.tl_bookmark_g1), this.activity.getString(R.string.tl_bookmark_g2, new Object[]{gpxCreator}), newLons[newLons.length - 1], newLats[newLats.length - 1], tim + 1, (short) -1, false);
                            }
                        }
                        // Each track with a digest is added to the saved set of loaded track ids.
                        if (this.digests[intentIndex] != null) {
                            HashSet trackSet = SettingsStore.loadLoadedTrackIds(this.activity);
                            trackSet.add(this.digests[intentIndex]);
                            SettingsStore.saveLoadedTrackIds(this.activity, trackSet);
                        }
                    }
                } else {
                    // Parse failed: post code 1 and stop with loaded false.
                    this.activity.runOnUiThread(new TrackResultRunnable(this, 1));
                    return null;
                }
            }
            // Only batch tasks sync the bookmark list, once after all intents.
            if (!this.fromIntent) {
                BookmarkEntry.syncBookmarkList(this.activity);
            }
        }
        this.loaded = true;
        return null;
    }

    /**
     * Runs on the UI thread; with loaded false it only dismisses the dialog and logs.
     */
    @Override
    public final void onPostExecute(Void result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (!this.loaded) {
            log("Failed");
        } else {
            if (MainAct.debugMode) {
                log("useYtObserver=" + this.activity.fixedZoom);
                Toast.makeText(this.activity, "YtObserver:" + (this.activity.fixedZoom ? "ON" : "off"), Toast.LENGTH_LONG).show();
            }
            // Skips the follow-up when a backup loaded with fixedZoom while showDirection is off,
            // when an auto-load's first track went to a backup slot, or when autoLocate is on.
            // Otherwise, unless PK_TSWM is set, it schedules TrackResultRunnable code 2 after 1000
            // ms.
            if ((!this.loadAsBackup || !this.activity.fixedZoom || MapOverlay.showDirection) && ((!this.autoLoad || !this.firstLoadAsBackup) && !this.activity.autoLocate)) {
                int[] intervals = SettingsStore.atIntervals;
                if (!PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("PK_TSWM", false)) {
                    if (this.activity.fixedZoom) {
                        ScaleBar mapScale = this.activity.mapScale;
                        // With fixedZoom, the scale bar circle is centred on the parsed start
                        // position in micro-degrees with zero accuracy before the delayed runnable
                        // fires.
                        Waypoint start = (Waypoint) this.loadResult.position;
                        int lat = (int) (start.lat * 1000000.0d);
                        int lon = (int) (start.lon * 1000000.0d);
                        ScaleBar.log("updateCircle");
                        mapScale.centerY = lat;
                        mapScale.centerX = lon;
                        mapScale.accuracy = 0.0f;
                    }
                    new Handler().postDelayed(new TrackResultRunnable(this, 2), 1000);
                }
            }
            // Only one YtlogObserver is started; an existing one is kept.
            if (this.activity.forwardGeocoder == null && this.activity.fixedZoom) {
                this.activity.forwardGeocoder = new YtlogObserver(this.activity);
                this.activity.forwardGeocoder.start();
            }
            if (this.activity.autoTrackOn) {
                // 128 is the window flag that keeps the screen on.
                this.activity.getWindow().addFlags(128);
                log("KEEP_SCREEN_ON");
            }
            // Writes back the auto-load map that onPreExecute cleared for this same first digest;
            // a failed load leaves it cleared.
            if (!(this.digests == null || this.digests[0] == null || !this.autoLoadMap.containsKey(this.digests[0]))) {
                SettingsStore.saveAutoLoadTracks(this.activity, this.autoLoadMap);
                log("Autoload recover");
            }
            if (this.onDone != null) {
                this.onDone.run();
            }
        }
    }

    /**
     * Runs on the UI thread before doInBackground and sizes every per-intent array to the intent
     * count. An intent with no extras gets null names, bookmark group -1, colour 0 and width -1,
     * the same defaults used when single extras are missing.
     */
    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        int size = this.intents.size();
        this.digests = new String[size];
        this.gpxNames = new String[size];
        this.bookmarkNos = new int[size];
        this.lineColors = new int[size];
        this.lineWidths = new int[size];
        StringBuilder allNames = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Bundle extras = this.intents.get(i).getExtras();
            if (extras != null) {
                this.digests[i] = extras.getString("bkdig");
                this.gpxNames[i] = extras.getString("bkgpxname");
                this.bookmarkNos[i] = extras.getInt("bkgno", -1);
                this.lineColors[i] = extras.getInt("trkLineColor", 0);
                this.lineWidths[i] = extras.getInt("trkLineWidth", -1);
                log("gpxName=" + this.gpxNames[i]);
                // The dialog text lists each gpx name on its own line before the loading string.
                allNames.append(this.gpxNames[i]).append("\n");
            } else {
                this.digests[i] = null;
                this.gpxNames[i] = null;
                this.bookmarkNos[i] = -1;
                this.lineColors[i] = 0;
                this.lineWidths[i] = -1;
            }
        }
        this.progressDialog = BookmarkStorage.createProgressDialog(this.activity, allNames.toString() + this.activity.getString(R.string.tu_loading));
        this.progressDialog.show();
        this.autoLoadMap = SettingsStore.loadAutoLoadTracks(this.activity);
        // Clears the saved auto-load record while this load runs when it contains the first
        // digest; onPostExecute restores it on success.
        if (this.digests != null && this.digests[0] != null && this.autoLoadMap.containsKey(this.digests[0])) {
            SettingsStore.saveAutoLoadTracks(this.activity, null);
            log("Autoload reset");
        }
    }

    /**
     * Writes to the debug log only when MainAct.debugMode is on.
     */
    public static void log(String message) {
        if (MainAct.debugMode) {
            Log.d("**chiz TrackLoader", message);
        }
    }
}
