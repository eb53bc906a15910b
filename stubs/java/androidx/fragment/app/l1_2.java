// Stand-in for the shrunk enum helper of the Sony SmartExtension SDK (not served), in this
// package: a(unit) gives the ordinal of a UnitType value, 0 being no unit.
package androidx.fragment.app;

public final class l1_2 {
    public static int a(int unit) {
        if (unit == 0) throw new NullPointerException("unit");
        return unit - 1;
    }
}
