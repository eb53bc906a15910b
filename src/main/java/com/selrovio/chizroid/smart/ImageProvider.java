/*
 * Serves map images and short text answers to callers through a content provider, keyed by the
 * last path segment of the request URI. openFile dispatches on that segment's prefix: "qp" gives
 * the saved position, "za" a mode's zoom levels, "ed" and "yd" converted coordinates, "jhlist",
 * "jhlocmod" and "bkinfo" bookmark queries and a selection update, and any other segment is parsed
 * as comma-separated render parameters and answered with a PNG from renderTile. Every answer is
 * written into one private cache file and opened read-only, so each request replaces the previous
 * content; delete removes that file and insert adds a bookmark to a dated group. insert and
 * openFile return null when getCallerPath yields nothing, and renderTile relies on initPaints to
 * set up the static paints and pin bitmap it draws with.
 */
package com.selrovio.chizroid.smart;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;
import app.ui.GeoPoint;
import app.ui.GeoJsonParser;
import app.ui.ImageLoader2;
import app.ui.Waypoint;
import app.ui.Pair;
import app.ui.AppUtils;
import app.ui.SettingsStore;
import app.ui.GeoUtil;
import app.ui.AsyncLoadTask;
import app.ui.CellSourceParser;
import com.selrovio.chizroid.Storage;
import app.ui.StatusInfo;
import com.selrovio.chizroid.TileException;
import app.ui.TileMapUtil;
import app.ui.CommonGraphics;
import app.ui.BookmarkStorage;
import app.ui.TileImageLoader;
import com.selrovio.chizroid.RouteLoader;
import app.ui.ScaleBar;
import app.ui.BookmarkEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import smartwatch.RenderInfo;
import smartwatch.WatchBookmarks;
import smartwatch.WatchTextSize;

public class ImageProvider extends ContentProvider {
    /**
     * Static flag set from AppUtils.isDebug on each delete, insert and openFile call; renderTile
     * reads it but never sets it, so a direct call sees whatever the last provider call left.
     */
    private static boolean debugLog = false;

    public ImageProvider() {
    }

    @Override
    public final boolean onCreate() {
        // Nothing is prepared here; the context, paints and settings are fetched on each request.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String where, String[] sar) {
        return 0;
    }

    @Override
    public final int delete(Uri uri, String sel, String[] sar) {
        // The caller path is computed only for the debug log; the cache file is deleted either way
        // and 0 is returned whether or not deletion succeeded.
        Context cx = getContext();
        debugLog = AppUtils.isDebug(cx);

        int pid = Binder.getCallingPid();
        String path = getCallerPath(uri, cx, pid);
        String dbgs = "path=" + path;
        if (debugLog) Log.d("**chiz ImageProvider", dbgs);

        File cf = getCacheFile(getContext());
        // File.delete returns false when the file does not exist yet; the result is only logged.
        boolean ret = cf.delete();
        dbgs = "del:" + cf + ":" + ret;
        if (debugLog) Log.d("**chiz ImageProvider", dbgs);

        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Context cx = getContext();
        debugLog = AppUtils.isDebug(cx);

        int pid = Binder.getCallingPid();
        String path = getCallerPath(uri, cx, pid);
        String l = "path=" + path;
        if (debugLog) Log.d("**chiz ImageProvider", l);

        // An empty or null segment means getCallerPath refused the caller or the URI had no
        // segments, so nothing is stored.
        if (TextUtils.isEmpty(path)) return null;

        String bkname = values.getAsString("p1");
        String memo = values.getAsString("p2");
        int latE6 = values.getAsInteger("p3");
        int lonE6 = values.getAsInteger("p4");
        long fileMtime = values.getAsLong("p5");

        // The timestamp also names the group through the "yyyy/M/d" pattern, so bookmarks with
        // timestamps on the same day share one group found or created by findOrCreateGroup; note
        // lonE6 is passed before latE6 in this call.
        BookmarkAct.addBookmark(cx,
                BookmarkAct.findOrCreateGroup(cx, cx.getString(R.string.ip_bookmarkgroupname_watch,
                        new SimpleDateFormat("yyyy/M/d").format(new Date(fileMtime)))),
                bkname, memo, lonE6, latE6, fileMtime, (short) -1, false);
        return null;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context cx = getContext();
        debugLog = AppUtils.isDebug(cx);
        AppUtils.checkUri(uri);

        int pid = Binder.getCallingPid();
        String path = getCallerPath(uri, cx, pid);
        String dbgs = "path=" + path;
        if (debugLog) Log.d("**chiz ImageProvider", dbgs);

        // An empty or null segment means the caller check failed or the URI had no segments, so no
        // descriptor is opened.
        if (TextUtils.isEmpty(path)) return null;

        String retval = null;
        if (path.startsWith("qp")) {
            // Answers "first,second,zoomIndex" from getCurrentPosition, e.g.
            // "139700000,35700000,3"; the third value is -1 when no resume level was saved.
            int[] pos = getCurrentPosition(cx);
            retval = pos[0] + "," + pos[1] + "," + pos[2];
        } else if (path.startsWith("za")) {
            // The digits after "za" pick the map mode, e.g. "za4" gives 4; a non-numeric suffix
            // throws NumberFormatException out of openFile.
            int sw = Integer.valueOf(path.substring(2));
            int mm[] = null;
            if (sw == 0 || sw == 99) {
                mm = CyberJpMapView.zoomLevels;
            } else if (sw == 4) {
                mm = YahooMapView.zoomLevels;
            } else if (sw == 7) {
                mm = ExternalMapView.zoomLevels;
            } else if (sw == 8 || sw == 10) {
                // Modes 8 and 10 take their levels from the selected tile settings and the
                // hillshade settings respectively.
                StatusInfo tc = sw == 8 ? TileMapUtil.loadSelectedSettings(cx) : TileMapUtil.hillshadeSettings(cx, 2100000000);
                mm = tc.current.zoomLevels;
                // mm refers to tc.current.zoomLevels itself, so this sort reorders that array in
                // place.
                Arrays.sort(mm);
                // Descending order
                int[] nmm = new int[mm.length];
                // Reverses the ascending result, e.g. {12,18,15} sorts to {12,15,18} and nmm
                // becomes {18,15,12}.
                for (int i = 0; i < mm.length; i++) {
                    nmm[i] = mm[mm.length - 1 - i];
                }
                mm = nmm;
            } else {
                // Any other mode number fails the request with an unchecked exception instead of
                // an empty answer.
                throw new IllegalArgumentException("za:mm:" + sw);
            }

            List<Integer> zoomLevels = new ArrayList<>(mm.length);
            for (int m : mm) {
                zoomLevels.add(m);
            }
            // Levels are joined without spaces, e.g. "18,15,12".
            retval = TextUtils.join(",", zoomLevels);
        } else if (path.startsWith("ed")) {
            // "ed" needs seven comma-separated integers after the prefix; fewer throw
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
            String[] ll = path.substring(2).split(",");
            int[] pos = ExternalMapView.convertPosition(cx,
                    Integer.parseInt(ll[0]),
                    Integer.parseInt(ll[1]),
                    Integer.parseInt(ll[2]),
                    Integer.parseInt(ll[3]),
                    Integer.parseInt(ll[4]),
                    Integer.parseInt(ll[5]),
                    Integer.parseInt(ll[6])
            );
            // A null conversion result is reported as "0,0" rather than failing the request.
            if (pos == null) pos = new int[]{0, 0};
            retval = pos[0] + "," + pos[1];
        } else if (path.startsWith("yd")) {
            // "yd" passes four integers to YahooMapView.convertPosition and returns its first two
            // results joined by a comma.
            String[] ll = path.substring(2).split(",");
            int[] pos = YahooMapView.convertPosition(
                    Integer.parseInt(ll[0]),
                    Integer.parseInt(ll[1]),
                    Integer.parseInt(ll[2]),
                    Integer.parseInt(ll[3]));
            retval = pos[0] + "," + pos[1];
        } else if (path.startsWith("jhlist")) {
            // "jhlist" expects two fields: a position encoded for WatchBookmarks.decodePosition
            // and an integer handed to findNearby. Each returned line holds type, name, 1 or 0 for
            // whether groupIdByte is 1, and timestamp, separated by tabs.
            String[] ll = path.substring(6).split(",");

            String us = ll[0];
            String sobj = ll[1];
            final int MAXBKS = WatchBookmarks.maxCount;
            StringBuilder sb = new StringBuilder();
            try {
                // The decoded microdegree values are divided by 1e6 for findNearby, e.g. 35700000
                // becomes 35.7.
                int[] pos0 = WatchBookmarks.decodePosition(us);
                List<BookmarkEntry> bkl = BookmarkEntry.findNearby(cx,
                        pos0[0] / 1e6f,
                        pos0[1] / 1e6f,
                        false,
                        Integer.parseInt(sobj),
                        false);
                for (BookmarkEntry bk : bkl) {
                    // Entries with timestamp 0 are left out; the timestamp serves as the bookmark
                    // id that "jhlocmod" matches on.
                    if (bk.timestamp == 0) continue;
                    sb.append(bk.type).append("\t").append(bk.name).append("\t").append(bk.groupIdByte == 1 ? 1 : 0)
                            .append("\t").append(bk.timestamp).append("\n");
                }
            } catch (NumberFormatException e) {
            }
            // After a NumberFormatException the lines built so far, possibly none, are still
            // returned; this branch opens its text directly instead of going through retval.
            return openTextFile(cx, sb.toString());
        } else if (path.startsWith("jhlocmod")) {
            // "jhlocmod" marks the first record whose timestamp equals the given id with
            // groupIdByte 1 and checked false, and sets groupIdByte 0 on every other record.
            String ids = path.substring(8);
            final int MAXBKS = WatchBookmarks.maxCount;
            long idl = -1;
            try {
                idl = Long.parseLong(ids);
                // -1 selects no bookmark
                boolean idlFound = idl == -1;
                List<String> lines = BookmarkEntry.loadRecords(cx);
                // One BookmarkEntry and one 21-slot field array are reused for every line;
                // parseInto overwrites them, so each record is serialized back before the next is
                // parsed.
                BookmarkEntry bk = new BookmarkEntry();
                String[] inf = new String[21];
                for (int i = 0; i < lines.size(); i++) {
                    bk.parseInto(lines.get(i), inf);
                    if (idlFound == false && bk.timestamp == idl) {
                        bk.groupIdByte = 1;
                        bk.checked = false;
                        idlFound = true;
                    } else {
                        bk.groupIdByte = 0;
                    }
                    lines.set(i, bk.toRawString());
                }
                // All records are rewritten, changed or not, and the broadcast is limited to the
                // app's own package through setPackage.
                BookmarkEntry.saveRawList(cx, lines);
                Intent intent = new Intent();
                intent.setAction("com.selrovio.chizroid.MAINACT_BKJUMPEDXY");
                intent.setPackage(AppUtils.getAppPackage(cx));
                cx.sendBroadcast(intent);
            } catch (NumberFormatException e) {
            }
            // The answer is empty text in every case, including when the id failed to parse and
            // nothing was saved.
            retval = "";
        } else if (path.startsWith("bkinfo")) {
            // The rest of the segment after "bkinfo" goes to WatchBookmarks.getInfo, whose text is
            // returned.
            retval = WatchBookmarks.getInfo(cx, path.substring(6));
        } else {
            // Any other segment is taken as render parameters; the PNG bytes go to the shared
            // cache file, and null bytes or an IOException end in a null return.
            byte[] ma = renderTile(cx, path);
            if (ma != null) {
                FileOutputStream bs = null;
                try {
                    File f = getCacheFile(cx);
                    bs = new FileOutputStream(f);
                    bs.write(ma, 0, ma.length);
                    bs.flush();
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException ioe) {
                } finally {
                    // The stream is closed in finally after ParcelFileDescriptor.open has opened
                    // its own handle on the file.
                    if (bs != null) try {
                        bs.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        // The "qp", "za", "ed", "yd", "jhlocmod" and "bkinfo" branches all reach this point with
        // their answer in retval.
        return openTextFile(cx, retval);
    }

    private static ParcelFileDescriptor openTextFile(Context cx, String text) throws FileNotFoundException {
        // Text answers reuse the same file as tile images, so whichever request ran last decides
        // its content.
        File f = getCacheFile(cx);
        BookmarkStorage.writeStringToFile(f, text, false, false);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Returns the requested path only for trusted URIs or callers signed with the app's own key
    private String getCallerPath(Uri uri, Context cx, int pid) {
        // pos acts as a flag; only the value 1 releases the path segment.
        int pos = 0;
        if (AppUtils.isTrustedUri(uri)) {
            pos = 1;
        } else {
            // The caller's package is found by matching the binder pid against running processes
            // and taking that process name as the package name.
            ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> pl = manager.getRunningAppProcesses();
            String pkgname = null;
            for (ActivityManager.RunningAppProcessInfo ai : pl) {
                if (ai.pid == pid) {
                    pkgname = ai.processName;
                    break;
                }
            }
            PackageManager pm = cx.getPackageManager();
            try {
                // The caller's first signature is compared as a character string with the first
                // signature of this app's package; NameNotFoundException leaves pos at 0.
                PackageInfo pi = pm.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
                String sig = pi.signatures[0].toCharsString();
                if (sig.equals(pm.getPackageInfo(cx.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString())) {
                    pos = 1;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Only the last segment is returned, e.g. a URI ending in "/240,240,8,15,0" gives
        // "240,240,8,15,0".
        return pos == 1 ? uri.getLastPathSegment() : null;
    }

    private static File getCacheFile(Context cx) {
        // getDir creates the private "rec" directory when it is missing; the file inside is always
        // named "mi".
        File rec = cx.getDir("rec", Context.MODE_PRIVATE);
        return new File(rec.getAbsolutePath(), "mi");
    }

    /**
     * Shared drawing state: textSize is refreshed on every initPaints call, while the two paints
     * and the pin bitmap are created once and kept.
     */
    public static int textSize;
    public static Paint outlinePaint;
    public static Paint textPaint;
    public static Bitmap pinBitmap;

    /**
     * Must run before pins or labels are drawn; the paints are built once with centered, fake-bold
     * text, but the size is applied on every call.
     */
    public static void initPaints(Context cx) {
        textSize = WatchTextSize.get(cx);

        if (outlinePaint == null) {
            outlinePaint = new Paint();
            textPaint = new Paint();

            CommonGraphics.setupLabelPaints(2.0F, textSize, textPaint, outlinePaint);
            outlinePaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.CENTER);
            outlinePaint.setFakeBoldText(true);
            textPaint.setFakeBoldText(true);
        }

        // Text size may change between calls
        outlinePaint.setTextSize(textSize);
        textPaint.setTextSize(textSize);

        if (pinBitmap == null) {
            // Decoded only once; later calls reuse the same bitmap.
            pinBitmap = BitmapFactory.decodeResource(cx.getResources(), R.drawable.sw_pin);
        }
    }

    /**
     * Parameters are width, height, map mode, zoom, a measure flag and an optional center, e.g.
     * "240,240,8,15,0,35700000,139700000". Returns PNG bytes, or with the flag "1" the RenderInfo
     * text, or null when TileException or IOException occur.
     */
    public static byte[] renderTile(Context cx, String param111) {
        byte[] ma = null;

        String[] pa = TextUtils.split(param111, ",");
        final int pp = 0;
        final int w = Integer.parseInt(pa[pp]);
        final int h = Integer.parseInt(pa[pp + 1]);
        // Width or height above 2000 pixels is rejected before any bitmap is allocated.
        if (w > 2000 || h > 2000) {
            throw new IllegalArgumentException("wh");
        }
        final int mapsw = Integer.parseInt(pa[pp + 2]);
        int zm = Integer.parseInt(pa[pp + 3]);
        final boolean idktest = "1".equals(pa[pp + 4]);

        // Zoom 0 means the resume level: index 0 of loadLevelIndexForResume is mapped through
        // CyberJpMapView.zoomLevels, and 15 is used when nothing was saved.
        if (zm == 0) {
            Integer wzm = Storage.loadLevelIndexForResume(cx)[0];
            if (wzm == null) {
                zm = 15;//Default zoom level to be used at the initial state
            } else {
                zm = CyberJpMapView.zoomLevels[wzm];
            }
        }

        int orgLat, orgLon;
        // Seven or more fields supply the center in fields 5 and 6; otherwise elements 0 and 1 of
        // getCurrentPosition fill orgLat and orgLon in that order.
        if (pa.length > pp + 6) {
            orgLat = Integer.parseInt(pa[pp + 5]);
            orgLon = Integer.parseInt(pa[pp + 6]);
        } else {
            int li[] = getCurrentPosition(cx);
            orgLat = li[0];
            orgLon = li[1];
        }

        String dbgs = "xyl:" + orgLat + "," + orgLon + "," + zm;
        if (debugLog) Log.d("**chiz ImageProvider", dbgs);

        // In measure mode only a RenderInfo is filled; no bitmap is drawn.
        RenderInfo rri = idktest ? new RenderInfo() : null;
        Bitmap bm = null;

        initPaints(cx);

        switch (mapsw) {
            case 0:
            case 99:
                bm = CyberJpMapView.renderMap(cx, w, h, zm, orgLat, orgLon, idktest, rri, mapsw == 99);
                break;
            case 4:
                bm = YahooMapView.renderMap(cx, w, h, zm, orgLat, orgLon, idktest, rri);
                break;
            case 7:
                bm = ExternalMapView.renderMap(cx, w, h, zm, orgLat, orgLon, idktest, rri);
                break;
            case 8:
            case 10: {
                int[] tileZoomLevels = TileMapView.zoomLevels;
                // Sets MainAct's static context and debug flag; useNetwork below reads its setting
                // through MainAct.appContext.
                MainAct.appContext = cx.getApplicationContext();
                MainAct.debugMode = AppUtils.isDebug(cx);

                // Drawn in any cell where no layer image was found.
                Bitmap noch_bitmap = BitmapFactory.decodeResource(cx.getResources(), R.drawable.sw_nocached);

                Canvas mCanvas = null;
                if (!idktest) {
                    BitmapFactory.Options bitopts = new BitmapFactory.Options();
                    // Preference "PRTILC", default true, selects RGB_565 over ARGB_8888 for the
                    // output bitmap.
                    bm = Bitmap.createBitmap(w, h,
                            PreferenceManager.getDefaultSharedPreferences(cx).getBoolean("PRTILC", true)
                                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                    mCanvas = new Canvas(bm);
                    mCanvas.drawColor(Color.WHITE);
                }

                int hw = w / 2;
                int hh = h / 2;

                // Pixel position of the center
                final int[] pixScr = new int[2];
                GeoUtil.microDegToPixel(orgLat, orgLon, zm, pixScr);
                int centX = pixScr[0];
                int centY = pixScr[1];

                final int[] gpyx = new int[2];
                // The point w pixels right and below the center gives the microdegree step per
                // pixel, xm and ym; xyl and lxyl step back half the width and height, and the
                // spans equal 2*(orgLat - xyl) and 2*(lxyl - orgLon).
                GeoUtil.pixelToMicroDeg(gpyx, centX + w, centY + w, zm);
                final double xm = (double) (gpyx[0] - orgLat) / (double) w;
                final double ym = (double) (gpyx[1] - orgLon) / (double) w;
                int xyl = (int) (orgLat - hw * xm);
                int lxyl = (int) (orgLon - hh * ym);
                final int spanX = orgLat - xyl + orgLat - xyl;
                final int spanY = lxyl - (orgLon - lxyl + orgLon);

                if (idktest) {
                    rri.width = w;
                    rri.minX = xyl;
                    rri.spanX = spanX;
                    rri.offsetX = 0;
                    rri.height = h;
                    rri.minY = lxyl;
                    rri.spanY = spanY;
                    rri.offsetY = 0;
                    rri.scale = 1.0F;
                    // Measure mode leaves the switch here, skipping tile, track and pin drawing.
                    break;
                }

                // Top-left pixel of the drawn area
                int tilestartcol = centX - hw;
                int tilestartrow = centY - hh;

                // Tile range and first tile offset, e.g. centX 58300 and w 240 give tilestartcol
                // 58180, sx 227, ex 228 and tardx0 -68, so tile 227 lands at x -68 and tile 228 at
                // 188.
                int sx = tilestartcol / 256;
                int sy = tilestartrow / 256;
                int ex = (tilestartcol + w) / 256;
                int ey = (tilestartrow + h) / 256;

                int tardx0 = -(tilestartcol % 256);
                int tardy = -(tilestartrow % 256);

                // Date(0) is handed to every cache lookup and load below.
                final Date cacheGti = new Date(0);

                final StatusInfo tc = mapsw == 10 ?
                        TileMapUtil.hillshadeSettings(cx, 2100000000) :
                        TileMapUtil.loadSelectedSettings(cx);

                final CellSourceParser mainMap = tc.current;
                // The overlay is drawn only when tc.active is set and GeoUtil.isInJapan accepts
                // the center; its alpha is tc.level.
                final int ahlpha = (tc.active && GeoUtil.isInJapan(orgLat, orgLon)) ? tc.level : 0;
                // The main map's alpha is tc.mode when tc.flag is set, otherwise fully opaque 255.
                final int balpha = tc.flag ? tc.mode : 255;
                final int altSw = tc.size;
                int altt = -2;
                int altZoomToBeUsed;
                CellSourceParser as;
                // tc.size names the overlay map, -2 meaning none; without a found overlay altt
                // stays -2 and 15 is used as the overlay zoom.
                if (altSw != -2 && (as = TileMapUtil.findTileMapById(cx, altSw)) != null) {
                    altt = tc.size;
                    // Highest zoom level of the overlay map
                    altZoomToBeUsed = as.zoomLevels[as.zoomLevels.length - 1];
                } else {
                    altZoomToBeUsed = 15;
                }

                final Paint paint = new Paint();
                paint.setAlpha(balpha);
                Paint trpaint = new Paint();
                trpaint.setAlpha(ahlpha);

                final int zmd;
                // zmd is the entry of GeoUtil.powersOfTwo for the zoom gap, e.g. zm 17 over
                // overlay zoom 15 uses entry 2; it serves as the count of main tiles per overlay
                // tile on each axis, and with no gap the overlay zoom follows zm.
                if (zm > altZoomToBeUsed) {
                    zmd = GeoUtil.powersOfTwo[zm - altZoomToBeUsed];
                } else {
                    altZoomToBeUsed = zm;
                    zmd = 1;
                }

                // Partial main alpha sets both rMain and rBase, so the base layer shows through;
                // 255 draws only the main map and 0 only the base.
                final int rMapsw = mainMap.id;
                final boolean rMain = balpha > 0;
                final boolean rBase = balpha < 255;
                final boolean dawTr = ahlpha > 0;

                final int repe_routeTag = mainMap.scaleOption;
                final boolean reverseY = mainMap.flippedOrigin;
                final boolean useNetwork = SettingsStore.isCyberJpCacheOnSd(MainAct.appContext);

                final HashMap bms = new HashMap<>();
                final HashSet renderThreadTileId = new HashSet<>();
                // Flipped-origin maps count rows from the other end, so row r is requested as
                // maxTileIdx - r.
                final int maxTileIdx = GeoUtil.powersOfTwo[zm] - 1;

                for (int row = sy; row <= ey; row++) {
                    int revrow = row;
                    if (reverseY) revrow = maxTileIdx - row;

                    int tardx = tardx0;
                    for (int col = sx; col <= ex; col++) {
                        int altCol, altRow, altDx, altDy;
                        if (dawTr) {
                            // Each cell shows one part of a larger overlay tile, e.g. zmd 4 and
                            // col 230 give altCol 57 and altDx -512, so after scaling by 4 the
                            // third quarter of that tile fills this cell.
                            if (zmd != 1) {
                                altCol = col / zmd;
                                altRow = row / zmd;
                                altDx = -(col % zmd) * 256;
                                altDy = -(row % zmd) * 256;
                            } else {
                                altRow = row;
                                altCol = col;
                                altDy = 0;
                                altDx = 0;
                            }
                        } else {
                            altCol = 0;
                            altRow = 0;
                            altDy = 0;
                            altDx = 0;
                        }

                        Bitmap bmp = null, locbmp = null, altbm = null;
                        if (rMain) {
                            // The cache is tried first, then loadTile; an IllegalAccessException
                            // leaves the layer empty for this cell.
                            bmp = TileImageLoader.getCachedTile(col, revrow, zm, rMapsw, cacheGti);
                            if (bmp == null) {
                                try {
                                    bmp = TileImageLoader.loadTile(renderThreadTileId, bms, col, revrow, zm, rMapsw, repe_routeTag, cacheGti, null);
                                } catch (IllegalAccessException iamo) {
                                }
                            }
                        }
                        if (rBase) {
                            // The base layer uses the unflipped row and the fixed source 1.
                            locbmp = ImageLoader2.getCachedMapImage(col, row, zm, 1, cacheGti);
                            if (locbmp == null)
                                locbmp = ImageLoader2.loadMapImage(renderThreadTileId, col, row, zm, 1, useNetwork, cacheGti);
                        }
                        if (dawTr) {
                            altbm = TileImageLoader.getCachedTile(altCol, altRow, altZoomToBeUsed, altt, cacheGti);
                            if (altbm == null) {
                                try {
                                    altbm = TileImageLoader.loadTile(renderThreadTileId, bms, altCol, altRow, altZoomToBeUsed, altt, 0, cacheGti, null);
                                } catch (IllegalAccessException iamo) {
                                }
                            }
                        }

                        Bitmap cbm = null;
                        // A cell is composed only when at least one layer loaded: white, then
                        // base, then main map, then overlay.
                        if (bmp != null || locbmp != null || altbm != null) {
                            cbm = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
                            Canvas cv = new Canvas(cbm);
                            cv.drawColor(Color.WHITE);

                            if (locbmp != null) {
                                cv.drawBitmap(locbmp, 0, 0, null);
                            }
                            if (bmp != null) {
                                // The alpha paint is used only when the base is drawn too; an
                                // opaque main map is drawn without it.
                                cv.drawBitmap(bmp, 0, 0, rBase ? paint : null);
                            }

                            if (altbm != null) {
                                if (zmd == 1) {
                                    cv.drawBitmap(altbm, altDx, altDy, trpaint);
                                } else {
                                    // Scale up the lower zoom overlay tile
                                    Matrix mtx = new Matrix();
                                    mtx.postScale(zmd, zmd);
                                    mtx.postTranslate(altDx, altDy);
                                    cv.drawBitmap(altbm, mtx, trpaint);
                                }
                            }
                        }

                        // mCanvas is non-null here because measure mode already left the switch
                        // above.
                        if (cbm != null) {
                            mCanvas.drawBitmap(cbm, tardx, tardy, null);
                        } else {
                            mCanvas.drawBitmap(noch_bitmap, tardx, tardy, null);
                        }

                        // Cells are fixed 256-pixel steps from the first offset, e.g. -68 then
                        // 188.
                        tardx += 256;
                    }
                    tardy += 256;
                }

                // The GeoJSON overlay is drawn when a parser is present, with the watch text size,
                // a scale bar for this center and the current time plus 2000 ms.
                final GeoJsonParser ol = ui.MapState.geoJsonParser;
                if (ol != null) {
                    ol.textSize = WatchTextSize.get(cx);
                    ScaleBar b = new ScaleBar(cx, 0);
                    b.updateFromGeoDefault(orgLat, orgLon, hw, zm, w);
                    ol.drawOverlay(CommonGraphics.create(cx, mCanvas, 0, 1.0F, 0.0F), b, w, h, xyl, lxyl, spanX, spanY, 0, 0,
                            System.currentTimeMillis() + 2000L);
                }

                // colorIdx becomes 1 after a route is drawn, so tracks take colors from index 0;
                // with no route the first track uses -1, the route's own color index.
                int colorIdx = 0;

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cx);
                // Preference "SW_DYT", default true, controls the route layer.
                if (sp.getBoolean("SW_DYT", true)) {
                    Pair routeps[] = RouteLoader.loadRoute(cx);
                    if (routeps != null) {
                        final Paint rpnt = new Paint();
                        rpnt.setStyle(Paint.Style.STROKE);
                        rpnt.setStrokeWidth(3);
                        rpnt.setColor(SettingsStore.getTrackLineColor(cx, -1));
                        int prevx = 0, prevy = 0;
                        for (int i = 0; i < routeps.length; i++) {
                            Pair seg = routeps[i];
                            // Each point is moved into canvas pixels by subtracting the top-left
                            // pixel; zero-length segments and those GeoUtil.segmentCrossesViewport
                            // rejects are skipped.
                            GeoUtil.microDegToPixel((Integer) seg.first, (Integer) seg.second, zm, gpyx);
                            int x = gpyx[0] - tilestartcol;
                            int y = gpyx[1] - tilestartrow;
                            if (i > 0 && !(x == prevx && y == prevy)) {
                                if (GeoUtil.segmentCrossesViewport(prevx, prevy, x, y, w, h)) {
                                    mCanvas.drawLine(prevx, prevy, x, y, rpnt);
                                }
                            }
                            prevx = x;
                            prevy = y;
                        }
                        colorIdx = 1;
                    }
                    // releaseRoute is called also when loadRoute returned null.
                    CyberJpMapView.releaseRoute(routeps);
                }

                // Preference "SW_DTL", default true, controls the auto-load tracks; each key names
                // a cache file read into a Waypoint list, and each track gets the next color
                // index.
                if (sp.getBoolean("SW_DTL", true)) {
                    HashSet<String> trs = new HashSet<>(SettingsStore.loadAutoLoadTracks(cx).keySet());
                    Iterator<String> its = trs.iterator();
                    while (its.hasNext()) {
                        final ArrayList gps = BookmarkStorage.readAllPosList(AsyncLoadTask.cacheFile(cx, its.next()));

                        final Paint rpnt = new Paint();
                        rpnt.setStyle(Paint.Style.STROKE);
                        rpnt.setStrokeWidth(3);
                        rpnt.setColor(SettingsStore.getTrackLineColor(cx, colorIdx - 1));
                        int prevx = 0, prevy = 0;
                        for (int i = 0; i < gps.size(); i++) {
                            Waypoint gp = (Waypoint) gps.get(i);
                            // Longitude goes first, the same order getCurrentPosition uses for its
                            // first two elements; the (int) cast truncates, e.g. 35.6999999
                            // becomes 35699999.
                            GeoUtil.microDegToPixel((int) (gp.lon * 1000000), (int) (gp.lat * 1000000), zm, gpyx);
                            int x = gpyx[0] - tilestartcol;
                            int y = gpyx[1] - tilestartrow;
                            if (i > 0 && !(x == prevx && y == prevy)) {
                                if (GeoUtil.segmentCrossesViewport(prevx, prevy, x, y, w, h)) {
                                    mCanvas.drawLine(prevx, prevy, x, y, rpnt);
                                }
                            }
                            prevx = x;
                            prevy = y;
                        }
                        colorIdx++;
                    }
                }

                // Bookmark pins with their names
                String bklines[] = BookmarkEntry.loadRawList(cx);
                BookmarkEntry bk = new BookmarkEntry();
                String array[] = new String[21];

                // Every bookmark is drawn without a bounds check, and Canvas clips the off-screen
                // ones; the pin is shifted 16 left and 32 up, and the name is drawn twice, outline
                // first, its baseline textSize below the point.
                for (String s : bklines) {
                    bk.parseInto(s, array);
                    GeoUtil.microDegToPixel((int) (bk.lon * 1000000), (int) (bk.lat * 1000000), zm, gpyx);
                    int gpx = gpyx[0] - tilestartcol;
                    int gpy = gpyx[1] - tilestartrow;

                    Bitmap bmp = pinBitmap;

                    mCanvas.drawBitmap(bmp, gpx - 16, gpy - 32, null);
                    mCanvas.drawText(bk.name, gpx - 1, gpy - 1 + textSize, outlinePaint);
                    mCanvas.drawText(bk.name, gpx - 1, gpy - 1 + textSize, textPaint);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("mm:" + mapsw);
        }

        try {
            // Measure mode returns the RenderInfo text in the platform's default charset.
            if (idktest) {
                return rri.toText().getBytes();
            }

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 does not change the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, bs);

            try {
                bs.flush();
                ma = bs.toByteArray();
            } catch (IOException e) {
                return null;
            }
            try {
                bs.close();
            } catch (IOException e) {
            }
        } catch (TileException te) {
            return null;
        }

        return ma;
    }

    /** The zoom levels of a map mode, listed as the "za" request lists them; null for another mode. */
    public static int[] getMapLevels(Context cx, int sw) {
        if (sw == 0 || sw == 99) return CyberJpMapView.zoomLevels;
        if (sw == 4) return YahooMapView.zoomLevels;
        if (sw == 7) return ExternalMapView.zoomLevels;
        if (sw != 8 && sw != 10) return null;
        // The clone keeps the settings array unsorted, unlike the "za" branch of openFile.
        int[] mm = (sw == 8 ? TileMapUtil.loadSelectedSettings(cx) : TileMapUtil.hillshadeSettings(cx, 2100000000)).current.zoomLevels.clone();
        Arrays.sort(mm);
        int[] nmm = new int[mm.length];
        for (int i = 0; i < mm.length; i++) nmm[i] = mm[mm.length - 1 - i];
        return nmm;
    }

    static int[] getLastPosition(Context cx) {
        // Package-visible entry to the same position lookup that openFile and renderTile use.
        return getCurrentPosition(cx);
    }

    private static int[] getCurrentPosition(Context cx) {
        // Coordinates are scaled by 1e6 and truncated, e.g. 139.7 gives 139700000; the third
        // element is index 2 of the resume levels, or -1 when that is null.
        Waypoint gp = SettingsStore.loadPosition(cx);
        int orgx = (int) (gp.lon * 1000000);
        int orgy = (int) (gp.lat * 1000000);
        Integer zm = Storage.loadLevelIndexForResume(cx)[2];
        return new int[]{orgx, orgy, zm != null ? zm : -1};
    }
}
