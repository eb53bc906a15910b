/*
 * Stateless single formula; Math.pow's rules carry through, e.g. a negative base with a fractional
 * exponent gives NaN.
 */
package mathutil;

/**
 * Series step of the UTM projection (UtmProjection.northing).
 */
public final class MathHelper {

    /** base^exponent * factor + sum. */
    public static double powMulAdd(double base, double exponent, double factor, double sum) {
        return Math.pow(base, exponent) * factor + sum;
    }
}
