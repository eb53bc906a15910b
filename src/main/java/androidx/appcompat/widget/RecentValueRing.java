/*
 * Holds only the ring's state. values is typed Object because the array is either int or float, so
 * it must be cast to the form the constructor chose.
 */
package androidx.appcompat.widget;

/**
 * The app's ring buffer of recent values: values is the array, next the next slot, wrapped tells
 * that the ring has wrapped. The no-argument form holds ints (altitudes under the 3D track
 * marker), the sized one floats (zoom targets).
 */
public final class RecentValueRing {
    public int next;
    public boolean wrapped;
    public final Object values;

    public RecentValueRing() {
        values = new int[10];
    }

    public RecentValueRing(int size) {
        values = new float[size];
    }
}
