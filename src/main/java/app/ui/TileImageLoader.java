/*
 * Loads, composes and caches map tile bitmaps on a background thread. Callers queue work through
 * setRequest, which stores a space-separated parameter key with a completion Runnable in
 * requestQueue and releases wakeSignal. run then makes two passes over a snapshot of those keys.
 * The first draws tiles at once where a renderer applies. The second drops keys for zoom levels no
 * longer shown, spaces out network fetches and hands the rest to a LoaderThread as TileLoadTask
 * jobs. Finished bitmaps go into bitmapCache, their load times into cacheTimes, and finishRequest
 * posts the stored callback through the handler.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.Position;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.TileMapView;

import app.geojson.TextureLruCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 地図タイル画像をバックグラウンドで読み込み・合成しキャッシュするスレッド。
 * 読み込み済みの画像をbitmapCacheに保持する。
 */
public final class TileImageLoader extends Thread {
    // 読み込み待ちのキューおよびキャッシュ
    public final Map requestQueue;
    /**
     * Keyed by the request key from buildParamKey; the synchronizedMap wrapper lets run, loader
     * jobs given this object and public callers share one map, and compound steps lock on the map
     * itself.
     */
    public final Map bitmapCache;
    /**
     * Maps joinKey(x, y, zoom, source) to the millisecond time held in the Date a renderer filled
     * in, so a Date left at 0 records 0.
     */
    public final ConcurrentHashMap cacheTimes;

    // 完了通知を投げるHandler
    public final Handler handler;
    // キューが空の時にスレッドをスリープするためのセマフォ
    public final Semaphore wakeSignal;

    // 読み込みを行わないURLの集合
    public final HashSet disabledUrls = new HashSet();

    // 現在表示中のズームレベル・ズーム範囲
    public int currentZoom;
    /**
     * minZoom, maxZoom and zoomCeiling come from setZoomParams and decide in run which queued zoom
     * levels count as priority.
     */
    public int minZoom;
    public int maxZoom;
    /**
     * Equals the current zoom, except 16 when a full-screen zoom is 17; run keeps requests for IDs
     * -1 and -4 at this level.
     */
    public int zoomFloor;
    public int zoomCeiling;

    // 現在のタイルソース設定とベクター地図モードフラグ
    public CellSourceParser mapSource;
    /**
     * When true, positive source IDs are drawn by ImageSource mode 0, and composed bitmaps use
     * ARGB_8888 without a white fill.
     */
    public boolean vectorMode;

    // GeoJSONレンダラーとソースID→タイルソース設定のキャッシュ
    public GeoJsonParser geoJsonRenderer;
    /**
     * Source ID to CellSourceParser, filled by buildUrl and passed to loadTile; a null lookup
     * result is stored as well.
     */
    public final HashMap sourceCache = new HashMap();

    // スレッドの停止フラグと読み込みスレッド
    public volatile boolean stopped;
    /**
     * Replaced by updateSize and set to null when run ends, so every use checks it for null first.
     */
    public LoaderThread loaderThread;

    // recycleしないビットマップ
    public Bitmap blankBitmap;

    // 直前に通知されたパラメータ
    public String lastParams;

    // 別系統の読み込み要求（リクエストキー→完了時のRunnable）
    public static final ConcurrentHashMap pendingRunnables = new ConcurrentHashMap();

    public static final int[] ZOOM_LEVELS;

    // リクエスト間隔制限用の最終リクエスト時刻（msec）
    public static long lastRequestTime;

    // 色置き換え時に使う色（一致した画素・それ以外の画素）
    public int otherColor;
    /**
     * Both colours are read from the relief settings when setSource switches vector mode on;
     * recolorBitmap writes them exactly as stored.
     */
    public int matchColor;

    public Runnable idleTask;

    static {
        ZOOM_LEVELS = new int[]{18};
        lastRequestTime = 0L;
    }

    // =====================================================================
    // ImageLoaderスレッド本体
    // =====================================================================

    public TileImageLoader(Handler handler, int notifySize, float cacheScale) {
        super();
        this.stopped = false;
        this.lastParams = "";

        this.handler = handler;

        // The cache size is MainAct.defaultZoom times cacheScale, truncated; for example 20 with a
        // scale of 1.5 gives 30. The same figure is passed twice to TextureLruCache.
        int cacheMax = (int) (MainAct.defaultZoom * cacheScale);
        logDebug("BITMAP_CACHE_SIZE=" + cacheMax);

        this.bitmapCache = Collections.synchronizedMap(new TextureLruCache(this, cacheMax, cacheMax, 2));

        this.cacheTimes = new ConcurrentHashMap();
        // A LinkedHashMap keeps insertion order, so run walks the waiting requests oldest first.
        this.requestQueue = Collections.synchronizedMap(new LinkedHashMap());
        // One initial permit means the first tryAcquire in run returns at once; each setRequest or
        // signalRedraw adds another permit.
        this.wakeSignal = new Semaphore(1);

        // The LoaderThread starts inside the constructor, so run can queue jobs on it as soon as
        // this thread starts.
        this.loaderThread = new LoaderThread(notifySize);
        this.loaderThread.start();
    }

    // 特定の色に近い画素をmatchColorに、それ以外をotherColorに置き換える
    public static Bitmap recolorBitmap(TileImageLoader target, Bitmap src) {
        // Null input gives null; otherwise the source bitmap is recycled as soon as its pixels are
        // copied, so the caller must not draw it again.
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        src.recycle();

        // Alpha is ignored and each channel must lie within 9 of its target. A pixel matches when
        // red is 181 to 199, green 201 to 219 and blue 246 to 255. For example (190, 210, 255)
        // matches, while (190, 220, 255) fails on green.
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] & 0x00FF0000) >> 16; // 赤
            int g = (pixels[i] & 0x0000FF00) >> 8;  // 緑
            int b = (pixels[i] & 0x000000FF);       // 青

            boolean isBlue = Math.abs(r - 190) < 10 &&
                    Math.abs(g - 210) < 10 &&
                    Math.abs(b - 255) < 10;

            if (isBlue) {
                pixels[i] = target.matchColor;
            } else {
                pixels[i] = target.otherColor;
            }
        }

        // 新規ビットマップ生成（RGB_565）
        Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        res.setPixels(pixels, 0, w, 0, 0, w, h);
        return res;
    }

    // 外部APIタイル・ローカルファイルタイル・GeoJSONタイルの各ローダーメソッド

    // GeoJSONタイルを取得し、線データをテキスト化してキャッシュ保存後に描画する
    public static Bitmap loadGeoJsonTile(TileImageLoader target, GeoJsonParser renderer, int x, int y, int z, int cacheKey, Date date) {
        // The fixed template is filled with x, y and z, and the resulting URL is also the value
        // checked against disabledUrls.
        String url = "https://cyberjapandata.gsi.go.jp/xyz/experimental_fgd/{z}/{x}/{y}.geojson";
        url = url.replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)).replace("{z}", String.valueOf(z));

        // disabledUrls is a plain HashSet, so reads of it lock on the set itself.
        synchronized (target.disabledUrls) {
            if (target.disabledUrls.contains(url)) {
                if (MainAct.debugMode) logDebug("ignoreUrl:" + target.disabledUrls.size() + ":" + url);
                return null;
            }
        }

        // In offline mode nothing is fetched and null is returned without touching the disk cache.
        if (SettingsStore.isMapViewOffline(MainAct.appContext)) {
            return null;
        } else {
            logDebug("GET " + url);

            Bitmap image = null;
            byte[] imageData = ImageLoader2.fetchBytes(url);
            if (imageData == null) {
                return null;
            }

            // The bytes are decoded with the platform default charset.
            String data = new String(imageData);

            String reStr;
            StringBuilder sb = new StringBuilder();
            try {
                GeoJSONObject obj = GeoJSON.parse(data);
                String type = obj.getType();
                if (GeoJsonParser.debug) GeoJsonParser.log("FTYPE=".concat(type));
                if ("FeatureCollection".equals(type)) {
                    FeatureCollection fc = (FeatureCollection) obj;
                    // Each LineString or MultiLineString feature that has properties becomes one
                    // text line. The line holds the class property, then a tab and "lat lng" per
                    // position. For example, class road with two points gives "road\t35.1
                    // 139.2\t35.2 139.3". Points, polygons and features without properties add
                    // nothing.
                    for (Object o : fc.getFeatures()) {
                        Feature f1 = (Feature) o;
                        GeoJSONObject g = f1.getGeometry();
                        String t = g.getType();
                        if (t.equals("Point") || t.equals("MultiPoint")) {
                            continue;
                        }
                        // Polygon・MultiPolygonは対象外
                        if (!t.equals("LineString") && !t.equals("MultiLineString")) {
                            continue;
                        }
                        JSONObject props = f1.getProperties();
                        if (props == null) continue;
                        sb.append(props.optString("class"));

                        Iterable lines;
                        // All parts of a MultiLineString are appended to the same text line, so
                        // the boundaries between parts are not kept.
                        if (g.getType().equals("MultiLineString")) {
                            MultiLineString mLine = (MultiLineString) g;
                            lines = mLine.getLineStrings();
                        } else {
                            LineString line = (LineString) g;
                            lines = Collections.singletonList(line);
                        }
                        for (Object lineObj : lines) {
                            LineString aLine = (LineString) lineObj;
                            java.util.List positions = aLine.getPositions();
                            for (int j = 0; j < positions.size(); j++) {
                                sb.append("\t");
                                sb.append(((Position) positions.get(j)).getLatitude());//lat
                                sb.append(" ");
                                sb.append(((Position) positions.get(j)).getLongitude());//lng
                            }
                        }
                        sb.append("\n");
                    }
                }
                // A parsed object that is not a FeatureCollection yields an empty string, which is
                // still saved and rendered.
                reStr = sb.toString();
            } catch (Exception e) {
                if (GeoJsonParser.debug) e.printStackTrace();
                reStr = null;
            }

            // 変換に成功したらバージョン付きで保存し、描画する
            if (reStr != null) {
                if (MainAct.appContext != null) {
                    String sFileName = buildFileKey(x, y, z, cacheKey);
                    // The "1\n" prefix is the format marker that getCachedGeoJsonTile requires
                    // before it renders cached text.
                    String saved = "1\n" + reStr;
                    ImageCache.saveCache(MainAct.appContext, sFileName, x, saved.getBytes(), true, false);
                }
                // The caller's Date receives the fetch time only after a successful conversion;
                // run stores that time in cacheTimes.
                date.setTime(System.currentTimeMillis());

                // Rendering holds ImageLoader2.imageLock, the same lock getCachedGeoJsonTile holds
                // while it reads and renders.
                synchronized (ImageLoader2.imageLock) {
                    image = renderer.renderTile(x, y, z, reStr);
                }
            }

            return image;
        }
    }

    // キャッシュからGeoJSONタイルのデータを読み込んで描画する
    public static Bitmap getCachedGeoJsonTile(GeoJsonParser renderer, int w, int h, int zoom, int cacheKey, Date date) {
        // t1 only feeds the debug timing log.
        long t1;
        if (MainAct.debugMode) {
            logDebug("getCachedGJ(" + w + "," + h + "," + zoom + ")");
            t1 = System.currentTimeMillis();
        } else {
            t1 = 0;
        }

        synchronized (ImageLoader2.imageLock) {
            // w and h sit where loadGeoJsonTile passes x and y, so the file name matches the one
            // it saved under.
            String sFileName = buildFileKey(w, h, zoom, cacheKey);
            byte[] cache = ImageCache.loadCache(MainAct.appContext, sFileName, w, true, date, false);
            if (cache == null) {
                return null;
            }
            String data = new String(cache);
            // Cached text without the "1\n" marker is treated as an old format and gives null.
            if (data.startsWith("1\n")) {
                Bitmap bmp = renderer.renderTile(w, h, zoom, data.substring(2));
                if (MainAct.debugMode) {
                    logDebug(" ->fin. msec=" + (System.currentTimeMillis() - t1));
                }
                return bmp;
            }
            logDebug(" ->old version");
        }
        return null;
    }

    /** The tile of a tile map source from the disk cache, where loadTile saved it; null if absent. */
    public static Bitmap getCachedTile(int x, int y, int zoom, int sourceId, Date date) {
        return ImageLoader2.decodeCachedBitmap(buildCacheName(x, y, zoom, sourceId), x, true, date, false);
    }

    // キャッシュ画像読み込み時に利用するキャッシュファイル名を返す
    public static String buildCacheName(int w, int h, int zoom, int cacheKey) {
        StringBuilder sKey = new StringBuilder();
        // Both 2100000000 and 2100000001 use the prefix WDEF1 and so share cache files; any other
        // ID gives W plus the decimal ID. Coordinates and zoom are written in upper-case hex, so
        // x=300, y=100, zoom 10 and ID 5 give "W5-12C-64-A".
        if (cacheKey == 2100000000 || cacheKey == 2100000001) {
            sKey.append("WDEF1");
        } else {
            sKey.append("W").append(cacheKey);
        }
        sKey.append("-");
        sKey.append(Integer.toHexString(w).toUpperCase()).append("-");
        sKey.append(Integer.toHexString(h).toUpperCase()).append("-");
        sKey.append(Integer.toHexString(zoom).toUpperCase());
        return sKey.toString();
    }

    // GeoJSONタイルのキャッシュファイル名を生成する
    public static String buildFileKey(int x, int y, int zoom, int cacheKey) {
        // The "WVP" prefix keeps these names distinct from buildCacheName's "W" names; key 3,
        // x=300, y=100 and zoom 10 give "WVP3-12C-64-A".
        StringBuilder builder = new StringBuilder();
        builder.append("WVP");
        builder.append(cacheKey).append("-");
        builder.append(Integer.toHexString(x).toUpperCase()).append("-");
        builder.append(Integer.toHexString(y).toUpperCase()).append("-");
        builder.append(Integer.toHexString(zoom).toUpperCase());
        return builder.toString();
    }

    // リクエストキーの文字列をパースして各パラメータを配列にセットする
    public static void parseParams(String key, int[] params) {
        // The key must hold at least four space-separated integers, or split and parseInt throw.
        // The first four are always x, y, zoom and source ID.
        String[] parts = key.split(" ");
        params[0] = Integer.parseInt(parts[0]);
        params[1] = Integer.parseInt(parts[1]);
        params[2] = Integer.parseInt(parts[2]);
        params[3] = Integer.parseInt(parts[3]);
        // Fields 4 to 8 are parsed only when both the array and the key have more than eight
        // entries. A long array with a short key instead gets scale code 10 and zeros. A
        // four-element array, as run uses for pendingRunnables, stops after the source ID.
        if (params.length > 8) {
            if (parts.length > 8) {
                params[4] = Integer.parseInt(parts[4]);
                params[5] = Integer.parseInt(parts[5]);
                params[6] = Integer.parseInt(parts[6]);
                params[7] = Integer.parseInt(parts[7]);
                params[8] = Integer.parseInt(parts[8]);
            } else {
                params[4] = 10;
                params[5] = 0;
                params[6] = 0;
                params[7] = 0;
                params[8] = 0;
            }

            if (params.length > 9) {
                if (parts.length > 9) {
                    params[9] = Integer.parseInt(parts[9]);
                } else {
                    params[9] = 0;
                }
            }
        }
    }

    // 指定URLから一枚のタイル画像を読み込む
    public static Bitmap loadImage(String name, int w, String url, Date date, Bitmap emptyImage) throws IllegalAccessException {
        boolean fromAssets = "file://".length() <= url.length() && url.startsWith("file://");
        if (!fromAssets && SettingsStore.isMapViewOffline(MainAct.appContext)) {
            return null;
        } else {
            logDebug("GET " + url);
            Bitmap image;
            byte[] imageData;
            if (fromAssets) {
                File file = new File(url.substring("file://".length()));
                // A missing local file yields the caller's empty image rather than null.
                if (!file.exists()) {
                    return emptyImage;
                }

                try {
                    imageData = BookmarkStorage.readFileBytes(file);
                    logDebug("loaded." + url.substring("file://".length()));
                } catch (IOException e) {
                    logDebug(e.toString());
                    if (MainAct.debugMode) {
                        e.printStackTrace();
                    }
                    return null;
                }
            } else {
                try {
                    // A null network body gives null. A FileNotFoundException whose message
                    // contains 403 is rethrown as an IllegalAccessException carrying the URL,
                    // which loadTileSafe inspects. Any other not-found error gives the empty
                    // image.
                    imageData = ImageLoader2.fetchBytesStrict(url);
                    if (imageData == null) {
                        return null;
                    }
                } catch (FileNotFoundException e) {
                    if (e.getMessage().contains("403")) {
                        throw new IllegalAccessException(url);
                    }
                    return emptyImage;
                }
            }

            // Only network images that decode are saved to the disk cache, and only when a name
            // and context exist; local files are never copied. The Date is stamped only on a
            // successful decode.
            image = BookmarkStorage.decodeBitmap(imageData);
            if (image != null) {
                if (!fromAssets) {
                    Context context = MainAct.appContext;
                    if (context != null && name != null) {
                        ImageCache.saveCache(context, name, w, imageData, true, false);
                    }
                }
                date.setTime(System.currentTimeMillis());
            }
            return image;
        }
    }

    // mbtilesまたはソース種別に応じたタイルを読み込む。
    // 分割モードでは上位ズームの画像を分割し、各タイルをキャッシュ保存する
    public static synchronized Bitmap loadTile(HashSet ignoredUrls, HashMap sourceMap, int x, int y, int zoom, int sourceId, int splitMode, Date date, Bitmap emptyImage) throws IllegalAccessException {
        // API無効化済みのソースはスキップ
        if (sourceId == 2100000000 && MapOverlay.apiDisabled[0]) {
            // While loadTileSafe's flag for either of these two IDs is set, their tiles return
            // null without any fetch.
            return null;
        }
        if (sourceId == 2100000001 && MapOverlay.apiDisabled[1]) {
            return null;
        }

        // 負のソースIDはmbtilesファイルから読み込む
        boolean m4 = sourceId <= -2100000001;
        // IDs at or below -2100000001 are read from an mbtiles file; a missing tile gives the
        // empty image, not null.
        if (m4) {
            Bitmap image = AppUtil.loadMbtilesTile(MainAct.appContext, sourceMap, x, y, zoom, sourceId);
            if(image == null) {
                return emptyImage;
            }
            return image;
        }
        // An unknown source, or one without a URL template, ends the load with null.
        String preTemp = buildUrl(sourceMap, x, y, zoom, sourceId);
        if (preTemp == null) {
            return null;
        }
        synchronized (ignoredUrls) {
            if (ignoredUrls.contains(preTemp)) {
                if (MainAct.debugMode) {
                    logDebug("ignoreUrl:" + ignoredUrls.size() + ":" + preTemp);
                }
                return null;
            }
        }
        // In splitMode 0 the URL points at this tile itself, and loadImage saves it under the
        // tile's own cache name.
        if (splitMode == 0) {
            String sFileName = buildCacheName(x, y, zoom, sourceId);
            return loadImage(sFileName, x, preTemp, date, emptyImage);
        } else {
            // In split modes the fetched image is not saved whole, since the name passed is null.
            // Instead it is cut into divisor by divisor 256-pixel tiles, and each is saved as a
            // PNG under its own cache name at the same zoom.
            Bitmap preImg = loadImage(null, x, preTemp, date, emptyImage);
            if (preImg == null) {
                return null;
            }
            Context context = MainAct.appContext;
            Bitmap postImg;
            int divisor;
            if (splitMode == 1) {
                divisor = 2;
            } else {
                divisor = 4;
            }

            // Take splitMode 1 with x=5, y=6. The divisor is 2 and the start is (2, 3). Tiles
            // (4,6), (4,7), (5,6) and (5,7) are cut from source offsets (0,0), (0,256), (256,0)
            // and (256,256), and (5,6) is returned.
            int startX = x / divisor;
            int startY = y / divisor;
            Bitmap requested = null;
            for (int i = 0; i < divisor; ++i) {
                for (int j = 0; j < divisor; ++j) {
                    postImg = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(postImg);
                    // -1 is opaque white, so areas the source image does not cover stay white.
                    canvas.drawColor(-1);
                    canvas.drawBitmap(preImg, -256 * i, -256 * j, null);
                    int x2 = startX * divisor + i;
                    int y2 = startY * divisor + j;
                    if (x2 == x && y2 == y) {
                        requested = postImg;
                    }

                    if (context != null) {
                        String cMyFilename = buildCacheName(x2, y2, zoom, sourceId);
                        byte[] byteArray = BookmarkStorage.bitmapToPng(postImg);
                        ImageCache.saveCache(context, cMyFilename, x2, byteArray, true, false);
                    }
                }
            }
            return requested;
        }
    }

    // =====================================================================
    // キャッシュとキューの管理
    // =====================================================================

    // キャッシュと読み込みキューをすべて初期状態に戻す
    public final void clearQueue() {
        // Empties the waiting requests, then both LoaderThread queues: 0 holds the TileLoadTask
        // jobs and 1 the pendingRunnables jobs that run adds. Cached bitmaps stay.
        this.requestQueue.clear();
        LoaderThread thread = this.loaderThread;
        if (thread != null) {
            thread.clearQueue(0);
            thread = this.loaderThread;
            thread.clearQueue(1);
        }
    }

    // APIの403応答を受けた場合、該当APIを無効化してnullを返す
    public final Bitmap loadTileSafe(int x, int y, int zoom, int sourceId, int splitMode, Date date, Bitmap emptyImage) {
        try {
            return loadTile(this.disabledUrls, this.sourceCache, x, y, zoom, sourceId, splitMode, date, emptyImage);
        } catch (IllegalAccessException e) {
            Context context = MainAct.appContext;
            // The message is the URL from loadImage. For i of 0 and 1 it is searched for "osm1r"
            // plus i, or "osm1d" plus i when the app is debuggable. A match sets apiDisabled[i],
            // which loadTile checks for 2100000000 and 2100000001. Every 403 returns null, whether
            // it matched or not.
            for (int i = 0; i < 2; i++) {
                String s1 = "osm1r";
                if (AppUtil.isDebuggable(context)) {
                    s1 = "osm1d";
                }
                s1 = s1 + i;

                if (e.getMessage().contains(s1)) {
                    MapOverlay.apiDisabled[i] = true;
                }
            }
            logDebug("API Disabled");
            return null;
        }
    }

    // キャッシュ済みタイルを取得する。なければnullを返す
    public final Bitmap getCachedBitmap(int x, int y, int zoom, int sourceId, float scale, int extraX, int extraY, int offsetX, int offsetY) {
        // The key is built with high false, so only entries stored under keys ending in 0, as
        // setRequest creates them, are found.
        String sRequest = buildParamKey(x, y, zoom, sourceId, scale, extraX, extraY, offsetX, offsetY, false);
        return (Bitmap) this.bitmapCache.get(sRequest);
    }

    // =====================================================================
    // ハッシュマップキーの生成
    // =====================================================================

    // タイル座標とソースIDからタイルキーを生成する
    public static String joinKey(int x, int y, int zoom, int sourceId) {
        // Uses the same first four fields as buildParamKey, so x=3, y=4, zoom 5 and ID 7 give "3 4
        // 5 7"; run uses it as the cacheTimes key.
        StringBuilder builder = new StringBuilder();
        builder.append(x).append(" ");
        builder.append(y).append(" ");
        builder.append(zoom).append(" ");
        builder.append(sourceId);
        return builder.toString();
    }

    // リクエストキーとしてパラメータを文字列にまとめて結合する
    public static String buildParamKey(int x, int y, int zoom, int sourceId, float scale, int extraX, int extraY, int offsetX, int offsetY, boolean high) {
        // Scale is stored times ten and truncated, so 1.5 becomes 15, 0.5 becomes 5 and 0.25
        // becomes 2; composeTile reads these back as scale codes. For example (3, 4, 5, 7, 2.0, 0,
        // 0, 8, 16, false) gives "3 4 5 7 20 0 0 8 16 0".
        return String.valueOf(x) + " " + String.valueOf(y) + " " + String.valueOf(zoom) + " " + String.valueOf(sourceId) + " " + String.valueOf((int) (scale * 10.0F)) + " " + String.valueOf(extraX) + " " + String.valueOf(extraY) + " " + String.valueOf(offsetX) + " " + String.valueOf(offsetY) + " " + (high ? 1 : 0);
    }

    // ソース設定のURLテンプレートにタイル座標を埋め込んだURLを返す
    public static String buildUrl(HashMap cache, int kRow, int kCol, int zoom, int sourceId) {
        // containsKey is used rather than a null check, so a source that is not found is stored as
        // null once and not looked up again.
        if (!cache.containsKey(sourceId)) {
            CellSourceParser parser = TileMapUtil.findTileMapById(MainAct.appContext, sourceId);
            cache.put(sourceId, parser);
        }

        CellSourceParser parser = (CellSourceParser) cache.get(sourceId);
        if (parser == null || parser.urlTemplate == null) {
            return null;
        } else {
            String url = parser.urlTemplate;
            int scaleOpt = parser.scaleOption;
            // Options 1 and 2 map the tile to its parent one or two levels up. The indices are
            // halved or quartered and the zoom lowered, so x=10, y=7, zoom 12 with option 1
            // becomes 5, 3 and 11.
            if (scaleOpt == 1) {
                kRow /= 2;
                kCol /= 2;
                --zoom;
            } else if (scaleOpt == 2) {
                kRow /= 4;
                kCol /= 4;
                zoom -= 2;
            }

            url = url.replace("{x}", String.valueOf(kRow)).replace("{y}", String.valueOf(kCol)).replace("{z}", String.valueOf(zoom));
            if (parser.httpChecker != null) {
                // 座標から算出した数字列の各桁×13の合計をパラメータ値とする
                int xPart = Math.abs(kRow) % 999;
                String digits = Integer.toString(zoom * 3 + (Math.abs(kCol) * 2 % 499 + xPart));
                long sum = 0L;
                for (int i = 0; i < digits.length(); i++) {
                    sum += (long) (Integer.parseInt(digits.substring(i, i + 1)) * 13);
                }
                String pass = Long.toString(sum);
                url = url.replace("{" + (String) parser.httpChecker.first + "}", pass);
            }
            return url;
        }

    }

    // 待ち要求を取り除き、描画直後でなければ完了通知を投げる
    public final void finishRequest(String key) {
        // Nothing happens unless the key is still waiting. The entry is removed either way, but
        // its callback is posted only when over 500 ms have passed since the later of the two
        // views' last draw times.
        Map queue = requestQueue;
        Runnable entry = (Runnable) queue.get(key);
        if (entry != null) {
            queue.remove(key);
            long now = System.currentTimeMillis();
            long maxDraw = Math.max(TileMapView.lastDrawTime, ExternalMapView.lastRedrawTime);
            if (now > 500 + maxDraw) {
                ImageLoader2.postThrottled(handler, entry);
            }
        }
    }

    // 縮小表示では複数タイルを並べて1枚に合成し、それ以外では1枚を拡大・移動して描画する
    public final Bitmap composeTile(int[] params, int sourceId, Date date, boolean abortOnMissing,
                               BitmapRenderer2 primary, BitmapRenderer2 fallback) {
        // oset is the output edge in pixels: 256, or 512 when field 9 marks a high request.
        int oset = 256;
        int x = params[0];
        int y = params[1];
        int z = params[2];
        int scaleCode = params[4];
        int offsetX = params[7];
        int offsetY = params[8];

        boolean flipped = mapSource != null && mapSource.flippedOrigin;

        boolean bHigh = params[9] == 1;
        if (bHigh) {
            oset = 512;
        }

        // Codes below 10 are the shrink factors buildParamKey writes: 5 gives 1/2, 2 gives 1/4, 1
        // gives 1/8, and any other gives 1. Codes of 10 or more are divided by ten, so 20 gives
        // 2.0.
        float sc = scaleCode < 10 ? 1.0F / (float) (scaleCode == 5 ? 2 : (scaleCode == 2 ? 4 : (scaleCode == 1 ? 8 : 1))) : (float) scaleCode / 10.0F;
        if (sc < 1.0F) {
            // size source tiles per side fill cells of oset/size pixels. Code 2 at oset 256 draws
            // 4 by 4 tiles, each scaled by 1/4 into a 64-pixel cell. x steps right, and y steps
            // one per row, backwards when the source origin is flipped.
            int size = scaleCode == 5 ? 2 : (scaleCode == 2 ? 4 : (scaleCode == 1 ? 8 : 1));
            float unit = (float) oset / size;
            Bitmap target = Bitmap.createBitmap(oset, oset, vectorMode ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(target);
            if (!vectorMode) {
                canvas.drawColor(-1);
            }
            if (MainAct.debugMode) logDebug("procScale:" + size);

            // Before each tile the view state is checked again. High requests need z to equal
            // currentZoom + 1. Others need currentZoom below maxZoom and size equal to
            // GeoUtil.powersOfTwo at their difference. If the check fails, the whole composition
            // is dropped.
            for (int j = 0; j < size; ++j) {
                int xCounter = x;
                for (int i = 0; i < size; ++i) {
                    // 表示レベルが変わっていたら中止する
                    if (bHigh ? z == this.currentZoom + 1
                            : this.currentZoom < this.maxZoom && size == GeoUtil.powersOfTwo[this.maxZoom - this.currentZoom]) {
                        Bitmap pCalc = null;
                        if (primary != null) {
                            pCalc = primary.renderBitmap(xCounter, y, z, sourceId, date, sc);
                            if(MainAct.debugMode) {
                                if(pCalc != null) {
                                    logDebug(" ->getImage("+i+","+j+") OK:" + xCounter + "," + y + "," + z);
                                } else {
                                    logDebug(" ->getImage("+i+","+j+") NG:" + xCounter + "," + y + "," + z);
                                }
                            }
                        }

                        if (pCalc == null && fallback != null) {
                            pCalc = fallback.renderBitmap(xCounter, y, z, sourceId, date, sc);
                            if(MainAct.debugMode) {
                                if(pCalc != null) {
                                    logDebug(" ->getImage2("+i+","+j+") OK:" + xCounter + "," + y + "," + z);
                                } else {
                                    logDebug(" ->getImage2("+i+","+j+") NG:" + xCounter + "," + y + "," + z);
                                }
                            }
                        }

                        // With abortOnMissing, one missing tile discards the composition.
                        // Otherwise its cell stays white, or transparent in vector mode.
                        if (pCalc == null && abortOnMissing) {
                            return null; //中止
                        }

                        if (pCalc != null) {
                            try {
                                Matrix m = new Matrix();
                                // High requests draw each tile at its own size, only moved into
                                // its cell.
                                if (!bHigh) {
                                    m.postScale(sc, sc);
                                }
                                m.postTranslate((float) i * unit, (float) j * unit);
                                canvas.drawBitmap(pCalc, m, null);
                            } catch (OutOfMemoryError e) {
                                if (MainAct.debugMode) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }

                        ++xCounter;
                    } else {
                        if(MainAct.debugMode) {
                            logDebug(" ->LEVEL CHANGED skip");
                        }
                        return null;
                    }
                }

                y += flipped ? -1 : 1;
            }

            if (MainAct.debugMode) logDebug(" ->Fin");
            return target;
        } else {
            // At scale 1 or above, one tile is scaled by sc and shifted by fields 7 and 8. For
            // example sc 2.0 with offsets -256 and 0 on a 256 canvas shows the tile's top-right
            // quarter enlarged.
            Bitmap image = null;
            if (primary != null) {
                image = primary.renderBitmap(x, y, z, sourceId, date, sc);
            }

            if (image == null && fallback != null) {
                image = fallback.renderBitmap(x, y, z, sourceId, date, sc);
            }

            if (image == null) {
                return null;
            } else {
                Bitmap target = Bitmap.createBitmap(oset, oset, vectorMode ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(target);
                if (!vectorMode) {
                    canvas.drawColor(-1);
                }
                try {
                    Matrix matrix = new Matrix();
                    matrix.postScale(sc, sc);
                    matrix.postTranslate((float) offsetX, (float) offsetY);
                    canvas.drawBitmap(image, matrix, null);
                    return target;
                } catch (OutOfMemoryError e) {
                    if (MainAct.debugMode) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }
    }

    // パラメータを記録し、ローダースレッドを起こす
    public final void signalRedraw(int x, int y, int zoom) {
        // The constructor starts lastParams as an empty string, so the null check only matters if
        // it is cleared elsewhere. The stored text is x, y and zoom separated by spaces, and the
        // released permit wakes run.
        String current = this.lastParams;
        if (current != null && this.wakeSignal != null) {
            synchronized (current) {
                lastParams = x + " " + y + " " + zoom;
                // a tile request starts: the map view shows the tile date for a second and holds the
                // missing-tile notice 300 ms from here
                MapOverlay.loadStartTime = System.currentTimeMillis();
                wakeSignal.release();
            }
        }
    }

    public static void log(String msg) {
        logDebug(msg);
    }

    /**
     * Every log call in this class goes through here, so with MainAct.debugMode off nothing is
     * written.
     */
    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz TileMapImageL", msg);
        }
    }

    @Override
    public final void run() {
        logDebug("ImageLoader started.");
        // Each round either serves pendingRunnables or waits when requestQueue is empty, or else
        // makes two passes over snapshots of its keys.
        mainLoop:
        while (!this.stopped) {
            if (requestQueue.isEmpty()) {
                if (!pendingRunnables.isEmpty()) {
                    // A four-element array makes parseParams read only x, y, zoom and source ID
                    // from these keys.
                    int params[] = new int[4];
                    for (Map.Entry entry : (Set<Map.Entry>) pendingRunnables.entrySet()) {
                        if (this.stopped) break;
                        String key = (String) entry.getKey();
                        Runnable run = (Runnable) entry.getValue();
                        parseParams(key, params);
                        int x = params[0];
                        int y = params[1];
                        int z = params[2];
                        int type = params[3];
                        int scale = 0;
                        // The scaleOption is passed on only when the key's source ID matches the
                        // current mapSource; any other ID gets 0.
                        if (mapSource != null && mapSource.id == type) {
                            scale = mapSource.scaleOption;
                        }
                        // Each entry becomes a queue-1 job and leaves the static map; a
                        // ConcurrentHashMap allows removal during this iteration.
                        loaderThread.enqueue(1, key, new TileLoadRunnable(this, type, z, x, y, scale, run));
                        pendingRunnables.remove(key);
                    }
                } else {
                    try {
                        // Waits up to two seconds for a permit from setRequest or signalRedraw,
                        // then rechecks stopped and both queues; an interrupt is ignored.
                        wakeSignal.tryAcquire(2000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }

            String key;
            ArrayList<String> keys;
            int[] params = new int[10];
            // One Date serves every key of this round, and cacheTimes records whatever it holds
            // after each render.
            Date date = new Date(0);

            keys = new ArrayList<String>();
            // Keys are copied under the map's lock, so rendering runs without that lock while
            // setRequest keeps adding.
            synchronized (this.requestQueue) {
                for (Map.Entry entry : (Set<Map.Entry>) this.requestQueue.entrySet()) {
                    key = (String) entry.getKey();
                    keys.add(key);
                }
            }
            for (String s : keys) {
                // Stopping jumps back to the loop test, which then exits.
                if (this.stopped) continue mainLoop;

                key = s;

                parseParams(key, params);
                // First pass: keys already cached are reported right away, and the others are
                // drawn at once where a renderer applies.
                if (!this.bitmapCache.containsKey(key)) {
                    int cacheKey = params[3];
                    boolean isLocal = false;
                    boolean isMbtiles = false;
                    if (mapSource != null && mapSource.id == cacheKey) {
                        String preTmp = mapSource.urlTemplate;
                        isLocal = preTmp.startsWith("file://");
                        isMbtiles = mapSource.id <= -2100000001;
                    }

                    BitmapRenderer2 renderer = null;
                    // Vector mode with a positive ID uses ImageSource mode 0. A custom ID is
                    // negated and uses mode 1. The current local or mbtiles source gets no
                    // renderer and waits for the second pass. Anything else uses
                    // SettingApplier(20).
                    if (vectorMode && cacheKey > 0) {
                        renderer = new ImageSource(this, 0);
                    } else if (TileMapUtil.isCustomId(cacheKey)) {
                        cacheKey = -cacheKey;
                        renderer = new ImageSource(this, 1);
                    } else if (isLocal || isMbtiles) {
                        cacheKey = 0;
                    } else {
                        renderer = new SettingApplier(20);
                    }

                    Bitmap image = null;
                    if (renderer != null) {
                        int scale = params[4];
                        // Code 10 draws the tile as is, and codes above 10 enlarge it through
                        // composeTile, which aborts on a missing tile. Codes below 10 are left to
                        // the second pass.
                        if (scale == 10) {
                            image = renderer.renderBitmap(params[0], params[1], params[2], cacheKey, date, 1.0F);
                        } else if (scale > 10) {
                            image = composeTile(params, cacheKey, date, true, renderer, null);
                        }
                    }
                    if (image != null) {
                        // On success the time is recorded under the possibly negated ID. A failed
                        // key stays queued for the second pass.
                        bitmapCache.put(key, image);
                        cacheTimes.put(joinKey(params[0], params[1], params[2], cacheKey), Long.valueOf(date.getTime()));
                        finishRequest(key);
                    }
                } else {
                    finishRequest(key);
                }
            }

            // The second pass takes a fresh snapshot, so keys finished in the first pass are gone.
            keys.clear();
            synchronized (this.requestQueue) {
                for (Map.Entry entry : (Set<Map.Entry>) this.requestQueue.entrySet()) {
                    key = (String) entry.getKey();
                    keys.add(key);
                }
            }
            for (String s : keys) {
                if (this.stopped) {
                    break;
                }

                key = s;

                parseParams(key, params);
                if (!this.bitmapCache.containsKey(key)) {
                    int zoom = params[2];
                    int cacheKey = params[3];
                    boolean bFlag9 = params[9] == 1;
                    boolean isGsi = false;
                    // isGsi is set for vector tiles with positive IDs, and for a current source
                    // whose template uses loadGeoJsonTile's tile host; such keys skip the request
                    // spacing below.
                    if (vectorMode && cacheKey > 0) {
                        isGsi = true;
                    } else if (mapSource != null) {
                        String preTmp = mapSource.urlTemplate;
                        isGsi = preTmp != null && preTmp.contains("cyberjapandata.gsi.go.jp");
                    }

                    boolean isLocal = false;
                    boolean isMbtiles = false;
                    int scaleOption = 0;

                    if (mapSource != null && mapSource.id == cacheKey) {
                        String preTmp = mapSource.urlTemplate;
                        isLocal = preTmp.startsWith("file://");
                        isMbtiles = mapSource.id <= -2100000001;
                        scaleOption = mapSource.scaleOption;
                    }

                    // 表示中・優先対象のズームレベル以外のリクエストは破棄する
                    boolean isPriority = cacheKey != -1 && (zoom == this.currentZoom || zoom == this.minZoom || zoom == this.maxZoom || zoom == this.zoomCeiling || bFlag9 && zoom == 1 + this.currentZoom);
                    // A key is kept when its ID is not -1 and its zoom is currentZoom, minZoom,
                    // maxZoom or zoomCeiling, or currentZoom + 1 for high requests. Otherwise only
                    // the listed ID and zoom pairs survive. Dropped keys go through finishRequest,
                    // which may still post their callback.
                    if (!isPriority) {
                        if (!(
                                (cacheKey == -1 || cacheKey == 2100000000) && (zoom == TileMapView.highZoomLevel || zoom == TileMapView.lowZoomLevel) ||
                                        (cacheKey == -1 || cacheKey == -4) && zoom == this.zoomFloor ||
                                        cacheKey == -2 && zoom == 15)) {
                            finishRequest(key);
                            if (MainAct.debugMode) {
                                logDebug("skip pri:" + params[0] + "," + params[1] + "," + params[2] + "," + params[3]);
                            }
                            continue;
                        }
                    }
                    // ネットワークからの取得はリクエスト間隔を空ける
                    if (!TileMapUtil.isCustomId(cacheKey) && !isLocal && !isGsi && !isMbtiles) {
                        if (System.currentTimeMillis() < lastRequestTime + 250) {
                            continue;
                        }
                        lastRequestTime = System.currentTimeMillis();
                    }

                    int tileX = params[0];
                    int tileY = params[1];
                    // The load runs on the LoaderThread as a queue-0 job, and the key leaves
                    // requestQueue at once.
                    loaderThread.enqueue(0, key, new TileLoadTask(this, cacheKey, zoom, bFlag9, isLocal, isMbtiles, scaleOption, key, tileX, tileY));
                    requestQueue.remove(key);
                } else {
                    finishRequest(key);
                }
            }

        }

        // After the loop the LoaderThread is told to stop and dropped, and every cached bitmap is
        // recycled.
        if (this.loaderThread != null) {
            loaderThread.setStop();
        }

        loaderThread = null;
        ImageLoader2.recycleBitmaps(bitmapCache);
        logDebug("ImageLoader stopped.");
    }

    // リクエストをキューに登録し、ローダースレッドを起こす
    public final void setRequest(int x, int y, int zoom, int sourceId, float scale, int extraX, int extraY, int offsetX, int offsetY, Runnable callback) {
        // Keys are always built with high false. Queuing the same key again replaces its callback,
        // but LinkedHashMap keeps its first position.
        String key = buildParamKey(x, y, zoom, sourceId, scale, extraX, extraY, offsetX, offsetY, false);
        this.requestQueue.put(key, callback);
        this.wakeSignal.release();
    }

    // 指定キーのキャッシュ済みビットマップをrecycleする
    public final void recycleCached(String key) {
        Map cacheMap = this.bitmapCache;
        // This is the synchronizedMap's own lock, so get, remove and recycle act as one step;
        // blankBitmap is never removed or recycled here.
        synchronized (cacheMap) {
            Bitmap bitmap = (Bitmap) this.bitmapCache.get(key);
            if (bitmap != null) {
                Bitmap padding = blankBitmap;
                if (padding == null || bitmap != padding) {
                    this.bitmapCache.remove(key);
                    bitmap.recycle();
                }
            }
        }
    }

    // ズーム同期および地図ソース切り替え後に呼び出す。
    public final void setZoomParams(final boolean fullscreen, final int zoom, final int minZ, final int maxZ, final int adjusted) {
        // All five values are read by run's keep-or-drop test and by composeTile's level check.
        if (zoom == 17 && fullscreen) {
            this.zoomFloor = 16;
        } else {
            this.zoomFloor = zoom;
        }
        this.currentZoom = zoom;
        this.maxZoom = maxZ;
        this.minZoom = minZ;
        this.zoomCeiling = adjusted;
    }

    // キューランナーのフラグを立てる
    public final void stopLoaderThread() {
        // Only sets addToFront on the current LoaderThread; this thread keeps running and no queue
        // is cleared.
        LoaderThread runner = this.loaderThread;
        if (runner != null) {
            runner.addToFront = true;
        }
    }

    public final void setSource(CellSourceParser source, boolean gsat) {
        // Turning vector mode on drops mapSource and builds a new GeoJsonParser. It reads the two
        // colours from entries 2 and 8 of the relief settings and recycles all cached bitmaps.
        // Turning it off only stores the source and keeps geoJsonRenderer.
        this.vectorMode = gsat;

        if (gsat) {
            this.mapSource = null;
            if (this.geoJsonRenderer != null) {
                this.geoJsonRenderer = null;
            }

            geoJsonRenderer = new GeoJsonParser(MainAct.appContext, MainAct.densityScale);
            int[] mColors = (int[]) TileMapUtil.loadReliefSettings(MainAct.appContext).S;
            this.matchColor = mColors[2];
            this.otherColor = mColors[8];
            ImageLoader2.recycleBitmaps(bitmapCache);
        } else {
            this.mapSource = source;
        }
    }

    // キャンバスサイズの変更に伴い、キューランナーを作り直す
    public final void updateSize(int canvasWidth, int canvasHeight, int redrawNotifySize) {
        logDebug("updateSizeParam: cavasWidth=" + canvasWidth + ",canvasHeight=" + canvasHeight + ",redrawNotifySize=" + redrawNotifySize);
        // The canvas sizes are only logged. The old LoaderThread is told to stop, and a new one
        // with the new notify size replaces it.
        if (this.loaderThread != null) {
            loaderThread.setStop();
        }

        loaderThread = new LoaderThread(redrawNotifySize);
        loaderThread.start();
    }

}
