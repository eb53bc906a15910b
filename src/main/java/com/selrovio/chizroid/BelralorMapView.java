/*
 * Shows a zoomable base map from the library base class, draws the app's own layers over it on
 * every frame, and turns touch, key and trackball input into pans, zooms, rotations and point
 * placement on the attached MainAct. Zooming always goes through an index into zoomLevels:
 * setZoomLevel, zoomIn, zoomOut, the scale dialog and the end of a pinch all pick an index and
 * hand it on. State is shared through static MapGlobals fields and the MainAct fields.
 * onAttachedToWindow must run before touch or draw, because it sets mainActivity, the gesture
 * detector and the first level. draw clears MapGlobals.drawReady at its start and sets it again at
 * its end, and touch and inertia handling stand still while it is false. Map coordinates are
 * integers equal to degrees times 1,000,000, and every conversion here multiplies or divides by
 * that factor.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ZoomControls;

import app.ui.Pair;

import java.util.ArrayList;

/**
 * Implements MapViewController through getCenter, refresh, moveTo, getZoomStatus and the empty
 * pause and resume hooks, so callers of that interface never touch the library calls directly.
 */
public class BelralorMapView
  extends jp.co.belralor.android.maps.x
  implements MapViewController
{
  /**
   * Ten levels in descending order, so index 0 holds level 10 and index 9 holds level 1; every
   * "level index" in this class is a position in this array.
   */
  public static final int[] zoomLevels;
  /**
   * Parallel to zoomLevels by index, and read only by getZoomStatus, which returns the entry as
   * slot 0; for example index 3 (level 7) gives 4.
   */
  public static final int[] zoomStatusByLevel;
  public static final int[] pinchZoomSteps;
  /**
   * Equals 9, and serves as the upper bound for the scale dialog labels and for the pinch level
   * calculations.
   */
  public static final int maxZoomIndex;
  /**
   * Taken from getContext() on attach and set to null on detach; onTouchEvent, draw and
   * applyKanseiScroll return early while it is null.
   */
  MainAct mainActivity;
  /**
   * Last pointer position, or the pinch midpoint during multi-touch; single-finger moves pan by
   * the difference from it, and on release it is the point tested against the center button and
   * passed to handleTap.
   */
  int lastTouchX;
  int lastTouchY;
  long lastTouchTime;
  /**
   * Half of the view width, written only in onSizeChanged; draw does nothing while it or centerY
   * is zero, so nothing is drawn before the first size is known.
   */
  private int centerX;
  private int centerY;
  int viewWidth;
  int viewHeight;
  /**
   * True from ACTION_DOWN to ACTION_UP; move events pan the map only while it is set.
   */
  private boolean touchPending;
  /**
   * Recomputed by every draw: true while a block loader exists, unless its area mode reports done.
   * Touch-down uses it to decide whether a tap near the center adds a loader corner.
   */
  private boolean bLoaderActive;
  private GestureDetector gestureDetector;
  /**
   * Only slot 1 is read or written here; it is set by a down on the compass and cleared by the
   * following up.
   */
  private boolean[] compassTouched = new boolean[3];
  /**
   * Inertia flag: set when a fling-like release starts the chain, and cleared by a new touch, a
   * key, a trackball event, a zero step or drawReady being false.
   */
  private boolean kanseiScrolling;
  /**
   * Set only by a down in free-pan mode; on release the tap test compares the up position with it.
   */
  private int downX;
  private int downY;
  /**
   * The two most recent move deltas, newest in slot 0; the inertia start on release picks its
   * speed from them, and each ACTION_DOWN replaces both arrays with zeros.
   */
  private int[] scrollDeltaX = { 0, 0 };
  private int[] scrollDeltaY = { 0, 0 };
  /**
   * Draw start time of the last delayed redraw post, so that draw posts redrawTask at most once
   * per 100 ms in the delayed mode.
   */
  private long lastPostTime;
  /**
   * Shared display scale, copied from MapGlobals.displayScale on attach; the base map is sized,
   * panned and drawn in units divided by it, then the canvas is scaled back up.
   */
  static float mapScale = 1.0F;
  private long drawStartTime;
  MultiTouchHelper gestureHelper;
  private Runnable redrawTask = new BelralorRedrawTask(this);
  /**
   * Returned directly by getZoomStatus, so every caller shares this one array: slot 0 the status,
   * slot 1 the level index, slot 2 the level.
   */
  private final int[] zoomStatusCache = new int[3];
  /**
   * The level whose values are held in zoomStatusCache; the starting -1 matches no level, so the
   * first call always fills the cache.
   */
  private int cachedLevel = -1;
  /**
   * Chosen by setMapType: standard for every map type except 6, which uses satelliteMapSource.
   * Both are built in the constructor with the same key.
   */
  private jp.co.belralor.android.maps.u standardMapSource;
  private jp.co.belralor.android.maps.u satelliteMapSource;
  /**
   * Created in the constructor, so its posts run on the looper of the thread that built the view;
   * layout, zoom, redraw and inertia steps all go through it.
   */
  Handler handler;
  
  static
  {
    // Index to level runs 0→10 down to 9→1, which makes MapMath.indexOf(zoomLevels, n) equal to 10
    // - n for any n from 1 to 10.
    zoomLevels = new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
    zoomStatusByLevel = new int[] { 0, 1, 3, 4, 5, 6, 7, 9, 10, 12 };
    
    pinchZoomSteps = new int[] { 10, 9, 9, 8, 7, 6, 5, 4, 3, 3, 2, 2, 1, 1 };
    maxZoomIndex = zoomLevels.length - 1;
  }
  
  @Override
  public final double[] getCenter()
  {
    // Slot 0 comes from b() and slot 1 from a(), each divided by 1,000,000; moveTo pairs b() with
    // longitude and a() with latitude. Slot 2 is always 18000.0.
    double[] result = new double[3];
    jp.co.belralor.android.maps.q mapCenter = m();
    result[0] = (mapCenter.b() / 1000000.0D);
    result[1] = (mapCenter.a() / 1000000.0D);
    result[2] = 18000.0D;
    logDebug("getCenter:" + result[0] + "," + result[1] + "," + result[2]);
    return result;
  }
  
  private static void logDebug(String message)
  {
    // Only logs when MainAct.debugMode is set, so the string concatenations at call sites still
    // run but nothing is written.
    if (MainAct.debugMode) {
      Log.d("**chiz BelralorMapView", message);
    }
  }
  
  private static String zoomLabel(int levelIndex)
  {
    // levelIndex must be 0 to maxZoomIndex; the label is the bare level number, for example index
    // 2 gives "8".
    return String.valueOf(zoomLevels[levelIndex]);
  }
  
  public BelralorMapView(Context context, AttributeSet attrs)
  {
    // The key choice has to be computed inline because the super call must come first; the same
    // test is repeated below so the two map sources use the key given to the base class.
    super(context, ApiKeyConfig.usesPrimaryKey(context) ? "YOUR_BELRALOR_API_KEY_1" : "YOUR_BELRALOR_API_KEY_2");
    
    logDebug("new BelralorMapView");
    String apiKey = ApiKeyConfig.usesPrimaryKey(context) ? "YOUR_BELRALOR_API_KEY_1" : "YOUR_BELRALOR_API_KEY_2";
    this.standardMapSource = new jp.co.belralor.android.maps.b.a.h(apiKey);
    this.satelliteMapSource = new jp.co.belralor.android.maps.b.a.i(apiKey);
    this.handler = new Handler();
    // The factory picks the helper that the pinch, rotation and pointer calls in onTouchEvent and
    // draw depend on.
    this.gestureHelper = MultiTouchHelperFactory.create(context);
  }
  
  public final void bindZoomControls(ZoomControls zoomControls)
  {
    // A null argument leaves nothing bound and posts no task.
    if (zoomControls == null) {
      return;
    }
    // Binding is posted to the handler rather than done here, so it runs after the current call
    // returns.
    this.handler.post(new BelralorZoomControlsBinder(this, zoomControls));
  }
  
  public final void showScaleDialog(Activity activity)
  {
    // One label per level index, for example index 0 gives "10" and index 9 gives "1", so list
    // position equals level index.
    String[] labels = new String[maxZoomIndex + 1];
    for (int i = 0; i <= maxZoomIndex; i++) {
      labels[i] = zoomLabel(i);
    }
    // Slot 1 of getZoomStatus is the current level index, which the dialog preselects and which
    // the listener receives for comparison.
    int currentLevel = getZoomStatus()[1];
    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_map).setTitle(activity.getString(R.string.menu_scale)).setSingleChoiceItems(labels, currentLevel, new BelralorScaleSelectListener(this, currentLevel)).show();
  }
  
  public final void zoomIn()
  {
    logDebug("zoomIn");
    // Moves one level up from l(), but only when the result does not exceed k() and appears in
    // zoomLevels; for example l() = 5 gives 6, index 4. Controls are refreshed even when nothing
    // changed.
    int nextLevel = l() + 1;
    if ((nextLevel <= k()) && (MapMath.indexOf(zoomLevels, nextLevel) >= 0)) {
      setZoomLevel(MapMath.indexOf(zoomLevels, nextLevel));
    }
    this.mainActivity.updateZoomControls();
  }
  
  public final void zoomOut()
  {
    logDebug("zoomOut");
    // Any result of 1 or more is passed on; from l() = 1 the result is 0 and the level stays,
    // while from 6 it becomes 5, index 5.
    int nextLevel = l() - 1;
    if (nextLevel > 0)
    {
      logDebug("zoomOut:" + nextLevel);
      setZoomLevel(MapMath.indexOf(zoomLevels, nextLevel));
    }
    this.mainActivity.updateZoomControls();
  }
  
  @Override
  public final void onPauseView() {}
  
  @Override
  public final void onResumeView() {}
  
  @Override
  protected void onAttachedToWindow()
  {
    logDebug("onAttachedToWindow");
    // Touches and inertia are ignored until the first complete draw sets the flag back to true.
    MapGlobals.drawReady = false;
    // The cast requires the hosting context to be MainAct; from here on the activity is reachable
    // by the other handlers through mainActivity.
    this.mainActivity = ((MainAct)getContext());
    this.mainActivity.altitudeLoader = this;
    this.mainActivity.onMapViewAttached(this);
    
    // Must be set before the first onSizeChanged and draw, which divide the view size and deltas
    // by it.
    mapScale = MapGlobals.displayScale;
    
    setClickable(true);
    o();
    
    jp.co.belralor.android.maps.v controller = p();
    // The activity's saved level index gives the starting level, capped at k(); the center follows
    // from the saved latitude and longitude scaled by 1,000,000 and passed latitude first.
    int initialLevel = zoomLevels[this.mainActivity.zoomIndex];
    controller.a(initialLevel > k() ? k() : initialLevel);
    controller.a(new jp.co.belralor.android.maps.q((int)(this.mainActivity.centerLat * 1000000.0D), (int)(this.mainActivity.centerLon * 1000000.0D)));
    
    // The detector sees every touch first in onTouchEvent, so its listeners can consume a gesture
    // before the manual handling runs.
    this.gestureDetector = new GestureDetector(this.mainActivity, new BelralorGestureListener(this));
    this.gestureDetector.setOnDoubleTapListener(new BelralorDoubleTapListener(this));
    
    this.handler.post(new BelralorAttachTask(this));
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
    
    MapGlobals.onMapAttached();
    // viewWidth is nonzero only when the view was already sized, as on a reattach; onSizeChanged
    // runs only when the size changes, so its layout tasks are posted here instead.
    if (this.viewWidth != 0)
    {
      this.handler.post(new BelralorLayoutTask(this));
      this.handler.post(new BelralorOverlayLayoutTask(this));
    }
    CyberJpMapView.onMapMoved(this.mainActivity);
    // Attaching ends following mode, so the restored center is not immediately replaced.
    this.mainActivity.stopFollowing();
  }
  
  @Override
  protected void onDetachedFromWindow()
  {
    logDebug("onDetachedFromWindow");
    // Cleared before the base class detach so the null checks in draw, touch and inertia take
    // effect for anything still queued on the handler.
    this.mainActivity = null;
    super.onDetachedFromWindow();
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Key code 4 is the Android back key. When a back press with an active measurement set
    // backKeyPending in onKeyDown, its release shows the measure result and is consumed.
    if ((this.mainActivity != null) && (keyCode == 4) && (this.mainActivity.geoMeasure != null) && (MapGlobals.backKeyPending))
    {
      MapGlobals.backKeyPending = false;
      OverlayPainter.showMeasureResult(this.mainActivity, m());
      return true;
    }
    return false;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Any key stops inertia; the posted step sees the cleared flag and ends the chain.
    if (this.kanseiScrolling)
    {
      logDebug("Kanse scroll canceled");
      this.kanseiScrolling = false;
    }
    int cmdCode = CyberJpMapView.toKeyAction(keyCode, event.getMetaState());
    // handleCommand returns true for every code but 1000, so only a key that maps to 1000 reaches
    // the scroll mapping below.
    if (handleCommand(cmdCode, null))
    {
      // A consumed back press during a measurement marks the release for onKeyUp and starts the
      // long-press tracking.
      if ((keyCode == 4) && (this.mainActivity.geoMeasure != null))
      {
        MapGlobals.backKeyPending = true;
        
        CyberJpMapView.startBackLongPress(this.mainActivity, this.handler, true);
      }
      return true;
    }
    int[] movement = CyberJpMapView.keyToScroll(keyCode);
    if (movement != null)
    {
      panMap(movement[0], movement[1]);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  @Override
  protected void onWindowVisibilityChanged(int visibility)
  {
    logDebug("onWindowVisibilityChanged:" + visibility);
    // 0 is View.VISIBLE. The hardware flag is cleared just before, so the layer type chosen is
    // always 1, the software layer.
    if (visibility == 0)
    {
      MapGlobals.hardwareLayer = false;
      setLayerType(MapGlobals.hardwareLayer ? 2 : 1, null);
    }
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    logDebug("onSizeChanged");
    this.viewWidth = w;
    this.viewHeight = h;
    
    // Integer halves, for example 1081 px wide gives a center of 540; draw and the touch hit tests
    // measure from these.
    this.centerX = (this.viewWidth / 2);
    this.centerY = (this.viewHeight / 2);
    
    this.handler.post(new BelralorResizeTask(this));
    this.handler.post(new BelralorOverlayResizeTask(this));
    
    // Requires an attached activity, since it dereferences mainActivity without a check.
    this.mainActivity.controlPanel.onViewSizeChanged(this.viewWidth, this.viewHeight);
    
    // The base map is told the size in unscaled units, for example 1080 × 1920 with mapScale 1.5
    // becomes 720 × 1280, matching the scaling applied in draw.
    super.onSizeChanged((int)(w / mapScale), (int)(h / mapScale), oldw, oldh);
  }
  
  public final boolean handleCommand(int cmdId, MotionEvent motionEvent)
  {
    // Command 10 zooms in around a touch: the map first pans by the touch's offset from the view
    // center, so the touched point becomes the center, and then zooms. Without an event it zooms
    // about the center.
    if (cmdId == 10)
    {
      if (motionEvent != null) {
        panMap((int)motionEvent.getX() - this.centerX, (int)motionEvent.getY() - this.centerY);
      }
      zoomIn();
      return true;
    }
    if (cmdId == 11)
    {
      zoomOut();
      return true;
    }
    // Command 90 cancels the most specific active mode in a fixed priority: measurement, route
    // editing, block loader, point picker, then the activity's own cancel. Each branch stops after
    // one mode.
    if (cmdId == 90)
    {
      if (this.mainActivity.geoMeasure != null)
      {
        // A true result means the last point is gone and the measurement itself is dropped; the
        // result is shown either way.
        if (this.mainActivity.geoMeasure.removeLastPoint())
        {
          this.mainActivity.geoMeasure = null;
          logDebug("geoMeasure = null");
        }
        OverlayPainter.showMeasureResult(this.mainActivity, m());
        invalidate();
        return true;
      }
      if (MapGlobals.routeEditor != null)
      {
        MapGlobals.routeEditor.cancelEdit(this);
        return true;
      }
      if (this.mainActivity.blockLoader != null)
      {
        if (this.mainActivity.blockLoader.removeLastCorner())
        {
          this.mainActivity.blockLoader = null;
          logDebug("bLoader = null");
        }
        invalidate();
        return true;
      }
      if (this.mainActivity.pointPicker != null)
      {
        this.mainActivity.pointPicker.cancelPick();
        this.mainActivity.pointPicker = null;
        invalidate();
        return true;
      }
      this.mainActivity.onCancelCommand();
      return true;
    }
    // Every other command goes to the activity; 1000 is the one value reported as not handled.
    if (cmdId != 1000)
    {
      this.mainActivity.executeCommand(cmdId);
      return true;
    }
    return false;
  }
  
  @Override
  public final void refresh()
  {
    invalidate();
  }
  
  @Override
  public final void moveTo(double lon, double lat, boolean animate)
  {
    // j() and i() are used as the coordinate spans that match viewWidth and viewHeight, turning
    // the coordinate offset into a pixel offset.
    int mapWidth = j();
    int mapHeight = i();
    
    jp.co.belralor.android.maps.q mapCenter = m();
    
    int currentCenterX = mapCenter.b();
    int currentCenterY = mapCenter.a();
    
    int newLonE6 = (int)(lon * 1000000.0D);
    int newLatE6 = (int)(lat * 1000000.0D);
    
    // For example viewWidth 1000, j() 2,000,000 and a target 500,000 east give 250 px. The y term
    // is negated because screen y grows downward while latitude grows northward.
    int pixelDeltaX = viewWidth * (newLonE6 - currentCenterX) / mapWidth;
    int pixelDeltaY = -viewHeight * (newLatE6 - currentCenterY) / mapHeight;
    logDebug("pdx,pdy=" + pixelDeltaX + "," + pixelDeltaY);
    CyberJpMapView.onMapMoved(this.mainActivity);
    // Only short moves animate: both pixel offsets must be under animateThreshold, or the map
    // jumps straight to the target.
    if ((animate) && (Math.abs(pixelDeltaX) < MapGlobals.animateThreshold) && (Math.abs(pixelDeltaY) < MapGlobals.animateThreshold))
    {
      logDebug("mv anim");
      p().b(new jp.co.belralor.android.maps.q(newLatE6, newLonE6));
    }
    else
    {
      logDebug("mv direct");
      p().a(new jp.co.belralor.android.maps.q(newLatE6, newLonE6));
    }
  }
  
  public final void setMapType(int mapType)
  {
    // Map type 6 selects the satellite source and sets the overlays' satellite flag; any other
    // value selects the standard source and clears it.
    jp.co.belralor.android.maps.u source = mapType == 6 ? this.satelliteMapSource : this.standardMapSource;
    p().a(source);
    this.mainActivity.overlays.setSatelliteMode(mapType == 6);
  }
  
  private void zoomByPinch(float pinchRatio)
  {
    logDebug("Zoom change by pinch:" + pinchRatio);
    int currentIndex = getZoomStatus()[1];
    
    // The new index is bounded by 0 and maxZoomIndex; an unchanged index leaves the level alone
    // and skips the redraw.
    int newIndex = CyberJpMapView.calcPinchLevelIndex(this.mainActivity, pinchRatio, currentIndex, null, 0, maxZoomIndex);
    logDebug("levelIndex,newLevelIndex=" + currentIndex + "," + newIndex);
    if (newIndex != currentIndex)
    {
      setZoomLevel(newIndex);
      invalidate();
    }
  }
  
  /**
   * Runs one inertia frame: it pans by the speed moved 2 toward zero, then posts
   * BelralorInertiaScrollTask with that reduced speed after 20 ms. A speed of 9 pans 7. A speed
   * within ±2 gives a zero step and ends the scroll. Clearing kanseiScrolling on a touch, key or
   * trackball event stops the chain at the next call.
   */
  private void applyKanseiScroll(int velocityX, int velocityY)
  {
    // drawReady is false after attach until the first full draw, and during a draw; inertia ends
    // here instead of waiting.
    if (!MapGlobals.drawReady)
    {
      this.kanseiScrolling = false;
      return;
    }
    // A cleared flag is how touches, keys and the trackball stop the chain, and a detached view
    // ends it too.
    if ((!this.kanseiScrolling) || (this.mainActivity == null) || (this.handler == null)) {
      return;
    }
    int stepX = velocityX > 2 ? velocityX - 2 : velocityX < -2 ? velocityX + 2 : 0;
    int stepY = velocityY > 2 ? velocityY - 2 : velocityY < -2 ? velocityY + 2 : 0;
    
    panMap(stepX, stepY);
    if ((stepX == 0) && (stepY == 0))
    {
      this.kanseiScrolling = false;
      return;
    }
    this.handler.postDelayed(new BelralorInertiaScrollTask(this, stepX, stepY), 20L);
  }
  
  private void panMap(int deltaX, int deltaY)
  {
    // Same rotation as draw uses: minus the compass azimuth in heading-up mode, minus the gesture
    // rotation. Screen drags are turned back through it so the map moves with the finger on a
    // rotated canvas.
    float effectiveRotation = 0.0F;
    if ((MainAct.headingUp) && (this.mainActivity.compassView != null)) {
      effectiveRotation = -this.mainActivity.compassView.getAzimuth();
    }
    effectiveRotation -= MapGlobals.rotationDegree;
    if ((deltaX != 0) || (deltaY != 0))
    {
      // The scroll direction is only recorded with a track loaded and a move of more than 1 px on
      // some axis, so tiny jitters do not change it.
      if ((this.mainActivity.trackSet != null) && ((Math.abs(deltaX) > 1) || (Math.abs(deltaY) > 1))) {
        MapGlobals.scrollDirection = Math.atan2(deltaY, deltaX);
      }
      if (effectiveRotation != 0.0F)
      {
        // Rotates the drag vector by the opposite angle; for example a rotation of 90 and a drag
        // of (10, 0) give angle -π/2 and a result of (0, -10) after truncation.
        double angle = Math.atan2(deltaY, deltaX);
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        angle -= Math.toRadians(effectiveRotation);
        
        deltaX = (int)(distance * Math.cos(angle));
        deltaY = (int)(distance * Math.sin(angle));
      }
      CyberJpMapView.onMapMoved(this.mainActivity);
    }
    // Converts screen pixels to the unscaled units of the base map; 30 px at mapScale 1.5 gives
    // 20, and a 1 px move truncates to 0.
    if (mapScale != 1.0F)
    {
      deltaX = (int)(deltaX / mapScale);
      deltaY = (int)(deltaY / mapScale);
    }
    // Called even for a zero move; only nonzero moves notify onMapMoved.
    p().a(deltaX, deltaY);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches are consumed but ignored while detached or before the first complete draw.
    if (this.mainActivity == null) {
      return true;
    }
    if (!MapGlobals.drawReady) {
      return true;
    }
    if (this.gestureDetector.onTouchEvent(event)) {
      return true;
    }
    // getAction is not masked, so pointer down and up carry the pointer index; the helper
    // recognizes those, while 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE.
    int action = event.getAction();
    int touchX = (int)event.getX();
    int touchY = (int)event.getY();
    CyberJpMapView.setUserInteracting(this.mainActivity, true);
    if (action == 0)
    {
      this.lastTouchX = touchX;
      this.lastTouchY = touchY;
      this.touchPending = true;
      // New zero arrays, so deltas from an earlier drag cannot start inertia on this release.
      this.scrollDeltaX = new int[] { 0, 0 };
      this.scrollDeltaY = new int[] { 0, 0 };
      // A down during inertia only stops it; touchPending is already set, so moves in the same
      // gesture still pan.
      if (this.kanseiScrolling)
      {
        logDebug("Kanse scroll canceled");
        this.kanseiScrolling = false;
        return true;
      }
      if (MapGlobals.hitsCompass(touchX, touchY))
      {
        logDebug("ACTION_DOWN CompassView");
        this.compassTouched[1] = true;
        
        this.mainActivity.compassView.pressed = true;
        return true;
      }
      // Free-pan mode: no measurement, active loader, picker, route editor or polygon editor. The
      // down position is kept for the tap test, and the tap deadline is set one second ahead.
      if ((this.mainActivity.geoMeasure == null) && ((this.mainActivity.blockLoader == null) || (!this.bLoaderActive)) && (this.mainActivity.pointPicker == null) && (MapGlobals.routeEditor == null) && (this.mainActivity.polygonEditor == null))
      {
        this.downX = touchX;
        this.downY = touchY;
        
        MapGlobals.tapDeadline = (System.currentTimeMillis() + 1000L);
        return true;
      }
      // With a placement tool active, only a down inside the box around the center mark places a
      // point; the bounds are exclusive, and anything outside is consumed without effect.
      if ((touchX <= this.centerX - MapGlobals.markHitHalfWidth) || (touchX >= this.centerX + MapGlobals.markHitHalfWidth) || (touchY <= this.centerY - MapGlobals.markHitTop) || (touchY >= this.centerY + MapGlobals.markHitBottom)) {
        return true;
      }
      logDebug("FIX measure point");
      // Points are always placed at getCenter(), not at the touch. The final else is reached only
      // with an active block loader, because the free-pan test above already excluded every other
      // case.
      if (this.mainActivity.geoMeasure != null)
      {
        this.mainActivity.geoMeasure.addMeasurePoint(getCenter());
      }
      else if (MapGlobals.routeEditor != null)
      {
        MapGlobals.routeEditor.appendVertex(getCenter());
        return true;
      }
      else if (this.mainActivity.polygonEditor != null)
      {
        this.mainActivity.polygonEditor.addPolygonPoint(getCenter());
      }
      else if (this.mainActivity.pointPicker != null)
      {
        this.mainActivity.pointPicker.pickAt(getCenter());
        this.mainActivity.pointPicker = null;
        return true;
      }
      else
      {
        this.mainActivity.blockLoader.addCorner(getCenter());
      }
    }
    else if (action == 1)
    {
      this.touchPending = false;
      this.gestureHelper.setDownEvent(null);
      // The release is checked in order: pinch end, rotation end, route editor release, a pending
      // release, compass tap, plain tap, then inertia. Each of the first three that applies
      // returns at once.
      if (this.gestureHelper.isPinchFinished())
      {
        this.gestureHelper.reset();
        this.mainActivity.showZoomLabel((String)null);
        
        zoomByPinch(this.gestureHelper.getScale());
        return true;
      }
      if (this.gestureHelper.isRotationFinished())
      {
        // The gesture's rotation is added to the stored rotation before the helper is reset, since
        // reset may clear the value read here.
        MapGlobals.applyRotationDelta(this.gestureHelper.getRotation());
        this.gestureHelper.reset();
        this.mainActivity.showZoomLabel((String)null);
        
        MapGlobals.finishRotation();
        invalidate();
        return true;
      }
      if (MapGlobals.routeEditor != null) {
        MapGlobals.routeEditor.onTouchUp(this);
      }
      if (this.gestureHelper.isWaitingRelease())
      {
        this.gestureHelper.release();
        return true;
      }
      // A compass tap cycles the mode. Route-up goes to north-up with the rotation reset. North-up
      // goes to heading-up, or posts BelralorCompassTapTask when there is no compass sensor.
      // Heading-up turns off, and route-up starts if a POI is selected.
      if (this.compassTouched[1])
      {
        this.compassTouched[1] = false;
        this.mainActivity.compassView.pressed = false;
        
        Feedback.vibrate(this.mainActivity);
        if (MainAct.routeUp)
        {
          MainAct.routeUp = false;
          MapGlobals.rotationDegree = 0.0F;
          invalidate();
        }
        else if (!MainAct.headingUp)
        {
          if (!MainAct.compassSensorAvailable) {
            this.handler.post(new BelralorCompassTapTask(this));
          } else {
            this.mainActivity.switchHeadingMode(true, this);
          }
        }
        else
        {
          this.mainActivity.switchHeadingMode(false, this);
          if (this.mainActivity.selectedPoi >= 0)
          {
            MainAct.routeUp = true;
            invalidate();
          }
        }
      }
      // The tap test uses downX and downY, which only a free-pan down sets, within tapSlop on both
      // axes; near the center button it runs the stored command and vibrates when handled.
      if ((Math.abs(touchX - this.downX) < MapGlobals.tapSlop) && (Math.abs(touchY - this.downY) < MapGlobals.tapSlop))
      {
        boolean handled;
        
        int[] calcResetCenter = this.mainActivity.controlPanel.getCenterButton(false);
        if ((this.lastTouchX > calcResetCenter[0] - MapGlobals.tapSlop) && (this.lastTouchX < calcResetCenter[0] + MapGlobals.tapSlop) && (this.lastTouchY > calcResetCenter[1] - MapGlobals.tapSlop) && (this.lastTouchY < calcResetCenter[1] + MapGlobals.tapSlop))
        {
          handled = handleCommand(Integer.parseInt(Storage.getCenterButtonCommand(this.mainActivity)), null);
          if (handled) {
            Feedback.vibrate(this.mainActivity);
          }
        }
        else
        {
          handled = false;
        }
        // Since handleCommand handles every code but 1000, handleTap runs for taps off the button
        // or when the stored command is 1000.
        if (!handled) {
          MapGlobals.handleTap(this.mainActivity, this.lastTouchX, this.lastTouchY);
        }
      }
      if (MapGlobals.inertiaEnabled)
      {
        int maxScrollDeltaX;
        // Takes the larger of the two last deltas in the newest delta's direction: [12, 8] gives
        // 12, [-5, -9] gives -9, and [0, 7] gives 0.
        if (this.scrollDeltaX[0] > 0) {
          maxScrollDeltaX = Math.max(this.scrollDeltaX[0], this.scrollDeltaX[1]);
        } else {
          maxScrollDeltaX = Math.min(this.scrollDeltaX[0], this.scrollDeltaX[1]);
        }
        int maxScrollDeltaY;
        if (this.scrollDeltaY[0] > 0) {
          maxScrollDeltaY = Math.max(this.scrollDeltaY[0], this.scrollDeltaY[1]);
        } else {
          maxScrollDeltaY = Math.min(this.scrollDeltaY[0], this.scrollDeltaY[1]);
        }
        // Inertia starts only if one axis moved more than 3 units in those last moves; the flag
        // must be set before the call, since applyKanseiScroll returns at once when it is false.
        if ((maxScrollDeltaX < -3) || (maxScrollDeltaX > 3) || (maxScrollDeltaY < -3) || (maxScrollDeltaY > 3))
        {
          int kansei_x = CyberJpMapView.toKanseiSpeed(this.mainActivity, maxScrollDeltaX);
          int kansei_y = CyberJpMapView.toKanseiSpeed(this.mainActivity, maxScrollDeltaY);
          logDebug("start kansei:" + kansei_x + "," + kansei_y);
          this.kanseiScrolling = true;
          
          applyKanseiScroll(kansei_x, kansei_y);
        }
      }
      return true;
    }
    else if ((this.touchPending) && (action == 2))
    {
      int deltaX;
      int deltaY;
      // While the helper waits for a finger release and is not scaling, moves are dropped so the
      // leftover finger does not drag the map.
      if ((!this.gestureHelper.isScaling()) && (this.gestureHelper.isWaitingRelease())) {
        return true;
      }
      if (this.gestureHelper.isMultiTouch())
      {
        // With several fingers the map pans by the movement of the midpoint between them, and
        // lastTouchX/Y follow it so a later single-finger move continues from there.
        Pair newTouch = this.gestureHelper.getMidpoint(event);
        
        deltaX = this.gestureHelper.getLastX() - ((Integer)newTouch.first).intValue();
        deltaY = this.gestureHelper.getLastY() - ((Integer)newTouch.second).intValue();
        this.gestureHelper.setMidpoint(newTouch);
        
        this.lastTouchX = ((Integer)newTouch.first).intValue();
        this.lastTouchY = ((Integer)newTouch.second).intValue();
        
        this.gestureHelper.updateScale(event);
        if (MapGlobals.rotateGestureEnabled)
        {
          this.gestureHelper.updateRotation(event);
          int delta = this.gestureHelper.getRotation();
          // Rotation applies only beyond 10 degrees and is set from rotationStart rather than
          // added, so for a start of 30 a delta of 15 gives 45 and a delta of 8 changes nothing.
          if (Math.abs(delta) > 10)
          {
            MapGlobals.rotationDegree = (MapGlobals.rotationStart + delta);
            logDebug("rotationDegree=" + MapGlobals.rotationDegree);
          }
        }
      }
      else
      {
        // Last minus current, so a drag to the right gives a negative delta; panMap takes the
        // delta in this sign.
        deltaX = this.lastTouchX - touchX;
        deltaY = this.lastTouchY - touchY;
        this.lastTouchX = touchX;
        this.lastTouchY = touchY;
        if (this.gestureHelper.handleRotation(event))
        {
          MapGlobals.applyRotationDelta(this.gestureHelper.getRotation());
          invalidate();
          return true;
        }
      }
      // A route editor drag wins over panning; the canvas matrix saved by the last draw maps the
      // touch into canvas space.
      if ((MapGlobals.routeEditor != null) && (MapGlobals.routeEditor.dragTo(touchX, touchY, MapGlobals.canvasMatrix)))
      {
        invalidate();
        return true;
      }
      panMap(deltaX, deltaY);
      if (MapGlobals.inertiaEnabled)
      {
        // Shifts the history so slot 1 keeps the previous delta and slot 0 the newest, which is
        // what the release reads.
        this.scrollDeltaX[1] = this.scrollDeltaX[0];
        this.scrollDeltaX[0] = deltaX;
        this.scrollDeltaY[1] = this.scrollDeltaY[0];
        this.scrollDeltaY[0] = deltaY;
        return true;
      }
      return true;
    }
    else if (this.gestureHelper.isPointerDown(action))
    {
      logDebug("ACTION_POINTER_DOWN");
      // A second finger starts a pinch through the helper; the event is consumed whether or not a
      // pinch began.
      if ((this.gestureHelper.getPointerCount(event) >= 2) && (this.gestureHelper.startPinch(event)))
      {
        logDebug("pinch start");
        return true;
      }
      return true;
    }
    else
    {
      // Any other unrecognized action, such as a cancel, is consumed without changes.
      if (!this.gestureHelper.isPointerUp(action)) {
        return true;
      }
      logDebug("ACTION_POINTER_UP");
      
      logDebug("pinch finish");
      this.gestureHelper.reset();
      // Lifting one finger ends the pinch: the last touch becomes the helper's last midpoint so
      // the remaining finger pans smoothly, and the pinch scale picks the new level.
      this.lastTouchX = this.gestureHelper.getLastX();
      this.lastTouchY = this.gestureHelper.getLastY();
      this.mainActivity.showZoomLabel((String)null);
      
      zoomByPinch(this.gestureHelper.getScale());
      // zoomByPinch already redraws when the level changed; the extra invalidate runs only when
      // finishRotation reports true.
      if (!MapGlobals.finishRotation()) {
        return true;
      }
    }
    invalidate();
    return true;
  }
  
  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    if (this.kanseiScrolling)
    {
      logDebug("Kanse scroll canceled");
      this.kanseiScrolling = false;
    }
    int action = event.getAction();
    // A trackball press adds the center as a point for a measurement, or as a corner for any
    // existing block loader, whether or not it is active; otherwise it acts like key 23, the D-pad
    // center key.
    if (action == 0)
    {
      logDebug("Trackball pushed");
      if ((this.mainActivity.geoMeasure != null) || (this.mainActivity.blockLoader != null))
      {
        logDebug("FIX measure point");
        if (this.mainActivity.geoMeasure != null) {
          this.mainActivity.geoMeasure.addMeasurePoint(getCenter());
        } else {
          this.mainActivity.blockLoader.addCorner(getCenter());
        }
        invalidate();
        return true;
      }
      handleCommand(CyberJpMapView.toKeyAction(23, 0), null);
      return true;
    }
    if (action == 2)
    {
      // Trackball motion pans through panMap, so it follows the same rotation and scale rules as a
      // drag.
      int[] movement = CyberJpMapView.trackballToScroll(event);
      panMap(movement[0], movement[1]);
    }
    return true;
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    // Nothing is drawn, and drawReady is left as it is, until onSizeChanged has set all four
    // values.
    if ((this.viewHeight == 0) || (this.viewWidth == 0) || (this.centerX == 0) || (this.centerY == 0)) {
      return;
    }
    if (this.mainActivity == null) {
      return;
    }
    // Cleared for the rest of the frame and set again only at the end; touch events and inertia
    // steps ignore input meanwhile.
    MapGlobals.drawReady = false;
    canvas.save();
    this.drawStartTime = System.currentTimeMillis();
    
    float effectiveRotation = 0.0F;
    if ((MainAct.headingUp) && (this.mainActivity.compassView != null)) {
      effectiveRotation = -this.mainActivity.compassView.getAzimuth();
    }
    effectiveRotation -= MapGlobals.rotationDegree;
    // For example with lastPostTime 1000 a draw at 1050 posts nothing and one at 1101 posts. The
    // immediate mode does not update lastPostTime, so the 100 ms gate does not limit its posts.
    if (this.drawStartTime > this.lastPostTime + 100L)
    {
      if (MapGlobals.immediateRedraw)
      {
        this.handler.post(this.redrawTask);
      }
      else
      {
        this.lastPostTime = this.drawStartTime;
        this.handler.postDelayed(this.redrawTask, 1500L);
      }
    }
    // During a pinch the canvas is scaled about the center as a live preview; the level itself
    // changes only when the pinch ends.
    if (this.gestureHelper.isScaling()) {
      canvas.scale(this.gestureHelper.getScale(), this.gestureHelper.getScale(), this.centerX, this.centerY);
    }
    if (effectiveRotation != 0.0F) {
      canvas.rotate(effectiveRotation, this.centerX, this.centerY);
    }
    int effCenterX = this.centerX;
    int effCenterY = this.centerY;
    int effWidth = this.viewWidth;
    int effHeight = this.viewHeight;
    if (mapScale != 1.0F)
    {
      // A second save, so the restore after the base map drawing drops only the mapScale scaling
      // and keeps the pinch and rotation transforms.
      canvas.save();
      canvas.scale(mapScale, mapScale);
      effCenterX = (int)(effCenterX / mapScale);
      effCenterY = (int)(effCenterY / mapScale);
      effWidth = (int)(effWidth / mapScale);
      effHeight = (int)(effHeight / mapScale);
    }
    // For 720 × 1280 with rotation, canvasSize is 1280 and drawStart is -640, so points with both
    // coordinates in (-640, 1280) count as on screen.
    int canvasSize = Math.max(effWidth, effHeight);
    // With rotation the visible area extends beyond the canvas on every side
    int drawStart = effectiveRotation == 0.0F ? 0 : -canvasSize / 2;
    // Time budget for this frame: 2000 ms in navigation mode, otherwise the stored limit. Track
    // and POI drawing thin out or stop once it passes.
    long timeLimit = System.currentTimeMillis() + (MapGlobals.naviMode ? 2000 : Storage.getDtlasLimit(this.mainActivity));
    
    super.draw(canvas);
    if (mapScale != 1.0F) {
      canvas.restore();
    }
    // With the drawer open every map layer is skipped; the fixed elements after the final restore
    // are still drawn.
    if (this.mainActivity.drawerState.open)
    {
      logDebug("NDopen SKIP");
    }
    else
    {
      OverlayPainter extLayers = OverlayPainter.obtain(this.mainActivity, canvas, this.mainActivity.layerConfig, mapScale, effectiveRotation);
      
      extLayers.setCenter(effCenterX, effCenterY);
      
      jp.co.belralor.android.maps.q mapCenter = m();
      int lonSpan = j();
      int latSpan = i();
      int mapCenterX = mapCenter.b();
      int mapCenterY = mapCenter.a();
      
      // View bounds in scaled coordinates: viewTop is north of the center and viewBottom south,
      // and the width and height equal the two spans. A zero span skips every layer, which also
      // avoids dividing by zero.
      int viewLeft = mapCenterX - lonSpan / 2;
      int viewRight = viewLeft + lonSpan;
      int viewTop = mapCenterY + latSpan / 2;
      int viewBottom = viewTop - latSpan;
      int viewWidthMicro = viewRight - viewLeft;
      int viewHeightMicro = viewTop - viewBottom;
      if ((viewWidthMicro != 0) && (viewHeightMicro != 0))
      {
        // Saved for input handling: the route editor drag and the POI screen positions both map
        // points through this matrix.
        MapGlobals.canvasMatrix = canvas.getMatrix();
        boolean centerMarkDrawn = false;
        // The finally block draws the target or center mark even if a layer throws.
        try
        {
          MapGlobals.drawBackgroundLayers(this.mainActivity, extLayers, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
          
          this.bLoaderActive = (this.mainActivity.blockLoader != null);
          if (this.mainActivity.blockLoader != null)
          {
            if (this.mainActivity.blockLoader.isAreaMode())
            {
              // In area mode the loader follows the map center each frame.
              this.mainActivity.blockLoader.setCenterE6(mapCenterX, mapCenterY);
              if (this.mainActivity.blockLoader.done) {
                this.bLoaderActive = false;
              } else {
                BlockPainter.drawLoaderArea(this.mainActivity.blockLoader, extLayers, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
              }
            }
            if (this.mainActivity.blockLoader.hasLoadedBlocks()) {
              BlockPainter.drawLoadedBlocks(this.mainActivity, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
            }
          }
          if (this.mainActivity.blockAreas != null) {
            BlockPainter.drawBlockAreas(false, this.mainActivity.blockAreas, this.mainActivity.blockAreaColors, extLayers, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
          }
          MapGlobals.drawTileOverlays(extLayers, this.mainActivity.overlays, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0, timeLimit);
          if (this.mainActivity.highlightRect != null)
          {
            Rect rc = this.mainActivity.highlightRect;
            // Each coordinate maps as (value - viewLeft) × width / viewWidthMicro, or (viewTop -
            // value) × height / viewHeightMicro; the long cast matters because, for example,
            // 3,000,000 × 1280 exceeds the int range.
            extLayers.drawRect((int)((long)(rc.left - viewLeft) * effWidth / viewWidthMicro), (int)((long)(viewTop - rc.top) * effHeight / viewHeightMicro), (int)((long)(rc.right - viewLeft) * effWidth / viewWidthMicro), (int)((long)effHeight * (viewTop - rc.bottom) / viewHeightMicro), this.mainActivity.highlightStyle, false);
          }
          if (this.mainActivity.polygonEditor != null) {
            this.mainActivity.polygonEditor.drawPolygon(this.mainActivity, extLayers, mapCenterX, mapCenterY, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, effWidth, effHeight, 0, 0);
          }
          extLayers.drawBaseMarks(this.mainActivity, false, effCenterX, effCenterY);
          boolean shouldHighlightRoute = false;
          int selectedStartIdx = -1;
          int selectedEndIdx = -1;
          int[] highlightedPoints = null;
          if (this.mainActivity.geoMeasure != null)
          {
            // In navigation mode, when the measurement's marked line is the selected track line
            // and the highlight level is under the limit, the track below is drawn with solid
            // lines and the marked stretch highlighted.
            if ((MapGlobals.naviMode) && (this.mainActivity.geoMeasure.markIndex >= 0) && (this.mainActivity.geoMeasure.markLine == this.mainActivity.trackSet.getSelectedLine()) && (this.mainActivity.trackSet.getHighlightLevel() < MapGlobals.highlightLimit))
            {
              selectedStartIdx = this.mainActivity.trackSet.getSelectedLine();
              selectedEndIdx = this.mainActivity.trackSet.getHighlightIndex();
              highlightedPoints = new int[] { this.mainActivity.geoMeasure.markIndex };
              shouldHighlightRoute = true;
            }
            this.mainActivity.geoMeasure.drawMeasure(extLayers, shouldHighlightRoute, effCenterX, effCenterY, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
            
            // The measurement cursor follows the map center, converted to degrees.
            this.mainActivity.geoMeasure.updateCursor(mapCenterX / 1000000.0F, mapCenterY / 1000000.0F);
          }
          if (this.mainActivity.pointPicker != null)
          {
            int originX = (int)((long)effWidth * (this.mainActivity.pointPicker.originLon - viewLeft) / viewWidthMicro);
            int originY = (int)((long)effHeight * (viewTop - this.mainActivity.pointPicker.originLat) / viewHeightMicro);
            extLayers.drawPickerLine(originX, originY, effCenterX, effCenterY, MapGlobals.pickerLinePaint);
          }
          if (DispSettingAct.isGridVisible(this.mainActivity)) {
            this.mainActivity.overlays.drawGrid(canvas, 0, 0, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, effWidth, effHeight);
          }
          // Tracks are drawn only during playback or while the time budget lasts.
          if ((this.mainActivity.playback != null) || (System.currentTimeMillis() <= timeLimit))
          {
            // Eight density-independent pixels in unscaled units; density 2 and mapScale 1.5 give
            // 10.
            int pointSpacing = (int)(MainAct.density * 8.0F / mapScale);
            if (this.mainActivity.trackSet != null) {
              // The track arrays and their caches are read under trackLock for the whole track
              // section.
              synchronized (MainAct.trackLock)
              {
                // Both caches live in the activity and last across frames. Keys are point indices
                // for the main track and keyBase + index for sub tracks. Skipped entries are only
                // ever added here.
                SparseBooleanArray skippedPoints = this.mainActivity.skippedPoints;
                SparseArray bearingCache = this.mainActivity.bearingCache;
                boolean drawLines = this.mainActivity.trackSet.isLineVisible();
                boolean drawPointMarks = this.mainActivity.trackSet.isPointMarkVisible();
                boolean showAllPoints = this.mainActivity.trackSet.showAllPoints;
                boolean drawNumbers = (this.mainActivity.trackSet.showNumbers) || (this.mainActivity.trackSet.showLabels);
                // Marked segments get the highlight paint unless the route highlight mode is 2.
                boolean markSegments = DispSettingAct.getRouteHighlightMode(this.mainActivity) != 2;
                int playbackLine = this.mainActivity.playback == null ? -1 : this.mainActivity.playback.line;
                int playbackIndex = this.mainActivity.playback == null ? -1 : this.mainActivity.playback.index;
                boolean playbackActive = (this.mainActivity.playback != null) && (!this.mainActivity.playback.stopped);
                
                int closestIdx;
                int closestX;
                int closestY;
                int skipStep;
                int closestDist;
                int prevX;
                int prevY;
                // Main track
                if ((this.mainActivity.trackLon != null) && (this.mainActivity.trackSet != null))
                {
                  boolean markSelected = (MapGlobals.naviMode) && (this.mainActivity.trackSet.segmentStates[0] >= 0) && (this.mainActivity.getNaviTarget() != null);
                  boolean drawEndMark = (this.mainActivity.recording) && (DispSettingAct.isEndMarkVisible(this.mainActivity));
                  int[] lons = this.mainActivity.trackLon;
                  int[] lats = this.mainActivity.trackLat;
                  boolean timedOut = false;
                  int arrowX = 0;
                  int arrowY = 0;
                  skipStep = 0;
                  closestIdx = 0;
                  closestX = 0;
                  closestY = 0;
                  prevX = 0;
                  prevY = 0;
                  closestDist = -1;
                  for (int idx = 0; idx < lons.length; idx++)
                  {
                    // Past the time limit only every 1/100 of the points is drawn
                    if ((!timedOut) && (this.mainActivity.playback == null) && (idx % 100 == 0) && (System.currentTimeMillis() > timeLimit))
                    {
                      // After the timeout, each step adds skipStep plus the loop's own increment.
                      // For example 25,000 points give 250, so the loop advances 251 at a time;
                      // the clamp keeps the last point drawn. Under 100 points skipStep is 0.
                      skipStep = lons.length / 100;
                      timedOut = true;
                    }
                    if ((timedOut) && (idx > 0))
                    {
                      idx += skipStep;
                      if (idx > lons.length - 1) {
                        idx = lons.length - 1;
                      }
                    }
                    boolean isLast = idx == lons.length - 1;
                    if ((playbackActive) && (playbackLine == 0))
                    {
                      if ((idx == playbackIndex - 1) && (TrackPlayback.showsEndMark(this.mainActivity)))
                      {
                        isLast = true;
                        drawEndMark = true;
                      }
                      if (idx > playbackIndex) {
                        break;
                      }
                    }
                    boolean skipped = skippedPoints.get(idx);
                    if ((!skipped) || (showAllPoints))
                    {
                      long widthL = effWidth;
                      int x = (int)((lons[idx] - viewLeft) * widthL / viewWidthMicro);
                      long heightL = effHeight;
                      int y = (int)((viewTop - lats[idx]) * heightL / viewHeightMicro);
                      // A point landing on the same pixel as the previous drawn point is recorded
                      // as skipped for good, except the last point, points within 5 of the
                      // playback index, or when skipDensePoints is off.
                      if ((x == prevX) && (y == prevY) && (idx != lons.length - 1) && ((playbackLine != 0) || (Math.abs(playbackIndex - idx) > 5)) && (MapGlobals.skipDensePoints))
                      {
                        skippedPoints.put(idx, true);
                        skipped = true;
                      }
                      if ((skipped) && (showAllPoints))
                      {
                        extLayers.drawPointIcon(this.mainActivity, 0, idx, x, y);
                      }
                      else
                      {
                        // Dense points draw no segment, number or mark and do not move
                        // prevX/prevY, so the next segment starts at the last kept point; with
                        // spacing 10, a point at (105, 96) after (100, 100) is dense.
                        boolean dense = (Math.abs(x - prevX) < pointSpacing) && (Math.abs(y - prevY) < pointSpacing) && (idx != lons.length - 1) && ((playbackLine != 0) || (Math.abs(playbackIndex - idx) > 5)) && (MapGlobals.skipDensePoints);
                        if ((!dense) && (idx > 0) && (MapMath.isSegmentVisible(prevX, prevY, x, y, widthL, heightL)))
                        {
                          // In highlight mode the highlight stroke goes down first and the track
                          // paint is drawn over it along every segment.
                          if (shouldHighlightRoute)
                          {
                            if ((selectedStartIdx == 0) && (CyberJpMapView.isHighlighted(idx, selectedEndIdx, highlightedPoints))) {
                              extLayers.drawLine(prevX, prevY, x, y, MapGlobals.highlightPaint);
                            }
                            extLayers.drawLine(prevX, prevY, x, y, MapGlobals.trackPaint);
                          }
                          else if (drawLines)
                          {
                            if ((markSelected) && (markSegments) && (this.mainActivity.trackSet.isSegmentMarked(0, idx))) {
                              extLayers.drawLine(prevX, prevY, x, y, MapGlobals.highlightPaint);
                            }
                            extLayers.drawDashedLine(prevX, prevY, x, y, MapGlobals.trackPaint);
                          }
                          // Arrows are spaced more than 120 screen pixels apart on some axis; the
                          // unscaled distance is multiplied by mapScale for that test.
                          if ((MapGlobals.showDirectionArrows) && (this.mainActivity.playback == null) && ((Math.abs(arrowX - x) * mapScale > 120.0F) || (Math.abs(arrowY - y) * mapScale > 120.0F)))
                          {
                            extLayers.drawArrow(0, prevX, prevY, x, y);
                            arrowY = y;
                            arrowX = x;
                          }
                          if ((drawEndMark) && (isLast)) {
                            extLayers.drawEndMark(prevX, prevY, x, y);
                          }
                        }
                        // The nearest point is the on-screen point with the lowest score:
                        // Manhattan pixel distance from the center plus a weight from the
                        // segment's bearing. closestDist changes only when a point wins.
                        int score = closestDist;
                        if ((x > drawStart) && (x < canvasSize) && (y > drawStart) && (y < canvasSize))
                        {
                          if ((drawNumbers) && (!dense)) {
                            extLayers.drawPointNumber(this.mainActivity, 0, idx, x, y);
                          }
                          if (showAllPoints) {
                            extLayers.drawPointIcon(this.mainActivity, 0, idx, x, y);
                          }
                          if ((drawPointMarks) && (!dense)) {
                            extLayers.drawPointMark(0, x, y);
                          }
                          int dist = Math.abs(x - effCenterX) + Math.abs(y - effCenterY);
                          if (idx > 0)
                          {
                            Float bearing = (Float)bearingCache.get(idx);
                            if (bearing == null)
                            {
                              // The latitude difference is reversed so the angle is measured in
                              // screen orientation, where y grows downward; each bearing is
                              // computed once and cached.
                              bearing = Float.valueOf((float)Math.atan2(lats[(idx - 1)] - lats[idx], lons[idx] - lons[(idx - 1)]));
                              bearingCache.put(idx, bearing);
                            }
                            dist += CyberJpMapView.angleWeight(bearing.floatValue());
                          }
                          if ((dist < closestDist) || (closestDist < 0))
                          {
                            closestIdx = idx;
                            closestX = x;
                            closestY = y;
                            score = dist;
                          }
                        }
                        closestDist = score;
                        if (!dense)
                        {
                          prevX = x;
                          prevY = y;
                        }
                      }
                    }
                  }
                  // prevX and prevY now hold the last drawn point. They are kept only with an
                  // active logger and no playback, and later mark the last position; zero means
                  // there is none.
                  if ((this.mainActivity.trackLogger == null) || (this.mainActivity.playback != null))
                  {
                    prevX = 0;
                    prevY = 0;
                  }
                }
                else
                {
                  prevX = 0;
                  prevY = 0;
                  closestDist = -1;
                  closestIdx = 0;
                  closestX = 0;
                  closestY = 0;
                  skipStep = 0;
                }
                // With no playback, focusedTrack 0 leaves -1 here so no sub line is preferred, and
                // focusedTrack n favors sub line n - 1.
                int focusedLine = ((this.mainActivity.playback == null) && (this.mainActivity.focusedTrack >= 0)) ? this.mainActivity.focusedTrack - 1 : -1;
                // Per sub line, the time of its point closest to the main track's end, or 0 when
                // none is close enough.
                long[] nearTimes = new long[29];
                boolean hasLastDirection;
                Double lastDirection;
                int lastLat;
                int lastLon;
                // The main track's end point and final direction are only used when the main track
                // has no file path, matchLastDirection is set and it has at least two points.
                if ((this.mainActivity.trackLon != null) && (this.mainActivity.trackSet.files[0].path == null) && (this.mainActivity.trackSet.matchLastDirection) && (this.mainActivity.trackLon.length > 1))
                {
                  int last = this.mainActivity.trackLon.length - 1;
                  lastLon = this.mainActivity.trackLon[last];
                  lastLat = this.mainActivity.trackLat[last];
                  lastDirection = Double.valueOf(Math.atan2(this.mainActivity.trackLat[(last - 1)] - lastLat, lastLon - this.mainActivity.trackLon[(last - 1)]));
                  hasLastDirection = true;
                }
                else
                {
                  hasLastDirection = false;
                  lastDirection = null;
                  lastLat = 0;
                  lastLon = 0;
                }
                // Sub tracks; their cache keys are offset by (line number * 2000000)
                int subBestDist = -1;
                int subBestLine = -1;
                int subBestX = 0;
                int subBestY = 0;
                int subBestIdx = 0;
                for (int line = 0; line < 29; line++)
                {
                  if (((int[])this.mainActivity.subTrackLons.get(line)).length != 0)
                  {
                    // Starting at -1 lets the first point's gap always win; without a main track
                    // end the gap test never runs.
                    int nearDist = hasLastDirection ? -1 : 0;
                    boolean markSelected = (MapGlobals.naviMode) && (this.mainActivity.trackSet.segmentStates[(line + 1)] >= 0) && (this.mainActivity.getNaviTarget() != null);
                    int[] lons = (int[])this.mainActivity.subTrackLons.get(line);
                    int[] lats = (int[])this.mainActivity.subTrackLats.get(line);
                    int lineNo = line + 1;
                    int keyBase = lineNo * 2000000;
                    int lastX = 0;
                    int lastY = 0;
                    int arrowX = 0;
                    int arrowY = 0;
                    boolean timedOut = false;
                    for (int idx = 0; idx < lons.length; idx++)
                    {
                      if ((!timedOut) && (this.mainActivity.playback == null) && (idx % 100 == 0) && (System.currentTimeMillis() > timeLimit))
                      {
                        skipStep = lons.length / 100;
                        timedOut = true;
                      }
                      if ((timedOut) && (idx > 0))
                      {
                        idx += skipStep;
                        if (idx > lons.length - 1) {
                          idx = lons.length - 1;
                        }
                      }
                      boolean endMark = false;
                      if ((playbackActive) && (playbackLine == lineNo))
                      {
                        endMark = (idx == playbackIndex - 1) && (TrackPlayback.showsEndMark(this.mainActivity));
                        if (idx > playbackIndex) {
                          break;
                        }
                      }
                      int key = keyBase + idx;
                      boolean skipped = skippedPoints.get(key);
                      if ((!skipped) || (showAllPoints))
                      {
                        int lon = lons[idx];
                        int lat = lats[idx];
                        long widthL = effWidth;
                        int x = (int)((lon - viewLeft) * widthL / viewWidthMicro);
                        long heightL = effHeight;
                        int y = (int)((viewTop - lat) * heightL / viewHeightMicro);
                        if ((x == lastX) && (y == lastY) && (idx != lons.length - 1) && ((playbackLine != lineNo) || (Math.abs(playbackIndex - idx) > 5)) && (MapGlobals.skipDensePoints))
                        {
                          skippedPoints.put(key, true);
                          skipped = true;
                        }
                        if ((skipped) && (showAllPoints))
                        {
                          extLayers.drawPointIcon(this.mainActivity, lineNo, idx, x, y);
                        }
                        else
                        {
                          boolean dense = (Math.abs(x - lastX) < pointSpacing) && (Math.abs(y - lastY) < pointSpacing) && (idx != lons.length - 1) && ((playbackLine != lineNo) || (Math.abs(playbackIndex - idx) > 5)) && (MapGlobals.skipDensePoints);
                          if ((!dense) && (idx > 0) && (MapMath.isSegmentVisible(lastX, lastY, x, y, widthL, heightL)))
                          {
                            if (shouldHighlightRoute)
                            {
                              if ((selectedStartIdx == lineNo) && (CyberJpMapView.isHighlighted(idx, selectedEndIdx, highlightedPoints))) {
                                extLayers.drawLine(lastX, lastY, x, y, MapGlobals.highlightPaint);
                              }
                              extLayers.drawLine(lastX, lastY, x, y, MapGlobals.subTrackPaints[line]);
                            }
                            else if (drawLines)
                            {
                              if ((markSelected) && (markSegments) && (this.mainActivity.trackSet.isSegmentMarked(lineNo, idx))) {
                                extLayers.drawLine(lastX, lastY, x, y, MapGlobals.highlightPaint);
                              }
                              extLayers.drawDashedLine(lastX, lastY, x, y, MapGlobals.subTrackPaints[line]);
                            }
                            if ((MapGlobals.showDirectionArrows) && (this.mainActivity.playback == null) && ((Math.abs(arrowX - x) * mapScale > 120.0F) || (Math.abs(arrowY - y) * mapScale > 120.0F)))
                            {
                              extLayers.drawArrow(1, lastX, lastY, x, y);
                              arrowX = x;
                              arrowY = y;
                            }
                            if (endMark) {
                              extLayers.drawEndMark(lastX, lastY, x, y);
                            }
                          }
                          if ((x > drawStart) && (x < canvasSize) && (y > drawStart) && (y < canvasSize))
                          {
                            if ((drawNumbers) && (!dense)) {
                              extLayers.drawPointNumber(this.mainActivity, lineNo, idx, x, y);
                            }
                            if (showAllPoints) {
                              extLayers.drawPointIcon(this.mainActivity, lineNo, idx, x, y);
                            }
                            if ((drawPointMarks) && (!dense)) {
                              extLayers.drawPointMark(1, x, y);
                            }
                            // Sub-line nearest candidates come from every line, or only from the
                            // focused one.
                            if ((focusedLine == -1) || (focusedLine == line))
                            {
                              int dist = Math.abs(x - effCenterX) + Math.abs(y - effCenterY);
                              if (idx > 0)
                              {
                                Float bearing = (Float)bearingCache.get(key);
                                if (bearing == null)
                                {
                                  bearing = Float.valueOf((float)Math.atan2(lats[(idx - 1)] - lats[idx], lons[idx] - lons[(idx - 1)]));
                                  bearingCache.put(key, bearing);
                                }
                                dist += CyberJpMapView.angleWeight(bearing.floatValue());
                              }
                              if ((dist < subBestDist) || (subBestDist < 0))
                              {
                                subBestLine = line;
                                subBestDist = dist;
                                subBestIdx = idx;
                                subBestX = x;
                                subBestY = y;
                              }
                            }
                          }
                          // Distance from the end of the main track, used to pick the connecting time
                          int newNearDist = nearDist;
                          if (hasLastDirection)
                          {
                            // The gap is the distance from the main track's end to the sub-line
                            // segment: perpendicular when its foot falls strictly inside the
                            // segment, otherwise to the current point. For a segment
                            // (0,0)–(100,100) and end (100,0) the foot is (50,50) and the gap 70.
                            int gap;
                            if (idx == 0)
                            {
                              double dLon = lon - lastLon;
                              double dLat = lat - lastLat;
                              gap = (int)Math.sqrt(dLon * dLon + dLat * dLat);
                            }
                            else
                            {
                              float pLon = lons[(idx - 1)];
                              float pLat = lats[(idx - 1)];
                              float slope = (lat - pLat) / (lon - pLon);
                              float intercept = pLat - slope * pLon;
                              float fLat = lastLat;
                              float fLon = lastLon;
                              float denom = slope * slope + 1.0F;
                              int footLon = (int)((slope * fLat + fLon - slope * intercept) / denom);
                              float footLonF = footLon;
                              int footLat = (int)(slope * footLonF + intercept);
                              double segmentDist;
                              if ((((pLon < footLonF) && (footLon < lon)) || ((pLon > footLonF) && (footLon > lon))) && (((pLat < footLat) && (footLat < lat)) || ((pLat > footLat) && (footLat > lat))))
                              {
                                segmentDist = Math.abs(fLat - slope * fLon - intercept) / Math.sqrt(denom);
                              }
                              else
                              {
                                double dLon = lon - lastLon;
                                double dLat = lat - lastLat;
                                segmentDist = Math.sqrt(dLon * dLon + dLat * dLat);
                              }
                              gap = (int)segmentDist;
                              Float bearing = (Float)bearingCache.get(key);
                              // A segment heading another way than the main track's last direction
                              // adds 300 to the gap.
                              if ((lastDirection != null) && (bearing != null) && (!CyberJpMapView.isSameDirection(lastDirection.doubleValue(), bearing.floatValue()))) {
                                gap += 300;
                              }
                            }
                            // Only a smaller gap records this point's time; otherwise the previous
                            // minimum is kept.
                            if ((gap < nearDist) || (nearDist < 0)) {
                              nearTimes[line] = ((long[])this.mainActivity.subTrackTimes.get(line))[idx];
                            } else {
                              gap = nearDist;
                            }
                            newNearDist = gap;
                          }
                          nearDist = newNearDist;
                          if (!dense)
                          {
                            lastX = x;
                            lastY = y;
                          }
                        }
                      }
                    }
                    // A line whose closest gap exceeds 500 units, 0.0005 degree, gets no
                    // connecting time.
                    if (nearDist > 500) {
                      nearTimes[line] = 0L;
                    }
                  }
                }
                // Playback forces the nearest point to the playback position and sets the two
                // scores to favor its line in the comparison below: 0 against 1 for the main line,
                // 1000 against 0 for a sub line.
                if (this.mainActivity.playback != null)
                {
                  int playLine = this.mainActivity.playback.line;
                  closestIdx = this.mainActivity.playback.index;
                  if (playLine == 0)
                  {
                    closestX = (int)((long)effWidth * (this.mainActivity.trackLon[closestIdx] - viewLeft) / viewWidthMicro);
                    subBestIdx = closestIdx;
                    closestY = (int)((long)effHeight * (viewTop - this.mainActivity.trackLat[closestIdx]) / viewHeightMicro);
                    closestDist = 0;
                    subBestLine = 0;
                    subBestDist = 1;
                  }
                  else
                  {
                    subBestLine = playLine - 1;
                    subBestX = (int)((long)effWidth * (((int[])this.mainActivity.subTrackLons.get(subBestLine))[closestIdx] - viewLeft) / viewWidthMicro);
                    subBestIdx = closestIdx;
                    subBestY = (int)((long)effHeight * (viewTop - ((int[])this.mainActivity.subTrackLats.get(subBestLine))[closestIdx]) / viewHeightMicro);
                    closestDist = 1000;
                    subBestDist = 0;
                  }
                }
                // With preferMainLine a sub line can never beat a main candidate, and with no main
                // candidate there is no nearest point at all.
                if ((this.mainActivity.trackLon != null) && (this.mainActivity.trackSet.preferMainLine)) {
                  subBestDist = closestDist < 0 ? -1 : Integer.MAX_VALUE;
                }
                int subLineBias;
                // The bias comes from the track set with no focus or during playback; a focus on 0
                // forces the main line, and a focus on n forces sub line n - 1.
                if ((this.mainActivity.playback != null) || (this.mainActivity.focusedTrack < 0))
                {
                  subLineBias = this.mainActivity.trackSet.getSubLineBias(this.mainActivity, closestIdx);
                }
                else if (this.mainActivity.focusedTrack == 0)
                {
                  subBestDist = 1;
                  subLineBias = 0;
                  closestDist = 0;
                  subBestLine = 0;
                }
                else
                {
                  subBestLine = this.mainActivity.focusedTrack - 1;
                  subBestDist = 0;
                  subLineBias = 0;
                  closestDist = Integer.MAX_VALUE;
                }
                if ((this.mainActivity.subTrackLons != null) || (this.mainActivity.trackLon != null))
                {
                  if ((closestDist < 0) && (subBestDist < 0))
                  {
                    this.mainActivity.showTrackPointDesc(-1);
                    this.mainActivity.trackSet.setNearestIndex(-1);
                  }
                  else
                  {
                    // A sub line wins when there is no main candidate or its score is below the
                    // main score minus the bias; main 120, sub 90 and bias 40 keep the main line,
                    // since 90 is not below 80.
                    boolean useSubLine = (closestDist < 0) || ((subBestDist >= 0) && (subBestDist < closestDist - subLineBias));
                    int selectedLine = useSubLine ? subBestLine + 1 : 0;
                    if (useSubLine)
                    {
                      closestX = subBestX;
                      closestY = subBestY;
                      closestIdx = subBestIdx;
                    }
                    if (selectedLine != this.mainActivity.trackSet.getSelectedLine())
                    {
                      this.mainActivity.trackSet.setSelectedLine(selectedLine);
                      this.mainActivity.onSelectedLineChanged();
                    }
                    // The nearest mark is left out only where it would sit on the last-position
                    // mark.
                    if (((prevX == 0) && (prevY == 0)) || (!MainAct.showCenterMark) || (closestX != prevX) || (closestY != prevY)) {
                      extLayers.drawNearestMark(closestX, closestY);
                    }
                    // A sub line with a connecting time passes it along with the index;
                    // followNearest decides between the index and -1.
                    if ((useSubLine) && (nearTimes[subBestLine] > 0L)) {
                      this.mainActivity.setNearestPointWithTime(this.mainActivity.trackSet.followNearest ? closestIdx : -1, nearTimes[subBestLine]);
                    } else {
                      this.mainActivity.showTrackPointDesc(this.mainActivity.trackSet.followNearest ? closestIdx : -1);
                    }
                    this.mainActivity.trackSet.setNearestIndex(closestIdx);
                    if (!MapGlobals.naviMode) {
                      OverlayPainter.updateNearestPoint(this.mainActivity, closestIdx, selectedLine);
                    }
                    this.mainActivity.trackSet.setNearestDistance(Math.abs(closestX - effCenterX) + Math.abs(closestY - effCenterY));
                  }
                  // Drawing the last position stands in for the center mark, so the finally block
                  // skips it.
                  if (((prevX != 0) || (prevY != 0)) && (MainAct.showCenterMark))
                  {
                    extLayers.drawLastPosition(this.mainActivity, prevX, prevY);
                    centerMarkDrawn = true;
                  }
                }
              }
            }
            // Rebuilt every frame, so only POIs drawn in this frame can be found on screen.
            this.mainActivity.poiScreenPositions.clear();
            // Leaving this block on a POI timeout also skips search results, route editing,
            // markers and the area info request.
            poiDrawing:
            {
              if ((this.mainActivity.poiList != null) && (!this.mainActivity.poiList.isEmpty()))
              {
                boolean autoSelect = DispSettingAct.isAutoPoiSelect(this.mainActivity);
                if ((DispSettingAct.isPlaceLineVisible(this.mainActivity, MapGlobals.naviMode)) && (this.mainActivity.getNaviPlaces() != null)) {
                  for (Place place : (ArrayList<Place>)this.mainActivity.getNaviPlaces())
                  {
                    int placeLon = (int)(place.lon * 1000000.0D);
                    int placeLat = (int)(place.lat * 1000000.0D);
                    int placeX = (int)((long)effWidth * (placeLon - viewLeft) / viewWidthMicro);
                    int placeY = (int)((long)effHeight * (viewTop - placeLat) / viewHeightMicro);
                    // The shared paint's color is changed per place before each line is drawn.
                    MapGlobals.placeLinePaint.setColor(place.color);
                    float[] line = MapMath.lineTowardCenter(placeX, placeY, effCenterX, effCenterY, effWidth, effHeight);
                    extLayers.drawLine(line[0], line[1], line[2], line[3], MapGlobals.placeLinePaint);
                  }
                }
                int displayMode = this.mainActivity.poiDisplayMode;
                if (displayMode == 1) {
                  CyberJpMapView.drawPoiClusters(this.mainActivity, effWidth, effHeight, viewWidthMicro, viewHeightMicro, 5, mapScale, false);
                }
                byte[] states = this.mainActivity.poiStates;
                // New POIs are requested only when no request object exists and the request count
                // is zero.
                if ((MapGlobals.poiRequest == null) && (MapGlobals.poiRequestCount == 0)) {
                  CyberJpMapView.requestPois(this.mainActivity, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 5, 0, 0, 0, 0, 0, mapScale);
                }
                boolean selectedDrawn = false;
                int nearestPoiDist = -1;
                int nearestPoiX = 0;
                int nearestPoiY = 0;
                int nearestPoi = 0;
                // The loop runs only in display mode 0; mode 1 draws clusters instead.
                for (int poi = 0; (poi < this.mainActivity.poiLons.length) && (displayMode == 0); poi++)
                {
                  // Time is checked after every 20th POI, at indices 19, 39 and so on; a timeout
                  // notifies the activity and ends the block.
                  if ((poi % 20 == 19) && (System.currentTimeMillis() > timeLimit))
                  {
                    if ((this.mainActivity.poiList != null) && (!this.mainActivity.poiList.isEmpty())) {
                      this.mainActivity.onPoiDrawTimeout();
                    }
                    break poiDrawing;
                  }
                  int poiLon = this.mainActivity.poiLons[poi];
                  int poiLat = this.mainActivity.poiLats[poi];
                  int poiValue = this.mainActivity.poiValues[poi];
                  if (poiValue > 0) {
                    this.mainActivity.overlays.drawPoiValue(extLayers, poiLon, poiLat, poiValue, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, effWidth, effHeight);
                  }
                  boolean selected = this.mainActivity.selectedPoi == poi;
                  // Unselected POIs are skipped when their state is 2, they lie beyond the states
                  // array, or they fall outside the view bounds (edges excluded). A selected POI
                  // always continues.
                  if ((!selected) && ((displayMode != 0) || (poi >= states.length) || (states[poi] == 2) || (poiLon <= viewLeft) || (poiLon >= viewRight) || (poiLat <= viewBottom) || (poiLat >= viewTop))) {
                    continue;
                  }
                  int poiX = (int)((long)effWidth * (poiLon - viewLeft) / viewWidthMicro);
                  int poiY = (int)((long)effHeight * (viewTop - poiLat) / viewHeightMicro);
                  // Only state 1 is drawn. Its screen position is the canvas point times mapScale,
                  // mapped through the saved matrix so pinch and rotation are included.
                  boolean shown = (poi < states.length) && (states[poi] != 2) && (poiX > 0) && (poiX < effWidth) && (poiY > 0) && (poiY < effHeight);
                  if (shown) {
                    if (states[poi] == 1)
                    {
                      extLayers.drawPoi(this.mainActivity, poiX, poiY, selected, false, poi);
                      float[] screenPos = { poiX * mapScale, poiY * mapScale };
                      MapGlobals.canvasMatrix.mapPoints(screenPos);
                      this.mainActivity.poiScreenPositions.put(poi, new Integer[] { (int)screenPos[0], (int)screenPos[1] });
                    }
                    else
                    {
                      shown = false;
                    }
                  }
                  if ((shown) && (!this.mainActivity.poiHidden[poi]))
                  {
                    // The nearest shown, non-hidden POI by Manhattan pixel distance is kept as a
                    // fallback.
                    int dist = Math.abs(poiX - effCenterX) + Math.abs(poiY - effCenterY);
                    if ((dist < nearestPoiDist) || (nearestPoiDist < 0))
                    {
                      nearestPoiX = poiX;
                      nearestPoi = poi;
                      nearestPoiDist = dist;
                      nearestPoiY = poiY;
                    }
                  }
                  if (selected)
                  {
                    if (DispSettingAct.isPoiDirectionRotate(this.mainActivity))
                    {
                      Integer direction = extLayers.drawPoiDirection(poiX, poiY, effCenterX, effCenterY);
                      if ((direction != null) && (MainAct.routeUp)) {
                        // In route-up mode the map rotation follows the direction to the selected
                        // POI plus 90, so a direction of 30 gives 120.
                        MapGlobals.rotationDegree = direction.intValue() + 90;
                      }
                    }
                    if ((!MapGlobals.naviMode) && (MapGlobals.routeEditor == null)) {
                      this.mainActivity.selectPoi(poi);
                    }
                    selectedDrawn = true;
                  }
                }
                // When the selected POI was not drawn, the nearest one is drawn as selected and,
                // if auto-select is on and no navigation or route editing runs, becomes the
                // selection.
                if ((!selectedDrawn) && (nearestPoiDist >= 0))
                {
                  extLayers.drawPoi(this.mainActivity, nearestPoiX, nearestPoiY, true, false, nearestPoi);
                  if ((!MapGlobals.naviMode) && (!MapGlobals.poiSelectSuppressed) && (MapGlobals.routeEditor == null) && (autoSelect)) {
                    this.mainActivity.selectPoi(nearestPoi);
                  }
                }
              }
              if (this.mainActivity.searchResults != null) {
                this.mainActivity.setShownSearchResults(extLayers.drawSearchResults(this.mainActivity.searchResults, false, effCenterX, effCenterY, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0));
              }
              if (MapGlobals.routeEditor != null) {
                MapGlobals.routeEditor.drawEditing(extLayers, this.mainActivity.overlays, effCenterX, effCenterY, effWidth, effHeight, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, 0, 0);
              }
              this.mainActivity.overlays.drawMarkers(extLayers, 0, 0, viewLeft, viewTop, viewWidthMicro, viewHeightMicro, effWidth, effHeight);
              long now = System.currentTimeMillis();
              // Area info is requested only inside the time budget, after its due time and outside
              // navigation mode.
              if ((now < timeLimit) && (now >= CyberJpMapView.areaInfoDueTime) && (!MapGlobals.naviMode)) {
                CyberJpMapView.requestAreaInfo(this.mainActivity, mapCenterX, mapCenterY);
              }
            }
          }
          else if (this.mainActivity.trackSet != null)
          {
            this.mainActivity.showTrackPointDesc(-1);
            this.mainActivity.trackSet.setNearestIndex(-1);
          }
        }
        finally
        {
          // A target with both coordinates nonzero replaces the center mark; otherwise the center
          // mark is drawn unless the last-position mark took its place.
          if ((this.mainActivity.targetLon != 0) && (this.mainActivity.targetLat != 0))
          {
            int tx = this.mainActivity.targetLon;
            int ty = this.mainActivity.targetLat;
            extLayers.drawTarget(this.mainActivity, false, (float)effWidth * (tx - viewLeft) / viewWidthMicro, (float)effHeight * (viewTop - ty) / viewHeightMicro);
          }
          else if ((MainAct.showCenterMark) && (!centerMarkDrawn))
          {
            extLayers.drawCenterMark(this.mainActivity, effCenterX, effCenterY, true);
          }
        }
      }
    }
    // Pairs with the save at the start of the frame, removing pinch and rotation before the fixed
    // screen elements.
    canvas.restore();
    // The placement mark is drawn in plain screen coordinates whenever a placement tool is active,
    // matching the hit box that touch-down tests.
    if ((this.mainActivity.geoMeasure != null) || (this.bLoaderActive) || (this.mainActivity.pointPicker != null) || ((MapGlobals.routeEditor != null) && (MapGlobals.isMarkVisible())) || (this.mainActivity.polygonEditor != null)) {
      canvas.drawBitmap(MapGlobals.getMarkBitmap(this.mainActivity), this.centerX - MapGlobals.markOffsetX, this.centerY - MapGlobals.markOffsetY, null);
    }
    if (this.gestureHelper.isScaling())
    {
      int currentZoomLevel = l();
      int levelIndex = MapMath.indexOf(zoomLevels, currentZoomLevel);
      
      // The label shows the level a release would give, within the same index bounds used by the
      // pinch zoom.
      int zoom = CyberJpMapView.levelIndexForScale(this.mainActivity, this.gestureHelper.getScale(), levelIndex, null, 0, maxZoomIndex);
      this.mainActivity.showZoomLabel(zoomLabel(zoom) + MapGlobals.getZoomUnit());
    }
    else if ((DispSettingAct.isScaleBarVisible(this.mainActivity)) && (this.mainActivity.isScaleBarEnabled()))
    {
      this.mainActivity.overlays.drawScaleBar(canvas, false);
    }
    if (DispSettingAct.isCrossVisible(this.mainActivity)) {
      this.mainActivity.overlays.drawCross(canvas, this.centerX, this.centerY, false);
    }
    boolean show_coninfo = DispSettingAct.isAddressVisible(this.mainActivity);
    if ((show_coninfo) || (DispSettingAct.isCoordinateVisible(this.mainActivity)))
    {
      jp.co.belralor.android.maps.q cpos = m();
      int mapcx = cpos.b();
      int mapcy = cpos.a();
      if ((!MapGlobals.naviMode) && (show_coninfo)) {
        // The address is looked up from the center, latitude first, on every frame when shown
        // outside navigation mode.
        OverlayPainter.setAddress(AddressResolver.lookup(this.mainActivity, mapcy / 1000000.0F, mapcx / 1000000.0F));
      }
      OverlayPainter.drawCoordinates(canvas, DispSettingAct.getCoordinateFormat(this.mainActivity), this.viewWidth, mapcx, mapcy, show_coninfo);
    }
    MapGlobals.drawZoomText(this.mainActivity, canvas, String.valueOf(l()), false);
    OverlayPainter.drawStatus(canvas, this.mainActivity.statusMessage, CyberJpMapView.statusTextSize, false);
    if ((this.mainActivity.geoMeasure != null) && (this.mainActivity.geoMeasure.track != null)) {
      this.mainActivity.geoMeasure.track.drawInfo(canvas, false);
    } else if (this.mainActivity.trackSet != null) {
      this.mainActivity.trackSet.drawInfo(canvas, false);
    }
    if (this.mainActivity.compassView != null) {
      this.mainActivity.compassView.drawCompass(canvas, this.centerX, this.centerY);
    }
    OverlayPainter.drawCrossHair(canvas, this.centerX, this.centerY);
    if ((DispSettingAct.isCenterInfoVisible(this.mainActivity)) && (!MapGlobals.naviMode)) {
      OverlayPainter.drawCenterInfo(canvas, this.centerX, this.centerY);
    }
    if (!MapGlobals.drawReady) {
      MapGlobals.drawReady = true;
    }
  }
  
  public final void setZoomLevel(int levelIndex)
  {
    // levelIndex must be 0 to 9. A level above k() changes nothing except refreshing the zoom
    // controls.
    int level = zoomLevels[levelIndex];
    if ((level > 0) && (level <= k()))
    {
      // Zooming ends following mode, and the notifications after the change mark the interaction
      // as finished.
      this.mainActivity.stopFollowing();
      p().a(level);
      
      this.mainActivity.updateZoomControls();
      logDebug("new level=" + levelIndex + "," + level);
      this.handler.post(new BelralorZoomChangedTask(this));
      CyberJpMapView.onMapMoved(this.mainActivity);
      CyberJpMapView.setUserInteracting(this.mainActivity, false);
      return;
    }
    this.mainActivity.updateZoomControls();
  }
  
  @Override
  public final int[] getZoomStatus()
  {
    int level = l();
    // The cache is keyed only by the level, so the shared array is returned unchanged until it
    // moves.
    if (level == this.cachedLevel) {
      return this.zoomStatusCache;
    }
    int levelIndex = MapMath.indexOf(zoomLevels, level);
    // A level missing from the table falls back to the one below it, for example 11 gives 10,
    // index 0; the level must be in the table or one above an entry.
    if (levelIndex < 0) {
      levelIndex = MapMath.indexOf(zoomLevels, level - 1);
    }
    // For example level 7 gives index 3 and status 4, stored as [4, 3, 7].
    int status = zoomStatusByLevel[levelIndex];
    
    this.zoomStatusCache[0] = status;
    this.zoomStatusCache[1] = levelIndex;
    this.zoomStatusCache[2] = level;
    this.cachedLevel = level;
    if (MainAct.debugMode) {
      logDebug("getZoomStatus:" + this.zoomStatusCache[0] + "," + this.zoomStatusCache[1] + "," + this.zoomStatusCache[2]);
    }
    return this.zoomStatusCache;
  }
}
