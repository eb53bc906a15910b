/*
 * Downloads map tiles in the background for saved batch areas, which are picked by their
 * timestamps. A caller builds the start intent with createIntent. onHandleIntent then restores the
 * areas from saved data and holds a wake lock and a Wi‑Fi lock while it works. For each area it
 * fills four key maps with collectTiles and processes them with downloadArea. The progress
 * counters are instance fields shared by downloadArea and updateProgress, which copies them into
 * the area and saves it. The static stopRequested flag is read between tiles to end the work
 * early.
 */
package com.selrovio.chizroid;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.BatchLoadArea;
import app.ui.BatchLoader;
import app.ui.ImageLoader2;
import app.ui.SdkVersion;
import app.ui.TileImageLoader;
import app.ui.TileLoader;

public class BatchDownloaderService extends IntentService {

    /**
     * Volatile so a write from another thread is seen by the worker thread; onHandleIntent resets
     * it to false on entry, so a stop set before an intent is handled has no effect on that
     * intent.
     */
    public static volatile boolean stopRequested = false; // 中止フラグ。staticになっている

    /**
     * Extra keys written by createIntent and read back by getAreasFromIntent and onHandleIntent.
     */
    private static final String
            P_BATCHLOADAREA_TIMESTAMP = "ip3",
            P_CLICK_START = "ip1";

    public TileLoader areaDownloader;
    public Context context;
    public boolean debugLog;

    /**
     * Wall-clock milliseconds of the last progress update; downloadArea sets it to 0 so its first
     * updateProgress call is never throttled.
     */
    public long lastProgressTime;

    public ImageLoader2 tileCache;
    public boolean forceRedownload;

    /**
     * Reset per area; done + fail + skip is compared with totalTiles to tell a finished area from
     * an interrupted one.
     */
    public int totalTiles, skipCount, doneCount, failCount;
    /**
     * Five key groups indexed by arrayType in downloadArea: type, size, an always-empty
     * placeholder, color (fetched over the network) and style.
     */
    public ArrayList mapGroups;

    public BatchDownloaderService() {
        super("BatchDownloaderService");
    }

    public final void log(String s) {
        if (debugLog) {
            Log.d("**chiz BatchDownloaderS", s);
        }
    }

    /* --------
     Intent生成
     -------- */
    public static Intent createIntent(Context c, List<BatchLoadArea> areas, boolean forceRedownload) {
        // Only area timestamps travel in the intent, joined by commas, e.g. areas with timestamps
        // 100 and 205 give "100,205"; an empty list gives an empty string.
        Intent i = new Intent(c, BatchDownloaderService.class);

        StringBuilder sb = new StringBuilder();
        for (BatchLoadArea ba : areas) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(ba.timestamp);
        }
        i.putExtra(P_BATCHLOADAREA_TIMESTAMP, sb.toString());
        i.putExtra(P_CLICK_START, forceRedownload);

        return i;
    }

    // timestampを元にareasを復元
    public static ArrayList getAreasFromIntent(Context c, Intent intent) {
        // The result follows the order of the saved list, not the intent order; the break adds
        // each saved area at most once even if a timestamp repeats, and entries that are not
        // numbers are ignored.
        ArrayList<BatchLoadArea> areas = new ArrayList();

        String sLAts = intent.getStringExtra(P_BATCHLOADAREA_TIMESTAMP);
        String[] saLAts = TextUtils.split(sLAts, ",");

        ArrayList<BatchLoadArea> alEx = BatchLoader.loadAreas(c);
        for (BatchLoadArea b : alEx) {
            for (String sLAt : saLAts) {
                try {
                    if (b.timestamp == Long.parseLong(sLAt)) {
                        areas.add(b);
                        break;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        return areas;
    }

    public static boolean isRunning(Context c) {
        String serviceName = BatchDownloaderService.class.getName();

        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service for one whose class name equals this class.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo rs : list) {
            if (serviceName.equals(rs.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /* --------
      メイン部
     -------- */
    @Override
    public final void onHandleIntent(Intent intent) {

        context = getApplicationContext();
        debugLog = AppUtil.isDebuggable(context);

        MainAct.appContext = context;
        MainAct.debugMode = AppUtil.isDebuggable(context);

        log("onHandleIntent");

        // Clears any earlier stop request so this run can proceed.
        stopRequested = false;

        // Uses notification id 101, the same id later progress and "stopped"/"finished" notices
        // use, so they replace this one.
        AppUtil.showNotification(context, android.R.drawable.stat_sys_download,
                context.getString(R.string.bl_prog_dt) + ":",
                context.getString(R.string.max_external5),
                101, this);

        WifiManager.WifiLock wifiLock = null;
        PowerManager.WakeLock wl = null;

        // Locks are created inside the try so the finally block releases whichever of them was
        // actually acquired.
        try {
            PowerManager powMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = powMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeBatchDownloaderService");
            wl.acquire();
            log("wakeLock acquired");

            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "WiFiBatchDownloaderService");
            wifiLock.acquire();
            log("wifiLock acquired");

            // The extra stored under the click-start key carries the force-redownload choice made
            // in createIntent.
            forceRedownload = intent.getBooleanExtra(P_CLICK_START, false);

            ArrayList<BatchLoadArea> areas = getAreasFromIntent(context, intent);
            AppUtil.checkVbdi4App(context);

            log("BatchDownloader started.");

            // 再利用のためここで生成
            HashMap keyMapType = new HashMap();
            HashMap keyMapSize = new HashMap();
            HashMap keyMapColor = new HashMap();
            HashMap keyMapStyle = new HashMap();

            for (BatchLoadArea area : areas) {
                log("start area:" + area.name);

                // init
                keyMapType.clear();
                keyMapSize.clear();
                keyMapColor.clear();
                keyMapStyle.clear();

                collectTiles(area, keyMapType, keyMapSize, keyMapColor, keyMapStyle);

                boolean fin = downloadArea(area, keyMapType, keyMapSize, keyMapColor, keyMapStyle);
                log(" ->end. fin=:" + fin);
                // An area that did not finish (stop requested or network loading disabled) ends
                // the whole run; later areas are not processed.
                if (!fin) {
                    break;
                }
            }
            log("BatchDownloader stopped.");

            AppUtil.checkVbdi4App(context); // もう一度

        } finally {
            if (wifiLock != null) {
                try {
                    wifiLock.release();
                    log("wifiLock released");
                } catch (Exception e) {
                    log("wifiLock release failed");
                }
            }

            // Releases the wake lock and, on Lollipop and later, leaves the foreground state and
            // removes its notification.
            powerUnlock(wl);
        }
    }

    private void powerUnlock(PowerManager.WakeLock wakeLock) {
        if (wakeLock != null) {
            try {
                wakeLock.release();
                log("wakeLock released");
            } catch (Exception e) {
                log("wakeLock release failed");
            }
        }
        if (SdkVersion.isLollipop) {
            stopForeground(true);
        }
    }

    /* --------
        領域の一括読み込み
       -------- */
    public final boolean downloadArea(BatchLoadArea area, HashMap keyMapType, HashMap keyMapSize,
                                      HashMap keyMapColor, HashMap keyMapStyle) {
        int arrayType = 0;
        // Group order matters: index 2 is an empty placeholder skipped by the loop, and index 3
        // (color keys) is the only group loaded through TileLoader.
        mapGroups = new ArrayList();
        mapGroups.add(keyMapType);
        mapGroups.add(keyMapSize);
        mapGroups.add(new HashMap()); // 空のグループ (読み込まない)
        mapGroups.add(keyMapColor);
        mapGroups.add(keyMapStyle);

        // The total counts only the four real maps, since the placeholder is empty.
        skipCount = doneCount = failCount = 0;
        totalTiles = 0;
        for (List<String> keys : (Collection<List>) keyMapType.values()) {
            totalTiles += keys.size();
        }
        for (List<String> keys : (Collection<List>) keyMapSize.values()) {
            totalTiles += keys.size();
        }
        for (List<String> keys : (Collection<List>) keyMapColor.values()) {
            totalTiles += keys.size();
        }
        for (List<String> keys : (Collection<List>) keyMapStyle.values()) {
            totalTiles += keys.size();
        }
        log("tn=" + totalTiles);

        // Returning here also keeps updateProgress from dividing by a zero total; no notification
        // is shown and no progress is saved for such an area.
        if (totalTiles == 0) {
            return true; // and finish
        }

        areaDownloader = new TileLoader(context);

        lastProgressTime = 0;

        updateProgress(area, false);

        // このインスタンスはタイルの直接取得にだけ使う
        tileCache = new ImageLoader2(0, null, 0);
        tileCache.tileQueue.setStop();
        tileCache.tileQueue = null;

        int[] keyParts = new int[4];

        // Set once TileLoader throws IllegalAccessException; remaining network tiles are then
        // passed over uncounted, and the area ends with notification 106.
        boolean failedEver = false;

        // One epoch date is passed for every cache lookup and fetch.
        Date keyDateDmy = new Date(0); // 全マップ共通

        breakloop:
        for (arrayType = 0; arrayType < mapGroups.size(); arrayType++) {
            Map<Object, List<String>> keyMap = (Map<Object, List<String>>) mapGroups.get(arrayType);

            boolean browserDL = (arrayType == 2);
            boolean getFromInternet = (arrayType == 3);

            if (!browserDL) {
                for (Map.Entry<Object, List<String>> entry : keyMap.entrySet()) {
                    List<String> keyA = entry.getValue();

                    for (String key : keyA) {

                        // Checked before and after each tile so a stop takes effect within one
                        // tile.
                        if (stopRequested) {
                            break breakloop;
                        }

                        boolean sleepPara;
                        if (getFromInternet) {
                            if (!failedEver) {
                                try {
                                    areaDownloader.loadTile(key, forceRedownload);
                                    skipCount += areaDownloader.skipped;
                                    doneCount += areaDownloader.loaded;
                                    failCount += areaDownloader.failed;
                                    // TileLoader reports per-call skipped/loaded/failed counts,
                                    // and rendered decides whether to pause afterwards.
                                    sleepPara = areaDownloader.rendered;
                                } catch (IllegalAccessException e) {
                                    failedEver = true;
                                    sleepPara = false;
                                }
                            } else {
                                sleepPara = false;
                            }

                        } else {
                            ImageLoader2.parseKey(key, keyParts);
                            int mapType = keyParts[0], x = keyParts[1], y = keyParts[2], zoom = keyParts[3];

                            // Cache path for groups 0, 1 and 4: a tile is built when absent from
                            // the cache or when redownload is forced; otherwise it counts as
                            // skipped.
                            if (ImageLoader2.getCachedMapImage(mapType, x, y, zoom, keyDateDmy) == null || forceRedownload) {
                                //キャッシュを生成
                                if (tileCache.getMapImage(mapType, x, y, zoom, keyDateDmy) != null) {
                                    doneCount++;
                                } else {
                                    failCount++;
                                }
                                sleepPara = true;
                            } else {
                                skipCount++;
                                sleepPara = false;
                            }
                        }

                        updateProgress(area, false);

                        if (stopRequested) {
                            break breakloop;
                        }

                        // The 1.5 second pause follows only network tiles whose loader reported
                        // rendered, spacing out requests.
                        if (sleepPara && getFromInternet) {
                            // ネット取得の間隔を空ける
                            SystemClock.sleep(1500);
                        }

                    } // end keyA

                } // end keyMap
            } // !browserDL
        } // end for

        // Forced update so the saved area holds the final counts regardless of throttling.
        updateProgress(area, true);

        boolean fin;
        String sTitle, sText;
        int noti;
        if (failedEver) {
            int resSt = R.string.msxml_2g;
            fin = false;
            sTitle = context.getString(resSt);
            sText = context.getString(R.string.mbu_apidisabled_dm);
            noti = 106;
        } else {
            // Fewer completed tiles than the total means the loop was stopped, e.g. total 50 with
            // done 40, fail 2, skip 3 gives 45 < 50, so the area is reported as stopped and fin is
            // false.
            if (totalTiles > doneCount + failCount + skipCount) {
                log("Break batchDownloader");
                fin = false;
                sTitle = context.getString(R.string.bl_t_stopped);
                sText = context.getString(R.string.app_name);
                noti = 101;
            } else {
                fin = true;
                sTitle = context.getString(R.string.bl_t_finished);
                sText = context.getString(R.string.app_name);
                noti = 101;
            }
        }

        AppUtil.showNotification(context, android.R.drawable.stat_sys_download_done,
                sTitle, sText, noti, null);

        return fin;
    }

    public final void updateProgress(BatchLoadArea area, boolean noThrottle) {
        long time = System.currentTimeMillis();
        // Throttles to one update per 3000 ms unless noThrottle, e.g. last update at 10000: a call
        // at 12500 returns early, one at 13000 proceeds.
        if (time < lastProgressTime + 3000 && !noThrottle) {
            return;
        }
        lastProgressTime = time;
        int completedTiles = doneCount + failCount + skipCount;

        // Integer percent truncates, e.g. 17 of 40 tiles gives 1700 / 40 = 42.
        int pct0 = (100 * completedTiles / totalTiles);
        String msg0 = context.getString(R.string.bl_prog_dm) + pct0 + "% " +
                context.getString(R.string.bl_prog_dm2,
                        completedTiles, totalTiles);
        log(msg0);

        AppUtil.showNotification(context, android.R.drawable.stat_sys_download,
                context.getString(R.string.bl_prog_dt) + ":" + area.name,
                msg0,
                101, null);

        // The area's code fields hold the progress: typeCode the total, sizeCode done, colorCode
        // failed, styleCode skipped.
        area.typeCode = totalTiles;
        area.sizeCode = doneCount;
        area.colorCode = failCount;
        area.styleCode = skipCount;

        // The area is marked visible only once every tile is counted as done, failed or skipped.
        boolean complete = completedTiles >= totalTiles;
        area.visible = complete;

        // 進捗を保存
        BatchLoader.saveArea(context, area, false);
    }

    /**
     * エリアの地図種別ごとのタイルキーを集める
     */
    public static void collectTiles(BatchLoadArea baL,
                                    final HashMap keyMapType,
                                    final HashMap keyMapSize,
                                    final HashMap keyMapColor,
                                    final HashMap keyMapStyle
    ) {
        int bl, bt, br, bb;

        // Each group is built from the same bounds and xs/ys lists, differing only in its id list
        // and the numeric argument passed to buildAreaKeys.
        bl = baL.left;
        bt = baL.top;
        br = baL.right;
        bb = baL.bottom;
        ArrayList alxs = baL.xs;
        ArrayList alys = baL.ys;

        keyMapType.putAll(ImageLoader2.buildAreaKeys(baL.typeIds, bl, bt, br, bb, 1, alxs, alys));
        keyMapSize.putAll(ImageLoader2.buildAreaKeys(baL.sizeIds, bl, bt, br, bb, 2, alxs, alys));
        // TileImageLoader のクラス初期化を起こす (値は使わない)
        int[] table = TileImageLoader.ZOOM_LEVELS;
        // This group becomes index 3 in downloadArea, the one fetched over the network.
        keyMapColor.putAll(ImageLoader2.buildAreaKeys(baL.extraIdsA, bl, bt, br, bb, 2100000001, alxs, alys));
        keyMapStyle.putAll(ImageLoader2.buildAreaKeys(baL.extraIdsB, bl, bt, br, bb, 3, alxs, alys));
    }

}
