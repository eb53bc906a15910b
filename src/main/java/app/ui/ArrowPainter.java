/*
 * Draws a filled orange triangle onto a canvas at a point, turned to an angle. One shared fill
 * paint is set up once in the static block. Each call builds the triangle around the origin, then
 * moves and turns the canvas to place it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The direction arrow that TorvetroRenderer draws at the start of a track in a record's
 * thumbnail: a filled triangle at (x, y) pointing along angle (radians, screen axes).
 */
public final class ArrowPainter {
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        paint.setColor(Color.rgb(255, 120, 0));
        paint.setStyle(Paint.Style.FILL);
    }

    public static void drawArrow(Context context, Canvas canvas, double angle, int x, int y) {
        final Path path = new Path();
        // The tip lies 12 pixels ahead on the x axis and the base 6 pixels behind, 14 wide, so
        // angle 0 points right and the shape turns about (x, y).
        path.moveTo(12, 0);
        path.lineTo(-6, 7);
        path.lineTo(-6, -7);
        path.close();
        // save and restore bracket the translate and rotate, so the caller's canvas transform is
        // unchanged afterwards.
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
