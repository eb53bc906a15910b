// Stand-in for the Sony SmartExtension SDK's TimeView unit enum (not served), in the shrunk form the
// widget reads: each unit is its ordinal + 1, and _values() lists all 29 in order.
package unit;

public final class UnitType {
    public static final int COUNT = 29;

    public static int[] _values() {
        int[] values = new int[COUNT];
        for (int i = 0; i < COUNT; i++) values[i] = i + 1;
        return values;
    }
}
