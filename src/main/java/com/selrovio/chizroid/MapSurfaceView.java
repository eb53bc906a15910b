/*
 * Draws map overlays (tracks, POIs, the measuring cursor, position text and compass) on a
 * translucent surface stacked above the window, and turns touch, key and trackball input into
 * changes of the map state (center, zoom and rotation) held by the hosting activity. Drawing runs
 * synchronously: invalidate, refresh and drawNow all end in drawFrame, which locks the surface
 * canvas, applies rotation and pinch scale, calls drawMap for the geographic layers, then paints
 * the fixed screen decorations and posts the canvas. Input handlers change activity.mapState
 * through scrollMapBy, the zoom methods and the pinch helper. Follow-up steps for inertial
 * scrolling and animated moves are posted on a Handler at 20 ms intervals. The activity field is
 * set on attach and cleared on detach, and MapConfig.drawReady is false while a frame, a level
 * change or an animation is in progress; touch input is ignored until a finished frame sets it
 * back to true.
 */
package com.selrovio.chizroid;

import app.ui.GeoUtil;
import app.ui.Marker;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.LatLng;

/**
 * SurfaceView which draws the map overlays: tracks, POIs, cursor and
 * position information.
 */
public class MapSurfaceView extends SurfaceView implements
    SurfaceHolder.Callback, Marker {

  /**
   * Log tag; messages are written only when MainAct.debugMode is set, through debugLog.
   */
  private static final String TAG = "**chiz MapSurfaceView";

  /**
   * Zoom levels in descending order, so index 0 is the largest level and maxZoomIndex the
   * smallest; the sequence steps by one except between 10 and 8, which matters for findLevelIndex
   * and getZoomStatus when the current level is 9.
   */
  public static final int[] zoomLevels = {
      21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 8, 7, 6, 5, 4
  };

  /**
   * Parallel to zoomLevels (same length); getZoomStatus returns the entry at the current level
   * index as the UI zoom step.
   */
  public static final int[] zoomSteps = {
      0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 13
  };

  public static final int[] zoomScales = {18, 17, 16, 15, 14, 13, 12, 11, 10, 8, 8, 7, 6, 5};

  /**
   * Last valid index into zoomLevels and zoomSteps (16 here); used as the upper bound for pinch
   * level calculation and the zoom dialog.
   */
  public static final int maxZoomIndex = zoomLevels.length - 1;

  /**
   * Pinch-in and pinch-out state
   */
  PinchHelper pinchDetector;
  /**
   * True while the inertial (Kanse) scroll is running
   */
  private boolean kanseScrolling;
  /**
   * Holder of this view's surface; drawFrame locks and posts its canvas, so every frame goes
   * through it.
   */
  private SurfaceHolder surfaceHolder;
  /**
   * Half of the view size, set in onSizeChanged; drawFrame does nothing while either is still 0,
   * and key zoom and tap detection measure from this point.
   */
  private int centerX, centerY;
  /**
   * Flag which MotionEvent became ACTION_DOWN
   */
  private boolean touchDown;
  /**
   * Position of the last ACTION_DOWN when no point tool was active; ACTION_UP compares against it
   * to decide whether the touch was a tap.
   */
  private int tapX, tapY;
  /**
   * Last finger position; updated on every move so each ACTION_MOVE scrolls only by the distance
   * since the previous event.
   */
  int downX, downY;

  /**
   * Pressed state; index 1 is the compass
   */
  private boolean[] pressedFlags = new boolean[3];

  /**
   * Used by Kanse-scroll function. Recently-moved direction pushed by the finger
   */
  private int[] recentDx = {0, 0}, recentDy = {0, 0};
  /**
   * Width, height of the view
   */
  int viewWidth, viewHeight;
  /**
   * Created on the constructing thread; carries redraw, inertial scroll, animation, zoom-control
   * binding and size-change tasks.
   */
  Handler handler;
  /**
   * True when the route loader is shown and drawn
   */
  private boolean loaderActive;
  MainAct activity;
  private Matrix tempMatrix = new Matrix();
  private float[] tempPoint = new float[2];

  /**
   * Center of the view, saved on drawing
   */
  private int drawCenterX, drawCenterY;
  /**
   * Created in onAttachedToWindow; onTouchEvent offers every event to it first and stops when it
   * consumes the event.
   */
  private GestureDetector gestureDetector;
  /**
   * Task for redrawing the map
   */
  private Runnable redrawTask = new RedrawTask(this);
  /**
   * Timestamps for drawing frame interval
   */
  private long lastRedrawTime;
  /**
   * Start time of the current frame; compared with lastRedrawTime to schedule redrawTask and used
   * to measure frame cost for MapState.slowDraw.
   */
  private long drawStartTime;
  long lastTime;

  /**
   * Sets up the surface as translucent and on top of the window so that pixels cleared to
   * transparent show the views beneath.
   */
  public MapSurfaceView(Context context, AttributeSet as) {
    super(context, as);
    debugLog("new MapSurfaceView");

    // Created here so delayed steps run on the thread that built the view.
    handler = new Handler();
    pinchDetector = PinchHelperFactory.create(context);

    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    surfaceHolder.setFixedSize(this.getWidth(), this.getHeight());
    surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    this.setZOrderOnTop(true);
    pinchDetector = PinchHelperFactory.create(context);
  }

  /**
   * Implementation of SurfaceHolder.Callback
   */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  /**
   * Implementation of SurfaceHolder.Callback
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder,
      int format, int width, int height) {
  }

  /**
   * Implementation of SurfaceHolder.Callback
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  /**
   * Converts the accumulated pinch scale into a new level index relative to the current one,
   * bounded to 0..maxZoomIndex, and redraws only when the level actually changes.
   */
  private void zoomByPinch(float scale) {
    debugLog("Zoom change by pinch:" + scale);

    // Element 1 of getZoomStatus is the index of the current level in zoomLevels.
    int levelIndex = getZoomStatus()[1];
    int newLevelIndex =
        CyberJpMapView.calcPinchLevelIndex(
            activity, scale, levelIndex,
            null, 0, maxZoomIndex);
    debugLog("levelIndex,newLevelIndex=" + levelIndex + "," + newLevelIndex);

    if (newLevelIndex != levelIndex) {
      setZoomLevel(newLevelIndex);
      invalidate();
    }
  }

  /**
   * Coordinates are degrees (longitude, latitude); the call is dropped when the activity has no
   * map state yet.
   */
  private void moveMapTo(float x, float y) {
    if (activity.mapState != null) {
      activity.mapState.moveTo(x, y);
    }
  }

  /**
   * Skim the screen during Kanse-scroll
   */
  private void continueScroll(int xfd, int yfd) {
    // A frame or level change in progress ends the inertia at once; clearing kanseScrolling also
    // makes any later call here do nothing.
    if (!MapConfig.drawReady) {
      kanseScrolling = false;
      return;
    }

    if (kanseScrolling) {
      if (activity != null && handler != null) {
        // Each step slows the speed by 2 pixels toward zero, and anything within -2..2 becomes 0;
        // for example xfd 7 scrolls by 5, 3 and 1, then reaches 0 and the scroll stops.
        int newXfd = 0, newYfd = 0;
        if (xfd > 2) {
          newXfd = xfd - 2;
        } else if (xfd < -2) {
          newXfd = xfd + 2;
        }
        if (yfd > 2) {
          newYfd = yfd - 2;
        } else if (yfd < -2) {
          newYfd = yfd + 2;
        }

        // The final call with both speeds 0 moves nothing, because scrollMapBy ignores a zero
        // delta.
        scrollMapBy(newXfd, newYfd);
        if (newXfd == 0 && newYfd == 0) {
          kanseScrolling = false;
        } else {
          // Repeat until xfd,yfd become 0
          handler.postDelayed(new ScrollStep(this, newXfd, newYfd), 20);
        }
      }
    }
  }

  /**
   * All coordinates are in 1E6 units; the map is first placed at startX/startY, and the next
   * position is left to AnimateStep, which receives the offsets, the progress table and max.
   */
  void animateMoveTo(int startX, int startY, int arnX, int arnY,
      int max, int tarX, int tarY, float[] progress) {
    if (activity != null && activity.mapState != null) {
      moveMapTo((float) startX / 1E6f, (float) startY / 1E6f);

      // Reads back the center that mapState holds after the move, so the comparison uses the map's
      // real position.
      int newCX = (int) (activity.mapState.longitude * 1E6);
      int newCY = (int) (activity.mapState.latitude * 1E6);
      // Stepping continues while steps remain and the center is more than 3 units (3E-6 degrees)
      // from the target on either axis; otherwise the map snaps to the exact target.
      if (max > 1 &&
          (Math.abs(newCX - tarX) > 3 || Math.abs(newCY - tarY) > 3)) {
        handler.postDelayed(
            new AnimateStep(
                this, startX, arnX, progress, max, startY, arnY, tarX, tarY),
            20);
      } else {
        moveMapTo((float) tarX / 1E6f, (float) tarY / 1E6f);
        // Clearing animating lets the next finished frame set drawReady again, which re-enables
        // touch input.
        MapConfig.animating = false;
      }
    }
  }

  /**
   * Draw tracks, POIs and other overlays on the canvas
   */
  private void drawMap(Canvas c,
      int centerX, int centerY, int width, int height,
      float rotation) {
    // Largest side of the drawing area; point marks and nearest-point candidates must lie strictly
    // inside (drawMin, drawRange), and a rotated canvas extends drawMin to minus half so points in
    // the corners exposed by rotation still count.
    int drawRange = Math.max(width, height);
    int drawMin;
    if (rotation == 0f) {
      drawMin = 0;
    } else {
      drawMin = -drawRange / 2;
    }
    // Time budget for this frame: 2000 ms in guide mode, otherwise the stored setting; past it,
    // tracks are thinned, POI drawing stops, and auto-load is skipped.
    long maxDrawMsec = MapConfig.guideMode ? 2000 : Storage.getMaxDrawMsec(activity);
    long maxDrawTime = System.currentTimeMillis() + maxDrawMsec;

    // With the navigation drawer open nothing is drawn; drawFrame has already cleared the canvas,
    // so the overlays disappear until it closes.
    if (activity.drawer.opened) {
      debugLog("NDopen SKIP");
      return; // draw nothing
    }

    OverlayRenderer or =
        OverlayRenderer.create(activity, c, activity.renderConfig, 1f, rotation);

    // (draw area/all area) by latitude/longitude
    double[] ratio = getBoundsForZoom(width, rotation);
    if (ratio == null) {
      return;
    }

    // Visible span in 1E6 units; for example 0.00001 degrees per pixel over 1000 pixels gives
    // 10000 units, so the left edge lies 5000 units west of the center.
    int onHeight = (int) (1E6 * ratio[1] * height);
    int onWidth = (int) (1E6 * ratio[0] * width);
    LatLng center = activity.mapState.getCenter();

    float centerXfl = (float) (center.longitude * 1E6);
    float centerYfl = (float) (center.latitude * 1E6);
    float mapTileMinXfl = centerXfl - onWidth / 2f;
    float mapTileMaxXfl = mapTileMinXfl + onWidth;
    // Latitude grows northward while screen y grows downward, so the top edge is the maximum
    // latitude and a point projects as y = (max - lat) * height / span: max maps to 0 and min maps
    // to height.
    float mapTileMaxYfl = centerYfl + onHeight / 2f;
    float mapTileMinYfl = mapTileMaxYfl - onHeight;
    float mapDispWfl = mapTileMaxXfl - mapTileMinXfl;
    float mapDispHfl = mapTileMaxYfl - mapTileMinYfl;

    // A zero span would divide by zero in every projection below.
    if ((int) mapDispWfl == 0 || (int) mapDispHfl == 0) {
      return;
    }

    // Kept so POI screen positions and boundary-tool drags can be mapped through the current scale
    // and rotation.
    MapConfig.canvasMatrix = c.getMatrix();
    // true when the current location icon was drawn at the track end
    boolean locationDrawn = false;
    // The finally block draws the current location even when the POI loop leaves early on timeout.
    try {
      MapConfig.drawLayers(activity, or, width, height,
          (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
          (int) mapDispHfl, 0, 0);

      // Tracks whether a route loader exists; it is cleared again below when a visible loader is
      // suspended, and it controls both the center cursor and whether a tap on it fixes a loader
      // point.
      if (activity.routeLoader != null) {
        loaderActive = true;
      } else {
        loaderActive = false;
      }
      if (activity.routeLoader != null) {
        if (activity.routeLoader.isVisible()) {
          RouteLoader loader = activity.routeLoader;
          // The loader always receives the center in 1E6 units, before its suspended flag is
          // checked.
          loader.setCenter((int) centerXfl, (int) centerYfl);

          if (!loader.suspended) {
            RouteRenderer.drawLoader(activity.routeLoader,
                or, width, height,
                (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
                (int) mapDispHfl, 0, 0);
          } else {
            loaderActive = false;
          }
        }
      }
      if (activity.overlayRoute != null) {
        RouteRenderer.drawOverlay(activity.overlayRoute, activity.overlayRouteOption,
            or, width, height, (int) mapTileMinXfl, (int) mapTileMaxYfl,
            (int) mapDispWfl, (int) mapDispHfl, 0, 0);
      }
      MapConfig.drawUserIcons(or, activity.decorations, width, height,
          (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
          (int) mapDispHfl, 0, 0);
      // The selected area Rect holds 1E6 coordinates, with top and bottom as latitudes, and is
      // projected exactly like track points.
      if (activity.selectedArea != null) {
        Rect db = activity.selectedArea;
        or.drawArea(
            (int) ((db.left - mapTileMinXfl) * width / mapDispWfl),
            (int) ((mapTileMaxYfl - db.top) * height / mapDispHfl),
            (int) ((db.right - mapTileMinXfl) * width / mapDispWfl),
            (int) ((mapTileMaxYfl - db.bottom) * height / mapDispHfl),
            activity.selectedAreaStyle, false);
      }
      if (activity.pointEditor != null) {
        activity.pointEditor.draw(activity, or,
            (int) centerXfl, (int) centerYfl,
            (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
            (int) mapDispHfl, width, height, 0, 0);
      }

      or.drawCenterMark(activity, centerX, centerY);

      // Selection of the measured track part
      int[] selection = null;
      int selectedIndex = -1;
      int selectedTrack = -1;
      boolean showSelection = false;
      // In guide mode, when the measuring cursor lies on the active track and fewer than
      // MapConfig.maxSelectedCount points are selected, the track segments at that cursor are
      // drawn highlighted instead of the normal highlight.
      if (activity.geoMeasure != null) {
        if (MapConfig.guideMode &&
            activity.geoMeasure.cursorIndex >= 0 &&
            activity.geoMeasure.cursorTrack == activity.trackSet.getActiveTrack() &&
            activity.trackSet.getSelectedCount() < MapConfig.maxSelectedCount) {
          selectedTrack = activity.trackSet.getActiveTrack();
          selectedIndex = activity.trackSet.getSelectedIndex();
          selection = new int[] {activity.geoMeasure.cursorIndex};
          showSelection = true;
        }

        activity.geoMeasure.draw(or, showSelection, centerX, centerY,
            width, height,
            (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
            (int) mapDispHfl, 0, 0);
        // The measurer's center is passed in degrees, unlike the 1E6 values used for drawing.
        activity.geoMeasure.setCenter(centerXfl / 1E6f, centerYfl / 1E6f);
      }

      // Joins the target marker's projected position to the screen center.
      if (activity.targetMarker != null) {
        or.drawLine((int) ((activity.targetMarker.x - mapTileMinXfl) * width / mapDispWfl),
            (int) ((mapTileMaxYfl - activity.targetMarker.y) * height / mapDispHfl),
            centerX, centerY,
            MapConfig.markerPaint);
      }

      if (DispSettingAct.isScaleOverlayOn(activity)) {
        activity.decorations.drawOverlay(c, 0, 0, (int) mapTileMinXfl, (int) mapTileMaxYfl,
            (int) mapDispWfl, (int) mapDispHfl, width, height);
      }

      // Tracks and POIs are drawn only while within the time budget, or at any time during
      // playback; otherwise the nearest-point cursor is cleared in the else branch.
      if (activity.playback != null || System.currentTimeMillis() <= maxDrawTime) {
        // minimum distance in pixels between drawn track points
        int minSegment = (int) (8.0F * MainAct.density / 1.0F);

        if (activity.trackSet != null) {
          // Held for the whole of track drawing and cursor selection; any other code that
          // synchronizes on MainAct.trackLock waits until it is released.
          synchronized (MainAct.trackLock) {
            // The label lets cursor selection be abandoned when there are no tracks or no
            // candidate point.
            trackDrawing:
            {
              // Both caches are keyed by point index for the main track and by (t + 1) * 2000000 +
              // i for sub track t, so sub track 2 point 5 uses key 6000005; keys stay distinct
              // while each track has fewer than 2000000 points.
              SparseBooleanArray skipped = activity.skippedPoints;
              SparseArray<Float> angles = activity.pointAngles;
              boolean drawLines = activity.trackSet.isLineVisible();
              boolean drawPoints = activity.trackSet.isPointVisible();
              boolean editMode = activity.trackSet.editMode;
              boolean drawMarks = activity.trackSet.showPointInfo || activity.trackSet.showPointTime;
              // The nearest point is the one with the least Manhattan pixel distance to the center
              // plus a weight for its segment direction; nearDist -1 means no candidate yet.
              int nearX = 0, nearY = 0, nearDist = -1, nearIndex = 0;
              boolean highlightOn = DispSettingAct.getHighlightMode(activity) != 2;
              // Both stay -1 without playback, so no track index matches them.
              int playTrack = activity.playback == null ? -1 : activity.playback.track;
              int playIndex = activity.playback == null ? -1 : activity.playback.index;
              boolean playLimited = activity.playback != null && !activity.playback.complete;
              // last drawn point of the main track
              int lastX = 0, lastY = 0;

              // Main track
              if (activity.trackX != null && activity.trackSet != null) {
                boolean highlightMain = MapConfig.guideMode &&
                    activity.trackSet.highlightStart[0] >= 0 &&
                    activity.getGuideRoute() != null;
                int arrowX = 0, arrowY = 0;
                boolean drawDirection = activity.showDirection && DispSettingAct.isDirectionOn(activity);
                int[] xs = activity.trackX;
                int[] ys = activity.trackY;
                boolean thinning = false;
                int step = 0;
                for (int i = 0; i < xs.length; i++) {
                  // out of time: draw only every step-th point
                  if (!thinning && activity.playback == null && i % 100 == 0 &&
                      System.currentTimeMillis() > maxDrawTime) {
                    step = xs.length / 100;
                    thinning = true;
                  }
                  if (thinning && i > 0) {
                    i += step;
                    // Clamping makes the final point of the track always drawn after thinning
                    // starts.
                    if (i > xs.length - 1) {
                      i = xs.length - 1;
                    }
                  }
                  boolean isLast = i == xs.length - 1;
                  // During playback the track stops at playIndex, and the point just before it is
                  // treated as the end so the heading arrow is drawn there when enabled.
                  if (playLimited && playTrack == 0) {
                    if (i == playIndex - 1 && PlaybackSettings.isHeadArrowOn(activity)) {
                      drawDirection = true;
                      isLast = true;
                    }
                    if (i >= playIndex) {
                      break;
                    }
                  }
                  // Skipped points stay hidden in normal mode but are still shown as edit points
                  // in edit mode.
                  boolean isSkipped = skipped.get(i);
                  if (isSkipped && !editMode) {
                    continue;
                  }
                  int x = (int) ((xs[i] - mapTileMinXfl) * width / mapDispWfl);
                  int y = (int) ((mapTileMaxYfl - ys[i]) * height / mapDispHfl);
                  // A point that projects onto the same pixel as the last drawn point is stored as
                  // skipped, so later frames drop it before projection; the last point, the
                  // playback track and thinning turned off are exempt.
                  if (x == lastX && y == lastY && i != xs.length - 1 &&
                      playTrack != 0 && MapConfig.thinOut) {
                    skipped.put(i, true);
                    isSkipped = true;
                  }
                  if (isSkipped && editMode) {
                    or.drawEditPoint(activity, 0, i, x, y);
                    continue;
                  }
                  // Same exemptions as above; a point that is too close gets no line, mark or dot,
                  // but it can still become the nearest point.
                  boolean tooClose = Math.abs(x - lastX) < minSegment &&
                      Math.abs(y - lastY) < minSegment &&
                      i != xs.length - 1 && playTrack != 0 && MapConfig.thinOut;
                  // Segments are drawn only if they touch the viewport, and never for i = 0, since
                  // lastX/lastY have no previous point yet.
                  if (!tooClose && i > 0 &&
                      GeoUtil.segmentCrossesViewport(lastX, lastY, x, y, width, height)) {
                    // The highlight is drawn first so the normal track line lies on top of it.
                    if (showSelection) {
                      if (selectedTrack == 0 &&
                          CyberJpMapView.isInSelection(i, selectedIndex, selection)) {
                        or.drawLine(lastX, lastY, x, y, MapConfig.highlightPaint);
                      }
                      or.drawLine(lastX, lastY, x, y, MapConfig.trackPaint);
                    } else if (drawLines) {
                      if (highlightMain && highlightOn && activity.trackSet.isHighlighted(0, i)) {
                        or.drawLine(lastX, lastY, x, y, MapConfig.highlightPaint);
                      }
                      or.drawTrackLine(lastX, lastY, x, y, MapConfig.trackPaint);
                    }
                    // Direction arrows are spaced at least 120 px apart on one axis from the
                    // previous arrow, and none are drawn during playback.
                    if (MapConfig.showArrows && activity.playback == null &&
                        (Math.abs(arrowX - x) * 1.0F > 120.0F ||
                            Math.abs(arrowY - y) * 1.0F > 120.0F)) {
                      or.drawArrow(0, lastX, lastY, x, y);
                      arrowY = y;
                      arrowX = x;
                    }
                    if (drawDirection && isLast) {
                      or.drawDirection(lastX, lastY, x, y);
                    }
                  }
                  if (x > drawMin && x < drawRange && y > drawMin && y < drawRange) {
                    if (drawMarks && !tooClose) {
                      or.drawPointMark(activity, 0, i, x, y);
                    }
                    if (editMode) {
                      or.drawEditPoint(activity, 0, i, x, y);
                    }
                    if (drawPoints && !tooClose) {
                      or.drawPoint(0, x, y);
                    }
                    int dist = Math.abs(x - centerX) + Math.abs(y - centerY);
                    if (i > 0) {
                      // Segment direction from the previous point, with the y difference negated
                      // to match screen orientation; it is computed once and cached by point key.
                      Float angle = angles.get(i);
                      if (angle == null) {
                        angle = (float) Math.atan2(ys[i - 1] - ys[i], xs[i] - xs[i - 1]);
                        angles.put(i, angle);
                      }
                      dist += CyberJpMapView.angleWeight(angle);
                    }
                    if (dist < nearDist || nearDist < 0) {
                      nearDist = dist;
                      nearIndex = i;
                      nearY = y;
                      nearX = x;
                    }
                  }
                  // Points that are too close do not move the reference, so gaps are measured from
                  // the last drawn point and small steps add up until one is far enough.
                  if (!tooClose) {
                    lastX = x;
                    lastY = y;
                  }
                }
                // Zero marks the track end as unusable for the location icon unless recording is
                // on and playback is off.
                if (activity.recorder == null || activity.playback != null) {
                  lastX = 0;
                  lastY = 0;
                }
              }

              // Sub tracks
              int nearTrackLimit;
              // A locked sub track limits the nearest-point search to that sub track (index
              // lockedTrack - 1); -1 searches every sub track.
              if (activity.playback == null && activity.lockedTrack >= 0) {
                nearTrackLimit = activity.lockedTrack - 1;
              } else {
                nearTrackLimit = -1;
              }
              int subNearX = 0;
              int subNearY = 0;
              int subNearDist = -1;
              int subNearIndex = 0;
              int subNearTrack = -1;
              // One entry per sub track: the time of the sub track point closest to the main track
              // end, or 0 when no point lies within 500 units.
              long[] joinTimes = new long[29];
              Double endAngle;
              boolean joinCheck;
              int endY;
              int endX;
              // Joining is checked only for a main track with no file, with joining enabled and at
              // least two points; endAngle is the direction of its last segment.
              if (activity.trackX != null && activity.trackSet.tracks[0].file == null &&
                  activity.trackSet.joinEnabled && activity.trackX.length > 1) {
                int[] xs = activity.trackX;
                endX = xs[activity.trackX.length - 1];
                int[] ys = activity.trackY;
                endY = ys[activity.trackX.length - 1];
                int prevEndX = activity.trackX[activity.trackX.length - 2];
                endAngle = Math.atan2(activity.trackY[activity.trackX.length - 2] - endY,
                    endX - prevEndX);
                joinCheck = true;
              } else {
                endAngle = null;
                joinCheck = false;
                endY = 0;
                endX = 0;
              }
              // Always visits all 29 sub tracks; each entry of subTrackX is read before its length
              // is tested.
              for (int t = 0; t < 29; t++) {
                if (activity.subTrackX.get(t).length != 0) {
                  // distance from the main track end, while searching a join point
                  int joinDist = joinCheck ? -1 : 0;
                  boolean highlightSub = MapConfig.guideMode &&
                      activity.trackSet.highlightStart[t + 1] >= 0 &&
                      activity.getGuideRoute() != null;
                  int prevX = 0;
                  int prevY = 0;
                  int arrowX = 0;
                  int arrowY = 0;
                  int[] xs = activity.subTrackX.get(t);
                  int[] ys = activity.subTrackY.get(t);
                  // Base key for this sub track's entries in the skipped and angle caches.
                  int keyBase = (t + 1) * 2000000;
                  boolean thinning = false;
                  int step = 0;
                  for (int i = 0; i < xs.length; i++) {
                    if (!thinning && activity.playback == null && i % 100 == 0 &&
                        System.currentTimeMillis() > maxDrawTime) {
                      step = xs.length / 100;
                      thinning = true;
                    }
                    if (thinning && i > 0) {
                      i += step;
                      if (i > xs.length - 1) {
                        i = xs.length - 1;
                      }
                    }
                    boolean drawHead = false;
                    if (playLimited && playTrack == t + 1) {
                      if (i == playIndex - 1 && PlaybackSettings.isHeadArrowOn(activity)) {
                        drawHead = true;
                      }
                      if (i >= playIndex) {
                        break;
                      }
                    }
                    boolean isSkipped = skipped.get(keyBase + i);
                    if (isSkipped && !editMode) {
                      continue;
                    }
                    int px = xs[i];
                    int py = ys[i];
                    int x = (int) (width * (px - mapTileMinXfl) / mapDispWfl);
                    int y = (int) (height * (mapTileMaxYfl - py) / mapDispHfl);
                    if (x == prevX && y == prevY && i != xs.length - 1 &&
                        playTrack != t + 1 && MapConfig.thinOut) {
                      skipped.put(keyBase + i, true);
                      isSkipped = true;
                    }
                    if (isSkipped && editMode) {
                      or.drawEditPoint(activity, t + 1, i, x, y);
                      continue;
                    }
                    boolean tooClose = Math.abs(x - prevX) < minSegment &&
                        Math.abs(y - prevY) < minSegment &&
                        i != xs.length - 1 && playTrack != t + 1 && MapConfig.thinOut;
                    if (!tooClose && i > 0 &&
                        GeoUtil.segmentCrossesViewport(prevX, prevY, x, y, width, height)) {
                      if (showSelection) {
                        if (selectedTrack == t + 1 &&
                            CyberJpMapView.isInSelection(i, selectedIndex, selection)) {
                          or.drawLine(prevX, prevY, x, y, MapConfig.highlightPaint);
                        }
                        or.drawLine(prevX, prevY, x, y, MapConfig.subTrackPaints[t]);
                      } else if (drawLines) {
                        if (highlightSub && highlightOn &&
                            activity.trackSet.isHighlighted(t + 1, i)) {
                          or.drawLine(prevX, prevY, x, y, MapConfig.highlightPaint);
                        }
                        or.drawTrackLine(prevX, prevY, x, y, MapConfig.subTrackPaints[t]);
                      }
                      if (MapConfig.showArrows && activity.playback == null &&
                          (Math.abs(arrowX - x) * 1.0F > 120.0F ||
                              Math.abs(arrowY - y) * 1.0F > 120.0F)) {
                        or.drawArrow(1, prevX, prevY, x, y);
                        arrowY = y;
                        arrowX = x;
                      }
                      if (drawHead) {
                        or.drawDirection(prevX, prevY, x, y);
                      }
                    }
                    if (x > drawMin && x < drawRange && y > drawMin && y < drawRange) {
                      if (drawMarks && !tooClose) {
                        or.drawPointMark(activity, t + 1, i, x, y);
                      }
                      if (editMode) {
                        or.drawEditPoint(activity, t + 1, i, x, y);
                      }
                      if (drawPoints && !tooClose) {
                        or.drawPoint(1, x, y);
                      }
                      // Only the allowed sub track, or all when the limit is -1, can supply the
                      // sub track nearest point.
                      if (nearTrackLimit == -1 || nearTrackLimit == t) {
                        int dist = Math.abs(x - centerX) + Math.abs(y - centerY);
                        if (i > 0) {
                          Float angle = angles.get(keyBase + i);
                          if (angle == null) {
                            angle = (float) Math.atan2(ys[i - 1] - ys[i], xs[i] - xs[i - 1]);
                            angles.put(keyBase + i, angle);
                          }
                          dist += CyberJpMapView.angleWeight(angle);
                        }
                        if (dist < subNearDist || subNearDist < 0) {
                          subNearDist = dist;
                          subNearTrack = t;
                          subNearIndex = i;
                          subNearY = y;
                          subNearX = x;
                        }
                      }
                    }
                    if (joinDist != 0) {
                      int d;
                      // The first point is compared by straight distance in 1E6 units.
                      if (i == 0) {
                        d = (int) Math.sqrt((double) (px - endX) * (px - endX)
                            + (double) (py - endY) * (py - endY));
                      } else {
                        // distance from the main track end to this segment
                        float x0 = xs[i - 1];
                        float y0 = ys[i - 1];
                        float slope = (py - y0) / (px - x0);
                        float offset = y0 - slope * x0;
                        int footX = (int) ((endY * slope + endX - slope * offset)
                            / (1.0F + slope * slope));
                        int footY = (int) (footX * slope + offset);
                        // The perpendicular distance is used only when the foot lies strictly
                        // between the two points on both axes; otherwise the distance to the
                        // current point is used.
                        if ((x0 < footX && footX < px || x0 > footX && footX > px) &&
                            (y0 < footY && footY < py || y0 > footY && footY > py)) {
                          d = (int) (Math.abs(endY - endX * slope - offset)
                              / Math.sqrt(1.0F + slope * slope));
                        } else {
                          d = (int) Math.sqrt((double) (px - endX) * (px - endX)
                              + (double) (py - endY) * (py - endY));
                        }
                        // A cached segment direction that differs from the main track's last
                        // direction adds 300 units; segments with no cached angle get no penalty.
                        Float angle = angles.get(keyBase + i);
                        if (endAngle != null && angle != null &&
                            !CyberJpMapView.isSameDirection(endAngle.doubleValue(), angle.floatValue())) {
                          d += 300;
                        }
                      }
                      if (d < joinDist || joinDist < 0) {
                        joinTimes[t] = activity.subTrackTimes.get(t)[i];
                        joinDist = d;
                      }
                    }
                    if (!tooClose) {
                      prevX = x;
                      prevY = y;
                    }
                  }
                  // Beyond 500 units (0.0005 degrees) the best sub track point does not count as a
                  // join.
                  if (joinDist > 500) {
                    joinTimes[t] = 0L;
                  }
                }
              }

              // The playback position overrides the nearest point
              if (activity.playback != null) {
                int track = activity.playback.track;
                subNearIndex = activity.playback.index;
                if (track == 0) {
                  subNearTrack = 0;
                  nearDist = 0;
                  subNearDist = 1;
                  nearX = (int) ((activity.trackX[subNearIndex] - mapTileMinXfl) * width / mapDispWfl);
                  nearY = (int) (height * (mapTileMaxYfl - activity.trackY[subNearIndex]) / mapDispHfl);
                  nearIndex = subNearIndex;
                } else {
                  subNearTrack = track - 1;
                  nearDist = 1000;
                  subNearDist = 0;
                  subNearX = (int) ((activity.subTrackX.get(subNearTrack)[subNearIndex] - mapTileMinXfl)
                      * width / mapDispWfl);
                  subNearY = (int) ((mapTileMaxYfl - activity.subTrackY.get(subNearTrack)[subNearIndex])
                      * height / mapDispHfl);
                  nearIndex = subNearIndex;
                }
              }
              // With mainOnly, the sub track loses the comparison whenever the main track has a
              // candidate, and stays "none" when the main track has none.
              if (activity.trackX != null && activity.trackSet.mainOnly) {
                subNearDist = nearDist < 0 ? -1 : Integer.MAX_VALUE;
              }
              int bias;
              // A locked track bypasses the bias: lockedTrack 0 gives nearDist 0 and subNearDist
              // 1, so the main track wins; lockedTrack k gives nearDist MAX_VALUE and subNearDist
              // 0, so sub track k - 1 wins.
              if (activity.playback == null && activity.lockedTrack >= 0) {
                bias = 0;
                if (activity.lockedTrack == 0) {
                  nearDist = 0;
                  subNearDist = 1;
                  subNearTrack = 0;
                } else {
                  subNearTrack = activity.lockedTrack - 1;
                  nearDist = Integer.MAX_VALUE;
                  subNearDist = 0;
                }
              } else {
                bias = activity.trackSet.getMainTrackBias(activity, nearIndex);
              }
              if (activity.subTrackX == null && activity.trackX == null) {
                break trackDrawing;
              }
              if (nearDist < 0 && subNearDist < 0) {
                activity.showNearestPoint(-1);
                activity.trackSet.setCursor(-1);
                break trackDrawing;
              }
              // The main track wins when it has a candidate and the sub distance is not below
              // nearDist - bias; with nearDist 100 and bias 30, a sub distance of 75 keeps the
              // main track and 65 picks the sub track.
              boolean useSub = !(nearDist >= 0 && (subNearDist < 0 || subNearDist >= nearDist - bias));
              int activeTrack = useSub ? subNearTrack + 1 : 0;
              int cursorX = useSub ? subNearX : nearX;
              int cursorY = useSub ? subNearY : nearY;
              int cursorIndex = useSub ? subNearIndex : nearIndex;
              // The activity is notified only when the active track actually changes.
              if (activeTrack != activity.trackSet.getActiveTrack()) {
                activity.trackSet.setActiveTrack(activeTrack);
                activity.onActiveTrackChanged();
              }
              // When recording puts a usable track end on screen, the location icon is drawn
              // there, and the nearest mark is drawn only if it falls elsewhere; locationDrawn
              // stops a second location icon in the finally block.
              if (lastX == 0 && lastY == 0 || !MainAct.showLocation) {
                or.drawNearestMark(cursorX, cursorY);
              } else {
                if (cursorX != lastX || cursorY != lastY) {
                  or.drawNearestMark(cursorX, cursorY);
                }
                or.drawLocation(activity, lastX, lastY);
                locationDrawn = true;
              }
              // When the chosen sub track joins the main track end, the join time is passed along
              // with the cursor index.
              if (useSub && joinTimes[subNearTrack] > 0L) {
                activity.showNearestPointAt(activity.trackSet.selectPoints ? cursorIndex : -1,
                    joinTimes[subNearTrack]);
              } else {
                activity.showNearestPoint(activity.trackSet.selectPoints ? cursorIndex : -1);
              }
              activity.trackSet.setCursor(cursorIndex);
              if (!MapConfig.guideMode) {
                OverlayRenderer.notifyCursor(activity, cursorIndex, activeTrack);
              }
              activity.trackSet.setCursorDistance(
                  Math.abs(cursorX - centerX) + Math.abs(cursorY - centerY));
            }
          }
        }

        // Rebuilt on every frame, so it holds only POIs drawn in this frame, as positions after
        // the canvas transform.
        activity.poiScreenPoints.clear();

        if (activity.pois != null && !activity.pois.isEmpty()) {
          boolean currentDrawing = DispSettingAct.isPoiAutoSelect(activity);
          if (DispSettingAct.isColoredPointsOn(activity, MapConfig.guideMode) &&
              activity.getColoredPoints() != null) {
            // Each colored point is joined to the screen center by a line clipped with
            // GeoUtil.clipLineToRect; the shared pointPaint takes each point's color in turn.
            for (MapPoint coord : activity.getColoredPoints()) {
              int x = coord.x, y = coord.y;
              int color = coord.color;
              MapConfig.pointPaint.setColor(color);

              float[] arn = GeoUtil.clipLineToRect((int) ((x - mapTileMinXfl) * width / mapDispWfl),
                  (int) ((mapTileMaxYfl - y) * height / mapDispHfl),
                  centerX, centerY, width, height);
              or.drawLine(arn[0], arn[1], arn[2], arn[3], MapConfig.pointPaint);
            }
          }

          // poiMode 1 draws the rotation guide, and the loop condition below then skips every POI.
          int rotateState = activity.poiMode;
          if (rotateState == 1) {
            CyberJpMapView.drawRotationGuide(activity, width, height, (int) mapDispWfl,
                (int) mapDispHfl, 2, 1f, false);
          }
          byte[] showIcon = activity.poiDisplay;

          if (MapConfig.poiFilter == null && MapConfig.poiFilterMode == 0) {
            CyberJpMapView.drawPoiFilter(activity, width, height,
                (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
                (int) mapDispHfl, 2, 0, 0, 0, 0, 0, 1f);
          }

          int nearPoiY = 0;
          int nearPoiX = 0;
          boolean centerShown = false;
          int nearPoiDist = -1;
          int nearPoiIndex = 0;
          // Every 20th POI (i = 19, 39, ...) checks the deadline; on timeout drawMap returns,
          // skipping preview, boundary tool, markers and auto-load, while the finally block still
          // runs.
          for (int i = 0; i < activity.poiX.length && rotateState == 0; ++i) {
            // out of time: stop drawing the rest
            if (i % 20 == 19 &&
                System.currentTimeMillis() > maxDrawTime) {
              if (activity.pois != null && !activity.pois.isEmpty()) {
                activity.onPoiTimeout();
              }
              return;
            }

            int bx = activity.poiX[i], by = activity.poiY[i];
            int cLvl = activity.poiLevels[i];

            // Labels depend only on a positive level, not on the display flag or bounds checks
            // below.
            if (cLvl > 0) {
              activity.decorations.drawPoiLabel(or, bx, by, cLvl,
                  (int) mapTileMinXfl,
                  (int) mapTileMaxYfl, (int) mapDispWfl, (int) mapDispHfl,
                  width, height);
            }

            // The centered POI is always processed even outside the bounds; others need a display
            // flag other than 2 and a position strictly inside the visible span.
            boolean cntDisp = activity.centerPoi == i;
            if (cntDisp || (rotateState == 0 && i < showIcon.length &&
                showIcon[i] != 2 && bx > mapTileMinXfl && bx < mapTileMaxXfl &&
                by > mapTileMinYfl && by < mapTileMaxYfl)) {
              int bbx = (int) (width * (bx - mapTileMinXfl) / mapDispWfl);
              int bby = (int) (height * (mapTileMaxYfl - by) / mapDispHfl);

              boolean hyokoji = false;
              // The icon is drawn only when its projected pixel is strictly inside the view, and
              // only for display flag 1; other flags leave it neither drawn nor a nearest
              // candidate.
              if (showIcon[i] != 2 && bbx > 0 && bbx < width &&
                  bby > 0 && bby < height) {
                hyokoji = true;
              }
              if (hyokoji) {
                if (showIcon[i] == 1) {
                  or.drawPoi(activity, bbx, bby, cntDisp, false, i);
                  float[] points = new float[2];
                  points[0] = bbx * 1.0f;
                  points[1] = bby * 1.0f;
                  // Screen position after the canvas matrix, which includes any pinch scale and
                  // rotation.
                  MapConfig.canvasMatrix.mapPoints(points);
                  activity.poiScreenPoints.put(i, new Integer[] {(int) points[0], (int) points[1]});
                } else {
                  hyokoji = false;
                }
              }

              // nearest visible POI to the center
              if (hyokoji && !activity.poiHidden[i]) {
                int range = Math.abs(bbx - centerX) + Math.abs(bby - centerY);
                if (range < nearPoiDist || nearPoiDist < 0) {
                  nearPoiDist = range;
                  nearPoiY = bby;
                  nearPoiX = bbx;
                  nearPoiIndex = i;
                }
              }

              // In heading-up mode with POI rotation on, the map turns so the centered POI's
              // bearing plus 90 degrees becomes the rotation.
              if (cntDisp) {
                if (DispSettingAct.isPoiRotation(activity)) {
                  Integer result = or.getPoiAngle(bbx, bby, centerX, centerY);
                  if (result != null && MainAct.headingUp) {
                    MapConfig.rotationDegree = result + 90;
                  }
                }

                if (!MapConfig.guideMode && MapConfig.boundaryTool == null) {
                  activity.onPoiFocused(i);
                }

                centerShown = true;
              }
            }
          }
          // Without a centered POI on screen, the drawn POI nearest the center is shown as
          // centered, and it is focused only outside guide and silent modes, with no boundary tool
          // and with auto-select on.
          if (!centerShown && nearPoiDist >= 0) {
            or.drawPoi(activity, nearPoiX, nearPoiY, true, false, nearPoiIndex);
            if (!MapConfig.guideMode && !MapConfig.silentMode &&
                MapConfig.boundaryTool == null && currentDrawing) {
              activity.onPoiFocused(nearPoiIndex);
            }
          }
        }

        if (activity.previewArea != null) {
          activity.setPreviewResult(or.drawPreview(activity.previewArea,
              false, centerX, centerY,
              width, height, (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
              (int) mapDispHfl, 0, 0));
        }
        if (MapConfig.boundaryTool != null) {
          MapConfig.boundaryTool.draw(or, activity.decorations, centerX, centerY,
              width, height,
              (int) mapTileMinXfl, (int) mapTileMaxYfl, (int) mapDispWfl,
              (int) mapDispHfl, 0, 0);
        }

        activity.decorations.drawMarkers(or, 0, 0, (int) mapTileMinXfl, (int) mapTileMaxYfl,
            (int) mapDispWfl, (int) mapDispHfl, width, height);

        // Auto-load runs only within the time budget, once CyberJpMapView.autoLoadTime has passed,
        // and never in guide mode.
        long now = System.currentTimeMillis();
        if (now < maxDrawTime && now >= CyberJpMapView.autoLoadTime && !MapConfig.guideMode) {
          CyberJpMapView.autoLoad(activity, (int) centerXfl, (int) centerYfl);
        }
      } else {
        if (activity.trackSet != null) {
          activity.showNearestPoint(-1);
          activity.trackSet.setCursor(-1);
        }
      }
    } finally {
      // A stored location is drawn when both coordinates are non-zero and inside the visible span;
      // a zero in either one counts as no stored location, and the center fallback applies only if
      // none was drawn at the track end.
      if (activity.locationX != 0 && activity.locationY != 0) {
        int curILX = activity.locationX;
        int curILY = activity.locationY;
        if (curILX > mapTileMinXfl && curILX < mapTileMaxXfl &&
            curILY > mapTileMinYfl && curILY < mapTileMaxYfl) {
          or.drawCurrentLocation(activity, false,
              (int) ((curILX - mapTileMinXfl) * width / mapDispWfl),
              (int) ((mapTileMaxYfl - curILY) * height / mapDispHfl));
        }
      } else if (MainAct.showLocation && !locationDrawn) {
        or.drawLocationAtCenter(activity, centerX, centerY, true);
      }
    }
  }

  /**
   * Synchronized so calls from input handlers and posted tasks cannot lock the surface twice; each
   * call locks, draws and posts one complete frame.
   */
  private synchronized void drawFrame() {
    // Nothing is drawn before onSizeChanged has set a size, or without an attached activity and
    // map state.
    if (viewHeight == 0 || viewWidth == 0 ||
        centerX == 0 || centerY == 0) {
      return;
    }

    if (activity == null) {
      return;
    }

    if (activity.mapState == null) {
      return;
    }

    // Null while the surface is not available; the frame is then skipped without touching
    // drawReady.
    Canvas c = surfaceHolder.lockCanvas();
    if (c == null) {
      return;
    }

    // Touch events are ignored until this frame finishes and sets the flag again.
    MapConfig.drawReady = false;

    // One save here plus a second when rotated; the restoreCanvas calls at the end are made once
    // plus once more when rotated, matching this count.
    c.save();
    drawStartTime = System.currentTimeMillis();

    // Rotation in degrees: the negated compass azimuth when the compass is on, minus the user
    // rotation; azimuth 30 with no user rotation gives -30.
    float rotation =
        ((MainAct.compassEnabled && activity.compass != null) ?
            -activity.compass.getAzimuth() : 0f) - MapConfig.rotationDegree;

    int width = viewWidth;
    int height = viewHeight;
    int centerX = width / 2, centerY = height / 2;
    // A rotated map needs a square canvas
    if (rotation != 0f) {
      int maxSize = Math.max(width, height);
      int xfl = (maxSize - width) / 2, yfl = (maxSize - height) / 2;
      centerX = maxSize / 2;
      centerY = maxSize / 2;

      c.save();
      c.translate(-xfl, -yfl);
      width = maxSize;
      height = maxSize;
    }

    // After 100 ms since lastRedrawTime, real-time mode posts a redraw immediately on every frame,
    // since it never updates lastRedrawTime; otherwise one redraw is queued 1500 ms later and the
    // time recorded.
    if (drawStartTime > lastRedrawTime + 100) {
      if (MapConfig.realtimeDraw) {
        handler.post(redrawTask);
      } else {
        lastRedrawTime = drawStartTime;
        handler.postDelayed(redrawTask, 1500);
      }
    }

    // While pinching, the frame is previewed at the pinch scale around the center; the level
    // itself changes only when the pinch ends.
    if (pinchDetector.isScaling()) {
      c.scale(pinchDetector.getScale(), pinchDetector.getScale(), centerX, centerY);
    }
    if (rotation != 0f) {
      c.rotate(rotation, centerX, centerY);
    }
    // Clear the canvas to draw the map on transparent background
    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    drawMap(c, centerX, centerY, width, height, rotation);

    // Once a frame exceeds the stored time budget outside guide mode, MapState.slowDraw is set;
    // nothing here clears it.
    if (!MapState.slowDraw && !MapConfig.guideMode) {
      long elapsed = System.currentTimeMillis() - drawStartTime;
      if (elapsed > Storage.getMaxDrawMsec(activity)) {
        if (MainAct.debugMode) {
          debugLog("over msec=" + elapsed);
        }
        MapState.slowDraw = true;
      }
    }

    if (rotation != 0f) {
      CyberJpMapView.restoreCanvas(c);
    }
    CyberJpMapView.restoreCanvas(c);

    // Taken from the view size, not the square canvas, because everything below is drawn unrotated
    // in view coordinates.
    drawCenterX = this.viewWidth / 2;
    drawCenterY = this.viewHeight / 2;

    if (!activity.drawer.opened) {
      // The center cursor bitmap appears while any point tool is active: measurer, active route
      // loader, target marker, boundary tool showing its cursor, or point editor.
      if (activity.geoMeasure != null
          || loaderActive
          || activity.targetMarker != null
          || (MapConfig.boundaryTool != null && MapConfig.isCursorShown())
          || activity.pointEditor != null) {
        c.drawBitmap(
            MapConfig.cursorBitmap,
            drawCenterX - MapConfig.cursorOffsetX,
            drawCenterY - MapConfig.cursorOffsetY,
            null);
      }

      // Shows the level that ending the pinch now would select, computed from the live pinch
      // scale.
      if (pinchDetector.isScaling()) {
        // While pinching, show the level to be set
        int curLevel = getZoomLevel();
        int levelIndex = GeoUtil.findRotatedIndex(zoomLevels, curLevel);

        levelIndex =
            CyberJpMapView.calcPinchLevel(
                activity,
                pinchDetector.getScale(),
                levelIndex,
                null, 0, maxZoomIndex);
        String levelText = zoomLabel(levelIndex) + MapConfig.levelSuffix();
        activity.showLevelText(levelText);
      } else if (DispSettingAct.isScaleBarOn(activity) && activity.isScaleVisible()) {
        activity.decorations.drawScale(c, false);
      }

      if (DispSettingAct.isLabelOn(activity)) {
        activity.decorations.drawLabels(c, centerY, false);
      }

      // Position information
      if (DispSettingAct.isPositionOn(activity)) {
        com.google.android.a.a_2 centerCoord = getCenterE6();
        int lon = centerCoord.b(), lat = centerCoord.a();

        if (!MapConfig.guideMode && DispSettingAct.isAddressOn(activity)) {
          OverlayRenderer.setPositionText(
              CoordFormatter.format(activity, lat / 1E6f, lon / 1E6f));
        }
        OverlayRenderer.drawPosition(
            c,
            DispSettingAct.getPositionFormat(activity),
            drawCenterX * 2, lon, lat,
            DispSettingAct.isAddressOn(activity));
      }

      MapConfig.drawLevelMark(activity, c, String.valueOf(getZoomLevel()), false);

      OverlayRenderer.drawLogo(
          c,
          activity.logo,
          CyberJpMapView.logoPosition,
          false);

      // The measure result panel takes the place of the track info while it exists.
      if (activity.geoMeasure != null && activity.geoMeasure.resultPanel != null) {
        activity.geoMeasure.resultPanel.draw(c, true, false, null);
      } else if (activity.trackSet != null) {
        activity.trackSet.drawInfo(c, true, false, null);
      }

      if (activity.compass != null) {
        activity.compass.draw(c, drawCenterX, drawCenterY);
      }
      OverlayRenderer.drawCrosshair(c, drawCenterX, drawCenterY);

      if (DispSettingAct.isCompassMarkOn(activity) && !MapConfig.guideMode) {
        OverlayRenderer.drawCompassMark(c, drawCenterX, drawCenterY);
      }
    }

    // During an animated move drawReady stays false, so touches are ignored until the animation
    // finishes.
    if (!MapConfig.drawReady && !MapConfig.animating) {
      MapConfig.drawReady = true;
    }

    // A failed post is swallowed in normal builds and rethrown only in debug mode.
    try {
      surfaceHolder.unlockCanvasAndPost(c);
    } catch (IllegalArgumentException e) {
      if (MainAct.debugMode) {
        throw e;
      }
    }
  }

  /**
   * Passes the visible width in 1E6 units to the scale bar, for example 0.00001 degrees per pixel
   * over 1000 pixels as 10000.
   */
  private void updateScaleBar() {
    double[] p = getBoundsForZoom(viewWidth,
        (float) MapConfig.rotationDegree);
    if (p != null) {
      int mapIW = (int) (1E6 * p[0] * viewWidth);
      activity.decorations.
          updateScale(getCenterE6(),
              mapIW,
              viewWidth,
              activity == null || activity.mapState == null ?
                  false : activity.mapState.hasFixedScale());
    }
  }

  /**
   * Update screen drawing
   */
  @Override
  public final void refresh() {
    // Pushes the current rotation into the map state before the synchronous redraw, so the frame
    // draws with it.
    applyRotation();
    invalidate();
  }

  /**
   * Move the map center
   *
   * @param lon     longitude
   * @param lat     latitude
   * @param doAnime animate the move when the target is near
   */
  public final void moveTo(float lon, float lat, boolean doAnime) {
    // Skipped entirely when the visible span is unknown or zero, so the move is dropped rather
    // than dividing by zero.
    double[] p = getBoundsForZoom(viewWidth, (float) MapConfig.rotationDegree);
    if (p != null) {
      int viewHeightMICE6 = (int) (1E6 * p[1] * viewHeight);
      int viewWidthMICE6 = (int) (1E6 * p[0] * viewWidth);

      if (viewHeightMICE6 != 0 && viewWidthMICE6 != 0) {
        // Any explicit move ends follow mode first.
        CyberJpMapView.cancelFollow((Activity) activity);

        if (doAnime) {
          com.google.android.a.a_2 centerCoord = getCenterE6();
          int centerLon = centerCoord.b(), centerLat = centerCoord.a();

          // Offset converted to pixels: 2000 units with a 10000-unit span over 1000 px gives 200
          // px; y is negated because latitude grows upward.
          int pdx = (int) (lon * 1E6) - centerLon;
          int pdy = (int) (lat * 1E6) - centerLat;
          pdx = pdx * viewWidth / viewWidthMICE6;
          pdy = pdy * -viewHeight / viewHeightMICE6;
          debugLog("pdx,pdy=" + pdx + "," + pdy);
          // Only targets within MapConfig.animateLimit pixels on both axes are animated; farther
          // ones jump directly.
          if (Math.abs(pdx) < MapConfig.animateLimit && Math.abs(pdy) < MapConfig.animateLimit) {
            if (activity != null && activity.mapState != null) {
              com.google.android.a.a_2 oldCenterCoord = getCenterE6();
              int oldLon = oldCenterCoord.b(),
                  oldLat = oldCenterCoord.a();

              // Playback uses its own progress table for the animation.
              float[] progresses =
                  activity.playback == null ?
                      CyberJpMapView.animSteps :
                      CyberJpMapView.playbackAnimSteps;
              // Set before the first step so frames drawn during the animation keep touch input
              // disabled.
              MapConfig.animating = true;
              MapConfig.drawReady = false;
              animateMoveTo(oldLon, oldLat,
                  (int) (1E6f * lon) - oldLon, (int) (1E6f * lat) - oldLat,
                  progresses.length,
                  (int) (1E6f * lon), (int) (1E6f * lat), progresses);
            }
          } else {
            moveMapTo(lon, lat);
          }
        } else {
          moveMapTo(lon, lat);
        }
      }
    }
  }

  /**
   * Method to change map-level
   */
  public final void setZoomLevel(int newLevelIndex) {
    // Throws ArrayIndexOutOfBoundsException for an index outside 0..maxZoomIndex, before any state
    // is changed.
    MapConfig.drawReady = false;
    int newLevel = zoomLevels[newLevelIndex];

    // onLevelChanging must run before the zoom changes and onLevelChanged after it.
    activity.onLevelChanging();
    activity.mapState.setZoom(newLevel, false);
    activity.onLevelChanged();

    debugLog("new level=" + newLevelIndex + "," + newLevel);

    updateScaleBar();

    CyberJpMapView.cancelFollow((Activity) activity);

    // Resets the touching state, since a level change ends the current gesture.
    CyberJpMapView.setTouching(activity, false);
  }

  /**
   * Lists every level as a single-choice item with the current level checked; the choice is
   * applied by ZoomChoiceListener.
   */
  public final void showZoomDialog(Activity context) {
    String[] zoomText = new String[maxZoomIndex + 1];
    for (int i = 0; i <= maxZoomIndex; ++i) {
      zoomText[i] = zoomLabel(i);
    }
    // Element 1 of getZoomStatus is the current level index.
    int levelIndex = getZoomStatus()[1];
    new AlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_map)
        .setTitle(context.getString(R.string.menu_scale))
        .setSingleChoiceItems(zoomText, levelIndex, new ZoomChoiceListener(this, levelIndex))
        .show();
  }

  /**
   * Binding runs later on the handler's thread, not during this call.
   */
  public final void bindZoomControls(ZoomControls control) {
    handler.post(new BindZoomTask(this, control));
  }

  public final void setRotationLocked(boolean locked) {
    if (activity.mapState != null) {
      activity.mapState.setRotationLocked(locked);
    }
    // The scale bar is refreshed whether or not a map state exists.
    updateScaleBar();
  }

  /**
   * Handle a map action: 10 zoom in, 11 zoom out, 90 center action,
   * 1000 none; others go to the activity.
   */
  public final boolean handleKeyEvent(int keyCode,
      MotionEvent event) {
    // Action codes 10 and 11 zoom in and out, 90 runs the center action, and 1000 is reported
    // unhandled so callers can fall back; every other code goes to activity.onMapKey and counts as
    // handled.
    boolean handled;

    handled = true;
    if (keyCode == 10) {
      if (event != null) {
        int dx, dy;

        // With a touch event, the touched point is first scrolled to the center: a tap at (700,
        // 400) with center (540, 960) scrolls by (160, -560) before zooming in.
        dx = (int) event.getX() - this.centerX;
        dy = (int) event.getY() - this.centerY;

        scrollMapBy(dx, dy);
      }
      zoomIn();
    } else if (keyCode == 11) {
      zoomOut();
    } else if (keyCode == 90) {
      // The center action goes to the first active tool in order: measurer, boundary tool, route
      // loader, target marker, then the activity.
      if (activity.geoMeasure != null) {
        // The measurer is dropped only when close reports true, but its result is shown either
        // way.
        if (activity.geoMeasure.close()) {
          activity.geoMeasure = null;
          debugLog("geoMeasure = null");
        }
        OverlayRenderer.showMeasureResult(activity, getCenterE6());
        invalidate();
      } else if (MapConfig.boundaryTool != null) {
        MapConfig.boundaryTool.onCenterAction(this);
      } else if (activity.routeLoader != null) {
        if (activity.routeLoader.close()) {
          activity.routeLoader = null;
          debugLog("bLoader = null");
        }
        invalidate();
      } else if (activity.targetMarker != null) {
        activity.targetMarker.clear();
        activity.targetMarker = null;
        invalidate();
      } else {
        activity.onCenterAction();
      }
    } else if (keyCode == 1000) {
      handled = false;
    } else {
      activity.onMapKey(keyCode);
    }

    return handled;
  }

  public final void updateView() {
    // The scale bar is refreshed before the rotation is applied.
    updateScaleBar();
    applyRotation();
  }

  public final void setRotationFlag(boolean upMode) {
    if (activity.mapState != null) {
      activity.mapState.setUpMode(upMode);
    }
  }

  /**
   * Draws synchronously on the calling thread.
   */
  public final void drawNow() {
    drawFrame();
  }

  /**
   * Raises the map state's zoom by one whole level from its truncated value, bypassing the
   * zoomLevels table, then runs the same notifications as setZoomLevel.
   */
  public final void zoomIn() {
    debugLog("zoomIn");

    MapState state = activity.mapState;
    state.setZoom((int) state.zoom + 1, false);
    MapConfig.drawReady = false;
    activity.onLevelChanging();
    activity.onLevelChanged();

    updateScaleBar();

    CyberJpMapView.cancelFollow((Activity) activity);

    CyberJpMapView.setTouching(activity, false);
  }

  /**
   * Lowers the truncated zoom by one, with the same follow-up steps as zoomIn.
   */
  public final void zoomOut() {
    debugLog("zoomOut");

    MapState state = activity.mapState;
    state.setZoom((int) state.zoom - 1, false);
    MapConfig.drawReady = false;
    activity.onLevelChanging();
    activity.onLevelChanged();

    updateScaleBar();

    CyberJpMapView.cancelFollow((Activity) activity);

    CyberJpMapView.setTouching(activity, false);
  }

  /**
   * Return coordinates of the current view center point
   */
  public final float[] getCenterCoords() {
    // Returns longitude and latitude in degrees, converted from the 1E6 center, and always 18000
    // as the third element.
    float[] coords = new float[3];
    com.google.android.a.a_2 centerE6 = getCenterE6();

    coords[0] = (float) (centerE6.b() / 1E6);
    coords[1] = (float) (centerE6.a() / 1E6);
    coords[2] = 18000;
    debugLog("getCenter:x=" + coords[0] + ",y=" + coords[1] + "," + coords[2]);
    return coords;
  }

  /**
   * Center point in 1E6 units
   */
  public final com.google.android.a.a_2 getCenterE6() {
    // Latitude comes first, then longitude, each multiplied by 1E6 and truncated toward zero.
    return new com.google.android.a.a_2((int) (activity.mapState.latitude * 1E6),
        (int) (activity.mapState.longitude * 1E6));
  }

  public final int getZoomLevel() {
    // A fractional zoom from pinching is truncated.
    return (int) activity.mapState.zoom;
  }

  /**
   * @return {zoomStepOfUI, levelIndex, zoomLevel}
   */
  public final int[] getZoomStatus() {
    // Returns the zoom step, the index in zoomLevels and the raw level.
    int[] ret = new int[3];
    int level = getZoomLevel();
    int levelIndex = GeoUtil.indexOfInt(zoomLevels, level);

    // A level missing from zoomLevels (such as 9) is looked up again as level - 1 through
    // GeoUtil.findRotatedIndex.
    if (levelIndex < 0) {
      levelIndex = GeoUtil.findRotatedIndex(zoomLevels, level - 1);
    }

    ret[0] = zoomSteps[levelIndex];
    ret[1] = levelIndex;
    ret[2] = level;
    debugLog("getZoomStatus:" + ret[0] + "," + ret[1] + "," + ret[2]);
    return ret;
  }

  /**
   * Redraws the surface directly
   */
  @Override
  public void invalidate() {
    // Draws immediately on the caller's thread, instead of scheduling a normal view invalidation.
    drawFrame();
  }

  /**
   * The context must be a MainAct, otherwise the cast throws; the view registers itself with the
   * activity and builds its gesture detectors here, so touch handling works only after attach.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    debugLog("onAttachedToWindow");

    activity = (MainAct) getContext();
    activity.mapSurfaceView = this;

    activity.setMapView(this);

    gestureDetector =
        new GestureDetector(activity, new GestureHandler(this));
    gestureDetector
        .setOnDoubleTapListener(new DoubleTapHandler(this));

    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();

    // A non-zero width means the size was already known, as on re-attach, so the map state is
    // reset here; otherwise onSizeChanged resets it.
    if (viewWidth != 0) {
      MapState.reset();
    }

    CyberJpMapView.cancelFollow((Activity) activity);
    activity.onLevelChanging();
  }

  /**
   * After detach, drawFrame, onTouchEvent and onKeyUp return early, while methods that dereference
   * activity directly must not be called.
   */
  @Override
  protected void onDetachedFromWindow() {
    debugLog("onDetachedFromWindow");

    activity = null;
    super.onDetachedFromWindow();
  }

  /**
   * Any key press stops inertial scrolling, and the key is translated to a map action; only the
   * unhandled action 1000 falls back to arrow-key scrolling or the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = true;

    if (kanseScrolling) {
      debugLog("Kanse scroll canceled");
      kanseScrolling = false;
    }

    int conKeyCode = CyberJpMapView.toKeyAction(keyCode, event.getMetaState());
    if (!handleKeyEvent(conKeyCode, null)) {
      int[] nxnya = CyberJpMapView.keyToScroll(keyCode);
      if (nxnya != null) {
        scrollMapBy(nxnya[0], nxnya[1]);
      } else {
        ret = super.onKeyDown(keyCode, event);
      }
    } else if (keyCode == KeyEvent.KEYCODE_BACK &&
        activity.geoMeasure != null) {
      // Back while measuring starts long-press detection, and onKeyUp shows the result if
      // backPressed is still set then.
      MapConfig.backPressed = true;
      CyberJpMapView.startBackLongPress(activity, handler, true);
    }

    return ret;
  }

  /**
   * Only a back key while measuring, with backPressed still set, is consumed; all other keys are
   * reported unhandled.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    boolean handled = false;

    if (activity == null) {
      return false;
    }

    if (keyCode == KeyEvent.KEYCODE_BACK &&
        activity.geoMeasure != null && MapConfig.backPressed) {
      MapConfig.backPressed = false;
      OverlayRenderer.showMeasureResult(activity, getCenterE6());
      handled = true;
    }

    return handled;
  }

  /**
   * Stores the size and center that drawFrame requires, then posts SizeChangedTask to run after
   * this call; activity must already be attached.
   */
  @Override
  protected void onSizeChanged(int w, int h, int odlw, int oldh) {
    debugLog("onSizeChanged");

    MapConfig.drawReady = false;

    viewWidth = w;
    viewHeight = h;
    centerX = viewWidth / 2;
    centerY = viewHeight / 2;

    handler.post(new SizeChangedTask(this));

    if (activity.trackSet != null) {
      activity.trackSet.reset();
    }

    super.onSizeChanged(w, h, odlw, oldh);

    // Because drawReady was cleared above, this call ends any running inertial scroll instead of
    // continuing it.
    continueScroll(activity.kanseDx, activity.kanseDy);
    MapState.reset();
  }

  /**
   * Events are consumed but ignored while detached or while a frame is pending; the gesture
   * detector sees each event first, and every remaining path returns true.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (activity == null) {
      return true;
    }

    if (!MapConfig.drawReady) {
      return true;
    } else if (gestureDetector.onTouchEvent(event)) {
      return true;
    }

    int action = event.getAction(), x = (int) event.getX(), y =
        (int) event.getY();
    CyberJpMapView.setTouching(activity, true);

    if (action == MotionEvent.ACTION_DOWN) {
      downX = x;
      downY = y;
      touchDown = true;

      if (kanseScrolling) {
        debugLog("Kanse scroll canceled");
        kanseScrolling = false;
      }

      // A press on the compass is only recorded here; the mode change happens on release.
      if (MapConfig.isOnCompass(x, y)) {
        debugLog("ACTION_DOWN CompassView");
        pressedFlags[1] = true;
        activity.compass.touched = true;

      } else if (activity.geoMeasure != null ||
          (activity.routeLoader != null && loaderActive) ||
          activity.targetMarker != null ||
          (MapConfig.boundaryTool != null) ||
          activity.pointEditor != null) {
        // A tap on the center cursor fixes the point
        if (x > (drawCenterX - MapConfig.cursorHitX) &&
            x < (drawCenterX + MapConfig.cursorHitX) &&
            y > (drawCenterY - MapConfig.cursorHitTop) &&
            y < (drawCenterY + MapConfig.cursorHitBottom)) {
          debugLog("FIX measure point");
          if (activity.geoMeasure != null) {
            activity.geoMeasure.addPoint(getCenterCoords());
            refresh();
          } else if (MapConfig.boundaryTool != null) {
            MapConfig.boundaryTool.addPoint(getCenterCoords());
          } else if (activity.pointEditor != null) {
            activity.pointEditor.addPoint(getCenterCoords());
            refresh();
          } else if (activity.targetMarker != null) {
            // The target marker takes the position and is then detached from the activity.
            activity.targetMarker.setPosition(getCenterCoords());
            activity.targetMarker = null;
          } else {
            activity.routeLoader.addPoint(getCenterCoords());
            refresh();
          }
        }
      } else {
        tapX = x;
        tapY = y;
        // tapTime is set one second ahead, and tapX/tapY are set only in this branch.
        MapConfig.tapTime = System.currentTimeMillis() + 1000;
      }
    } else if (action == MotionEvent.ACTION_UP) {
      touchDown = false;

      pinchDetector.setPointerId(null);
      // Lifting the last finger after a pinch applies the final level from the pinch scale.
      if (pinchDetector.isAllUp()) {
        pinchDetector.reset();
        activity.showLevelText(null);
        zoomByPinch(pinchDetector.getScale());
      } else {

        if (MapConfig.boundaryTool != null) {
          MapConfig.boundaryTool.onTouchUp(this);
        }

        // When one of several fingers lifts, the pinch helper releases it and the touch counts as
        // neither a tap nor a fling.
        if (pinchDetector.isMulti()) {
          // one finger from plural fingers is up
          pinchDetector.releaseOne();
        } else {

          if (pressedFlags[0]) {
            pressedFlags[0] = false;
            invalidate();
          }

          // Releasing the compass cycles modes: heading-up returns to north-up; compass mode
          // switches off, becoming heading-up when a POI is centered; with no compass hardware a
          // reset task is posted; otherwise compass mode switches on.
          if (pressedFlags[1]) {
            pressedFlags[1] = false;
            activity.compass.touched = false;

            FeedbackHelper.vibrate(activity);

            if (MainAct.headingUp) {
              MainAct.headingUp = false;
              MapConfig.rotationDegree = 0;
              applyRotation();

              invalidate();
            } else if (MainAct.compassEnabled) {
              activity.switchCompassMode(false, this);
              applyRotation();
              if (activity.centerPoi >= 0) {
                MainAct.headingUp = true;
                applyRotation();

                invalidate();
              }
            } else if (!MainAct.compassAvailable) {
              handler.post(new ResetCompassTask(this));
            } else {
              activity.switchCompassMode(true, this);
              applyRotation();
            }
          }

          /*
           * Tap the center point
           */
          if (Math.abs(x - tapX) < MapConfig.tapSlop &&
              Math.abs(y - tapY) < MapConfig.tapSlop) {
            boolean hajime = downX > (centerX - (MapConfig.tapSlop)) &&
                downX < (centerX + (MapConfig.tapSlop)) &&
                downY > (centerY - (MapConfig.tapSlop)) &&
                downY < (centerY + (MapConfig.tapSlop));

            boolean handled = false;
            if (hajime) {
              if (handleKeyEvent(
                  Integer.parseInt(
                      Storage.getCenterTapAction(activity)), null)) {
                handled = true;
                FeedbackHelper.vibrate(activity);
              }
            }
            if (!handled) {
              MapConfig.onMapTap(activity, downX, downY);
            }
          }

          /*
           * Kanse-scroll
           */
          if (MapConfig.kanseEnabled) {
            int nnxfl, nnyfl;
            // The inertia speed comes from the two most recent moves: the larger one when the
            // latest is positive, the smaller when it is not, so {6, 9} gives 9 and {-4, 2} gives
            // -4.
            if (recentDx[0] > 0) {
              nnxfl = Math.max(recentDx[0], recentDx[1]);
            } else {
              nnxfl = Math.min(recentDx[0], recentDx[1]);
            }
            if (recentDy[0] > 0) {
              nnyfl = Math.max(recentDy[0], recentDy[1]);
            } else {
              nnyfl = Math.min(recentDy[0], recentDy[1]);
            }

            // Inertia starts only if either axis moved more than 3 pixels per event.
            if (nnxfl < -3 || nnxfl > 3 ||
                nnyfl < -3 || nnyfl > 3) {
              int xfd = CyberJpMapView.toKanseiSpeed(activity, nnxfl);
              int yfd = CyberJpMapView.toKanseiSpeed(activity, nnyfl);
              debugLog("start kansei:" + xfd + "," + yfd);

              kanseScrolling = true;
              continueScroll(xfd, yfd);
            }
          }

        }
      }
    } else if (touchDown && action == MotionEvent.ACTION_MOVE) {
      // Moves are processed only after a press, and skipped when several fingers are down without
      // scaling.
      if (pinchDetector.isScaling() || !pinchDetector.isMulti()) {
        int nxnya, nnya;

        // Scrolling follows the midpoint between the fingers: nnya holds the horizontal and nxnya
        // the vertical delta since the last midpoint.
        if (pinchDetector.isPinching()) {
          IntPair xw = pinchDetector.getMidPoint(event);

          nnya = pinchDetector.getLastX() - ((Integer) xw.first).intValue();
          nxnya = pinchDetector.getLastY() - ((Integer) xw.second).intValue();

          // Pinch-in and pinch-out
          pinchDetector.setMidPoint(xw);
          downX = (Integer) xw.first;
          downY = (Integer) xw.second;
          pinchDetector.updateScale(event);
          double diff = pinchDetector.getZoomShift();
          if (diff != 0) {
            debugLog("shift=" + diff);
            // The zoom follows the pinch continuously through the map state, while drawFrame
            // previews the canvas scale.
            activity.mapState.zoomTo((float) (diff + activity.mapState.zoom), true);
          }

          // Rotation
          if (MapConfig.pinchRotate) {
            pinchDetector.updateRotation(event);
            int distance = pinchDetector.getRotation();
            // Rotation is applied only after it exceeds 10 degrees, and then as an offset from
            // MapConfig.baseRotation.
            if (Math.abs(distance) > 10) {
              MapConfig.rotationDegree = distance + MapConfig.baseRotation;
              debugLog("rotationDegree=" + MapConfig.rotationDegree);
              applyRotation();
            }
          }
        } else {
          // Normal finger scroll
          nnya = downX - x;
          nxnya = downY - y;
          downX = x;
          downY = y;

          // When the pinch helper claims a single-finger move, only its zoom shift is applied and
          // the map does not scroll.
          if (pinchDetector.handleSingle(event)) {
            double diff = pinchDetector.getZoomShift();
            if (diff != 0) {
              debugLog("shift=" + diff);
              activity.mapState.zoomTo((float) (diff + activity.mapState.zoom), true);
            }
            return true;
          }
        }

        int nxnyw = nnya, nxnyy = nxnya;

        // A boundary tool that accepts the drag takes it instead of scrolling, and such moves are
        // not recorded for inertia.
        if (MapConfig.boundaryTool != null &&
            MapConfig.boundaryTool.onDrag(x, y, MapConfig.canvasMatrix)) {
          invalidate();
        } else {
          scrollMapBy(nxnyw, nxnyy);
          if (MapConfig.kanseEnabled) {
            recentDx[1] = recentDx[0];
            recentDx[0] = nxnyw;
            recentDy[1] = recentDy[0];
            recentDy[0] = nxnyy;
          }
        }
      }
    } else if (pinchDetector.isPointerDown(action)) {
      debugLog("ACTION_POINTER_DOWN");
      // A pinch starts only when at least two pointers are down.
      if (pinchDetector.getPointerCount(event) >= 2) {
        if (pinchDetector.startPinch(event)) {
          debugLog("pinch start");
        }
      }
    } else if (pinchDetector.isPointerUp(action)) {
      debugLog("ACTION_POINTER_UP");

      debugLog("pinch finish");

      pinchDetector.reset();
      // Taking the last midpoint as the reference stops the next single-finger move from jumping.
      downX = pinchDetector.getLastX();
      downY = pinchDetector.getLastY();

      activity.showLevelText(null);

      zoomByPinch(pinchDetector.getScale());

      // A pending rotation reset is consumed once and applied immediately.
      if (MapConfig.consumeRotationReset()) {
        applyRotation();
        invalidate();
      }
    }
    return true;
  }

  /**
   * Consumes every trackball event: a press fixes a measure or loader point, or else runs the DPAD
   * center action; a move scrolls by the mapped delta.
   */
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
    if (kanseScrolling) {
      debugLog("Kanse scroll canceled");
      kanseScrolling = false;
    }

    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      debugLog("Trackball pushed");
      if (activity.geoMeasure != null || activity.routeLoader != null) {
        debugLog("FIX measure point");
        if (activity.geoMeasure != null) {
          activity.geoMeasure.addPoint(getCenterCoords());
          invalidate();
        } else {
          activity.routeLoader.addPoint(getCenterCoords());
          invalidate();
        }
      } else {
        handleKeyEvent(
            CyberJpMapView.toKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, 0),
            null);
      }
    } else if (action == MotionEvent.ACTION_MOVE) {
      int[] nxnya = CyberJpMapView.trackballToScroll(event);
      scrollMapBy(nxnya[0], nxnya[1]);
    }

    return true;
  }

  /**
   * Method to move map view around
   */
  private void scrollMapBy(int nxnyw, int nxnyy) {
    // Deltas are in screen pixels, and curRota uses the same formula as the canvas rotation in
    // drawFrame.
    int x, y;
    float curRota =
        ((MainAct.compassEnabled && activity.compass != null) ?
            -activity.compass.getAzimuth() : 0f) - MapConfig.rotationDegree;

    if (nxnyw != 0 || nxnyy != 0) {
      if (activity.trackSet != null) {
        // The scroll direction is recorded only for moves of more than one pixel on an axis, and
        // only when tracks exist.
        if (Math.abs(nxnyw) > 1 ||
            Math.abs(nxnyy) > 1) {
          MapConfig.scrollDirection = Math.atan2(nxnyy, nxnyw);
        }
      }

      // Scroll in the direction of the rotated map
      if (curRota != 0) {
        // The delta is turned back by the map rotation: at curRota 90 a drag of (10, 0) becomes
        // (0, -10); small moves can truncate to zero on both axes and are dropped.
        double cfxnya = Math.atan2(nxnyy, nxnyw);
        double len = Math.sqrt(
            nxnyw * nxnyw + nxnyy * nxnyy);
        double scrollRot = (cfxnya - Math.toRadians(curRota));
        x = (int) (Math.cos(scrollRot) * len);
        y = (int) (Math.sin(scrollRot) * len);
      } else {
        x = nxnyw;
        y = nxnyy;
      }

      // Any non-zero input ends follow mode, even if rounding leaves nothing to scroll.
      CyberJpMapView.cancelFollow((Activity) activity);
    } else {
      x = 0;
      y = 0;
    }
    if (x != 0 || y != 0) {
      int mapWidth = viewWidth;

      if (activity.mapState != null) {
        // The map state scrolls by pixels and receives the view width as well.
        activity.mapState.scrollBy(mapWidth, x, y);
      }
    }
  }

  private static void debugLog(String msg) {
    if (MainAct.debugMode) {
      Log.d(TAG, msg);
    }
  }

  /**
   * Converts a level index to the level shown as text; an index outside the table throws.
   */
  private static String zoomLabel(int levelIndex) {
    return String.valueOf(zoomLevels[levelIndex]);
  }

  /**
   * Finds level index for the given level.
   */
  public static int findLevelIndex(int level) {
    // Returns the index of an exact match, or of the next larger level when none matches: level 9
    // gives 11 (level 10); a level above 21 or below 4 gives -1.
    for (int i = 0; i < zoomLevels.length; ++i) {
      if (zoomLevels[i] == level) {
        return i;
      } else if (zoomLevels[i] < level) {
        return i - 1;
      }
    }
    return -1;
  }

  /**
   * Returns the map region per screen pixel, or null without a map state
   */
  private double[] getBoundsForZoom(
      int onScrWidth,
      float rotation) {
    // activity must be non-null here; only a missing map state returns null.
    double[] ret;
    if (activity.mapState != null) {
      ret = activity.mapState.getRegion(onScrWidth, rotation);
    } else {
      ret = null;
    }
    return ret;
  }

  /**
   * The angle given to the map state is the user rotation plus the compass azimuth, which is the
   * negation of the angle drawFrame rotates the canvas by whenever a compass is present.
   */
  final void applyRotation() {
    float currentRot = MapConfig.rotationDegree;
    if (MainAct.compassEnabled && activity != null) {
      if (activity.compass != null) {
        currentRot += activity.compass.getAzimuth();
      }
    }

    if (activity != null &&
        activity.mapState != null) {
      activity.mapState.setRotation(currentRot);
    }
  }

}
