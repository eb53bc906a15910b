/*
 * Produces a bitmap for tile x, y, z of a map kind and date, with the kind fixed at construction
 * choosing one of five paths through the source task's loader: cached or freshly loaded GeoJSON
 * tiles for kinds 0 and 1, cached or loaded map images for kinds 2 and 3, and loadTileSafe, given
 * the loader's blankBitmap, for any other kind.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.Date;

public final class BitmapRenderer implements BitmapRenderer2 {
   public final int kind;

   public final TileLoadTask source;

   public BitmapRenderer(TileLoadTask s, int i5) {
      this.kind = i5;
      this.source = s;
   }

   @Override
   public final Bitmap renderBitmap(int x, int y, int z, int mapKind, Date date, float scale) {
      switch(this.kind) {
      case 0:
         return TileImageLoader.getCachedGeoJsonTile(this.source.loader.geoJsonRenderer, x, y, z, mapKind, date);
      case 1: {
         TileImageLoader loader = this.source.loader;
         return TileImageLoader.loadGeoJsonTile(loader, loader.geoJsonRenderer, x, y, z, mapKind, date);
      }
      case 2: {
         Bitmap bm = ImageLoader2.getCachedMapImage(x, y, z, mapKind, date);
         // Only map kind 4 images go through recolorBitmap; images of other kinds are returned as
         // loaded.
         if (mapKind == 4) {
            bm = TileImageLoader.recolorBitmap(this.source.loader, bm);
         }

         return bm;
      }
      case 3: {
         TileImageLoader l = this.source.loader;
         Bitmap bm = ImageLoader2.loadMapImage(l.disabledUrls, x, y, z, mapKind, true, date);
         if (mapKind == 4) {
            bm = TileImageLoader.recolorBitmap(l, bm);
         }

         return bm;
      }
      default:
         TileLoadTask s = this.source;
         TileImageLoader l = s.loader;
         return l.loadTileSafe(x, y, z, mapKind, s.encodedTileX, date, l.blankBitmap);
      }
   }
}
