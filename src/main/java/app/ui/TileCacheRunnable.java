/*
 * Loads one map tile for a loader thread, puts it in that loader's in-memory cache, then posts the
 * loader's UI task to its handler. Kind 0 serves an ImageLoader2: it tries the stored tile, falls
 * back to getMapImage, and records the bitmap and its time under key. Any other kind serves a
 * YahooImageLoader, reads stored tiles only, and caches a copy of the no-cache placeholder on a
 * miss. Work for a zoom the view no longer uses is dropped.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.YahooMapView;

import java.util.Date;

public final class TileCacheRunnable implements Runnable {
    public final int zoom;
    public final int layer;
    public final int tileX;
    public final int tileY;
    public final String key;
    /**
     * The thread is cast by kind: kind 0 needs an ImageLoader2 and any other kind a
     * YahooImageLoader, otherwise run throws ClassCastException.
     */
    public final Thread owner;
    public final int kind;

    public TileCacheRunnable(Thread thread, int zoom, int layer, int tx, int ty, String keyStr, int kind) {
        this.kind = kind;
        this.owner = thread;
        this.zoom = zoom;
        this.layer = layer;
        this.tileX = tx;
        this.tileY = ty;
        this.key = keyStr;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                ImageLoader2 loader = (ImageLoader2) this.owner;
                // With a null imageCache there is nowhere to put the tile, so the task does
                // nothing.
                if (loader.imageCache != null) {
                    // Only zooms still in use go on: the loader's current zoom, CyberJpMapView's
                    // lower and upper zooms, or its overlay zoom for layers other than 1.
                    if (this.zoom == loader.currentZoom
                            || this.zoom == CyberJpMapView.lowerZoom
                            || this.zoom == CyberJpMapView.upperZoom
                            || (this.layer != 1 && this.zoom == CyberJpMapView.overlayZoom)) {
                        Bitmap bmp;
                        boolean fromNetwork = false;
                        // date starts at epoch 0 and is read back as the cache time after loading,
                        // so the entry's time stays 0 unless the load call updates it.
                        Date date = new Date(0);
                        Bitmap cached = ImageLoader2.getCachedMapImage(this.tileX, this.tileY, this.zoom, this.layer, date);
                        if (cached == null) {
                            bmp = loader.getMapImage(this.tileX, this.tileY, this.zoom, this.layer, date);
                            fromNetwork = true;
                        } else {
                            bmp = cached;
                        }
                        if (bmp != null) {
                            loader.imageCache.put(this.key, bmp);
                            loader.cacheTimes.put(this.key, Long.valueOf(date.getTime()));
                            // Only tiles fetched through getMapImage publish their key in label,
                            // written under loader.lock.
                            if (fromNetwork) {
                                synchronized (loader.lock) {
                                    loader.label = this.key;
                                }
                            }
                            // Both cache maps are filled before info is posted, so the posted task
                            // finds the bitmap and its time.
                            loader.uiHandler.post(loader.info);
                            ImageLoader2.logDebug("pri-cached2:" + this.tileX + "," + this.tileY + "," + this.zoom + "," + this.layer);
                        } else {
                            // A zoom-18 tile that could not be loaded, while not offline, is
                            // queued by URL in ignoredUrls, and no UI update is posted.
                            if (this.zoom == 18 && !SettingsStore.isMapViewOffline(MainAct.appContext)) {
                                synchronized (loader.ignoredUrls) {
                                    loader.ignoredUrls.add(ImageLoader2.buildTileUrl(this.tileX, this.tileY, this.zoom, this.layer));
                                }
                                return;
                            }
                        }
                    }
                }
                return;
            default:
                YahooImageLoader yLoader2 = (YahooImageLoader) this.owner;
                // As in kind 0, only the loader's zoomLevel and YahooMapView's two inset zooms are
                // served.
                if (yLoader2.bitmapCache != null
                        && (this.zoom == yLoader2.zoomLevel || this.zoom == YahooMapView.insetZoomNear || this.zoom == YahooMapView.insetZoomFar)) {
                    Date date = new Date(0);
                    String tileKey = YahooImageLoader.buildTileKey(this.layer, this.tileX, this.zoom, this.tileY);
                    // Only stored tiles are read here, with the result of isYahooCacheOnSd passed
                    // through; this kind has no network fallback.
                    Bitmap cached = ImageLoader2.decodeCachedBitmap(tileKey, this.layer, SettingsStore.isYahooCacheOnSd(MainAct.appContext), date, false);
                    if (cached != null) {
                        yLoader2.bitmapCache.put(this.key, cached);
                        yLoader2.bitmapTimes.put(this.key, Long.valueOf(date.getTime()));
                        yLoader2.uiHandler.post(yLoader2.pendingTask);
                        YahooImageLoader.log("pri-cached:" + this.layer + "," + this.tileX + "," + this.zoom + "," + this.tileY);
                    } else {
                        Bitmap placeholder = ui.MapState.getNoCacheBitmap(MainAct.appContext);
                        // On a miss the placeholder is drawn into a new RGB_565 bitmap of the same
                        // size, so each cache entry is its own bitmap rather than the shared
                        // placeholder; no time is recorded for it.
                        Bitmap newBmp = Bitmap.createBitmap(placeholder.getWidth(), placeholder.getHeight(), Bitmap.Config.RGB_565);
                        new Canvas(newBmp).drawBitmap(placeholder, 0.0f, 0.0f, null);
                        yLoader2.bitmapCache.put(this.key, newBmp);
                        yLoader2.uiHandler.post(yLoader2.pendingTask);
                    }
                }
                return;
        }
    }
}
