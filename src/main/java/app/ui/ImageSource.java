/*
 * Adapts a TileImageLoader to BitmapRenderer2 by choosing a tile source from the mode. Mode 0
 * returns a cached GeoJSON tile drawn by the loader's renderer. Any other mode returns a cached
 * map image, which is recolored through the loader only when the layer is 4.
 */
package app.ui;

import android.graphics.Bitmap;

import java.util.Date;

public final class ImageSource implements BitmapRenderer2 {
    public final TileImageLoader source;
    public final int mode;

    public ImageSource(TileImageLoader loader, int flag) {
        mode = flag;
        source = loader;
    }

    @Override
    public Bitmap renderBitmap(int x, int y, int zoom, int layer, Date date, float scale) {
        switch (mode) {
            case 0:
                return TileImageLoader.getCachedGeoJsonTile(source.geoJsonRenderer, x, y, zoom, layer, date);

            default:
                Bitmap bitmap = ImageLoader2.getCachedMapImage(x, y, zoom, layer, date);
                if (layer == 4) {
                    return TileImageLoader.recolorBitmap(source, bitmap);
                } else {
                    return bitmap;
                }
        }
    }
}
