/*
 * Two stateless formulas on doubles that share nothing.
 */
package util;

/**
 * Small arithmetic steps of the sun position series (SunTimes): one periodic term added to a sum,
 * and an angle difference scaled into another unit.
 */
public final class MathOps {

    /** sum + amplitude * sin(rate + phase), the angle in degrees. */
    public static double addPeriodicTerm(double rate, double phase, double amplitude, double sum) {
        // Degrees are turned into radians inside the sine: rate 30, phase 60, amplitude 2 adds 2 ×
        // sin 90° = 2 to sum.
        return sum + amplitude * Math.sin(Math.PI * (rate + phase) / 180.0);
    }

    /** (a - b) * numerator / denominator, e.g. a difference in degrees turned into radians. */
    public static double scaledDiff(double a, double b, double numerator, double denominator) {
        // The difference is taken first: a 180, b 0, numerator π, denominator 180 gives π; a zero
        // denominator yields infinity or NaN, not an exception.
        return (a - b) * numerator / denominator;
    }
}
