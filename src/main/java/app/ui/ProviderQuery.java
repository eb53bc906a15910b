/*
 * Builds a time-based token from a random divisor. The divisor rides along as the last character,
 * so the text carries both the quotient and what it was divided by.
 */
package app.ui;

import java.util.Random;

/**
 * The query that the companion apps' content providers (and YtlogProvider) accept: the current
 * epoch seconds divided by a multiplier, in hex, followed by the multiplier as one hex digit.
 */
public final class ProviderQuery {
    private static final Random random = new Random();

    public static String params() {
        long sec = System.currentTimeMillis() / 1000;
        int inc = 1 + random.nextInt(15);
        // Example: sec 1000 and inc 3 give 333 = "14d", plus "3", making "14d3". inc is 1..15, so
        // it is always a single hex digit.
        return Long.toHexString(sec / inc) + Integer.toHexString(inc);
    }
}
