package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.GeoUtil;
import app.ui.ImageLoader2;
import app.ui.MapOverlay;
import app.ui.MapRenderTask;
import app.ui.MapViewCallback;
import app.ui.Overlay;
import app.ui.ScaleBar;
import app.ui.SettingsStore;
import app.ui.TileImageLoader;

/**
 * The default map (map type 0): GSI topographic tiles from cyberjapandata.gsi.go.jp, fetched and
 * cached by ImageLoader2. The centre is kept in microdegrees (centerX longitude, centerY latitude)
 * and the zoom as an index into zoomLevels, index 0 being the most detailed level.
 */
public class CyberJpMapView extends View implements MapViewCallback, Overlay {
    private static final String TAG = "**chiz CyberJpMapView";

    /** Tile levels offered by the view, most detailed first; levels above 18 scale up level 18. */
    public static final int[] zoomLevels = {19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    public static final int[] levelTable = zoomLevels;
    public static final int[] zoomTable = zoomLevels;
    public static final int[] zoomValues = zoomLevels;
    public static final int[] mapTypeIds = zoomLevels;
    public static final int[] scaleValues = zoomLevels;
    /** Maps a clip-setting position to an index of zoomLevels. */
    public static final int[] zoomIndexMap = new int[zoomLevels.length];
    /** Share of the way covered after each of the 10 steps of an animated scroll (ease-out). */
    public static final float[] scrollInterpolator = {0.19F, 0.35F, 0.5F, 0.62F, 0.73F, 0.82F, 0.89F, 0.94F, 0.98F, 1.0F};
    public static final int[] levelIndexTable = zoomIndexMap;
    public static final int[] zoomOffsets = zoomIndexMap;
    static {
        for (int i = 0; i < zoomIndexMap.length; i++) {
            zoomIndexMap[i] = i;
        }
    }
    public static final int maxTileLevel = 18;
    /** The largest zoom index, the least detailed level. */
    public static final int maxZoomLevel = zoomLevels.length - 1;
    public static final int maxScaleIndex = zoomLevels.length - 1;
    public static int highZoomLevel;
    public static int lowZoomLevel;
    public static int overZoomImageLevel;
    public static int normalImageLevel;
    /** Levels the loader keeps besides its current one. */
    public static int lowerZoom = -1;
    public static int upperZoom = -1;
    public static int overlayZoom = -1;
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
    public final Handler handler = new Handler();
    public final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final Paint emptyPaint = new Paint();
    public final Rect tileRect = new Rect();
    public final int[] pixel = new int[2];
    public final int[] stateBuf = new int[2];
    public final Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    public float touchX;
    public float touchY;
    public boolean dragging;

    public CyberJpMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        if (context instanceof MainAct) {
            mainAct = (MainAct) context;
        }
        useCuhs = SettingsStore.isCuhs(context);
        reliefLevel = SettingsStore.getReliefF(context);
        emptyPaint.setColor(Color.rgb(0xe8, 0xe8, 0xe0));
        tileLoader = new ImageLoader2(256, handler, 2);
        // posted by the loader whenever a downloaded tile lands in its cache
        tileLoader.info = redrawTask;
        Thread loaderThread = new Thread(tileLoader, "CyberJpImageLoader");
        loaderThread.setDaemon(true);
        loaderThread.start();
    }

    // ---- statics called by the other views and screens

    public static void log(String msg) {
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
        int levels = Math.round((float) (Math.log(scale) / Math.log(2.0)));
        int result = Math.max(min, Math.min(max, index - levels));
        if (steps != null) {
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
        lastScrollTime = System.currentTimeMillis();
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
        MapOverlay.lastTrailTime = System.currentTimeMillis();
    }

    /** While a finger is on the map the follow stays paused. */
    public static void setTouching(Activity act, boolean touching) {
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

    public static void setUserInteracting(Activity act, boolean touching) {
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
            MainAct.densityScale = act.getResources().getDisplayMetrics().density;
        }
    }

    /** Pixels to scroll for a direction key: {dx, dy}, or null for any other key. */
    public static int[] keyToScroll(int keyCode) {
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
        return new int[]{(int) (event.getX() * step), (int) (event.getY() * step)};
    }

    /** Letter keys with a meta key stand for the direction keys on keyboards without them. */
    public static int toKeyAction(int keyCode, int metaState) {
        if ((metaState & KeyEvent.META_ALT_ON) != 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_H: return KeyEvent.KEYCODE_DPAD_LEFT;
                case KeyEvent.KEYCODE_L: return KeyEvent.KEYCODE_DPAD_RIGHT;
                case KeyEvent.KEYCODE_K: return KeyEvent.KEYCODE_DPAD_UP;
                case KeyEvent.KEYCODE_J: return KeyEvent.KEYCODE_DPAD_DOWN;
            }
        }
        return keyCode;
    }

    /** Inertial scroll speed for a drag of the given pixels, scaled by screen density. */
    public static int toKanseiSpeed(Activity act, int pixels) {
        return (int) (pixels / Math.max(MainAct.densityScale, 1.0F));
    }

    public static int inertiaSpeed(Activity act, int pixels) {
        return toKanseiSpeed(act, pixels);
    }

    /** Two headings in degrees point the same way when they differ by less than 45. */
    public static boolean isSameDirection(double angle1, float angle2) {
        double diff = Math.abs(angle1 - angle2) % 360.0;
        if (diff > 180.0) {
            diff = 360.0 - diff;
        }
        return diff < 45.0;
    }

    /** Cost added to a route segment for its turn angle in degrees: 0 straight, 1 reversed. */
    public static float angleWeight(float angle) {
        float a = Math.abs(angle) % 360.0F;
        if (a > 180.0F) {
            a = 360.0F - a;
        }
        return a / 180.0F;
    }

    public static void finishAfterLocationSetting(MainAct act) {
        act.finish();
    }

    // ---- the view

    public final void setCenter(double lonE6, double latE6) {
        centerX = lonE6;
        centerY = latE6;
        invalidate();
    }

    public final void applyZoomLevel(int level) {
        zoomLevel = level;
        int index = GeoUtil.indexOfInt(zoomLevels, level);
        if (index >= 0) {
            zoomIndex = index;
        }
        if (tileLoader != null) {
            tileLoader.currentZoom = Math.min(level, maxTileLevel);
        }
        lastZoom = level;
        invalidate();
    }

    public final void setZoomIndex(int index) {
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

    /** The recache button: drops the tiles held in memory so the visible ones are fetched again. */
    public final void redrawNow(int dx, int dy, Canvas canvas, boolean notDragging) {
        if (notDragging && tileLoader != null) {
            tileLoader.imageCache.clear();
        }
        moveBy(dx, dy);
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
        if (steps > 1 && (Math.abs(centerX - destX) > 3.0 || Math.abs(centerY - destY) > 3.0)) {
            setCenter(startX, startY);
            handler.postDelayed(new MapRenderTask(this, startX, dx, curve, steps, startY, dy, destX, destY, 0), 20L);
            return;
        }
        setCenter(destX, destY);
        onMapMoved(activity);
    }

    /** Moves the centre by screen pixels. */
    public final void moveBy(int dx, int dy) {
        int tileZoom = Math.min(zoomLevel, maxTileLevel);
        float scale = 1 << (zoomLevel - tileZoom);
        GeoUtil.microDegToPixel((int) centerX, (int) centerY, tileZoom, pixel);
        int[] ret = new int[2];
        GeoUtil.pixelToMicroDeg(ret, pixel[0] + dx / scale, pixel[1] + dy / scale, tileZoom);
        centerX = ret[0];
        centerY = ret[1];
        onMapMoved(activity);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                dragging = true;
                setTouching(activity, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int dx = (int) (touchX - event.getX());
                    int dy = (int) (touchY - event.getY());
                    touchX = event.getX();
                    touchY = event.getY();
                    cancelFollow(activity);
                    moveBy(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setTouching(activity, false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws the tiles around the centre. A tile not yet in the loader's cache is queued with a
     * redraw to run when it arrives, and its square is left plain meanwhile.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        int tileZoom = Math.min(zoomLevel, maxTileLevel);
        int size = 256 << (zoomLevel - tileZoom);
        GeoUtil.microDegToPixel((int) centerX, (int) centerY, tileZoom, pixel);
        int scale = size / 256;
        int left = w / 2 - pixel[0] * scale;
        int top = h / 2 - pixel[1] * scale;
        int firstX = Math.floorDiv(-left, size);
        int firstY = Math.floorDiv(-top, size);
        int tiles = 1 << tileZoom;
        boolean requested = false;
        for (int ty = firstY; top + ty * size < h; ty++) {
            for (int tx = firstX; left + tx * size < w; tx++) {
                tileRect.set(left + tx * size, top + ty * size, left + (tx + 1) * size, top + (ty + 1) * size);
                if (ty < 0 || ty >= tiles) {
                    canvas.drawRect(tileRect, emptyPaint);
                    continue;
                }
                int wx = Math.floorMod(tx, tiles);
                String key = ImageLoader2.makeTileKey(wx, ty, tileZoom, 1);
                Bitmap bmp = tileLoader == null ? null : (Bitmap) tileLoader.imageCache.get(key);
                if (bmp != null && !bmp.isRecycled()) {
                    canvas.drawBitmap(bmp, null, tileRect, tilePaint);
                } else {
                    canvas.drawRect(tileRect, emptyPaint);
                    if (tileLoader != null) {
                        tileLoader.pendingTiles.put(key, redrawTask);
                        requested = true;
                    }
                }
            }
        }
        if (requested && ImageLoader2.wakeSignal != null) {
            ImageLoader2.wakeSignal.release();
        }
        drawGpsCircle(canvas, left, top, tileZoom, scale);
    }

    /**
     * The GPS accuracy circle that GpsController leaves in the activity's ScaleBar: its centre in
     * microdegrees and its radius in metres.
     */
    public final void drawGpsCircle(Canvas canvas, int left, int top, int tileZoom, int scale) {
        ScaleBar circle = mainAct == null ? null : mainAct.mapScale;
        if (circle == null || circle.accuracy <= 0.0F) {
            return;
        }
        int[] px = new int[2];
        GeoUtil.microDegToPixel(circle.centerX, circle.centerY, tileZoom, px);
        float x = left + px[0] * scale;
        float y = top + px[1] * scale;
        // ground resolution of the Web Mercator tiles: 156543.03 m per pixel at the equator, zoom 0
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(circle.centerY / 1E06)) / (1 << tileZoom) / scale;
        float radius = (float) (circle.accuracy / metersPerPixel);
        canvas.drawCircle(x, y, radius, circle.circlePaint);
        canvas.drawCircle(x, y, radius, circle.circleStroke);
    }

    // ---- MapViewCallback

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void clear() {
        invalidate();
    }

    /** {longitude, latitude} in degrees, as the other views give it. */
    @Override
    public double[] getCenter() {
        return new double[]{centerX / 1E06, centerY / 1E06};
    }

    /** Longitude first, as TileMapView.moveTo and every postTrackPosition caller. */
    @Override
    public void moveTo(double x, double y, boolean isZoomUp) {
        setCenter(x * 1E06, y * 1E06);
        onMapMoved(activity);
    }

    @Override
    public int[] getSelectedIds() {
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
}
