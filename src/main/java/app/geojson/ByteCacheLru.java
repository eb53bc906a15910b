package app.geojson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys must be Strings and values byte arrays, because get casts both.
 */
public final class ByteCacheLru extends LinkedHashMap {
  public final int maxEntries;

  public ByteCacheLru(int initialCapacity, int maxEntries) {
    super(initialCapacity);
    this.maxEntries = maxEntries;
  }

  // re-inserts a hit so that the least recently read entry is evicted first
  @Override
  public final Object get(Object key) {
    byte[] bArr = (byte[]) super.get(key);
    if (bArr != null) {
      remove(key);
      put((String) key, bArr);
    }
    return bArr;
  }
  @Override
  public final boolean removeEldestEntry(Map.Entry entry) {
    // Checked after each put, so the map never stays above maxEntries.
    return size() > this.maxEntries;
  }
}
