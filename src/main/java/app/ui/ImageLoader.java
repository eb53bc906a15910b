/*
 * Background thread that loads external map tile bitmaps into a bounded cache. A map point arrives
 * through the static request string set by postRequest, which also releases a semaphore to wake
 * the loop. The loop converts that point to map pixels using the bounding box and map size, then
 * loads every tile in a window around it. Callers can queue a runnable per tile with requestTile;
 * drainCompletedTasks loads those tiles and posts the runnables to the handler, and it runs before
 * each window tile so queued tiles come first. When stopped, the loop stops the fetch thread and
 * recycles the cached bitmaps.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.ui.StringUtil;

public final class ImageLoader extends Thread {
    /**
     * Capacity is twice MainAct.defaultZoom, read once when the class loads.
     */
    public static final int CACHE_SIZE = MainAct.defaultZoom * 2;
    /**
     * Replaced by each new loader; it starts with one permit, so the first idle wait returns at
     * once.
     */
    public static Semaphore S_sem;
    /**
     * Pending request as "x y zoom"; an empty string means none. Being static, it is shared by
     * every loader.
     */
    public static String S_txtTileRequest = "";

    public final Handler handler;
    /**
     * Checked between tiles and pending tasks, so setting it ends run after the tile in progress.
     */
    public volatile boolean stopped;
    public final Map bitmapCache;
    /**
     * Maps a cache key to the runnable to post once that tile is cached.
     */
    public final ConcurrentHashMap pendingTasks;
    public LoaderThread fetchThread;
    public int tileWidth;
    public int tileHeight;
    /**
     * Bounding box in the same units as request x (longitude) and y (latitude); the min values map
     * to pixel 0 and the max values to mapWidth or mapHeight, so minLat may be the larger value
     * and y then grows downward.
     */
    public int minLat;
    public int maxLat;
    public int minLon;
    public int maxLon;
    public int mapWidth;
    public int mapHeight;
    /**
     * Tile size in map pixels; map pixel p falls in tile p / step.
     */
    public int tileStepX;
    public int tileStepY;
    public String mapId;

    static {
        logDebug("BITMAP_CACHE_SIZE=" + CACHE_SIZE);
    }

    /**
     * The window is twice the view width but only the view height tall. The bounds and sizes below
     * are defaults until setMapSettings replaces them.
     */
    public ImageLoader(int tileWidth, int tileHeight, String mapId, Handler handler, int priority) {
        this.tileWidth = tileWidth * 2;
        this.tileHeight = tileHeight;
        this.mapId = mapId;
        this.handler = handler;
        this.bitmapCache = ImageLoader2.newLruCache(CACHE_SIZE, true);
        this.minLat = 35963578;
        this.maxLat = 35815506;
        this.minLon = 139079318;
        this.maxLon = 139227428;
        this.mapWidth = 5331;
        this.mapHeight = 5685;
        this.tileStepX = 300;
        this.tileStepY = 300;
        this.pendingTasks = new ConcurrentHashMap();
        S_sem = new Semaphore(1);
        this.fetchThread = new LoaderThread(priority);
        this.fetchThread.start();
    }

    @Override
    public final void run() {
        logDebug("ImageLoader started.");
        Date nowDate = new Date(0L);
        mainLoop:
        while (!this.stopped) {
            int x;
            int y;
            // Takes and clears the request in one step; x ends at the first space and y at the
            // second, and the zoom part is ignored.
            synchronized (S_txtTileRequest) {
                if (S_txtTileRequest.length() > 0) {
                    String request = S_txtTileRequest;
                    S_txtTileRequest = "";
                    int spaceIdx = request.indexOf(" ");
                    x = Integer.parseInt(request.substring(0, spaceIdx));
                    int nextIdx = spaceIdx + 1;
                    y = Integer.parseInt(request.substring(nextIdx, request.indexOf(" ", nextIdx)));
                } else {
                    x = 0;
                    y = 0;
                }
            }
            // A coordinate of 0 counts as no request.
            if (x != 0 && y != 0) {
                int halfW = this.tileWidth / 2;
                int halfH = this.tileHeight / 2;
                // With the defaults, x 139153373 gives 5331 * 74074 / 148110, and y 35889542 gives
                // 5685 * -74036 / -148072 = 2842.
                int centerX = (int)((float)this.mapWidth * (x - this.minLon) / (this.maxLon - this.minLon));
                int centerY = (int)((float)this.mapHeight * (y - this.minLat) / (this.maxLat - this.minLat));
                int left = centerX - halfW;
                int right = centerX + halfW;
                int top = centerY - halfH;
                int bottom = centerY + halfH;

                // With tileHeight 600 and centerY 2842, top 2542 and bottom 3142 give rows 8 to
                // 10. Rows outside 0 to mapHeight / tileStepY are skipped; division truncates
                // toward zero, so tops from -1 to -299 still start at row 0.
                for (int loopY = top / this.tileStepY; loopY <= bottom / this.tileStepY; ++loopY) {
                    if (loopY < 0 || loopY > this.mapHeight / this.tileStepY) {
                        continue;
                    }

                    for (int tx = left / this.tileStepX; tx <= right / this.tileStepX; ++tx) {
                        // Queued tiles are loaded before each window tile, so explicit requests
                        // come first.
                        if (!this.pendingTasks.isEmpty()) {
                            this.drainCompletedTasks();
                        }

                        if (this.stopped) {
                            break mainLoop;
                        }

                        if (tx >= 0 && tx <= this.mapWidth / this.tileStepX) {
                            String cacheKey = makeCacheKey(tx, loopY, 1.0F, 1.0F, this.mapId);
                            // Window tiles are always loaded at scale 1, the same key a
                            // requestTile call with scale 1 uses.
                            if (!this.bitmapCache.containsKey(cacheKey)) {
                                Bitmap bmp = loadExternalBitmap(tx, loopY, 1.0F, 1.0F, this.mapId);
                                if (bmp != null) {
                                    this.bitmapCache.put(cacheKey, bmp);
                                    // A task queued for this exact key is posted at once, with no
                                    // redraw-time check.
                                    if (this.pendingTasks.containsKey(cacheKey)) {
                                        this.handler.post((Runnable) this.pendingTasks.get(cacheKey));
                                    }

                                    logDebug("cached:" + cacheKey);
                                }

                                // The pending entry is dropped even when the load failed, so its
                                // task is never posted.
                                this.pendingTasks.remove(cacheKey);
                            }
                        }
                    }
                }
            } else if (!this.pendingTasks.isEmpty()) {
                this.drainCompletedTasks();
            } else {
                try {
                    S_sem.tryAcquire(2000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    ;
                }
            }
        }

        // Shutdown: stop the fetch thread, then recycle every cached bitmap.
        LoaderThread thread = this.fetchThread;
        if (thread != null) {
            thread.setStop();
            this.fetchThread = null;
        }

        ImageLoader2.recycleBitmaps(this.bitmapCache);
        logDebug("ImageLoader stopped.");
    }

    /**
     * Overwrites any unconsumed request, so only the latest point is loaded. Does nothing until a
     * loader has created S_sem.
     */
    public static void postRequest(int x, int y, int zoom) {
        String lock = S_txtTileRequest;
        if (lock != null && S_sem != null) {
            synchronized (lock) {
                S_txtTileRequest = x + " " + y + " " + zoom;
                S_sem.release();
            }
        }
    }

    /**
     * A scale within 1e-6 of 1 returns the tile as loaded. Otherwise it returns a filtered, scaled
     * copy and recycles the original; null if the tile could not be loaded. If scaling throws, it
     * returns whatever newBitmap holds, null when createBitmap failed.
     */
    public static Bitmap loadExternalBitmap(int x, int y, float scaleX, float scaleY, String mapId) {
        logDebug(StringUtil.buildPrefixed("GET external:", x, "-", y, ":").append(mapId).toString());
        if ((double)scaleX >= 0.999999D && (double)scaleX <= 1.000001D && (double)scaleY >= 0.999999D && (double)scaleY <= 1.000001D) {
            Bitmap bitmap = ExternalMapUtil.loadTileBitmap(MainAct.appContext, mapId, x, y);
            logDebug(" skip resize");
            return bitmap;
        }

        logDebug(" resize:" + scaleX + " " + scaleY);
        Bitmap bitmap = ExternalMapUtil.loadTileBitmap(MainAct.appContext, mapId, x, y);
        if (bitmap == null) {
            return null;
        }

        Bitmap newBitmap = null;
        try {
            Matrix matrix;
            matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return newBitmap;
        } catch (Throwable e) {
            if (MainAct.debugMode) {
                e.printStackTrace();
            }

            return newBitmap;
        }
    }

    /** The cached tile for the key, or null while it is not loaded. */
    public final Bitmap getTile(int x, int y, float scaleX, float scaleY, String mapId) {
        return (Bitmap) this.bitmapCache.get(makeCacheKey(x, y, scaleX, scaleY, mapId));
    }

    /** Queues the tile; the task is posted once drainCompletedTasks has loaded it. */
    public final void requestTile(int x, int y, float scaleX, float scaleY, String mapId, Runnable task) {
        this.pendingTasks.put(makeCacheKey(x, y, scaleX, scaleY, mapId), task);
    }

    /** New view size: the window loaded around a point follows it, as in the constructor. */
    public final void setSize(int width, int height, int notifySize) {
        this.tileWidth = width * 2;
        this.tileHeight = height;
    }

    /**
     * makeCacheKey(3, 5, 1.0F, 1.0F, m) gives "3 5 1.0 1.0 m". drainCompletedTasks splits on the
     * first four spaces, so the map id is the rest of the key, spaces included.
     */
    public static String makeCacheKey(int x, int y, float scaleX, float scaleY, String mapId) {
        return x + " " + y + " " + scaleX + " " + scaleY + " " + mapId;
    }

    /**
     * Loads each queued tile that is not cached and caches it. A tile that is cached or was just
     * loaded leaves the queue, and its task is posted only if more than 500 ms have passed since
     * the last redraw; otherwise the task is dropped. Failed loads stay queued and are retried on
     * the next drain. ConcurrentHashMap's iterator allows the removes and puts from other threads
     * during the loop.
     */
    public final void drainCompletedTasks() {
        Date nowDate = new Date(0L);
        Iterator it = this.pendingTasks.entrySet().iterator();

        while(it.hasNext() && !this.stopped) {
            Map.Entry e = (Map.Entry)it.next();
            String key = (String)e.getKey();
            int i1 = key.indexOf(" ");
            int x = Integer.parseInt(key.substring(0, i1));
            int i2 = key.indexOf(" ", i1 + 1);
            int y = Integer.parseInt(key.substring(i1 + 1, i2));
            int i3 = key.indexOf(" ", i2 + 1);
            float h = (float)Double.parseDouble(key.substring(i2 + 1, i3));
            i1 = key.indexOf(" ", i3 + 1);
            float v = (float)Double.parseDouble(key.substring(i3 + 1, i1));
            String mapId = key.substring(i1 + 1);
            if (!this.bitmapCache.containsKey(key)) {
                Bitmap bmp = loadExternalBitmap(x, y, h, v, mapId);
                if (bmp != null) {
                    this.bitmapCache.put(key, bmp);
                    Runnable task = (Runnable)e.getValue();
                    it.remove();
                    if (System.currentTimeMillis() > ExternalMapView.lastRedrawTime + 500L) {
                        ImageLoader2.postThrottled(this.handler, task);
                    }

                    if (MainAct.debugMode) {
                        logDebug(StringUtil.buildPrefixed("pri-cached:", x, ",", y, ",").append(h).append(",").append(v).append(",").append(mapId).toString());
                    }
                }
            } else {
                Runnable task = (Runnable)e.getValue();
                it.remove();
                if (System.currentTimeMillis() > ExternalMapView.lastRedrawTime + 500L) {
                    ImageLoader2.postThrottled(this.handler, task);
                }
            }
        }

    }

    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz ExternalImageL", msg);
        }

    }

    /**
     * A null info leaves every setting unchanged. Otherwise top and bottom become the latitude
     * ends, left and right the longitude ends, originX and originY the map size, and sizeX and
     * sizeY the tile step.
     */
    public final void setMapSettings(String mapId, TileInfo info) {
        if (info != null) {
            this.mapId = mapId;
            logDebug("mapId=" + mapId);
            this.minLat = info.top;
            this.maxLat = info.bottom;
            this.minLon = info.left;
            this.maxLon = info.right;
            this.mapWidth = info.originX;
            this.mapHeight = info.originY;
            this.tileStepX = info.sizeX;
            this.tileStepY = info.sizeY;
        }
    }
}
