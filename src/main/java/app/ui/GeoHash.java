/*
 * encode halves the longitude and latitude ranges in turn, one bit per step, and packs five bits
 * into each character; decode replays the same halving from the characters. Both start with
 * longitude, so they agree bit for bit.
 */
package app.ui;

import java.util.HashMap;

/**
 * Geohash (base 32, bits alternating longitude and latitude) of a point, and the cell a hash names.
 */
public final class GeoHash {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    /** Each geohash character and its 5-bit value; other characters are absent. */
    public static final HashMap<Character, Integer> decodeMap = new HashMap<>();

    static {
        // Each character's value is its index in the alphabet.
        for (int i = 0; i < BASE32.length(); i++) {
            decodeMap.put(BASE32.charAt(i), i);
        }
    }

    /** The 12-character hash of the cell that holds the point. */
    public static String encode(double lat, double lon) {
        // Example: lat 35.6, lon 139.7 gives lon 1 (>= 0), lat 1 (>= 0), lon 1 (>= 90), lat 0 (<
        // 45), lon 1 (>= 135), so 11101 = 29 and the first character is 'x'.
        double[] latR = {-90, 90}, lonR = {-180, 180};
        StringBuilder sb = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        // Twelve characters are 60 bits, 30 for each axis; a value equal to mid takes the upper
        // half.
        while (sb.length() < 12) {
            double[] r = even ? lonR : latR;
            double v = even ? lon : lat;
            double mid = (r[0] + r[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                r[0] = mid;
            } else {
                r[1] = mid;
            }
            even = !even;
            if (++bit == 5) {
                sb.append(BASE32.charAt(ch));
                bit = 0;
                ch = 0;
            }
        }
        return sb.toString();
    }

    /** The cell a hash names; a character outside the alphabet throws IllegalArgumentException. */
    public static GeoHashArea decode(String hash) {
        double[] latR = {-90, 90}, lonR = {-180, 180};
        boolean even = true;
        // Uppercase letters are not in the map and throw. An odd number of characters gives
        // longitude one more bit than latitude.
        for (char c : hash.toCharArray()) {
            Integer cd = decodeMap.get(c);
            if (cd == null) {
                throw new IllegalArgumentException(hash);
            }
            for (int mask = 16; mask != 0; mask >>= 1) {
                double[] r = even ? lonR : latR;
                double mid = (r[0] + r[1]) / 2;
                if ((cd & mask) != 0) {
                    r[0] = mid;
                } else {
                    r[1] = mid;
                }
                even = !even;
            }
        }
        GeoHashArea a = new GeoHashArea();
        a.minLat = latR[0];
        a.maxLat = latR[1];
        a.minLon = lonR[0];
        a.maxLon = lonR[1];
        a.centerLat = (latR[0] + latR[1]) / 2;
        a.centerLon = (lonR[0] + lonR[1]) / 2;
        return a;
    }
}
