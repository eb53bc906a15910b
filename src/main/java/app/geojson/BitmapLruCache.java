/*
 * Keeps up to 25 bitmaps in memory under string keys, ordered by last access. When a 26th is
 * added, the least recently used bitmap is written to a raw file in cacheDir and recycled.
 */
package app.geojson;

import android.graphics.Bitmap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.BookmarkStorage;

public final class BitmapLruCache extends LinkedHashMap {
    public final File cacheDir;

    public BitmapLruCache(final File cacheDir){
        super(25);
        this.cacheDir = cacheDir;
    }

    @Override
    public final Object get(final Object key) {
        // A hit is removed and put back, which moves it to the end of the insertion order so the
        // eldest entry is the one read least recently. A miss returns null and leaves the order
        // unchanged.
        final Object ret = super.get(key);
        final Bitmap non2pow = (Bitmap)ret;
        if (non2pow != null) {
            remove(key); //LRU
            put((String)key, non2pow);
        }
        return non2pow;
    }

    @Override
    public final boolean removeEldestEntry(final Map.Entry eldest) {
        // The eldest bitmap is saved as key plus ".pr" while holding GeoJsonDrawer.fileLock, then
        // recycled. Returning true lets LinkedHashMap drop the entry, so that bitmap must not be
        // used afterwards.
        if (size() > 25){
            final String key = (String)eldest.getKey();
            final Bitmap val = (Bitmap)eldest.getValue();
            final File cacheFile = new File(cacheDir, key+".pr");

            synchronized (GeoJsonDrawer.fileLock) {
                BookmarkStorage.writeBitmapRaw(val, GeoJsonDrawer.getPixelBuffer(), cacheFile);
            }
            if (GeoJsonDrawer.debugLog) GeoJsonDrawer.log("saved:"+cacheFile.getAbsolutePath());

            val.recycle(); //GC回収を待たずに即リサイクル
            eldest.setValue(null);
            return true;
        }
        return false;
    }
}
