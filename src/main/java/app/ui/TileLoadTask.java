/*
 * Runs as a background job that renders one map tile into the loader's bitmap cache. If rendering
 * yields nothing, it records the tile's download URL in the loader's disabledUrls set instead. It
 * quits early unless its layer and zoom match a zoom level the loader or TileMapView currently
 * uses. It then picks renderers by layer type and either composes a mix tile or tries a primary
 * and then a secondary renderer. On success it stores the bitmap with its revision time and posts
 * the loader's idle task to its handler.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TileMapView;

import java.util.Date;

public final class TileLoadTask implements Runnable {

    public final int layer;
    public final int zoom;
    public final boolean allowNeighborZoom;
    public final boolean refreshMode;
    public final boolean cacheOnlyMode;
    public final int encodedTileX;
    public final String cacheKey;
    public final int tileX;
    public final int tileY;

    public final TileImageLoader loader;

    public TileLoadTask(TileImageLoader loader, int layer, int zoom, boolean allowNeighborZoom, boolean refreshMode, boolean cacheOnlyMode, int encodedTileX, String cacheKey, int tileX, int tileY) {
        this.loader = loader;
        this.layer = layer;
        this.zoom = zoom;
        this.allowNeighborZoom = allowNeighborZoom;
        this.refreshMode = refreshMode;
        this.cacheOnlyMode = cacheOnlyMode;
        this.encodedTileX = encodedTileX;
        this.cacheKey = cacheKey;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    @Override
    public final void run() {
        if (loader.bitmapCache == null) return; // no cache to load into

        // only tiles for zoom levels currently in use are loaded
        if (this.layer != -1 && (this.zoom == loader.currentZoom || (this.zoom == loader.minZoom || this.zoom == loader.maxZoom || this.zoom == loader.zoomCeiling || (this.allowNeighborZoom && this.zoom == loader.currentZoom + 1)))) {
        } else if ((this.layer == -1 || this.layer == 2100000000) && (this.zoom == TileMapView.highZoomLevel || this.zoom == TileMapView.lowZoomLevel)) {
        } else if ((this.layer == -1 || this.layer == -4) && this.zoom == loader.zoomFloor) {
        } else if (this.layer == -2 && this.zoom == 15) {
        } else return;

        // revision starts at epoch 0 and goes to every renderer; whatever time it then holds is
        // saved with the bitmap.
        Date revision = new Date(0L);
        BitmapRenderer2 r = null;
        BitmapRenderer2 rSub = null;
        final int mapId;
        // Vector mode with a positive layer uses BitmapRenderer variants 0 and 1. A custom id uses
        // the negated layer as map id with variants 2 and 3. Other layers get a SettingApplier
        // primary only outside refresh and cache-only modes, with variant 4 as fallback.
        if (loader.vectorMode && this.layer > 0) {
            mapId = this.layer;
            r = new BitmapRenderer(this, 0);
            rSub = new BitmapRenderer(this, 1);
        } else
        if (TileMapUtil.isCustomId(this.layer)) {
            mapId = -this.layer;
            r = new BitmapRenderer(this, 2);
            rSub = new BitmapRenderer(this, 3);
        } else {
            mapId = this.layer;
            if (!this.refreshMode && !this.cacheOnlyMode) r = new SettingApplier(21);

            rSub = new BitmapRenderer(this, 4);
        }

        final int[] params = new int[10];
        // parseParams fills params from the cache key; a value of 10 in slot 4 selects the
        // single-tile path.
        TileImageLoader.parseParams(this.cacheKey, params);
        Bitmap bitmap;
        if (params[4] != 10) {
            // mix tile
            bitmap = loader.composeTile(params, mapId, revision, false, r, rSub);
        } else {
            // single tile
            bitmap = null;
            if (r != null) bitmap = r.renderBitmap(this.tileX, this.tileY, this.zoom, mapId, revision, 1.0F);
            // The secondary renderer runs when there is no primary or the primary returned null.
            if (bitmap == null) bitmap = rSub.renderBitmap(this.tileX, this.tileY, this.zoom, mapId, revision, 1.0F);
        }

        if (bitmap != null) {
            loader.bitmapCache.put(this.cacheKey, bitmap);
            // Times are keyed by tile x, y, zoom and mapId rather than the raw layer, so custom
            // layers are stored under their positive id.
            loader.cacheTimes.put(TileImageLoader.joinKey(this.tileX, this.tileY, this.zoom, mapId), revision.getTime());

            // The idle task is posted to the loader's handler, so it runs on that handler's thread
            // rather than this one.
            loader.handler.post(loader.idleTask);
            TileImageLoader.logDebug("pri-cached2:" + this.tileX + "," + this.tileY + "," + this.zoom + "," + this.layer);
        } else {
            String urlString = null;
            if (loader.vectorMode && this.layer > 0) {
                urlString = "https://cyberjapandata.gsi.go.jp/xyz/experimental_fgd/{z}/{x}/{y}.geojson".replace("{x}", String.valueOf(this.tileX)).replace("{y}", String.valueOf(this.tileY)).replace("{z}", String.valueOf(this.zoom));
            } else if (TileMapUtil.isCustomId(this.layer)) {
                urlString = ImageLoader2.buildTileUrl(this.tileX, this.tileY, this.zoom, -this.layer);
            } else {
                TileImageLoader p = loader;
                urlString = TileImageLoader.buildUrl(p.sourceCache, this.tileX, this.tileY, this.zoom, this.layer);
            }
            // Nothing is recorded in offline mode or when no URL could be built; the set is locked
            // while adding.
            if (urlString != null && !SettingsStore.isMapViewOffline(MainAct.appContext)) {
                synchronized (loader.disabledUrls) {
                    loader.disabledUrls.add(urlString);
                }
            }
        }
    }
}
