package collection;

import androidx.collection.SimpleArrayMap;

/**
 * Stand-in for androidx.collection's SimpleArrayMap of release 1.1 (the build serves 1.0.0, which
 * lacks getOrDefault).
 */
public class SimpleMap<K, V> extends SimpleArrayMap<K, V> {
    public V getOrDefault(Object key, V defaultValue) {
        int index = indexOfKey(key);
        return index >= 0 ? valueAt(index) : defaultValue;
    }
}
