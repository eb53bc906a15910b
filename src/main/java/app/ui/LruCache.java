/*
 * LinkedHashMap in insertion order used as a bounded LRU cache. get re-inserts each hit so it
 * becomes newest, and removeEldestEntry evicts the oldest entry by mode: mode 0 allows 20 list
 * values, mode 1 allows 500, and other modes follow YahooImageLoader.bitmapCacheSize.
 */
package app.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache extends LinkedHashMap {

	public final int mode;

	/**
	 * capacity only sizes the map; eviction uses the mode 2 limit from bitmapCacheSize.
	 */
	public LruCache(int capacity) {
		super(capacity);
		this.mode = 2;
	}

	public LruCache(int mode, byte tag) {
		// Mode 1 starts at 500 slots, others at 20.
		super(mode == 1 ? 500 : 20);
		this.mode = mode;
	}

	@Override
	public final boolean removeEldestEntry(Map.Entry eldest) {
		switch(mode){
			case 0 : {
				boolean ret = false;
				if (size() > 20) {
					// The evicted list's slots are nulled before removal, so other holders of that
					// list see only nulls.
					ArrayList al = (ArrayList) eldest.getValue();
					for (int ii = 0 ; ii < al.size() ; ii++){
						al.set(ii, null);
					}
					eldest.setValue(null);
					ret = true;
				}
				return ret;
			}
			case 1 : {
				boolean ret = false;
				if (size() > 500) {
					eldest.setValue(null);
					ret = true;
				}
				return ret;
			}
			default : {
				return size() > YahooImageLoader.bitmapCacheSize;
			}
		}
	}

	@Override
	public final Object get(Object key) {
		switch(mode){
			case 0 : {
				// Modes 0 and 1 need Long keys and mode 2 String keys, or the cast throws.
				ArrayList e = (ArrayList) super.get(key);
				if (e != null) {
					//入れ直して最新の位置へ移す
					remove(key);
					put((Long) key, e);
				}
				return e;
			}
			case 1 : {
				Pair e = (Pair) super.get(key);
				if (e != null) {
					//入れ直して最新の位置へ移す
					remove(key);
					put((Long) key, e);
				}
				return e;
			}
			default : {
				String e = (String) super.get(key);
				if (e != null) {
					remove(key);
					put((String) key, e);
				}
				return e;
			}
		}
	}

}
