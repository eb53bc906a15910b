package app.ui;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insertion-ordered map made into an LRU cache: get moves a hit to the end, so the eldest entry
 * is the one least recently read.
 */
public final class BitmapLruCache extends LinkedHashMap {
	public final int maxSize;
	public final boolean recycleEvicted;
	public BitmapLruCache(int initialCapacity, int maxEntries, boolean autoRecycle) {
		super(initialCapacity);
		maxSize = maxEntries;
		recycleEvicted = autoRecycle;
	}

	/** Holds at most maxEntries bitmaps; the ones it drops are left to the garbage collector, as a list may still show them. */
	public BitmapLruCache(int maxEntries) {
		this(maxEntries, maxEntries, false);
	}

	@Override
	public final Object get(Object key) {
		Object value = super.get(key);
		if (value != null) {
			remove(key);
			put((String) key, (Bitmap) value);
		}
		return value;
	}

	@Override
	public final boolean removeEldestEntry(Map.Entry entry) {
		// At most one entry is evicted per put, once the size passes maxEntries.
		if (size() > maxSize) {
			// The value is cleared before recycling. When autoRecycle is off, evicted bitmaps are
			// not recycled here.
			Bitmap bmp = recycleEvicted ? (Bitmap) entry.getValue() : null;
			entry.setValue(null);
			if (bmp != null) bmp.recycle();
			return true;
		}
		return false;
	}
}
