/*
 * Background job that loads one map tile and, if a bitmap comes back, posts DispatchTask case 13
 * with the file time to the loader's handler. It does nothing when the loader's bitmap cache is
 * null, when zoomLevel and xTile match none of the loader's or TileMapView's current levels, or
 * when the cache records a load under a minute old.
 */
package app.ui;

import android.graphics.Bitmap;

import com.selrovio.chizroid.TileMapView;

import java.util.Date;

public final class TileLoadRunnable implements Runnable {
  public final TileImageLoader tileMap;
  public final int zoomLevel;
  public final int xTile;
  public final int yTile;
  public final int mapType;
  public final int variant;
  public final Runnable onDone;

  public TileLoadRunnable(TileImageLoader tileMap, int zoomLevel, int xTile, int yTile, int mapType, int variant, Runnable onDone) {
    this.tileMap = tileMap;
    this.zoomLevel = zoomLevel;
    this.xTile = xTile;
    this.yTile = yTile;
    this.mapType = mapType;
    this.variant = variant;
    this.onDone = onDone;
  }
  @Override
  public final void run() {
    TileImageLoader loader = tileMap;
    if (loader.bitmapCache == null) {
      return;
    }

    int level = zoomLevel;
    int x = xTile;
    if (level != -1 && (x == loader.currentZoom || x == loader.minZoom || x == loader.maxZoom || x == loader.zoomCeiling)
        || (level == -1 || level == 2100000000) && (x == TileMapView.highZoomLevel || x == TileMapView.lowZoomLevel)
        || (level == -1 || level == -4) && x == loader.zoomFloor
        || level == -2 && x == 15) {
      // The key joins yTile, mapType, xTile and zoomLevel, so the same tile under another map type
      // is timed separately.
      Long loadedAt = (Long) loader.cacheTimes.get(TileImageLoader.joinKey(yTile, mapType, x, level));
      // skip tiles that were loaded within the last minute
      if (loadedAt == null || loadedAt < System.currentTimeMillis() - 60000L) {
        // Starts at time 0; it goes to whichever loader runs and then on to DispatchTask.
        Date fileTime = new Date(0L);
        Bitmap bitmap;
        // Vector mode applies only for positive zoomLevel; a custom id is passed to loadMapImage
        // negated, and other tiles fall back to loadTileSafe with the blank bitmap.
        if (loader.vectorMode && zoomLevel > 0) {
          bitmap = TileImageLoader.loadGeoJsonTile(loader, loader.geoJsonRenderer, yTile, mapType, xTile, zoomLevel, fileTime);
        } else if (TileMapUtil.isCustomId(level)) {
          bitmap = ImageLoader2.loadMapImage(loader.disabledUrls, yTile, mapType, xTile, -level, true, fileTime);
        } else {
          bitmap = loader.loadTileSafe(yTile, mapType, xTile, zoomLevel, variant, fileTime, loader.blankBitmap);
        }

        if (bitmap != null) {
          loader.handler.post(new DispatchTask(this, 13, fileTime));
        }
      }
    }
  }
}
