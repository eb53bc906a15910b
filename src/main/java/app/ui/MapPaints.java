/*
 * Builds four shared anti-aliased paints once, when the class loads. Every drawer uses these same
 * instances, so a setter called on one of them anywhere changes all drawing that uses it.
 */
package app.ui;

import android.graphics.Paint;

/**
 * Paints of the batch-download areas on the map, in the colours of CommonGraphics.drawBox: a saved
 * area is filled blue, or orange once selected, and outlined; the area being drawn is a line over
 * that outline.
 */
public final class MapPaints {
    public static final Paint areaPaint = paint(0x300000ff, Paint.Style.FILL, 0);
    public static final Paint selectedAreaPaint = paint(0x60ff8c00, Paint.Style.FILL, 0);
    public static final Paint outlinePaint = paint(0xff0000ff, Paint.Style.STROKE, 4);
    public static final Paint linePaint = paint(0xffffff00, Paint.Style.STROKE, 2);

    /**
     * The stroke width is set on the fills too, where the FILL style does not use it. The top byte
     * is alpha, so the selected fill (0x60) is twice as opaque as the plain one (0x30).
     */
    private static Paint paint(int color, Paint.Style style, float width) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setStyle(style);
        p.setStrokeWidth(width);
        return p;
    }
}
