/*
 * Groups small stateless static helpers with the ones inherited from DialogUtil, so callers reach
 * both under the PathUtil name.
 */
package app.ui;

/** Path and number helpers; PathUtil.DialogUtil is DialogUtil. */
public class PathUtil extends app.ui.DialogUtil {

    /**
     * Passes the parts on unchanged; the result is whatever concat makes of them.
     */
    public static String concatInt(Object... parts) { return concat(parts); }

    /** Returns value + digit * base^power: one digit of a positional number. */
    public static double addPower(double base, int power, int digit, long value) {
        // Example: base 10, power 2, digit 3 and value 5 give 5 + 300 = 305.0. The sum is a double
        // even though value is a long.
        return value + digit * Math.pow(base, power);
    }

    public static class DialogUtil extends app.ui.DialogUtil {
    }

    /** Number parsing that falls back to a default when the text is no number. */
    public static class NumUtil {
        /**
         * Null, blank, space-padded or out-of-range text all throw NumberFormatException here and
         * yield def.
         */
        public static int parseIntDef(String s, int def) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /**
         * Values outside -32768..32767 also fall back to def, so "40000" returns def here even
         * though it parses as an int.
         */
        public static short parseShortDef(String s, short def) {
            try {
                return Short.parseShort(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public static long parseLongDef(String s, long def) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }
}
