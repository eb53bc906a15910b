/*
 * A mutable record: tileX, tileY and count are fixed at construction. range, the paints, the
 * colours and the selection are filled in or changed afterwards and start as null, 0 or false.
 */
package app.ui;

import android.graphics.Paint;

/**
 * One area of the tile cache summary that CacheCapacityHelper shows on the map: the tile at
 * (tileX, tileY) of the summary's zoom, the number of cached files under it, its bounds in
 * microdegrees, its colours by share of the total, and whether the user picked it for deletion.
 */
public final class AreaItem {
    public final int tileX;
    public final int tileY;
    public final int count;
    public SunTimes range;
    public boolean selected;
    /** Where the area was last drawn, in screen pixels, for taps on the map; null when off screen. */
    public SunTimes screenBounds;
    public Paint fillPaint;
    public Paint paint;
    public int color;
    public int textColor;

    public AreaItem(int tileX, int tileY, int count) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.count = count;
    }
}
