/*
 * Runs on a worker thread over a batch of areas taken from a DialogClickHandler3, whose second
 * value is the MainAct and whose third is the list of BatchLoadArea entries. For each area it
 * updates the progress dialog, can delete the area's cached map tiles and reset its display
 * fields, and then saves the area. The loop stops early once the dialog is dismissed. In every
 * case, including an exception, a DispatchTask2 of kind 5 is posted back to the UI thread.
 */
package app.ui;

import com.selrovio.chizroid.BatchDownloaderService;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BatchDeleteThread extends Thread {
    public final DialogClickHandler3 batch;
    /**
     * Progress dialog that is checked for dismissal before each area and that shows the per-area
     * progress text.
     */
    public final DetachSafeProgressDialog token;
    /**
     * When true, the cached tiles of each area are deleted and the area is marked hidden, with its
     * size and style codes cleared.
     */
    public final boolean withMaps;
    /**
     * When true, the area is saved with true and its selection is updated; when false, it is only
     * saved with false.
     */
    public final boolean reloadAfter;

    public BatchDeleteThread(DialogClickHandler3 batch, DetachSafeProgressDialog dialog, boolean withMaps, boolean reloadAfter) {
        this.batch = batch;
        this.token = dialog;
        this.withMaps = withMaps;
        this.reloadAfter = reloadAfter;
    }

    @Override
    public final void run() {
        DetachSafeProgressDialog dialog = token;
        DialogClickHandler3 batch = this.batch;
        MainAct act = (MainAct) batch.second;
        List pairs = (List) batch.third;
        try {
            // Four maps that collectTiles fills for each area; they are created once and cleared
            // before each use instead of being reallocated.
            HashMap[] tilePools = new HashMap[4];
            int i = 0;
            for (HashMap[] pool = tilePools; i < 4; ++i) {
                pool[i] = new HashMap<String, List>();
            }
            // Reused buffer that parseKey fills with id, zoom, map type and style for one tile key
            // at a time.
            int[] areaBuffer = new int[4];
            for (int i1 = 0; i1 < pairs.size(); ++i1) {
                BatchLoadArea trackPair = (BatchLoadArea) pairs.get(i1);
                // Checked before each area, so an area already started finishes but no new one
                // begins after dismissal; the finally block still runs.
                if (BookmarkStorage.isDialogDismissed(dialog)) return;
                // The index is shown 1-based, so the third of ten areas passes 3 and 10.
                BookmarkStorage.setProgressMessage(act, dialog, act.getString(R.string.ba_batchedit_delete_d2, i1 + 1, pairs.size()));
                if (withMaps) {
                    List sourceList = new ArrayList();
                    int i2 = 0;
                    for (HashMap[] hashMaps = tilePools; i2 < 4; ++i2) {
                        HashMap<String, List> source = hashMaps[i2];
                        source.clear();
                    }
                    BatchDownloaderService.collectTiles(trackPair, tilePools[0], tilePools[1], tilePools[2], tilePools[3]);
                    sourceList.add(tilePools[0]);
                    sourceList.add(tilePools[1]);
                    // Index 2 of sourceList is an empty placeholder; the four pools sit at indices
                    // 0, 1, 3 and 4, so pool 2 ends up at index 3 and pool 3 at index 4.
                    sourceList.add(new HashMap());
                    sourceList.add(tilePools[2]);
                    sourceList.add(tilePools[3]);
                    for (int i3 = 0; i3 < sourceList.size(); ++i3) {
                        Iterator iterator = ((HashMap) sourceList.get(i3)).entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            List list = (List) entry.getValue();
                            Iterator iter = list.iterator();
                            while (iter.hasNext()) {
                                String tileKey = (String) iter.next();
                                // Keys under index 2 are skipped; that map is created empty, so it
                                // yields none anyway.
                                if (i3 == 2) continue;
                                ImageLoader2.parseKey(tileKey, areaBuffer);
                                int id = areaBuffer[0];
                                int zoom = areaBuffer[1];
                                int mapType = areaBuffer[2];
                                int style = areaBuffer[3];
                                // Index 3, which holds pool 2, builds its name with
                                // TileImageLoader and deletes with the fixed flags true and false;
                                // the other indices use the SD-card setting for both flags.
                                if (i3 == 3) {
                                    String cacheName = TileImageLoader.buildCacheName(id, zoom, mapType, style);
                                    ImageCache.deleteCache(act, cacheName, id, true, false);
                                    continue;
                                }
                                // Read for each key, so a change to this setting during the run
                                // takes effect from the next tile.
                                boolean onSd = SettingsStore.isCyberJpCacheOnSd(act);
                                String cacheName = ImageLoader2.makeCacheKey(onSd, id, zoom, mapType, style);
                                ImageCache.deleteCache(act, cacheName, id, onSd, onSd);
                            }
                        }
                    }
                    // Reached only in the withMaps branch, after the area's tiles have been
                    // deleted.
                    trackPair.visible = false;
                    trackPair.sizeCode = 0;
                    trackPair.styleCode = 0;
                }
                if (reloadAfter) {
                    BatchLoader.saveArea(act, trackPair, true);
                    BatchLoader.updateSelected(act, trackPair, true);
                    continue;
                }
                BatchLoader.saveArea(act, trackPair, false);
            }
        } finally {
            // Posted in finally, so the UI side learns the thread has ended whether it finished,
            // returned on dismissal or threw.
            act.runOnUiThread(new DispatchTask2(5, this));
        }

    }
}
