/*
 * Holds the square root of 2 as a shared double constant.
 */
package app.math;

public abstract class MathConstants {
    public static final double SQRT2 = Math.sqrt(2);
}
