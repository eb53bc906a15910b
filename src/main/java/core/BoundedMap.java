/*
 * Caps a map at maxSize entries by overriding LinkedHashMap's eldest-entry hook, which runs after
 * each insertion.
 */
package core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the eldest beyond that: MainAct's photo
 * bitmap cache (syncMap). kind only tells the caches apart in logs.
 */
public final class BoundedMap extends LinkedHashMap {
    public final int maxSize;
    public final byte kind;

    public BoundedMap(int maxSize, byte kind) {
        // The true argument orders entries by access, so reading an entry moves it to the end and
        // the least recently used one is dropped first; the capacity of maxSize+1 leaves room for
        // the entry added just before a drop.
        super(maxSize + 1, 0.75F, true);
        this.maxSize = maxSize;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // With maxSize 3, a fourth put makes size 4 and the eldest entry is removed.
        return size() > maxSize;
    }
}
