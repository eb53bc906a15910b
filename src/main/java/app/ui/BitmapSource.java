package app.ui;

import android.graphics.Bitmap;

import torvetro.TorvetroItem;

/**
 * Supplies bitmaps for TorvetroItem entries and releases them again.
 */
public interface BitmapSource {

   Bitmap getBitmapFor(TorvetroItem item);

   Bitmap getBitmap();

   void recycle(TorvetroItem item);
}
