/*
 * A custom View that turns touch, key and trackball input into camera moves on a GoogleMap and
 * into app commands. The GoogleMap arrives through onMapReady. startView binds the view to its
 * MainAct context and builds the gesture detector; onDetachedFromWindow and refresh unbind it
 * again. Input is ignored until onDraw raises MapOverlay.skipTapOnce. Drags go through scrollMap,
 * which turns the pixel delta by the compass and heading angles before scrolling the camera. A
 * quick release starts continueScroll, which shrinks the scroll step and reschedules itself on the
 * handler. Much of the shared state lives in static fields of MapOverlay, ui.MapState and MainAct.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import app.ui.AppUtil;
import app.ui.BatchLoader;
import app.ui.BookmarkEditor;
import app.ui.CompassController;
import app.ui.GeoJsonFigureEditor;
import app.ui.GeoMeasure;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.MapDoubleTapListener;
import app.ui.MapGestureListener;
import app.ui.MapRunnable;
import app.ui.MapOverlay;
import app.ui.MapViewCallback;
import app.ui.Action;
import app.ui.Pair;
import app.ui.SettingsStore;
import app.ui.TrackChart;
import app.ui.TrackStore;

public class GoogleMapV2View extends View implements MapViewCallback, OnMapReadyCallback {
    /**
     * Multi-touch tracker from TrackStore. onTouchEvent asks it for pinch-zoom, rotation and drag
     * state, and calls refresh or release on it when a gesture ends.
     */
    public final GestureHandler gestureTracker;
    /**
     * Created in startView, so it is null before the view starts. onTouchEvent reaches it only
     * after its activity check, and startView sets the activity at the same moment.
     */
    public GestureDetector gestureDetector;
    /**
     * Set by startView from the context and cleared by onDetachedFromWindow and refresh.
     * onSizeChanged and onTouchEvent do nothing while it is null, and scrollMap reads it without a
     * check.
     */
    public MainAct activity;
    /**
     * True while an inertial scroll runs. A new touch-down, key press or trackball event clears
     * it, and continueScroll then stops at its next step.
     */
    public boolean kanseScrolling;
    public int viewWidth;
    public int viewHeight;
    /**
     * Half the width and height from the last size change. handleKeyAction measures a zoom-in
     * point's offset from here.
     */
    public int centerX;
    public int centerY;
    /**
     * Guards startView so that repeated attach or dismiss calls bind only once.
     */
    public boolean started;
    public final Handler handler;
    public boolean touchActive;
    /**
     * Previous pointer position. Each move measures its delta against it and then overwrites it,
     * and the release tap test reads it.
     */
    public int lastX;
    public int lastY;
    /**
     * Where the finger went down. It is recorded only when geoMeasure, auxController, navState and
     * gpsController are all null, and the release compares against it to tell a tap from a drag.
     */
    public int pressX;
    public int pressY;
    public long timestamp;
    /** The Google map under this view, handed over by its MapView. */
    public GoogleMap map;
    /**
     * Reused result array for getSelectedIds: index 0 holds the zoom index and index 1 the zoom
     * level.
     */
    public final int[] zoomState = new int[2];
    private static final String TAG = "**chiz GoogleMapV2View";
    /**
     * Google zoom level for each index, from closest (index 0 = 21) to farthest (index 16 = 4).
     * Level 9 is absent, so 10 is followed by 8. setInitCenter and getSelectedIds read it.
     */
    public static final int[] zoomLevels = {21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 8, 7, 6, 5, 4};
    public static final int[] zoomOffsets = {0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 13};
    public static final int[] zoomMaxLevels = {18, 17, 16, 15, 14, 13, 12, 11, 10, 8, 8, 7, 6, 5};
    /**
     * Highest valid index into zoomLevels, which is 16.
     */
    public static final int maxZoomIndex = zoomLevels.length - 1;
    /**
     * Element 1 is raised when a press starts on the compass, and element 0 is cleared on release.
     * Each release lowers a raised flag and acts on it once.
     */
    public final boolean[] touchFlags = new boolean[3];
    /**
     * Holds the last two move deltas, with element 0 the newest. They are reset on press and
     * shifted on each move while smoothRotation is on, then read on release to decide on a fling.
     */
    public final int[] recentDx = {0, 0};
    public final int[] recentDy = {0, 0};

    public GoogleMapV2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Matrix();
        new MapRunnable(this, 2);
        logDebug("new GoogleMapV2View");
        // The no-argument Handler binds to the constructing thread's looper, so every runnable
        // posted here runs on that thread.
        this.handler = new Handler();
        this.gestureTracker = TrackStore.createGestureHandler(context);
    }

    public static void logDebug(String message) {
        // Logs only when MainAct.debugMode is set.
        if (MainAct.debugMode) {
            Log.d(TAG, message);
        }
    }

    @Override
    public final void dismiss() {
        // Rebinds the view; startView does nothing if the view is already started.
        startView();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding happens on attach, which normally comes before the first size change, so
        // onSizeChanged already sees an activity.
        startView();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Clearing started lets the next attach run startView again. Clearing activity makes the
        // touch and size callbacks ignore input until then.
        if (this.started) {
            this.started = false;
            logDebug("onStop");
            activity = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        logDebug("onSizeChanged");
        if (this.activity != null) {
            // Pauses touch handling and inertial scrolling until the next onDraw raises the flag
            // again.
            MapOverlay.skipTapOnce = false;
            this.viewWidth = w;
            this.viewHeight = h;
            this.centerX = w / 2;
            this.centerY = h / 2;
            // Posted rather than run inline, so it executes on the handler's thread after this
            // callback returns.
            this.handler.post(new MapRunnable(this, 0));
            TrackChart trackChart = this.activity.layerStack;
            if (trackChart != null) {
                trackChart.invalidate();
            }

            // Passes the new pixel size to the activity's data source.
            this.activity.dataSource.setBounds(this.viewWidth, this.viewHeight);
        }
    }

    @Override
    public final void refresh() {
        // Unbinds the same way as onDetachedFromWindow but leaves the view attached, so only
        // dismiss or a reattach starts it again.
        if (this.started) {
            this.started = false;
            logDebug("onStop");
            this.activity = null;
        }

    }

    @Override
    public final void onDraw(Canvas canvas) {
        synchronized (this) {
        }
        // The first draw with labels hidden turns on touch handling and inertial scrolling, both
        // of which need skipTapOnce. With labels shown, this method leaves the flag unchanged.
        if (!MapOverlay.skipTapOnce && !ui.MapState.showLabels) {
            MapOverlay.skipTapOnce = true;
        }
    }

    /**
     * Always returns true, so the view keeps receiving the rest of each gesture even when it
     * ignores an event. The gesture detector sees each event first, and if it consumes the event
     * nothing else here runs.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (this.activity != null) {
            if (MapOverlay.skipTapOnce) {
                if (!this.gestureDetector.onTouchEvent(event)) {
                    int action = event.getAction();
                    int currentX = (int) event.getX();
                    int currentY = (int) event.getY();
                    CyberJpMapView.setTouching(this.activity, true);
                    boolean[] flags = this.touchFlags;
                    // Action 0 is ACTION_DOWN: it starts a fresh gesture by resetting the last
                    // position and the fling history.
                    if (action == 0) {
                        this.lastX = currentX;
                        this.lastY = currentY;
                        this.touchActive = true;
                        this.recentDx[0] = this.recentDx[1] = 0;
                        this.recentDy[0] = this.recentDy[1] = 0;
                        // A new press stops any running inertial scroll; continueScroll sees the
                        // cleared flag on its next step.
                        if (this.kanseScrolling) {
                            logDebug("Kanse scroll canceled");
                            this.kanseScrolling = false;
                        }

                        // A press on the compass only raises touchFlags[1] and rotatedFlag. The
                        // matching release does the compass work.
                        if (ui.MapState.hitCompass(currentX, currentY)) {
                            logDebug("ACTION_DOWN CompassView");
                            flags[1] = true;
                            this.activity.compassControl.rotatedFlag = true;
                            return true;
                        }

                        MainAct mainAct = this.activity;
                        // In plain browsing, a press only records its position and sets
                        // lastTapTime one second past the current time.
                        if (mainAct.geoMeasure == null && mainAct.auxController == null && MapOverlay.navState == null && mainAct.gpsController == null) {
                            this.pressX = currentX;
                            this.pressY = currentY;
                            ui.MapState.lastTapTime = System.currentTimeMillis() + 1000L;
                            return true;
                        }

                        int tapHalf = MapOverlay.tapRadius;
                        if (currentX > 0 - tapHalf && currentX < tapHalf && currentY > 0 - MapOverlay.barWidth && currentY < MapOverlay.barGap) {
                            logDebug("FIX measure point");
                            MainAct current = this.activity;
                            if (current.geoMeasure != null) {
                                getCenter();
                                throw null;
                            }
                            if (MapOverlay.navState != null) {
                                getCenter();
                                throw null;
                            }
                            if (current.gpsController != null) {
                                getCenter();
                                throw null;
                            }
                            if (current.auxController != null) {
                                getCenter();
                                throw null;
                            }
                            getCenter();
                            throw null;
                        }
                    } else {
                        int[] recentY = this.recentDy;
                        int[] recentX = this.recentDx;
                        GestureHandler tracker = this.gestureTracker;
                        // Release handling runs in priority order. A finished pinch zoom or
                        // rotation returns at once. Next, the shape editor finishes its shape, and
                        // an ending tracker drag returns. Only then come flag clean-up, the tap
                        // test and the fling.
                        if (action == 1) {
                            this.touchActive = false;
                            tracker.onHover(null);
                            if (tracker.isZoomed()) {
                                tracker.refresh();
                                this.activity.setPinchZoomDesc(null);
                                this.zoomByPinch(tracker.getLatitude());
                                return true;
                            }

                            if (tracker.isEnabled()) {
                                ui.MapState.rotateBy(tracker.getIndex());
                                tracker.refresh();
                                this.activity.setPinchZoomDesc(null);
                                ui.MapState.applyRotation(true);
                                this.clear();
                                return true;
                            }

                            GeoJsonFigureEditor navState = MapOverlay.navState;
                            if (navState != null) {
                                navState.finishShape(this);
                            }

                            if (tracker.isDragging()) {
                                tracker.release();
                                return true;
                            }

                            if (flags[0]) {
                                flags[0] = false;
                                this.invalidate();
                            }

                            // Ends a press that began on the compass. If exitingFlag is set, it is
                            // cleared and the heading reset to 0. Otherwise, with the compass
                            // initialised the renderer is switched off and exitingFlag raised when
                            // selectedIndex2 is at least 0. With no pending track launch,
                            // MapRunnable(this, 1) is posted. In the remaining case the renderer
                            // is switched on.
                            if (flags[1]) {
                                flags[1] = false;
                                MainAct mainAct = this.activity;
                                mainAct.compassControl.rotatedFlag = false;
                                AppUtil.checkVbdi4App(mainAct);
                                if (MainAct.exitingFlag) {
                                    MainAct.exitingFlag = false;
                                    MapOverlay.snappedHeading = 0.0F;
                                    this.updateCompass();
                                    this.invalidate();
                                } else if (MainAct.compassInitialized) {
                                    this.activity.switchRenderer(false, this);
                                    this.updateCompass();
                                    if (this.activity.selectedIndex2 >= 0) {
                                        MainAct.exitingFlag = true;
                                        this.updateCompass();
                                        this.invalidate();
                                    }
                                } else if (!MainAct.hasPendingTrackLaunch) {
                                    this.handler.post(new MapRunnable(this, 1));
                                } else {
                                    this.activity.switchRenderer(true, this);
                                    this.updateCompass();
                                }
                            }

                            // Counts as a tap only when the release lies strictly within tapRadius
                            // of the press on both axes. For example, with radius 20, press
                            // (100,200) and release (112,190) qualify.
                            if (Math.abs(currentX - this.pressX) < MapOverlay.tapRadius) {
                                int distanceY = Math.abs(currentY - this.pressY);
                                int tapRadius = MapOverlay.tapRadius;
                                if (distanceY < tapRadius) {
                                    MainAct mainAct = this.activity;
                                    int[] bounds = mainAct.dataSource.center;
                                    int tapX = this.lastX;
                                    int boundX = bounds[0];
                                    boolean handled;
                                    // A tap within tapRadius of dataSource.center, judged from
                                    // lastX/lastY, runs the centre-tap command from settings. For
                                    // example, with radius 20 and center (540,960), a tap at
                                    // (550,950) qualifies. If the command is refused, or the tap
                                    // is elsewhere, it goes to onMapTap.
                                    if (tapX > boundX - tapRadius && tapX < boundX + tapRadius) {
                                        int tapY = this.lastY;
                                        int boundY = bounds[1];
                                        if (tapY > boundY - tapRadius && tapY < boundY + tapRadius) {
                                            handled = handleKeyAction(Integer.parseInt(SettingsStore.getCtapCommand(mainAct)), null);
                                            if (handled) {
                                                AppUtil.checkVbdi4App(this.activity);
                                            }
                                        } else {
                                            handled = false;
                                        }
                                    } else {
                                        handled = false;
                                    }

                                    if (!handled) {
                                        ui.MapState.onMapTap(this.activity, this.lastX, this.lastY);
                                    }
                                }
                            }

                            // The fling speed per axis is the larger of the last two deltas in the
                            // direction of the newest one. For example, {5,8} gives 8, {-2,-7}
                            // gives -7 and {0,6} gives 0.
                            if (MapOverlay.smoothRotation) {
                                int lastDx = recentX[0];
                                int flingX;
                                if (lastDx > 0) {
                                    flingX = Math.max(lastDx, recentX[1]);
                                } else {
                                    flingX = Math.min(lastDx, recentX[1]);
                                }

                                int lastDy = recentY[0];
                                int flingY;
                                if (lastDy > 0) {
                                    flingY = Math.max(lastDy, recentY[1]);
                                } else {
                                    flingY = Math.min(lastDy, recentY[1]);
                                }

                                // Starts inertial scrolling only when some axis moved by more than
                                // 3 px in a step, so slow releases just stop.
                                if (flingX < -3 || flingX > 3 || flingY < -3 || flingY > 3) {
                                    int scrollX = CyberJpMapView.toKanseiSpeed(this.activity, flingX);
                                    int scrollY = CyberJpMapView.toKanseiSpeed(this.activity, flingY);
                                    logDebug("start kansei:" + scrollX + "," + scrollY);
                                    this.kanseScrolling = true;
                                    this.continueScroll(scrollX, scrollY);
                                    return true;
                                }
                            }
                        } else if (this.touchActive && action == 2) {
                            if (tracker.isReady() || !tracker.isDragging()) {
                                int dx;
                                int dy;
                                // Multi-pointer branch: the delta is the tracker's stored position
                                // minus its new point. Storing that point in the tracker and in
                                // lastX/lastY makes the next move measure from here.
                                if (tracker.isActive()) {
                                    Pair point = tracker.toPoint(event);
                                    dx = tracker.getMode() - ((Integer) point.first).intValue();
                                    int count = tracker.getCount();
                                    Integer pointY = (Integer) point.second;
                                    dy = count - pointY.intValue();
                                    tracker.setViewSize(point);
                                    this.lastX = (Integer) point.first;
                                    this.lastY = pointY;
                                    tracker.onFling(event);
                                    double shift = tracker.getLatitude();
                                    if (shift != 0.0D) {
                                        logDebug("shift=" + shift);
                                        throw null;
                                    }

                                    if (ui.MapState.pinRotate) {
                                        tracker.onLongPress(event);
                                        int rotation = tracker.getIndex();
                                        if (Math.abs(rotation) > 10) {
                                            MapOverlay.snappedHeading = (float) (MapOverlay.heading + rotation);
                                            logDebug("rotationDegree=" + MapOverlay.snappedHeading);
                                            this.updateCompass();
                                        }
                                    }
                                } else {
                                    // The delta is previous minus current. Dragging right by 10
                                    // gives dx = -10, and scrollBy(-10, 0) moves the camera left,
                                    // so the map follows the finger.
                                    dx = this.lastX - currentX;
                                    dy = this.lastY - currentY;
                                    this.lastX = currentX;
                                    this.lastY = currentY;
                                    // When the tracker treats this move as a rotation step, the
                                    // rotation is applied and the map does not scroll.
                                    if (tracker.onTouchUp(event)) {
                                        int rotation = tracker.getIndex();
                                        if (rotation != 0) {
                                            ui.MapState.rotateBy(rotation);
                                            this.updateCompass();
                                        }

                                        double shift = tracker.getLatitude();
                                        if (shift != 0.0D) {
                                            logDebug("shift=" + shift);
                                            throw null;
                                        }

                                        return true;
                                    }
                                }

                                GeoJsonFigureEditor navState = MapOverlay.navState;
                                // While a shape is being edited, a move that adds a vertex redraws
                                // instead of scrolling.
                                if (navState != null && navState.addVertex(currentX, currentY, MapOverlay.mapMatrix)) {
                                    this.invalidate();
                                    return true;
                                }

                                scrollMap(dx, dy);
                                // Keeps the two newest deltas for the fling test on release;
                                // without smoothRotation they stay at zero.
                                if (MapOverlay.smoothRotation) {
                                    recentX[1] = recentX[0];
                                    recentX[0] = dx;
                                    recentY[1] = recentY[0];
                                    recentY[0] = dy;
                                    return true;
                                }
                            }
                        } else if (tracker.isKeyEnabled(action)) {
                            logDebug("ACTION_POINTER_DOWN");
                            if (tracker.findIndex(event) >= 2 && tracker.onTouchMove(event)) {
                                logDebug("pinch start");
                                return true;
                            }
                        } else if (tracker.hasFlag(action)) {
                            logDebug("ACTION_POINTER_UP");
                            logDebug("pinch finish");
                            tracker.refresh();
                            this.lastX = tracker.getMode();
                            this.lastY = tracker.getCount();
                            this.activity.setPinchZoomDesc(null);
                            this.zoomByPinch(tracker.getLatitude());
                            if (ui.MapState.applyRotation(true)) {
                                this.updateCompass();
                                this.invalidate();
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Any key cancels inertial scrolling. Keys are mapped through toKeyAction. handleKeyAction
     * refuses only 1000, so arrow scrolling and the superclass fallback run only for that result.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.kanseScrolling) {
            logDebug("Kanse scroll canceled");
            this.kanseScrolling = false;
        }

        int translated = CyberJpMapView.toKeyAction(keyCode, event.getMetaState());
        if (!handleKeyAction(translated, null)) {
            int[] delta = CyberJpMapView.keyToScroll(keyCode);
            if (delta != null) {
                scrollMap(delta[0], delta[1]);
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        // Key code 4 is Back. While measuring, it marks backPressed and starts long-press
        // detection on the handler.
        if (keyCode == 4) {
            MainAct mainAct = this.activity;
            if (mainAct.geoMeasure != null) {
                MapOverlay.backPressed = true;
                CyberJpMapView.startBackLongPress(mainAct, this.handler, true);
            }
        }

        return true;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        MainAct mainAct = this.activity;
        if (mainAct != null && keyCode == 4 && mainAct.geoMeasure != null && MapOverlay.backPressed) {
            MapOverlay.backPressed = false;
            throw null;
        }

        // Returning false leaves other key releases to the framework's default handling.
        return false;
    }

    @Override
    public final boolean onTrackballEvent(MotionEvent event) {
        if (this.kanseScrolling) {
            logDebug("Kanse scroll canceled");
            this.kanseScrolling = false;
        }

        int action = event.getAction();
        // A trackball press (ACTION_DOWN), with geoMeasure and tileSourceSettings both null, acts
        // like key 23, the D-pad centre.
        if (action == 0) {
            logDebug("Trackball pushed");
            MainAct mainAct = this.activity;
            if (mainAct.geoMeasure == null && mainAct.tileSourceSettings == null) {
                int translated = CyberJpMapView.toKeyAction(23, 0);
                this.handleKeyAction(translated, null);
                return true;
            }
            logDebug("FIX measure point");
            if (this.activity.geoMeasure != null) {
                this.getCenter();
                throw null;
            }
            this.getCenter();
            throw null;
        } else {
            // Trackball motion (ACTION_MOVE) is converted to a pixel delta and scrolled like a
            // drag.
            if (action == 2) {
                int[] delta = CyberJpMapView.trackballToScroll(event);
                scrollMap(delta[0], delta[1]);
            }

            return true;
        }
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        logDebug("onWindowVisibilityChanged:" + visibility);
        // Visibility 0 is VISIBLE. On API level 30 or later the overlay settings are reloaded, and
        // below that rotation is forced off before the layer type is chosen.
        if (visibility == 0) {
            if (Build.VERSION.SDK_INT >= 30) {
                MapOverlay.loadSettings(this.getContext());
            } else {
                MapOverlay.hasRotation = false;
            }

            this.setVisible(MapOverlay.hasRotation);
        }
    }

    @Override
    public final int[] getSelectedIds() {
        // {zoom index, zoom level} of the camera
        int level = Math.round(this.map.getCameraPosition().zoom);
        // Rounds the camera zoom, so 15.6 becomes 16. Every call returns the same array, so a
        // caller that keeps it sees later overwrites.
        this.zoomState[0] = GeoUtil.findRotatedIndex(zoomLevels, level);
        this.zoomState[1] = level;
        return this.zoomState;
    }

    @Override
    public final double[] getCenter() {
        // Needs the map from onMapReady; the same holds for moveTo and getSelectedIds.
        LatLng target = this.map.getCameraPosition().target;
        // longitude first, as MapViewCallback gives it
        return new double[]{target.longitude, target.latitude};
    }

    @Override
    public final void moveTo(double longitude, double latitude, boolean animate) {
        // Moves at once and keeps the current zoom. Note the argument order: longitude comes first
        // here, but LatLng takes latitude first.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), this.map.getCameraPosition().zoom));
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        // Until this runs, map is null and the camera methods cannot be used; scrollMap alone
        // checks for null.
        this.map = googleMap;
    }

    /** Shows the map type of the activity with its centre at (lat, lon) in degrees and the level of zoomLevels[zoomIndex]. */
    public final void setInitCenter(double lat, double lon, int zoomIndex) {
        // The context must be a MainAct, and zoomIndex must lie in 0..maxZoomIndex. For example, 0
        // gives level 21 and 16 gives level 4.
        this.map.setMapType(((MainAct) getContext()).mapType);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoomLevels[zoomIndex]));
    }

    @Override
    public final void setVisible(boolean visible) {
        // Layer type 2 is LAYER_TYPE_HARDWARE and 1 is LAYER_TYPE_SOFTWARE, chosen by whether
        // rotation is in use.
        this.setLayerType(visible ? 2 : 1, null);
    }

    public final void updateCompass() {
        // Does nothing unless the compass is initialised, an activity is bound and that activity
        // has a compass controller.
        if (MainAct.compassInitialized) {
            MainAct mainAct = this.activity;
            if (mainAct != null) {
                CompassController compassControl = mainAct.compassControl;
                if (compassControl != null) {
                    compassControl.getAdjustedAzimuth();
                }
            }
        }
    }

    @Override
    public final void clear() {
        // Refreshes the compass and then schedules a redraw.
        this.updateCompass();
        this.invalidate();
    }

    /**
     * Returns false only for 1000. Every other value is handled, either here or by the activity's
     * handleMenuCommand.
     */
    public final boolean handleKeyAction(int action, MotionEvent event) {
        if (action == 10) {
            // Given an event, the map first scrolls by the point's offset from the view centre, so
            // the zoom centres on it. For example, a point at (600,400) with centre (540,960)
            // scrolls by (60,-560).
            if (event != null) {
                int centerY = this.centerY;
                scrollMap((int) event.getX() - centerX, (int) event.getY() - centerY);
            }
            logDebug("zoomIn");
            this.map.moveCamera(CameraUpdateFactory.zoomIn());
            return true;
        }
        if (action == 11) {
            logDebug("zoomOut");
            this.map.moveCamera(CameraUpdateFactory.zoomOut());
            return true;
        }
        // Action 90 works like Back. It undoes or closes the first active item in order:
        // geoMeasure, navState, tileSourceSettings, the area overlay, then auxController. With
        // none active, it falls back to menu command 29.
        if (action == 90) {
            MainAct mainAct = this.activity;
            GeoMeasure geoMeasure = mainAct.geoMeasure;
            if (geoMeasure != null) {
                if (geoMeasure.rollbackLastPoint()) {
                    this.activity.geoMeasure = null;
                    logDebug("geoMeasure = null");
                }
                throw null;
            }
            GeoJsonFigureEditor navState = MapOverlay.navState;
            if (navState != null) {
                navState.handleBack(this);
                return true;
            }
            BatchLoader batchLoader = mainAct.tileSourceSettings;
            if (batchLoader != null) {
                if (batchLoader.undoLastPoint()) {
                    this.activity.tileSourceSettings = null;
                    logDebug("bLoader = null");
                }
                invalidate();
                return true;
            }
            if (ui.MapState.closeAreaOverlay(mainAct)) {
                return true;
            }
            MainAct current = this.activity;
            BookmarkEditor editor = current.auxController;
            if (editor != null) {
                editor.reset();
                this.activity.auxController = null;
                invalidate();
                return true;
            }
            current.handleMenuCommand(29);
            return true;
        }
        if (action != 1000) {
            this.activity.handleMenuCommand(action);
            return true;
        }
        return false;
    }

    public final void zoomByPinch(double shift) {
        logDebug("Zoom change by pinch:" + shift);
        if (shift != 0.0D) {
            throw null;
        }
    }

    // Inertial scroll: each step shrinks by 2px until it stops.
    public final void continueScroll(int dx, int dy) {
        // Stops without scrolling once skipTapOnce is false. Otherwise it continues only while
        // kanseScrolling is set and an activity is bound.
        if (!MapOverlay.skipTapOnce) {
            this.kanseScrolling = false;
        } else if (this.kanseScrolling && this.activity != null) {
            Handler self = this.handler;
            if (self != null) {
                int nextDx;
                // Each axis moves 2 px toward zero, and a magnitude of 2 or less becomes 0. For
                // example, (9,-4) scrolls (7,-2), and (2,1) scrolls nothing and ends.
                if (dx > 2) {
                    nextDx = dx - 2;
                } else if (dx < -2) {
                    nextDx = dx + 2;
                } else {
                    nextDx = 0;
                }

                int nextDy;
                if (dy > 2) {
                    nextDy = dy - 2;
                } else if (dy < -2) {
                    nextDy = dy + 2;
                } else {
                    nextDy = 0;
                }

                scrollMap(nextDx, nextDy);
                // Ends once both axes reach zero, since scrollMap(0, 0) moves nothing.
                if (nextDx == 0 && nextDy == 0) {
                    this.kanseScrolling = false;
                } else {
                    // Schedules the next step on the handler 20 ms later, carrying the reduced
                    // speeds.
                    self.postDelayed(new Action(this, nextDx, nextDy, 4), 20L);
                }
            }

        }
    }

    /**
     * Needs a bound activity: layerStack, and the compass controller when the compass is
     * initialised, are read from it.
     */
    public final void scrollMap(int dx, int dy) {
        CompassController compassControl;
        float rotation;
        if (MainAct.compassInitialized && (compassControl = this.activity.compassControl) != null) {
            rotation = -compassControl.getAdjustedAzimuth();
        } else {
            rotation = 0.0F;
        }
        // The angle is the negated compass azimuth (0 without the compass) minus the snapped
        // heading.
        float relativeRotation = rotation - MapOverlay.snappedHeading;
        if (dx != 0 || dy != 0) {
            // Records the drag direction only for moves of more than 1 px on some axis, and only
            // when a layerStack exists.
            if (this.activity.layerStack != null && (Math.abs(dx) > 1 || Math.abs(dy) > 1)) {
                MapOverlay.scrollDirection = Math.atan2(dy, dx);
            }
            // Rotate the scroll vector into map coordinates
            if (relativeRotation != 0.0F) {
                // Turns the vector by -relativeRotation degrees. For example, (10,0) at 90 gives
                // roughly (0,-10). The int casts truncate toward zero, so 9.99 becomes 9.
                double angle = Math.atan2(dy, dx);
                double length = Math.sqrt(dy * dy + dx * dx);
                double rotated = angle - Math.toRadians(relativeRotation);
                dx = (int) (Math.cos(rotated) * length);
                dy = (int) (Math.sin(rotated) * length);
            }
            // Without a map the camera does not move, but the activity is still told the map
            // moved.
            if (this.map != null) {
                this.map.moveCamera(CameraUpdateFactory.scrollBy(dx, dy));
            }
            CyberJpMapView.onMapMoved(this.activity);
        }
    }

    /**
     * The context must be a MainAct. Registering this view with the activity and its compass lets
     * them call back into it.
     */
    public final void startView() {
        if (!this.started) {
            this.started = true;
            logDebug("onStart");
            MainAct activity = (MainAct) this.getContext();
            this.activity = activity;
            activity.googleMapView = this;
            CompassController compassControl = activity.compassControl;
            if (compassControl != null) {
                compassControl.sensorHelper = this;
            }

            activity.updateZoomControls();
            AppUtil.layoutZoomControls(activity.mapType, MainAct.densityScale, activity.zoomControls, activity.findViewById(R.id.mainStackBottom), (TextView) activity.findViewById(R.id.txtCymap_copyright));
            // The detector is created here rather than in the constructor, because it needs the
            // bound activity.
            this.gestureDetector = new GestureDetector(this.activity, new MapGestureListener(this, 2));
            this.gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this, 2));
            // Takes focus so that key and trackball events reach onKeyDown, onKeyUp and
            // onTrackballEvent.
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();
            // Resets shared overlay state to no fractional zoom, no GPS rotation and a zoom ratio
            // of 1.
            MapOverlay.useFractionalZoom = false;
            MapOverlay.rotationFromGps = false;
            MapOverlay.mapZoomRatio = 1.0F;

            CyberJpMapView.onMapMoved(this.activity);
            CyberJpMapView.postStartRefresh(this.activity);
        }
    }
}
