/*
 * Lookups never load anything: getThumbnail and getBitmapFor only read the cache, and recycle is
 * what queues a UiTask on the loader thread. The blank bitmap stands in for rows whose thumbnail
 * is not cached yet.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import com.selrovio.chizroid.TorvetroListAct;

import java.io.File;
import java.util.Map;

import torvetro.TorvetroItem;

/**
 * Photo thumbnails of the record list: a memory cache by URL, filled by the queue thread from the
 * thumbnail files in thumbDir or the network (UiTask kind 20, by way of tempFile), which then
 * runs listener.
 */
public final class ThumbnailKeeper implements BitmapSource {
    public final TorvetroListAct activity;
    public final Handler handler;
    public final Runnable listener;
    public final Map cache;
    public final Bitmap blankBitmap;
    public final int thumbSize;
    public final int densityDpi;
    public final File tempFile;
    public LoaderThread thread;
    public File trackDir;
    public File thumbDir;

    public ThumbnailKeeper(TorvetroListAct a, Handler h, TorvetroListTask l) {
        this.activity = a;
        this.handler = h;
        this.listener = l;
        // ImageLoader2 builds the cache with 40 and false; how entries are evicted is up to that
        // class.
        this.cache = ImageLoader2.newLruCache(40, false);
        // 80 dp in pixels, truncated: density 2.0 gives 160 and density 1.5 gives 120.
        this.thumbSize = (int) (80 * AppUtil.getDisplayMetrics(a).density);
        this.densityDpi = AppUtil.getDisplayMetrics(a).densityDpi;
        // RGB_565 takes two bytes per pixel, so a 160-pixel square takes 51,200 bytes. This one
        // bitmap stays blank and every getBitmap call returns it.
        this.blankBitmap = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.RGB_565);
        // The name is fixed, so every load in this keeper goes through the same file.
        this.tempFile = new File(a.getCacheDir(), "yrthumb.tmp");
        this.thread = new LoaderThread(5);
    }

    public final Bitmap getThumbnail(String url) {
        return (Bitmap) this.cache.get(url);
    }

    @Override
    public final Bitmap getBitmapFor(TorvetroItem item) {
        // Returns null when the item has no thumbnail URL or its image is not cached yet.
        return item.thumbUrl == null ? null : getThumbnail(item.thumbUrl);
    }

    @Override
    public final Bitmap getBitmap() {
        return this.blankBitmap;
    }

    @Override
    public final void recycle(TorvetroItem item) {
        // Skipped when there is no loader thread or the item has no URL.
        if (this.thread != null && item.thumbUrl != null) {
            this.thread.enqueue(0, item.thumbUrl, new app.dispatch.UiTask(this, item.thumbUrl, this.listener, 20));
        }
    }
}
