/*
 * Mutable holder for the selected map layer and its display settings. It has static helpers that
 * turn a tile's zoom, x and y into a dash-joined key and back.
 */
package app.geojson;

import java.util.ArrayList;

public final class LayerState {

    public boolean visible;
    public boolean dirty;

    public int index;

    public ArrayList layers;

    public String layerKey;
    public int layerType;
    public int layerZoom;
    public float minZoom;
    public float maxZoom;
    public float centerLat;
    public float centerLon;
    public boolean monoMode;


    public static String formatKey(int z, int x, int y) {

        // For example, z 12, x 3638, y 1612 gives "12-3638-1612".
        return "" + z + "-" + x + "-" + y;
    }


    public static int[] parseKey(String key) {

        // Any failure returns null instead of throwing: a null key, fewer than three parts, or a
        // non-numeric part such as "12-a-3". Parts after the third are ignored, so "1-2-3-4" gives
        // [1, 2, 3].
        try {
            int[] out = new int[3];
            String[] s = key.split("-");
            out[0] = Integer.parseInt(s[0]);
            out[1] = Integer.parseInt(s[1]);
            out[2] = Integer.parseInt(s[2]);

            return out;
        }
        catch(Exception e) {
            return null;
        }
    }
}
