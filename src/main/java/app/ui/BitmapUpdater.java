/*
 * Installs a finished bitmap into the ImageViewView reached through the owner's ImageZoomRunnable
 * payload. It swaps the bitmap in, derives the zoom fields from scale, frees the old bitmap and
 * moves the image by zero so the view re-applies its position.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.ImageViewView;

public final class BitmapUpdater implements Runnable {
    public final BackgroundWorker owner;
    public final Bitmap bitmap;
    public final float scale;

    public BitmapUpdater(BackgroundWorker owner, Bitmap bitmap, float scale) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.scale = scale;
    }

    @Override
    public final void run() {
        BackgroundWorker owner = this.owner;
        ImageViewView view = ((ImageZoomRunnable) owner.payload).view;
        // Nothing changes when the view has no activity or no bitmap was produced.
        if (view.activity != null && this.bitmap != null) {
            Bitmap oldBitmap = view.bitmap;
            view.bitmap = this.bitmap;
            // Zoom is kept in tenths and truncated, so a scale of 1.25 gives 12.
            view.zoomLevel = (int) (this.scale * 10.0f);
            view.imageSize = new Pair(this.bitmap.getWidth(), ((ImageZoomRunnable) owner.payload).view.bitmap.getHeight());
            ImageViewView.debugLog("csize:" + ((ImageZoomRunnable) owner.payload).view.imageSize.first + "," + ((ImageZoomRunnable) owner.payload).view.imageSize.second);
            ImageViewView imageviewview = ((ImageZoomRunnable) owner.payload).view;
            imageviewview.savedZoomLevel = imageviewview.zoomLevel;
            // The old bitmap is recycled only after the view has been pointed at the new one.
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
            ((ImageZoomRunnable) owner.payload).view.moveImageBy(0, 0);
        }
    }
}
