/*
 * Linear scans that return the first match, plus two small array builders.
 */
package app.ui;

import java.util.ArrayList;

/** Array look-ups: the position of a value, -1 when it isn't there. */
public class ArrayUtil {

    public static int indexOfInt(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    public static int indexOf(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            // Elements are compared with equals, so a null element reached during the scan throws,
            // while a null value simply finds nothing.
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

    public static int indexOfString(String value, String[] values) {
        // Gives the same result as indexOf, to which it delegates.
        return indexOf(value, values);
    }

    public static int[] toIntArray(ArrayList<Integer> list) {
        int[] a = new int[list.size()];
        // Each element is unboxed, so a null entry throws NullPointerException.
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    /** The strings at the given positions, in that order. */
    public static String[] selectStrings(String[] values, int[] positions) {
        String[] a = new String[positions.length];
        // Positions may repeat or reorder: values {"a","b","c"} with positions {2,0} give
        // {"c","a"}. An out-of-range position throws.
        for (int i = 0; i < a.length; i++) a[i] = values[positions[i]];
        return a;
    }
}
