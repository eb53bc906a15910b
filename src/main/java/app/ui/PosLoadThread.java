/*
 * The run proceeds in order. It derives a start date from mode and skips the run if its parameters
 * repeat the last query. It then fetches the visible track ids and compares them with a snapshot
 * of the cache. Groups for uncached tracks are fetched in batches of five and inserted, then stale
 * keys are deleted and onDone is called. Cache copies, inserts and removals happen inside
 * synchronized blocks on cache.lock. The loading flag is rechecked between steps, so an abort
 * takes effect before the next fetch.
 */
package app.ui;

import android.text.TextUtils;

import com.selrovio.chizroid.MainAct;

import denpa.TrackId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds the shared DenpaMapUtil for the current view in the background. Setting cache.loading stops
 * it at the next check, and the finally block always clears ready and loading.
 */
public final class PosLoadThread extends Thread {
    public final DenpaMapUtil cache;
    /**
     * 1 looks back 365 days, 2 looks back 730 days, and any other value uses a fixed early start
     * date.
     */
    public final int mode;
    public final List trackIds;
    public final boolean enabled;
    public final int zoomLevel;
    public final int tileX;
    public final int tileY;
    public final int tileZ;
    public final int tileSpan;
    public final MainAct mainAct;
    public final int limitA;
    public final int dispWs;
    public final MainActAction onDone;

    public PosLoadThread(DenpaMapUtil cache, int mode, List trackIds, boolean enabled, int zoomLevel, int tileX, int tileY, int tileZ, int tileSpan, MainAct act, int limitA, int dispWs, MainActAction onDone) {
        this.cache = cache;
        this.mode = mode;
        this.trackIds = trackIds;
        this.enabled = enabled;
        this.zoomLevel = zoomLevel;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileZ = tileZ;
        this.tileSpan = tileSpan;
        this.mainAct = act;
        this.limitA = limitA;
        this.dispWs = dispWs;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        try {
            DenpaMapUtil pc = this.cache;
            // A run started while an abort is pending returns at once; the finally block still
            // clears both flags.
            if (pc.loading) {
                return;
            }
            List<TrackId> newTrackIds = new ArrayList<>();
            int startDate;
            if (this.mode == 1) {
                // 31536000000 ms is 365 days. The day is formatted as yyyyMMdd and parsed to an
                // int before it goes to fetchPoints.
                startDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 31536000000L)));
            } else if (this.mode == 2) {
                startDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 63072000000L)));
            } else {
                // 20000000 reads as year 2000 with month and day zero, which is below every
                // yyyyMMdd value from 2000 onward.
                startDate = 20000000;
            }
            DenpaMapUtil.log("startDate:" + startDate);
            // The key joins every parameter that affects the fetch. It is stored before fetching,
            // so an identical request arriving meanwhile is skipped too.
            String dupQuery = TextUtils.join("", this.trackIds) + startDate + (this.enabled ? "1" : "0") + this.zoomLevel + this.tileX + this.tileY + this.tileZ + this.tileSpan;
            if (dupQuery.equals(this.cache.lastQuery)) {
                DenpaMapUtil.log("DUP skip");
                return;
            }
            this.cache.lastQuery = dupQuery;
            newTrackIds.addAll(DenpaMapUtil.fetchPoints(this.mainAct, this.trackIds, startDate, this.enabled, this.zoomLevel, this.tileX, this.tileY, this.tileZ, this.tileSpan));
            pc = this.cache;
            if (pc.loading) {
                return;
            }
            String curZoom = String.valueOf(this.zoomLevel);
            Set<Map.Entry> mapEntries = new HashSet<>();
            // Copying the entry set under the lock gives the loops below a fixed view without
            // holding the lock during their work.
            synchronized (pc.lock) {
                mapEntries.addAll(this.cache.cache.entrySet());
            }
            ArrayList<String> removeKeysMap = new ArrayList<>();
            List<String> loadTrackIds = new ArrayList<>();
            // drop cached entries of another zoom level or of tracks no longer listed
            for (Map.Entry en : mapEntries) {
                if (this.cache.loading) {
                    return;
                }
                String key = (String) en.getKey();
                // Keys have the form trackId, space, zoom level. An entry is dropped if its zoom
                // differs or its id is absent from the new list.
                String[] tmp = TextUtils.split(key, " ");
                String trackId = tmp[0];
                String zoomLevel = tmp[1];
                if (zoomLevel.equals(curZoom)) {
                    boolean z2 = false;
                    for (TrackId point : newTrackIds) {
                        if (point.id.equals(trackId)) {
                            z2 = true;
                            break;
                        }
                    }
                    if (!z2) {
                        removeKeysMap.add(key);
                    }
                } else {
                    removeKeysMap.add(key);
                }
            }
            // collect tracks that are not cached yet for the current zoom level
            for (TrackId point2 : newTrackIds) {
                if (this.cache.loading) {
                    return;
                }
                boolean cached = false;
                for (Map.Entry en2 : mapEntries) {
                    String[] tmp2 = TextUtils.split((String) en2.getKey(), " ");
                    String trackId2 = tmp2[0];
                    String zoomLevel2 = tmp2[1];
                    if (point2.id.equals(trackId2) && curZoom.equals(zoomLevel2)) {
                        cached = true;
                    }
                }
                // Only tracks with no entry at the current zoom are fetched. For example, ids A
                // and B with A already cached at this zoom leave just B.
                if (!cached) {
                    loadTrackIds.add(point2.id);
                }
            }
            DenpaMapUtil.log("removeKeys:" + removeKeysMap.size());
            DenpaMapUtil.log("loadTrackIds:" + loadTrackIds.size());
            ArrayList<String> tmpTrackIds = new ArrayList<>();
            for (String id : loadTrackIds) {
                if (this.cache.loading) {
                    return;
                }
                tmpTrackIds.add(id);
                // Groups are fetched five ids at a time. With 12 ids to load, this loop handles
                // two batches and the last 2 are fetched after it.
                if (tmpTrackIds.size() >= 5) {
                    HashMap tmpMap = DenpaMapUtil.fetchGroups(this.mainAct, tmpTrackIds, this.zoomLevel);
                    tmpTrackIds.clear();
                    DenpaMapUtil.removeOverlapping(tmpMap, this.limitA, this.dispWs, this.tileX, this.tileZ, this.tileY, this.tileSpan, this.cache.cache, removeKeysMap);
                    pc = this.cache;
                    synchronized (pc.lock) {
                        for (Map.Entry en22 : (Set<Map.Entry>) tmpMap.entrySet()) {
                            pc.cache.put((String) en22.getKey(), (List) en22.getValue());
                        }
                    }
                }
            }
            if (this.cache.loading) {
                return;
            }
            if (tmpTrackIds.size() > 0) {
                HashMap groups = DenpaMapUtil.fetchGroups(this.mainAct, tmpTrackIds, this.zoomLevel);
                tmpTrackIds.clear();
                DenpaMapUtil.removeOverlapping(groups, this.limitA, this.dispWs, this.tileX, this.tileZ, this.tileY, this.tileSpan, this.cache.cache, removeKeysMap);
                pc = this.cache;
                synchronized (pc.lock) {
                    for (Map.Entry en222 : (Set<Map.Entry>) groups.entrySet()) {
                        pc.cache.put((String) en222.getKey(), (List) en222.getValue());
                    }
                }
            }
            // Stale keys are removed only after all new groups are inserted, so the old entries
            // remain until replacements exist.
            synchronized (this.cache.lock) {
                for (String removeKey : removeKeysMap) {
                    this.cache.cache.remove(removeKey);
                }
                if (DenpaMapUtil.debugEnabled) {
                    DenpaMapUtil.log("dmPosMap:" + this.cache.cache.size());
                }
            }
            this.onDone.run();
        } catch (Exception e) {
            // Exceptions are dropped unless debugging is on; then they are printed and rethrown as
            // a RuntimeException.
            if (DenpaMapUtil.debugEnabled) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        } finally {
            DenpaMapUtil pc2 = this.cache;
            // ready is cleared on every exit. A pending abort is consumed by resetting loading, so
            // the next thread can run.
            pc2.ready = false;
            if (pc2.loading) {
                DenpaMapUtil.log("breakRequest");
                pc2.loading = false;
            }
        }
    }
}
