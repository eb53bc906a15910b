package androidx.appcompat.widget;

/**
 * The app's ring buffer of recent values: c is the array, a the next slot, b tells that the ring
 * has wrapped. The no-argument form holds ints (altitudes under the 3D track marker), the sized
 * one floats (zoom targets).
 */
public final class RecentValueRing {
    public int a;
    public boolean b;
    public final Object c;

    public RecentValueRing() {
        c = new int[10];
    }

    public RecentValueRing(int size) {
        c = new float[size];
    }
}
