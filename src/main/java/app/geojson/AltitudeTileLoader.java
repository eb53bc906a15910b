/*
 * Looks up ground altitudes from elevation PNG tiles. Each 256x256 tile is decoded into a byte
 * array of altitudes and cached first in a synchronized ByteCacheLru map, then as a file, and is
 * downloaded only when neither cache has it. getAltitudes and fillAltitude turn latitude and
 * longitude into a tile and in-tile pixel and call loadAltitudeTile; getAltitudeAt starts from
 * render-zoom pixels scaled down by zoomShift. Altitudes are stored row-major as 2-byte signed
 * shorts or, with highResAlts, as 4-byte ints, and -1000 marks a point with no value. init must
 * run before any lookup because it sets the zoom mapping, the cache directories and the memory
 * cache, while debugEnabled and tmpLatLon are static and shared by every instance.
 */
package app.geojson;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SdCardManageAct;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.BookmarkStorage;
import app.ui.GeoJsonUtil;
import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.StorageFile;
import app.ui.TrackStore;
import app.ui.Waypoint;

public final class AltitudeTileLoader {

    /**
     * Tile files are named "alt-z-x-y". The high-res flag is not part of the name, so high-res
     * tiles are kept apart only by being stored in highCacheDir.
     */
    private static final String ALT_CACHE_NAME_PREFIX = "alt-";

    /**
     * Static, so the last init call sets it for every loader; logDebug also logs while
     * MainAct.debugMode is set.
     */
    public static boolean debugEnabled;

    /**
     * Makes sure both internal cache directories exist and prunes them with
     * BookmarkStorage.deleteOldFiles; tiles stored under the SD cache root are not touched here.
     */
    public static void clearCacheDirs(Activity act){
        File cDir = new File(act.getCacheDir(), "3D-DEM5");
        if (!cDir.exists()) cDir.mkdirs();
        logDebug("delChilds:"+cDir.getAbsolutePath());
        BookmarkStorage.deleteOldFiles(cDir, 1000, 1);

        cDir = new File(act.getCacheDir(), "3D-High");
        if (!cDir.exists()) cDir.mkdirs();
        logDebug("delChilds:"+cDir.getAbsolutePath());
        BookmarkStorage.deleteOldFiles(cDir, 1000, 1);
    }

    /**
     * Builds the "3D" subfolder of the SD cache path. A path starting with "[SAF]" is not a plain
     * file path, so it is returned without creating directories, and loadAltitudeTile later opens
     * such paths through StorageFile with a Context.
     */
    public static String getSdCacheDir(Context context){
        String path = SdCardManageAct.getSdCachePath(context) + File.separator + "3D";

        if (!path.startsWith("[SAF]")){
            File df = new File(path);
            if (!df.exists()) df.mkdirs();
        }
        return path;
    }

    public AltitudeTileLoader(final Context context, final int zLevel){
        init(context, zLevel);
    }

    public AltitudeTileLoader(final GlesMapAct act, final int zLevel){
        init(act, zLevel);
    }

    public final void init(final Context context, final int zLevel){
        debugEnabled = AppUtil.isDebuggable(context);

        // altZoom is zLevel minus the truncated base-2 log of 256 over TileRenderer.tileCacheSize,
        // clamped to 1..14. Example: zLevel 18 with a log term of 2 gives 16, which is clamped to
        // 14, so vScale is 4 and zoomShift is 16, meaning 16 render pixels per DEM pixel.
        altZoom = Math.min(14, Math.max(1, zLevel - (int)(Math.log(256 / TileRenderer.tileCacheSize(context, zLevel)) / Math.log(2.0)))); // 1/2,1/4,1/8,....
        final int vScale = zLevel - altZoom;
        zoomShift = (int)Math.pow(2, vScale);

        this.context = context;

        // Zoom-15 tiles in the short layout go to 3D-DEM5 and every high-res tile goes to 3D-High,
        // both in internal cache; all other tiles are stored under sdCacheRoot.
        File cDir = new File(context.getCacheDir(), "3D-DEM5");
        if (!cDir.exists()) cDir.mkdirs();
        dem5CacheDir = cDir;

        cDir = new File(context.getCacheDir(), "3D-High");
        if (!cDir.exists()) cDir.mkdirs();
        highCacheDir = cDir;

        sdCacheRoot = getSdCacheDir(context);
        useSaf = sdCacheRoot.startsWith("[SAF]");

        // The memory cache size is MainAct.defaultZoom divided by zoomShift, but never below 10.
        // Wrapping it with Collections.synchronizedMap makes each single get or put synchronized.
        int cSize = MainAct.defaultZoom / zoomShift;
        cSize = Math.max(10, cSize);
        logDebug("altData cacheSize:"+cSize);
        memCache = Collections.synchronizedMap(new ByteCacheLru(cSize, cSize));
    }

    public static void logDebug(String str){
        if (debugEnabled || MainAct.debugMode) Log.d("**chiz GsiAltBulk", str);
    }

    /**
     * baseDataの標高なし(-1000)の点をfibDataの値で補完する
     */
    public static void mergeDem5Altitudes(final byte[] fibData, final byte[] baseData, final boolean highResAlts) {
        // Both arrays must hold a full 256x256 tile in the same layout of sz bytes per point. A
        // point's sz bytes are copied only when base has -1000 and fib has a real value, so points
        // that are -1000 in both stay -1000; cnt only feeds the log.
        int cnt = 0;
        final int sz = highResAlts ? 4 : 2;
        for (int ty = 0; ty < 256; ty++) {
            for (int tx = 0; tx < 256; tx++) {
                // Example: tx 3, ty 2 in short mode gives pos = 2 * (2 * 256 + 3) = 1030.
                final int pos = sz * (ty * 256 + tx);
                int a1, a2;
                if (highResAlts) {
                    a1 = TrackStore.readInt32(baseData, pos);
                    a2 = TrackStore.readInt32(fibData, pos);
                } else {
                    a1 = TrackStore.readSignedShort(baseData, pos);
                    a2 = TrackStore.readSignedShort(fibData, pos);
                }
                if (a1 == -1000 && a2 != -1000) {
                    System.arraycopy(fibData, pos, baseData, pos, sz);
                    cnt++;
                }
            }
        }
        logDebug("DEM5 merged:"+cnt);
    }

    /**
     * Reads point (px, py) of a row-major, 256-wide tile, so px and py must be 0..255. The point
     * index is scaled by 4 bytes or 2 bytes; (10, 1) reads at byte 1064 in high-res mode or at
     * byte 532 in short mode.
     */
    public static int readAltitude(final byte[] altitudes, final int px, final int py, final boolean highResAlts) {
        final int pos = py * 256 + px;
        if (highResAlts) {
            return TrackStore.readInt32(altitudes, pos * 4);
        } else {
            return TrackStore.readSignedShort(altitudes, pos * 2);
        }
    }

    /**
     * @param mode 0: メモリのみ検索、1: SD読み込みまで、2: ダウンロードまで
     */
    public static int[] getAltitudes(Context context, List<Double> lats, List<Double> lons, int mode, int zLevel, AltitudeTileLoader loader, boolean uInfer, boolean highResAlts){
        // A loader created here for this call is cleared at the end. A loader passed in keeps its
        // memory cache, so tiles read for earlier points are reused; mode is handed to
        // loadAltitudeTile unchanged.
        boolean isNew = loader == null;
        if (isNew) loader = new AltitudeTileLoader(context, zLevel);
        int[] res = new int[lats.size()];
        for(int i = 0; i < lats.size(); i++){
            // Writes the pixel position at zLevel into the shared tmpLatLon, whose [0] is used as
            // x and [1] as y.
            GeoUtil.latLonToPixel(tmpLatLon, lons.get(i), lats.get(i), zLevel);
            final double[] latlons = tmpLatLon;
            // Zoom 15 truncates the pixel position, while every other zoom rounds to the nearest
            // pixel. The tile index is the pixel divided by 256 and the in-tile offset is the
            // remainder, so x 70000 gives tile 273, offset 112.
            int px14 = (int)(latlons[0] + (zLevel == 15 ? 0.0 : 0.5));
            int py14 = (int)(latlons[1] + (zLevel == 15 ? 0.0 : 0.5));

            //px14、py14はピクセル(小数なし)！
            Integer a = loader.loadAltitudeTile(zLevel, px14 / 256, py14 / 256, px14 % 256, py14 % 256, mode, highResAlts);
            // With uInfer, a zoom-15 miss (no tile, or -1000) falls back to the zoom-14 tile.
            // Halving the zoom-15 pixel position and rounding gives the same place one level up.
            if (uInfer && (a == null || a == -1000) && zLevel == 15){  //簡易推定
                px14 = (int)(latlons[0] / 2.0 + 0.5);
                py14 = (int)(latlons[1] / 2.0 + 0.5);
                a = loader.loadAltitudeTile(14, px14 / 256, py14 / 256, px14 % 256, py14 % 256, mode, highResAlts);
            }

            // One unresolved point makes the whole call return null, and the results gathered so
            // far are dropped.
            if (a == null) return null;
            res[i] = a;
        }

        if (isNew) loader.clearMemory();
        return res;
    }
    /**
     * Scratch buffer reused for every coordinate conversion in getAltitudes.
     */
    public static final double[] tmpLatLon = new double[2];

    /**
     * The two zoom-15 sources, tried in this order by loadAltitudeTile; index 1 is also used to
     * fill holes in index 0. Each format takes zoom, x and y.
     */
    public static final String[] DEM_URL_FORMATS = {
            "https://cyberjapandata.gsi.go.jp/xyz/dem5a_png/%d/%d/%d.png",
            "https://cyberjapandata.gsi.go.jp/xyz/dem5b_png/%d/%d/%d.png"
    };

    /**
     * Returns null when the PNG cannot be decoded, false when at least one pixel has the no-data
     * code, and true otherwise. altitudes must have room for width*height points of 2 or 4 bytes;
     * loadAltitudeTile sizes it for 256x256.
     */
    public static Boolean decodePngToAltitudes(byte[] pic, byte[] altitudes, final boolean highResAlts){

        final Bitmap bmp = BookmarkStorage.decodeBitmap(pic);

        if (bmp == null) {
            logDebug("bmp decode failed.");
            return null;
        }

        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        final int[] bmPx = new int[width * height];

        bmp.getPixels(bmPx, 0, width, 0, 0, width, height);

        //標高値を4バイトまたは2バイトで保存
        boolean retB = true;
        int nPos = 0;
        for (int px : bmPx) {
            // Only the 24 RGB bits carry the value; alpha is masked off.
            px = px & 0xFFFFFF;
            int alt;
            // Values below 0x800000 are positive. Short mode divides by 100, and high-res divides
            // by 10 and adds 0.5 before truncating: pixel 1000 becomes 10 in short mode, or 1000 /
            // 10.0 + 0.5 = 100.5, cast to 100, in high-res.
            if (px < 0x800000) {
                if (!highResAlts) {
                    alt = px / 100;
                } else {
                    alt = (int) (px / 10.0 + 0.5);
                }
            } else if (px == 0x800000) {
                alt = -1000;
                retB = false;
            } else {
                if (!highResAlts) {
                    alt = (px - 0x1000000) / 100;
                } else {
                    alt = (int) ((px - 0x1000000) / 10.0 + 0.5);
                }
            }
            // Points are written in pixel order, which gives the row-major layout readAltitude
            // reads.
            if (highResAlts) {
                TrackStore.writeInt32(altitudes, nPos, alt);
                nPos += 4;
            } else {
                TrackStore.writeInt16(altitudes, nPos, (short) alt);
                nPos += 2;
            }
        }

        return retB;
    }


    /**
     * A key mapped to null records a failed download, so later lookups of that tile return null
     * without retrying until clearMemory.
     */
    public Map memCache; //キー：z x y 高精度フラグ 値：256x256ピクセルの各標高値を2バイトまたは4バイトで並べたbyte列
    public Context context;
    /**
     * Render-zoom pixels per DEM pixel along each axis: 2 to the power of zLevel minus altZoom.
     */
    public int zoomShift;
    public int altZoom;
    /**
     * May start with "[SAF]". In that case useSaf is set and tile files are opened through
     * StorageFile with the Context.
     */
    public String sdCacheRoot;
    public boolean useSaf;
    public File dem5CacheDir;
    public File highCacheDir;


    //タイル内(px,py)の標高値を返す。取得できなければnull
    public final Integer loadAltitudeTile(final int zLevel, final int tx, final int ty, final int px, final int py, int mode, final boolean highResAlts) {

        // Looks in memory first, then in the file cache (modes 1 and 2), then downloads (mode 2
        // only), and each level that succeeds fills the levels above it. The memory key includes
        // the high-res flag because the same tile can exist in both layouts.
        final String fileCacheName = ALT_CACHE_NAME_PREFIX + zLevel + "-" + tx + "-" + ty;
        final String memCacheKeyName = zLevel +" " + tx +" " + ty +" "+(highResAlts?1:0);

        //■メモリ.
        if (memCache.containsKey(memCacheKeyName)){
            final byte[] one = (byte[])memCache.get(memCacheKeyName);
            // A null entry is a remembered download failure.
            if (one == null) return null;
            return readAltitude(one, px, py, highResAlts);
        }

        if (mode == 0) return null; //メモリのみ探す場合はここまで

        //■SDカード
        boolean invalidFlag = false;

        // High-res tiles live in highCacheDir, zoom-15 short tiles in dem5CacheDir, and all other
        // tiles in a subfolder of the SD cache root.
        StorageFile sFile;
        if (highResAlts) {
            String fpath = new File(highCacheDir, fileCacheName).getAbsolutePath();
            sFile = new StorageFile(fpath);
        } else if (zLevel == 15) {
            String fpath = new File(dem5CacheDir, fileCacheName).getAbsolutePath();
            sFile = new StorageFile(fpath);
        } else {
            String str_to = String.valueOf(tx % 100); //xの下2桁でディレクトリを分ける
            str_to = str_to.length() == 1 ? "0" + str_to : str_to; //0xだけ

            // Example: tx 1234 is stored in folder "A34" and tx 5 in "A05".
            String fullCacheDirPath = sdCacheRoot + File.separator + "A" + str_to;

            StorageFile sfile = null;
            if (useSaf) {
                sfile = new StorageFile(context, fullCacheDirPath, fileCacheName);
            } else {
                File dDir = new File(fullCacheDirPath);
                if (!dDir.exists()) dDir.mkdirs();
                sfile = new StorageFile(new File(dDir, fileCacheName).getAbsolutePath());
            }
            sFile = sfile;
        }

        // A missing file gives a null stream and goes straight on to the download step.
        InputStream is = sFile.openInputStream2();
        if (is != null) try {
            final byte[] one = BookmarkStorage.readStreamBytes(is);
            if (debugEnabled) logDebug("load:" + sFile.path);
            // The expected size is 131072 bytes for 2-byte points and 262144 for 4-byte points.
            // Any other size, or a read error, marks the file invalid.
            final int assume = (highResAlts ? 2 : 1) * 256 * 256 * 2;
            if (one.length == assume) {
                final int alt = readAltitude(one, px, py, highResAlts);
                //■メモリ+
                memCache.put(memCacheKeyName, one);
                if (debugEnabled) logDebug("saved to memory(" + memCache.size() + "):" + memCacheKeyName);
                return alt;
            } else {
                invalidFlag = true;
            }
        } catch (IOException e){
            invalidFlag = true;
        }

        // An invalid file is deleted, through GeoJsonUtil.deleteSafDocument when it is a SAF file,
        // so a fresh download can replace it.
        if (invalidFlag) {
            if (!sFile.isSaf) {
                new File(sFile.path).delete();
            } else {
                if (sFile.isSaf) GeoJsonUtil.deleteSafDocument(sFile.context, sFile.path);
            }
            logDebug("INVALID:" + sFile.path);
        }

        //■画像ダウンロード
        if (mode == 1) return null;

        OutputStream os = null;
        try {
            String fullUrl = null;
            byte[] datPic = null;
            // At zoom 15 the sources are tried in order and the first one that returns bytes is
            // used; other zooms have a single source.
            if (zLevel == 15){
                for(int ptn = 0; ptn < 2; ptn++){
                    fullUrl = String.format(DEM_URL_FORMATS[ptn], zLevel, tx, ty);
                    logDebug("GET:" + fullUrl);
                    datPic = ImageLoader2.fetchBytes(fullUrl);
                    if (datPic != null){
                        break;
                    }
                }
            } else {
                fullUrl = "https://cyberjapandata.gsi.go.jp/xyz/dem_png/" + zLevel + "/" + tx + "/" + ty + ".png";
                logDebug("GET:" + fullUrl);
                datPic = ImageLoader2.fetchBytes(fullUrl);
            }
            if (datPic != null) {
                logDebug(" ->OK:"+datPic.length);

                final int buf_sz = 256 * 256 * 2 * (highResAlts ? 2 : 1);
                byte[] altitudes = new byte[buf_sz];

                // Nothing is cached when the PNG fails to decode, so the next mode-2 call
                // downloads the tile again.
                final Boolean invalidMaybe = decodePngToAltitudes(datPic, altitudes, highResAlts);
                if (invalidMaybe == null) {
                    logDebug("bmp decode failed.");
                    return null;
                }

                // Only a dem5a tile that has no-data pixels causes a fetch of the second source
                // for the same tile. If that fetch or its decode fails, the first tile is kept as
                // it is.
                if (invalidMaybe == false && zLevel == 15 && fullUrl.contains("dem5a")) {
                    //★dem5aのデータの穴をdem5bで補填.
                    String fullUrlFib = String.format(DEM_URL_FORMATS[1], zLevel, tx, ty);
                    logDebug("GET:"+fullUrlFib);
                    final byte[] datFibPic = ImageLoader2.fetchBytes(fullUrlFib);
                    if (datFibPic != null) {
                        logDebug(" ->OK:" + datFibPic.length);

                        byte[] altitudesFib = new byte[buf_sz];
                        final Boolean invalidFibMaybe = decodePngToAltitudes(datFibPic, altitudesFib, highResAlts);
                        if (invalidFibMaybe != null) {
                            mergeDem5Altitudes(altitudesFib, altitudes, highResAlts);
                        }
                    }
                }

                logDebug("alt decoded.");

                //SDに保存
                final OutputStream rawOs = sFile.openOutputStream();
                if (rawOs != null) {
                    os = new BufferedOutputStream(rawOs);
                    os.write(altitudes);
                    logDebug("saved:"+sFile.path);
                }

                final int alt = readAltitude(altitudes, px, py, highResAlts);

                //メモリにも保存
                memCache.put(memCacheKeyName, altitudes);
                logDebug("saved to memory:" + memCacheKeyName);

                return alt;
            } else {
                logDebug(" ->NG");
                // The null entry makes later lookups of this tile stop at the memory step.
                memCache.put(memCacheKeyName, null);
                return null;
            }
        } catch (IOException e) {
            // A write error is rethrown unchecked; the finally block still flushes and closes the
            // stream.
            throw new RuntimeException(e);
        } finally{
            if (os != null) try{
                os.flush();
                os.close();
            } catch (IOException e){
            }
        }
    }

    public final void clearMemory() {
        memCache.clear();
    }

    /**
     * cx14 and cy14 are render-zoom pixels, and dividing by zoomShift gives DEM pixels at altZoom.
     * With zoomShift 4, x 4100 becomes 1025, which is tile 4, offset 1. Lookups may always
     * download (mode 2), use the 2-byte layout, and report no-data as 0.
     */
    public Integer getAltitudeAt(final int cx14, final int cy14){
        final int px = cx14 / zoomShift;
        final int py = cy14 / zoomShift;
        final Integer alt = loadAltitudeTile(altZoom, px / 256, py / 256, px % 256, py % 256, 2, false);
        return (alt != null && alt == -1000) ? Integer.valueOf(0) : alt;
    }

    public boolean fillAltitude(final Context con, final Waypoint pos){
        // Only waypoints not yet marked and inside GeoUtil.isInJapan, which takes coordinates
        // scaled by 1E6, are looked up. The lookup uses the zoom-14 tile from memory or file only
        // (mode 1), so nothing is downloaded here, and uInfer has no effect because the fallback
        // applies only at zoom 15. A missing tile or -1000 returns false and leaves the waypoint
        // unchanged.
        if (!pos.hidden && GeoUtil.isInJapan((int)(pos.lon * 1E6), (int)(pos.lat * 1E6))) {
            final int[] altsMaybe = AltitudeTileLoader.getAltitudes(con, Collections.singletonList(pos.lat), Collections.singletonList(pos.lon), 1, 14, this, true, false);
            if (altsMaybe != null && altsMaybe[0] != -1000) {
                pos.rank = altsMaybe[0]; //高度
                pos.hidden = true; //高度取得済み
                return true;
            }
        }
        return false;
    }
}
