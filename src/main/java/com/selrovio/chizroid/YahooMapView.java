/*
 * Renders a scrollable, zoomable tiled map inside an Android View, with an optional inset map
 * strip along the top and tracks, branch tracks, bookmarks and tool overlays drawn over the tiles.
 * Touch, key, trackball and animation code never draws directly: each calls moveBy or reloadTiles,
 * which store a pending pixel delta in requestRedraw and invalidate. onDraw then consumes that
 * delta, draws the inset and then the main map through drawMapContent, and finally the
 * screen-space widgets. drawMapContent turns the micro-degree center into a range of tile indexes,
 * draws cached tiles or queues missing ones on tileCache, and projects every overlay with one
 * shared west/north/span formula. Much state is shared through static fields of MapOverlay and
 * MainAct and through the owning MainAct, which startView binds on attach and stopView releases on
 * detach, and nothing is drawn until updateSize has run at a non-zero size.
 */
package com.selrovio.chizroid;

import app.ui.MapOverlay;
import app.ui.Overlay;
import app.ui.MapViewCallback;
import app.ui.SettingsStore;
import android.app.Activity;
import app.ui.GeoPoint;
import app.ui.AsyncLoadTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.Waypoint;
import app.ui.AltitudeHelper;
import app.ui.CommonGraphics;
import app.ui.MapLayerParams;
import app.ui.Action;
import app.ui.AppUtil;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.MapDoubleTapListener;
import app.ui.MapGestureListener;
import app.ui.MapRenderTask;
import app.ui.MapViewTask2;
import app.ui.OptionClickListener2;
import app.ui.Pair;
import app.ui.TrackStore;
import app.ui.ViewClickHandler;
import app.ui.YahooImageLoader;
import app.ui.BatchLoadArea;
import app.ui.BatchLoader;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.selrovio.chizroid.smart.ImageProvider;
import smartwatch.RenderInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map view that keeps its center in micro-degrees (degrees times 1E06) and its zoom as an index
 * into zoomLevels, or into HIRES_ZOOM_LEVELS when mapMode is 1. It also serves as the MainAct's
 * map callback and overlay, so zooming, centering and menu actions from elsewhere arrive through
 * the public methods below.
 */
public class YahooMapView extends View implements MapViewCallback, Overlay {
    /**
     * Decoded once in the constructor and drawn in the bottom-left corner only when the map is
     * rendered into a caller-supplied canvas (image mode).
     */
    private static Bitmap creditBitmap;
    /**
     * Holds the drawTime of the last frame that consumed a non-zero scroll; updateSize and
     * changeLevel reset it to 0.
     */
    public static long lastMoveTime;
    /**
     * Pixel height of the inset map strip at the top of the view. It is read from
     * MapConfig.childMapHeight at construction and start, changed by dragging while
     * MapConfig.resizingChild is set (clamped to 80..viewHeight-1), and stored as setting 103 when
     * the finger lifts.
     */
    static int insetHeight;
    /**
     * zoomLevels and CYBER_LEVELS are indexed by level index. Index 0 is zoom 20 and index 9 is
     * zoom 8.
     */
    public static final int[] zoomLevels = {20, 19, 17, 16, 15, 14, 12, 11, 10, 8};
    /**
     * Parallel to zoomLevels, picked through cyberLevels() in normal mode; a value below
     * CyberJpMapView.cyberLevelLimit hands the level over to the CyberJpMapView map. For example,
     * index 2 (zoom 17) has value 2.
     */
    private static final int[] CYBER_LEVELS = {0, 0, 2, 3, 4, 5, 7, 8, 9, 11};
    public static final int[] EXTENDED_ZOOM_LEVELS = {19, 19, 17, 16, 15, 14, 12, 12, 11, 10, 8, 8, 8, 8};
    /**
     * The scale (MainAct.getMapScale) of each GSI zoom index: the index itself, which
     * EXTENDED_ZOOM_LEVELS and GoogleMapV2View.zoomMaxLevels are indexed by; the wider levels share the last.
     */
    public static final int[] defaultScales = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 13, 13, 13, 13};
    /**
     * Largest normal-mode level index, 9, which is zoom 8.
     */
    private static final int MAX_LEVEL_INDEX = zoomLevels.length - 1;
    /**
     * Levels used when mapMode is 1. setMapMode(1) adds one to levelIndex, so normal index 0 (zoom
     * 20) becomes high-res index 1 (zoom 20) and normal index 1 (zoom 19) becomes index 2 (zoom
     * 19); the zoom number does not change on the switch.
     */
    private static final int[] HIRES_ZOOM_LEVELS = {21, 20, 19};
    /**
     * In high-res mode every level has cyber value 0, so zoomLabel and getSelectedIds report 0.
     */
    private static final int[] HIRES_CYBER_LEVELS = {0, 0, 0};
    private static final int[] EXTENDED_HIRES_ZOOM_LEVELS = {19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19};
    private static final int MAX_HIRES_LEVEL_INDEX = HIRES_ZOOM_LEVELS.length - 1;
    /**
     * Zoom 19, the smallest high-res zoom; drawMapContent clears hiresAvailable whenever the main
     * map in normal mode is below it.
     */
    private static final int MIN_HIRES_ZOOM = HIRES_ZOOM_LEVELS[HIRES_ZOOM_LEVELS.length - 1];
    /**
     * Inset settings index this table, which in turn indexes zoomLevels. The threshold setting
     * indexes zoomLevels directly.
     */
    public static final int[] INSET_LEVEL_INDEXES = {0, 1, 2, 3, 5, 6, 8, 9};
    /**
     * Default inset setting, read through its zoomBase, zoomMin and zoomMax fields until
     * updateSize loads the stored setting.
     */
    private static final MapLayerParams DEFAULT_INSET_ZOOM = new MapLayerParams(4);
    /**
     * Zoom for the inset while the main zoom is at or above insetZoomThreshold. A setting value of
     * 4 would give INSET_LEVEL_INDEXES[4] = 5 and zoomLevels[5] = 14.
     */
    public static int insetZoomNear = zoomLevels[INSET_LEVEL_INDEXES[DEFAULT_INSET_ZOOM.zoomMin]];
    /**
     * Zoom for the inset while the main zoom is below insetZoomThreshold, derived through the same
     * two tables.
     */
    public static int insetZoomFar = zoomLevels[INSET_LEVEL_INDEXES[DEFAULT_INSET_ZOOM.zoomMax]];

    public int viewHeight;
    /**
     * Half-sizes of the view, used as the crosshair position when no inset is shown; onDraw draws
     * nothing while either is 0.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * Center in micro-degrees kept as doubles, so sub-unit moves from small drags build up;
     * setCenter is the only writer and also sets the truncated lonE6/latE6 copies.
     */
    double centerLon;
    double centerLat;
    public int lonE6;
    public int latE6;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; ACTION_MOVE drags move the map only while it is
     * true.
     */
    private boolean touching;
    /**
     * Last pointer (or two-finger centroid) position. Move deltas are last minus current, so
     * dragging the finger 10 px right gives dx = -10 and shifts the center west.
     */
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Taken from the tile meta lookup ("1" in the first field) and used only to show or hide
     * changeHiresButton.
     */
    private boolean hiresAvailable;
    private ImageButton changeHiresButton;
    /**
     * Alpha applied to the inset while it fades in; 0 means no fade paint, and the inset draws
     * fully opaque.
     */
    private int fadeAlpha;
    public long drawTime;
    /**
     * Throttle for posting statusTask when tracking is off: at most one post per 1.5 s delay
     * cycle.
     */
    private long lastStatusPostTime;
    /**
     * Where the current touch started; a release within MapOverlay.tapSlop of it counts as a tap.
     */
    private int downX;
    private int downY;
    /**
     * Recomputed on every drawMapContent pass: true while a batch-load area tool exists and its
     * area is not too large. Touch routing and the center marker depend on it.
     */
    private boolean loaderActive;
    private boolean started;
    public long lastAnimationTime;
    /**
     * The four pending* fields are written by requestRedraw and read and reset at the top of
     * onDraw. A later request replaces an earlier pending delta instead of adding to it, so only
     * the last one before a frame is applied.
     */
    private int pendingDx;
    private int pendingDy;
    private boolean pendingReload;
    private boolean pendingImageMode;
    /**
     * Created in updateSize and released by stopView; many draw paths use it without a null check,
     * so drawing relies on updateSize having run.
     */
    public YahooImageLoader tileCache;
    public MainAct mainAct;
    /**
     * True while a fling continues after a drag; any new touch, key or trackball event clears it,
     * and continueScroll then stops.
     */
    private boolean inertiaScrolling;
    /**
     * Index into getZoomLevels() for the current mapMode; zoomLevel is always re-derived from it
     * when it changes through changeLevel or setCenterAndZoom.
     */
    private int levelIndex;
    public int viewWidth;
    /**
     * The last two drag deltas on each axis, newest first. On release they decide whether a fling
     * starts and how fast it is.
     */
    private int[] recentDx = {0, 0};
    private int[] recentDy = {0, 0};
    public int insetZoomThreshold = zoomLevels[DEFAULT_INSET_ZOOM.zoomBase];
    public int zoomLevel = insetZoomThreshold;
    /** Set by the child-zoom dialog (DispatchRunnable2 27): the child map's zoom follows the main zoom by this offset. */
    public Integer zoomOffsetOverride;
    // pressed state of the on-map switches (inset, compass)
    private boolean[] touchedSwitches = new boolean[3];
    /**
     * 0 selects the normal level tables and 1 the high-res tables; the value is also copied to the
     * loader's priorityMode.
     */
    public int mapMode = 0;
    /**
     * Tile key (from buildSpaceKey) mapped to the alpha at which that tile is drawn.
     * stepTileFadeIn raises each alpha and removes finished entries; the concurrent map allows
     * removal while its key set is being iterated.
     */
    ConcurrentHashMap fadingTiles = new ConcurrentHashMap<>();
    /**
     * Limits tile meta lookups in drawMapContent to one per second of drawTime.
     */
    private long lastRegionCheckTime = 0L;
    /**
     * Limits the cached-date label check to one per 2.5 s; resetStatusCheckTime sets it to 0 so
     * the next main-map draw checks at once.
     */
    long lastStatusCheckTime = 0L;
    public long lastFadeTime = 0L;
    /**
     * One shared task object passed to tileCache as pendingTask and with every tile request, so
     * each loaded tile reports back through the same instance.
     */
    private MapViewTask2 tileLoadedTask = new MapViewTask2(this, 1);
    private Runnable statusTask = new MapViewTask2(this, 3);
    /**
     * Cached result of getSelectedIds, valid while zoomStatusMode and zoomStatusLevel match the
     * current mode and level.
     */
    private final int[] zoomStatus = new int[4];
    private int zoomStatusMode = -1;
    private int zoomStatusLevel = -1;
    public Handler handler;
    public GestureHandler pinchTracker;
    /**
     * Level indexes allowed by the "Y" setting; when non-null in normal mode, zoom steps and pinch
     * zoom move only between these indexes.
     */
    private int[] levelIndexes;
    private GestureDetector gestureDetector;

    public YahooMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        logDebug("new YahooMapView");

        // handler runs every delayed task of this view (fade, fling, animation, status), so
        // continueScroll and fadeInInset depend on it being non-null.
        handler = AppUtil.verifyAppSignature(getContext(), new Handler());
        pinchTracker = TrackStore.createGestureHandler(context);
        // Filtered once at construction, so changes to the setting take effect only for a new
        // view.
        levelIndexes = SettingsStore.filterIndicesByList(context, "Y", zoomLevels);
        insetHeight = MapConfig.childMapHeight;

        creditBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.y_credit);

        // Gestures the detector consumes stop onTouchEvent before its own handling, so those
        // listeners take precedence over drags and taps.
        gestureDetector = new GestureDetector(context, new MapGestureListener(this, 4));
        gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this, 4));
    }

    public static void logDebug(String msg) {
        if (MainAct.debugMode) {
            Log.d("**chiz YahooMapView", msg);
        }
    }

    static void logFromTask(String msg) {
        logDebug(msg);
    }

    /**
     * Idempotent through started. Binds mainAct from the context, so the view must live in a
     * MainAct or the cast fails.
     */
    private void startView() {
        if (!started) {
            started = true;
            logDebug("onStart");

            mainAct = (MainAct) getContext();

            // The hires toggle button is looked up in the activity layout and wired to a
            // ViewClickHandler with code 12.
            changeHiresButton = (ImageButton) mainAct.findViewById(R.id.btnChangeB1);
            changeHiresButton.setOnClickListener(new ViewClickHandler(12, this));

            insetHeight = MapConfig.childMapHeight;
        }
    }

    /**
     * Stops the loader thread through stopRequested and drops both the loader and mainAct. After
     * this, onDraw, touch, key and zoom calls all return early because mainAct is null.
     */
    private void stopView() {
        if (started) {
            started = false;
            logDebug("onStop");

            if (tileCache != null) {
                tileCache.stopRequested = true;
                tileCache = null;
            }

            mainAct = null;
        }
    }

    /**
     * Recomputes everything that depends on view size or stored settings, and creates the tile
     * loader on first use. It needs mainAct, so it does nothing before startView. It ends by
     * triggering a redraw, a tile load and the scale bar update.
     */
    private void updateSize() {
        logDebug("onSizeChanged");
        if (mainAct == null) {
            return;
        }
        // Clearing skipTapOnce makes onTouchEvent ignore touches and stops a running fling until
        // the next frame finishes.
        MapOverlay.skipTapOnce = false;

        viewWidth = getWidth();
        viewHeight = getHeight();
        halfWidth = viewWidth / 2;
        halfHeight = viewHeight / 2;

        // Inset zoom comes from the stored setting: the threshold indexes zoomLevels directly, the
        // near and far levels go through INSET_LEVEL_INDEXES.
        MapLayerParams insetZoom = SettingsStore.loadClipSettings(mainAct, 4);
        insetZoomThreshold = zoomLevels[insetZoom.zoomBase];
        insetZoomNear = zoomLevels[INSET_LEVEL_INDEXES[insetZoom.zoomMin]];
        insetZoomFar = zoomLevels[INSET_LEVEL_INDEXES[insetZoom.zoomMax]];

        // number of tiles covering the view
        int redrawNotifySize = (viewWidth / 300 + 1)
                * (viewHeight / GeoUtil.lonPixelScale((double) latE6) + 1);
        logDebug("redrawNotifySize=" + redrawNotifySize);

        // A running loader is only resized; a new one starts at the current zoom with
        // tileLoadedTask as its callback.
        if (tileCache != null) {
            tileCache.resize(viewWidth, viewHeight, redrawNotifySize);
        } else {
            tileCache = new YahooImageLoader(viewWidth, zoomLevel, handler, redrawNotifySize);
            tileCache.setZoomLevel(zoomLevel);
            tileCache.pendingTask = tileLoadedTask;
            tileCache.start();
        }

        CyberJpMapView.onMapMoved((Activity) mainAct);

        YahooMapView.lastMoveTime = 0L;

        mainAct.refreshOverlay();

        moveBy(0, 0);

        // Starts loading around the center for the full view height, since the inset is not
        // subtracted here.
        YahooImageLoader.signalLoad(lonE6, latE6, viewHeight);

        handler.post(new MapViewTask2(this, 0));

        // Focus is taken so key and trackball events reach onKeyDown and onTrackballEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        MapOverlay.useFractionalZoom = Storage.isUfrazEnabled(mainAct);
        logDebug("useFractionalZoom=" + MapOverlay.useFractionalZoom);
        // Fractional zoom multiplies by mapZoomRatio, so an unset ratio of 0 is replaced by 1.
        if (MapOverlay.useFractionalZoom && MapOverlay.mapZoomRatio == 0.0F) {
            MapOverlay.mapZoomRatio = 1.0F;
        }

        // With neither free zoom (rotationFromGps) nor fractional zoom on, the scale bar follows
        // the integer zoom; otherwise it includes fontScale times mapZoomRatio.
        if (!MapOverlay.rotationFromGps && !MapOverlay.useFractionalZoom) {
            mainAct.mapScale.updateFromGeoAerial(lonE6, latE6, halfWidth, zoomLevel, viewWidth);
        } else {
            mainAct.mapScale.updateFromZoomIndex(lonE6, latE6, halfWidth, zoomLevel, viewWidth,
                    MapOverlay.fontScale * MapOverlay.mapZoomRatio);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding on attach ensures mainAct exists before the first onSizeChanged calls
        // updateSize.
        startView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the loader and the activity before the view leaves the window.
        stopView();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        logDebug("onWindowVisibilityChanged:" + visibility);
        // Each time the view becomes visible the hardware-layer setting is re-read, and the layer
        // type follows it.
        if (visibility == View.VISIBLE) {
            MapOverlay.hasRotation = SettingsStore.isUhwc2(getContext());
            setLayerType(MapOverlay.hasRotation ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static int identityIndex(int index) {
        return index;
    }

    /**
     * In normal mode with the Cjcdr setting on, levels below the cyber limit are labelled by
     * CyberJpMapView; all other levels show the zoom number.
     */
    private String zoomLabel(Context context, int levelIndex) {
        if (mapMode == 0 && Storage.isCjcdrEnabled(context)) {
            int cyberLevel = cyberLevels()[levelIndex];
            if (cyberLevel < CyberJpMapView.cyberLevelLimit) {
                return CyberJpMapView.levelLabel(cyberLevel);
            }
        }
        return formatLevel(levelIndex);
    }

    /**
     * Static renderer that needs no view instance: draws the map centered at micro-degree cx
     * (longitude) and cy (latitude) into a new x by y RGB_565 bitmap, using only cached tiles,
     * then the route, auto-loaded tracks and bookmark pins. With bCalcOnly it fills info0 with the
     * area bounds and returns null instead.
     */
    public static Bitmap renderMap(Context context, int x, int y,
                                         int iLevelIndex, int cx, int cy, boolean bCalcOnly, RenderInfo info0) {
        // Sets the MainAct statics that other helpers read, since this can run without a MainAct.
        MainAct.appContext = context.getApplicationContext();
        MainAct.debugMode = AppUtil.isDebuggable(context);

        // Drawn in place of any tile missing from the cache; nothing is downloaded here.
        Bitmap oImageForMiss = BitmapFactory.decodeResource(context.getResources(), R.drawable.sw_nocached);

        Canvas canvas;
        Bitmap bitmap;
        if (!bCalcOnly) {
            bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.RGB_565);
            canvas = new Canvas(bitmap);
        } else {
            canvas = null;
            bitmap = null;
        }

        int ccx = x / 2, ccy = y / 2;
        double zw = YahooImageLoader.widthDegrees[iLevelIndex];
        double zh = YahooImageLoader.heightDegrees[iLevelIndex];
        float aw = YahooImageLoader.tileWidths[iLevelIndex];
        float ch = YahooImageLoader.tileHeights[iLevelIndex];
        // Pixels per degree: one 300 px tile spans widthDegrees[iLevelIndex] degrees. mapDrawH
        // does the same vertically from the tile pixel height at the center latitude.
        int mapDrawW = (int) (300.0 / zw);
        int tileH = GeoUtil.lonPixelScale((double) cy);
        int mapDrawH = (int) (tileH / zh);
        int ihw = (int) (aw / 2.0F);
        int ihh = (int) (ch / 2.0F);

        // Moves the center into the half-tile-shifted grid that tile indexes use; point
        // projections below add the same half tile before subtracting the west edge.
        cx = cx + ihw;
        cy = cy + ihh;
        // West, north, east and south edges in micro-degrees, despite the names. With x = 320,
        // clat is 160 px west of center: cx - 1000000*160/mapDrawW.
        int clat = cx - 1000000 * ccx / mapDrawW;
        int clng = cy + 1000000 * ccy / mapDrawH;
        int dlat = cx + ccx * 1000000 / mapDrawW;
        int dlng = cy - 1000000 * ccy / mapDrawH;

        // In calc-only mode the caller gets the edges, spans and half-tile offsets, so it can
        // project points with the same formula used below.
        if (bCalcOnly) {
            info0.width = x;
            info0.minX = clat;
            info0.spanX = dlat - clat;
            info0.offsetX = ihw;
            info0.height = y;
            info0.minY = clng;
            info0.spanY = clng - dlng;
            info0.offsetY = ihh;
            info0.scale = 1.0F;
            return null;
        }

        // Tile indexes of the corner tiles; rows count down from the north (ty1) to the south
        // (ty2).
        int tx1 = (int) Math.floor((long) clat / aw);
        int ty1 = (int) Math.floor((long) clng / ch);
        int tx2 = (int) Math.floor((long) dlat / aw);
        int ty2 = (int) Math.floor((long) dlng / ch);

        // dx is the (zero or negative) pixel offset of the first tile column from the left edge;
        // dy is the top of the first row, found from its south edge minus one tile height.
        int dx = ((int) ((long) tx1 * aw) - clat) * mapDrawW / 1000000;
        int dy = (clng - (int) ((long) ty1 * ch)) * mapDrawH / 1000000 - tileH;
        Date nowTime = new Date(0L);
        // Draws rows north to south and columns west to east, 300 px apart; each row's height
        // comes from lonPixelScale of that row's latitude.
        for (int y2 = ty1; y2 >= ty2; y2--) {
            int dx2 = dx;
            for (int x2 = tx1; x2 <= tx2; x2++) {
                Bitmap tile = YahooImageLoader.loadCachedTile(x2, y2, iLevelIndex, 0, nowTime);
                if (tile != null) {
                    canvas.drawBitmap(tile, dx2, dy, null);
                } else {
                    canvas.drawBitmap(oImageForMiss, dx2, dy, null);
                }
                dx2 += 300;
            }
            dy = GeoUtil.lonPixelScale((double) (int) (y2 * ch)) + dy;
        }

        // Zero spans would divide by zero in the projections below, so all overlays are skipped
        // then.
        int dw = dlat - clat;
        int dh = clng - dlng;
        if (dw != 0 && dh != 0) {
            // m counts drawn tracks: 1 after the route, then one more for each auto-loaded track;
            // each auto track's color index is m - 1.
            int m = 0;

            // The route overlay is on unless the SW_DYT preference is false.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_DYT", true)) {
                Pair[] pathRt = RouteLoader.loadRoute(context);
                if (pathRt != null) {
                    Paint pt = new Paint();
                    pt.setStyle(Paint.Style.STROKE);
                    pt.setStrokeWidth(3.0F);
                    pt.setColor(SettingsStore.getTrackLineColor(context, Color.WHITE));

                    int px = 0, py = 0;
                    for (int ii = 0; ii < pathRt.length; ii++) {
                        Pair ms0 = pathRt[ii];
                        int pox = (Integer) ms0.first;
                        int poy = (Integer) ms0.second;

                        // Projection to bitmap pixels. A point at the exact center gives (pox +
                        // ihw - clat) = dw/2, so dstX = x/2.
                        int dstX = (int) ((long) x * (pox + ihw - clat) / dw);
                        int dstY = (int) ((long) (clng - (poy + ihh)) * y / dh);

                        // A segment is drawn only after the first point, when it has moved at
                        // least one pixel, and when it touches the bitmap area.
                        if (ii > 0 && (dstX != px || dstY != py)
                                && GeoUtil.segmentCrossesViewport((long) px, (long) py, (long) dstX,
                                (long) dstY, (long) x, (long) y)) {
                            canvas.drawLine(px, py, dstX, dstY, pt);
                        }

                        px = dstX;
                        py = dstY;
                    }
                    m = 1;
                }
            }

            // Every track registered for auto-loading is read from its cache file and drawn with
            // the same projection as the route.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_DTL", true)) {
                for (String nm : (Set<String>) SettingsStore.loadAutoLoadTracks(context).keySet()) {
                    List pathRt = BookmarkStorage.readAllPosList(AsyncLoadTask.cacheFile(context, nm));
                    Paint pt = new Paint();
                    pt.setStyle(Paint.Style.STROKE);
                    pt.setStrokeWidth(3.0F);
                    pt.setColor(SettingsStore.getTrackLineColor(context, m - 1));
                    int px = 0, py = 0;

                    for (int ii = 0; ii < pathRt.size(); ii++) {
                        int pox = (int) (((Waypoint) pathRt.get(ii)).lon * 1E06);
                        int poy = (int) (((Waypoint) pathRt.get(ii)).lat * 1E06);

                        int dstX = (int) ((long) x * (pox + ihw - clat) / dw);
                        int dstY = (int) ((long) (clng - (poy + ihh)) * y / dh);

                        if (ii > 0 && (dstX != px || dstY != py)
                                && GeoUtil.segmentCrossesViewport((long) px, (long) py, (long) dstX,
                                (long) dstY, (long) x, (long) y)) {
                            canvas.drawLine(px, py, dstX, dstY, pt);
                        }

                        px = dstX;
                        py = dstY;
                    }
                    m++;
                }
            }

            // Each bookmark string is parsed into pl, which is reused across entries with a fresh
            // field array each time.
            String[] maps = BookmarkEntry.loadRawList(context);
            BookmarkEntry pl = new BookmarkEntry();
            for (String s : maps) {
                pl.parseInto(s, new String[21]);
                int px = (int) (pl.lon * 1E06);
                int py = (int) (pl.lat * 1E06);

                int drawX = (int) ((long) x * (px + ihw - clat) / dw);
                int drawY = (int) ((long) y * (clng - (py + ihh)) / dh);

                // The pin bitmap is offset by (-16, -32) so that point (16, 32) of the bitmap
                // lands on the bookmark; the name is drawn just below that point.
                canvas.drawBitmap(ImageProvider.pinBitmap, drawX - 16, drawY - 32, null);
                canvas.drawText(pl.name, drawX - 1, drawY - 1 + ImageProvider.textSize,
                        ImageProvider.textPaint);
            }
        }

        return bitmap;
    }

    /**
     * One step of a fling. Each axis moves 2 px less than last time toward zero, and the next step
     * is posted after 20 ms as an Action with code 6. For example, a speed of 9 moves 7, 5, 3, 1,
     * then 0, which ends the fling.
     */
    public final void continueScroll(final int dx, final int dy) {
        // skipTapOnce is cleared at the start of each frame and set again at its end, so a fling
        // step that arrives while it is clear ends the fling.
        if (!MapOverlay.skipTapOnce) {
            inertiaScrolling = false;
        } else if (inertiaScrolling && mainAct != null && handler != null) {
            int horzTo = 0;
            if (dx > 2) {
                horzTo = dx - 2;
            } else if (dx < -2) {
                horzTo = dx + 2;
            }

            int vertTo = 0;
            if (dy > 2) {
                vertTo = dy - 2;
            } else if (dy < -2) {
                vertTo = dy + 2;
            }

            moveBy(horzTo, vertTo);

            // The loader is told the visible map height, which excludes the inset when it is
            // shown.
            YahooImageLoader.signalLoad(lonE6, latE6, mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);

            if (horzTo == 0 && vertTo == 0) {
                inertiaScrolling = false;
            } else {
                handler.postDelayed(new Action(this, horzTo, vertTo, 6), 20L);
            }
        }
    }

    /**
     * One step of the inset fade-in. Below 256 the alpha is stored, the view redraws and a
     * FadeInTask with that alpha is posted after 20 ms; at 256 or more fadeAlpha returns to 0 and
     * the inset draws without a fade paint.
     */
    final void fadeInInset(final int alpha) {
        if (alpha < 256) {
            fadeAlpha = alpha;
            moveBy(0, 0);
            handler.postDelayed(new FadeInTask(this, alpha), 20L);
        } else {
            fadeAlpha = 0;
            moveBy(0, 0);
        }
    }

    /**
     * Applies a finished pinch in one of three ways: free zoom scales mapZoomRatio within 0.75..4,
     * fractional zoom accepts the new ratio while it stays inside the CyberJpMapView limits, and
     * otherwise the pinch picks a discrete level.
     */
    private void zoomByPinch(final float pinchScale) {
        logDebug("Zoom change by pinch:" + pinchScale);
        // For example, ratio 2.0 and pinch 1.5 give 3.0, which fractional zoom accepts when
        // maxScale is above 3 and 1/maxScale is below 3.
        final float newScale = MapOverlay.mapZoomRatio * pinchScale;
        final float maxScale = CyberJpMapView.getMaxZoomRatio((Context) mainAct);
        if (MapOverlay.rotationFromGps) {
            if (MapOverlay.mapZoomRatio != 0.0F) {
                MapOverlay.mapZoomRatio *= pinchScale;
            } else {
                MapOverlay.mapZoomRatio = pinchScale;
            }
            if (MapOverlay.mapZoomRatio < 0.75F) {
                MapOverlay.mapZoomRatio = 0.75F;
            } else if (MapOverlay.mapZoomRatio > 4.0F) {
                MapOverlay.mapZoomRatio = 4.0F;
            }
            stepFractionalZoom(0);
        } else if (MapOverlay.useFractionalZoom
                && (levelIndex == 0 || newScale < maxScale) && newScale > 1.0F / maxScale) {
            MapOverlay.mapZoomRatio = Math.min(newScale, 4.0F);
            stepFractionalZoom(0);
        } else {
            // In normal mode the level must come from levelIndexes; high-res mode passes null and
            // the high-res maximum index.
            final int newLevelIndex = CyberJpMapView.calcPinchLevelIndex(mainAct, pinchScale,
                    levelIndex, (mapMode == 0 ? levelIndexes : null), 0,
                    (mapMode == 0 ? MAX_LEVEL_INDEX : MAX_HIRES_LEVEL_INDEX));
            logDebug("levelIndex,newLevelIndex=" + levelIndex + "," + newLevelIndex);
            if (newLevelIndex != levelIndex) {
                selectLevel(newLevelIndex);
            }
        }
        moveBy(0, 0);
    }

    /**
     * Switches between normal and high-res tables. Going to high-res is allowed only from index 0
     * or 1 and keeps the same zoom number, so levelIndex is bumped directly without reloading.
     * Going back selects index - 1, or 0: high-res 2 becomes 1 (zoom 19), and high-res 1 or 0
     * becomes 0 (zoom 20).
     */
    public final void setMapMode(int mode) {
        if (mapMode != mode) {
            if (mode == 0) {
                mapMode = 0;
                YahooImageLoader.priorityMode = mapMode;
                selectLevel(levelIndex > 1 ? levelIndex - 1 : 0);
            } else if (mode == 1 && levelIndex + 1 <= MAX_HIRES_LEVEL_INDEX) {
                mapMode = 1;
                YahooImageLoader.priorityMode = mapMode;
                ++levelIndex;
                mainAct.updateZoomControls();
            }
        }
    }

    /**
     * Uses the current mode's table, so the same index reads differently in each mode: index 1 is
     * 19 in normal mode and 20 in high-res mode.
     */
    public final String formatLevel(int levelIndex) {
        return (mapMode == 1 ? String.valueOf(HIRES_ZOOM_LEVELS[levelIndex]) : String.valueOf(zoomLevels[levelIndex]));
    }

    /**
     * Changes mapZoomRatio by 0.25 per step and refreshes the scale and view. It refuses a step
     * down at 0.75 or below and a step up at 4 or above; step 0 only refreshes. For example, 3.75
     * steps up to 4.0, and a further step up is ignored.
     */
    private void stepFractionalZoom(final int step) {
        if ((step >= 0 || !(MapOverlay.mapZoomRatio <= 0.75F))
                && (step <= 0 || !(MapOverlay.mapZoomRatio >= 4.0F))) {
            if (step != 0) {
                MapOverlay.mapZoomRatio += step > 0 ? 0.25 : -0.25;
            }
            mainAct.mapScale.updateFromZoomIndex(lonE6, latE6, halfWidth, zoomLevel, viewWidth,
                    MapOverlay.fontScale * MapOverlay.mapZoomRatio);
            mainAct.refreshOverlay();
            moveBy(0, 0);
        }
    }

    /**
     * Moves by delta indexes in the current table and ignores moves past either end; a negative
     * delta zooms in because index 0 is the closest zoom.
     */
    private void shiftLevel(final int delta) {
        final int newIndex = levelIndex + delta;
        if (newIndex >= 0 && newIndex < getZoomLevels().length) {
            selectLevel(newIndex);
        }
    }

    /**
     * Returns 0 and clears the throttle, so the next main-map draw checks and shows the center
     * tile's cached date.
     */
    static long resetStatusCheckTime(YahooMapView view) {
        view.lastStatusCheckTime = 0L;
        return 0L;
    }

    // raises the alpha of fading tiles until they are opaque
    static void stepTileFadeIn(YahooMapView view) {
        if (view.fadingTiles != null && view.handler != null) {
            for (Iterator iterator = view.fadingTiles.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                int alpha = ((Integer) view.fadingTiles.get(key)).intValue() + 60;
                if (alpha < 256) {
                    view.fadingTiles.put(key, alpha);
                    continue;
                }
                view.fadingTiles.remove(key);
                logDebug("fadein finished:" + key);
            }
            view.moveBy(0, 0);
            if (!view.fadingTiles.isEmpty()) {
                view.handler.postDelayed(new TileFadeInTask(view), 150L);
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The pending request is copied and cleared first, so a request made during this frame is
        // kept for the next one.
        int movedX = pendingDx, movedY = pendingDy;
        boolean bCacheStarted = pendingReload, bImageMode = pendingImageMode;
        pendingDx = 0;
        pendingDy = 0;
        pendingReload = false;
        pendingImageMode = false;

        // Before updateSize has run with a real size nothing can be laid out.
        if (viewHeight == 0 || viewWidth == 0 || halfWidth == 0 || halfHeight == 0) {
            return;
        }

        if (mainAct == null) {
            return;
        }

        // Cleared for the length of the frame: touches and fling steps are ignored until the end
        // of onDraw sets it again.
        MapOverlay.skipTapOnce = false;

        drawTime = System.currentTimeMillis();
        // The canvas rotation combines the compass heading (when the compass is active) and the
        // user's snapped heading; 0 means north up.
        final float rotation = (MainAct.compassInitialized && mainAct.compassControl != null
                ? -mainAct.compassControl.getAdjustedAzimuth() : 0.0F) - MapOverlay.snappedHeading;

        if (movedX != 0 || movedY != 0) {

            if (mainAct.layerStack != null && (Math.abs(movedX) > 1 || Math.abs(movedY) > 1)) {
                // The scroll direction is recorded only for moves larger than one pixel and only
                // while a layer stack exists.
                MapOverlay.scrollDirection = Math.atan2(movedY, movedX);
            }

            // Turns the screen drag into map axes by rotating it by -rotation. For example,
            // rotation 90 and a drag of (10, 0) give angle 0, angl2 = -90 degrees, and a move of
            // (0, -10).
            if (rotation != 0.0F) {
                // turn the scroll vector into map coordinates
                final double angle = Math.atan2(movedY, movedX);
                final double dist = Math.sqrt(movedX * movedX + movedY * movedY);
                final double angl2 = angle - Math.toRadians(rotation);
                movedX = (int) (Math.cos(angl2) * dist);
                movedY = (int) (dist * Math.sin(angl2));
            }

            CyberJpMapView.onMapMoved((Activity) mainAct);
            YahooMapView.lastMoveTime = drawTime;
        }

        if (canvas != null) {
            canvas.save();

            // With tracking shown the status task is posted at once and lastStatusPostTime is left
            // unchanged, so each later frame posts it again; otherwise it is posted 1.5 s ahead
            // and the post time is recorded.
            if (drawTime > lastStatusPostTime + 100L) {
                if (MapOverlay.showTracking) {
                    handler.post(statusTask);
                } else {
                    lastStatusPostTime = drawTime;
                    handler.postDelayed(statusTask, 1500L);
                }
            }

            // Inset Panel
            int offyOrg = halfHeight;
            int hhMap = viewHeight;
            if (mainAct.childScreenEnabled) {
                int zoomLevel4Min = zoomLevel >= insetZoomThreshold ? YahooMapView.insetZoomNear : insetZoomFar;
                drawMapContent(canvas, 0.0F, 0.0F, viewWidth, insetHeight, zoomLevel4Min, true, bCacheStarted, bImageMode, rotation);
                // While the inset is being resized only its bottom edge is drawn as a line;
                // otherwise it gets a full frame.
                if (MapConfig.resizingChild) {
                    canvas.drawLine(1.0F, insetHeight - 1, viewWidth - 1, insetHeight - 1, MapConfig.childBorderPaint);
                } else {
                    canvas.drawRect(1.0F, 1.0F, viewWidth - 1, insetHeight - 1, MapConfig.childFramePaint);
                }
                canvas.translate(0.0F, insetHeight);
                canvas.clipRect(0, 0, viewWidth, viewHeight);
                hhMap = viewHeight - insetHeight;
                offyOrg = hhMap / 2;
            }

            // Scale Canvas
            if (pinchTracker.isScaling()) {
                canvas.scale(pinchTracker.getScale(), pinchTracker.getScale(), halfWidth, offyOrg);
            }

            if (rotation != 0.0F) {
                canvas.rotate(rotation, halfWidth, offyOrg);
            }

            canvas.drawColor(Color.WHITE);
            // The pending drag is applied inside drawMapContent, which moves the center before
            // computing the tiles.
            drawMapContent(canvas, movedX, movedY, viewWidth, hhMap, zoomLevel, false,
                    bCacheStarted, bImageMode, rotation);

            CyberJpMapView.restoreCanvas(canvas);

            // *** Overlay Contents ***
            int offyCenterWhereMapIs;
            // Screen y of the main map's center, used by every widget that marks the center: the
            // middle of the area below the inset.
            if (mainAct.childScreenEnabled) {
                offyCenterWhereMapIs = insetHeight + (viewHeight - insetHeight) / 2;
            } else {
                offyCenterWhereMapIs = halfHeight;
            }

            // The measure bitmap marks the center while any tool that picks points at the center
            // is active.
            if (mainAct.geoMeasure != null || loaderActive || mainAct.auxController != null
                    || MapOverlay.navState != null && ui.MapState.isFigureEditing()
                    || mainAct.printUtil != null) {
                canvas.drawBitmap(ui.MapState.getMeasureBitmap(mainAct),
                        halfWidth - MapOverlay.pinOffsetX,
                        offyCenterWhereMapIs - MapOverlay.pinOffsetY, null);
            }

            if (!bImageMode) {
                ui.MapState.drawCompassButton(mainAct, canvas, mainAct.childScreenEnabled, touchedSwitches);
            }

            // The progress indicator is hidden once the loader has no pending tiles.
            if (tileCache.pendingTiles.isEmpty()) {
                mainAct.hideProgress();
            }

            //*** ZOOM LEVEL ***
            if (pinchTracker.isScaling()) {
                float newScale = MapOverlay.mapZoomRatio * pinchTracker.getScale();
                float maxScale = CyberJpMapView.getMaxZoomRatio((Context) mainAct);

                if (!MapOverlay.rotationFromGps) {
                    if (MapOverlay.useFractionalZoom && newScale < maxScale && newScale > 1.0F / maxScale) {
                        mainAct.setPinchZoomDesc(zoomLabel(mainAct, levelIndex) + ui.MapState.getRotationLabel());
                    } else {
                        int n9 = CyberJpMapView.calcPinchLevelIndex(mainAct,
                                pinchTracker.getScale(), levelIndex,
                                (mapMode == 0 ? levelIndexes : null), 0,
                                (mapMode == 0 ? MAX_LEVEL_INDEX : MAX_HIRES_LEVEL_INDEX));
                        mainAct.setPinchZoomDesc(zoomLabel(mainAct, n9) + ui.MapState.getRotationLabel());
                    }
                }
            } else if (DispSettingAct.isScaleBarOn(mainAct) && !mainAct.gpsController.cancelled) {
                mainAct.mapScale.draw(canvas, bImageMode);
            }
            if (DispSettingAct.isCenterScaleOn(mainAct)) {
                mainAct.mapScale.drawAt(halfWidth, offyCenterWhereMapIs, canvas, mainAct.childScreenEnabled);
            }

            // A non-zero coordinate system turns on the coordinate grid and, unless measuring, an
            // altitude label computed at the center in degrees.
            boolean gpsEnab = DispSettingAct.getCoordSystem(mainAct) != 0;
            if (gpsEnab || DispSettingAct.isGridOn(mainAct)) {
                if (!MapOverlay.showMeasure && gpsEnab) {
                    CommonGraphics.extraLabel = AltitudeHelper.getAltitudeText(mainAct,
                            (float) (centerLat / 1E06), (float) (centerLon / 1E06));
                }
                CommonGraphics.drawGrid(canvas, DispSettingAct.getCompassMode(mainAct), viewWidth,
                        centerLon, centerLat, gpsEnab);
            }

            if (!bImageMode) {
                ui.MapState.drawLabel(mainAct, canvas, String.valueOf(zoomLevel), MapOverlay.rotationFromGps);
            }

            // Image mode draws the credit bitmap and leaves out the zoom label, compass button,
            // compass and hires button.
            if (bImageMode) {
                canvas.drawBitmap(creditBitmap, 5.0F, viewHeight - creditBitmap.getHeight() - 5.0F, null);
            }

            if (!bImageMode) {
                // The hires button stays visible in high-res mode even when the current area
                // reports no high-res tiles, so the user can switch back.
                if (!hiresAvailable && mapMode != 1) {
                    changeHiresButton.setVisibility(View.GONE);
                } else {
                    changeHiresButton.setImageResource(mapMode == 1
                            ? R.drawable.b1map2 : R.drawable.b1map);
                    changeHiresButton.setVisibility(View.VISIBLE);
                }
            }

            // A measure track, when present, replaces the layer stack's own overlay.
            if (mainAct.geoMeasure != null && mainAct.geoMeasure.track != null) {
                mainAct.geoMeasure.track.onDraw(canvas, bImageMode);
            } else if (mainAct.layerStack != null) {
                mainAct.layerStack.onDraw(canvas, bImageMode);
            }

            if (!bImageMode && mainAct.compassControl != null) {
                mainAct.compassControl.drawCompass(halfWidth, offyCenterWhereMapIs, canvas);
            }

            CommonGraphics.drawCrosshair(halfWidth, offyCenterWhereMapIs, canvas);

            if (DispSettingAct.isCenterInfoOn(mainAct) && !MapOverlay.showMeasure) {
                CommonGraphics.drawCenterInfo(mainAct, canvas, halfWidth, offyCenterWhereMapIs);
            }

            // Re-arms touch handling at the end of the frame unless labels are being shown.
            if (!MapOverlay.skipTapOnce && !ui.MapState.showLabels) {
                MapOverlay.skipTapOnce = true;
            }
        }
    }

    // Draws tiles, tracks, markers and tool overlays for one map area (main map or inset).
    private void drawMapContent(Canvas canvas, float dx, float dy, int width, int height, int level,
                                boolean inset, boolean reloadTiles, boolean imageMode, float rotation) {
        // Runs once in the normal case. It repeats only when the tile meta lookup forces a coarser
        // level, in which case the level is changed and the area is recomputed at the new zoom.
        while (true) {
            // Fractional or free zoom scales only the main map; the inset always uses fontScale.
            float scale = MapOverlay.fontScale;
            if (!inset && (MapOverlay.rotationFromGps || MapOverlay.useFractionalZoom) && MapOverlay.mapZoomRatio != 0.0F) {
                scale *= MapOverlay.mapZoomRatio;
            }
            int cx = width / 2;
            int cy = height / 2;
            int drawHeight;
            // For a rotated canvas a square of the larger side is drawn, centered over the view,
            // so no corner is left empty. For example, 1080 by 1500 gives a 1500 px square shifted
            // 210 px left, with center (750, 750).
            if (rotation != 0.0F) {
                // draw a square large enough to cover the rotated view
                drawHeight = Math.max(width, height);
                int offsetX = (drawHeight - width) / 2;
                int offsetY = (drawHeight - height) / 2;
                cx = drawHeight / 2;
                cy = drawHeight / 2;
                canvas.save();
                canvas.translate(-offsetX, -offsetY);
                width = drawHeight;
            } else {
                drawHeight = height;
            }
            // Tiles are drawn at their native 300 px and magnified by the canvas, so sizes and
            // deltas are divided by the scale. For example, scale 2 turns a width of 1080 into 540
            // logical pixels.
            if (scale != 1.0F) {
                canvas.save();
                canvas.scale(scale, scale);
                width = (int) (width / scale);
                drawHeight = (int) (drawHeight / scale);
                dx /= scale;
                dy /= scale;
                cy = (int) (cy / scale);
                cx = (int) (cx / scale);
            }
            // Bounds inside which point symbols and nearest-point candidates are kept; with
            // rotation they reach half a side into negative coordinates to cover the rotated
            // corners.
            int maxSide = Math.max(width, drawHeight);
            int minSide;
            if (rotation == 0.0F) {
                minSide = 0;
            } else {
                minSide = -maxSide / 2;
            }
            double zw = YahooImageLoader.widthDegrees[level];
            double zh = YahooImageLoader.heightDegrees[level];
            double gridW = YahooImageLoader.tileWidths[level];
            double gridH = YahooImageLoader.tileHeights[level];
            // Pixels per degree horizontally, from the 300 px tile width; vertically, from the
            // tile pixel height at the center latitude.
            double pxPerLon = 300.0 / zw;
            double tileHeight = GeoUtil.lonPixelScale((double) latE6);
            double pxPerLat = tileHeight / zh;
            // Applies the drag to the center. Screen y grows downward while latitude grows north,
            // so dy is subtracted. For example, at 3000 px per degree a 30 px drag moves 10000
            // micro-degrees, or 0.01 degrees.
            setCenter(centerLon + dx * 1E06 / pxPerLon, centerLat - dy * 1E06 / pxPerLat);
            // Keeps longitude inside -180..180 degrees by adding or subtracting 360 degrees
            // (3.6E08 micro-degrees).
            if (lonE6 <= -180000000) {
                logDebug("*cx-WE");
                setCenter(centerLon + 3.6E08, centerLat);
            } else if (lonE6 >= 180000000) {
                logDebug("*cx-EW");
                setCenter(centerLon - 3.6E08, centerLat);
            }
            // The tile grid is shifted by half a tile, so the center moves into grid space before
            // tile indexes are computed.
            int gridLon = lonE6 + (int) (gridW / 2.0);
            int gridLat = latE6 + (int) (gridH / 2.0);
            // Only the main map in normal mode at zoom 17 or above inside GeoUtil.isInJapan looks
            // up tile meta data, at most once per second.
            if (!inset && mapMode == 0 && level > 16 && GeoUtil.isInJapan(lonE6, latE6)) {
                if (drawTime > lastRegionCheckTime + 1000L) {
                    String[] region = tileCache.getMetaScales((int) ((long) gridLon / gridW),
                            (int) ((long) gridLat / gridH), level);
                    // A missing entry queues a meta request with a MapViewTask2 of code 4, and
                    // this frame proceeds with the current level.
                    if (region == null) {
                        tileCache.enqueueMetaTask(gridLon, gridLat, level, new MapViewTask2(this, 4));
                    } else {
                        hiresAvailable = "1".equals(region[0]);
                        int minLevelIndex = Integer.parseInt(region[1]);
                        // A level index below the area's minimum (too close a zoom) is replaced by
                        // the minimum, with a toast. The loop then restarts at the new zoom, so no
                        // tiles of the unavailable level are drawn.
                        if (levelIndex < minLevelIndex) {
                            int newZoom = zoomLevels[minLevelIndex];
                            Toast.makeText(MainAct.appContext,
                                    MainAct.appContext.getString(R.string.ymv_change_zoom,
                                            Integer.valueOf(newZoom)), Toast.LENGTH_SHORT).show();
                            logDebug("zoom level not available:" + zoomLevel + "->" + newZoom);
                            changeLevel(minLevelIndex, false);
                            mainAct.updateZoomControls();
                            level = zoomLevel;
                            height = drawHeight;
                            continue;
                        }
                    }
                    lastRegionCheckTime = drawTime;
                }
            } else if (!inset && mapMode == 0 && level < MIN_HIRES_ZOOM) {
                hiresAvailable = false;
            }
            // Visible edges in grid space, in micro-degrees. The tile indexes are their floors, so
            // rows run from tileY1 in the north down to tileY2.
            int west = (int) (gridLon - 1E06 * cx / pxPerLon);
            int north = (int) (gridLat + 1E06 * cy / pxPerLat);
            int east = (int) (gridLon + 1E06 * cx / pxPerLon);
            int south = (int) (gridLat - 1E06 * cy / pxPerLat);
            int tileX1 = (int) Math.floor(west / gridW);
            int tileY1 = (int) Math.floor(north / gridH);
            int tileX2 = (int) Math.floor(east / gridW);
            int tileY2 = (int) Math.floor(south / gridH);
            // startX is the zero-or-negative left offset of the first column. drawY places the
            // first row: its south edge lies (north - tileY1*gridH) px-scaled below the top, and
            // one tile height is subtracted. For example, with gridH 1000 and north 2500, row 2
            // spans 2000..3000 and its top lies above the view.
            int startX = (int) (pxPerLon * ((int) ((long) tileX1 * gridW) - west) / 1E06);
            int drawY = (int) ((north - (int) ((long) tileY1 * gridH)) * pxPerLat / 1E06 - tileHeight);
            Paint insetPaint;
            // During the inset fade-in the shared inset paint carries fadeAlpha; it also disables
            // per-tile fading below.
            if (inset && fadeAlpha > 0) {
                insetPaint = MapConfig.insetPaint;
                insetPaint.setAlpha(fadeAlpha);
            } else {
                insetPaint = null;
            }
            boolean checkTileDate = false;
            // The cached-date check runs at most every 2.5 s and only for the main map.
            if (drawTime > lastStatusCheckTime + 2500L && !inset) {
                checkTileDate = true;
                lastStatusCheckTime = drawTime;
            }
            // A positive expiry setting becomes an absolute cutoff. For example, 86400000 (one
            // day) gives a cutoff of drawTime minus one day, and older tiles are reloaded after
            // being drawn.
            long expiry = Storage.getCacheExpiryO(mainAct);
            if (expiry > 0L) {
                expiry = drawTime - expiry;
            }
            // Time budget for the overlay work below: 2 s while measuring, otherwise the stored
            // setting. Tracks are thinned and markers cut short once it passes.
            long deadline = System.currentTimeMillis() + (MapOverlay.showMeasure ? 2000 : SettingsStore.getDtlas(mainAct));
            int tileMode;
            // The inset always uses normal-mode tiles.
            if (inset) {
                tileMode = 0;
            } else {
                tileMode = mapMode;
            }
            for (int tileY = tileY1; tileY >= tileY2; tileY--) {
                int drawX = startX;
                for (int tileX = tileX1; tileX <= tileX2; tileX++) {
                    // A reload request on the main map re-requests each visible tile and draws
                    // none of them this frame.
                    if (reloadTiles && !inset) {
                        tileCache.reloadTile(tileX, tileY, level, tileMode, tileLoadedTask);
                    } else {
                        Bitmap tile = tileCache.getBitmap(tileX, tileY, level, tileMode);
                        if (tile != null) {
                            Paint paint;
                            Integer alpha;
                            // A tile still fading in is drawn through the fade paint with its
                            // current alpha.
                            if (insetPaint == null && !fadingTiles.isEmpty()
                                    && (alpha = (Integer) fadingTiles.get(YahooImageLoader.buildSpaceKey(tileX, tileY, level, tileMode))) != null) {
                                paint = MapConfig.fadePaint;
                                paint.setAlpha(alpha);
                            } else {
                                paint = insetPaint;
                            }
                            canvas.drawBitmap(tile, drawX, drawY, paint);
                            if (expiry > 0L) {
                                Long tileTime = tileCache.getCachedTime(tileX, tileY, level, tileMode);
                                // A tile with no recorded time, or older than the cutoff, is drawn
                                // and also reloaded.
                                if (tileTime == null || tileTime < expiry) {
                                    tileCache.reloadTile(tileX, tileY, level, tileMode, tileLoadedTask);
                                }
                            }
                        } else {
                            // A missing tile is queued and replaced by a placeholder: the no-cache
                            // image when offline, otherwise the loading image. The missing-tile
                            // notice is raised only when online and more than 300 ms after loading
                            // started.
                            tileCache.enqueueTile(tileX, tileY, level, tileMode, tileLoadedTask);
                            boolean offline = SettingsStore.isMapViewOffline(mainAct);
                            if (!offline && drawTime > MapOverlay.loadStartTime + 300L) {
                                mainAct.notifyTileMissing();
                            }
                            canvas.drawBitmap(offline ? ui.MapState.getNoCacheBitmap(mainAct) : ui.MapState.getLoadingBitmap(mainAct),
                                    drawX, drawY, insetPaint);
                        }
                        drawX += 300;
                    }
                }
                // Each row's pixel height comes from lonPixelScale at that row's latitude, so rows
                // at different latitudes step by different amounts.
                drawY = GeoUtil.lonPixelScale(tileY * gridH) + drawY;
            }
            // Shows the cached date of the center tile, only during the first second after loading
            // started.
            if (checkTileDate && drawTime < MapOverlay.loadStartTime + 1000L) {
                Long tileTime = tileCache.getCachedTime((int) Math.floor(gridLon / gridW),
                        (int) Math.floor(gridLat / gridH), level, tileMode);
                if (tileTime != null) {
                    mainAct.updateLastCachedLabel(tileTime.longValue());
                }
            }
            // Raw micro-degree points are moved into grid space by adding these. Every overlay
            // projects with px = width*(lon + halfGridW - west)/spanX and py = drawHeight*(north -
            // (lat + halfGridH))/spanY.
            int halfGridW = (int) (gridW / 2.0);
            int halfGridH = (int) (gridH / 2.0);
            int spanX = east - west;
            int spanY = north - south;
            // The tile scale is undone before overlays, which scale themselves through
            // overlayScale instead.
            if (scale != 1.0F) {
                CyberJpMapView.restoreCanvas(canvas);
            }
            // Overlays are skipped while the navigation drawer is open or when a span is zero,
            // which would divide by zero.
            if (spanX != 0 && spanY != 0 && !mainAct.drawerLayout.isDrawerOpen(mainAct.drawerContent)) {
                float overlayScale = MapOverlay.fontScale;
                if (!inset && (MapOverlay.rotationFromGps || MapOverlay.useFractionalZoom) && MapOverlay.mapZoomRatio != 0.0F) {
                    overlayScale = MapOverlay.fontScale * MapOverlay.mapZoomRatio;
                }
                // The inset's drawer gets no rotation.
                CommonGraphics drawer = CommonGraphics.create(mainAct, canvas, 4, overlayScale, inset ? 0.0F : rotation);
                if (!inset) {
                    // The main map's canvas matrix is kept so marker positions can later be mapped
                    // to view coordinates.
                    MapOverlay.mapMatrix.set(canvas.getMatrix());
                }
                // Set when the current location is drawn at the recorded track end; the finally
                // block then leaves out the center cross.
                boolean positionDrawn = false;
                try {
                    if (!inset) {
                        MapConfig.drawBackgroundLayers(mainAct, drawer, width, drawHeight, west, north, spanX, spanY,
                                halfGridW, halfGridH);
                    }
                    loaderActive = mainAct.tileSourceSettings != null;
                    if (mainAct.tileSourceSettings != null) {
                        // Batch-load state 2 previews the area around the center; an area that is
                        // too large clears loaderActive and is not drawn.
                        if (mainAct.tileSourceSettings.state == 2) {
                            BatchLoader loader = mainAct.tileSourceSettings;
                            loader.updatePreview(gridLon - halfGridW, gridLat - halfGridH);
                            if (loader.areaTooLarge) {
                                loaderActive = false;
                            } else {
                                BatchLoadArea.drawLines(mainAct.tileSourceSettings, drawer, width, drawHeight, west, north,
                                        spanX, spanY, halfGridW, halfGridH);
                            }
                        }
                        if (mainAct.tileSourceSettings.mapOverlayShown) {
                            BatchLoadArea.drawVisibleAreas(mainAct, west, north, spanX, spanY, halfGridW, halfGridH);
                        }
                    }
                    if (mainAct.overlayItems != null) {
                        BatchLoadArea.drawAreas(inset, mainAct.overlayItems, mainAct.markerVisible, drawer,
                                width, drawHeight, west, north, spanX, spanY, halfGridW, halfGridH);
                    }
                    if (!inset) {
                        ui.MapState.drawGeoJson(drawer, mainAct.mapScale, width, drawHeight, west, north,
                                spanX, spanY, halfGridW, halfGridH, deadline);
                    }
                    if (mainAct.highlightRect != null) {
                        Rect rect = mainAct.highlightRect;
                        int left = rect.left;
                        int top = rect.top;
                        int right = rect.right;
                        int bottom = rect.bottom;
                        drawer.drawRect((int) ((long) width * (left + halfGridW - west) / spanX),
                                (int) ((long) (north - (top + halfGridH)) * drawHeight / spanY),
                                (int) ((long) width * (right + halfGridW - west) / spanX),
                                (int) ((long) drawHeight * (north - (bottom + halfGridH)) / spanY),
                                mainAct.highlightPaint, false);
                    }
                    if (mainAct.printUtil != null && !inset) {
                        mainAct.printUtil.drawPrintArea(mainAct, drawer, gridLon, gridLat, west, north, spanX, spanY,
                                width, drawHeight, halfGridW, halfGridH);
                    }
                    // The center mark appears on both maps unless a measure or batch-load tool is
                    // active, in which case only the main map gets it.
                    if (mainAct.geoMeasure == null && !loaderActive) {
                        drawer.drawCenter((Context) mainAct, inset, cx, cy);
                    } else if (!inset) {
                        drawer.drawCenter((Context) mainAct, inset, cx, cy);
                    }
                    boolean navHighlight = false;
                    int navTrack = -1;
                    int navIndex = -1;
                    int[] navSegments = null;
                    // A measure route highlights the layer stack's selected segment only when its
                    // nearest order is known, the same dataset is active, and the marker is within
                    // navHighlightDistance.
                    if (mainAct.geoMeasure != null) {
                        if (MapOverlay.showMeasure && mainAct.geoMeasure.lastNearestOrder >= 0 && mainAct.layerStack != null
                                && mainAct.geoMeasure.lastActiveIndex == mainAct.layerStack.dataSetIndex
                                && mainAct.layerStack.marker < MapConfig.navHighlightDistance) {
                            navHighlight = true;
                            navTrack = mainAct.layerStack.dataSetIndex;
                            navIndex = mainAct.layerStack.selectedIndex;
                            navSegments = new int[]{mainAct.geoMeasure.lastNearestOrder};
                        }
                        mainAct.geoMeasure.drawRoute(drawer, navHighlight, cx, cy, width, drawHeight, west, north,
                                spanX, spanY, halfGridW, halfGridH);
                        // The nearest route point is updated from the center in degrees, latitude
                        // first.
                        mainAct.geoMeasure.updateNearest(latE6 / 1E06F, lonE6 / 1E06F);
                    }
                    // A line joins the picked bookmark to the center.
                    if (mainAct.auxController != null) {
                        int pointLon = (int) (mainAct.auxController.bookmark.lon * 1E06);
                        int pointLat = (int) (mainAct.auxController.bookmark.lat * 1E06);
                        int px = (int) ((long) width * (pointLon + halfGridW - west) / spanX);
                        int py = (int) ((long) (north - (pointLat + halfGridH)) * drawHeight / spanY);
                        drawer.drawLine(px, py, cx, cy, MapConfig.targetPaint);
                    }
                    if (!inset && DispSettingAct.isScaleCircleEnabled(mainAct)) {
                        mainAct.mapScale.drawLabels(canvas, halfGridW, halfGridH, west, north, spanX, spanY,
                                width, drawHeight);
                    }
                    // Track drawing runs while a track cursor is active or while the time budget
                    // lasts; otherwise the selection is cleared below.
                    if (mainAct.activeTrackPoint != null || System.currentTimeMillis() <= deadline) {
                        // Minimum segment length, 8 dp in unscaled pixels. For example, density 3
                        // and overlayScale 1.5 give 16 px.
                        int minSegment = (int) (8.0F * MainAct.density / overlayScale);
                        if (mainAct.layerStack != null) {
                            // Track arrays and flag maps are read and written under MainAct.lock.
                            synchronized (MainAct.lock) {
                                SparseBooleanArray hidden;
                                // Hidden flags are kept separately for each map. The main track
                                // uses keys equal to its point index, and branch tracks use
                                // (branch+1)*2000000 plus the index.
                                if (inset) {
                                    hidden = mainAct.upperVisibleFlags;
                                } else {
                                    hidden = mainAct.checkedIds;
                                }
                                // Segment headings are cached here under the same keys, so atan2
                                // runs once per point.
                                SparseArray angles = mainAct.itemArray;
                                boolean lineVisible = mainAct.layerStack.isLineVisible();
                                boolean pointsVisible = mainAct.layerStack.isPointsVisible();
                                boolean labelsVisible = mainAct.layerStack.labelsVisible;
                                boolean marksVisible = mainAct.layerStack.distanceMarksVisible || mainAct.layerStack.timeMarksVisible;
                                int mainNearestX = 0;
                                int nearestY = 0;
                                int mainNearestDist = -1;
                                int mainNearestIndex = 0;
                                boolean navHighlightEnabled = DispSettingAct.getPassedMode(mainAct) != 2;
                                // With an active cursor, drawing of its track stops at the cursor
                                // index, and the segment ending just before it can be shown as the
                                // last segment.
                                int cursorTrack = mainAct.activeTrackPoint == null ? -1 : mainAct.activeTrackPoint.trackIndex;
                                int cursorIndex = mainAct.activeTrackPoint == null ? -1 : mainAct.activeTrackPoint.currentIndex;
                                boolean cursorLimited = mainAct.activeTrackPoint != null && !mainAct.activeTrackPoint.running;
                                // Shared by the main track and all branches; each track recomputes
                                // it when it starts thinning.
                                int thinStep = 0;
                                int lastX;
                                int lastY;
                                if (mainAct.baseLons != null) {
                                    boolean navActive = MapOverlay.showMeasure && mainAct.layerStack.rangeStarts[0] >= 0
                                            && mainAct.bkPointList != null;
                                    boolean thinning = false;
                                    lastX = 0;
                                    lastY = 0;
                                    int arrowX = 0;
                                    int arrowY = 0;
                                    // The end segment is highlighted on the main map when
                                    // forwardGeocoder exists and the end-mark setting is on.
                                    boolean highlightLast = !inset && mainAct.forwardGeocoder != null
                                            && DispSettingAct.isEndMarkShown(mainAct);
                                    int[] lons = mainAct.baseLons;
                                    int[] lats = mainAct.baseLats;
                                    // Every 100 points the deadline is checked; once it has passed
                                    // (and no cursor is active) the loop skips lons.length/100
                                    // points per step, leaving about 100 points. For example,
                                    // 50000 points thinned at index 200 skip 500 at a time, and
                                    // the last point is always reached.
                                    for (int idx = 0; idx < lons.length; idx++) {
                                        // skip points when drawing takes too long
                                        if (!thinning && mainAct.activeTrackPoint == null && idx % 100 == 0
                                                && System.currentTimeMillis() > deadline) {
                                            thinStep = lons.length / 100;
                                            thinning = true;
                                        }
                                        if (thinning && idx > 0) {
                                            idx += thinStep;
                                            if (idx > lons.length - 1) {
                                                idx = lons.length - 1;
                                            }
                                        }
                                        boolean isLast = idx == lons.length - 1;
                                        // Stops the main track at the cursor when the cursor is on
                                        // it and not running.
                                        if (cursorLimited && cursorTrack == 0) {
                                            if (idx == cursorIndex - 1 && mainAct.activeTrackPoint.showArrow) {
                                                highlightLast = true;
                                                isLast = true;
                                            }
                                            if (idx >= cursorIndex) {
                                                break;
                                            }
                                        }
                                        boolean hiddenPoint = hidden.get(idx);
                                        int px;
                                        int py;
                                        // A hidden point without labels keeps the previous
                                        // position, so the line continues from the last visible
                                        // point.
                                        if (hiddenPoint && !labelsVisible) {
                                            py = lastY;
                                            px = lastX;
                                        } else {
                                            px = (int) ((long) width * (lons[idx] + halfGridW - west) / spanX);
                                            py = (int) ((long) (north - (lats[idx] + halfGridH)) * drawHeight / spanY);
                                            // A point landing on the same pixel as the previous
                                            // one is marked hidden in the shared flags, so later
                                            // frames also skip it. The last point and the cursor
                                            // track are exempt.
                                            if (px == lastX && py == lastY && idx != lons.length - 1
                                                    && cursorTrack != 0 && ui.MapState.skipTrackpoint) {
                                                hidden.put(idx, true);
                                                hiddenPoint = true;
                                            }
                                            // With labels shown, a hidden point still gets its
                                            // label, but the line does not move to it.
                                            if (hiddenPoint && labelsVisible) {
                                                drawer.drawPointLabel(mainAct, 0, idx, px, py);
                                                py = lastY;
                                                px = lastX;
                                            } else {
                                                // A point closer than minSegment on both axes draws
                                                // no segment, and its position is not kept, so the
                                                // next segment starts from the last drawn point.
                                                boolean tooClose = Math.abs(px - lastX) < minSegment
                                                        && Math.abs(py - lastY) < minSegment
                                                        && idx != lons.length - 1 && cursorTrack != 0
                                                        && ui.MapState.skipTrackpoint;
                                                // Segments that cannot touch the drawing area are
                                                // not drawn.
                                                if (!tooClose && idx > 0 && GeoUtil.segmentCrossesViewport((long) lastX,
                                                        (long) lastY, (long) px, (long) py,
                                                        (long) width, (long) drawHeight)) {
                                                    // Near a measure route the selected part gets the
                                                    // highlight paint under the track paint; otherwise
                                                    // the highlight marks the layer stack's navigation
                                                    // range.
                                                    if (navHighlight) {
                                                        if (!imageMode && navTrack == 0
                                                                && CyberJpMapView.isMeasureSelected(idx, navIndex, navSegments)) {
                                                            drawer.drawLine(lastX, lastY, px, py, ui.MapState.highlightPaint);
                                                        }
                                                        drawer.drawLine(lastX, lastY, px, py, ui.MapState.trackPaint);
                                                    } else if (lineVisible) {
                                                        if (!imageMode && navActive && navHighlightEnabled
                                                                && mainAct.layerStack.isInRange(0, idx)) {
                                                            drawer.drawLine(lastX, lastY, px, py, ui.MapState.highlightPaint);
                                                        }
                                                        drawer.drawTrackLine(lastX, lastY, px, py, ui.MapState.trackPaint);
                                                    }
                                                    // Direction arrows are spaced at least 120 scaled
                                                    // pixels apart on either axis, main map only and
                                                    // without a cursor.
                                                    if (MapConfig.showArrows && !inset && mainAct.activeTrackPoint == null
                                                            && (Math.abs(arrowX - px) * overlayScale > 120.0F
                                                            || Math.abs(arrowY - py) * overlayScale > 120.0F)) {
                                                        drawer.drawArrow(0, lastX, lastY, px, py);
                                                        arrowY = py;
                                                        arrowX = px;
                                                    }
                                                    if (highlightLast && isLast) {
                                                        drawer.drawLastSegment(lastX, lastY, px, py);
                                                    }
                                                }
                                                // Only points inside the extended bounds get marks,
                                                // labels and dots, or can become the nearest point.
                                                if (px > minSide && px < maxSide && py > minSide && py < maxSide) {
                                                    if (marksVisible && !tooClose) {
                                                        drawer.drawMark(mainAct, 0, idx, px, py);
                                                    }
                                                    if (labelsVisible) {
                                                        drawer.drawPointLabel(mainAct, 0, idx, px, py);
                                                    }
                                                    if (pointsVisible && !tooClose) {
                                                        drawer.drawPoint(0, px, py);
                                                    }
                                                    // Nearest-point score: Manhattan distance from the
                                                    // center plus an angle weight from the cached
                                                    // heading of the segment into this point.
                                                    int dist = Math.abs(px - cx) + Math.abs(py - cy);
                                                    if (idx > 0) {
                                                        Float angle = (Float) angles.get(idx);
                                                        if (angle == null) {
                                                            angle = (float) Math.atan2(lats[idx - 1] - lats[idx],
                                                                    lons[idx] - lons[idx - 1]);
                                                            angles.put(idx, angle);
                                                        }
                                                        dist = CyberJpMapView.angleWeight(angle.floatValue()) + dist;
                                                    }
                                                    // The first candidate always wins, since -1 marks
                                                    // "none yet".
                                                    if (dist < mainNearestDist || mainNearestDist < 0) {
                                                        mainNearestDist = dist;
                                                        nearestY = py;
                                                        mainNearestX = px;
                                                        mainNearestIndex = idx;
                                                    }
                                                }
                                                if (tooClose) {
                                                    py = lastY;
                                                    px = lastX;
                                                }
                                            }
                                        }
                                        lastY = py;
                                        lastX = px;
                                    }
                                    // keep the track end only while a GPS log is being recorded
                                    if (mainAct.forwardGeocoder == null || mainAct.activeTrackPoint != null) {
                                        lastY = 0;
                                        lastX = 0;
                                    }
                                } else {
                                    lastY = 0;
                                    lastX = 0;
                                }
                                int targetBranch;
                                // A forced track index limits branch candidates to that branch
                                // (index minus 1); -1 allows all branches.
                                if (mainAct.activeTrackPoint == null && mainAct.forcedTrackIndex >= 0) {
                                    targetBranch = mainAct.forcedTrackIndex - 1;
                                } else {
                                    targetBranch = -1;
                                }
                                int branchNearestX = 0;
                                int branchNearestY = 0;
                                int branchNearestDist = -1;
                                int branchNearestIndex = 0;
                                int branchNearest = -1;
                                // One join time per branch list, 29 in all, filled while scanning
                                // branches and used when a branch point is selected.
                                long[] branchTimes = new long[29];
                                boolean hasMainEnd;
                                int endY;
                                int endX;
                                Double endAngle;
                                // The main track's end point and last heading are needed only when
                                // its first segment has no name, the timeline is shown, and it has
                                // at least two points.
                                if (mainAct.baseLons != null && mainAct.layerStack.segments[0].name == null
                                        && mainAct.layerStack.showTimeLine && mainAct.baseLons.length > 1) {
                                    endX = halfGridW + mainAct.baseLons[mainAct.baseLons.length - 1];
                                    endY = halfGridH + mainAct.baseLats[mainAct.baseLons.length - 1];
                                    int prevX = mainAct.baseLons[mainAct.baseLons.length - 2] + halfGridW;
                                    endAngle = Math.atan2(mainAct.baseLats[mainAct.baseLons.length - 2]
                                            + halfGridH - endY, endX - prevX);
                                    hasMainEnd = true;
                                } else {
                                    hasMainEnd = false;
                                    endY = 0;
                                    endX = 0;
                                    endAngle = null;
                                }
                                // The 29 branch lists hold longitudes in cachedIndexLists and
                                // latitudes in cachedPageLists; empty ones are skipped.
                                for (int branch = 0; branch < 29; branch++) {
                                    if (((int[]) mainAct.cachedIndexLists.get(branch)).length != 0) {
                                        // -1 means "search for the join point, none found yet"; 0
                                        // turns the join search off for this branch.
                                        int endDist = hasMainEnd ? -1 : 0;
                                        boolean branchNav = MapOverlay.showMeasure
                                                && mainAct.layerStack.rangeStarts[branch + 1] >= 0
                                                && mainAct.bkPointList != null;
                                        int lastBX = 0;
                                        int lastBY = 0;
                                        int[] lons = (int[]) mainAct.cachedIndexLists.get(branch);
                                        int[] lats = (int[]) mainAct.cachedPageLists.get(branch);
                                        // Key offset for this branch's flags and angles; branch 0,
                                        // point 5 uses key 2000005.
                                        int keyBase = (branch + 1) * 2000000;
                                        boolean thinning = false;
                                        int arrowX = 0;
                                        int arrowY = 0;
                                        for (int idx = 0; idx < lons.length; idx++) {
                                            if (!thinning && mainAct.activeTrackPoint == null && idx % 100 == 0
                                                    && System.currentTimeMillis() > deadline) {
                                                thinStep = lons.length / 100;
                                                thinning = true;
                                            }
                                            if (thinning && idx > 0) {
                                                idx += thinStep;
                                                if (idx > lons.length - 1) {
                                                    idx = lons.length - 1;
                                                }
                                            }
                                            boolean highlightLast = false;
                                            // The cursor limit applies to a branch when the
                                            // cursor's track number is branch + 1.
                                            if (cursorLimited && cursorTrack == branch + 1) {
                                                if (idx == cursorIndex - 1 && mainAct.activeTrackPoint.showArrow) {
                                                    highlightLast = true;
                                                }
                                                if (idx >= cursorIndex) {
                                                    break;
                                                }
                                            }
                                            boolean hiddenPoint = hidden.get(keyBase + idx);
                                            int px;
                                            int py;
                                            if (hiddenPoint && !labelsVisible) {
                                                py = lastBY;
                                                px = lastBX;
                                            } else {
                                                int pointX = lons[idx] + halfGridW;
                                                int pointY = lats[idx] + halfGridH;
                                                // Same projection as the main track, with the half
                                                // tile already added to pointX and pointY.
                                                px = (int) ((long) width * (pointX - west) / spanX);
                                                py = (int) ((long) drawHeight * (north - pointY) / spanY);
                                                if (px == lastBX && py == lastBY && idx != lons.length - 1
                                                        && cursorTrack != branch + 1 && ui.MapState.skipTrackpoint) {
                                                    hidden.put(keyBase + idx, true);
                                                    hiddenPoint = true;
                                                }
                                                if (hiddenPoint && labelsVisible) {
                                                    drawer.drawPointLabel(mainAct, branch + 1, idx, px, py);
                                                    py = lastBY;
                                                    px = lastBX;
                                                } else {
                                                    boolean tooClose = Math.abs(px - lastBX) < minSegment
                                                            && Math.abs(py - lastBY) < minSegment
                                                            && idx != lons.length - 1
                                                            && cursorTrack != branch + 1 && ui.MapState.skipTrackpoint;
                                                    if (!tooClose && idx > 0 && GeoUtil.segmentCrossesViewport((long) lastBX,
                                                            (long) lastBY, (long) px, (long) py,
                                                            (long) width, (long) drawHeight)) {
                                                        if (navHighlight) {
                                                            if (!imageMode && navTrack == branch + 1
                                                                    && CyberJpMapView.isMeasureSelected(idx, navIndex, navSegments)) {
                                                                drawer.drawLine(lastBX, lastBY, px, py, ui.MapState.highlightPaint);
                                                            }
                                                            drawer.drawLine(lastBX, lastBY, px, py, ui.MapState.trackPaints[branch]);
                                                        } else if (lineVisible) {
                                                            if (!imageMode && branchNav && navHighlightEnabled
                                                                    && mainAct.layerStack.isInRange(branch + 1, idx)) {
                                                                drawer.drawLine(lastBX, lastBY, px, py, ui.MapState.highlightPaint);
                                                            }
                                                            drawer.drawTrackLine(lastBX, lastBY, px, py, ui.MapState.trackPaints[branch]);
                                                        }
                                                        if (MapConfig.showArrows && !inset && mainAct.activeTrackPoint == null
                                                                && (Math.abs(arrowX - px) * overlayScale > 120.0F
                                                                || Math.abs(arrowY - py) * overlayScale > 120.0F)) {
                                                            drawer.drawArrow(1, lastBX, lastBY, px, py);
                                                            arrowY = py;
                                                            arrowX = px;
                                                        }
                                                        if (highlightLast) {
                                                            drawer.drawLastSegment(lastBX, lastBY, px, py);
                                                        }
                                                    }
                                                    if (px > minSide && px < maxSide && py > minSide && py < maxSide) {
                                                        if (marksVisible && !tooClose) {
                                                            drawer.drawMark(mainAct, branch + 1, idx, px, py);
                                                        }
                                                        if (labelsVisible) {
                                                            drawer.drawPointLabel(mainAct, branch + 1, idx, px, py);
                                                        }
                                                        if (pointsVisible && !tooClose) {
                                                            drawer.drawPoint(1, px, py);
                                                        }
                                                        // Branch candidates count only when no track is
                                                        // forced or this is the forced branch.
                                                        if (targetBranch == -1 || targetBranch == branch) {
                                                            int dist = Math.abs(px - cx) + Math.abs(py - cy);
                                                            if (idx > 0) {
                                                                Float angle = (Float) angles.get(keyBase + idx);
                                                                if (angle == null) {
                                                                    angle = (float) Math.atan2(lats[idx - 1] - lats[idx],
                                                                            lons[idx] - lons[idx - 1]);
                                                                    angles.put(keyBase + idx, angle);
                                                                }
                                                                dist += CyberJpMapView.angleWeight(angle.floatValue());
                                                            }
                                                            if (dist < branchNearestDist || branchNearestDist < 0) {
                                                                branchNearestDist = dist;
                                                                branchNearest = branch;
                                                                branchNearestIndex = idx;
                                                                branchNearestY = py;
                                                                branchNearestX = px;
                                                            }
                                                        }
                                                    }
                                                    // distance from the main track end, to find where this branch joins
                                                    if (endDist != 0) {
                                                        int endDistance;
                                                        if (idx == 0) {
                                                            // The first point uses the straight distance to the
                                                            // end.
                                                            endDistance = (int) Math.sqrt((double) (pointX - endX)
                                                                    * (pointX - endX)
                                                                    + (double) (pointY - endY) * (pointY - endY));
                                                        } else {
                                                            float prevX = lons[idx - 1] + halfGridW;
                                                            float prevY = lats[idx - 1] + halfGridH;
                                                            // For later points the end is projected onto the
                                                            // line through the previous and current points. For
                                                            // example, (0,0)-(10,10) has slope 1 and intercept
                                                            // 0; end (10,0) gives foot (5,5) and distance
                                                            // |0-10|/sqrt(2), about 7.
                                                            float slope = (pointY - prevY) / (pointX - prevX);
                                                            float intercept = prevY - slope * prevX;
                                                            int footX = (int) ((endY * slope + endX - slope * intercept)
                                                                    / (1.0F + slope * slope));
                                                            int footY = (int) (footX * slope + intercept);
                                                            // The perpendicular distance counts only when the
                                                            // foot lies strictly between the two points on both
                                                            // axes; otherwise the distance to the current point
                                                            // is used.
                                                            if ((prevX < footX && footX < pointX
                                                                    || prevX > footX && footX > pointX) && (prevY < footY
                                                                    && footY < pointY || prevY > footY && footY > pointY)) {
                                                                endDistance = (int) (Math.abs(endY - endX * slope - intercept)
                                                                        / Math.sqrt(1.0F + slope * slope));
                                                            } else {
                                                                endDistance = (int) Math.sqrt((double) (pointX - endX)
                                                                        * (pointX - endX)
                                                                        + (double) (pointY - endY) * (pointY - endY));
                                                            }
                                                            Float angle = (Float) angles.get(keyBase + idx);
                                                            // A branch heading that does not match the main
                                                            // track's end heading adds a 300 penalty.
                                                            if (endAngle != null && angle != null
                                                                    && !CyberJpMapView.isSameDirection(endAngle.doubleValue(),
                                                                    angle.floatValue())) {
                                                                endDistance += 300;
                                                            }
                                                        }
                                                        // The closest point so far supplies the branch's
                                                        // join time.
                                                        if (endDistance < endDist || endDist < 0) {
                                                            branchTimes[branch] = ((long[]) mainAct.trackBkPointTime.get(branch))[idx];
                                                            endDist = endDistance;
                                                        }
                                                    }
                                                    if (tooClose) {
                                                        py = lastBY;
                                                        px = lastBX;
                                                    }
                                                }
                                            }
                                            lastBY = py;
                                            lastBX = px;
                                        }
                                        // A best distance over 500 means no join, and the time is
                                        // dropped.
                                        if (endDist > 500) {
                                            branchTimes[branch] = 0L;
                                        }
                                    }
                                }
                                int branchY;
                                // An active cursor overrides the search: its point becomes the
                                // nearest. On the main track the distances 0 and 1 make it win; on
                                // a branch, 1000 and 0 make the branch win.
                                if (mainAct.activeTrackPoint != null) {
                                    int cursorTrackNo = mainAct.activeTrackPoint.trackIndex;
                                    branchNearestIndex = mainAct.activeTrackPoint.currentIndex;
                                    if (cursorTrackNo == 0) {
                                        branchNearest = 0;
                                        mainNearestDist = 0;
                                        branchNearestDist = 1;
                                        int pointLon = mainAct.baseLons[branchNearestIndex];
                                        int pointLat = mainAct.baseLats[branchNearestIndex] + halfGridH;
                                        mainNearestX = (int) ((long) width * (pointLon + halfGridW - west) / spanX);
                                        nearestY = (int) ((long) drawHeight * (north - pointLat) / spanY);
                                        branchY = branchNearestY;
                                        mainNearestIndex = branchNearestIndex;
                                    } else {
                                        branchNearest = cursorTrackNo - 1;
                                        mainNearestDist = 1000;
                                        branchNearestDist = 0;
                                        int pointLon = ((int[]) mainAct.cachedIndexLists.get(branchNearest))[branchNearestIndex];
                                        int pointLat = ((int[]) mainAct.cachedPageLists.get(branchNearest))[branchNearestIndex];
                                        pointLon += halfGridW;
                                        branchNearestX = (int) ((long) width * (pointLon - west) / spanX);
                                        branchY = (int) ((long) drawHeight * (north - (pointLat + halfGridH)) / spanY);
                                        mainNearestIndex = branchNearestIndex;
                                    }
                                } else {
                                    branchY = branchNearestY;
                                }
                                // While following the base track, the main track wins whenever it
                                // has a candidate.
                                if (mainAct.baseLons != null && mainAct.layerStack.followBaseTrack) {
                                    branchNearestDist = mainNearestDist < 0 ? -1 : Integer.MAX_VALUE;
                                }
                                int bias;
                                // A forced track fixes the winner with no bias; otherwise the
                                // layer stack supplies a bias favouring the main track.
                                if (mainAct.activeTrackPoint == null && mainAct.forcedTrackIndex >= 0) {
                                    bias = 0;
                                    if (mainAct.forcedTrackIndex == 0) {
                                        mainNearestDist = 0;
                                        branchNearestDist = 1;
                                        branchNearest = 0;
                                    } else {
                                        branchNearest = mainAct.forcedTrackIndex - 1;
                                        mainNearestDist = Integer.MAX_VALUE;
                                        branchNearestDist = 0;
                                    }
                                } else {
                                    bias = mainAct.layerStack.getBias(mainAct, mainNearestIndex);
                                }
                                if (mainAct.cachedIndexLists != null || mainAct.baseLons != null) {
                                    // With no candidate anywhere, the description and selection
                                    // are cleared.
                                    if (mainNearestDist < 0 && branchNearestDist < 0) {
                                        mainAct.showTrackPointDesc(-1);
                                        mainAct.layerStack.setSelectedIndex(-1);
                                    } else {
                                        // The main track wins when it has a candidate and the
                                        // branch has none or is not closer than mainDist - bias.
                                        // For example, main 40 and bias 10: branch 35 loses,
                                        // branch 25 wins.
                                        boolean onBranch = !(mainNearestDist >= 0
                                                && (branchNearestDist < 0 || branchNearestDist >= mainNearestDist - bias));
                                        int selectedTrack;
                                        if (onBranch) {
                                            selectedTrack = branchNearest + 1;
                                        } else {
                                            selectedTrack = 0;
                                        }
                                        int nearestX = onBranch ? branchNearestX : mainNearestX;
                                        if (onBranch) {
                                            nearestY = branchY;
                                        }
                                        int nearestIndex = onBranch ? branchNearestIndex : mainNearestIndex;
                                        // Changing the winning track switches the active segment
                                        // and refreshes the track lists.
                                        if (selectedTrack != mainAct.layerStack.dataSetIndex) {
                                            mainAct.layerStack.setSegment(selectedTrack);
                                            mainAct.refreshTracks();
                                        }
                                        if (!imageMode || MapConfig.drawPositionInImage) {
                                            if (!inset) {
                                                // When a track end is kept and GPS is not cancelled,
                                                // the current location is drawn there, plus the
                                                // nearest-point mark if it is elsewhere.
                                                if ((lastX != 0 || lastY != 0) && !mainAct.gpsController.cancelled) {
                                                    if (nearestX != lastX || nearestY != lastY) {
                                                        drawer.drawPosition(nearestX, nearestY);
                                                    }
                                                    drawer.drawCurrentLocation(mainAct, lastX, lastY);
                                                    positionDrawn = true;
                                                } else {
                                                    drawer.drawPosition(nearestX, nearestY);
                                                }
                                            }
                                            // A branch with a join time shows its detail with that
                                            // time; otherwise the plain description is shown.
                                            if (onBranch && branchTimes[branchNearest] > 0L) {
                                                mainAct.showTrackPointDetail(mainAct.layerStack.showIndex ? nearestIndex : -1,
                                                        branchTimes[branchNearest]);
                                            } else {
                                                mainAct.showTrackPointDesc(mainAct.layerStack.showIndex ? nearestIndex : -1);
                                            }
                                            mainAct.layerStack.setSelectedIndex(nearestIndex);
                                            if (!MapOverlay.showMeasure) {
                                                CyberJpMapView.updateProgress(mainAct, nearestIndex, selectedTrack);
                                            }
                                        }
                                        // Manhattan pixel distance from the center to the selected
                                        // point, used by the measure highlight check above.
                                        mainAct.layerStack.marker = (Math.abs(nearestX - cx) + Math.abs(nearestY - cy));
                                    }
                                }
                            }
                        }
                        // Refilled below with the view positions of markers drawn on the main map.
                        if (!inset) {
                            mainAct.extraMap.clear();
                        }
                        if (mainAct.bookmarkList != null && !mainAct.bookmarkList.isEmpty()) {
                            int nearestDist = -1;
                            int nearestMarker = 0;
                            boolean autoSelect = DispSettingAct.isPoiInfoAuto(mainAct);
                            boolean placeLines = DispSettingAct.isPlaceLineShown(mainAct, MapOverlay.showMeasure);
                            // Place lines run from each listed place to the center, clipped to the
                            // drawing area, in the place's own color.
                            if (!imageMode && placeLines && mainAct.getItemList() != null) {
                                for (BookmarkEntry place : (ArrayList<BookmarkEntry>) mainAct.getItemList()) {
                                    int placeLon = (int) (place.lon * 1E06);
                                    int placeLat = (int) (place.lat * 1E06);
                                    int px = (int) ((long) width * (placeLon + halfGridW - west) / spanX);
                                    int py = (int) ((long) (north - (placeLat + halfGridH)) * drawHeight / spanY);
                                    int color = place.intX;
                                    MapConfig.placeLinePaint.setColor(color);
                                    float[] line = GeoUtil.clipLineToRect(px, py, cx, cy, width, drawHeight);
                                    drawer.drawLine(line[0], line[1], line[2], line[3], MapConfig.placeLinePaint);
                                }
                            }
                            // A value of 1 draws clusters instead of single markers; the marker
                            // loop runs only for 0.
                            int hideMode;
                            if (inset) {
                                hideMode = mainAct.pendingIndex;
                            } else {
                                hideMode = mainAct.pendingCount;
                            }
                            if (hideMode == 1) {
                                CyberJpMapView.drawPoiClusters(mainAct, width, drawHeight, spanX, spanY, 4,
                                        overlayScale, inset);
                            }
                            // Marker state 2 hides a marker, 1 draws it, and any other value
                            // counts as not on screen.
                            byte[] states;
                            if (inset) {
                                states = mainAct.extraBytes;
                            } else {
                                states = mainAct.byteBuf;
                            }
                            if (MapConfig.labelCache == null && !inset && MapConfig.labelMode == 0) {
                                CyberJpMapView.drawPoiLayer(mainAct, width, drawHeight, west, north, spanX, spanY,
                                        4, halfGridW, halfGridH, 0, 0, 0, overlayScale);
                            }
                            int nearestX = 0;
                            int nearestY = 0;
                            boolean selectedDrawn = false;
                            // Every 20 markers the deadline is checked; when it has passed, an
                            // overlay refresh is requested and the method returns, and the finally
                            // block still runs.
                            for (int idx = 0; idx < mainAct.colorIndexes.length && hideMode == 0; idx++) {
                                if (idx % 20 == 19 && System.currentTimeMillis() > deadline) {
                                    if (mainAct.bookmarkList != null && !mainAct.bookmarkList.isEmpty()) {
                                        mainAct.refreshOverlay();
                                    }
                                    return;
                                }
                                int markerX = mainAct.colorIndexes[idx] + halfGridW;
                                int markerY = mainAct.colorIndexes2[idx] + halfGridH;
                                int radius = mainAct.altitudes[idx];
                                if (!inset && radius > 0) {
                                    mainAct.mapScale.drawMarker(drawer, markerX, markerY, radius, west, north,
                                            spanX, spanY, width, drawHeight);
                                }
                                // The selected marker is always processed, even outside the
                                // visible edges.
                                boolean selected = !inset && mainAct.selectedIndex2 == idx;
                                if (selected || hideMode == 0 && idx < states.length && states[idx] != 2
                                        && markerX > west && markerX < east && markerY > south && markerY < north) {
                                    int px = (int) ((long) width * (markerX - west) / spanX);
                                    int py = (int) ((long) drawHeight * (north - markerY) / spanY);
                                    boolean onScreen = states[idx] != 2 && px > 0 && px < width && py > 0
                                            && py < drawHeight;
                                    if (onScreen) {
                                        if (states[idx] == 1) {
                                            drawer.drawMarker(mainAct, px, py, selected, inset, idx);
                                            if (!inset) {
                                                // The scaled position is mapped through the saved
                                                // canvas matrix, so extraMap holds view coordinates
                                                // that include rotation.
                                                float[] fs = {px * overlayScale, py * overlayScale};
                                                MapOverlay.mapMatrix.mapPoints(fs);
                                                mainAct.extraMap.put(idx, new Integer[]{(int) fs[0], (int) fs[1]});
                                            }
                                        } else {
                                            onScreen = false;
                                        }
                                    }
                                    // The nearest marker is chosen among those drawn whose enabled
                                    // flag is not set.
                                    if (onScreen && !mainAct.enabledFlags[idx]) {
                                        int dist = Math.abs(px - cx) + Math.abs(py - cy);
                                        if (dist < nearestDist || nearestDist < 0) {
                                            nearestY = py;
                                            nearestX = px;
                                            nearestDist = dist;
                                            nearestMarker = idx;
                                        }
                                    }
                                    if (selected) {
                                        // In heading-up mode with a pending map launch, the map
                                        // turns so the selected marker's bearing plus 90 degrees
                                        // becomes the heading.
                                        if (DispSettingAct.isPoiHeadingUp(mainAct)) {
                                            Integer bearing = drawer.markerBearing((float) px, (float) py, (float) cx,
                                                    (float) cy);
                                            if (bearing != null && MainAct.hasPendingMapLaunch) {
                                                MapOverlay.snappedHeading = bearing.intValue() + 90;
                                            }
                                        }
                                        if (!MapOverlay.showMeasure && !MapOverlay.showCompass
                                                && MapOverlay.navState == null) {
                                            mainAct.selectMarker(idx);
                                        }
                                        selectedDrawn = true;
                                    }
                                }
                            }
                            // With no selected marker drawn, the nearest one is drawn highlighted
                            // and, with auto-select on and no tool active, selected.
                            if (!selectedDrawn && nearestDist >= 0) {
                                drawer.drawMarker(mainAct, nearestX, nearestY, true, inset, nearestMarker);
                                if (!MapOverlay.showMeasure && !MapOverlay.showCompass
                                        && MapOverlay.navState == null && autoSelect) {
                                    mainAct.selectMarker(nearestMarker);
                                }
                            }
                        }
                        if (mainAct.pointsY != null) {
                            mainAct.updateYrecInfo(drawer.drawUserPoints(mainAct.pointsY, inset, cx, cy, width,
                                    drawHeight, west, north, spanX, spanY, halfGridW, halfGridH));
                        }
                        if (MapOverlay.navState != null && !inset) {
                            MapOverlay.navState.drawOverlay(drawer, mainAct.mapScale, cx, cy, width, drawHeight, west,
                                    north, spanX, spanY, halfGridW, halfGridH);
                        }
                        if (!inset) {
                            mainAct.mapScale.drawGpsCircle(drawer, halfGridW, halfGridH, west, north, spanX, spanY,
                                    width, drawHeight);
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        // A place name is requested only with time left in the budget, once its
                        // scheduled time is reached, and not while measuring.
                        if (currentTimeMillis < deadline && currentTimeMillis >= CyberJpMapView.nextPlaceNameTime
                                && !MapOverlay.showMeasure) {
                            CyberJpMapView.requestPlaceName(mainAct, lonE6, latE6);
                        }
                    } else if (mainAct.layerStack != null) {
                        mainAct.showTrackPointDesc(-1);
                        mainAct.layerStack.setSelectedIndex(-1);
                    }
                } finally {
                    // In the finally block a set map location draws its target when visible;
                    // otherwise the main map gets a center cross unless GPS is cancelled or the
                    // current location was already drawn.
                    if (mainAct.mapLocationX != 0 && mainAct.mapLocationY != 0) {
                        int targetX = mainAct.mapLocationX + halfGridW;
                        int targetY = mainAct.mapLocationY + halfGridH;
                        if (targetX > west && targetX < east && targetY > south && targetY < north) {
                            int px = (int) ((long) width * (targetX - west) / spanX);
                            int py = (int) ((long) (north - targetY) * drawHeight / spanY);
                            drawer.drawTarget(mainAct, inset, px, py);
                        }
                    } else if (!mainAct.gpsController.cancelled && !inset && !positionDrawn) {
                        drawer.drawCenterCross(mainAct, cx, cy, true);
                    }
                    // Matches the save made for the rotated square.
                    if (rotation != 0.0F) {
                        CyberJpMapView.restoreCanvas(canvas);
                    }
                }
            } else {
                logDebug("NDopen SKIP");
                if (rotation != 0.0F) {
                    CyberJpMapView.restoreCanvas(canvas);
                }
            }
            return;
        }
    }

    /**
     * Any key stops a fling. Mapped key actions go to handleMenuAction, which returns false only
     * for id 1000, and arrow-style keys scroll the map.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (mainAct == null) {
            return true;
        }
        if (inertiaScrolling) {
            logDebug("Kansei scroll canceled");
            inertiaScrolling = false;
        }

        if (handleMenuAction(CyberJpMapView.toKeyAction(keyCode, event.getMetaState()), null)) {
            // Back during measuring starts the long-press handling; onKeyUp shows the measure menu
            // when backPressed is still set.
            if (keyCode == KeyEvent.KEYCODE_BACK && mainAct.geoMeasure != null) {
                MapOverlay.backPressed = true;
                CyberJpMapView.startBackLongPress(mainAct, handler, true);
            }
            return true;
        }
        final int[] movExtent = CyberJpMapView.keyToScroll(keyCode);
        if (movExtent != null) {
            moveBy(movExtent[0], movExtent[1]);
            YahooImageLoader.signalLoad(lonE6, latE6, mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent motionEvent) {
        if (mainAct == null) {
            return true;
        }
        if (inertiaScrolling) {
            logDebug("Kanse scroll canceled");
            inertiaScrolling = false;
        }
        final int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            logDebug("Trackball pushed");
            // A trackball press adds the center as a point to the measure or batch-load tool;
            // without one it acts like the center key.
            if (mainAct.geoMeasure != null || mainAct.tileSourceSettings != null) {
                logDebug("FIX measure point");
                if (mainAct.geoMeasure != null) {
                    mainAct.geoMeasure.onTap(getCenter());
                    moveBy(0, 0);
                } else {
                    mainAct.tileSourceSettings.addPoint(getCenter());
                    moveBy(0, 0);
                }
            } else {
                handleMenuAction(CyberJpMapView.toKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, 0), null);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            final int[] move = CyberJpMapView.trackballToScroll(motionEvent);
            moveBy(move[0], move[1]);
            YahooImageLoader.signalLoad(lonE6, latE6, mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    /**
     * Touches are ignored until a frame has finished (skipTapOnce set) and until gestures the
     * detector consumes are excluded. Returns true in every case, so the view keeps the whole
     * gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {

        if (mainAct == null || !MapOverlay.skipTapOnce) {
            return true;
        }
        if (gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        }
        final int action = motionEvent.getAction();

        final int x = (int) motionEvent.getX();
        final int y = (int) motionEvent.getY();
        CyberJpMapView.setUserControl(mainAct, true);

        if (action == MotionEvent.ACTION_DOWN) {

            this.lastTouchX = x;
            this.lastTouchY = y;
            this.touching = true;
            // A new touch clears the fling history.
            recentDx[0] = recentDx[1] = 0;
            recentDy[0] = recentDy[1] = 0;

            if (inertiaScrolling) {
                logDebug("Kansei scroll canceled");
                inertiaScrolling = false;
            }

            // Order of hit tests: inset switch, compass, zoom label, then map; the first match
            // wins.
            if (ui.MapState.hitCompassButton(x, y)) {
                logDebug("ACTION_DOWN show child switch");
                this.touchedSwitches[0] = true;

                // Toggling the inset on starts its fade-in from alpha 1.
                mainAct.childScreenEnabled = !mainAct.childScreenEnabled;
                if (mainAct.childScreenEnabled) {
                    fadeInInset(1);
                }
            } else if (ui.MapState.hitCompass(x, y)) {
                logDebug("ACTION_DOWN CompassView");
                this.touchedSwitches[1] = true;
                mainAct.compassControl.rotatedFlag = true;
            } else if (ui.MapState.hitLabel(x, y) && DispSettingAct.isZoomModeButtonOn(mainAct)) {
                toggleFreeZoom();
                moveBy(0, 0);
            } else if (mainAct.geoMeasure == null && (mainAct.tileSourceSettings == null || !loaderActive)
                    && mainAct.auxController == null && MapOverlay.navState == null
                    && mainAct.printUtil == null) {
                downX = x;
                downY = y;
                // The tap time is set one second ahead of now.
                ui.MapState.lastTapTime = System.currentTimeMillis() + 1000L;
                // grab the inset map when touching its area
                if (mainAct.childScreenEnabled
                        && !MapOverlay.showCompass
                        && y < insetHeight * 0.95F) {
                    MapOverlay.showCompass = true;
                    mainAct.refreshOverlay();
                    moveBy(0, 0);
                }
            } else {
                // With a tool active, only a touch near the center crosshair counts: within
                // tapRadius sideways and from barWidth above to barGap below.
                int y1;
                if (mainAct.childScreenEnabled) {
                    y1 = (viewHeight - insetHeight) / 2 + insetHeight;
                } else {
                    y1 = this.halfHeight;
                }

                if (x > halfWidth - MapOverlay.tapRadius
                        && x < halfWidth + MapOverlay.tapRadius
                        && y > y1 - MapOverlay.barWidth
                        && y < y1 + MapOverlay.barGap) {
                    logDebug("FIX measure point");
                    if (mainAct.geoMeasure != null) {
                        mainAct.geoMeasure.onTap(getCenter());
                        moveBy(0, 0);
                    } else if (MapOverlay.navState != null) {
                        MapOverlay.navState.addFixPoint(getCenter());
                    } else if (mainAct.printUtil != null) {
                        mainAct.printUtil.setPosition(getCenter());
                        moveBy(0, 0);
                    } else if (mainAct.auxController != null) {
                        // The aux controller takes one picked position and is then cleared.
                        mainAct.auxController.onPositionPicked(getCenter());
                        mainAct.auxController = null;
                    } else {
                        mainAct.tileSourceSettings.addPoint(getCenter());
                        moveBy(0, 0);
                    }
                }
            }

        } else if (action == MotionEvent.ACTION_UP) {
            logDebug("ACTION_UP");

            this.touching = false;

            pinchTracker.setAnchor(null);

            // A finished pinch applies its zoom; a finished rotation applies the heading.
            if (pinchTracker.isPinching()) {
                pinchTracker.finish();
                mainAct.setPinchZoomDesc((String) null);
                zoomByPinch(pinchTracker.getScale());
            } else if (pinchTracker.isRotating()) {
                ui.MapState.rotateBy(pinchTracker.getRotation());
                pinchTracker.finish();
                mainAct.setPinchZoomDesc((String) null);
                ui.MapState.applyRotation(true);
                moveBy(0, 0);
            } else if (MapConfig.resizingChild) {
                MapConfig.resizingChild = false;
                // The inset height is saved as setting 103 when resizing ends.
                DispSettingAct.putStringSetting(103, mainAct, String.valueOf(insetHeight));
                moveBy(0, 0);
            } else {
                if (MapOverlay.navState != null) {
                    MapOverlay.navState.finishShape(this);
                }
                if (pinchTracker.hasPendingScroll()) {
                    pinchTracker.flushScroll();
                } else {
                    int ret = 0;

                    // Releasing the inset switch only redraws to clear its pressed look.
                    if (this.touchedSwitches[0]) {
                        this.touchedSwitches[0] = false;
                        moveBy(0, 0);
                    }
                    if (this.touchedSwitches[1]) {
                        this.touchedSwitches[1] = false;
                        mainAct.compassControl.rotatedFlag = false;
                        AppUtil.checkVbdi4App((Context) mainAct);

                        // Releasing the compass clears a pending map launch, switches renderers,
                        // or posts a MapViewTask2 with code 2, depending on the MainAct flags.
                        if (MainAct.hasPendingMapLaunch) {
                            MainAct.hasPendingMapLaunch = false;
                            MapOverlay.snappedHeading = 0;
                            moveBy(0, 0);
                        } else if (MainAct.compassInitialized) {
                            mainAct.switchRenderer(false, this);
                            if (mainAct.selectedIndex2 >= 0) {
                                MainAct.hasPendingMapLaunch = true;
                                moveBy(0, 0);
                            }
                        } else if (MainAct.hasPendingTrackLaunch) {
                            mainAct.switchRenderer(true, this);
                        } else {
                            handler.post(new MapViewTask2(this, 2));
                        }
                    }
                    // A release within tapSlop of the down point is a tap. At the center crosshair
                    // it runs the configured center-tap command; if that command is not handled,
                    // the tap goes to onMapTap.
                    if (Math.abs(x - downX) < MapOverlay.tapSlop
                            && Math.abs(y - downY) < MapOverlay.tapSlop) {

                        if (lastTouchX > halfWidth - MapOverlay.tapSlop && lastTouchX < halfWidth + MapOverlay.tapSlop) {

                            int y1;
                            if (mainAct.childScreenEnabled) {
                                y1 = (viewHeight - MapConfig.childMapHeight) / 2 + MapConfig.childMapHeight;
                            } else {
                                y1 = this.halfHeight;
                            }

                            if (lastTouchY > y1 - MapOverlay.tapSlop && lastTouchY < y1 + MapOverlay.tapSlop) {
                                ret = handleMenuAction(Integer
                                        .parseInt(SettingsStore.getCtapCommand(mainAct)), null) ? 1
                                        : 0;

                                if (ret > 0) {
                                    AppUtil.checkVbdi4App((Context) mainAct);
                                }
                            }
                        }

                        if (ret == 0) {
                            ui.MapState.onMapTap(this.mainAct, this.lastTouchX, this.lastTouchY);
                        }
                    }
                    if (MapOverlay.smoothRotation) {

                        // The fling speed on each axis is the larger of the last two deltas in the
                        // direction of the newest. For example, {8, 5} gives 8 and {-2, -6} gives
                        // -6.
                        int kx, ky;
                        if (recentDx[0] > 0) {
                            kx = Math.max(recentDx[0], recentDx[1]);
                        } else {
                            kx = Math.min(recentDx[0], recentDx[1]);
                        }
                        if (recentDy[0] > 0) {
                            ky = Math.max(recentDy[0], recentDy[1]);
                        } else {
                            ky = Math.min(recentDy[0], recentDy[1]);
                        }

                        // A fling starts only when one axis moved more than 3 px; the speeds come
                        // from CyberJpMapView.inertiaSpeed.
                        if (kx < -3 || kx > 3 || ky < -3 || ky > 3) {
                            int ax = CyberJpMapView.inertiaSpeed(mainAct, kx);
                            int ay = CyberJpMapView.inertiaSpeed(mainAct, ky);

                            logDebug("start kansei:" + ax + "," + ay);
                            inertiaScrolling = true;

                            continueScroll(ax, ay);
                        }
                    }
                }
            }
        } else if (this.touching && action == MotionEvent.ACTION_MOVE) {

            // Moves are applied while scaling or when the pinch tracker has no pending scroll.
            if (pinchTracker.isScaling() || !pinchTracker.hasPendingScroll()) {
                int ddx, ddy;
                // With two fingers, the map follows the change of their centroid, and the centroid
                // becomes the new last touch point.
                if (pinchTracker.isMultiTouch()) {
                    final Pair oPinchCenter = pinchTracker.getCentroid(motionEvent);
                    ddx = pinchTracker.getLastX() - ((Integer) oPinchCenter.first).intValue();
                    ddy = pinchTracker.getLastY() - ((Integer) oPinchCenter.second).intValue();
                    pinchTracker.setCentroid(oPinchCenter);
                    this.lastTouchX = (Integer) oPinchCenter.first;
                    this.lastTouchY = (Integer) oPinchCenter.second;

                    pinchTracker.update(motionEvent);
                    if (ui.MapState.pinRotate) {
                        pinchTracker.updateRotation(motionEvent);
                        final int rotationDelta = pinchTracker.getRotation();
                        // Pinch rotations of 10 degrees or less are ignored.
                        if (Math.abs(rotationDelta) > 10) {
                            MapOverlay.snappedHeading = rotationDelta + MapOverlay.heading;
                            logDebug("rotationDegree=" + MapOverlay.snappedHeading);
                        }
                    }
                } else {
                    ddx = this.lastTouchX - x;
                    ddy = this.lastTouchY - y;
                    this.lastTouchX = x;
                    this.lastTouchY = y;
                    if (pinchTracker.handleRotateGesture(motionEvent)) {
                        ui.MapState.rotateBy(pinchTracker.getRotation());
                        moveBy(0, 0);
                        return true;
                    }
                    // While resizing, a drag changes the inset height instead of scrolling,
                    // clamped to 80..viewHeight-1.
                    if (mainAct.childScreenEnabled && MapConfig.resizingChild) {
                        insetHeight -= ddy;
                        insetHeight = Math.max(80, Math.min(viewHeight - 1, insetHeight));
                        moveBy(0, 0);
                        return true;
                    }
                }

                boolean zoomScale = false;

                // A drag on the inset scrolls at the inset's scale. One inset pixel covers 2^(zoom
                // - insetZoom) main pixels; for example, zoom 16 and inset 12 multiply the drag by
                // 16.
                if (MapOverlay.showCompass && ui.MapState.useChildScroll && y < insetHeight * 0.95F) {
                    zoomScale = true;
                    int fix;

                    if (zoomLevel >= insetZoomThreshold) {
                        fix = YahooMapView.insetZoomNear;
                    } else {
                        fix = insetZoomFar;
                    }

                    if (fix != zoomLevel) {
                        // scroll amount in the inset map's scale
                        double pow = Math.pow(2.0, zoomLevel - fix);
                        ddx *= pow;
                        ddy *= pow;

                        // A set heading rotates the scaled inset drag the same way onDraw rotates
                        // scrolls.
                        if (MapOverlay.snappedHeading != 0) {
                            final double angle = Math.atan2(ddy, ddx);
                            final double dist = Math.sqrt(ddy * ddy + ddx * ddx);
                            final double angl2 = angle - Math.toRadians(MapOverlay.snappedHeading);
                            ddx = (int) (Math.cos(angl2) * dist);
                            ddy = (int) (Math.sin(angl2) * dist);
                        }

                    } else {
                        zoomScale = false;
                    }
                }

                // While a navigation shape accepts the touch as a vertex, the map does not scroll.
                if (MapOverlay.navState != null && MapOverlay.navState.addVertex(x, y, MapOverlay.mapMatrix)) {

                    moveBy(0, 0);

                } else {
                    moveBy(ddx, ddy);
                    // Inset drags are not recorded, so they never start a fling.
                    if (MapOverlay.smoothRotation && !zoomScale) {
                        recentDx[1] = recentDx[0];
                        recentDx[0] = ddx;
                        recentDy[1] = recentDy[0];
                        recentDy[0] = ddy;
                    }

                    // Loading follows the new center with the visible map height.
                    YahooImageLoader.signalLoad(lonE6, latE6,
                            mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);
                }
            }

        } else if (pinchTracker.isPointerDown(action)) {
            logDebug("ACTION_POINTER_DOWN");

            // In free zoom the pinch is limited so the resulting ratio stays in 0.75..4. For
            // example, ratio 2 allows pinch scales 0.375 to 2.
            if (pinchTracker.getPointerCount(motionEvent) >= 2 && pinchTracker.startPinch(motionEvent)) {
                logDebug("pinch start");
                if (MapOverlay.rotationFromGps) {
                    pinchTracker.setScaleLimits(0.75F / MapOverlay.mapZoomRatio, 4.0F / MapOverlay.mapZoomRatio);
                }
            }

        } else if (pinchTracker.isPointerUp(action)) {
            logDebug("ACTION_POINTER_UP");
            logDebug("pinch finish");
            pinchTracker.finish();

            // After a finger lifts, the tracker's last point becomes the drag origin, so the
            // remaining finger continues without a jump.
            lastTouchX = pinchTracker.getLastX();
            lastTouchY = pinchTracker.getLastY();
            mainAct.setPinchZoomDesc((String) null);
            zoomByPinch(pinchTracker.getScale());

            if (ui.MapState.applyRotation(true)) {
                moveBy(0, 0);
            }
        }
        return true;
    }

    private int[] cyberLevels() {
        return (mapMode == 1 ? HIRES_CYBER_LEVELS : CYBER_LEVELS);
    }

    /**
     * Starts the view again and, if it was already laid out, reruns updateSize to recreate the
     * loader.
     */
    @Override
    public final void dismiss() {
        startView();
        if (viewWidth > 0) {
            updateSize();
        }
    }

    @Override
    public final void refresh() {
        // Releases the loader and the activity, like a detach.
        stopView();
    }

    /**
     * Changes level and refreshes the zoom controls; drawMapContent calls changeLevel directly
     * instead, because it is already drawing.
     */
    public final void selectLevel(final int levelIndex) {
        changeLevel(levelIndex, true);
        if (mainAct != null) {
            mainAct.updateZoomControls();
        }
    }

    /**
     * Needs both the loader and the activity. A level that falls to the cyber map is handed over
     * through SwitchToCyberJpTask; otherwise the scale, overlays and loading are updated here.
     * redraw is false when called during a draw.
     */
    private void changeLevel(int newLevelIndex, boolean redraw) {
        if (tileCache != null && mainAct != null) {
            mainAct.setStatusText("zoom: " + getZoomLevels()[newLevelIndex]);
            this.levelIndex = newLevelIndex;
            zoomLevel = getZoomLevels()[this.levelIndex];
            tileCache.setZoomLevel(zoomLevel);
            logDebug("new level=" + this.levelIndex + "," + zoomLevel);
            // Each discrete level change resets fractional zoom to 1.
            if (MapOverlay.useFractionalZoom) {
                MapOverlay.mapZoomRatio = 1.0F;
            }
            if (mapMode == 0 && Storage.isCjcdrEnabled(mainAct)
                    && cyberLevels()[this.levelIndex] < CyberJpMapView.cyberLevelLimit) {
                handler.post(new SwitchToCyberJpTask(this));
            } else {
                mainAct.mapScale.updateFromGeoAerial(lonE6, latE6, halfWidth, zoomLevel, viewWidth);
                CyberJpMapView.onMapMoved((Activity) mainAct);
                CyberJpMapView.setUserControl(mainAct, false);
                lastMoveTime = 0L;
                mainAct.refreshOverlay();
                if (redraw) {
                    moveBy(0, 0);
                }
                YahooImageLoader.signalLoad(lonE6, latE6, mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);
            }
        }
    }

    public final void setCenterAndZoom(final double lat, final double lng, final int iLevel) {
        setCenter(lat * 1E06, 1E06 * lng);
        // With a filtered list the index is taken through nextZoomIndex from iLevel + 1; otherwise
        // iLevel is used as it is.
        levelIndex = levelIndexes != null ? CyberJpMapView.nextZoomIndex(levelIndexes, iLevel + 1)
                : iLevel;
        zoomLevel = getZoomLevels()[levelIndex];
        if (tileCache != null) {
            tileCache.setZoomLevel(zoomLevel);
        }
        CyberJpMapView.onMapMoved((Activity) mainAct);
    }

    private void setCenter(final double lon, final double lat) {
        centerLon = lon;
        centerLat = lat;
        lonE6 = (int) lon;
        latE6 = (int) lat;
    }

    /**
     * One animation step: sets the center to the start point and, while steps remain and the
     * target is more than 3 micro-degrees away on either axis, posts the next step as a
     * MapRenderTask after 20 ms. The final step jumps to the target (lat, lng in micro-degrees)
     * and loads tiles.
     */
    public final void animateCenter(int startLon, final int startLat, final int deltaLon,
                                final int deltaLat, final int steps, double lat, double lng, float[] curve) {

        if (mainAct != null) {
            setCenter((double) startLon, (double) startLat);

            if (steps > 1
                    && (Math.abs(lonE6 - lat) > 3.0 || Math.abs(latE6 - lng) > 3.0)) {
                moveBy(0, 0);
                handler.postDelayed(new MapRenderTask(this, startLon, deltaLon, curve, steps,
                        startLat, deltaLat, lat, lng, 3), 20L);
            } else {
                setCenter(lat, lng);
                YahooImageLoader.signalLoad(lonE6, latE6,
                        mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);

                // Clearing showLabels lets onDraw re-arm touch handling after the animation.
                ui.MapState.showLabels = false;
                moveBy(0, 0);
            }
        }
    }

    static void continueAnimatedScroll(YahooMapView view, int startLon, int startLat, int deltaLon, int deltaLat,
                                       int steps, double lat, double lng, float[] curve) {
        view.animateCenter(startLon, startLat, deltaLon, deltaLat, steps, lat, lng, curve);
    }

    @Override
    public final void drawOn(final Canvas canvas) {
        requestRedraw(0, 0, false, canvas);
    }

    /**
     * Synchronized so the four pending fields are written together. With a canvas the map is drawn
     * into it at once in image mode; otherwise the view is invalidated and onDraw reads the
     * fields.
     */
    private synchronized void requestRedraw(final int dx, final int dy, final boolean reload, final Canvas canvas) {
        pendingDx = dx;
        pendingDy = dy;
        pendingReload = reload;
        pendingImageMode = (canvas != null);

        if (canvas != null) {
            draw(canvas);
        } else {
            invalidate();
        }
    }

    /**
     * Turns a pixel offset at a level into a micro-degree offset, negating y because screen y
     * grows southward. For example, at 3000 px per degree, gridx 300 gives 100000 (0.1 degrees).
     */
    public static int[] convertPosition(final int levelIndex, final int lat,
                                       final int gridx, final int gridy) {

        final double zw = YahooImageLoader.widthDegrees[levelIndex];
        final double zh = YahooImageLoader.heightDegrees[levelIndex];
        final int mapH = (int) (GeoUtil.lonPixelScale((double) lat) / zh);

        return new int[]{1000000 * gridx / (int) (300.0 / zw), -gridy * 1000000 / mapH};
    }

    @Override
    public final void moveTo(final double lat, final double lng,
                             final boolean b) {
        if (mainAct != null) {
            final double zw = YahooImageLoader.widthDegrees[zoomLevel];
            final double zh = YahooImageLoader.heightDegrees[zoomLevel];
            final int mapH = (int) (GeoUtil.lonPixelScale((double) latE6) / zh);

            final int ddx = (int) (1E06 * lat) - lonE6;
            final int ddy = (int) (1E06 * lng) - latE6;

            // Pixel distance to the target; the animation is used only when it is under touchRange
            // on both axes.
            final int pdx = (int) (300.0 / zw) * ddx / 1000000;
            final int pdy = mapH * -ddy / 1000000;

            logDebug("pdx,pdy=" + pdx + "," + pdy);

            CyberJpMapView.onMapMoved((Activity) mainAct);

            if (b && Math.abs(pdx) < MapOverlay.touchRange
                    && Math.abs(pdy) < MapOverlay.touchRange) {
                float[] ques;
                // Tracking uses its own easing curve, and the curve length sets the number of
                // steps.
                if (mainAct.activeTrackPoint == null) {
                    ques = CyberJpMapView.moveCurve;
                } else {
                    ques = CyberJpMapView.moveCurveTracking;
                }

                ui.MapState.showLabels = true;
                MapOverlay.skipTapOnce = false;

                animateCenter(lonE6, latE6, ddx, ddy, ques.length, 1E06 * lat, 1E06 * lng, ques);
            } else {
                setMapMode(0);
                setCenter(1E06 * lat, 1E06 * lng);
                YahooImageLoader.signalLoad(lonE6, latE6,
                        mainAct.childScreenEnabled ? viewHeight - insetHeight : viewHeight);
                moveBy(0, 0);
            }
        }
    }

    public final void showScaleDialog(final Activity activity) {
        // Lists every level of the current mode and preselects the current index from
        // getSelectedIds.
        final String[] array = new String[getMaxLevelIndex() + 1];
        for (int i = 0; i <= getMaxLevelIndex(); i++) {
            array[i] = formatLevel(i);
        }
        int currentScale = getSelectedIds()[3];
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_map)
                .setTitle(activity.getString(R.string.menu_scale))
                .setSingleChoiceItems(array, currentScale,
                        new OptionClickListener2(currentScale, 9, this))
                .show();
    }

    /**
     * Runs a menu or key action and returns whether it was handled. Ids 10 and 11 zoom, 12 toggles
     * the inset, 90 undoes or closes the active tool, 1000 returns false, and any other id goes to
     * the activity.
     */
    public final boolean handleMenuAction(int id, MotionEvent ev) {
        if (mainAct == null) {
            return true;
        }

        boolean ret = true;

        if (id == 10) {
            // With a touch event, the map first shifts so the touched point moves toward the
            // center.
            if (ev != null) {
                int y = mainAct.childScreenEnabled ? (viewHeight - insetHeight) / 2 + insetHeight : halfHeight;
                moveBy((int) ev.getX() - halfWidth, (int) ev.getY() - y);
            }

            if (mapMode == 0) {
                zoomIn();
            } else if (mapMode == 1) {
                zoomIn();
            }
        } else if (id == 11) {
            if (mapMode == 0) {
                zoomOut();
            } else if (mapMode == 1) {
                zoomOut();
            }
        } else if (id == 12) {
            mainAct.childScreenEnabled = !mainAct.childScreenEnabled;
            if (mainAct.childScreenEnabled) {
                fadeInInset(1);
            }

        } else if (id == 90) {
            // Back undoes the last measure point, ends the tool when rollbackLastPoint returns
            // true, and reopens the measure menu.
            if (mainAct.geoMeasure != null) {
                if (mainAct.geoMeasure.rollbackLastPoint()) {
                    mainAct.geoMeasure = null;
                    logDebug("geoMeasure = null");
                }

                CommonGraphics.showMeasureMenu(mainAct, lonE6, latE6);
                moveBy(0, 0);
            } else if (MapOverlay.navState != null) {
                MapOverlay.navState.handleBack(this);
            } else if (mainAct.tileSourceSettings != null) {
                if (mainAct.tileSourceSettings.undoLastPoint()) {
                    mainAct.tileSourceSettings = null;
                    logDebug("bLoader = null");
                }
                moveBy(0, 0);

            } else if (mainAct.auxController != null) {
                mainAct.auxController.reset();
                mainAct.auxController = null;
                moveBy(0, 0);
            } else {
                // With no tool to undo, back becomes activity command 29.
                mainAct.handleMenuCommand(29);
            }
        } else if (id != 1000) {
            mainAct.handleMenuCommand(id);
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean onKeyUp(int actionCode, KeyEvent ev) {
        if (mainAct != null) {
            // Only back releases during measuring that follow a long-press start are consumed; all
            // other key-ups return false.
            if (actionCode == KeyEvent.KEYCODE_BACK && mainAct.geoMeasure != null
                    && MapOverlay.backPressed) {
                MapOverlay.backPressed = false;
                CommonGraphics.showMeasureMenu(mainAct, lonE6, latE6);
                return true;
            }
        }

        return false;
    }

    /**
     * Free zoom steps the ratio; a filtered level list moves to the next allowed index; otherwise
     * the index decreases by one, toward zoom 20.
     */
    public final void zoomIn() {
        logDebug("zoomIn");

        if (mainAct != null) {
            if (MapOverlay.rotationFromGps) {
                stepFractionalZoom(1);
            } else if (levelIndexes != null && mapMode == 0) {
                selectLevel(CyberJpMapView.nextZoomIndex(levelIndexes, levelIndex));
            } else {
                shiftLevel(-1);
            }
        }
    }

    /**
     * The mirror of zoomIn: the ratio steps down, or the previous allowed index, or the index
     * increases by one.
     */
    public final void zoomOut() {
        logDebug("zoomOut");

        if (mainAct != null) {
            if (MapOverlay.rotationFromGps) {
                stepFractionalZoom(-1);
            } else if (levelIndexes != null && mapMode == 0) {
                selectLevel(CyberJpMapView.prevZoomIndex(levelIndexes, levelIndex));
            } else {
                shiftLevel(1);
            }
        }
    }

    public final int getMapMode() {
        return mapMode;
    }

    /**
     * Schedules a redraw that scrolls by the given pixels; moveBy(0, 0) is used throughout as a
     * plain redraw.
     */
    public final void moveBy(int movedX, int movedY) {
        requestRedraw(movedX, movedY, false, null);
    }

    /**
     * Makes the next main-map draw re-request every visible tile.
     */
    public final void reloadTiles() {
        requestRedraw(0, 0, true, null);
    }

    @Override
    public final void clear() {
        moveBy(0, 0);
    }

    /**
     * Turns free zoom (rotationFromGps) on or off, always resetting the ratio to 1. Turning it off
     * also resets the pinch tracker and the scale bar.
     */
    public final void toggleFreeZoom() {
        AppUtil.checkVbdi4App((Context) mainAct);

        MapOverlay.rotationFromGps = !MapOverlay.rotationFromGps;
        MapOverlay.mapZoomRatio = 1.0F;
        if (MapOverlay.rotationFromGps) {
            CyberJpMapView.refreshZoomLayout(mainAct);
        } else {
            pinchTracker.reset();

            mainAct.mapScale.updateFromZoomIndex(lonE6, latE6, halfWidth, zoomLevel, viewWidth, MapOverlay.fontScale);
        }
        mainAct.updateZoomControls();
    }

    @Override
    public final double[] getCenter() {
        // Center in degrees as longitude and latitude, with a fixed third element.
        double[] dbl = new double[]{centerLon / 1E06, centerLat / 1E06, 18000.0};
        logDebug("getCenter:" + dbl[0] + "," + dbl[1] + "," + dbl[2]);
        return dbl;
    }

    public final int[] getZoomLevels() {
        return (mapMode == 1 ? HIRES_ZOOM_LEVELS : zoomLevels);
    }

    public final int getMaxLevelIndex() {
        return (mapMode == 1 ? MAX_HIRES_LEVEL_INDEX : MAX_LEVEL_INDEX);
    }

    // [cyber level, level index in normal mode, zoom level of that index, current level index]
    @Override
    public final int[] getSelectedIds() {
        int[] ret;
        if (levelIndex == zoomStatusLevel && mapMode == zoomStatusMode) {
            ret = zoomStatus;
        } else {
            zoomStatus[0] = cyberLevels()[levelIndex];
            if (mapMode == 1) {
                zoomStatus[1] = levelIndex <= 1 ? 0 : levelIndex - 1;
            } else {
                zoomStatus[1] = levelIndex;
            }
            zoomStatus[2] = zoomLevels[zoomStatus[1]];
            zoomStatus[3] = levelIndex;
            zoomStatusMode = mapMode;
            zoomStatusLevel = levelIndex;
            if (MainAct.debugMode) {
                logDebug("getZoomStatus:" + zoomStatus[0] + "," + zoomStatus[1] + "," + zoomStatus[2] + "," + zoomStatus[3]);
            }

            ret = zoomStatus;
        }

        return ret;
    }

    @Override
    public final int getOrder() {
        // Reports the view width through the interface's getOrder.
        return getWidth();
    }

    @Override
    public final int getLayer() {
        // Reports the view height through the interface's getLayer.
        return getHeight();
    }

    /** A visible map draws through a hardware layer, a hidden one in software. */
    @Override
    public final void setVisible(final boolean visible) {
        setLayerType(visible ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
