/*
 * Provides static helpers that adjust integer counts according to their paired errors and test
 * whether four counts are balanced. It also provides fixed-size scratch arrays for subclasses,
 * with the left and right count arrays each half the histogram length.
 */
package app.quant;

import com.google.zxing.oned.OneDReader;

public abstract class ColorQuantizer extends OneDReader {
    public final int[] counts = new int[4];
    public final int[] histogram = new int[8];
    public final float[] errors = new float[4];
    public final float[] weights = new float[4];
    public final int[] leftCounts = new int[histogram.length / 2];
    public final int[] rightCounts = new int[histogram.length / 2];

    /**
     * Decrements the count whose error is smallest, with ties going to the lowest index. Example:
     * errors {0.3, -0.2, 0.1} decrement ints[1].
     */
    public static void decrementLeast(int[] ints, float[] errors) {
        int lpi = 0;
        float le = errors[lpi];
        for (int ri = 1; ri < ints.length; ri++) {
            float re = errors[ri];
            if (re < le) {
                lpi = ri;
                le = re;
            }
        }
        ints[lpi]--;
    }

    /**
     * Increments the count whose error is largest, with ties going to the lowest index.
     */
    public static void incrementGreatest(int[] ints, float[] errors) {
        int lpi = 0;
        float le = errors[lpi];
        for (int ri = 1; ri < ints.length; ri++) {
            float re = errors[ri];
            if (re > le) {
                lpi = ri;
                le = re;
            }
        }
        ints[lpi]++;
    }

    /**
     * Requires counts[0] + counts[1] to make up a share of the total within the fixed range, and
     * the largest count to be under ten times the smallest. Example: {10, 10, 2, 2} gives a share
     * of 0.833 and 10 < 20, so it passes. A zero total gives NaN and fails.
     */
    public static boolean isWellBalanced(int[] counts) {
        int a = counts[0] + counts[1];
        int b = counts[2] + counts[3];
        float p = (float) a / (a + b);
        if (!(p >= 0.7916667f && p <= 0.89285713f)) return false;

        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int count : counts) {
            if (count > max) max = count;
            if (count < min) min = count;
        }
        // Any zero count makes min * 10 zero, so the check fails.
        return max < min * 10;
    }

}
