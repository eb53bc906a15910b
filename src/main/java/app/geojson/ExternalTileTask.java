/*
 * Draws one cell into a fresh bitmap, stores it in the layer's cache under key and posts onLoaded
 * to the layer's handler.
 */
package app.geojson;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Composes one 256-pixel cell of an external (scanned) map for the 3D map: the selected map,
 * then the others that cover the area, into the layer's tile cache, then runs onLoaded.
 */
public final class ExternalTileTask implements Runnable {
    public final ExternalImageLayer layer;
    public final int cellX;
    public final int cellY;
    public final String key;
    public final Runnable onLoaded;

    public ExternalTileTask(ExternalImageLayer layer, int cellX, int cellY, String key, Runnable onLoaded) {
        this.layer = layer;
        this.cellX = cellX;
        this.cellY = cellY;
        this.key = key;
        this.onLoaded = onLoaded;
    }

    @Override
    public final void run() {
        Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        // Areas that no map covers stay white. RGB_565 has no alpha, so nothing shows through.
        canvas.drawColor(Color.WHITE);
        // The pendingTiles lock is held for all drawing, including selectedTile, so the list can't
        // change mid-iteration under code that takes the same lock. Later draws paint over earlier
        // ones.
        synchronized (layer.pendingTiles) {
            if (layer.selectedTile != null) {
                ExternalImageLayer.drawTiles(layer, canvas, layer.selectedTile, cellX, cellY);
            }
            for (Object t : layer.pendingTiles) {
                ExternalImageLayer.drawTiles(layer, canvas, (TileTransform) t, cellX, cellY);
            }
        }
        synchronized (layer.tileCache) {
            layer.tileCache.put(key, bmp);
        }
        // onLoaded is posted only after the bitmap is in the cache, so it can find the bitmap
        // under key.
        layer.uiHandler.post(onLoaded);
    }
}
