package bits;

import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

/**
 * Stand-in for the state of ZXing's histogram binarizers (com.google.zxing:core keeps it private):
 * the source, the cached black-and-white matrix, a reused row buffer and 32 luminance buckets.
 * The binarizing itself is app.dispatch.MultiRoleHolder.binarizeImage / binarizeRow.
 */
public final class Binarizer {
    public final LuminanceSource source;
    public BitMatrix matrix;
    public byte[] rowBuffer = new byte[0];
    public final int[] buckets = new int[32];

    public Binarizer(LuminanceSource source) {
        this.source = source;
    }

    /**
     * The black point between the two highest, far enough apart, peaks of the histogram: the
     * deepest valley weighted towards the dark peak, as a luminance (bucket times 8). Throws when
     * the peaks are too close for an image with both black and white.
     */
    public static int estimateBlackPoint(int[] buckets) throws NotFoundException {
        int numBuckets = buckets.length;
        int maxBucketCount = 0;
        int firstPeak = 0;
        int firstPeakSize = 0;
        for (int x = 0; x < numBuckets; x++) {
            if (buckets[x] > firstPeakSize) {
                firstPeak = x;
                firstPeakSize = buckets[x];
            }
            if (buckets[x] > maxBucketCount) {
                maxBucketCount = buckets[x];
            }
        }
        int secondPeak = 0;
        int secondPeakScore = 0;
        for (int x = 0; x < numBuckets; x++) {
            int distance = x - firstPeak;
            int score = buckets[x] * distance * distance;
            if (score > secondPeakScore) {
                secondPeak = x;
                secondPeakScore = score;
            }
        }
        if (firstPeak > secondPeak) {
            int swap = firstPeak;
            firstPeak = secondPeak;
            secondPeak = swap;
        }
        if (secondPeak - firstPeak <= numBuckets / 16) {
            throw NotFoundException.getNotFoundInstance();
        }
        int bestValley = secondPeak - 1;
        int bestValleyScore = -1;
        for (int x = secondPeak - 1; x > firstPeak; x--) {
            int fromFirst = x - firstPeak;
            int score = fromFirst * fromFirst * (secondPeak - x) * (maxBucketCount - buckets[x]);
            if (score > bestValleyScore) {
                bestValley = x;
                bestValleyScore = score;
            }
        }
        return bestValley << 3;
    }
}
