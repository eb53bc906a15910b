/*
 * Builds one 256x256 tile image for an external image layer. It starts from the layer's no-image
 * bitmap, then draws every pending tile transform and then the selected tile at the given offset.
 * A tile is cached under cacheKey only when one is selected, and onDone is posted to the UI
 * handler only if the map has not been drawn in the last 500 ms.
 */
package app.geojson;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selrovio.chizroid.TileMapView;

public final class TileRenderTask implements Runnable {

    public final ExternalImageLayer layer;
    public final RenderTask onDone;

    public final int tileX, tileY, tileZoom, tileCount;
    public final int offsetX, offsetY;
    public final String cacheKey;


    public TileRenderTask(ExternalImageLayer lay, int x, int y, int z, int c, int ox, int oy, String key, RenderTask task) {

        layer = lay;
        tileX = x;
        tileY = y;
        tileZoom = z;
        tileCount = c;
        offsetX = ox;
        offsetY = oy;
        cacheKey = key;

        onDone = task;
    }


    @Override
    public final void run() {

        Bitmap dstmp = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
        Canvas dstcanvas = new Canvas(dstmp);

        // The no-image bitmap goes down first, so any area no tile covers keeps that background.
        dstcanvas.drawBitmap(layer.noImageBitmap, 0, 0, null);

        // Updating the visible area and walking pendingTiles both happen while holding that list's
        // monitor. Any other code that changes the list under the same lock cannot do so in the
        // middle of the walk.
        synchronized(layer.pendingTiles) {

            layer.updateVisibleArea(tileX, tileY, tileZoom, tileCount);

            if(!layer.pendingTiles.isEmpty()) {
                TileTransform tta;
                for(Object aPendingTiles : layer.pendingTiles) {
                    tta = (TileTransform)aPendingTiles;

                    ExternalImageLayer.drawTiles(layer, dstcanvas, tta, offsetX, offsetY);
                }
            }

            // Drawn after the pending tiles, so the selected tile ends up on top.
            if(layer.selectedTile != null) ExternalImageLayer.drawTiles(layer, dstcanvas, layer.selectedTile, offsetX, offsetY);

        }

        if(layer.selectedTile != null) layer.tileCache.put(cacheKey, dstmp);

        // For example, if lastDrawTime is 10,000 ms, finishing at 10,400 posts nothing and
        // finishing at 10,600 posts onDone.
        if(System.currentTimeMillis() > TileMapView.lastDrawTime + 500) {
            layer.uiHandler.post(onDone);
        }
    }
}
