/*
 * Renders GeoJSON features, track polylines and place names for a map on a background thread,
 * mostly by drawing them into 512x512 tile bitmaps that are cached as raw pixel files. run() loops
 * until stopRequested. Each turn it waits up to two seconds for a permit on drawPermit. When the
 * map is ready, a draw is pending and the two-second throttle has passed, it loads names near the
 * view with loadVisibleChimei, redraws the tiles with drawTrackAndDrapeBitmaps, and asks
 * mapOverlay to load nearby tiles. The static flags mapReady, standGjDone and trackPointsDone gate
 * the one-shot conversions in collectTrackLines and buildGeoJsonItems. fileLock serializes every
 * use of the single shared pixelBuffer, and trackLock guards trackLine.
 */
package app.geojson;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.common.ChimeiCallback;
import app.ui.StringUtil;
import app.ui.AppUtil;
import app.ui.BookmarkImporter;
import app.ui.BookmarkStorage;
import app.ui.CommonGraphics;
import app.ui.DispatchTask3;
import app.ui.ExtensionFilter;
import app.ui.GeoJsonParser;
import app.ui.GeoUtil;
import app.ui.GpxUtil;
import app.ui.MapMarker;
import app.ui.MapOverlay;
import app.ui.RouteApi;
import app.ui.SunTimes;
import app.ui.TrackChart;
import app.ui.Waypoint;

public final class GeoJsonDrawer extends Thread {
    /**
     * Set from the activity's debuggable state in the constructor; gates log output and the
     * counting of features that fall outside the view.
     */
    public static boolean debugLog;
    /**
     * Created lazily by getPixelBuffer and shared by loadTileBitmap and saveBitmapsToFiles. Its
     * 1,048,576 bytes are exactly one 512x512 ARGB_8888 tile (512*512*4), so both callers use it
     * only while holding fileLock.
     */
    public static ByteBuffer pixelBuffer;
    /**
     * Keyed by int; drawTrackAndDrapeBitmaps reads keys 28 down to -1 and calls size() without a
     * null check, so it must be assigned before a draw pass runs.
     */
    public static SparseArray trackOverlays;
    /**
     * Volatile because it is read by this drawer thread and by the static conversion methods.
     * Nothing is converted or drawn until it is true.
     */
    public static volatile boolean mapReady;
    /**
     * Becomes true once buildGeoJsonItems has returned its list; later calls return null until the
     * constructor resets it.
     */
    public static boolean standGjDone;
    /**
     * Becomes true once collectTrackLines has returned its layers; later calls return null until
     * the constructor resets it.
     */
    public static boolean trackPointsDone;
    /**
     * Ids whose icon markers are baked into tiles. buildGeoJsonItems checks it against marker ids,
     * while drawTrackAndDrapeBitmaps checks it against draw-order level keys.
     */
    public static final HashSet bitmapIconIds = new HashSet();
    /**
     * Ids whose text-only markers are baked into tiles, checked the same two ways as
     * bitmapIconIds.
     */
    public static final HashSet labelOnlyIds = new HashSet();
    public static final Object fileLock = new Object();
    /**
     * run only starts a tile draw pass while this is true.
     */
    public boolean drawPending;
    /**
     * The visible tile range and zoom used by each pass. Methods copy these into locals first, so
     * one pass works on a single consistent range even if they change meanwhile. Tile numbers are
     * map pixel / 256 at zoomLevel.
     */
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int zoomLevel;
    /**
     * Created at the start of run; loadVisibleChimei loads name cells through its loadCell method.
     */
    public BookmarkImporter chimeiFinder;
    /**
     * Its payload is cast to GlesMapAct so that a progress message can be posted on the UI thread
     * when a pass begins.
     */
    public RouteApi progressListener;
    /**
     * Run at the end of a draw pass, after the tile files have been saved and renamed.
     */
    public MenuActionTask doneCallback;
    /**
     * Created together with textStrokePaint on the first draw pass. Polygon and icon labels are
     * drawn with textPaint first and then with textStrokePaint on top.
     */
    public Paint textPaint;
    public Paint textStrokePaint;
    /**
     * Run after loadNearbyTiles reports true.
     */
    public MapAction postDrawTask;
    /**
     * Volatile flag polled inside every tile loop and in the name search, so a pass can stop
     * part-way through; it also ends the run loop.
     */
    public volatile boolean stopRequested;
    /**
     * Supplies the marker array, route layers and altitude source that this class reads and
     * extends, and loads nearby tiles each loop turn.
     */
    public TileRenderer mapOverlay;
    /**
     * Created in run and released in its finally block.
     */
    public AltitudeTileLoader tempFiles;
    /**
     * Set two seconds after each draw pass ends, which caps tile drawing at one pass per two
     * seconds.
     */
    public long nextTrackTime = 0L;
    /**
     * Read and replaced under trackLock; collectTrackTiles and drawTrackAndDrapeBitmaps both hold
     * the lock while they read it.
     */
    public PolylinePaintHolder trackLine = new PolylinePaintHolder();
    public final Object trackLock = new Object();
    /**
     * One permit. run waits for it with a two-second timeout, so the loop also wakes when no
     * permit is released.
     */
    public final Semaphore drawPermit = new Semaphore(1);
    /**
     * Read once from preferences in the constructor; when false, loadVisibleChimei is never
     * called.
     */
    public boolean chimeiEnabled = false;
    /**
     * Parallel lists filled through ChimeiCallback, where index i of chimeiPoints matches index i
     * of chimeiInfos. The duplicate filter and the merge in loadVisibleChimei both depend on that
     * pairing.
     */
    public final ArrayList chimeiPoints = new ArrayList();
    public final ArrayList chimeiInfos = new ArrayList();
    public final HashSet chimeiKeys = new HashSet();
    /**
     * Filled once, on the first call to loadVisibleChimei, mapping category strings to label
     * colours.
     */
    public final HashMap chimeiColors = new HashMap();
    public final android.app.Activity mapActivity;
    public final float density;
    /**
     * Final and read by drawTrackLine, where it is one of the two conditions for colouring a track
     * by slope.
     */
    public final boolean textureCompressionOn;

    /**
     * Resets the static gate flags, so a new drawer makes collectTrackLines and buildGeoJsonItems
     * produce fresh results once mapReady is set.
     */
    public GeoJsonDrawer(android.app.Activity activity, float density) {
        super();
        mapActivity = activity;
        this.density = density;
        debugLog = AppUtil.isDebuggable(activity);
        mapReady = false;
        standGjDone = false;
        trackPointsDone = false;
        SharedPreferences prefs;
        prefs = mapActivity.getSharedPreferences("STRT", Context.MODE_PRIVATE);
        chimeiEnabled = (prefs.getBoolean("GECO", false));
        // The preference is stored as a string that defaults to "1". A value that does not parse
        // leaves tc at 1, so texture compression counts as on.
        String tcSetting = PreferenceManager.getDefaultSharedPreferences(mapActivity).getString("GLES_TC",
                String.valueOf(1));
        int tc = 1;
        try {
            tc = Integer.parseInt(tcSetting);
        } catch (NumberFormatException nfe) {
        }
        textureCompressionOn = (tc == 1);
    }

    /**
     * Builds GL polyline layers from every line and polygon marker that has altitudes, using pixel
     * coordinates at the given zoom. It returns null when the map is not ready, when the layers
     * were already built, or when no parser exists. In that last case the flag is not set, so a
     * later call can still succeed.
     */
    public static PolylineLayer[] collectTrackLines(int zoom) {
        if (mapReady && !trackPointsDone) {
            ArrayList trackLayers = new ArrayList();
            // Line and polygon markers are pooled into one list, since both become the same kind
            // of layer.
            GeoJsonParser parser = ui.MapState.geoJsonParser;
            if (parser == null) {
                return null;
            } else {
                int[] pixel = new int[2];
                List trackPoints = new ArrayList();
                Iterator si = parser.linesById.values().iterator();

                List routePoint;
                MapMarker sf;
                while (si.hasNext()) {
                    routePoint = (List) si.next();
                    trackPoints.addAll(routePoint);
                }

                si = parser.polygonsById.values().iterator();

                while (si.hasNext()) {
                    routePoint = (List) si.next();
                    trackPoints.addAll(routePoint);
                }

                for (Object tmrObj : trackPoints) {
                    sf = (MapMarker) tmrObj;
                    // Markers without altitudes are skipped here; drawTrackAndDrapeBitmaps draws
                    // those into tile bitmaps and skips the ones with altitudes.
                    if (sf.altitudes != null) {
                        PolylineLayer tmr = new PolylineLayer();
                        ArrayList trackA = new ArrayList(sf.lons.length);
                        final ArrayList trackB = new ArrayList(sf.lons.length);
                        final ArrayList trackC = new ArrayList(sf.lons.length);
                        int prevPixelX = 0;
                        int prevPixelY = 0;

                        for (int i = 0; i < sf.lons.length; ++i) {
                            GeoUtil.latLonToPixel(sf.lons[i], sf.lats[i], zoom, pixel);
                            int pixelX = pixel[0];
                            int pixelY = pixel[1];
                            // Keeps a vertex only if it moved at least 2 px in x or y from the
                            // last kept one. For example, pixels (100,100), (101,100) and
                            // (103,100) keep the first and third. The first vertex is compared
                            // against (0,0).
                            if (Math.abs(pixelX - prevPixelX) >= 2 || Math.abs(pixelY - prevPixelY) >= 2) {
                                trackA.add(pixelX);
                                trackB.add(pixelY);
                                trackC.add(sf.altitudes[i]);
                                prevPixelX = pixelX;
                                prevPixelY = pixelY;
                            }
                        }

                        // The three lists always grow together, so their shared size sizes all
                        // three arrays.
                        tmr.xs = new int[trackA.size()];
                        tmr.ys = new int[trackA.size()];
                        tmr.zs = new int[trackA.size()];

                        for (int i = 0; i < trackA.size(); ++i) {
                            tmr.xs[i] = (Integer) trackA.get(i);
                            tmr.ys[i] = (Integer) trackB.get(i);
                            tmr.zs[i] = (Integer) trackC.get(i);
                        }

                        tmr.bounds = new SunTimes(0, tmr.xs, tmr.ys);
                        int color = sf.strokePaint.getColor();
                        // Each channel is divided by 256, so 255 becomes about 0.996 and 0 becomes
                        // 0.
                        tmr.red = (float) Color.red(color) / 256.0F;
                        tmr.green = (float) Color.green(color) / 256.0F;
                        tmr.blue = (float) Color.blue(color) / 256.0F;
                        tmr.width = sf.strokePaint.getStrokeWidth();
                        Paint op = sf.fillPaint;
                        // A fill paint, when present, gives the layer its outline colour.
                        if (op != null) {
                            tmr.hasOutline = true;
                            color = op.getColor();
                            tmr.outlineRed = (float) Color.red(color) / 256.0F;
                            tmr.outlineGreen = (float) Color.green(color) / 256.0F;
                            tmr.outlineBlue = (float) Color.blue(color) / 256.0F;
                        }

                        trackLayers.add(tmr);
                    }
                }

                // Set only after every marker has been converted, so an early null return leaves
                // the build to be retried.
                trackPointsDone = true;
                PolylineLayer[] grList = new PolylineLayer[trackLayers.size()];
                trackLayers.toArray(grList);
                return grList;
            }
        } else {
            return null;
        }
    }

    /**
     * Turns point markers, and the labels of polygons and lines, into Waypoints appended to
     * newTrkPt and TileMarkers returned in the same order. routePoints is used only for its size:
     * subType numbers start there and rise by one per waypoint added. Like collectTrackLines, it
     * runs once per drawer and returns null before the map is ready, after it has run, or without
     * a parser.
     */
    public static TileMarker[] buildGeoJsonItems(int zoom, float density, ArrayList routePoints, ArrayList newTrkPt) {
        if (mapReady && !standGjDone) {
            log("convStandGJ:" + zoom);
            ArrayList drawTiles = new ArrayList();
            int[] pixel = new int[2];
            int routeIx = routePoints.size();
            GeoJsonParser parser = ui.MapState.geoJsonParser;
            List points = new ArrayList();
            if (parser == null) {
                return null;
            } else {
                Iterator si = parser.markersById.values().iterator();

                while (si.hasNext()) {
                    List routePoint = (List) si.next();
                    points.addAll(routePoint);
                }

                Iterator markerIt = points.iterator();

                MapMarker lpPy;
                while (markerIt.hasNext()) {
                    lpPy = (MapMarker) markerIt.next();
                    int bmpId = lpPy.id;
                    Bitmap bmp = lpPy.icon;
                    // Skips a marker that drawTrackAndDrapeBitmaps bakes into tiles, meaning one
                    // with no icon whose id is in labelOnlyIds, or one with an icon whose id is in
                    // bitmapIconIds. Every other marker becomes a floating marker.
                    if ((bmp != null || !labelOnlyIds.contains(bmpId)) && (bmp == null || !bitmapIconIds.contains(bmpId))) {
                        // Only label-only items get a pre-rendered label bitmap
                        Bitmap labelBmp;
                        if (bmp == null) {
                            initTextMetrics(lpPy, lpPy.strokePaint, density);
                            float lpW = lpPy.labelHalfWidth;
                            float lpK = lpPy.labelHalfHeight;
                            // The label bitmap is twice the half sizes, and an underline adds
                            // 2*density to the half height. At density 1, a 99 px text gives a
                            // half width of (99+1)/2 = 50, so the bitmap is 100 wide. A text size
                            // of 19 gives a half height of 10, so with an underline the bitmap is
                            // (10+2)*2 = 24 tall.
                            float lpH = (lpPy.underline ? density * 2.0F : 0.0F) + lpK;
                            float bmpW = lpW * 2.0F;
                            labelBmp = Bitmap.createBitmap((int) bmpW, (int) (lpH * 2.0F), Bitmap.Config.ARGB_8888);
                            Canvas lpCvs = new Canvas(labelBmp);
                            if (lpPy.fillPaint != null) {
                                lpCvs.drawRect(0.0F, lpK - lpK, bmpW + 0.0F, lpK + lpH, lpPy.fillPaint);
                            }

                            String lpTx = lpPy.label;
                            // The baseline sits at twice the half height, leaving room for the
                            // underline below it.
                            float lpTy = lpK + lpK;
                            lpCvs.drawText(lpTx, 0.0F, lpTy, lpPy.strokePaint);
                            if (lpPy.underline) {
                                float lineY = lpTy + density;
                                lpCvs.drawLine(0.0F, lineY, bmpW + 0.0F, lineY, lpPy.strokePaint);
                            }
                        } else {
                            labelBmp = null;
                        }

                        // Icon key and size are packed, space separated, into the waypoint
                        // comment.
                        String info = lpPy.iconKey + " " + lpPy.iconWidth + " " + lpPy.iconHeight;

                        for (int i = 0; i < lpPy.lons.length; ++i) {
                            Waypoint tri = new Waypoint();
                            // Coordinates are kept as integer microdegrees, so 139691700 becomes
                            // 139.6917 degrees.
                            tri.lon = lpPy.lons[i] / 1E06F;
                            tri.lat = lpPy.lats[i] / 1E06F;
                            // Point markers get iconId -1, while the polygon and line labels below
                            // use 32767.
                            tri.iconId = -1;
                            tri.comment = info;
                            tri.name = lpPy.label;
                            tri.subType = routeIx;
                            newTrkPt.add(tri);
                            TileMarker drMkr = new TileMarker();
                            GeoUtil.latLonToPixel(lpPy.lons[i], lpPy.lats[i], zoom, pixel);
                            drMkr.pixelX = pixel[0];
                            drMkr.pixelY = pixel[1];
                            drMkr.visible = true;
                            drawTiles.add(drMkr);
                            // Every position of a multi-point marker shares one label bitmap; icon
                            // markers get null here.
                            drMkr.bitmap = labelBmp;
                            ++routeIx;
                        }
                    }
                }

                markerIt = parser.polygonsById.values().iterator();

                while (markerIt.hasNext()) {
                    List pmips = (List) markerIt.next();
                    for (Object pmObj : pmips) {
                        MapMarker sf = (MapMarker) pmObj;
                        // A polygon label is added only when the label text is non-empty and its
                        // anchor is not exactly (0,0).
                        if (!TextUtils.isEmpty(sf.label) && (sf.labelLon != 0 || sf.labelLat != 0)) {
                            Waypoint labelPoint = new Waypoint();
                            labelPoint.lon = sf.labelLon / 1E06F;
                            labelPoint.lat = sf.labelLat / 1E06F;
                            labelPoint.name = sf.label;
                            labelPoint.iconId = 32767;
                            labelPoint.subType = routeIx;
                            newTrkPt.add(labelPoint);
                            TileMarker uraMr = new TileMarker();
                            GeoUtil.latLonToPixel(sf.labelLon, sf.labelLat, zoom, pixel);
                            uraMr.pixelX = pixel[0];
                            uraMr.pixelY = pixel[1];
                            uraMr.visible = true;
                            drawTiles.add(uraMr);
                            ++routeIx;
                        }
                    }
                }

                markerIt = parser.linesById.values().iterator();

                while (markerIt.hasNext()) {
                    List pmps = (List) markerIt.next();
                    for (Object pmObj : pmps) {
                        MapMarker lineMarker = (MapMarker) pmObj;
                        if (TextUtils.isEmpty(lineMarker.label)) {
                            continue;
                        }

                        Waypoint point = new Waypoint();
                        // A line's label is placed at its first vertex, so a labelled line needs
                        // at least one point.
                        point.lon = lineMarker.lons[0] / 1E06F;
                        point.lat = lineMarker.lats[0] / 1E06F;
                        point.name = lineMarker.label;
                        point.iconId = 32767;
                        point.subType = routeIx;
                        newTrkPt.add(point);
                        TileMarker uraMr = new TileMarker();
                        GeoUtil.latLonToPixel(lineMarker.lons[0], lineMarker.lats[0], zoom, pixel);
                        uraMr.pixelX = pixel[0];
                        uraMr.pixelY = pixel[1];
                        uraMr.visible = true;
                        drawTiles.add(uraMr);
                        ++routeIx;
                    }
                }

                standGjDone = true;
                TileMarker[] tbpMrList = new TileMarker[drawTiles.size()];
                drawTiles.toArray(tbpMrList);
                return tbpMrList;
            }
        } else {
            return null;
        }
    }

    /**
     * Starts a 512x512 tile bitmap from the saved intermediate ".pr" file if one exists, so a
     * later pass can draw over earlier work. It stores the bitmap in map before returning, so
     * other features drawn in the same pass reuse it instead of creating another.
     */
    public static Bitmap createTileBitmap(android.app.Activity activity, HashMap map, int tileX, int tileY, int zoom) {
        // Tiles are 256 map pixels on a side but are drawn at twice that scale, which is why every
        // draw step doubles its tile-local coordinates.
        Bitmap newTileBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(newTileBitmap);
        Bitmap tileBmp = loadTileBitmap(activity, tileX, tileY, zoom, false);
        if (tileBmp != null) {
            tmpCanvas.drawBitmap(tileBmp, 0.0F, 0.0F, null);
        }

        map.put(LayerState.formatKey(zoom, tileX, tileY), newTileBitmap);
        return newTileBitmap;
    }

    /**
     * Caches half the label width and height on the marker, with zero meaning not yet measured.
     * Each size is padded by one density unit before halving: a 99 px text at density 2 gives
     * (99+2)/2 = 50.5. Because of the cache, the first paint that measures a marker fixes its
     * size.
     */
    public static void initTextMetrics(MapMarker routePoint, Paint fontPaint, float density) {
        if (routePoint.labelHalfWidth == 0.0F) {
            routePoint.labelHalfWidth = (fontPaint.measureText(routePoint.label) + 1.0F * density) / 2.0F;
        }

        if (routePoint.labelHalfHeight == 0.0F) {
            routePoint.labelHalfHeight = (fontPaint.getTextSize() + 1.0F * density) / 2.0F;
        }

    }

    /**
     * Writes each cached tile as "<key>.pr" in the track cache directory, then recycles it and
     * empties the cache. The bitmaps must not be used once this returns. Each write holds fileLock
     * because it goes through the shared pixel buffer.
     */
    public static void saveBitmapsToFiles(android.app.Activity activity, BitmapLruCache buf) {
        File tmpDir = GlUtils.getTrackCacheDir(activity);
        Iterator it = buf.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Bitmap bitmap = (Bitmap) entry.getValue();
            File tmpPref = new File(tmpDir, androidx.fragment.app.StringBuildSteps.concat(key, ".pr"));
            synchronized (fileLock) {
                BookmarkStorage.writeBitmapRaw(bitmap, getPixelBuffer(), tmpPref);
            }

            if (debugLog) {
                log("savedF:" + tmpPref.getAbsolutePath());
            }

            bitmap.recycle();
        }

        buf.clear();
    }

    /**
     * Not synchronized itself; callers reach it while holding fileLock.
     */
    public static ByteBuffer getPixelBuffer() {
        if (pixelBuffer == null) {
            pixelBuffer = ByteBuffer.allocate(1048576);
            log("allocated byteBuf");
        }

        return pixelBuffer;
    }

    /**
     * Track tiles use the bare key as the file name; other tiles add ".pr". A finished track tile
     * therefore has the plain name.
     */
    public static File tileFile(android.app.Activity activity, int tileX, int tileY, int zoom, boolean trackTile) {
        File tmpDir = GlUtils.getTrackCacheDir(activity);
        return new File(tmpDir, StringUtil.newBuilder(LayerState.formatKey(zoom, tileX, tileY)).append(trackTile ? "" : ".pr").toString());
    }

    /**
     * Reads a saved raw tile back into a new 512x512 bitmap. It returns null when the file is
     * missing or reading fails. The buffer is cleared, filled by a single read, and flipped so
     * that copyPixelsFromBuffer starts at byte 0.
     */
    public static Bitmap loadTileBitmap(android.app.Activity activity, int tileX, int tileY, int zoom, boolean trackTile) {
        File tileF = tileFile(activity, tileX, tileY, zoom, trackTile);
        if (tileF.exists()) {
            try {
                synchronized (fileLock) {
                    ByteBuffer chizByteBuf = getPixelBuffer();
                    Bitmap bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                    FileChannel fc = null;
                    try {
                        fc = (new FileInputStream(tileF)).getChannel();
                        chizByteBuf.clear();
                        fc.read(chizByteBuf);
                        chizByteBuf.flip();
                        bmp.copyPixelsFromBuffer(chizByteBuf);
                        return bmp;
                    } finally {
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (IOException closeError) {
                            }
                        }
                    }
                }
            } catch (IOException readError) {
                return null;
            }
        }
        return null;
    }

    public static void log(String msg) {
        if (debugLog) {
            Log.d("**chiz GlGeoJsonDrawer", msg);
        }
    }

    /**
     * Runs drawTrackLine on the current track in collect mode, with step 1 and a non-null
     * tilesToBuild, so the keys of every tile the track crosses land in tilesToBuild and nothing
     * is drawn. The empty map is never touched in that mode.
     */
    public final void collectTrackTiles(HashSet tilesToBuild) {
        log("est TrkBmp");
        final int usedStartX = startX;
        final int usedStartY = startY;
        final int usedEndX = endX;
        final int usedEndY = endY;
        HashMap unusedBuf = new HashMap();
        synchronized (trackLock) {
            if (trackLine != null && trackLine.ringStarts != null) {
                drawTrackLine(
                        unusedBuf,
                        tilesToBuild,
                        1,
                        0,
                        usedStartX,
                        usedStartY,
                        usedEndX,
                        usedEndY,
                        zoomLevel,
                        trackLine.viewport,
                        trackLine.ringStarts,
                        trackLine.ringEnds,
                        trackLine.basePaint,
                        trackLine.strokePaint);
            }
        }
        log(" ->count=" + tilesToBuild.size());
    }

    /**
     * Loads place names around the centre of the view and appends the new ones to mapOverlay. It
     * returns 2 when the search stopped early (five names or the time limit), 1 when every ring
     * was searched, and 0 when nothing was loaded, a stop was requested, or every name duplicated
     * an existing marker. run treats 2 as a reason to search again on its next turn.
     */
    public final int loadVisibleChimei(int usedStartX, int usedStartY, int usedEndX, int usedEndY, int thisLevel) {
        int[] pxNow = new int[2];
        chimeiPoints.clear();
        chimeiInfos.clear();
        chimeiKeys.clear();
        if (chimeiColors.isEmpty()) {
            chimeiColors.put("\u6cb3\u5ddd", Color.parseColor("#00ffff"));
            chimeiColors.put("\u6e56\u6cbc", Color.parseColor("#00ffff"));
            chimeiColors.put("\u6eDD", Color.parseColor("#00ffff"));
            chimeiColors.put("\u5c71", Color.parseColor("#adff2f"));
            chimeiColors.put("\u5ca9\u30fb\u6d1e\u7a9f", Color.parseColor("#ffff00"));
            chimeiColors.put("\u5cac\u30fb\u5d0e\u30fb\u9f3b", Color.parseColor("#f5deb3"));
            chimeiColors.put("\u6d77\u5cb8\u30fb\u6d5c\u30fb\u78ef", Color.parseColor("#f5deb3"));
            chimeiColors.put("\u5cf6", Color.parseColor("#adff2f"));
            chimeiColors.put("\u6e7e\u30fb\u7058", Color.parseColor("#00ffff"));
            chimeiColors.put("\u6d77\u5ce1\u30fb\u6c34\u9053", Color.parseColor("#00ffff"));
            chimeiColors.put("\u5ce0", Color.parseColor("#ffff00"));
            chimeiColors.put("\u9ad8\u539f\u30fb\u5e73\u539f\u30fb\u6e7f\u539f", Color.parseColor("#98fb98"));
            chimeiColors.put("\u6e29\u6cc9\u30fb\u6cc9\u30fb\u5674\u6c17\u53e3", Color.parseColor("#ffc0cb"));
        }
        BookmarkImporter finder = chimeiFinder;
        // loadCell returns a count that is added to processedCount; the loaded points and infos
        // arrive in the two parallel lists.
        ChimeiCallback drawCallback = new ChimeiCallback(this, pxNow, thisLevel);
        // Tile range converted to cells at level 15
        double scale = Math.pow(2.0, 15 - thisLevel);
        int cellStartX = (int) (usedStartX * scale);
        int cellStartY = (int) (usedStartY * scale);
        int cellEndX = (int) (usedEndX * scale);
        int cellEndY = (int) (usedEndY * scale);
        // The whole search is limited to about two seconds of wall-clock time.
        long deadline = System.currentTimeMillis() + 2000;
        int centerX = (cellStartX + cellEndX) / 2;
        int centerY = (cellStartY + cellEndY) / 2;
        // The centre cell is loaded before the rings start, so even a tiny view loads something.
        int processedCount = finder.loadCell(centerX, centerY, drawCallback);
        // The search reaches as far as the larger half-extent of the cell range.
        int maxRadius = Math.max(cellEndY - centerY, cellEndX - centerX);
        int radius = 1;
        int result;
        // Walks outward ring by ring from the center until enough names are loaded or time runs out
        searchLoop:
        while (true) {
            searchBlock:
            {
                if (radius <= maxRadius) {
                    int step = 1;
                    while (true) {
                        if (((GeoJsonDrawer) drawCallback.drawer).stopRequested) {
                            break searchBlock;
                        }
                        // Steps 1, 2, 3, 4, 5 give offsets 0, +1, -1, +2, -2, so each ring row is
                        // walked outward from the centre column, alternating right and left.
                        int cellX = step / 2 * (step % 2 == 0 ? 1 : -1) + centerX;
                        int ringLeft = centerX - radius;
                        // The walk goes on while the column is within one cell of the ring. Only
                        // columns inside the ring are loaded. For radius 1, columns cx, cx+1 and
                        // cx-1 load, cx+2 and cx-2 only advance the step, and cx+3 moves on to the
                        // sides.
                        if (cellX >= ringLeft - 1) {
                            int ringRight = centerX + radius;
                            if (cellX <= ringRight + 1) {
                                if (cellX >= ringLeft && cellX <= ringRight) {
                                    int ringTop = centerY - radius;
                                    // The top and bottom rows are loaded only while they stay
                                    // inside the visible cell range.
                                    if (ringTop >= cellStartY) {
                                        processedCount += finder.loadCell(cellX, ringTop, drawCallback);
                                    }
                                    int ringBottom = centerY + radius;
                                    if (ringBottom <= cellEndY) {
                                        processedCount = finder.loadCell(cellX, ringBottom, drawCallback) + processedCount;
                                    }
                                    // The check is made after both rows of a column, so the count
                                    // can pass five by up to two cells' worth.
                                    if (processedCount >= 5 || System.currentTimeMillis() > deadline) {
                                        break;
                                    }
                                }
                                step++;
                                continue;
                            }
                        }
                        // The left and right columns of the ring are walked the same way, outward
                        // from the centre row.
                        int sideStep = 1;
                        while (true) {
                            if (((GeoJsonDrawer) drawCallback.drawer).stopRequested) {
                                break searchBlock;
                            }
                            int cellY = sideStep / 2 * (sideStep % 2 == 0 ? 1 : -1) + centerY;
                            int ringTop = centerY - radius;
                            if (cellY >= ringTop) {
                                int ringBottom = centerY + radius;
                                if (cellY <= ringBottom) {
                                    // The ring's top and bottom rows are left out here because the
                                    // row pass already loaded those corners.
                                    if (cellY >= ringTop + 1 && cellY <= ringBottom - 1) {
                                        if (ringLeft >= cellStartX) {
                                            processedCount += finder.loadCell(ringLeft, cellY, drawCallback);
                                        }
                                        int ringRight = centerX + radius;
                                        if (ringRight <= cellEndX) {
                                            processedCount = finder.loadCell(ringRight, cellY, drawCallback) + processedCount;
                                        }
                                        if (processedCount >= 5 || System.currentTimeMillis() > deadline) {
                                            break;
                                        }
                                    }
                                    sideStep++;
                                    continue;
                                }
                            }
                            // Once the side walk leaves the ring, the next larger ring starts.
                            radius++;
                            continue searchLoop;
                        }
                        break;
                    }
                    // Reached only by leaving the column pass early, because of five names or the
                    // deadline.
                    result = 2;
                } else {
                    // The radius passed maxRadius, so every ring was searched.
                    result = 1;
                }
                BookmarkImporter.logVector("Loaded chimei:" + processedCount);
                // This break leaves the outer loop with the result kept; otherwise, as after a
                // stop request, the result falls through to 0.
                if (processedCount != 0) {
                    break;
                }
            }
            result = 0;
            break;
        }
        // Walks backward so that removing entry i leaves the entries still to be checked in place.
        // A candidate is dropped from both lists when an enabled marker already sits on the same
        // pixel.
        for (int i = chimeiPoints.size() - 1; i >= 0; i--) {
            TileMarker cand = (TileMarker) chimeiPoints.get(i);
            TileMarker[] existing = mapOverlay.markerEntries;
            int len = existing.length;
            int j = 0;
            while (j < len) {
                TileMarker cand2 = existing[j];
                if (!cand2.enabled || cand2.pixelX != cand.pixelX || cand2.pixelY != cand.pixelY) {
                    ++j;
                    continue;
                }
                if (debugLog) {
                    log("Chimei skip DUP:" + ((Waypoint) chimeiInfos.get(i)).name);
                }
                chimeiPoints.remove(i);
                chimeiInfos.remove(i);
                break;
            }
        }
        log("Loaded chimei:" + chimeiInfos.size());
        // Names are merged only if no stop was requested and some survived the duplicate filter;
        // otherwise the method returns 0.
        if (!stopRequested && !chimeiInfos.isEmpty()) {
            synchronized (TileRenderer.tileLock) {
                // The marker array is replaced by a larger copy under TileRenderer.tileLock, so
                // readers holding that lock never see a half-built array.
                TileMarker[] newMarkers = new TileMarker[mapOverlay.markerEntries.length + chimeiPoints.size()];
                TileMarker[] oldMarkers = mapOverlay.markerEntries;
                System.arraycopy(oldMarkers, 0, newMarkers, 0, oldMarkers.length);
                ArrayList routePoints = mapOverlay.route.layers;
                int i = 0;
                while (i < chimeiInfos.size()) {
                    Waypoint wp = (Waypoint) chimeiInfos.get(i);
                    // Each waypoint's subType becomes its index in route.layers, and its marker is
                    // appended at the same offset past the old markers.
                    int newIndex = wp.subType = routePoints.size();
                    routePoints.add(wp);
                    if (debugLog) {
                        log("new CHIMEI[" + newIndex + "]" + wp.name);
                    }
                    newMarkers[mapOverlay.markerEntries.length + i] = (TileMarker) chimeiPoints.get(i);
                    ++i;
                }
                mapOverlay.markerEntries = newMarkers;
            }
            return result;
        }
        return 0;
    }

    /**
     * Draws one polyline into tile bitmaps, or in collect mode only records the keys of the tiles
     * it crosses. Vertices that moved less than step pixels on both axes are skipped. It returns
     * invisibleCount, plus one when the line's bounds miss the view and debugLog is on. Tiles
     * whose finished file already exists are skipped, and new tiles are made through
     * createTileBitmap in buf.
     */
    public final int drawTrackLine(
            HashMap buf,
            HashSet tilesToBuild,
            int step,
            int invisibleCount,
            int usedStartX,
            int usedStartY,
            int usedEndX,
            int usedEndY,
            int thisLevel,
            SunTimes bounds,
            int[] lons,
            int[] lats,
            Paint basePaint,
            Paint outlinePaint) {

        int[] pixelBounds = new int[2];

        GeoUtil.latLonToPixel(bounds.minX, bounds.minY, thisLevel, pixelBounds);
        int prevLat = 0;
        Integer zero = 0;
        // The Y range runs from the max corner to the min corner, the reverse of X, so the min
        // corner's tile row is treated as the larger one.
        int boundStartTileX = pixelBounds[0] / 256;
        int boundStartTileY = pixelBounds[1] / 256;
        GeoUtil.latLonToPixel(bounds.maxX, bounds.maxY, thisLevel, pixelBounds);
        int boundEndTileX = pixelBounds[0] / 256;
        int boundEndTileY = pixelBounds[1] / 256;
        // This is an interval overlap test on both axes; a line entirely outside the visible tiles
        // draws nothing.
        if (Math.max(boundEndTileY, usedStartY) <= Math.min(boundStartTileY, usedEndY)
                && Math.max(boundStartTileX, usedStartX) <= Math.min(boundEndTileX, usedEndX)) {

            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(basePaint.getStrokeWidth());
            // Slope colouring needs both texture compression on and an altitude source; otherwise
            // every segment uses basePaint.
            boolean altAware = textureCompressionOn && mapOverlay.altitudeSource != null;

            Paint activeLinePaint = basePaint;
            int prevPixelX = 0;
            int prevPixelY = 0;
            int prevLon = 0;
            int prevAlt = 0;
            for (int i = 0; i < lons.length; ++i) {
                GeoUtil.latLonToPixel(lons[i], lats[i], thisLevel, pixelBounds);
                int pixelX = pixelBounds[0];
                int pixelY = pixelBounds[1];
                // With step 8, a vertex within 7 px of the last kept one on both axes is skipped.
                if (Math.abs(pixelX - prevPixelX) < step && Math.abs(pixelY - prevPixelY) < step) {
                    continue;
                }

                if (i != 0) {
                    if (altAware) {
                        Integer alt = mapOverlay.altitudeSource.getAltitudeAt(pixelX, pixelY);
                        if (alt == null) {
                            alt = zero;
                        }
                        // The slope is rise over ground distance, clamped to [-1,1] and mapped to
                        // [0,1]. A 30 m climb over 100 m gives 0.3, then 0.65. A 200 m drop over
                        // 100 m clamps to -1, then 0. The paint keeps basePaint's alpha.
                        double dist = GpxUtil.distanceMeters(prevLat / 1E06, prevLon / 1E06, lats[i] / 1E06, lons[i] / 1E06);
                        double slope = (alt.intValue() - prevAlt) / dist;
                        prevAlt = alt;
                        double norm;
                        if (slope < 0.0D) {
                            norm = Math.max(slope, -1.0D);
                        } else {
                            norm = Math.min(slope, 1.0D);
                        }

                        norm = norm / 2.0D + 0.5D;
                        linePaint.setColor(TrackChart.heatColor(basePaint.getAlpha(), (float) norm));
                        activeLinePaint = linePaint;
                    }

                    int startTileX = pixelX / 256;
                    int startTileY = pixelY / 256;
                    int endTileX = prevPixelX / 256;
                    int endTileY = prevPixelY / 256;
                    // Both ranges run from the current vertex's tile to the previous one's,
                    // stepping by +1 or -1. The segment is drawn into every tile of that
                    // rectangle, and equal tiles give one pass.
                    int dirTileX = endTileX < startTileX ? -1 : 1;
                    int dirTileY = endTileY < startTileY ? -1 : 1;

                    for (int innerTileY = startTileY; (dirTileY <= 0 || innerTileY <= endTileY) && (dirTileY >= 0 || innerTileY >= endTileY); innerTileY += dirTileY) {
                        for (int innerTileX = startTileX; (dirTileX <= 0 || innerTileX <= endTileX) && (dirTileX >= 0 || innerTileX >= endTileX); innerTileX += dirTileX) {
                            // These are coordinates relative to the tile's origin. For example,
                            // pixel 600 in tile 2 gives 600 - 512 = 88, drawn at 176 on the 512 px
                            // bitmap.
                            int x = pixelX - innerTileX * 256;
                            int y = pixelY - innerTileY * 256;
                            int oldX = prevPixelX - innerTileX * 256;
                            int oldY = prevPixelY - innerTileY * 256;
                            if (stopRequested) {
                                return invisibleCount;
                            }

                            String tileKey = LayerState.formatKey(thisLevel, innerTileX, innerTileY);
                            // In collect mode only the key is recorded, and nothing is read or
                            // drawn.
                            if (tilesToBuild != null) {
                                tilesToBuild.add(tileKey);
                            } else if (!tileFile(mapActivity, innerTileX, innerTileY, thisLevel, true).exists()) {
                                Bitmap tileBmp;
                                if (buf.containsKey(tileKey)) {
                                    tileBmp = (Bitmap) buf.get(tileKey);
                                } else {
                                    tileBmp = createTileBitmap(mapActivity, buf, innerTileX, innerTileY, thisLevel);
                                }

                                Canvas canvas = new Canvas(tileBmp);
                                // The outline goes underneath, and the line is drawn over it.
                                if (outlinePaint != null) {
                                    canvas.drawLine((float) (x * 2), (float) (y * 2), (float) (oldX * 2), (float) (oldY * 2), outlinePaint);
                                }

                                canvas.drawLine((float) (x * 2), (float) (y * 2), (float) (oldX * 2), (float) (oldY * 2), activeLinePaint);
                            }
                        }
                    }
                } else if (altAware) {
                    // The first vertex draws no segment; it only supplies the starting altitude
                    // for the next slope.
                    Integer alt = mapOverlay.altitudeSource.getAltitudeAt(pixelX, pixelY);
                    if (alt == null) {
                        alt = zero;
                    }
                    prevAlt = alt;
                }
                prevLon = lons[i];
                prevLat = lats[i];
                prevPixelX = pixelX;
                prevPixelY = pixelY;
            }
        } else if (debugLog) {
            return invisibleCount + 1;
        }

        return invisibleCount;
    }

    /**
     * Runs one tile draw pass over the visible range. For each draw-order level it draws polygons,
     * then circles, then lines; then track overlays, then the current track, and finally point
     * markers level by level, so later items cover earlier ones. Tiles are gathered in a
     * BitmapLruCache, saved as ".pr" files and renamed to final names before doneCallback runs.
     * The pass returns without saving anything as soon as stopRequested is seen.
     */
    public final void drawTrackAndDrapeBitmaps() {
        log("draw TrkAndDrapeBmp");
        GeoJsonParser parser = ui.MapState.geoJsonParser;
        // The pass is skipped entirely when no parser exists or there is nothing at all to draw.
        if (parser != null && (trackLine != null || trackOverlays.size() != 0 || !parser.polygonsById.isEmpty() || !parser.circlesById.isEmpty() || !parser.markersById.isEmpty() || !parser.linesById.isEmpty())) {
            RouteApi progress = progressListener;
            if (progress != null) {
                DispatchTask3 msg = new DispatchTask3(progress, 4, mapActivity.getString(R.string.ggjd_prog_worktile));
                ((GlesMapAct) progress.payload).runOnUiThread(msg);
            }

            final long startTime = System.currentTimeMillis();
            final int usedStartX = startX;
            final int usedStartY = startY;
            final int usedEndX = endX;
            final int usedEndY = endY;
            final int zoomLevel = this.zoomLevel;
            if (debugLog) {
                log(StringUtil.joinToBuilder(" ->stx=", usedStartX, ",sty=", usedStartY, ",etx=").append(usedEndX).append(",ety=").append(usedEndY).toString());
            }

            if (textPaint == null) {
                textPaint = new Paint();
                textStrokePaint = new Paint();
                CommonGraphics.setupLabelPaints(density, DispSettingAct.getIntSetting(mapActivity, 6, 25), textPaint, textStrokePaint);
            }

            // Half the text size is added to label Y positions so that the text sits roughly
            // centred on its anchor.
            int textHeight = (int) (textPaint.getTextSize() / 2.0F);
            int[] labelPixel = new int[2];
            int[] tmpPixel = new int[2];
            File cacheDir = GlUtils.getTrackCacheDir(mapActivity);
            BitmapLruCache buf = new BitmapLruCache(cacheDir);
            ArrayList levels = parser.drawOrder;
            int levelCount = levels.size();
            int invisibleCount = 0;
            int levelIndex = 0;

            while (levelIndex < levelCount) {
                Integer level = (Integer) levels.get(levelIndex);
                levelIndex++;

                List polygons = parser.polygonsById.get(level) != null ? (List) parser.polygonsById.get(level) : Collections.EMPTY_LIST;
                for (Iterator it = polygons.iterator(); it.hasNext();) {
                    MapMarker marker = (MapMarker) it.next();
                    // Polygons with altitudes go to GL through collectTrackLines instead.
                    if (marker.altitudes == null) {
                        SunTimes b = marker.bounds;
                        GeoUtil.latLonToPixel(b.minX, b.minY, zoomLevel, tmpPixel);
                        int boundStartTileX = tmpPixel[0] / 256;
                        int boundEndTileY = tmpPixel[1] / 256;
                        b = marker.bounds;
                        GeoUtil.latLonToPixel(b.maxX, b.maxY, zoomLevel, tmpPixel);
                        int boundEndTileX = tmpPixel[0] / 256;
                        int ty = Math.max(tmpPixel[1] / 256, usedStartY);
                        int toTileY = Math.min(boundEndTileY, usedEndY);
                        int fromTileX = Math.max(boundStartTileX, usedStartX);
                        int toTileX = Math.min(boundEndTileX, usedEndX);
                        if (ty <= toTileY && fromTileX <= toTileX) {
                            int[] geoXs = new int[marker.lons.length];
                            int[] geoYs = new int[marker.lons.length];

                            // Vertices are projected once per polygon, and only the tile offset
                            // changes from tile to tile.
                            for (int idx = 0; idx < marker.lons.length; ++idx) {
                                GeoUtil.latLonToPixel(marker.lons[idx], marker.lats[idx], zoomLevel, tmpPixel);
                                geoXs[idx] = tmpPixel[0];
                                geoYs[idx] = tmpPixel[1];
                            }

                            int pointCount = marker.lons.length;
                            int[] pointX = new int[pointCount];
                            int[] pointY = new int[marker.lons.length];
                            boolean showLabel = !TextUtils.isEmpty(marker.label) && (marker.labelLon > 0 || marker.labelLat > 0);
                            if (showLabel) {
                                initTextMetrics(marker, textPaint, density);
                                GeoUtil.latLonToPixel(marker.labelLon, marker.labelLat, zoomLevel, labelPixel);
                            }

                            for (; ty <= toTileY; ++ty) {
                                for (int tx = fromTileX; tx <= toTileX; ++tx) {
                                    if (stopRequested) {
                                        return;
                                    }

                                    // A tile whose finished file exists is left alone.
                                    if (!tileFile(mapActivity, tx, ty, zoomLevel, true).exists()) {
                                        String key = LayerState.formatKey(zoomLevel, tx, ty);
                                        Bitmap bmp;
                                        if (buf.containsKey(key)) {
                                            bmp = (Bitmap) buf.get(key);
                                        } else {
                                            bmp = createTileBitmap(mapActivity, buf, tx, ty, zoomLevel);
                                        }

                                        Canvas canvas = new Canvas(bmp);
                                        int minX = Integer.MAX_VALUE;
                                        int maxX = Integer.MIN_VALUE;

                                        for (int j = 0; j < marker.lons.length; ++j) {
                                            pointX[j] = geoXs[j] - tx * 256;
                                            pointY[j] = geoYs[j] - ty * 256;
                                            pointX[j] *= 2;
                                            pointY[j] *= 2;
                                            maxX = Math.max(pointX[j], maxX);
                                            minX = Math.min(pointX[j], minX);
                                        }

                                        Paint fillPaint = marker.fillPaint;
                                        Paint outlinePaint = marker.strokePaint;
                                        // A two-point polygon becomes a single line in the fill
                                        // paint; with fewer points only the label can be drawn.
                                        if (pointCount >= 2) {
                                            if (pointCount == 2) {
                                                canvas.drawLine((float) pointX[0], (float) pointY[0], (float) pointX[1], (float) pointY[1], fillPaint);
                                            } else {
                                                Path path = new Path();
                                                path.moveTo((float) pointX[0], (float) pointY[0]);
                                                float lastX = pointX[0];
                                                float lastY = pointY[0];

                                                for (int j = 1; j < pointCount; ++j) {
                                                    // The distance is |dx|+|dy| in bitmap pixels from
                                                    // the last kept vertex. With the last kept vertex at
                                                    // (0,0), a point at (3,4) sums to 7 and is skipped,
                                                    // while (5,4) sums to 9 and is kept.
                                                    float dx = Math.abs(pointX[j] - lastX);
                                                    boolean combined;
                                                    // Points closer than 8 px to the last kept one are skipped
                                                    if (Math.abs(pointY[j] - lastY) + dx < 8) {
                                                        combined = true;
                                                    } else {
                                                        lastX = pointX[j];
                                                        lastY = pointY[j];
                                                        combined = false;
                                                    }

                                                    if (!combined) {
                                                        path.lineTo((float) pointX[j], (float) pointY[j]);
                                                    }
                                                }

                                                path.close();
                                                canvas.drawPath(path, fillPaint);
                                                if (outlinePaint != null) {
                                                    canvas.drawPath(path, outlinePaint);
                                                }
                                            }
                                        }

                                        if (showLabel) {
                                            float halfWidth = marker.labelHalfWidth;
                                            // maxX-minX is the polygon's full width in bitmap
                                            // pixels, the same on every tile. A label is drawn
                                            // only if its width fits inside that.
                                            if (halfWidth * 2.0F < maxX - minX) {
                                                // Centred horizontally by subtracting half the label
                                                // width from the doubled anchor.
                                                int labelX = (labelPixel[0] - tx * 256) * 2 - (int) halfWidth;
                                                int labelY = (labelPixel[1] - ty * 256) * 2 + textHeight;
                                                canvas.drawText(marker.label, (float) labelX, (float) labelY, textPaint);
                                                canvas.drawText(marker.label, (float) labelX, (float) labelY, textStrokePaint);
                                            }
                                        }
                                    }
                                }
                            }
                            continue;
                        }
                        if (debugLog) {
                            ++invisibleCount;
                        }
                    }
                }

                List circles = parser.circlesById.get(level) != null ? (List) parser.circlesById.get(level) : Collections.EMPTY_LIST;
                for (Iterator it = circles.iterator(); it.hasNext();) {
                    MapMarker marker = (MapMarker) it.next();
                    for (int idx = 0; idx < marker.lons.length; ++idx) {
                        GeoUtil.latLonToPixel(marker.lons[idx], marker.lats[idx], zoomLevel, tmpPixel);
                        int centerX = tmpPixel[0];
                        int centerY = tmpPixel[1];
                        float radius;
                        // A radius in metres is turned into pixels by measuring 10000 microdegrees
                        // (0.01 degree) east of the centre. For example, if that spans 900 m and
                        // 40 px, a 450 m radius becomes 20 px, then 40 on the bitmap.
                        if (marker.radiusMeters > 0.0F) {
                            int lon = marker.lons[idx];
                            int eastLon = lon + 10000;
                            int lat = marker.lats[idx];
                            int meters = GeoUtil.distanceMeters(lon, lat, eastLon, lat);
                            GeoUtil.latLonToPixel(eastLon, marker.lats[idx], zoomLevel, tmpPixel);
                            float pxPerMeter = (float) (tmpPixel[0] - centerX) / meters;
                            radius = marker.radiusMeters * pxPerMeter;
                        } else {
                            radius = marker.radiusPixels;
                        }

                        // The doubled radius also sets the tile range checked around the centre.
                        float scaledRadius = radius * 2.0F;
                        float fx = centerX;
                        int tileX0 = (int) ((fx - scaledRadius) / 256.0F);
                        int tileX1 = (int) ((fx + scaledRadius) / 256.0F);
                        float fy = centerY;
                        int tileY1 = (int) ((fy + scaledRadius) / 256.0F);
                        int ty = Math.max((int) ((fy - scaledRadius) / 256.0F), usedStartY);
                        int toTileY = Math.min(tileY1, usedEndY);
                        int fromTileX = Math.max(tileX0, usedStartX);
                        int toTileX = Math.min(tileX1, usedEndX);
                        if (ty <= toTileY && fromTileX <= toTileX) {
                            for (; ty <= toTileY; ++ty) {
                                for (int tx = fromTileX; tx <= toTileX; ++tx) {
                                    if (stopRequested) {
                                        return;
                                    }

                                    if (!tileFile(mapActivity, tx, ty, zoomLevel, true).exists()) {
                                        int ox = (centerX - tx * 256) * 2;
                                        int oy = (centerY - ty * 256) * 2;
                                        String circleKey = LayerState.formatKey(zoomLevel, tx, ty);
                                        Bitmap pixel;
                                        if (buf.containsKey(circleKey)) {
                                            pixel = (Bitmap) buf.get(circleKey);
                                        } else {
                                            pixel = createTileBitmap(mapActivity, buf, tx, ty, zoomLevel);
                                        }

                                        Canvas canvas = new Canvas(pixel);
                                        // Fill first, then stroke over it.
                                        canvas.drawCircle((float) ox, (float) oy, scaledRadius, marker.fillPaint);
                                        canvas.drawCircle((float) ox, (float) oy, scaledRadius, marker.strokePaint);
                                    }
                                }
                            }
                        } else if (debugLog) {
                            ++invisibleCount;
                        }
                    }
                }

                List lines = parser.linesById.get(level) != null ? (List) parser.linesById.get(level) : Collections.EMPTY_LIST;
                for (Iterator it = lines.iterator(); it.hasNext();) {
                    MapMarker marker = (MapMarker) it.next();
                    // Lines with altitudes are rendered by GL through collectTrackLines, so only
                    // flat lines are drawn here, decimated with step 8.
                    if (marker.altitudes != null) {
                        continue;
                    }
                    invisibleCount = drawTrackLine(buf, null, 8, invisibleCount, usedStartX, usedStartY, usedEndX, usedEndY, zoomLevel, marker.bounds, marker.lons, marker.lats, marker.strokePaint, null);
                }
            }

            if (trackOverlays.size() > 0) {
                // Keys run from 28 down to -1, so lower keys are drawn later and end up on top.
                for (int i = 28; i >= -1; i--) {
                    PolylinePaintHolder overlay = (PolylinePaintHolder) trackOverlays.get(i);
                    if (overlay != null) {
                        invisibleCount = drawTrackLine(buf, null, 8, invisibleCount, usedStartX, usedStartY, usedEndX, usedEndY, zoomLevel, overlay.viewport, overlay.ringStarts, overlay.ringEnds, overlay.basePaint, overlay.strokePaint);
                    }
                }
            }

            // The current track is drawn after the overlays, under trackLock, so it is not swapped
            // out mid-draw.
            synchronized (trackLock) {
                if (trackLine != null && trackLine.ringStarts != null) {
                    invisibleCount = drawTrackLine(buf, null, 8, invisibleCount, usedStartX, usedStartY, usedEndX, usedEndY, zoomLevel, trackLine.viewport, trackLine.ringStarts, trackLine.ringEnds, trackLine.basePaint, trackLine.strokePaint);
                }
            }

            ArrayList pointLevels = parser.drawOrder;
            int pointLevelCount = pointLevels.size();
            int pointLevelIndex = 0;
            while (pointLevelIndex < pointLevelCount) {
                Integer level = (Integer) pointLevels.get(pointLevelIndex);
                pointLevelIndex++;

                List points = parser.markersById.get(level) != null ? (List) parser.markersById.get(level) : Collections.EMPTY_LIST;
                for (Iterator it = points.iterator(); it.hasNext();) {
                    MapMarker marker = (MapMarker) it.next();
                    // Only markers whose level is in one of the two id sets are baked into tiles;
                    // buildGeoJsonItems makes floating markers for the rest.
                    if (bitmapIconIds.contains(level) || labelOnlyIds.contains(level)) {
                        SunTimes bounds = marker.bounds;
                        GeoUtil.latLonToPixel(bounds.minX, bounds.minY, zoomLevel, tmpPixel);
                        int boundStartTileX = tmpPixel[0] / 256;
                        int boundEndTileY = tmpPixel[1] / 256;
                        bounds = marker.bounds;
                        GeoUtil.latLonToPixel(bounds.maxX, bounds.maxY, zoomLevel, tmpPixel);
                        int boundEndTileX = tmpPixel[0] / 256;
                        int ty = Math.max(tmpPixel[1] / 256, usedStartY);
                        int toTileY = Math.min(boundEndTileY, usedEndY);
                        int fromTileX = Math.max(boundStartTileX, usedStartX);
                        int toTileX = Math.min(boundEndTileX, usedEndX);
                        if (ty <= toTileY && fromTileX <= toTileX) {
                            Bitmap icon = marker.icon;
                            boolean hasLabel = !TextUtils.isEmpty(marker.label) && (icon != null || marker.strokePaint != null);
                            // An icon is drawn when its level is in bitmapIconIds, and a bare
                            // label when the marker has no icon and its level is in labelOnlyIds.
                            if (icon != null && bitmapIconIds.contains(level) || icon == null && hasLabel && labelOnlyIds.contains(level)) {
                                int baseY;
                                if (hasLabel) {
                                    // The label baseline goes this far below the anchor point. For
                                    // example, text size 30, icon height 40 and anchor Y 20 put it
                                    // 50 px down.
                                    baseY = (int) (textPaint.getTextSize() + marker.iconHeight - marker.anchorY);
                                    Paint refPaint = marker.strokePaint;
                                    if (refPaint == null) {
                                        refPaint = textPaint;
                                    }
                                    // The marker's own paint, when set, decides the measured label
                                    // size; otherwise textPaint does.
                                    initTextMetrics(marker, refPaint, density);
                                } else {
                                    baseY = 0;
                                }

                                for (; ty <= toTileY; ++ty) {
                                    for (int tx = fromTileX; tx <= toTileX; ++tx) {
                                        if (stopRequested) {
                                            return;
                                        }

                                        if (!tileFile(mapActivity, tx, ty, zoomLevel, true).exists()) {
                                            String iconKey = LayerState.formatKey(zoomLevel, tx, ty);
                                            Bitmap tileBmp;
                                            if (buf.containsKey(iconKey)) {
                                                tileBmp = (Bitmap) buf.get(iconKey);
                                            } else {
                                                tileBmp = createTileBitmap(mapActivity, buf, tx, ty, zoomLevel);
                                            }

                                            Canvas canvas = new Canvas(tileBmp);

                                            for (int idx = 0; idx < marker.lons.length; ++idx) {
                                                GeoUtil.latLonToPixel(marker.lons[idx], marker.lats[idx], zoomLevel, tmpPixel);
                                                int x = (tmpPixel[0] - tx * 256) * 2;
                                                int y = (tmpPixel[1] - ty * 256) * 2;
                                                if (icon != null && bitmapIconIds.contains(level)) {
                                                    // The icon is placed at its anchor offset and is not
                                                    // scaled with the doubled coordinates.
                                                    canvas.drawBitmap(icon, x - marker.anchorX, y - marker.anchorY, null);
                                                    if (hasLabel) {
                                                        float labelX = x;
                                                        float labelY = y + baseY;
                                                        canvas.drawText(marker.label, labelX - marker.labelHalfWidth, labelY, textPaint);
                                                        canvas.drawText(marker.label, labelX - marker.labelHalfWidth, labelY, textStrokePaint);
                                                    }
                                                } else if (icon == null && hasLabel && labelOnlyIds.contains(level)) {
                                                    float halfWidth = marker.labelHalfWidth;
                                                    float halfHeight = marker.labelHalfHeight;
                                                    // Since the baseline goes back to top+halfHeight,
                                                    // the text baseline lands on the point and the text
                                                    // is centred horizontally.
                                                    int left = (int) (x - halfWidth);
                                                    int top = (int) (y - halfHeight);
                                                    Paint fill = marker.fillPaint;
                                                    if (fill != null) {
                                                        float rectLeft = left;
                                                        float rectTop = top;
                                                        canvas.drawRect(rectLeft, rectTop - halfHeight, halfWidth * 2.0F + rectLeft,
                                                                rectTop + halfHeight + (marker.underline ? density * 2.0F : 0.0F), fill);
                                                    }

                                                    float textX = left;
                                                    float textY = top + halfHeight;
                                                    canvas.drawText(marker.label, textX, textY, marker.strokePaint);
                                                    if (marker.underline) {
                                                        float lineY = textY + density;
                                                        canvas.drawLine(textX, lineY, halfWidth * 2.0F + textX, lineY, marker.strokePaint);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (debugLog) {
                            ++invisibleCount;
                        }
                    }
                }
            }

            if (debugLog) {
                log(androidx.fragment.app.StringBuildSteps.builderOf("invisibleCnt=", invisibleCount, ",elapseMsec=")
                        .append(System.currentTimeMillis() - startTime).toString());
            }

            // Everything drawn this pass is written out as ".pr" files, and the bitmaps are
            // recycled.
            saveBitmapsToFiles(mapActivity, buf);
            for (File mc : BookmarkStorage.listFilesSafe(GlUtils.getTrackCacheDir(mapActivity), new ExtensionFilter(9))) {
                String key = mc.getAbsolutePath();
                // The last three characters of each listed path are cut, so a name ending in ".pr"
                // becomes the plain key name that tileFile looks for in track mode. Once that file
                // exists, later passes skip the tile.
                key = key.substring(0, key.length() - 3);
                if (debugLog) {
                    log("RENAME TO:" + key);
                }

                mc.renameTo(new File(key));
            }

            MenuActionTask goal = doneCallback;
            if (goal != null) {
                goal.run();
            }
        }
    }

    /**
     * Main loop of the drawer thread. It runs until stopRequested or until any exception ends it,
     * and then always releases the altitude loader in the finally block.
     */
    @Override
    public final void run() {
        log("Drawer started");
        chimeiFinder = new BookmarkImporter(mapActivity);
        tempFiles = new AltitudeTileLoader((Context) mapActivity, 15);
        boolean ok = false;
        boolean retryChimei = false;

        try {
            while (!stopRequested) {
                try {
                    // Waking every two seconds even without a permit lets the stop flag and a
                    // pending name retry be acted on.
                    ok = drawPermit.tryAcquire(2000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                }

                long now = System.currentTimeMillis();
                // Drawing needs a permit, a ready map, a pending request and an expired throttle.
                boolean doTrack = ok && mapReady && drawPending && now > nextTrackTime;
                long t0 = System.currentTimeMillis();
                boolean invalidated = false;
                boolean nextRetry = retryChimei;
                // A retry (last result 2) runs the name search even on turns that do not draw.
                if (chimeiEnabled && (retryChimei || doTrack)) {
                    int chRet = loadVisibleChimei(startX, startY, endX, endY, zoomLevel);
                    log("chimeiRet=" + chRet);
                    // Any nonzero result means markers were added, so the overlay refreshes its
                    // markers below.
                    invalidated = chRet != 0;
                    nextRetry = chRet == 2;
                    if (debugLog) {
                        long t1 = System.currentTimeMillis();
                        log("loadVisibleChimeiToWaypoint ELAPSE msec:" + (t1 - t0) + ",flg=" + chRet);
                    }
                }

                t0 = System.currentTimeMillis();
                if (doTrack) {
                    drawTrackAndDrapeBitmaps();
                    long t1 = System.currentTimeMillis();
                    if (debugLog) {
                        log("updateTrkBmpFiles ELAPSE msec:" + (t1 - t0));
                    }

                    // The next pass is allowed two seconds after this one ends.
                    nextTrackTime = t1 + 2000L;
                }

                TileRenderer renderer = mapOverlay;
                if (renderer != null) {
                    // Nearby tiles are loaded on every turn, whether or not this turn drew.
                    boolean ret = renderer.loadNearbyTiles(zoomLevel, startX, startY, endX, endY);
                    if (invalidated) {
                        mapOverlay.updateMarkers(true);
                    }

                    if (ret) {
                        MapAction task = postDrawTask;
                        if (task != null) {
                            task.run();
                        }
                    }
                }
                // Carries the retry decision into the next turn; it stays the same on turns that
                // skip the name search.
                retryChimei = nextRetry;
            }
        } catch (Exception e) {
            if (debugLog) {
                e.printStackTrace();
            }
        } finally {
            AltitudeTileLoader loader = tempFiles;
            if (loader != null) {
                loader.clearMemory();
                // Cache directories are deleted only when the cached preference flag is true;
                // memory is always cleared.
                if (AppUtil.getCachedBool()) {
                    AltitudeTileLoader.clearCacheDirs(mapActivity);
                    log("del: altTempFiles");
                }
            }

            log("Drawer stopped");
        }

    }
}
