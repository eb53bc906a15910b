/*
 * Picks indexes by integer scaling instead of a fixed step, so the last pick always lands exactly
 * on the final point.
 */
package app.ui;

import java.util.ArrayList;

/**
 * Thins a track for a small route image (the Wadachi list's thumbnails): keeps the first and the
 * last point and evenly spaced points between them, at most max in all.
 */
public final class TrackReducer {

    public ArrayList reduce(GeoPoint[] points, int max) {
        final ArrayList result = new ArrayList(Math.min(points.length, max));
        if (points.length <= max) {
            for (GeoPoint p : points) {
                result.add(p);
            }
            return result;
        }
        for (int i = 0; i < max; i++) {
            // Example: 10 points and max 4 pick i*9/3 = 0, 3, 6, 9. The long cast keeps
            // i*(length-1) from overflowing int. When thinning, max must be at least 2 because the
            // step divides by max-1.
            result.add(points[(int) ((long) i * (points.length - 1) / (max - 1))]);
        }
        return result;
    }
}
