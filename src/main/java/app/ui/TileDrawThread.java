/*
 * Thread that draws one map tile bitmap onto a canvas at an offset, scaled by an integer factor.
 * It then stores the result bitmap in the view's tile cache under its key, clears the view's
 * isDrawingTile flag and posts the view's refresh runnable to its handler.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.selrovio.chizroid.CyberJpMapView;

public final class TileDrawThread extends Thread {
    public final CyberJpMapView view;
    public final Bitmap bitmap;
    public final int scale;
    public final Canvas canvas;
    public final int offsetX;
    public final int offsetY;
    public final Bitmap result;
    public final String key;

    public TileDrawThread(CyberJpMapView view, int scale, Canvas canvas, Bitmap bitmap, int offsetX, int offsetY, String key, Bitmap result) {
        this.view = view;
        this.scale = scale;
        this.canvas = canvas;
        this.bitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.key = key;
        this.result = result;
    }

    public final void run() {
        try {
            // Scale 1 draws directly. Otherwise the bitmap is scaled before it is translated, so
            // the offset is in unscaled canvas pixels. For example, scale 2 with offset (10, 20)
            // places source pixel (5, 5) at (20, 30).
            if (this.scale == 1) {
                this.canvas.drawBitmap(this.bitmap, (float) this.offsetX, (float) this.offsetY, this.view.paint);
            } else {
                Matrix matrix = new Matrix();
                matrix.postScale((float) this.scale, (float) this.scale);
                matrix.postTranslate((float) this.offsetX, (float) this.offsetY);
                this.canvas.drawBitmap(this.bitmap, matrix, this.view.paint);
            }
        } catch (OutOfMemoryError ex) {
            // Drawing is skipped; the tile is still published below.
        }
        // The flag is cleared and the refresh posted even after a failed draw, so the view never
        // waits on this tile.
        this.view.tileCache.put(this.key, this.result);
        this.view.isDrawingTile = false;
        this.view.handler.post(this.view.refreshRunnable);
    }
}
