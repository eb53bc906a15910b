/*
 * Each fetch builds one query string and calls ImageProvider directly. The frame request and the
 * image request use the same query except for one flag.
 */
package com.selrovio.chizroid.smart;

import android.content.Context;

/**
 * Asks ImageProvider, in this process, for what the watch requests: the last position, the map
 * frame and the map image. Positions are in 1e-6 degrees.
 */
public final class SipQuery {

    /** {longitude, latitude, last map mode (-1 if none)} of the main map, as the "qp" request answers. */
    public static int[] fetchLastPosition(Context context) {
        return ImageProvider.getLastPosition(context);
    }

    public static MapTransform fetchMapTransform(Context context, int mapMode, int w, int h,
                                                 int lon, int lat, int zoom) {
        byte[] text = ImageProvider.renderTile(context, query(mapMode, w, h, lon, lat, zoom, true));
        // A null answer gives null; otherwise the returned text goes to MapTransform.parse.
        return text == null ? null : MapTransform.parse(new String(text));
    }

    public static byte[] fetchMapImage(Context context, int mapMode, int w, int h,
                                       int lon, int lat, int zoom) {
        return ImageProvider.renderTile(context, query(mapMode, w, h, lon, lat, zoom, false));
    }

    private static String query(int mapMode, int w, int h, int lon, int lat, int zoom, boolean frameOnly) {
        // The order is width, height, mode, zoom, flag, longitude, latitude. For example, 320 by
        // 320, mode 1, zoom 15 and frame only gives "320,320,1,15,1," followed by the two
        // coordinates.
        return w + "," + h + "," + mapMode + "," + zoom + "," + (frameOnly ? 1 : 0) + "," + lon + "," + lat;
    }
}
