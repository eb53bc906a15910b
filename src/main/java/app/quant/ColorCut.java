package app.quant;

import model.IndexedWeight;

/**
 * Cuts compare and hash by key alone, ignoring halves and indices, so two cuts with one key count
 * as duplicates in sets and maps.
 */
public final class ColorCut {
    public final int key;
    public final IndexedWeight[] halves;
    public final int[] indices;

    public ColorCut(int key, int al, int ar, int i, int[] indices) {
        this.key = key;
        this.indices = indices;
        halves = new IndexedWeight[]{new IndexedWeight(al, i), new IndexedWeight(ar, i)};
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
