/*
 * Runs one map job for a TileRenderer, chosen by taskType: building or freeing polyline vertex
 * buffers (0), repainting (1, 2), releasing GL ids in batches (3), the screen-stable refresh (4),
 * and forced or normal visible-tile loading (5, 6). Any other value rebuilds track polylines and
 * GeoJSON markers. GL work is posted to the GlesMapView event queue rather than done here, and UI
 * work goes to the activity's UI thread. GL ids freed by updateFloatPolylines wait in
 * cachedIconKeys until flushGlDeletes releases them.
 */
package app.geojson;

import android.app.Activity;

import com.selrovio.chizroid.gles20.GlesMapView;

import java.util.ArrayList;
import java.util.Iterator;

import app.dispatch.MapCallback;
import app.dispatch.UiTask;
import app.ui.GeoUtil;
import app.ui.MapOverlay;
import app.ui.TileImageLoader;

public final class RenderTask implements Runnable {
    public final int taskType;
    public final TileRenderer owner;

    public RenderTask(final TileRenderer owner, final int taskType){
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void run(){
        switch(taskType){
            case 0: {
                updateFloatPolylines();
                return;
            }
            case 1: {
                owner.requestRepaint();
                return;
            }
            case 2: {
                // Type 2 repaints only once a tile image loader exists.
                if (owner.tileImageLoader == null) return;
                owner.requestRepaint();
                return;
            }
            case 3: {
                flushGlDeletes();
                return;
            }
            case 4: {
                if (owner.tileImageLoader == null) return;
                final Activity owner_mapAct = owner.mapAct;
                if (owner_mapAct == null || owner_mapAct.isFinishing()) return;
                long now = System.currentTimeMillis();
                final long lastPaint = MapOverlay.lastPaintTime;
                // Runs when the last paint is more than a second old and newer than the last
                // stable pass, so each pause after movement is handled once. It also runs whenever
                // tracking mode asks for it, and that flag is then cleared.
                if (
                    (now > lastPaint + 1000 && lastPaint > owner.lastStableTime) || MapOverlay.showTracking
                ) {

                    TileRenderer.logDebug("EX: calledScreenStable");
                    if (MapOverlay.showTracking) MapOverlay.showTracking = false;
                    // Recording the handled paint time keeps later type-4 runs from repeating this
                    // work until something is painted again.
                    owner.lastStableTime = MapOverlay.lastPaintTime;

                    ViewUpdateTask owner_textureCache = owner.textureCache;
                    if (owner_textureCache != null) owner_textureCache.run();

                    // While navigating, the load queues are left as they are.
                    if (!owner.isNavigating) {
                        //ロード済みをクリアして残ったものロード
                        TileImageLoader primary = owner.tileImageLoader;
                        if (primary != null) primary.clearQueue();
                        primary = owner.hillTileLoader;
                        if (primary != null) primary.clearQueue();
                        owner.requestRepaint();
                    }

                    owner.updateMarkers(true);

                    // Visible tiles of the external layer are requested again only when the first
                    // tile loader queue is empty and at least 2 seconds have passed since the last
                    // request.
                    if (owner.externalLayer != null && owner.tileSource.tileLoader.queues[0].size() == 0){
                        //■取れてないタイル再取得
                        long now2 = System.currentTimeMillis();
                        if (now2 > owner.tileSource.lastUpdateTime + 2000){
                            owner.tileSource.updateVisibleArea(owner.tileSource.areaLeft, owner.tileSource.areaTop, owner.tileSource.areaRight, owner.tileSource.areaBottom);
                            owner.tileSource.lastUpdateTime = System.currentTimeMillis();
                        }
                    }

                    owner.onRefreshTask.run();
                    TileRenderer.logDebug("force GC");
                    System.gc();
                }
                return;
            }

            case 5: {
                //強制ロード
                TileImageLoader primary = owner.tileImageLoader;
                if (primary != null) primary.clearQueue();
                primary = owner.hillTileLoader;
                if (primary != null) primary.clearQueue();
                owner.updateVisibleTiles(true);
                return;
            }

            case 6: {
                owner.updateVisibleTiles(false);
                return;
            }
            default: {
                try {
                    // New polylines are swapped in under TileRenderer.iconLock, the lock
                    // updateFloatPolylines holds while reading them; a null result keeps the
                    // previous polylines.
                    final PolylineLayer[] polys = GeoJsonDrawer.collectTrackLines(owner.zoomLevel);

                    if (polys != null) {
                        TileRenderer.logDebug("FloatPL converted:" + polys.length);
                        synchronized (TileRenderer.iconLock) {
                            owner.polylines = polys;
                        }
                    }

                    ArrayList popups = new ArrayList();
                    final TileMarker[] texMarkers = GeoJsonDrawer.buildGeoJsonItems(owner.zoomLevel, owner.density, owner.route.layers, popups);
                    // Markers go to the GL thread with their popups as UiTask code 22. With no
                    // markers but some polylines, MapCallback code 26 runs on the UI thread
                    // instead.
                    if (texMarkers != null && texMarkers.length != 0 && owner.viewHolder != null) {
                        ((GlesMapView) owner.viewHolder.view).queueEvent(new UiTask(this, texMarkers, popups, 22));
                    } else if (owner.polylines != null && owner.polylines.length > 0) {
                        owner.mapAct.runOnUiThread(new MapCallback(26, this));
                    }
                } catch (Exception e){
                    // Errors are rethrown only while TileRenderer.debugEnabled is set; otherwise
                    // this pass is dropped.
                    if (TileRenderer.debugEnabled) throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    //一度に削除するのは100個までで、2秒間隔をあける
    private void flushGlDeletes(){
        // lastFrameTime holds the earliest time of the next flush and is set 2 seconds ahead, so
        // calls in between return at once.
        if (System.currentTimeMillis() < owner.lastFrameTime) return;
        owner.lastFrameTime = System.currentTimeMillis() + 2000;

        synchronized(owner.cachedTileKeys){
            // Takes the oldest ids from the front. With 250 pending, 100 are copied, the first 100
            // are removed one at a time from index 0, and 150 remain for the next flush.
            int endIndex = Math.min(100, owner.cachedTileKeys.size());
            ArrayList idsMaybe = new ArrayList(owner.cachedTileKeys.subList(0, endIndex));
            for (Iterator ite = idsMaybe.iterator(); ite.hasNext();) {
                Integer i = (Integer) ite.next();
                owner.cachedTileKeys.remove(0);
            }
            int[] ids = GeoUtil.toIntArray(idsMaybe);
            String logStr = "glDeleteTextures:" + (ids.length) + ",remain=" + owner.cachedTileKeys.size();

            // Deletion runs on the GL thread as a GlDeleteTask, type 0 for this list and type 1
            // for cachedIconKeys; nothing is queued for an empty list.
            if (ids.length > 0) ((GlesMapView) owner.viewHolder.view).queueEvent(new GlDeleteTask(logStr, ids, 0));
        }

        synchronized(owner.cachedIconKeys){
            int endIndex = Math.min(100, owner.cachedIconKeys.size());
            ArrayList idsMaybe = new ArrayList(owner.cachedIconKeys.subList(0, endIndex));
            for (Iterator ite = idsMaybe.iterator(); ite.hasNext();) {
                Integer i = (Integer) ite.next();
                owner.cachedIconKeys.remove(0);
            }
            int[] ids = GeoUtil.toIntArray(idsMaybe);
            String logStr = "glDeleteBuffers:" + (ids.length) + ",remain=" + owner.cachedIconKeys.size();

            if (ids.length > 0) ((GlesMapView) owner.viewHolder.view).queueEvent(new GlDeleteTask(logStr, ids, 1));
        }
    }

    private void updateFloatPolylines(){
        // Set when at least one vertex buffer was built, so a repaint is requested only in that
        // case.
        boolean update_count = false;
        synchronized (TileRenderer.iconLock) {
            PolylineLayer[] arr = owner.polylines;
            for(PolylineLayer pl : arr){
                if (pl.bounds.overlaps(owner.clipLeft_t, owner.clipTop_t, owner.clipRight_t, owner.clipBottom_t)) {
                    // A buffer is built once, only for a polyline inside the clip area that has
                    // neither a vertex buffer nor a GL id.
                    if (pl.vertexBuffer == null && pl.bufferId == null) {

                        // Each vertex takes x, y and z, with x and y stored relative to
                        // owner.originX and owner.originY.
                        float[] verts = new float[pl.xs.length * 3]; //z値もある
                        for(int i = 0; i < pl.xs.length; i++){
                            // The skipped closing vertex repeats the previous vertex in its slot,
                            // because verts always has xs.length*3 entries.
                            if (pl.hasOutline && i > 0 && pl.xs.length - 1 == i && pl.xs[i] == pl.xs[i - 1] && pl.ys[i] == pl.ys[i - 1]) {
                                //閉じた線で直前と同じ終点は飛ばす
                                System.arraycopy(verts, (i - 1) * 3, verts, i * 3, 3);
                            } else {
                                verts[i * 3 + 0] = (float)pl.xs[i] - owner.originX;
                                verts[i * 3 + 1] = (float)pl.ys[i] - owner.originY;
                                verts[i * 3 + 2] = pl.zs[i];
                            }
                        }
                        pl.vertexBuffer = GlUtils.toFloatBuffer(verts);
                        update_count = true;
                    }
                } else { //画面範囲外になった場合
                    // Leaving the clip area hands the GL id to cachedIconKeys for flushGlDeletes
                    // and clears both fields, so the buffer is rebuilt if the polyline comes back
                    // into view.
                    if (pl.bufferId != null){
                        owner.cachedIconKeys.add(pl.bufferId);

                        pl.vertexBuffer = null;
                        pl.bufferId = null;
                        TileRenderer.logDebug("UNloaded FloatPL vertex");
                    }
                }
            }
        }

        if (update_count) owner.requestRepaint();
    }

}
