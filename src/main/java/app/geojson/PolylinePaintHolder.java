/*
 * Holds one polyline's paints, vertex colours, ring index arrays, viewport and waypoint, plus an
 * outline paint derived from the base paint.
 */
package app.geojson;

import android.graphics.Color;
import android.graphics.Paint;

import app.ui.SunTimes;
import app.ui.Waypoint;

public final class PolylinePaintHolder {
    public SunTimes viewport;
    public Paint basePaint;
    public Paint strokePaint;
    public int[] vertexColors;
    public int[] ringStarts;
    public int[] ringEnds;
    public Waypoint route;

    public final void initStrokePaint(){
        // basePaint must be set first; the outline paint is opaque white and its stroke is 3 wider
        // than basePaint's.
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAlpha(0xff);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(this.basePaint.getStrokeWidth() + 3.0f);
        this.strokePaint = p;
    }
}
