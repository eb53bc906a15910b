package app.ui;

/** Encodes a position as a 12-character geohash, as geohash.org links take it. */
public class GeohashEncoder {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    public static String encode(double lat, double lon) {
        double[] latR = {-90.0, 90.0}, lonR = {-180.0, 180.0};
        StringBuilder sb = new StringBuilder();
        boolean even = true;
        int bit = 0, ch = 0;
        while (sb.length() < 12) {
            double[] r = even ? lonR : latR;
            double v = even ? lon : lat;
            double mid = (r[0] + r[1]) / 2;
            if (v >= mid) {
                ch = (ch << 1) | 1;
                r[0] = mid;
            } else {
                ch <<= 1;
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
}
