package com.selrovio.chizroid;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.a0_2;
import androidx.appcompat.app.u0_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import app.ui.AppUtil;
import app.ui.BackupExportTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import core.Callback;
import app.ui.CommonGraphics;
import app.ui.DeferredTask;
import app.ui.DockSplitter;
import app.ui.GeoidAdjustTask;
import app.ui.GpsController;
import app.ui.GpxSaveTask;
import app.ui.GpxUtil;
import app.ui.ImageCache;
import app.ui.MainActCallback;
import core.MapHost;
import app.ui.MapOverlay;
import app.ui.MapViewCallback;
import app.ui.RuntimePermissions;
import app.ui.ScaleBar;
import core.SearchCache;
import app.ui.SettingsStore;
import app.ui.TrackChart;
import core.TrackIndex;
import core.TrackLayer;
import app.ui.TrackRecord;
import app.ui.Waypoint;

import app.geojson.AltitudeTileLoader;
import app.geojson.GlUtils;

import store.BookmarkAction;

public class MainAct extends Activity implements MapHost {

    public static boolean compassInitialized;
    public static Context appContext;

    // For Debug
    public static boolean debugMode;

    public static float densityScale = 1f;
    public static float displayDensity = 1f;
    public static int defaultZoom = 20;

    public int[] baseLons;
    public TrackChart layerStack;
    public Runnable pendingTask;
    public GpsController auxCtrl;
    public int counter;

    // Map mode  0=CyberJapan 2,3=Google 4=Yahoo 7=External 8,9,10=Tile
    public int mapType;
    public int activeIndex;
    public int curTrackIdx;
    public ArrayList bookmarkList;
    public int[] colorIndexes;
    public int lastDisplayState;
    public DrawerLayout2 drawerLayout;
    public ScaleBar mapScale;
    public DockSplitter dockSplitter;
    public byte[] rawBuffer;
    public int[] altitudes;
    public short[] shortValues;
    public CyberJpMapView cyberJpMapView;
    public YahooMapView yahooMapView;
    public MainActUpdateReceiver updateReceiver;
    public ExternalMapView externalMapView;
    public boolean agreePending;
    public boolean flagPending;
    public TileMapView tileMapView;
    public byte[] readBuffer;
    public GoogleMapV2View googleMapView;
    public boolean isRestored;
    public volatile int pendingCount;
    public volatile int pendingIndex;
    public ZoomControls zoomControls;
    public ProgressBar progressBar;	// Bar for long process
    public String[] fileNames;
    public TextView infoText; // Message in progress
    public ArrayList itemList;
    public View contentWrapper;
    public ImageButton menuIconButton;
    public final HashMap extras = new HashMap<>();
    public final Map syncMap = Collections.synchronizedMap(new SearchCache(1, (byte) 0));
    public final HashMap extraMap = new HashMap<>();
    public final Map cache = Collections.synchronizedMap(new HashMap<>());
    public final ArrayList taskList = new ArrayList<>();
    public TrackLayer[] currentLayers = defaultLayers;
    public final MainActCallback actHandler = new MainActCallback(this, 2);
    public final MainActCallback bookmarkListener = new MainActCallback(this, 4);

    @Override
    public final void onDestroy() {
        logDebug("onDestroy");

        super.onDestroy();
    }

    @Override
    public final void onPause() {
        logDebug("onPause");
        // In multi-window mode a paused activity can still be visible, so pausing is moved to
        // onStop and resuming to onStart instead.
        if (!AppUtil.isInMultiWindow(this)) pauseProcess();
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
        logDebug("onRequestPermissionsResult:"+requestCode);
        if (requestCode==103) {
            if (RuntimePermissions.isGranted(grantResults)) {
                startLocation();
            }
        } else if (requestCode==106 || requestCode==107 || requestCode==108) {
            if (RuntimePermissions.isGranted(grantResults)) {
                if (pendingTask!=null) pendingTask.run();
            }
        } else if (!RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.permissions, RuntimePermissions.requestCodes, new Callback(this, 16))
                && !RuntimePermissions.handleResult(this, requestCode, grantResults, RuntimePermissions.storagePermissions, RuntimePermissions.storageRequestCodes, new Callback(this, 17))) {
            RuntimePermissions.logDebug("onRequestNecessaryPermissionsResult:" + requestCode);
            // For 101 the app restarts only if the first result is PERMISSION_GRANTED (0);
            // otherwise the activity just finishes. For 102 it restarts whatever the result.
            if (requestCode == 101) {
                if (grantResults.length>0 && grantResults[0]==0) {
                    applyDefaultSettings();
                    Intent intent = new Intent(this, MainAct.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            } else if (requestCode == 102) {
                applyDefaultSettings();
                Intent intent = new Intent(this, MainAct.class);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        logDebug("onResume");

        if (!AppUtil.isInMultiWindow(this)) resumeProcess();
    }

    @Override
    public final void onStart() {
        logDebug("onStart");
        super.onStart();

        MapViewCallback mapView = getCurrentMapView();
        if (mapView != null) mapView.dismiss();

        // Start to receive Marker position from other threads
        updateReceiver = new MainActUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selrovio.chizroid.MAINACT_BKJUMPEDXY");
        // From API 34 a receiver registered at runtime must declare whether it is exported; 4 is
        // Context.RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT>=34) {
            a0_2.j(this, updateReceiver, filter, 4);
        } else {
            registerReceiver(updateReceiver, filter);
        }

        if (MapOverlay.compassDrawer!=null) {
            MapOverlay.compassDrawer.reloadAsync(Collections.EMPTY_SET, new Callback(this, 18));
        }

        if (AppUtil.isInMultiWindow(this)) resumeProcess();
    }

    @Override
    public final void onStop() {
        logDebug("onStop");

        if (AppUtil.isInMultiWindow(this)) pauseProcess();

        // Paired with the registration in onStart. The field is nulled so a repeated stop does not
        // unregister twice.
        if (updateReceiver!=null)   {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        if (MapOverlay.compassDrawer !=null) MapOverlay.compassDrawer.stopRequested = true;

        // While agreePending is set, all cleanup below is skipped, including the process kill.
        if (agreePending) {
            logDebug("Skip onStop process for agree process");
            super.onStop();
            return;
        }

        // Delete too old files
        if (!SettingsStore.isMapViewOffline(this)) {
            byte[] buffer = ImageCache.buffer;
            int limitMb = SettingsStore.getCacheSizeLimit(this);
            if (limitMb != 0) {
                File[] cacheFiles = BookmarkStorage.listFilesSafe(getCacheDir(), null);
                // Allows about 45 KB per cached file, e.g. a 100 MB limit gives 102400 / 45 = 2275
                // files.
                int limitNum = (int) (limitMb * 1024 / 45.0F);
                int deleteNum = cacheFiles.length - limitNum;
                ImageCache.log("fileNum=" + cacheFiles.length + ", limitNum=" + limitNum);
                if (deleteNum > 0) {
                    // At most 100 files are removed per stop, so a large excess shrinks over
                    // several stops.
                    if (deleteNum > 100) deleteNum = 100;
                    ImageCache.log("delete " + deleteNum + " files");

                    // Oldest files first
                    TreeMap sorted = new TreeMap<>();
                    for (int i=0; i<cacheFiles.length; i++) {
                        File f = cacheFiles[i];
                        sorted.put(f.lastModified(), f.getPath());
                    }
                    Iterator it = sorted.entrySet().iterator();
                    int deleted = 0;
                    while (deleted < deleteNum && it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        new File((String) entry.getValue()).delete();
                        deleted++;
                        ImageCache.log("deleted (" + entry.getKey() + "):" + (String) entry.getValue());
                    }
                } else {
                    ImageCache.log("deleteForCacheSizeLimit: Delete not required");
                }
            }
        } else {
            logDebug("Skip: deleteForCacheSizeLimit");
        }

        // Purge old files in workout dir (older than now-24h)
        boolean enabled = BackupExportTask.enabled;
        File[] workoutFiles = BookmarkStorage.listFilesSafe(new File(SdCardManageAct.getDataDir(this, getCacheDir().getAbsolutePath(), true), "workout"), null);
        // 86400000 ms is 24 hours; only ".chizroid" files older than that are deleted.
        long limitTime = System.currentTimeMillis() - 86400000L;
        for (File f : workoutFiles) {
            if (f.isFile() && f.getName().endsWith(".chizroid") && f.lastModified() < limitTime) {
                boolean r = f.delete();
                BookmarkStorage.log("Delete:" + f.getAbsolutePath() + ":" + r);
            }
        }

        if (flagPending) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PK_AUTOTRACK_AUTOSTART", false)) {
                SettingsStore.setAtr(appContext, true);
            } else {
                SettingsStore.setAtr(appContext, false);
            }

            // If the overlay drew within the last 2000 ms, rescue is called before the process
            // ends.
            if (System.currentTimeMillis() - MapOverlay.lastDrawTime < 2000L) {
                logDebug("Resque");
                DispSettingAct.rescue(this, 53, true, true);
            }

            u0_2 saf = MapOverlay.safAccess;
            if (saf != null) {
                // The client is released once and its field cleared, so a second pass will not
                // release it again.
                ContentProviderClient client = (ContentProviderClient) saf.b;
                if (client != null) {
                    client.release();
                    saf.b = null;
                    if (debugMode) {
                        Log.d("**chiz SafUtil", "cpc released");
                    }
                }
                saf.c = null;
                saf.d = null;
                MapOverlay.safAccess = null;
            }
        }

        SharedPreferences.Editor editor;

        // commit() writes synchronously, so the flag is on disk before the process may be killed
        // further down; apply() could still be pending at that point.
        editor = getSharedPreferences("STRT", MODE_PRIVATE).edit();
        editor.putBoolean("PK_IHU", compassInitialized);
        editor.commit();

        MapViewCallback mapView = getCurrentMapView();
        if (mapView != null) mapView.refresh();

        // Purge downloaded map files which are not in the md5 list
        if (flagPending && !BatchDownloaderService.isRunning(this) && !ExternalImportService.isServiceRunning(this)) {
            File[] files = BookmarkStorage.listFilesSafe(GeoidAdjustTask.cacheFile(this, "0").getParentFile(), GeoidAdjustTask.fileFilter);
            if (debugMode) GpxUtil.logDebug("files=" + files.length);

            if (files.length>0) {
                // Obtain Md5 List
                File f = TrackIndex.getMd5ListFile(this);

                ArrayList md5list = new ArrayList<>();
                // Reads the md5 list under TrackIndex.lock so it is never read while half written.
                synchronized (TrackIndex.lock) {
                    String c = BookmarkStorage.readFileString(f);

                    String[] lns = c.split("\n");
                    for (int i=0; i<lns.length; i++) {
                        String[] sp = lns[i].split("\t");
                        // Only lines with more than 7 tab-separated fields count; field 7 is the
                        // file md5.
                        if (sp.length>7) md5list.add(sp[7]);  //7:fn md5
                    }
                }
                GpxUtil.logDebug("md5List=" + md5list.size());

                for (File file : files) {
                    String fn = file.getName();
                    // Drops a 6-character prefix and a 4-character suffix, e.g. "abcdefHASH.ext"
                    // becomes "HASH". Names shorter than 10 characters would throw here.
                    fn = fn.substring(6);
                    fn = fn.substring(0, fn.length() - 4);

                    if (debugMode) GpxUtil.logDebug("fn:" + fn);
                    // Downloaded files whose md5 is not listed are deleted.
                    if (!md5list.contains(fn)) {
                        boolean r = file.delete();
                        GpxUtil.logDebug("del:" + file.getAbsolutePath() + ":" + r);
                    }
                }
            }


            // Delete track cache, RouteLab.gpx ,remote.gpx etc.
            int flgs = GpxSaveTask.defaultFlags;
            final String sdPath = SdCardManageAct.getSdTrackPath(this);
            new File(sdPath, "RouteLab.gpx").delete();
            new File(sdPath, "remote.gpx").delete();
            new File(sdPath, "kmic.gpx").delete();
            BookmarkStorage.deleteRecursively(new File(sdPath, "zipimp"));

            File dirProc = new File(getCacheDir(), "proc");
            if (!dirProc.exists()) dirProc.mkdirs();
            BookmarkStorage.deleteRecursively(dirProc);

            BookmarkStorage.deleteRecursively(new File(getCacheDir(), "externalImportActTemp"));

            // delete send dir cache
            GlUtils.logDebug("delSendDir START");
            File sendDirTrack = GlUtils.getTrackCacheDir(this);
            if (sendDirTrack.exists()) {
                BookmarkStorage.deleteOldFiles(sendDirTrack, 1000, 0);
            }

            File sendDirPdf = new File(SdCardManageAct.getSdTrackPath(this), "pdfprint");
            if (sendDirPdf.exists()) {
                File subDir = new File(sendDirPdf, "trkpoint");
                if (subDir.exists()) {
                    BookmarkStorage.deleteOldFiles(subDir, 50, 0);
                }
                subDir = new File(sendDirPdf, "wpt");
                if (subDir.exists()) {
                    subDir.delete();
                }
            }
            GlUtils.logDebug("delSendDir END");

            AltitudeTileLoader.clearCacheDirs(this);

            // The process is killed here, so super.onStop() below is never reached on this path
            // and every cleanup step must come before this line.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        super.onStop();
    }

    public final ArrayList getItemList() {
        return itemList;
    }

    /**
     * Blocks the calling thread for up to 8 × 500 ms (about 4 s) while the map view is missing or
     * not ready. A NullPointerException from getCenter counts as not ready. After the last try it
     * throws IllegalStateException.
     */
    public final Waypoint getCurrentPoint() {
        for (int i=0;i<8;i++) {
            MapViewCallback mapView = getCurrentMapView();
            if (mapView !=null) {
                try {
                    double[] center = mapView.getCenter();
                    return new Waypoint("", center[0], center[1]);
                } catch (NullPointerException e) {
                    if (MainAct.debugMode) e.printStackTrace();
                }
            }
            logDebug("retry="+i);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
        throw new IllegalStateException("MapView is null:"+mapType);
    }


    // MapView methods //////////////////////////////////////

    public final MapViewCallback getCurrentMapView() {
        switch(mapType) {
            case 0: return cyberJpMapView;
            case 2:
            case 3:
                return googleMapView;
            case 4: return yahooMapView;
            case 7: return externalMapView;
            case 8:
            case 9:
            case 10:
                return tileMapView;
        }
        return null;
    }

    /**
     * Assumes getCurrentMapView() is non-null; an unlisted mapType throws a NullPointerException
     * here.
     */
    public final int getMapX() {
        return getCurrentMapView().getSelectedIds()[0];
    }

    public final int getMapY() {
        int[] ids = getCurrentMapView().getSelectedIds();
        // CyberJapan and tile map types keep the Y value in ids[0]; other types keep it in ids[1].
        if (mapType==0 || mapType==8 || mapType==9 || mapType==10) return ids[0];
        return ids[1];
    }

    public final void hideProgress() {
        // Assumes infoText is set whenever progressBar is set.
        if (progressBar!=null) {
            progressBar.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.GONE);
            infoText.setText("");
        }
    }

    /**
     * Returns false if either the menu icon button or the progress bar is visible.
     */
    public final boolean isProgressHidden() {
        boolean b = true;
        if (menuIconButton!=null && menuIconButton.getVisibility()==View.VISIBLE) b = false;
        else if (progressBar!=null && progressBar.getVisibility()==View.VISIBLE) b = false;
        return b;
    }

    /**
     * Entries whose cache file cannot be read are skipped. All intents go to the UI thread in one
     * DeferredTask, and only if at least one entry remains.
     */
    public final void autoLoadTracks(Parcelable[] autoLoadList) {
        ArrayList trackIntents = new ArrayList<>();
        BookmarkAction action = new BookmarkAction(this);
        for(int idx=0;idx<autoLoadList.length;idx++) {
            Storage.AutoLoadTrackInfo info = (Storage.AutoLoadTrackInfo) autoLoadList[idx];
            String trackId = info.trackId;
            String markerId = info.title;
            int color = info.color;
            File f = GeoidAdjustTask.cacheFile(this, trackId);
            if (!f.canRead()) continue;
            logDebug("Autoload");
            TrackRecord tr = action.get(trackId);

            trackIntents.add(GpxUtil.createBookmarkIntent(this, f, trackId, markerId, color, tr.extraA, tr.extraB));
        }
        if (!trackIntents.isEmpty()) {
            runOnUiThread(new DeferredTask(this, trackIntents, null, true));
        }
    }

    public final void refreshSettings() {
        AppUtil.refreshMainMenu(this);
        mapScale.baseSize = ScaleBar.computeBaseSize(this, MainAct.densityScale);

        // Update scale of text and icon
        float sc = DispSettingAct.getDisplayScale(this);
        // The scale never drops below 0.2. applyScale runs only when the value actually changes.
        sc = Math.max(sc, 0.2f);
        if (sc != CommonGraphics.displayScale) {
            CommonGraphics.displayScale = sc;
            CommonGraphics.applyScale(appContext);
        }

        if (DispSettingAct.seekTable == null) BookmarkEntry.reloadAll(this);

        // Re-arrange zoom icon position
        if (zoomControls !=null) {
            zoomControls.setVisibility(MapOverlay.showZoomBar ? View.VISIBLE : View.INVISIBLE);
            AppUtil.layoutZoomControls(mapType, MainAct.densityScale, zoomControls, findViewById(R.id.mainStackBottom),
                    (TextView) findViewById(R.id.txtCymap_copyright));
        }

        MapOverlay.applyMapState(this);

        // Reload text size factor of TrackChart
        if (layerStack != null) {
            float ts = layerStack.textScale;
            layerStack.loadSettings(this);
            // When the chart text scale changes, every layer whose timeMark is not "-" is set to
            // "L".
            if (layerStack.textScale != ts) {
                if (currentLayers != null) {
                    for(int layerIdx=0;layerIdx<currentLayers.length;layerIdx++) {
                        if ("-".equals(currentLayers[layerIdx].timeMark)==false) currentLayers[layerIdx].timeMark = "L";
                    }
                }
            }
        }

        updateTextSizes();

        CommonGraphics.clearPhoto(this);

        View rMCT = findViewById(R.id.llMainCommonTop);
        if (rMCT !=null) {
            rMCT.setVisibility(DispSettingAct.isTopInfoVisible(this) ? View.VISIBLE : View.GONE);
        }

        //Status background color
        View statusBg = findViewById(R.id.vStatusBackground);
        // The colour is updated only while the status background is visible.
        if (statusBg !=null && statusBg.getVisibility()==View.VISIBLE) {
            statusBg.setBackgroundColor(MapOverlay.getStatusColor());
        }
    }
}
