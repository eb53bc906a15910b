/*
 * Every method draws straight onto the given canvas with new Paint objects and keeps no state.
 * Positions come from width, height and density, and text is centred on x with a black shadow.
 */
package com.selrovio.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.selrovio.bk.BkParser;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The watch face's drawing besides the map: the time, the nearest bookmark, the bookmarks around,
 * the altitude and the centre pointer. Sizes scale with the screen density.
 */
public final class MapDrawer {

    /**
     * Size and shadow radius are multiplied by density, so size 14 at density 2 draws 28-pixel
     * text.
     */
    private static Paint text(float density, float size, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size * density);
        p.setTextAlign(Paint.Align.CENTER);
        p.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        return p;
    }

    /** The time: large in the middle, or small at the top over the map. */
    public static void draw(Context context, Canvas canvas, float density, int width, int height, boolean overMap) {
        // The pattern uses the default locale and time zone; the y passed to drawText is the text
        // baseline.
        String time = new SimpleDateFormat("HH:mm").format(new Date());
        if (overMap) canvas.drawText(time, width / 2f, 24 * density, text(density, 18, Color.WHITE));
        else canvas.drawText(time, width / 2f, height / 2f, text(density, 40, Color.WHITE));
    }

    public static void drawBkEntry(Context context, Canvas canvas, BkParser.BkEntry entry, float density, int x, boolean top) {
        // Integer division truncates: 1299 becomes 12, shown as 1.2km, while 999 stays 999m.
        String label = entry.name + " " + (entry.distance >= 1000 ? (entry.distance / 100) / 10f + "km" : entry.distance + "m");
        canvas.drawText(label, x, top ? 44 * density : canvas.getHeight() - 12 * density, text(density, 14, Color.YELLOW));
    }

    /** One dot per bookmark, placed by bearing, with the farthest at the screen edge. */
    public static void drawBkData(Context context, Canvas canvas, BkParser.BkDataSet set, boolean gpsValid, float density, int width, int height) {
        // Starting at 1 keeps the division below from being by zero when every distance is 0 or
        // the set is empty.
        int max = 1;
        for (BkParser.BkEntry e : set.entries) max = Math.max(max, e.distance);
        float r = Math.min(width, height) / 2f - 8 * density;
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(gpsValid ? Color.YELLOW : Color.GRAY);
        for (BkParser.BkEntry e : set.entries) {
            double a = Math.toRadians(e.bearing);
            float d = r * e.distance / max;
            // Bearing 0 points up and 90 to the right. On a 320 by 320 screen at density 1, r is
            // 152, so a bookmark at half the largest distance with bearing 90 lands at (236, 160).
            canvas.drawCircle(width / 2f + (float) (d * Math.sin(a)), height / 2f - (float) (d * Math.cos(a)), 4 * density, dot);
        }
    }

    public static void drawAltitude(Context context, Canvas canvas, int altitude, float density, int width, int height) {
        canvas.drawText(altitude + "m", width / 2f, 24 * density, text(density, 18, Color.CYAN));
    }

    public static void drawPointer(Context context, float density, Canvas canvas, int width, int height, boolean visible) {
        if (!visible) return;
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStrokeWidth(2 * density);
        // Each arm reaches s from the centre, so the cross is 20 * density across.
        float cx = width / 2f, cy = height / 2f, s = 10 * density;
        canvas.drawLine(cx - s, cy, cx + s, cy, p);
        canvas.drawLine(cx, cy - s, cx, cy + s, p);
    }
}
