/*
 * A map View that draws square tiles from its own loader thread around a centre kept in
 * microdegrees, and turns the canvas for compass or pinch rotation. It then paints the shared
 * overlays (tracks, bookmarks, measuring, scale) through the static drawOverlays, which other map
 * views call too. Touch, key and trackball input change the centre and the zoom index. Every move
 * goes through onMapMoved, which stamps MapOverlay's times and refreshes the activity. Missing or
 * stale tiles are queued in the loader's maps with refreshRunnable, and the loader is woken at
 * most once per draw. The static helpers also render a map image for the watch and thin out
 * bookmark marks and labels.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.ui.AltitudeHelper;
import app.ui.AppUtil;
import app.ui.AsyncLoadTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.BatchLoader;
import app.ui.BookmarkEditor;
import app.ui.CommonGraphics;
import app.ui.GeoJsonFigureEditor;
import app.ui.GeoMeasure;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.ImageLoader2;
import app.ui.MapDoubleTapListener;
import app.ui.MapGestureListener;
import app.ui.MapOverlay;
import app.ui.MapRenderTask;
import app.ui.MapViewCallback;
import app.ui.MapViewTask4;
import app.ui.Pair;
import app.ui.Overlay;
import app.ui.ScaleBar;
import app.ui.SettingsStore;
import app.ui.TileImageLoader;
import app.ui.TrackChart;
import app.ui.TrackStore;
import app.ui.Waypoint;
import com.selrovio.chizroid.smart.ImageProvider;
import smartwatch.RenderInfo;

/**
 * The default map (map type 0): GSI topographic tiles from cyberjapandata.gsi.go.jp, fetched and
 * cached by ImageLoader2. The centre is kept in microdegrees (centerX longitude, centerY latitude)
 * and the zoom as an index into zoomLevels, index 0 being the most detailed level.
 */
public class CyberJpMapView extends View implements MapViewCallback, Overlay {
    private static final String TAG = "**chiz CyberJpMapView";

    /** Tile levels offered by the view, most detailed first; levels above 18 scale up level 18. */
    public static final int[] zoomLevels = {19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * levelTable, zoomTable, mapTypeIds and scaleValues are the same array object as zoomLevels,
     * not copies, so a write through any of them shows in all five.
     */
    public static final int[] levelTable = zoomLevels;
    public static final int[] zoomTable = zoomLevels;
    public static final int[] mapTypeIds = zoomLevels;
    public static final int[] scaleValues = zoomLevels;
    /** Maps a clip-setting position to an index of zoomLevels. */
    public static final int[] zoomIndexMap = new int[zoomLevels.length];
    /** Share of the way covered after each of the 10 steps of an animated scroll (ease-out). */
    public static final float[] scrollInterpolator = {0.19F, 0.35F, 0.5F, 0.62F, 0.73F, 0.82F, 0.89F, 0.94F, 0.98F, 1.0F};
    /**
     * These three names alias zoomIndexMap, which the block below fills with the identity, so
     * position i maps to zoom index i.
     */
    public static final int[] levelIndexTable = zoomIndexMap;
    public static final int[] zoomOffsets = zoomIndexMap;
    public static final int[] childZoomIndexes = zoomIndexMap;
    static {
        for (int i = 0; i < zoomIndexMap.length; i++) {
            zoomIndexMap[i] = i;
        }
    }
    public static final int maxTileLevel = 18;
    /** The tile level drawn at each zoom index: levels above 18 scale up level 18. */
    public static final int[] tileZoomLevels = new int[zoomLevels.length];
    static {
        for (int i = 0; i < zoomLevels.length; i++) {
            // For example, index 0 (level 19) draws level 18 tiles; every other index draws its
            // own level.
            tileZoomLevels[i] = Math.min(zoomLevels[i], maxTileLevel);
        }
    }
    /** How much each zoom index scales up its tile level's images (1 up to level 18). */
    public static final float[] zoomScales = new float[zoomLevels.length];
    static {
        for (int i = 0; i < zoomLevels.length; i++) {
            // Only index 0 gets 2 (1 << (19 - 18)); all others get 1 << 0 = 1.
            zoomScales[i] = 1 << (zoomLevels[i] - tileZoomLevels[i]);
        }
    }
    /** The largest zoom index, the least detailed level. */
    public static final int maxZoomLevel = zoomLevels.length - 1;
    /**
     * With 20 levels, both maxZoomLevel and maxScaleIndex are 19, the index of level 0.
     */
    public static final int maxScaleIndex = zoomLevels.length - 1;
    public static int highZoomLevel;
    public static int lowZoomLevel;
    public static int overZoomImageLevel;
    public static int normalImageLevel;
    /** Levels the loader keeps besides its current one. */
    public static int lowerZoom = -1;
    /**
     * -1 matches no real tile level, so until these are set trimCache keeps only the current level
     * and the overlay level. drawReliefTiles writes overlayZoom on each draw while relief is on.
     */
    public static int upperZoom = -1;
    public static int overlayZoom = -1;
    /**
     * Stamped by onMapMoved on every move.
     */
    public static long lastScrollTime;

    public MainAct mainAct;
    public Activity activity;
    public ImageLoader2 tileLoader;
    public TileImageLoader zoomIndicator;
    public Integer zoomOffset;
    public Integer zoomOffsetOverride;
    public int[] zoomSteps;
    public int zoomIndex;
    public int zoomLevel;
    public int thresholdZoom;
    public int overZoomThreshold = 19;
    public int lastZoom = -1;
    public boolean useCuhs;
    public int reliefLevel;
    /** Centre in microdegrees: centerX longitude, centerY latitude. */
    public double centerX;
    public double centerY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Created while the view is constructed, so it posts to the looper of the thread that builds
     * the view, the UI thread for an inflated view. The animation, fade and size tasks all run
     * there.
     */
    public final Handler handler = new Handler();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint emptyPaint = new Paint();
    public final Rect tileRect = new Rect();
    /**
     * Scratch array for onDraw's centre pixel, reused each draw. onDraw reads it again at the end
     * to find the centre tile's date.
     */
    public final int[] pixel = new int[2];
    /**
     * getZoomState returns this array itself, so a later call overwrites the values an earlier
     * caller holds.
     */
    public final int[] stateBuf = new int[2];
    /**
     * Stored as the value of each requested tile in the loader's pending maps; running it only
     * invalidates the view.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Last finger position of a one-finger drag. Each move scrolls by the difference to it and
     * then replaces it.
     */
    public float touchX;
    public float touchY;
    public boolean dragging;
    /** The activity and the tile loader, as the gesture listeners and posted tasks read them. */
    public MainAct mainActivity;
    public ImageLoader2 imageLoader;
    /** Where the finger went down, or the centre of a pinch: the long-press checks read it. */
    public int touchDownX;
    public int touchDownY;
    public final GestureHandler gestureTracker;
    public final GestureDetector gestureDetector;
    /** The loader's memory cache, where TileDrawThread leaves the tiles it composes. */
    public Map tileCache;
    public boolean isDrawingTile;
    public long redrawRequestTime;
    public long lastRefreshTime;
    public long lastDrawTime;
    public long lastStableTime;
    /**
     * Time of the last post of screenStableTask; onDraw posts again only when more than 100 ms
     * have passed since then.
     */
    public long lastStablePost;
    /**
     * One-shot: onDraw reads it and sets it back to false before queuing tiles.
     */
    public boolean recacheRequested;
    /**
     * Keeps the cache-date label updates in onDraw at least 2.5 s apart.
     */
    public long lastStatusTime;
    /** The screen-stable check, posted 1.5 s after a draw. */
    public final MapViewTask4 screenStableTask = new MapViewTask4(this, 1);
    /** Downloaded tiles fade in once each; fadeKey is the one fading now, drawn with fadeAlpha. */
    public String fadeKey;
    /**
     * 255 means no fade is running; startFadeIn steps the value while it is below 255.
     */
    public int fadeAlpha = 255;
    public final HashMap<String, Integer> fadedInKeys = new HashMap<String, Integer>() {
        @Override
        public Integer put(String key, Integer value) {
            // Every put, whoever makes it, makes that key the fading tile before storing it.
            fadeKey = key;
            return super.put(key, value);
        }
    };
    public final Paint fadePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** Draws the relief layer with the alpha of the relief level. */
    public final Paint reliefPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CyberJpMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or this cast throws. For any activity other than
        // MainAct the MainAct fields stay null, and the code below checks mainAct before using it.
        activity = (Activity) context;
        if (context instanceof MainAct) {
            mainAct = (MainAct) context;
            mainActivity = mainAct;
        }
        // Both are read once here. drawReliefTiles reads this useCuhs field on every draw, but it
        // takes the relief level from the settings again each time.
        useCuhs = SettingsStore.isCuhs(context);
        reliefLevel = SettingsStore.getReliefF(context);
        emptyPaint.setColor(Color.rgb(0xe8, 0xe8, 0xe0));
        // as many downloads may wait as the memory cache holds tiles
        tileLoader = new ImageLoader2(256, handler, MainAct.defaultZoom);
        // posted by the loader whenever a downloaded tile lands in its cache
        tileLoader.info = new MapViewTask4(this, 7);
        // imageLoader and tileLoader are the same object.
        imageLoader = tileLoader;
        tileCache = tileLoader.imageCache;
        gestureTracker = TrackStore.createGestureHandler(context);
        gestureDetector = new GestureDetector(context, new MapGestureListener(this, 0));
        gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this, 0));
        // Each constructed view starts its own loader thread. As a daemon it does not keep the
        // process alive, and onDetachedFromWindow sets its stop flag.
        Thread loaderThread = new Thread(tileLoader, "CyberJpImageLoader");
        loaderThread.setDaemon(true);
        loaderThread.start();
    }

    // ---- statics called by the other views and screens

    public static void log(String msg) {
        // Messages are written only when MainAct.debugMode is on; debugLog and logDebug below only
        // forward here.
        if (MainAct.debugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void debugLog(String msg) {
        log(msg);
    }

    public static void logDebug(String msg) {
        log(msg);
    }

    /** Easing of an animated move: the part of the way done after each 20 ms step. */
    public static final float[] moveCurve = {0.3F, 0.55F, 0.75F, 0.88F, 0.96F, 1.0F};
    /** The slower curve used while a track point is being played. */
    public static final float[] moveCurveTracking = {0.1F, 0.2F, 0.3F, 0.4F, 0.5F, 0.6F, 0.7F, 0.8F, 0.9F, 1.0F};

    /**
     * How far a pinch may scale the map before the zoom level steps (the free zoom rate of the
     * settings); 1 means every pinch steps the level.
     */
    public static float getMaxZoomRatio(Context context) {
        return Storage.getFreeZoomRate(context);
    }

    /**
     * The zoom index a pinch of the given scale leads to: one level per doubling or halving,
     * kept within min and max and, with steps, on the nearest of them.
     */
    public static int calcPinchLevelIndex(MainAct act, float scale, int index, int[] steps, int min, int max) {
        // Rounds the base-2 log of the scale: a pinch to 2.0 gives 1, to 3.0 gives round(1.58) =
        // 2, and to 0.5 gives -1. Spreading the fingers lowers the index, which is the more
        // detailed end.
        int levels = Math.round((float) (Math.log(scale) / Math.log(2.0)));
        // For example, index 5 with levels 2 and bounds 0..19 gives 3; index 1 with levels 2 gives
        // -1, which is held at 0.
        int result = Math.max(min, Math.min(max, index - levels));
        if (steps != null) {
            // steps, when given, needs at least one entry. Ties keep the earlier entry, because
            // only a strictly smaller distance replaces it: steps {2, 6} with result 4 give 2.
            int nearest = steps[0];
            for (int step : steps) {
                if (Math.abs(step - result) < Math.abs(nearest - result)) {
                    nearest = step;
                }
            }
            result = nearest;
        }
        return result;
    }

    /** The zoom controls and the scale follow a change of the zoom mode. */
    public static void refreshZoomLayout(MainAct act) {
        act.updateZoomControls();
        act.refreshOverlay();
    }

    /**
     * Back held while measuring: after half a second, and again every half second when repeat is
     * set, the last measured point is taken back, as long as back stays pressed.
     */
    public static void startBackLongPress(final MainAct act, final Handler handler, final boolean repeat) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same Runnable posts itself again only while back is still held, a point was
                // taken back and repeat is set. Otherwise the chain ends after this run.
                if (MapOverlay.backPressed && act.geoMeasure != null && act.geoMeasure.rollbackLastPoint() && repeat) {
                    handler.postDelayed(this, 500L);
                }
            }
        }, 500L);
    }

    /**
     * The zoom index one step more detailed than index among steps (ascending zoom indexes, most
     * detailed first): the last entry below index, or the first entry when none is.
     */
    public static int nextZoomIndex(int[] steps, int index) {
        // Trace with steps {2, 5, 9}: index 9 gives 5, index 5 gives 2, and index 2 finds no entry
        // below and gives 2.
        int result = steps[0];
        for (int step : steps) {
            if (step < index) {
                result = step;
            }
        }
        return result;
    }

    /** One step less detailed: the first entry above index, or the last entry when none is. */
    public static int prevZoomIndex(int[] steps, int index) {
        // Trace with steps {2, 5, 9}: index 2 gives 5, index 5 gives 9, and index 9 finds no entry
        // above and stays 9.
        for (int step : steps) {
            if (step > index) {
                return step;
            }
        }
        return steps[steps.length - 1];
    }

    /** Undoes the save that the caller made before rotating or scaling the canvas. */
    public static void restoreCanvas(Canvas canvas) {
        canvas.restore();
    }

    /** After any move of a map: the screen's centre-related views follow on the UI thread. */
    public static void onMapMoved(Activity act) {
        // All three times get the same value, so every reader compares against one moment.
        lastScrollTime = System.currentTimeMillis();
        // the screen-stable tasks of every view wait a second after this and run once per stop
        MapOverlay.lastMoveTime = lastScrollTime;
        MapOverlay.lastPaintTime = lastScrollTime;
        if (act instanceof MainAct) {
            ((MainAct) act).refreshOverlay();
        }
    }

    public static void notifyMapMoved(Activity act) {
        onMapMoved(act);
    }

    /**
     * A move made by the user's hand stops the map from following the location for the
     * move-centre timeout: GpsController recentres only when lastTrailTime is older.
     */
    public static void cancelFollow(Activity act) {
        // Only the timestamp changes. Nothing restarts the follow here; it comes back once the
        // timestamp is older than the timeout.
        MapOverlay.lastTrailTime = System.currentTimeMillis();
    }

    /** While a finger is on the map the follow stays paused. */
    public static void setTouching(Activity act, boolean touching) {
        // A lift (false) does nothing, so the pause is counted from the last touch down or move,
        // not from the lift.
        if (touching) {
            cancelFollow(act);
        }
    }

    public static void notifyTouch(Activity act, boolean touching) {
        setTouching(act, touching);
    }

    public static void setUserControl(Activity act, boolean touching) {
        setTouching(act, touching);
    }

    public static void setUserActive(Activity act, boolean touching) {
        setTouching(act, touching);
    }

    public static void setManualOperation(Activity act, boolean touching) {
        setTouching(act, touching);
    }

    /** Redraws the current map once the activity's handler is free. */
    public static void postStartRefresh(Activity act) {
        if (act instanceof MainAct) {
            // The refresh is posted rather than run directly, so it waits for the work the handler
            // already has queued.
            MainAct.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainAct) act).refreshOverlay();
                }
            });
        }
    }

    /** Measuring ended from its own buttons: the activity drops the tool and the map is redrawn without it. */
    public static void onMeasureFinished(MainAct act) {
        act.geoMeasure = null;
        act.invalidateMap();
    }

    /** The figure editor closed with nothing to save: the map is redrawn without its figures in progress. */
    public static void clearEditState(MainAct act) {
        act.invalidateMap();
    }

    /** A dialog opened over the map (MapOverlay.dialogCount) closed: redraw. */
    public static void onDialogDismissed(Activity act) {
        // The count never goes below zero, even for a dismissal with no matching open.
        if (MapOverlay.dialogCount > 0) {
            MapOverlay.dialogCount--;
        }
        if (act instanceof MainAct) {
            ((MainAct) act).refreshOverlay();
        }
    }

    /** Screen density decides how far a key or trackball step scrolls. */
    public static void adjustForDevice(MainAct act) {
        if (act != null) {
            // keyToScroll, trackballToScroll and toKanseiSpeed all read this value; before it is
            // set they use whatever MainAct.densityScale starts at.
            MainAct.densityScale = act.getResources().getDisplayMetrics().density;
        }
    }

    /** Pixels to scroll for a direction key: {dx, dy}, or null for any other key. */
    public static int[] keyToScroll(int keyCode) {
        // At density 2.0 a key scrolls 128 pixels; at density 0.75 it scrolls 48.
        int step = (int) (64 * MainAct.densityScale);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return new int[]{-step, 0};
            case KeyEvent.KEYCODE_DPAD_RIGHT: return new int[]{step, 0};
            case KeyEvent.KEYCODE_DPAD_UP: return new int[]{0, -step};
            case KeyEvent.KEYCODE_DPAD_DOWN: return new int[]{0, step};
        }
        return null;
    }

    public static int[] trackballToScroll(MotionEvent event) {
        int step = (int) (64 * MainAct.densityScale);
        // The trackball's relative motion is multiplied by the same step, so a motion of 0.5 at
        // density 2 scrolls 64 pixels.
        return new int[]{(int) (event.getX() * step), (int) (event.getY() * step)};
    }

    /**
     * The command (10 zoom in, 11 out, -1 menu, others menu commands) that the hard-key settings give the volume,
     * search and camera keys and the trackball press (the centre key); 1000, none, for any other key.
     */
    public static int toKeyAction(int keyCode, int metaState) {
        Context c = MainAct.appContext;
        String command = null;
        if (c != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: command = Storage.getVolUpCommand(c); break;
                case KeyEvent.KEYCODE_VOLUME_DOWN: command = Storage.getVolDownCommand(c); break;
                case KeyEvent.KEYCODE_SEARCH: command = Storage.getSearchBtnCommand(c); break;
                case KeyEvent.KEYCODE_CAMERA: command = Storage.getCameraBtnCommand(c); break;
                case KeyEvent.KEYCODE_DPAD_CENTER: command = Storage.getTrackballCommand(c); break;
            }
        }
        try {
            // A missing setting and a setting that is not a number both give 1000, the no-command
            // value.
            return command == null ? 1000 : Integer.parseInt(command);
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /** Inertial scroll speed for a drag of the given pixels, scaled by screen density. */
    public static int toKanseiSpeed(Activity act, int pixels) {
        // The divisor is at least 1: 300 pixels at density 3 give 100, while at density 0.75 the
        // 300 stay 300.
        return (int) (pixels / Math.max(MainAct.densityScale, 1.0F));
    }

    public static int inertiaSpeed(Activity act, int pixels) {
        return toKanseiSpeed(act, pixels);
    }

    /** Two headings in radians (Math.atan2, screen axes) point the same way when they differ by less than 45 degrees. */
    public static boolean isSameDirection(double angle1, float angle2) {
        // The difference is folded into 0..pi. For example, 0.1 and 6.2 differ by 6.1, which folds
        // to about 0.18; that is under pi/4 (0.785), so the result is true.
        double diff = Math.abs(angle1 - angle2) % (2 * Math.PI);
        if (diff > Math.PI) {
            diff = 2 * Math.PI - diff;
        }
        return diff < Math.PI / 4;
    }

    /**
     * Pixels added to a track point's distance from the centre when its segment (heading in
     * radians, screen axes) runs against the last drag direction, MapOverlay.scrollDirection: 0
     * along it, up to 50 reversed, so the nearest point prefers the track the user follows.
     */
    public static int angleWeight(float angle) {
        // Same folding as isSameDirection, then scaled linearly: a reversed segment (pi) adds 50
        // and a perpendicular one (pi/2) adds 25.
        double diff = Math.abs(angle - MapOverlay.scrollDirection) % (2 * Math.PI);
        if (diff > Math.PI) {
            diff = 2 * Math.PI - diff;
        }
        return (int) (diff / Math.PI * 50);
    }

    public static void finishAfterLocationSetting(MainAct act) {
        act.finish();
    }

    // ---- the view

    public final void setCenter(double lonE6, double latE6) {
        // No range check: any value is stored and drawn.
        centerX = lonE6;
        centerY = latE6;
        invalidate();
    }

    public final void applyZoomLevel(int level) {
        zoomLevel = level;
        // When the level is not found in zoomLevels, zoomIndex stays as it was, while zoomLevel
        // still takes the new value.
        int index = GeoUtil.indexOfInt(zoomLevels, level);
        if (index >= 0) {
            zoomIndex = index;
        }
        if (tileLoader != null) {
            // The loader never gets a level above 18, matching the tile levels onDraw asks for.
            tileLoader.currentZoom = Math.min(level, maxTileLevel);
        }
        lastZoom = level;
        invalidate();
    }

    public final void setZoomIndex(int index) {
        // Out-of-range indexes are clamped: -1 becomes 0 and 25 becomes 19, so zoomIn at the most
        // detailed level stays there.
        zoomIndex = Math.max(0, Math.min(maxZoomLevel, index));
        applyZoomLevel(zoomLevels[zoomIndex]);
        onMapMoved(activity);
        if (mainAct != null) {
            mainAct.updateZoomControls();
        }
    }

    /** Picks an entry of the scale dialog, an index of scaleValues. */
    public final void setZoomLevel(int index, boolean animate) {
        setZoomIndex(index);
    }

    /**
     * Redraws moved by (dx, dy), into canvas when one is given. With notDragging (the recache
     * button) the next draw also hands every tile in view to the loader's pendingTasks, which
     * fetches again each one whose cache is older than a day (TileCacheTask).
     */
    public final void redrawNow(int dx, int dy, Canvas canvas, boolean notDragging) {
        // Set before drawing, so the onDraw below, or the one that follows invalidate, picks it up
        // and clears it.
        recacheRequested = notDragging;
        if (dx != 0 || dy != 0) {
            moveBy(dx, dy);
        }
        if (canvas != null) {
            // With a canvas, the frame is drawn into it at once through View.draw.
            draw(canvas);
        } else {
            invalidate();
        }
    }

    public final void zoomIn() {
        setZoomIndex(zoomIndex - 1);
    }

    public final void zoomOut() {
        setZoomIndex(zoomIndex + 1);
    }

    /** {zoom index, zoom level}. */
    public final int[] getZoomState() {
        stateBuf[0] = zoomIndex;
        stateBuf[1] = zoomLevel;
        return stateBuf;
    }

    public final int[] getState() {
        return getZoomState();
    }

    public final String getCopyright() {
        return getContext().getString(R.string.cjmv_copyright);
    }

    /**
     * One step of an animated move (MapRenderTask mode 0): the centre goes to (startX, startY) in
     * microdegrees and the next step follows in 20 ms, until the destination is reached.
     */
    public final void animateCenter(int startX, int startY, int dx, int dy, int steps, double destX, double destY, float[] curve) {
        // Within 3 microdegrees on both axes, or with one step left, the move snaps to the
        // destination and onMapMoved runs once.
        if (steps > 1 && (Math.abs(centerX - destX) > 3.0 || Math.abs(centerY - destY) > 3.0)) {
            setCenter(startX, startY);
            // The remaining steps live in the posted MapRenderTask; this method only places the
            // centre and returns.
            handler.postDelayed(new MapRenderTask(this, startX, dx, curve, steps, startY, dy, destX, destY, 0), 20L);
            return;
        }
        setCenter(destX, destY);
        onMapMoved(activity);
    }

    /** One step of an inertial scroll (Action 1): the map moves on by dx, dy pixels. */
    public final void continueScroll(int dx, int dy) {
        moveBy(dx, dy);
    }

    /** Moves the centre by screen pixels. */
    public final void moveBy(int dx, int dy) {
        // Screen pixels are divided by the scale, so at level 19 (scale 2) a 100-pixel drag moves
        // 50 pixels of the level 18 plane.
        int tileZoom = Math.min(zoomLevel, maxTileLevel);
        float scale = 1 << (zoomLevel - tileZoom);
        double[] ret = new double[2];
        // Going through the Mercator pixel plane keeps the shift equal on screen at any latitude,
        // which adding to the degrees directly would not.
        GeoUtil.latLonToPixel(ret, centerX / 1E06, centerY / 1E06, tileZoom);
        GeoUtil.pixelToLatLon(ret, ret[0] + dx / scale, ret[1] + dy / scale, tileZoom);
        centerX = ret[0];
        centerY = ret[1];
        onMapMoved(activity);
        invalidate();
    }

    /**
     * The gesture listeners get the event first (long press, double tap). One finger drags the
     * map; two pinch it, which steps the zoom when they lift, and with the rotate setting
     * (ui.MapState.pinRotate) turn it once the angle passes 10 degrees.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the gesture detector consumes, such as a double tap or a long press, stop here
        // before any drag handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        int action = event.getAction();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // while measuring or picking a download area, a press on the centre fixes it, as on TileMapView
                if (mainAct != null && (mainAct.geoMeasure != null || mainAct.tileSourceSettings != null)
                        && Math.abs(event.getX() - getWidth() / 2) < MapOverlay.tapRadius
                        && Math.abs(event.getY() - getHeight() / 2) < MapOverlay.tapRadius) {
                    fixCenterPoint();
                    return true;
                }
                // touchDownX and touchDownY keep the down point for the tap check on ACTION_UP;
                // touchX and touchY move on with the drag.
                touchX = event.getX();
                touchY = event.getY();
                touchDownX = (int) touchX;
                touchDownY = (int) touchY;
                dragging = true;
                // a tap counts within a second of the finger going down (ui.MapState.onMapTap)
                ui.MapState.lastTapTime = System.currentTimeMillis() + 1000L;
                setTouching(activity, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Two-finger moves: the map follows the centroid of the fingers.
                if (gestureTracker.isMultiTouch()) {
                    Pair centroid = gestureTracker.getCentroid(event);
                    // dx is the last centroid minus the new one. Fingers moving 30 pixels right
                    // give dx = -30, and moveBy(-30, 0) shifts the centre west, so the map follows
                    // the fingers.
                    int dx = gestureTracker.getLastX() - (Integer) centroid.first;
                    int dy = gestureTracker.getLastY() - (Integer) centroid.second;
                    gestureTracker.setCentroid(centroid);
                    touchDownX = (Integer) centroid.first;
                    touchDownY = (Integer) centroid.second;
                    gestureTracker.update(event);
                    // While the fingers are down, the rotation shows only through snappedHeading;
                    // heading itself changes only when the pinch ends.
                    if (ui.MapState.pinRotate) {
                        gestureTracker.updateRotation(event);
                        int angle = gestureTracker.getRotation();
                        // Under 10 degrees either way snappedHeading is left as it was, so small
                        // wobbles of a pinch do not turn the map.
                        if (Math.abs(angle) > 10) {
                            MapOverlay.snappedHeading = MapOverlay.heading + angle;
                        }
                    }
                    cancelFollow(activity);
                    invalidateWithOffset(dx, dy);
                } else if (dragging) {
                    int dx = (int) (touchX - event.getX());
                    int dy = (int) (touchY - event.getY());
                    touchX = event.getX();
                    touchY = event.getY();
                    cancelFollow(activity);
                    moveBy(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch starts only once a second pointer is down.
                if (gestureTracker.isPointerDown(action) && gestureTracker.getPointerCount(event) >= 2) {
                    gestureTracker.startPinch(event);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (gestureTracker.isMultiTouch()) {
                    gestureTracker.finish();
                    float scale = gestureTracker.getScale();
                    gestureTracker.reset();
                    // dragging is cleared so that the finger still down after the pinch does not
                    // scroll from the stale touchX and touchY.
                    dragging = false;
                    // For example, fingers ending twice as far apart give scale 2.0, one level
                    // more detail.
                    zoomByPinch(scale);
                    // The heading previewed during the pinch becomes the map's heading.
                    MapOverlay.heading = MapOverlay.snappedHeading;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // a finger lifted where it went down opens the pin under it, as on the other maps
                if (dragging && mainAct != null && Math.abs(event.getX() - touchDownX) <= MapOverlay.tapSlop
                        && Math.abs(event.getY() - touchDownY) <= MapOverlay.tapSlop) {
                    ui.MapState.onMapTap(mainAct, touchDownX, touchDownY);
                }
            // ACTION_UP has no break and falls through to here, so a lift also ends the drag, any
            // pinch and the touch state.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (gestureTracker.isMultiTouch()) {
                    gestureTracker.finish();
                }
                setTouching(activity, false);
                return true;
        }
        // Other actions go to the default View handling.
        return super.onTouchEvent(event);
    }

    /** The measure, or else the area loader, takes the centre as its next point. */
    public final void fixCenterPoint() {
        // Needs a measure or an area loader to be set; the callers check this first.
        if (mainAct.geoMeasure != null) {
            mainAct.geoMeasure.onTap(getCenter());
        } else {
            mainAct.tileSourceSettings.addPoint(getCenter());
        }
        invalidateWithOffset(0, 0);
    }

    /** As TileMapView: a trackball press fixes the point, or else runs the command set for the trackball. */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Only a press of the trackball is handled here; its rolling and its release go to View.
        if (mainAct == null || event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTrackballEvent(event);
        }
        if (mainAct.geoMeasure != null || mainAct.tileSourceSettings != null) {
            fixCenterPoint();
        } else {
            runDoubleTapCommand(toKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, 0), null);
        }
        return true;
    }

    /** The zoom index follows a pinch: one level per doubling or halving of the finger distance. */
    public final void zoomByPinch(float scale) {
        // zoomSteps, when not null, limits the result to its entries. setZoomIndex runs only on an
        // actual change, so a pinch that changes nothing neither redraws nor notifies.
        int index = calcPinchLevelIndex(mainAct, scale, zoomIndex, zoomSteps, 0, maxZoomLevel);
        if (index != zoomIndex) {
            setZoomIndex(index);
        }
    }

    /** Redraws the map moved by (dx, dy) screen pixels; (0, 0) only redraws. */
    public final void invalidateWithOffset(int dx, int dy) {
        // moveBy invalidates too, so either branch redraws once.
        if (dx != 0 || dy != 0) {
            moveBy(dx, dy);
        } else {
            invalidate();
        }
    }

    public final void requestRender(int dx, int dy) {
        invalidateWithOffset(dx, dy);
    }

    public final void updateScroll(int dx, int dy) {
        invalidateWithOffset(dx, dy);
    }

    public final void refreshView() {
        invalidateWithOffset(0, 0);
    }

    /**
     * The double-tap (and centre-tap) command of the settings: 10 zooms in on the tapped spot, 11
     * zooms out, 12 toggles the child screen, 90 is the centre key (the measuring, figure editor, print area,
     * area loader or bookmark editor in use takes it, else the centre menu opens), 1000 is left
     * to the caller (false), and any other value is a menu command.
     */
    public final boolean runDoubleTapCommand(int action, MotionEvent event) {
        // Without the activity, every command is reported as handled and nothing happens.
        MainAct act = mainActivity;
        if (act == null) {
            return true;
        }
        if (action == 10) {
            if (event != null) {
                // The tapped spot becomes the centre before zooming: on a 480x800 view, a tap at
                // (400, 300) moves the map by (160, -100).
                invalidateWithOffset((int) event.getX() - getWidth() / 2, (int) event.getY() - getHeight() / 2);
            }
            zoomIn();
            return true;
        }
        if (action == 11) {
            zoomOut();
            return true;
        }
        // Only the flag flips; no redraw is requested here.
        if (action == 12) {
            act.childScreenEnabled = !act.childScreenEnabled;
            return true;
        }
        // 1000 is the no-command value; it returns false so the caller can act on the tap itself.
        if (action == 1000) {
            return false;
        }
        // Any number other than 90 that was not handled above goes to the menu handler.
        if (action != 90) {
            act.handleMenuCommand(action);
            return true;
        }
        GeoMeasure measure = act.geoMeasure;
        if (measure != null) {
            // When taking back the last point succeeds, the measure is dropped; the measure menu
            // still opens at the centre.
            if (measure.rollbackLastPoint()) {
                act.geoMeasure = null;
            }
            // The centre is passed in microdegrees, cast to int.
            CommonGraphics.showMeasureMenu(act, (int) centerX, (int) centerY);
            invalidateWithOffset(0, 0);
            return true;
        }
        // The tools are tried in a fixed order: measure, figure editor, print area, area loader,
        // area overlay, bookmark editor, then the menu. The first one present takes the key.
        GeoJsonFigureEditor nav = MapOverlay.navState;
        if (nav != null) {
            nav.addFixPoint(getCenter());
            return true;
        }
        if (act.printUtil != null) {
            act.printUtil.setPosition(getCenter());
            invalidateWithOffset(0, 0);
            return true;
        }
        BatchLoader loader = act.tileSourceSettings;
        if (loader != null) {
            // As with the measure, a true result from undoLastPoint ends the area picking.
            if (loader.undoLastPoint()) {
                act.tileSourceSettings = null;
            }
            invalidateWithOffset(0, 0);
            return true;
        }
        // A closed area overlay counts as handled. Only when there was none do the bookmark editor
        // or the menu come next.
        if (!ui.MapState.closeAreaOverlay(act)) {
            BookmarkEditor editor = act.auxController;
            if (editor != null) {
                editor.reset();
                act.auxController = null;
                invalidateWithOffset(0, 0);
                return true;
            }
            // Nothing takes the centre key: the main menu (drawer, menu command 29) opens.
            act.handleMenuCommand(29);
        }
        return true;
    }

    /**
     * One step of the fade-in of a downloaded tile (fadeKey): from a quarter to full opacity in
     * 50 ms steps, each posted as MapViewTask4 kind 4.
     */
    public static void startFadeIn(CyberJpMapView view) {
        // From full opacity the fade restarts at 64, then climbs to 112, 160 and 208, and is
        // capped at 255: five frames 50 ms apart.
        view.fadeAlpha = view.fadeAlpha >= 255 ? 64 : Math.min(255, view.fadeAlpha + 48);
        view.invalidate();
        // Posts again only while alpha is below 255, so the chain stops by itself.
        if (view.fadeAlpha < 255) {
            view.handler.postDelayed(new MapViewTask4(view, 4), 50L);
        }
    }

    // ---- what every map view runs once it has stood still for a second (its screen-stable task)

    /** The map stopped: its type, centre and zoom are kept for the next start. */
    public static void onScreenStable(MainAct act) {
        if (act != null) {
            // A null activity is ignored; the three aliases below forward here.
            act.persistState();
        }
    }

    public static void applySettings(MainAct act) { onScreenStable(act); }

    public static void syncPosition(MainAct act) { onScreenStable(act); }

    public static void notifyScreenStable(MainAct act) { onScreenStable(act); }

    /**
     * Frees memory once the map stands still: the GSI map's tiles held in memory at levels the
     * loader no longer keeps (not the current, lower, upper or overlay level) are dropped. True
     * when any was, so the caller redraws.
     */
    public static boolean trimCache(MainAct act, Handler handler) {
        // Works on the activity's GSI view whatever map type is shown; with no view or loader
        // there is nothing to trim.
        CyberJpMapView view = act == null ? null : act.cyberJpMapView;
        if (view == null || view.tileLoader == null) {
            return false;
        }
        ImageLoader2 loader = view.tileLoader;
        int[] parts = new int[4];
        boolean dropped = false;
        // Iterated while holding the cache map's own lock, so no other thread that locks it
        // changes it mid-walk. Removal goes through the iterator for the same reason.
        synchronized (loader.imageCache) {
            java.util.Iterator it = loader.imageCache.keySet().iterator();
            while (it.hasNext()) {
                // parts receives the key's fields; index 2 holds the zoom, which the check below
                // reads.
                ImageLoader2.parseKey((String) it.next(), parts);
                int zoom = parts[2];
                // overlayZoom keeps the relief tiles' level alive. lowerZoom and upperZoom stay -1
                // unless something sets them, and then only those two levels survive.
                if (zoom != loader.currentZoom && zoom != lowerZoom && zoom != upperZoom && zoom != overlayZoom) {
                    it.remove();
                    dropped = true;
                }
            }
        }
        return dropped;
    }

    /**
     * When nothing is busy, the GSI map asks its loader for the tiles around the stopped centre
     * (microdegrees x, y) ahead of the next draw; done then redraws on the handler.
     */
    public static void loadVisibleTiles(MainAct act, Handler handler, Runnable done, boolean busy, int x, int y) {
        CyberJpMapView view = act == null ? null : act.cyberJpMapView;
        // Only the GSI map (type 0) asks for tiles, and only when not busy; the view height is the
        // only size passed.
        if (!busy && view != null && act.mapType == 0) {
            ImageLoader2.requestTile(x, y, view.viewHeight);
        }
        // done is posted either way, so the caller's follow-up runs even when no tiles were
        // requested.
        if (handler != null && done != null) {
            handler.post(done);
        }
    }

    /**
     * The map shown is drawn again with what changed (a track point shown, a dialog closed, a
     * layer switched); with recache the GSI map also drops the tiles it holds in memory.
     */
    public static void redraw(MainAct act, boolean recache) {
        // With recache on the GSI map, the recache one-shot is set and a redraw follows;
        // refreshOverlay is skipped in that case.
        if (recache && act.mapType == 0 && act.cyberJpMapView != null) {
            act.cyberJpMapView.redrawNow(0, 0, null, true);
            return;
        }
        act.refreshOverlay();
    }

    public static void refreshMap(MainAct act) { redraw(act, false); }

    public static void refreshMap(MainAct act, boolean recache) { redraw(act, recache); }

    public static void updateMapLayers(MainAct act) { redraw(act, false); }

    /** The batch area overlay or the location pick ended: the map is drawn without it. */
    public static void clearOverlay(MainAct act) { redraw(act, false); }

    public static void endLocationPick(MainAct act) { redraw(act, false); }

    /**
     * The fix-zoom button of the map dialog: free (pinch) zoom on or off; the ratio starts again
     * at 1 and the zoom controls follow.
     */
    public final void resetState() {
        AppUtil.checkVbdi4App(mainActivity);
        // Each call flips the flag, so two presses return to the first state.
        MapOverlay.rotationFromGps = !MapOverlay.rotationFromGps;
        // fixing the zoom shows its notice (MainActionRunnable 2) until its "never" turns SFZLD off
        if (MapOverlay.rotationFromGps && Storage.isSfzldEnabled(activity)) {
            new app.ui.MainActionRunnable(activity, 2).run();
        }
        // The ratio and the gesture tracker start from scratch either way, so a pinch in progress
        // is dropped.
        MapOverlay.mapZoomRatio = 1.0F;
        gestureTracker.reset();
        if (mainActivity != null) {
            refreshZoomLayout(mainActivity);
        }
    }

    /** As the Yahoo map's view: its loader ends when another layout (map type) or the end of the activity takes the view away. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a flag on the loader is set here; the loader thread itself is not interrupted.
        tileLoader.stopRequested = true;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for loadVisibleTiles, which passes viewHeight to the loader.
        viewWidth = w;
        viewHeight = h;
        // as the other map views do once sized: the compass is placed, then tiles are asked for
        handler.post(new MapViewTask4(this, 5));
        // and they take the focus, so that the trackball comes to them
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Draws the tiles around the centre. A tile not yet in the loader's cache is queued with a
     * redraw to run when it arrives, and its square is left plain meanwhile.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        long now = System.currentTimeMillis();
        // The time is taken once, so the throttles, the expiry cut-off and the overlay deadline
        // all use the same moment.
        lastDrawTime = now;
        // At most one post per 100 ms, so a burst of frames does not queue a stable check for each
        // frame.
        if (now > lastStablePost + 100L) {
            lastStablePost = now;
            handler.postDelayed(screenStableTask, 1500L);
        }
        // This save is undone by the restore after drawGpsCircle. The tiles, overlays and GPS
        // circle therefore turn with the map, while the scale overlays drawn later do not.
        canvas.save();
        // a turned map is drawn out to the circle through the screen's corners, so that no corner stays empty
        int marginX = 0;
        int marginY = 0;
        // in compass mode the map turns with the phone, as YahooMapView and ExternalMapView do
        float heading = MapOverlay.snappedHeading + (MainAct.compassInitialized && mainAct != null
                && mainAct.compassControl != null ? mainAct.compassControl.getAdjustedAzimuth() : 0.0F);
        // Without rotation the margins stay 0 and only the screen itself is covered.
        if (heading != 0.0F) {
            canvas.rotate(-heading, w / 2.0F, h / 2.0F);
            // Example 480x800: half the diagonal is about 466.5, rounded up to 467, which gives
            // marginX 227 and marginY 67.
            int radius = (int) Math.ceil(Math.hypot(w, h) / 2);
            marginX = radius - w / 2;
            marginY = radius - h / 2;
        }
        int tileZoom = Math.min(zoomLevel, maxTileLevel);
        // Tile side on screen: 256 at levels up to 18, and 512 at level 19, where each level 18
        // tile is stretched twice.
        int size = 256 << (zoomLevel - tileZoom);
        GeoUtil.microDegToPixel((int) centerX, (int) centerY, tileZoom, pixel);
        int scale = size / 256;
        // left and top are the screen position of the world's pixel (0, 0). With w = 480, a centre
        // pixel x of 1000 and scale 1, left = -760.
        int left = w / 2 - pixel[0] * scale;
        int top = h / 2 - pixel[1] * scale;
        // floorDiv rounds toward minus infinity. A left edge at -760 with no margin gives firstX =
        // 2 (760 / 256 = 2.97), the tile that holds the screen's left edge.
        int firstX = Math.floorDiv(-left - marginX, size);
        int firstY = Math.floorDiv(-top - marginY, size);
        int tiles = 1 << tileZoom;
        boolean requested = false;
        boolean recache = recacheRequested;
        recacheRequested = false;
        // tiles cached before the expiry of the GSI map cache (PK_CAEXP_C) are fetched again
        long expiry = Storage.getCacheExpiryC(getContext());
        // An expiry of 0 or less turns the check off, because expireBefore stays 0.
        long expireBefore = expiry > 0L ? now - expiry : 0L;
        // The loops cover the screen plus the margin on each side; the first tile starting past
        // the right or bottom edge ends a loop.
        for (int ty = firstY; top + ty * size < h + marginY; ty++) {
            for (int tx = firstX; left + tx * size < w + marginX; tx++) {
                tileRect.set(left + tx * size, top + ty * size, left + (tx + 1) * size, top + (ty + 1) * size);
                // Rows above the first tile row or below the last one have no image and are filled
                // plain.
                if (ty < 0 || ty >= tiles) {
                    canvas.drawRect(tileRect, emptyPaint);
                    continue;
                }
                // Columns wrap around the world: at tile zoom 2 (4 columns), tx = -1 reads column
                // 3 and tx = 4 reads column 0.
                int wx = Math.floorMod(tx, tiles);
                String key = ImageLoader2.makeTileKey(wx, ty, tileZoom, 1);
                Bitmap bmp = tileLoader == null ? null : (Bitmap) tileLoader.imageCache.get(key);
                // A recache puts every visible tile, cached or not, in pendingTasks. With an
                // expiry set, only cached tiles older than the cut-off, or of unknown age (see
                // isOlder), go there.
                if (tileLoader != null && (recache || expireBefore > 0L && bmp != null && isOlder(key, expireBefore))) {
                    ImageLoader2.pendingTasks.put(key, refreshRunnable);
                    requested = true;
                }
                if (bmp != null && !bmp.isRecycled()) {
                    // Only the tile named by fadeKey fades; the plain square under it shows
                    // through while alpha is low.
                    if (fadeAlpha < 255 && key.equals(fadeKey)) {
                        fadePaint.setAlpha(fadeAlpha);
                        canvas.drawRect(tileRect, emptyPaint);
                        canvas.drawBitmap(bmp, null, tileRect, fadePaint);
                    } else {
                        // Tiles at full opacity are drawn with the bitmap-filtering paint, which
                        // smooths the stretch at level 19.
                        canvas.drawBitmap(bmp, null, tileRect, paint);
                    }
                } else {
                    // A missing or recycled bitmap leaves a plain square and is queued in
                    // pendingTiles; because it is a map, a tile drawn in several frames stays one
                    // entry.
                    canvas.drawRect(tileRect, emptyPaint);
                    if (tileLoader != null) {
                        tileLoader.pendingTiles.put(key, refreshRunnable);
                        requested = true;
                    }
                }
            }
        }
        // the relief layer of the map-select dialog goes over the standard tiles
        requested |= drawReliefTiles(canvas, left, top, w, h, marginX, marginY, tileZoom, size);
        // The loader is woken once per frame, after all tiles are queued, and only if something
        // was queued.
        if (requested && ImageLoader2.wakeSignal != null) {
            ImageLoader2.wakeSignal.release();
        }
        if (mainAct != null) {
            // the GeoJSON layers, the current track and the marks, over the (turned) tiles as TileMapView draws them;
            // the view's own GPS circle follows, so drawOverlays leaves its one out (ov)
            int[] nw = new int[2];
            int[] se = new int[2];
            // nw and se are the corners of the drawn area, margins included, in microdegrees;
            // drawOverlays maps its own 0..width span onto them.
            GeoUtil.pixelToMicroDeg(nw, (-marginX - left) / (float) scale, (-marginY - top) / (float) scale, tileZoom);
            GeoUtil.pixelToMicroDeg(se, (w + marginX - left) / (float) scale, (h + marginY - top) / (float) scale, tileZoom);
            canvas.save();
            // The shift puts overlay pixel (0, 0) at the top-left of the margin area, matching the
            // nw corner passed in.
            canvas.translate(-marginX, -marginY);
            // offsetAdjust receives marginX, so a turned map (margin above 0) records no pin
            // positions for taps.
            drawOverlays(mainAct, CommonGraphics.create(mainAct, canvas, 0, 1.0F, 0.0F), false, true, 1.0F, (int) centerX,
                    (int) centerY, zoomLevel, nw[0], nw[1], se[0], se[1], 0, 0, w + 2 * marginX, h + 2 * marginY, marginX,
                    0, now + (MapOverlay.showMeasure ? 2000 : SettingsStore.getDtlas(mainAct)));
            canvas.restore();
        }
        // Drawn before the restore, so the accuracy circle turns with the tiles.
        drawGpsCircle(canvas, left, top, tileZoom, scale);
        canvas.restore();
        // After the restore, so the scale bar, grid and crosshair stay upright on a turned map.
        drawScaleOverlays(canvas, w, h, left, top, tileZoom, scale);
        // as TileMapView: the pin over the centre while a tool takes it
        if (mainAct != null && (mainAct.geoMeasure != null || mainAct.tileSourceSettings != null || mainAct.auxController != null
                || MapOverlay.navState != null && ui.MapState.isFigureEditing() || mainAct.printUtil != null)) {
            canvas.drawBitmap(ui.MapState.getMeasureBitmap(mainAct), w / 2 - MapOverlay.pinOffsetX,
                    h / 2 - MapOverlay.pinOffsetY, null);
        }
        // as TileMapView: the track chart (the measuring one while measuring) and the compass
        if (mainAct != null) {
            // While a measure has its own chart, that chart is drawn in place of the layer stack.
            TrackChart chart = mainAct.geoMeasure != null && mainAct.geoMeasure.track != null
                    ? mainAct.geoMeasure.track : mainAct.layerStack;
            if (chart != null) {
                chart.onDraw(canvas, false);
            }
            if (mainAct.compassControl != null) {
                mainAct.compassControl.drawCompass(w / 2, h / 2, canvas);
            }
        }
        // the date of the centre tile, at most every 2.5 s: the recache button shows when it is old
        if (mainAct != null && tileLoader != null && now > lastStatusTime + 2500L) {
            // The centre tile comes from the pixel computed above: pixel / 256 gives the tile
            // column and row, and the column is wrapped as for the tiles.
            Long loadedAt = (Long) tileLoader.cacheTimes.get(ImageLoader2.makeTileKey(
                    Math.floorMod(pixel[0] / 256, tiles), pixel[1] / 256, tileZoom, 1));
            // A tile with no recorded time leaves the timer alone, so the next frame tries again.
            if (loadedAt != null) {
                lastStatusTime = now;
                mainAct.updateLastCachedLabel(loadedAt);
            }
        }
    }

    /**
     * The relief layer over the standard tiles, as TileMapView draws its layer with layerAlpha: the
     * hillshade tiles (PK_CUHS, ImageLoader2 type 3) or else the elevation colours (type 2), as
     * opaque as the relief level of the map-select dialog (RELIEFF, an alpha; 0 draws none). They
     * come at overlayZoom, the map's level or the last one GSI serves them at (hillshade 16, as
     * the hillshade entry of TileMapUtil's list; elevation colours 15), scaled up beyond it. True
     * when a tile was asked for.
     */
    public final boolean drawReliefTiles(Canvas canvas, int left, int top, int w, int h, int marginX, int marginY, int tileZoom, int size) {
        // Read on every draw, so a change in the dialog shows on the next frame.
        int level = SettingsStore.getReliefF(getContext());
        if (level <= 0 || tileLoader == null) {
            return false;
        }
        int type = useCuhs ? 3 : 2;
        // For example, at tile zoom 18 with hillshade the relief comes from level 16; at zoom 12
        // it comes from level 12 itself.
        overlayZoom = Math.min(tileZoom, useCuhs ? 16 : 15);
        // Each relief tile covers 2 to the power of the level gap map tiles per side: level 16
        // under level 18 gives 256 << 2 = 1024 pixels.
        int overlaySize = size << (tileZoom - overlayZoom);
        int tiles = 1 << overlayZoom;
        // Values above 255 are capped at full opacity.
        reliefPaint.setAlpha(Math.min(255, level));
        boolean requested = false;
        // Rows start at 0 and stop before the row count, so nothing is drawn outside the world's
        // rows and the plain base squares show there.
        for (int ty = Math.max(0, Math.floorDiv(-top - marginY, overlaySize)); ty < tiles && top + ty * overlaySize < h + marginY; ty++) {
            for (int tx = Math.floorDiv(-left - marginX, overlaySize); left + tx * overlaySize < w + marginX; tx++) {
                String key = ImageLoader2.makeTileKey(Math.floorMod(tx, tiles), ty, overlayZoom, type);
                Bitmap bmp = (Bitmap) tileLoader.imageCache.get(key);
                if (bmp != null && !bmp.isRecycled()) {
                    tileRect.set(left + tx * overlaySize, top + ty * overlaySize, left + (tx + 1) * overlaySize, top + (ty + 1) * overlaySize);
                    canvas.drawBitmap(bmp, null, tileRect, reliefPaint);
                } else {
                    // Missing relief tiles are queued like base tiles, and the base tile stays
                    // visible meanwhile.
                    tileLoader.pendingTiles.put(key, refreshRunnable);
                    requested = true;
                }
            }
        }
        return requested;
    }

    /** Whether the tile under key was cached before the given time, or at an unknown time. */
    public final boolean isOlder(String key, long time) {
        // A tile without a recorded time counts as older, so an expiry check fetches it again.
        Long loadedAt = (Long) tileLoader.cacheTimes.get(key);
        return loadedAt == null || loadedAt < time;
    }

    /**
     * The scale overlays of the display settings, following the zoom: grid lines through the
     * centre one scale step apart, distance rings around the position (or the centre), and the
     * scale bar.
     */
    public final void drawScaleOverlays(Canvas canvas, int w, int h, int left, int top, int tileZoom, int scale) {
        ScaleBar bar = mainAct == null ? null : mainAct.mapScale;
        // A non-null bar means mainAct is set, which the later uses of mainAct in this method rely
        // on. A zero width, before layout, draws nothing.
        if (bar == null || w == 0) {
            return;
        }
        Context context = getContext();
        // The bar is updated with the centre, zoom and overlay scale on every draw, before any of
        // the display settings is checked.
        bar.update((int) centerX, (int) centerY, w / 2, tileZoom, w, scale);
        // Each overlay follows its own display setting, read again on every draw.
        if (DispSettingAct.isCenterScaleOn(context)) {
            bar.drawAt(w / 2, h / 2, canvas, mainAct.childScreenEnabled);
        }
        if (DispSettingAct.isScaleCircleEnabled(context)) {
            int[] nw = new int[2];
            int[] se = new int[2];
            // The corners are computed here without margins, because these overlays are drawn on
            // the unturned screen.
            GeoUtil.pixelToMicroDeg(nw, -left / (float) scale, -top / (float) scale, tileZoom);
            GeoUtil.pixelToMicroDeg(se, (w - left) / (float) scale, (h - top) / (float) scale, tileZoom);
            bar.drawLabels(canvas, 0, 0, nw[0], nw[1], se[0] - nw[0], nw[1] - se[1], w / scale, h / scale);
        }
        if (DispSettingAct.isScaleBarOn(context)) {
            bar.draw(canvas, false);
        }
        // as TileMapView: the position box (setting 2) with the altitude at the centre (setting 39),
        // the centre cross and the centre coordinates
        boolean altitude = DispSettingAct.getCoordSystem(context) != 0;
        // A coordinate system other than 0 adds the altitude label, except while the measure
        // display is shown.
        if (altitude || DispSettingAct.isGridOn(context)) {
            if (!MapOverlay.showMeasure && altitude) {
                CommonGraphics.extraLabel = AltitudeHelper.getAltitudeText(mainAct, (float) (centerY / 1E06), (float) (centerX / 1E06));
            }
            CommonGraphics.drawGrid(canvas, DispSettingAct.getCompassMode(context), w, centerX, centerY, altitude);
        }
        // The crosshair is drawn whatever the settings are.
        CommonGraphics.drawCrosshair(w / 2, h / 2, canvas);
        if (DispSettingAct.isCenterInfoOn(context) && !MapOverlay.showMeasure) {
            CommonGraphics.drawCenterInfo(mainAct, canvas, w / 2, h / 2);
        }
        // the print area of the share menu's "print", as ExternalMapView and YahooMapView draw it
        if (mainAct.printUtil != null) {
            // Same corner conversion as above, used for the print area's frame.
            int[] nw = new int[2];
            int[] se = new int[2];
            GeoUtil.pixelToMicroDeg(nw, -left / (float) scale, -top / (float) scale, tileZoom);
            GeoUtil.pixelToMicroDeg(se, (w - left) / (float) scale, (h - top) / (float) scale, tileZoom);
            mainAct.printUtil.drawPrintArea(mainAct, CommonGraphics.create(mainAct, canvas, 0, 1.0F, 0.0F), (int) centerX,
                    (int) centerY, nw[0], nw[1], se[0] - nw[0], nw[1] - se[1], w, h, 0, 0);
        }
    }

    /**
     * The GPS accuracy circle that GpsController leaves in the activity's ScaleBar: its centre in
     * microdegrees and its radius in metres.
     */
    public final void drawGpsCircle(Canvas canvas, int left, int top, int tileZoom, int scale) {
        ScaleBar circle = mainAct == null ? null : mainAct.mapScale;
        // No circle is drawn without a bar, or with an accuracy of 0 or less.
        if (circle == null || circle.accuracy <= 0.0F) {
            return;
        }
        int[] px = new int[2];
        GeoUtil.microDegToPixel(circle.centerX, circle.centerY, tileZoom, px);
        // Microdegrees are converted to tile pixels, multiplied by the scale and offset by left
        // and top, as the tiles are.
        float x = left + px[0] * scale;
        float y = top + px[1] * scale;
        // ground resolution of the Web Mercator tiles: 156543.03 m per pixel at the equator, zoom 0
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(circle.centerY / 1E06)) / (1 << tileZoom) / scale;
        // Example: at 35 degrees latitude, tile zoom 16 and scale 1, a pixel is about 1.96 m, so
        // an accuracy of 20 m gives a radius of about 10 pixels.
        float radius = (float) (circle.accuracy / metersPerPixel);
        // The fill is drawn first, then the outline on top of it.
        canvas.drawCircle(x, y, radius, circle.circlePaint);
        canvas.drawCircle(x, y, radius, circle.circleStroke);
    }

    /** Pin bitmaps by pin index, decoded on first use. */
    private static final HashMap<Integer, Bitmap> pinBitmaps = new HashMap<>();

    /**
     * The overlays drawn over the GSI map's and TileMapView's tiles, as YahooMapView draws them: on
     * the main map the cache areas being viewed and the signal layer (MapConfig.drawBackgroundLayers),
     * the download areas, the GeoJSON layers, the searched area, the print area and the rings' labels
     * (tile maps), the measured route, the line of a bookmark being moved, the tracks with the selected
     * point, the bookmark pins with their labels, the nearby points of the online records
     * (MainAct.pointsY), the figure being edited and the GPS accuracy circle. The view spans west..east and
     * north..south (microdegrees) over width x height pixels of the overlay scale, which graphics
     * multiplies back to screen pixels. The main map (not ovColor)
     * records each pin's screen position in act.extraMap under its bookmarkList index, where
     * ui.MapState.onMapTap finds a tapped pin; while rotated (offsetAdjust != 0) no positions are
     * recorded, so a tap does not open a pin it misses. ov (an image of the map for sharing)
     * leaves the GPS circle out.
     */
    public static void drawOverlays(MainAct act, CommonGraphics graphics, boolean ovColor, boolean ov, float overlayScale,
            int centerX, int centerY, int zoomLevel, int west, int north, int east, int south, int originX, int originY,
            int width, int height, int offsetAdjust, int circumscribeSize, long deadline) {
        // The spans are in microdegrees; latitude grows northward, so the vertical span is north
        // minus south.
        int spanX = east - west;
        int spanY = north - south;
        // An empty or inverted area, or a zero-sized target, draws nothing.
        if (act == null || spanX <= 0 || spanY <= 0 || width <= 0 || height <= 0) {
            return;
        }
        if (!ovColor) {
            // the main map's matrix places the boxes of the cache areas on the screen, as on YahooMapView
            MapOverlay.mapMatrix.set(graphics.canvas.getMatrix());
            MapConfig.drawBackgroundLayers(act, graphics, width, height, west, north, spanX, spanY, 0, 0);
        }
        // as YahooMapView and ExternalMapView: the download area being picked, then the saved areas
        BatchLoader loader = act.tileSourceSettings;
        if (loader != null) {
            // Only in state 2 is the area being picked previewed, and an area that is too large
            // shows no lines.
            if (loader.state == 2) {
                loader.updatePreview(centerX, centerY);
                if (!loader.areaTooLarge) {
                    app.ui.BatchLoadArea.drawLines(loader, graphics, width, height, west, north, spanX, spanY, 0, 0);
                }
            }
            if (loader.mapOverlayShown) {
                app.ui.BatchLoadArea.drawVisibleAreas(act, west, north, spanX, spanY, 0, 0);
            }
        }
        if (act.overlayItems != null) {
            app.ui.BatchLoadArea.drawAreas(ovColor, act.overlayItems, act.markerVisible, graphics, width, height, west, north,
                    spanX, spanY, 0, 0);
        }
        ui.MapState.drawGeoJson(graphics, act.mapScale, width, height, west, north, spanX, spanY, 0, 0, deadline);
        if (act.highlightRect != null) {
            Rect rect = act.highlightRect;
            // The values are widened to long before multiplying: a width of 1000 times an offset
            // of 360,000,000 microdegrees would overflow an int.
            graphics.drawRect((int) ((long) width * (rect.left - west) / spanX),
                    (int) ((long) height * (north - rect.top) / spanY), (int) ((long) width * (rect.right - west) / spanX),
                    (int) ((long) height * (north - rect.bottom) / spanY), act.highlightPaint, false);
        }
        // the GSI map draws the print area and the rings' labels in drawScaleOverlays
        if (act.printUtil != null && !ovColor && act.mapType != 0) {
            act.printUtil.drawPrintArea(act, graphics, centerX, centerY, west, north, spanX, spanY, width, height, 0, 0);
        }
        // as YahooMapView: the measure's section near the centre, taken before updateNearest, is highlighted on the
        // route and on the track
        boolean navHighlight = act.geoMeasure != null && MapOverlay.showMeasure && act.geoMeasure.lastNearestOrder >= 0
                && act.layerStack != null && act.geoMeasure.lastActiveIndex == act.layerStack.dataSetIndex
                && act.layerStack.marker < MapConfig.navHighlightDistance;
        // A one-element array, so isMeasureSelected checks only against the measure's nearest
        // order; it holds -1 without a measure.
        int[] navSegments = {act.geoMeasure == null ? -1 : act.geoMeasure.lastNearestOrder};
        if (act.geoMeasure != null) {
            act.geoMeasure.drawRoute(graphics, navHighlight, width / 2, height / 2, width, height, west, north, spanX, spanY, 0, 0);
            // updateNearest runs after drawRoute with the current centre, so the section found now
            // is highlighted on the next draw.
            act.geoMeasure.updateNearest(centerY / 1E06F, centerX / 1E06F);
        }
        if (act.auxController != null) {
            // The line runs from the moving bookmark's position to the overlay centre.
            graphics.drawLine((int) ((long) width * ((int) (act.auxController.bookmark.lon * 1E06) - west) / spanX),
                    (int) ((long) height * (north - (int) (act.auxController.bookmark.lat * 1E06)) / spanY), width / 2,
                    height / 2, MapConfig.targetPaint);
        }
        if (!ovColor && act.mapType != 0 && DispSettingAct.isScaleCircleEnabled(act)) {
            act.mapScale.drawLabels(graphics.canvas, 0, 0, west, north, spanX, spanY, width, height);
        }

        // the current track (0) and the background tracks (b + 1: cachedIndexLists/cachedPageLists) as
        // YahooMapView draws them, in the chosen style with their marks and labels; the point nearest the
        // centre (GeoUtil.selectTrackCandidate weighs the current track's against the others') is
        // selected, marked and described
        app.ui.TrackChart stack = act.layerStack;
        // The track arrays and lists are read while MainAct.lock is held.
        if (stack != null) {
            synchronized (MainAct.lock) {
                int cx = width / 2;
                int cy = height / 2;
                // Minimum segment length in overlay pixels: 16 at density 2 and overlay scale 1.
                int minSegment = (int) (8.0F * MainAct.density / overlayScale);
                boolean marksVisible = stack.distanceMarksVisible || stack.timeMarksVisible;
                app.ui.TrackPlayer cursor = act.activeTrackPoint;
                int cursorTrack = cursor == null ? -1 : cursor.trackIndex;
                // a player not running shows its track up to its point
                boolean cursorLimited = cursor != null && !cursor.running;
                // forcedTrackIndex applies only without a track player; otherwise -1 lets every
                // track compete.
                int forced = cursor == null ? act.forcedTrackIndex : -1;
                app.ui.TrackCandidate[] nearest = {new app.ui.TrackCandidate(), new app.ui.TrackCandidate()};
                // A score of -1 means no candidate yet; the first point inside the area takes the
                // slot.
                nearest[0].score = nearest[1].score = -1;
                int endX = 0;
                int endY = 0;
                // Track 0 is the current track. Tracks 1 to 29 read entries 0 to 28 of both cached
                // lists and of trackPaints, so each of those needs a slot per track, null where a
                // track is empty.
                for (int t = 0; t < 30; t++) {
                    int[] lons = t == 0 ? act.baseLons : (int[]) act.cachedIndexLists.get(t - 1);
                    int[] lats = t == 0 ? act.baseLats : (int[]) act.cachedPageLists.get(t - 1);
                    // A missing or empty track is skipped.
                    if (lons == null || lons.length == 0) {
                        continue;
                    }
                    Paint paint = t == 0 ? ui.MapState.trackPaint : ui.MapState.trackPaints[t - 1];
                    // The measure range is highlighted only while measuring, when this track has a
                    // range start, bookmark points are loaded and the passed-mode setting is not
                    // 2.
                    boolean navRange = MapOverlay.showMeasure && stack.rangeStarts[t] >= 0 && act.bkPointList != null
                            && DispSettingAct.getPassedMode(act) != 2;
                    int lastX = 0;
                    int lastY = 0;
                    int arrowX = 0;
                    int arrowY = 0;
                    // With a paused player on this track, drawing stops at its currentIndex, so
                    // the track shows only up to the player's point.
                    for (int idx = 0; idx < lons.length && !(cursorLimited && cursorTrack == t && idx >= cursor.currentIndex); idx++) {
                        int x = (int) ((long) width * (lons[idx] - west) / spanX);
                        // Linear placement over the span, widened to long as above; latitude is
                        // flipped so that north is y = 0.
                        int y = (int) ((long) height * (north - lats[idx]) / spanY);
                        // points on the pixel of the last one drawn (but the last) add only their label
                        boolean thin = idx != lons.length - 1 && cursorTrack != t && ui.MapState.skipTrackpoint;
                        boolean inside = x > 0 && x < width && y > 0 && y < height;
                        if (thin && x == lastX && y == lastY) {
                            if (stack.labelsVisible) {
                                graphics.drawPointLabel(act, t, idx, x, y);
                            }
                            continue;
                        }
                        // A point that is too close draws no segment, mark or dot and leaves lastX
                        // and lastY unchanged, so the next segment starts from the last point
                        // actually drawn.
                        boolean tooClose = thin && Math.abs(x - lastX) < minSegment && Math.abs(y - lastY) < minSegment;
                        // Only segments that cross the viewport are drawn; the first point of a
                        // track has no segment.
                        if (!tooClose && idx > 0 && GeoUtil.segmentCrossesViewport(lastX, lastY, x, y, width, height)) {
                            if (navHighlight || stack.isLineVisible()) {
                                // With navHighlight, the measured stretch of the selected track
                                // gets the highlight; otherwise the measure range of any track
                                // does. The highlight is drawn under the track line.
                                if (navHighlight ? stack.dataSetIndex == t && isMeasureSelected(idx, stack.selectedIndex, navSegments)
                                        : navRange && stack.isInRange(t, idx)) {
                                    graphics.drawLine(lastX, lastY, x, y, ui.MapState.highlightPaint);
                                }
                                graphics.drawTrackLine(lastX, lastY, x, y, paint);
                            }
                            // Arrows are drawn only with no player, never on the share image, and
                            // only at least 120 screen pixels in x or y from the last arrow.
                            // arrowX and arrowY start at 0, so the first arrow falls at the first
                            // point far enough from the origin.
                            if (MapConfig.showArrows && !ovColor && cursor == null
                                    && (Math.abs(arrowX - x) * overlayScale > 120.0F || Math.abs(arrowY - y) * overlayScale > 120.0F)) {
                                graphics.drawArrow(t == 0 ? 0 : 1, lastX, lastY, x, y);
                                arrowX = x;
                                arrowY = y;
                            }
                            // the end of the GPS log being recorded, or of the part a track player has shown
                            if (cursorLimited && cursorTrack == t ? idx == cursor.currentIndex - 1 && cursor.showArrow
                                    : t == 0 && idx == lons.length - 1 && !ovColor && act.forwardGeocoder != null
                                    && DispSettingAct.isEndMarkShown(act)) {
                                graphics.drawLastSegment(lastX, lastY, x, y);
                            }
                        }
                        // Marks, labels, dots and the nearest-point scoring apply only to points
                        // strictly inside the area; points on the edge are excluded.
                        if (inside) {
                            if (marksVisible && !tooClose) {
                                graphics.drawMark(act, t, idx, x, y);
                            }
                            if (stack.labelsVisible) {
                                graphics.drawPointLabel(act, t, idx, x, y);
                            }
                            if (stack.isPointsVisible() && !tooClose) {
                                graphics.drawPoint(t == 0 ? 0 : 1, x, y);
                            }
                            // Manhattan pixels to the centre, more for a segment against the last drag
                            int dist = Math.abs(x - cx) + Math.abs(y - cy) + (idx == 0 ? 0
                                    : angleWeight((float) Math.atan2(lats[idx - 1] - lats[idx], lons[idx] - lons[idx - 1])));
                            // The current track competes in slot 0 and all background tracks in
                            // slot 1; selectTrackCandidate then picks between the two.
                            app.ui.TrackCandidate c = nearest[t == 0 ? 0 : 1];
                            // With a forced track above 0, only that background track competes
                            // with the current one.
                            if ((t == 0 || forced <= 0 || forced == t) && (dist < c.score || c.score < 0)) {
                                c.score = dist;
                                // trackIndex is t - 1, so the current track stores -1 and
                                // background track t stores its list index.
                                c.trackIndex = t - 1;
                                c.pointIndex = idx;
                                c.lat = lats[idx];
                                c.lon = lons[idx];
                            }
                        }
                        if (!tooClose) {
                            lastX = x;
                            lastY = y;
                        }
                    }
                    // the GPS log's last fix is drawn as the position
                    if (t == 0 && act.forwardGeocoder != null && cursor == null) {
                        // The last drawn point of the current track, kept only while a GPS log is
                        // recorded and no player runs.
                        endX = lastX;
                        endY = lastY;
                    }
                }
                // A null choice clears the point description.
                app.ui.TrackCandidate chosen = GeoUtil.selectTrackCandidate(act, nearest[0], nearest[1]);
                if (chosen == null) {
                    act.showTrackPointDesc(-1);
                } else {
                    int x = (int) ((long) width * (chosen.lon - west) / spanX);
                    int y = (int) ((long) height * (north - chosen.lat) / spanY);
                    if (!ovColor) {
                        // While the log's end is known and the GPS is not cancelled, the current
                        // location is drawn at the end, and the selection marker is added only
                        // when it lies elsewhere.
                        if ((endX != 0 || endY != 0) && !act.gpsController.cancelled) {
                            if (x != endX || y != endY) {
                                graphics.drawPosition(x, y);
                            }
                            graphics.drawCurrentLocation(act, endX, endY);
                        } else {
                            graphics.drawPosition(x, y);
                        }
                    }
                    // The description shows the point index only when the stack's showIndex is on;
                    // otherwise it gets -1.
                    act.showTrackPointDesc(stack.showIndex ? chosen.pointIndex : -1);
                    stack.setSelectedIndex(chosen.pointIndex);
                    if (!MapOverlay.showMeasure) {
                        updateProgress(act, chosen.pointIndex, stack.dataSetIndex);
                    }
                    // The chosen point's Manhattan distance to the centre is kept; the next draw's
                    // navHighlight test compares it with navHighlightDistance.
                    stack.marker = Math.abs(x - cx) + Math.abs(y - cy);
                }
            }
        }

        if (!ovColor) {
            // Pin positions are rebuilt on each main-map draw, so a pin that has scrolled away
            // cannot be tapped at an old position.
            act.extraMap.clear();
        }
        java.util.ArrayList list = act.bookmarkList;
        if (list != null && !list.isEmpty()) {
            app.ui.BookmarkEntry bookmark = new app.ui.BookmarkEntry();
            String[] slots = new String[21];
            float zoom = graphics.zoom;
            for (int i = 0; i < list.size(); i++) {
                try {
                    // One entry object and one slot array are reused for all records; a record
                    // that fails to parse is skipped.
                    bookmark.parseInto((String) list.get(i), slots);
                } catch (RuntimeException e) {
                    continue;
                }
                // a mark record holds the longitude first (lonMicro) and the latitude second (latMicro)
                if (bookmark.lonMicro < west || bookmark.lonMicro > east
                        || bookmark.latMicro < south || bookmark.latMicro > north) {
                    continue;
                }
                // Doubles are used here, so nothing overflows; the positions stay in overlay
                // pixels until they are multiplied by graphics.zoom below.
                float x = (float) ((double) width * (bookmark.lonMicro - west) / spanX);
                float y = (float) ((double) height * (north - bookmark.latMicro) / spanY);
                // shortC is used unless it is -1; any index outside the pin table falls back to
                // pin 0.
                int pin = bookmark.shortC != -1 ? bookmark.shortC : bookmark.altitudeCode;
                if (pin < 0 || pin >= CommonGraphics.pinCount) {
                    pin = 0;
                }
                // Each pin is decoded once per pin index and kept for all later draws of any view.
                Bitmap bitmap = pinBitmaps.get(pin);
                if (bitmap == null) {
                    bitmap = CommonGraphics.getBitmap(act, CommonGraphics.pinDrawableIds[pin]);
                    pinBitmaps.put(pin, bitmap);
                }
                float sx = x * zoom;
                float sy = y * zoom;
                if (bitmap != null) {
                    // The anchor is the pin's tip, in the bitmap's pixels.
                    graphics.canvas.drawBitmap(bitmap, sx - CommonGraphics.pinAnchorBytes[pin * 2],
                            sy - CommonGraphics.pinAnchorBytes[pin * 2 + 1], null);
                }
                String label = bookmark.label != null ? bookmark.label : bookmark.name;
                if (label != null && label.length() != 0) {
                    // Each label is drawn twice, outline then fill, so the text stays readable on
                    // any map colour.
                    graphics.canvas.drawText(label, sx + 4.0F, sy, CommonGraphics.pinStrokePaint);
                    graphics.canvas.drawText(label, sx + 4.0F, sy, CommonGraphics.pinFillPaint);
                }
                if (!ovColor && offsetAdjust == 0) {
                    // Keyed by the record's index in bookmarkList, with the screen positions
                    // already multiplied by zoom.
                    act.extraMap.put(i, new Integer[]{(int) sx, (int) sy});
                }
            }
        }

        // the nearby points of the online records; the one at the centre goes to the records buttons
        if (act.pointsY != null) {
            // drawUserPoints returns the point at the centre, which updateYrecInfo receives.
            act.updateYrecInfo(graphics.drawUserPoints(act.pointsY, ovColor, width / 2, height / 2, width, height,
                    west, north, spanX, spanY, 0, 0));
        }
        if (MapOverlay.navState != null && !ovColor) {
            MapOverlay.navState.drawOverlay(graphics, act.mapScale, width / 2, height / 2, width, height, west, north, spanX,
                    spanY, 0, 0);
        }
        if (!ov && act.mapScale != null) {
            act.mapScale.drawGpsCircle(graphics, 0, 0, west, north, spanX, spanY, width, height);
        }
    }

    // ---- the map image for the watch (smart.ImageProvider, map modes 0 and 99)

    /**
     * The GSI map of w x h pixels around (x, y) (1e-6 degrees, longitude first) at zoom, drawn as
     * ImageProvider draws the tile maps: the standard tiles (the relief tiles with relief) from
     * the disk cache or else the network, the "not cached" tile where none comes, then the GPS
     * log (SW_DYT), the auto-loaded tracks (SW_DTL) and the bookmark pins with ImageProvider's
     * paints. With frameOnly only the frame goes into info and null is returned.
     */
    public static Bitmap renderMap(Context context, int w, int h, int zoom, int x, int y,
            boolean frameOnly, RenderInfo info, boolean relief) {
        // Same level cap as the view: zoom 19 uses level 18 tiles at scale 2.
        int tileZoom = Math.min(zoom, maxTileLevel);
        int scale = 1 << (zoom - tileZoom);
        int[] px = new int[2];
        GeoUtil.microDegToPixel(x, y, tileZoom, px);
        // the image's top-left corner in pixels of the tile zoom
        float left = px[0] - w / 2.0F / scale;
        // left and top are in tile-zoom pixels: a 320-pixel-wide image at scale 2 starts 80 tile
        // pixels left of the centre.
        float top = px[1] - h / 2.0F / scale;
        if (frameOnly) {
            int[] se = new int[2];
            // px is reused here to hold the north-west corner in microdegrees.
            GeoUtil.pixelToMicroDeg(px, left, top, tileZoom);
            GeoUtil.pixelToMicroDeg(se, left + (float) w / scale, top + (float) h / scale, tileZoom);
            info.width = w;
            info.minX = px[0];
            info.spanX = se[0] - px[0];
            info.height = h;
            info.minY = px[1];
            // minY is the north edge and spanY is north minus south, so it is positive for a
            // normal frame.
            info.spanY = px[1] - se[1];
            info.scale = 1.0F;
            return null;
        }
        // The static application context is set before the tile calls below.
        MainAct.appContext = context.getApplicationContext();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Bitmap missing = BitmapFactory.decodeResource(context.getResources(), R.drawable.sw_nocached);
        // Type 2 is used for relief and type 1 otherwise, following ImageLoader2's numbering of
        // tile kinds.
        int mapType = relief ? 2 : 1;
        boolean pathStyle = SettingsStore.isCyberJpCacheOnSd(context);
        HashSet failedUrls = new HashSet();
        Date date = new Date(0L);
        int tiles = 1 << tileZoom;
        Rect dst = new Rect();
        // The loop bounds are in tile pixels, with the image's width and height divided by the
        // scale.
        for (int ty = (int) Math.floor(top / 256); ty * 256 < top + (float) h / scale; ty++) {
            for (int tx = (int) Math.floor(left / 256); tx * 256 < left + (float) w / scale; tx++) {
                // Back to image pixels: a tile at 256 tile pixels with left = 200 at scale 2
                // starts at x = 112.
                int dx = (int) ((tx * 256 - left) * scale);
                int dy = (int) ((ty * 256 - top) * scale);
                dst.set(dx, dy, dx + 256 * scale, dy + 256 * scale);
                Bitmap tile = null;
                // Rows outside the world, and tiles that are neither cached nor downloaded, get
                // the missing-tile bitmap at the tile's corner, unscaled.
                if (ty >= 0 && ty < tiles) {
                    int wx = Math.floorMod(tx, tiles);
                    tile = ImageLoader2.getCachedMapImage(wx, ty, tileZoom, mapType, date);
                    if (tile == null) {
                        tile = ImageLoader2.loadMapImage(failedUrls, wx, ty, tileZoom, mapType, pathStyle, date);
                    }
                }
                if (tile != null) {
                    canvas.drawBitmap(tile, null, dst, null);
                } else {
                    canvas.drawBitmap(missing, dx, dy, null);
                }
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int colorIndex = 0;
        // Both track layers default to on when the preferences hold no value.
        if (sp.getBoolean("SW_DYT", true)) {
            Pair[] route = RouteLoader.loadRoute(context);
            if (route != null) {
                ArrayList<int[]> points = new ArrayList<>(route.length);
                for (Pair p : route) {
                    points.add(new int[]{(Integer) p.first, (Integer) p.second});
                }
                drawWatchLine(canvas, points, SettingsStore.getTrackLineColor(context, -1), left, top, tileZoom, scale, w, h);
                // After a drawn route, the auto-loaded tracks take colours from index 0; without a
                // route, the first of them uses -1, the route's colour.
                colorIndex = 1;
            }
            // The route is handed back even when nothing was loaded (null).
            releaseRoute(route);
        }
        if (sp.getBoolean("SW_DTL", true)) {
            // Each auto-load track is read from its cache file by id as Waypoint objects in
            // degrees, which are turned into microdegrees.
            for (String id : SettingsStore.loadAutoLoadTracks(context).keySet()) {
                ArrayList list = BookmarkStorage.readAllPosList(AsyncLoadTask.cacheFile(context, id));
                ArrayList<int[]> points = new ArrayList<>(list.size());
                for (Object o : list) {
                    Waypoint p = (Waypoint) o;
                    points.add(new int[]{(int) (p.lon * 1E06), (int) (p.lat * 1E06)});
                }
                drawWatchLine(canvas, points, SettingsStore.getTrackLineColor(context, colorIndex - 1), left, top, tileZoom, scale, w, h);
                colorIndex++;
            }
        }
        BookmarkEntry bk = new BookmarkEntry();
        String[] slots = new String[21];
        for (String line : BookmarkEntry.loadRawList(context)) {
            bk.parseInto(line, slots);
            GeoUtil.microDegToPixel((int) (bk.lon * 1E06), (int) (bk.lat * 1E06), tileZoom, px);
            float bx = (px[0] - left) * scale;
            float by = (px[1] - top) * scale;
            // The pin image is placed 16 pixels left of and 32 above the point, and the name just
            // under it, outline then fill.
            canvas.drawBitmap(ImageProvider.pinBitmap, bx - 16, by - 32, null);
            canvas.drawText(bk.name, bx - 1, by - 1 + ImageProvider.textSize, ImageProvider.outlinePaint);
            canvas.drawText(bk.name, bx - 1, by - 1 + ImageProvider.textSize, ImageProvider.textPaint);
        }
        return bitmap;
    }

    /** Joins the points (1e-6 degrees, longitude first) where a segment shows in the w x h image. */
    private static void drawWatchLine(Canvas canvas, ArrayList<int[]> points, int color, float left, float top,
            int tileZoom, int scale, int w, int h) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        int[] px = new int[2];
        int prevX = 0, prevY = 0;
        for (int i = 0; i < points.size(); i++) {
            GeoUtil.microDegToPixel(points.get(i)[0], points.get(i)[1], tileZoom, px);
            // Image pixels are computed from tile-zoom pixels, as for the tiles above.
            int x = (int) ((px[0] - left) * scale);
            int y = (int) ((px[1] - top) * scale);
            // Repeats of the same pixel and segments outside the image are skipped, but prev
            // always moves on, so a skipped segment is never bridged.
            if (i > 0 && (x != prevX || y != prevY) && GeoUtil.segmentCrossesViewport(prevX, prevY, x, y, w, h)) {
                canvas.drawLine(prevX, prevY, x, y, paint);
            }
            prevX = x;
            prevY = y;
        }
    }

    /** Hands a route from RouteLoader.loadRoute back when its drawing is done, for the next load. */
    public static void releaseRoute(Pair[] route) {
        RouteLoader.release(route);
    }

    // ---- MapViewCallback

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding keeps the view's layout space (INVISIBLE, not GONE).
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clear() {
        invalidate();
    }

    /** {longitude, latitude} in degrees, as the other views give it. */
    @Override
    public double[] getCenter() {
        // A new array on each call, in degrees, unlike the microdegree fields.
        return new double[]{centerX / 1E06, centerY / 1E06};
    }

    /** Longitude first, as TileMapView.moveTo and every postTrackPosition caller. */
    @Override
    public void moveTo(double x, double y, boolean isZoomUp) {
        // Degrees come in; microdegrees are stored.
        setCenter(x * 1E06, y * 1E06);
        onMapMoved(activity);
    }

    @Override
    public int[] getSelectedIds() {
        // Returns the same shared stateBuf as getZoomState.
        return getZoomState();
    }

    @Override
    public void dismiss() {
    }

    // ---- Overlay: the share dialog paints the map into its own bitmap

    @Override
    public void drawOn(Canvas canvas) {
        onDraw(canvas);
    }

    @Override
    public int getLayer() {
        return getHeight();
    }

    @Override
    public int getOrder() {
        return getWidth();
    }

    // ---- statics YahooMapView and ExternalMapView draw with

    /**
     * Yahoo levels at a GSI zoom index (zoomLevels) under this limit, zoom 18 and over, are the
     * detailed levels the GSI map serves: YahooMapView hands them to this view.
     */
    public static final int cyberLevelLimit = zoomLevels.length - maxTileLevel;

    /** The label of a GSI zoom index, its zoom level. */
    public static String levelLabel(int levelIndex) {
        // levelIndex must be 0..19; index 0 gives "19".
        return String.valueOf(zoomLevels[levelIndex]);
    }

    /**
     * True when track point idx lies on the stretch between the centre's nearest point and one of
     * points (the measured points on that track), counted as TrackChart.isInRange counts them.
     */
    public static boolean isMeasureSelected(int idx, int nearest, int[] points) {
        for (int point : points) {
            // The range is open on the nearest side: with nearest 10 and a point at 14, indexes 11
            // to 14 match and 10 does not.
            if ((idx > nearest && idx <= point) || (idx > point && idx <= nearest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With many bookmarks (skip mode 1, see MainAct.syncBookmarkSkipMode) the marks are thinned
     * for the zoom shown, width x height pixels over spanX x spanY microdegrees: of the marks in
     * one cell of 32 dp, the first is drawn (state 1) and the others hidden (state 2). The mode
     * then drops to 0 and the map is drawn again with the marks left. child: the child map's
     * states and mode.
     */
    public static void drawPoiClusters(MainAct act, int width, int height, int spanX, int spanY, int mapType,
            float ratio, boolean child) {
        byte[] states = child ? act.extraBytes : act.byteBuf;
        int[] lons = act.colorIndexes;
        int[] lats = act.colorIndexes2;
        if (states == null || lons == null || lats == null || width <= 0 || height <= 0) {
            return;
        }
        // At density 2 and ratio 1 a cell is 64 pixels; 640 pixels over 100,000 microdegrees give
        // cells of 10,000 microdegrees.
        float cell = 32.0F * MainAct.density / ratio;
        double cellX = Math.max(1.0, spanX * (double) cell / width);
        double cellY = Math.max(1.0, spanY * (double) cell / height);
        HashSet<Long> taken = new HashSet<>();
        synchronized (MainAct.syncLockA) {
            for (int i = 0; i < states.length && i < lons.length && i < lats.length; i++) {
                // The column goes in the high 32 bits and the row in the low 32 bits, masked so
                // that a negative row does not spill into the column.
                long key = ((long) Math.floor(lons[i] / cellX) << 32) | ((long) Math.floor(lats[i] / cellY) & 0xffffffffL);
                // The first mark in a cell claims it (state 1) and every later mark there is
                // hidden (state 2), so list order decides which mark shows.
                states[i] = taken.add(key) ? (byte) 1 : (byte) 2;
            }
            // The child map and the main map each set their own counter to 0, under the same lock
            // as the states.
            if (child) {
                act.pendingIndex = 0;
            } else {
                act.pendingCount = 0;
            }
        }
        act.refreshOverlay();
    }

    /**
     * Marks the bookmark labels that would cover a label placed before them, on a map of width x
     * height pixels (times ratio on screen) over spanX x spanY microdegrees from (west, north),
     * shifted by (offsetX, offsetY): their indexes go to MapOverlay.pendingTiles, whose labels
     * CommonGraphics.drawPoi leaves out. The last three ints are not read. It also starts the
     * extended labels that drawPoi shows in the measure display (MainAct.categories).
     */
    public static void drawPoiLayer(MainAct act, int width, int height, int west, int north, int spanX, int spanY,
            int mapType, int offsetX, int offsetY, int unusedA, int unusedB, int unusedC, float ratio) {
        int[] lons = act.colorIndexes;
        int[] lats = act.colorIndexes2;
        String[] labels = act.menuLabels;
        if (lons == null || lats == null || labels == null || spanX <= 0 || spanY <= 0) {
            return;
        }
        HashSet<Integer> hidden = new HashSet<>();
        ArrayList<android.graphics.RectF> placed = new ArrayList<>();
        Paint paint = CommonGraphics.pinFillPaint;
        float textHeight = paint.getTextSize();
        for (int i = 0; i < lons.length && i < lats.length && i < labels.length; i++) {
            String label = labels[i];
            if (label == null || label.length() == 0) {
                continue;
            }
            // The offset shifts the point before projection, and ratio scales the result to screen
            // pixels.
            float x = ratio * (float) ((double) width * (lons[i] + offsetX - west) / spanX);
            float y = ratio * (float) ((double) height * (north - lats[i] - offsetY) / spanY);
            // Labels off screen are skipped and reserve no space.
            if (x < 0 || y < 0 || x > width * ratio || y > height * ratio) {
                continue;
            }
            // The box starts 4 pixels right of the point and spans the label's measured width;
            // vertically it runs from one text height above the point down to the point.
            android.graphics.RectF box = new android.graphics.RectF(x + 4.0F, y - textHeight, x + 4.0F + paint.measureText(label), y);
            boolean covered = false;
            for (android.graphics.RectF other : placed) {
                // Greedy placement: earlier labels always win, and a label overlapping any placed
                // box is hidden and reserves no space itself.
                if (android.graphics.RectF.intersects(box, other)) {
                    covered = true;
                    break;
                }
            }
            if (covered) {
                hidden.add(i);
            } else {
                placed.add(box);
            }
        }
        // The whole set is replaced on each call.
        MapOverlay.pendingTiles = hidden;
        // In the measure display the bookmarks near the centre get extended labels (distance,
        // altitude, rainfall, sun times; Action kind 0, off the UI thread), at most every 2 s.
        long now = System.currentTimeMillis();
        // BookmarkEntry.loaded is set before the thread starts, so no second thread starts while
        // it stays true; the 2 s stamp spaces the starts apart.
        if (MapOverlay.showMeasure && !BookmarkEntry.loaded && now >= nextLabelTime && act.bookmarkList != null) {
            BookmarkEntry.loaded = true;
            nextLabelTime = now + 2000L;
            // The thread gets the centre of the area, with the offset taken back out.
            new Thread(new app.ui.Action(act, west + spanX / 2 - offsetX, north - spanY / 2 - offsetY, 0)).start();
        }
    }

    /** The next time (ms) drawPoiLayer may start the extended bookmark labels again. */
    public static long nextLabelTime;

    /** The next time (ms) the map views may list the places near their centre again. */
    public static long nextPlaceNameTime;

    /**
     * Lists the bookmarks near (lonE6, latE6), the map centre, with their straight distances in the
     * jump history (GeoUtil.buildJumpList, off the UI thread), at most once every 2 s.
     */
    public static void requestPlaceName(final MainAct act, final int lonE6, final int latE6) {
        // Only stamps the time and starts the thread; the 2 s spacing holds because callers check
        // nextPlaceNameTime first.
        nextPlaceNameTime = System.currentTimeMillis() + 2000L;
        new Thread() {
            @Override
            public void run() {
                GeoUtil.buildJumpList(act, lonE6, latE6, false);
            }
        }.start();
    }

    private static int progressTrack = -1;
    private static int progressIndex = -1;

    /**
     * The point of a track nearest to the map centre changed to index of track (0 the current
     * track, n the layer n - 1): the jump history lists the bookmarks by their distance along the
     * tracks from that point (GeoUtil.buildJumpList, off the UI thread), at most once every 2 s as
     * requestPlaceName.
     */
    public static void updateProgress(final MainAct act, int index, int track) {
        // A negative index, the same point as last time, or a call within 2 s of the last listing
        // by either method does nothing.
        if (index < 0 || (index == progressIndex && track == progressTrack)
                || System.currentTimeMillis() < nextPlaceNameTime) {
            return;
        }
        int[] lons = track == 0 ? act.baseLons : (int[]) act.cachedIndexLists.get(track - 1);
        int[] lats = track == 0 ? act.baseLats : (int[]) act.cachedPageLists.get(track - 1);
        if (lons == null || lats == null || index >= lons.length || index >= lats.length) {
            return;
        }
        // Recorded only when a thread starts, so a point skipped by the timer is tried again on a
        // later draw.
        progressIndex = index;
        progressTrack = track;
        nextPlaceNameTime = System.currentTimeMillis() + 2000L;
        final int lonE6 = lons[index];
        final int latE6 = lats[index];
        new Thread() {
            @Override
            public void run() {
                GeoUtil.buildJumpList(act, lonE6, latE6, true);
            }
        }.start();
    }
}
