/*
 * Loads one map tile named by a key string and records the result in counters that each call
 * resets: skipped for an unparsable key or an already cached tile, loaded for a fetched bitmap,
 * failed otherwise. The constructor stops the tile cache's loader thread and clears it, so tiles
 * are fetched by direct calls to loadTileSafe, and takes the zoom option from an OSM tile source.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

public final class TileLoader {

   public boolean rendered;
   public int skipped;
   public int loaded;
   public int failed;
   public final Date date = new Date(0L);
   public final TileImageLoader tileCache = new TileImageLoader(null, 0, 1.0F);
   public final int[] coords = new int[4];
   public final int zoomLevel;

   public TileLoader(Context context) {
      this.tileCache.loaderThread.setStop();
      this.tileCache.loaderThread = null;
      this.zoomLevel = BookmarkStorage.buildOsmTileSource(context, 2100000001).scaleOption;
   }

   public final void loadTile(String key, boolean force) throws IllegalAccessException {
      int[] params = this.coords;
      this.rendered = false;
      this.skipped = 0;
      this.loaded = 0;
      this.failed = 0;

      try {
         // parseParams fills coords with zoom, x, y and layer in that order; a malformed key
         // counts as one skip and the method returns.
         TileImageLoader.parseParams(key, params);
      } catch (NumberFormatException ex) {
         ++this.skipped;
         TileImageLoader.logDebug("skip by key:" + key);
         return;
      }

      int zoom = params[0];
      int x = params[1];
      int y = params[2];
      int layer = params[3];
      Date stamp = this.date;
      String cacheName = TileImageLoader.buildCacheName(zoom, x, y, layer);
      // A tile found in the cache is skipped unless force is set, in which case it is fetched
      // again.
      if (ImageLoader2.decodeCachedBitmap(cacheName, zoom, true, stamp, false) != null && !force) {
         ++this.skipped;
      } else {
         Bitmap bitmap = this.tileCache.loadTileSafe(zoom, x, y, layer, this.zoomLevel, stamp, null);
         this.rendered = true;
         if (bitmap != null) {
            ++this.loaded;
         } else {
            ++this.failed;
            // When MapOverlay.apiDisabled[1] is set, a failed load aborts through IllegalAccessException
            // after counting the failure.
            if (MapOverlay.apiDisabled[1]) {
               throw new IllegalAccessException();
            }
         }
      }
   }
}
