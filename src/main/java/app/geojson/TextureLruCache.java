/*
 * Bounds a map to maxSize entries with least-recently-used eviction and disposes of evicted values
 * according to mode. Modes 0 and 1 hold meshes and textures, whose GL ids are queued on the
 * TileRenderer for later deletion. Other modes hold bitmaps, which are recycled. The map keeps
 * insertion order, so get moves each hit to the newest position by removing and re-adding it. put
 * then calls removeEldestEntry, which drops the oldest entry once size passes maxSize.
 */
package app.geojson;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.TileImageLoader;

@SuppressWarnings("serial")
public final class TextureLruCache<K, V> extends LinkedHashMap<K, V> {

	public final Object renderer;
	public final int maxSize;
	public final int mode;

	public TextureLruCache(Object renderer, int initialCapacity, int maxSize, int mode) {
		super(initialCapacity);
		this.mode = mode;
		this.renderer = renderer;
		this.maxSize = maxSize;
	}


	@Override
	@SuppressWarnings("unchecked")
	public final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		TileRenderer tr;
		boolean remove;
		switch (mode) {
		case 0: // VBO
			if (remove = size() > maxSize) {
				IndexedMeshData buf = (IndexedMeshData) eldest.getValue();
				tr = (TileRenderer) renderer;
				synchronized (tr.cachedIconKeys) {
					if (buf.vertexVbo != null) tr.cachedIconKeys.add(buf.vertexVbo);
					if (buf.indexVbo != null) tr.cachedIconKeys.add(buf.indexVbo);
					// 破棄待ちIDが増えすぎた場合 強制パージ
					if (tr.cachedIconKeys.size() > 300 && System.currentTimeMillis() > tr.lastFrameTime) {
						// This is reached with more than 300 pending ids once the clock is past
						// lastFrameTime. The renderer's refresh task then runs immediately while
						// the id list is still locked.
						TileRenderer.logDebug("FORCE PURGE vboIdForPurge");
						tr.onRefreshTask.run();
					}
				}
			}
			break;
		case 1: // テクスチャ
			if (remove = size() > maxSize) {
				Texture base = (Texture) eldest.getValue();
				tr = (TileRenderer) renderer;
				synchronized (tr.cachedTileKeys) {
					tr.cachedTileKeys.add(base.textureId);
					// 破棄待ちIDが増えすぎた場合 強制パージ
					if (tr.cachedTileKeys.size() > 300 && System.currentTimeMillis() > tr.lastFrameTime) {
						TileRenderer.logDebug("FORCE PURGE texIdForPurge");
						tr.onRefreshTask.run();
					}
				}
			}
			break;
		default: // ビットマップ
			if (remove = size() > maxSize) {
				final Bitmap b;
				if (eldest.getValue() != null) {
					b = (Bitmap) eldest.getValue();
				} else {
					b = null;
				}
				// The entry's value is cleared before the bitmap is recycled.
				eldest.setValue(null);
				if (b != null) {
					// 共有のブランク画像は破棄しない
					TileImageLoader tl = ((TileImageLoader) renderer);
					if (tl.blankBitmap == null || (b != tl.blankBitmap)) {
						b.recycle();
					}
				}
			}
		}
		return remove;
	}


	@SuppressWarnings("unchecked")
	@Override
	public final V get(Object key) {
		switch (mode) {
		case 0: // VBO
			IndexedMeshData r1 = (IndexedMeshData) super.get(key);
			if (r1 != null) {
				// Removing before re-adding keeps the size unchanged, so moving a hit never evicts
				// anything. A miss returns null and leaves the order alone.
				remove(key);
				put((K) key, (V) r1);
			}
			return (V) r1;
		case 1: // テクスチャ
			Texture r2 = (Texture) super.get(key);
			if (r2 != null) {
				remove(key);
				put((K) key, (V) r2);
			}
			return (V) r2;
		default: // ビットマップ
			Bitmap r3 = (Bitmap) super.get(key);
			if (r3 != null) {
				remove(key);
				put((K) key, (V) r3);
			}
			return (V) r3;
		}
	}

}
