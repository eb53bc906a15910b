/*
 * Background thread that keeps an in-memory bitmap cache of map tiles filled, reading first from
 * the on-disk tile cache and handing downloads to a LoaderThread queue. Callers register tile keys
 * with UI callbacks in pendingTiles or pendingTasks, or post a viewport request through
 * requestTile, which wakes run through the shared semaphore. Each pass of run serves a requested
 * area first, then pending tiles, then pending tasks, and otherwise waits up to two seconds.
 * Static helpers build tile keys, cache keys and tile URLs, fetch and throttle downloads, and
 * answer single-point altitude queries.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageLoader2 extends Thread {

	/**
	 * Built once when the class loads, from the cached flag and the app version name, so
	 * MainAct.appContext must already be set by then; it is sent with every download made through
	 * fetchBytes and fetchBytesStrict.
	 */
	public static final String userAgent =
	(AppUtil.getCachedBool() ? "Chizroid Reality " : "chizroid ") + AppUtil.getVersionName(MainAct.appContext);
	static { logDebug("UA=" + userAgent); }

	/**
	 * Maps a tile key to its callback; run moves each entry into tileQueue as a TileCacheTask and
	 * removes it, so putting a key again before that just replaces the callback.
	 */
	public static final ConcurrentHashMap pendingTasks = new ConcurrentHashMap();

	/**
	 * Hillshade tile map description shared by all instances; its id goes into type 3 cache keys,
	 * and type 3 lookups return null while it is unresolved.
	 */
	public static CellSourceParser hillshadeSource;

	public String label;
	public Runnable info;

	/**
	 * Checked between tiles and tasks; once it is set, run leaves its loop, stops tileQueue and
	 * recycles every cached bitmap.
	 */
	public volatile boolean stopRequested;

	/**
	 * Entry limit for imageCache, copied from MainAct.defaultZoom at construction.
	 */
	public static int bitmapCacheSize;
	/**
	 * Maps a tile key to its Bitmap, evicting the least recently used entry first and recycling
	 * each bitmap it evicts.
	 */
	public final Map imageCache;

	/**
	 * Maps a tile key to the UI callback to run once the tile is ready; the map is
	 * insertion-ordered and synchronized, but iterating over its keys still needs its lock.
	 */
	public final Map pendingTiles;
	public final Object lock = new Object();

	/**
	 * Zoom of the visible map; tiles at other zooms, apart from the map view's lower, upper and
	 * overlay zooms, are dropped rather than loaded.
	 */
	public int currentZoom;
	/**
	 * Horizontal pixel span of a requested area, twice the width given to the constructor.
	 */
	public int tileSize;
	public final Handler uiHandler;
	/**
	 * URLs that loadMapImage refuses to fetch; guarded by its own lock.
	 */
	public final HashSet ignoredUrls = new HashSet();
	public LoaderThread tileQueue;
	/**
	 * Released by requestTile to wake run from its idle wait; because it is static, a newer
	 * instance replaces it for all callers.
	 */
	public static Semaphore wakeSignal;
	/**
	 * Latest area request as "x y h"; each request overwrites the last, so only the newest
	 * unserved one is handled, and an empty string means there is none.
	 */
	public static String requestedArea = "";
	/**
	 * Time the last throttled download began, shared by all instances under the class lock.
	 */
	public static long lastFetchTime;

	/**
	 * Resolves the hillshade source and builds the caches before starting tileQueue, since the
	 * queued tasks call back into this loader. The semaphore starts with one permit, so the first
	 * idle wait in run returns at once.
	 */
	public ImageLoader2(int width, Handler uiHandler, int queueConcurrency) {
		tileSize = width * 2;
		this.uiHandler = uiHandler;
		bitmapCacheSize = MainAct.defaultZoom;
		logDebug("BITMAP_CACHE_SIZE=" + bitmapCacheSize);
		imageCache = newLruCache(bitmapCacheSize, true);
		cacheTimes = new ConcurrentHashMap();
		hillshadeSource = TileMapUtil.findTileMapByPath(MainAct.appContext
		, "/cyberjapandata.gsi.go.jp/xyz/hillshademap/"
		);
		pendingTiles = Collections.synchronizedMap(new LinkedHashMap());
		wakeSignal = new Semaphore(1);
		tileQueue = new LoaderThread(queueConcurrency);
		tileQueue.start();
	}

	/**
	 * Lists, for each zoom in the given order, the tile keys that cover a bounding box, optionally
	 * keeping only tiles that touch a polygon. The box is converted to 256-pixel tile indices and
	 * widened by one tile on the right and bottom. For example, corners at pixels (300, 700) and
	 * (900, 1000) give columns 1 to 4 and rows 2 to 4, twelve keys. polyYs must be as long as
	 * polyXs, and a null or empty polyXs turns filtering off.
	 */
	public static LinkedHashMap buildAreaKeys(List zooms
	, int topMicroDeg, int leftMicroDeg, int bottomMicroDeg, int rightMicroDeg
	, int mapType, List polyXs, List polyYs
	) {
		LinkedHashMap out = new LinkedHashMap();
		double[] px = null;
		double[] py = null;
		// The polygon vertices are copied once into arrays that are reused for every tile test.
		if (polyXs != null && !polyXs.isEmpty()) {
			int n = polyXs.size();
			px = new double[n];
			py = new double[n];
			for (int i = 0; i < n; i++) {
				px[i] = (Integer)polyXs.get(i);
				py[i] = (Integer)polyYs.get(i);
			}
		}

		Iterator e = zooms.iterator();
		while (e.hasNext()) {
			int z = (Integer)e.next();
			ArrayList tiles = new ArrayList();

			int[] tmpP = new int[2];
			GeoUtil.microDegToPixel(topMicroDeg, leftMicroDeg, z, tmpP);
			int leftTile = tmpP[0] / 256;
			int topTile = tmpP[1] / 256;
			GeoUtil.microDegToPixel(bottomMicroDeg, rightMicroDeg, z, tmpP);
			int rightTile = tmpP[0] / 256 + 1;
			int bottomTile = tmpP[1] / 256 + 1;

			logDebug(topTile + "," + bottomTile + "," + leftTile + "," + rightTile);
			for (int tileY = topTile; tileY <= bottomTile; tileY++) {
				for (int tileX = leftTile; tileX <= rightTile; tileX++) {
					String ak = makeTileKey(tileX, tileY, z, mapType);

					// A tile passes the filter if any polygon edge crosses its micro-degree
					// rectangle or any of its four corners lies inside the polygon; the checks
					// stop at the first hit.
					if (px != null) {
						int[] tmpM = new int[2];
						GeoUtil.pixelToMicroDeg(tmpM, tileX * 256.0F, tileY * 256.0F, z);
						int tileLeftLon  = tmpM[0];
						int tileTopLat   = tmpM[1];

						GeoUtil.pixelToMicroDeg(tmpM, (tileX + 1) * 256.0F, (tileY + 1) * 256.0F, z);
						int tileRightLon = tmpM[0];
						int tileBottomLat = tmpM[1];

						int segCount = px.length;
						boolean isInPolygon = false;
						// Tests the edges between consecutive vertices; the closing edge is tested
						// below only if none of these hit.
						for (int i = 1; i < segCount; i++) {
							if (GeoUtil.segmentIntersectsRect(px[i - 1], py[i - 1],
							px[i], py[i],
							(double)tileLeftLon, (double)tileRightLon,
							(double)tileBottomLat, (double)tileTopLat)) {
								isInPolygon = true;
								break;
							}
						}
						if (!isInPolygon) {
							// closing edge from the last vertex back to the first, then tile corners
							if (GeoUtil.segmentIntersectsRect(px[segCount - 1], py[segCount - 1],
							px[0], py[0],
							(double)tileLeftLon, (double)tileRightLon,
							(double)tileBottomLat, (double)tileTopLat)) {
								isInPolygon = true;
							} else if (GeoUtil.pointInPolygon(px, py, tileLeftLon, tileTopLat)) {
								isInPolygon = true;
							} else if (GeoUtil.pointInPolygon(px, py, tileRightLon, tileTopLat)) {
								isInPolygon = true;
							} else if (GeoUtil.pointInPolygon(px, py, tileLeftLon, tileBottomLat)) {
								isInPolygon = true;
							} else if (GeoUtil.pointInPolygon(px, py, tileRightLon, tileBottomLat)) {
								isInPolygon = true;
							}
						}
						if (!isInPolygon) {
							logDebug("Skip polygon:" + ak);
							continue;
						}
					}
					logDebug("AreaKey:" + ak);
					tiles.add(ak);
				}
			}
			// If a zoom appears twice in the list, the later entry overwrites the earlier one.
			out.put(z, tiles);
		}
		return out;
	}

	/**
	 * Builds the disk cache key for a tile: decimal parts joined by dashes, or upper-case hex
	 * parts when the path-style cache is used, then a prefix set by map type. For tile 10, 26 at
	 * zoom 5 with type 1 this gives V-10-26-5 or V-A-1A-5. Type 3 uses the hillshade source id,
	 * and any other type, including 4, throws, so callers map 4 to 1 first.
	 */
	public static String makeCacheKey(boolean usePathStyleCache, int tileX, int tileY, int zoom, int mapType) {
		String base;
		if (!usePathStyleCache) {
			base = String.valueOf(tileX) + "-" + String.valueOf(tileY) + "-" + String.valueOf(zoom);
		} else {
			base = Integer.toHexString(tileX).toUpperCase()
			+ "-"
			+ Integer.toHexString(tileY).toUpperCase()
			+ "-"
			+ Integer.toHexString(zoom).toUpperCase();
		}

		if (mapType == 1) {
			return "V-" + base;
		}
		if (mapType == 2) {
			return "VR-" + base;
		}
		if (mapType == 3) {
			return "W" + hillshadeSource.id + "-" + base;
		}
		throw new IllegalArgumentException("mapType=" + mapType);
	}

	public final ConcurrentHashMap cacheTimes;

	/**
	 * Synchronized wrapper around a BitmapLruCache built with size for both of its size arguments.
	 */
	public static Map newLruCache(int size, final boolean recycleOnEvict) {
		return Collections.synchronizedMap(new BitmapLruCache(size, size, recycleOnEvict));
	}

	/**
	 * Reverses makeTileKey: "3 5 12 1" fills out with 3, 5, 12 and 1; a key with fewer than four
	 * numeric parts throws.
	 */
	public static void parseKey(String key, int[] out) {
		String[] parts = key.split(" ");
		out[0] = Integer.parseInt(parts[0]);
		out[1] = Integer.parseInt(parts[1]);
		out[2] = Integer.parseInt(parts[2]);
		out[3] = Integer.parseInt(parts[3]);
	}

	/**
	 * Recycles every bitmap in the map and then clears it. A failure part way through is logged
	 * and leaves the map uncleared, and the logged count covers only the bitmaps recycled before
	 * it.
	 */
	public static void recycleBitmaps(Map m) {
		logDebug("freeAllCacheData");
		if (m == null) {
			logDebug("imageCache == null");
			return;
		}
		int c = 0;
		try {
			Iterator i = m.values().iterator();
			while (i.hasNext()) {
				((Bitmap)i.next()).recycle();
				c++;
			}
			m.clear();
		} catch (Exception e) {
			logDebug(e.toString());
		}
		logDebug(c + " Bitmaps recycled.");
	}

	/**
	 * Returns the downloaded bytes, or null on any failure.
	 */
	public static byte[] fetchBytes(String path) {
		try {
			return GeoJsonUtil.downloadBytes(path, userAgent, null);
		} catch (Exception e) {
			// An SSL-related failure on the other API host checked here posts a reset task to the
			// main handler, but only while that loader is not initialized; a failure with no
			// message is swallowed by the inner catch.
			if (!YahooImageLoader.initialized) {
				try {
					if (e.getMessage().toLowerCase().contains("ssl")
					&& path.contains("yahooapis.jp")) {
						MainAct.mainHandler.post(new ResetRunnable(5));
					}
				} catch (Exception ignore) {}
			}
			if (MainAct.debugMode) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Like fetchBytes, but serialized on the class lock: a missing resource, and any failure whose
	 * message contains 403, both come out as FileNotFoundException, while other failures return
	 * null.
	 */
	public static synchronized byte[] fetchBytesStrict(String path)
	throws FileNotFoundException {
		try {
			return GeoJsonUtil.downloadBytes(path, userAgent, null);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("403")) {
				throw new FileNotFoundException("403");
			}
			if (MainAct.debugMode) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads a tile from the disk cache only, with no network access. Type 3 needs the hillshade
	 * source, which is resolved here on first use; the method returns null if it is still missing.
	 * Type 4 is read as type 1. The tile x doubles as the cache's primary hash, and writing tile
	 * files is allowed only with the path-style cache and a type other than 3.
	 */
	public static Bitmap getCachedMapImage(int tileX, int tileY, int zoom
	, int mapType, Date cacheDate
	) {
		if (hillshadeSource == null && mapType == 3) {
			hillshadeSource = TileMapUtil.findTileMapByPath(MainAct.appContext
			, "/cyberjapandata.gsi.go.jp/xyz/hillshademap/"
			);
			if (hillshadeSource == null) {
				return null;
			}
		}
		if (mapType == 4) {
			mapType = 1;
		}
		boolean usePathStyleCache = SettingsStore.isCyberJpCacheOnSd(MainAct.appContext);
		String cacheKey = makeCacheKey(usePathStyleCache, tileX, tileY, zoom, mapType);
		logDebug("getCachedMapImage:Hash=" + tileX);
		boolean allowWriteTiles = (!usePathStyleCache) || (mapType == 3)
		? false
		: true;
		return decodeCachedBitmap(cacheKey, tileX, usePathStyleCache
		, cacheDate, allowWriteTiles
		);
	}

	/**
	 * Loads and decodes cached bytes under imageLock, so only one thread reads the disk cache at a
	 * time. The decode uses RGB_565 or ARGB_8888 according to MainAct.useRgb565, and the method
	 * returns null when nothing is cached.
	 */
	public static Bitmap decodeCachedBitmap(String cacheKey, int primaryHash
	, boolean usePathStyleLongTerm, Date cacheDate, boolean allowWriteTiles
	) {
		synchronized (ImageLoader2.imageLock) {
			byte[] data = ImageCache.loadCache(MainAct.appContext,
			cacheKey, primaryHash, usePathStyleLongTerm,
			cacheDate, allowWriteTiles);
			if (data != null) {
				return BookmarkStorage.decodeBitmap(data,
					MainAct.useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			}
		}
		return null;
	}

	/**
	 * Downloads, decodes and caches one tile; it returns null when offline, when the fetch fails
	 * or when the data cannot be decoded. On success it stores the raw bytes in the disk cache if
	 * a context exists, and sets fetchDate to now.
	 */
	public static Bitmap downloadMapImage(String cacheKey, int primaryHash
	, String url, boolean usePathStyleLongTerm, Date fetchDate
	, boolean allowWriteTiles
	) {
		if (SettingsStore.isMapViewOffline(MainAct.appContext)) {
			return null;
		}

		boolean isCyberJp = (url != null && url.contains("cyberjapandata.gsi.go.jp"))
		? true : false;
		// requests to other hosts are spaced at least 100 ms apart
		int interval = isCyberJp ? 0 : 100;
		// Requests to other hosts are spaced 100 ms apart: lastFetchTime moves forward by the
		// interval and the caller sleeps until then, so after a start at T a call at T+30 sleeps
		// 70 ms. The sleep holds the class lock, so other class-locked methods wait as well.
		synchronized (ImageLoader2.class) {
			lastFetchTime += interval;
			long waitTime = Math.max(0L, lastFetchTime - System.currentTimeMillis());
			if (waitTime > 0L) {
				SystemClock.sleep(waitTime);
			}
			lastFetchTime = System.currentTimeMillis();
		}

		logDebug("GET " + url);
		byte[] data = fetchBytes(url);
		if (data != null) {
			Bitmap bmp = BookmarkStorage.decodeBitmap(data);
			if (bmp != null) {
				int height = bmp.getHeight();
				Context context = MainAct.appContext;
				if (context != null) {
					ImageCache.saveCache(context, cacheKey, primaryHash,
					data, usePathStyleLongTerm, allowWriteTiles);
				}
				fetchDate.setTime(System.currentTimeMillis());
				return bmp;
			}
		}
		return null;
	}

	/**
	 * Static and synchronized, so downloads through here run one at a time across all instances; a
	 * URL in the given set returns null without any network use.
	 */
	public static synchronized Bitmap loadMapImage(HashSet e, int tileX, int tileY
	, int zoom, int mapType, boolean usePathStyleLongTerm, Date d
	) {
		if (mapType == 4) {
			mapType = 1;
		}

		String url = buildTileUrl(tileX, tileY, zoom, mapType);
		synchronized (e) {
			if (e.contains(url)) {
				if (MainAct.debugMode) {
					logDebug("ignoreUrl:" + e.size() + ":" + url);
				}
				return null;
			}
		}

		String cacheKey = makeCacheKey(usePathStyleLongTerm, tileX, tileY, zoom, mapType);
		boolean allowWriteTiles = (!usePathStyleLongTerm) || (mapType == 3)
		? false
		: true;
		return downloadMapImage(cacheKey, tileX, url, usePathStyleLongTerm
		, d, allowWriteTiles
		);
	}

	public static final Object imageLock = new Object();

	/**
	 * Downloads a tile through loadMapImage using this loader's ignored URL set. A hillshade
	 * request returns null while the hillshade source is unresolved, because makeCacheKey would
	 * need its id.
	 */
	public final synchronized Bitmap getMapImage(int tileX, int tileY, int zoom
	, int mapType, Date cacheDate
	) {
		if (hillshadeSource == null && mapType == 3) { return null; }
		if (mapType == 4) { mapType = 1; }
		final boolean usePathStyle = SettingsStore.isCyberJpCacheOnSd(MainAct.appContext);
		Bitmap bmp = loadMapImage(ignoredUrls, tileX, tileY, zoom, mapType, usePathStyle, cacheDate);
		if (bmp != null && (!usePathStyle)) {
			String key = makeCacheKey(usePathStyle, tileX, tileY, zoom, mapType);
			String cacheKey = makeCacheKey(usePathStyle, tileX, tileY, zoom, mapType);
			if (!cacheKey.equals(key)) {
				logDebug("delete old cache:" + cacheKey + ":" + ImageCache.deleteCache(MainAct.appContext, cacheKey, 0, false, usePathStyle));
			}
		}
		return bmp;
	}

	/**
	 * Posts the task with a 200 ms delay unless another task was posted within the last 200 ms; a
	 * dropped task is not retried. For example, calls at 0, 150 and 250 ms post only the first and
	 * the third.
	 */
	public static void postThrottled(Handler handler, Runnable task) {
		if (System.currentTimeMillis() > nextPostTime) {
			nextPostTime = System.currentTimeMillis() + 200;
			handler.postDelayed(task, 200);
		}
	}

	public static void logDebug(String msg) {
		if (MainAct.debugMode) {
			Log.d("**chiz CyberJpImageLder", msg);
		}
	}

	/**
	 * Maps type 2 to the relief layer, type 3 to the hillshade layer and any other type to the
	 * standard layer, with zoom, x and y as path segments.
	 */
	public static String buildTileUrl(int tileX, int tileY, int zoom, int mapType) {
		if (mapType == 4) {
			mapType = 1;
		}
		if (mapType == 2) {
			return "https://cyberjapandata.gsi.go.jp/xyz/relief/" + zoom + "/" + tileX + "/" + tileY + ".png";
		}
		if (mapType == 3) {
			return "https://cyberjapandata.gsi.go.jp/xyz/hillshademap/" + zoom + "/" + tileX + "/" + tileY + ".png";
		}
		return "https://cyberjapandata.gsi.go.jp/xyz/std/" + zoom + "/" + tileX + "/" + tileY + ".png";
	}

	/**
	 * Space-separated in-memory key for a tile, read back by parseKey; it is distinct from the
	 * dash-separated disk cache key.
	 */
	public static String makeTileKey(int tileX, int tileY, int zoom, int mapType) {
		return tileX + " " + tileY + " " + zoom + " " + mapType;
	}

	/**
	 * Drops the tile's callback and posts it through postThrottled unless the map scrolled within
	 * the last 500 ms. Either way the callback is gone from pendingTiles, so one that is skipped
	 * or throttled never runs from here.
	 */
	public final void removePending(String key) {
		Map m = pendingTiles;
		Runnable task = (Runnable)m.get(key);
		if (task != null) {
			m.remove(key);
			if (System.currentTimeMillis() > CyberJpMapView.lastScrollTime + 500L) {
				postThrottled(uiHandler, task);
			}
		}
	}

	/**
	 * Runs in two passes over snapshots of the pending keys. The first pass serves tiles already
	 * in memory or on disk and fires their callbacks. The second queues downloads at priority 0
	 * for tiles at a zoom the map still shows and drops the rest. Keys added during a pass wait
	 * for the next call.
	 */
	public final void processPendingTiles() {
		int[] keyParts = new int[4];
		Date cacheDate = new Date(0L);
		HashSet<String> keysToProcess = new HashSet<String>();

		// Copying the keys under the lock lets the loop below call removePending while other
		// threads keep adding keys.
		synchronized (pendingTiles) {
			keysToProcess.addAll(pendingTiles.keySet());
		}

		int zoom, mapType;
		for (String key : keysToProcess) {
			if (stopRequested) { return; }
			parseKey(key, keyParts);
			if (imageCache.containsKey(key)) {
				removePending(key);
				continue;
			}

			Bitmap bm = getCachedMapImage(keyParts[0], keyParts[1], keyParts[2], keyParts[3], cacheDate);
			if (bm != null) {
				imageCache.put(key, bm);
				cacheTimes.put(key, cacheDate.getTime());
				removePending(key);
				if (MainAct.debugMode) {
					String url = buildTileUrl(keyParts[0], keyParts[1], keyParts[2], keyParts[3]);
					logDebug("pri-cached3:L" + url);
				}
			}
		}

		keysToProcess.clear();
		synchronized (pendingTiles) {
			keysToProcess.addAll(pendingTiles.keySet());
		}
		for (String key : keysToProcess) {
			if (stopRequested) { return; }
			parseKey(key, keyParts);

			if (imageCache.containsKey(key)) {
				removePending(key);
				continue;
			}
			zoom = keyParts[2];
			mapType = keyParts[3];
			// The overlay zoom counts only for types other than 1.
			if (zoom == currentZoom || zoom == CyberJpMapView.lowerZoom || zoom == CyberJpMapView.upperZoom || (mapType != 1 && zoom == CyberJpMapView.overlayZoom)) {
				int tx = keyParts[0];
				int ty = keyParts[1];
				tileQueue.enqueue(0, key, new TileCacheRunnable(this, zoom, keyParts[3], tx, ty, key, 0));
				// The key is removed without posting its callback, since a download has been
				// queued for it.
				pendingTiles.remove(key);
			} else {
				removePending(key);
				if (MainAct.debugMode) {
					logDebug("skip pri:" + keyParts[0] + "," + keyParts[1] + "," + keyParts[2] + "," + keyParts[3]);
				}
			}
		}
	}

	@Override
	public final void run() {
		logDebug("ImageLoader started.");
		Date cacheDate = new Date(0L);
		int[] nw = new int[2];
		long idleLoggedAt = 0L;

		mainLoop:
		while (true) {
			if (stopRequested) {
				break;
			}

			String requestedTile = "";
			int ty;
			int tx;
			int h;
			// The request is taken and cleared in one step, so a request that arrives later starts
			// a fresh pass.
			synchronized (requestedArea) {
				if (requestedArea.length() > 0) {
					requestedTile = requestedArea;
					requestedArea = "";
					int p0 = 0;
					int p1 = requestedTile.indexOf(" ");
					tx = Integer.parseInt(requestedTile.substring(p0, p1));
					p0 = p1 + 1;
					p1 = requestedTile.indexOf(" ", p0);
					ty = Integer.parseInt(requestedTile.substring(p0, p1));
					h = Integer.parseInt(requestedTile.substring(p1 + 1));
				} else {
					tx = 0;
					ty = 0;
					h = 0;
				}
			}
			// A zero coordinate counts as no request.
			if (tx != 0 && ty != 0) {
				int width = tileSize;
				int zoom = currentZoom;
				GeoUtil.microDegToPixel(tx, ty, zoom, nw);
				double dx = nw[0];
				Double.isNaN(dx);
				double dy = nw[1];
				Double.isNaN(dy);
				// Centers a window of tileSize by h pixels on the point. With point pixel (1000,
				// 600), tileSize 512 and h 400, the window starts at (744, 400) and spans tiles 2
				// to 4 across and 1 to 3 down, nine tiles in all.
				int pixelLeft = (int)(dx + 0.5) - width / 2;
				int pixelTop = (int)(dy + 0.5) - h / 2;
				int startTileX = pixelLeft / 256;
				int startTileY = pixelTop / 256;
				int endTileX = (pixelLeft + width) / 256;
				int endTileY = (pixelTop + h) / 256;
				for (int tileY = startTileY; tileY <= endTileY; tileY++) {
					for (int tileX = startTileX; tileX <= endTileX; tileX++) {
						// Pending callbacks are serviced between tiles, so a large area does not
						// hold them up.
						if (!pendingTiles.isEmpty()) {
							processPendingTiles();
						}
						if (stopRequested) { break mainLoop; }
						// Area requests always load the type 1 layer.
						int mapType = 1;
						String key = makeTileKey(tileX, tileY, zoom, mapType);
						if (imageCache.containsKey(key)) {
							continue;
						}
						if (zoom != currentZoom && zoom != CyberJpMapView.lowerZoom && zoom != CyberJpMapView.upperZoom) {
							logDebug("skipped:" + key);
							pendingTiles.remove(key);
							continue;
						}
						Bitmap bmp = getCachedMapImage(tileX, tileY, zoom, mapType, cacheDate);
						if (bmp != null) {
							imageCache.put(key, bmp);
							cacheTimes.put(key, cacheDate.getTime());
							if (pendingTiles.containsKey(key)) {
								// Posted directly here, unlike the throttled post in
								// removePending.
								uiHandler.post((Runnable)pendingTiles.get(key));
							}
							logDebug("cached2:" + key);
						} else {
							// Tiles missing from the disk cache are queued for download at
							// priority 1.
							tileQueue.enqueue(1, key, new CacheTask(this, zoom, tileX, tileY, key));
						}
						// Any pending callback for this key is dropped, whether it was just posted
						// or the tile was queued.
						pendingTiles.remove(key);
					}
				}
				continue;
			}

			if (!pendingTiles.isEmpty()) {
				processPendingTiles();
				continue;
			}

			// Each task is moved into tileQueue and removed; the ConcurrentHashMap iterator
			// tolerates entries added in the meantime.
			if (!pendingTasks.isEmpty()) {
				int[] taskParts = new int[4];
				Iterator<Map.Entry> iter = pendingTasks.entrySet().iterator();
				while (iter.hasNext() && (!stopRequested)) {
					Map.Entry entry = iter.next();
					String taskKey = (String)entry.getKey();
					Runnable task = (Runnable)entry.getValue();
					parseKey(taskKey, taskParts);
					int taskX = taskParts[0];
					int taskY = taskParts[1];
					int taskZoom = taskParts[2];
					int taskType = taskParts[3];
					tileQueue.enqueue(1, taskKey, new TileCacheTask(this, taskZoom, taskType, taskX, taskY, taskKey, task));
					iter.remove();
				}
				continue;
			}

			long now = System.currentTimeMillis();
			if (now > idleLoggedAt + 5000L) {
				logDebug("## IDLE ##");
				idleLoggedAt = now;
			}
			// Waits up to 2 s for requestTile; a timeout or an interrupt just starts another pass.
			try {
				wakeSignal.tryAcquire(2000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {}
		}

		// On shutdown the queue is stopped and released, then every bitmap in imageCache is
		// recycled and the cache cleared.
		if (tileQueue != null) {
			tileQueue.setStop();
			tileQueue = null;
		}
		recycleBitmaps(imageCache);
		logDebug("ImageLoader stopped.");
	}

	/**
	 * Earliest time at which postThrottled will post again.
	 */
	public static long nextPostTime;

	/**
	 * Replaces any unserved request and releases a permit so an idle run loop wakes at once; it
	 * does nothing until a loader has been constructed.
	 */
	public static void requestTile(int x, int y, int h) {
		String q = requestedArea;
		if (q == null || wakeSignal == null) return;
		synchronized (q) {
			requestedArea = (x + " " + y + " " + h);
			wakeSignal.release();
		}
	}

	/**
	 * Last altitude answer, keyed by "lat lon"; only an identical repeat query is served from it.
	 */
	public static Pair cache = null;

	/**
	 * Returns the elevation at a point as a PoiData with amount set. The Japan test uses
	 * micro-degrees, so 35.5 becomes 35500000. Points outside Japan go through
	 * AppUtils.fetchAltitudes, with label null and kind 0. Other points query the elevation API,
	 * and its JSON supplies amount, source label and kind. Any failure, including a response
	 * without elevation, throws IOException and leaves the cache unchanged.
	 */
	public static PoiData queryAltitude(double latDeg, double lonDeg)
	throws IOException {
		String key = latDeg + " " + lonDeg;
		if (cache != null
		&& ((String)cache.first).equals(key)) {
			return (PoiData)cache.second;
		}
		boolean inJapan = GeoUtil.isInJapan(
			(int)(1E06 * lonDeg), (int)(latDeg * 1E06));
		if (!inJapan) {
			YahooImageLoader.log("new AltitudeQuery: size=1");
			float[] lats = {(float)latDeg};
			float[] lons = {(float)lonDeg};
			int[] outEle = new int[1];
			if (!AppUtils.fetchAltitudes(lats, lons, outEle, 0, 0)) {
				throw new IOException("YALT error");
			}
			int altitude = outEle[0];
			PoiData out = new PoiData();
			out.amount = altitude;
			out.label = null;
			out.kind = 0;
			cache = new Pair(key, out);
			return out;
		}
		String url = "https://cyberjapandata2.gsi.go.jp/general/dem/scripts/getelevation.php"
			+ "?outtype=JSON&lon=" + lonDeg + "&lat=" + latDeg;
		if (MainAct.debugMode) {
		 	Log.d("**chiz GsiAltApi", url);
		}
		byte[] data = fetchBytes(url);
		Pair elevationData = null;
		if (data != null) {
			String response = new String(data);
			if (MainAct.debugMode) {
				Log.d("**chiz GsiAltApi", response);
			}
			try {
				JSONObject json = new JSONObject(response);
				String hsrc = json.optString("hsrc");
				// Known source labels are replaced by short DEM codes; any other label passes
				// through unchanged, and a missing one becomes an empty string.
				if ("5m（レーザ）".equals(hsrc)) {
					hsrc = "DEM5A";
				} else if ("5m（写真測量）".equals(hsrc)) {
					hsrc = "DEM5B";
				} else if ("10m".equals(hsrc)) {
					hsrc = "DEM10B";
				}
				double elevation = json.getDouble("elevation");
				elevationData = new Pair(elevation, hsrc);
			} catch (JSONException e) {
				if (MainAct.debugMode) {
					e.printStackTrace();
				}
			}
		}
		if (elevationData == null) {
			throw new IOException("return null");
		}
		PoiData out = new PoiData();
		out.amount = ((Double)elevationData.first).doubleValue();
		String hsrc = out.label = (String)elevationData.second;
		// Kind 1 marks a 5 m DEM source, DEM5A or DEM5B; anything else gets 0.
		out.kind = hsrc.contains("DEM5") ? 1 : 0;
		cache = new Pair(key, out);
		return out;
	}
}
