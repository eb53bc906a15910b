/*
 * Angles are stored as sines and cosines and averaged by summing those unit vectors, so
 * wrap-around at ±pi doesn't skew the result. The mean is recomputed only after an add has made it
 * stale.
 */
package app.math;

/**
 * Circular mean of the last angles added (radians), over a ring of window entries. index is the
 * next slot, filled tells that the ring has wrapped, dirty that the cached mean is stale.
 */
public final class AngleAverager {
    public final double[] sines;
    public final double[] cosines;
    public int index;
    public boolean filled;
    public boolean dirty = true;
    public boolean empty = true;
    public double cachedAverage;

    /**
     * window must be at least 1; with 0, the first add indexes an empty array and throws.
     */
    public AngleAverager(int window) {
        sines = new double[window];
        cosines = new double[window];
    }

    public final void add(double angle) {
        // The wrap happens at the start of the next add. With window 3, the fourth add resets
        // index to 0 and overwrites the oldest slot.
        if (index >= sines.length) {
            index = 0;
            filled = true;
        }
        sines[index] = Math.sin(angle);
        cosines[index] = Math.cos(angle);
        index++;
        if (index == sines.length) filled = true;
        empty = false;
        dirty = true;
    }

    /** The mean direction in radians, -pi..pi; 0 when nothing was added. */
    public final double average() {
        if (dirty) {
            int n = filled ? sines.length : index;
            double s = 0, c = 0;
            for (int i = 0; i < n; i++) {
                s += sines[i];
                c += cosines[i];
            }
            // Angles just below pi and just above -pi average near pi, not near 0.
            cachedAverage = n == 0 ? 0 : Math.atan2(s, c);
            dirty = false;
        }
        return cachedAverage;
    }

    /** The same angle in 0..2pi. */
    public static double normalizeAngle(double angle) {
        double twoPi = 2 * Math.PI;
        // % keeps the dividend's sign, so -pi/2 stays -pi/2 and then has 2pi added, giving 3pi/2.
        angle %= twoPi;
        return angle < 0 ? angle + twoPi : angle;
    }
}
