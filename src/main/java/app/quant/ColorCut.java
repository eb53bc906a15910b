/*
 * Holds an int key, two zxing ResultPoints that share y coordinate i with x at al and ar, and an
 * index array. Equality and hashing use only the key, so cuts with equal keys count as the same
 * element in sets and maps.
 */
package app.quant;

import com.google.zxing.ResultPoint;

public final class ColorCut {
    public final int key;
    public final ResultPoint[] halves;
    public final int[] indices;

    public ColorCut(int key, int al, int ar, int i, int[] indices) {
        this.key = key;
        this.indices = indices;
        halves = new ResultPoint[]{new ResultPoint(al, i), new ResultPoint(ar, i)};
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ColorCut)) return false;
        ColorCut that = (ColorCut) o;
        return this.key == that.key;
    }

    @Override
    public final int hashCode() {
        return key;
    }
}
