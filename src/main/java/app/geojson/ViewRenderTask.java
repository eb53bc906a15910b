/*
 * Scrolls the map view to a tile. It multiplies the tile coordinates by the scale for level, adds
 * the origin, then passes those pixel coordinates with the tile coordinates, level - 1, view size
 * and scales to scrollMap.
 */
package app.geojson;

import com.selrovio.chizroid.gles20.GlesMapView;

public final class ViewRenderTask implements Runnable {

    public final GlesMapView view;

    public final int originX, originY;
    public final int viewWidth, viewHeight;

    public final int tileX, tileY;
    public final int level;
    public final float[] scales;


    public ViewRenderTask(GlesMapView v, int ox, int tx, float[] s, int z, int oy, int ty, int vw, int vh) {

        view = v;
        originX = ox;
        tileX = tx;
        scales = s;
        level = z;
        originY = oy;
        tileY = ty;
        viewWidth = vw;
        viewHeight = vh;
    }


    @Override
    public final void run() {

        try {
            // The scale is counted from the end of the array: level 1 uses the last entry, and
            // with five scales level 2 uses scales[3]. For example, tileX 10, scale 256 and
            // originX 100 give cx 2660.
            int cx = (int)(tileX * scales[scales.length - level] + originX);
            int cy = (int)(tileY * scales[scales.length - level] + originY);

            // Any exception, including an out-of-range level, is swallowed, so the scroll is
            // simply skipped.
            view.scrollMap(cx, cy, tileX, tileY, level - 1, viewWidth, viewHeight, scales);
        }
        catch(Exception e) {
        }
    }
}
