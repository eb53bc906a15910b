/*
 * Shows the map screen on top of the Google Maps MapView: the tiles are drawn first, then the app
 * paints its own layers over them. These layers are the loader, loaded track, measurement, up to
 * 29 extra lines, places, the marker and HUD items, all within a per-frame time budget. The same
 * pass picks the track or line point nearest the screen centre for the activity to label. Touch,
 * trackball and key input become scrolls, pinch zooms, rotation toggles, taps and point fixes, and
 * inertia steps are posted on the view's Handler every 20 ms. State is shared with the owning
 * MainAct and with static MapGlobals and CyberJpMapView helpers. MapGlobals.drawReady gates input:
 * zooms, resizes and each draw clear it, and the end of draw sets it again. onAttachedToWindow
 * must run before the other entry points, because it binds mainAct, which most methods
 * dereference; onDetachedFromWindow clears it again.
 */
package com.selrovio.chizroid;

import app.ui.Pair;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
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
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;

public class GoogleMapView extends MapView implements MapViewControl {
	
	/**
	 * Google zoom levels in descending order, addressed by the app's zoom index (0 is the closest
	 * view). Levels 18, 13 and 9 are absent, so zoomIn2 and zoomOut2 can reach a level that has no
	 * index here.
	 */
	public static final int[] ZOOM_LEVELS = {
		21,20,19,   17,16,15,14,12,11,10,8,7,6,5,4
	};

	/**
	 * Scale step for each zoom index, with one entry per ZOOM_LEVELS entry; getZoomStatus reads it
	 * with the resolved index.
	 */
	public static final int[] SCALE_STEPS = {
		0,0,1,3,4,5,6,8,8,9,12,13,13,13,13	
	};
	public static final int[] SCALE_LIMITS = {
		20,19,	17,17,16,14,14,12,12,10,10,  10,8,7
	};

	/**
	 * Highest valid zoom index (14 for the 15 levels above); used as the upper bound for pinch
	 * results and to size the scale dialog list.
	 */
	public static final int MAX_ZOOM_INDEX = ZOOM_LEVELS.length - 1;
	
	public static final int[] SPECIAL_ZOOM_LEVELS = new int[]{
		2,      3,4,  6,7,9,   10,11,12,13,14
	};

	/**
	 * Owning activity, taken from the view's context in onAttachedToWindow and nulled in
	 * onDetachedFromWindow. draw, onTouchEvent and onKeyUp check it for null; the other methods
	 * expect it to be set.
	 */
	MainAct mainAct;
	
	/**
	 * View size in pixels, stored by onSizeChanged; draw does nothing while either value is zero.
	 */
	int viewWidth;
	int viewHeight;
	
	// 画面中心点
	private int centerX;
	/**
	 * Together with centerX, half of viewWidth and viewHeight (integer division), set in
	 * onSizeChanged; pinch preview, rotation and the crosshair pivot on this point.
	 */
	private int centerY;

	/**
	 * True from ACTION_DOWN to ACTION_UP; ACTION_MOVE is only handled while it is set.
	 */
	private boolean touching;
	/**
	 * Last touch position. Each single-finger move scrolls by the difference from it and then
	 * overwrites it. Two-finger moves and pinch ends set it to the finger midpoint, and the tap
	 * test reads it to see whether the press hit the centre.
	 */
	int downX;
	int downY;
	/**
	 * Press position, recorded only when no measuring, loading, target, tool or editor mode is
	 * active; ACTION_UP treats a release within tapSlop of it as a tap.
	 */
	private int startX;
	private int startY;
	
	// フォーカス（中心点）
	private int focusX;
	/**
	 * With focusX, the screen point where the map centre lands after rotation and overlay scaling;
	 * draw recomputes it each frame, and the centre mark, compass and fix-area hit test use it
	 * instead of centerX and centerY.
	 */
	private int focusY;

	/**
	 * Time draw last scheduled a delayed redraw; another is scheduled only once more than 100 ms
	 * have passed since it.
	 */
	private long lastRedrawTime;

	/**
	 * Compass press flags: ACTION_DOWN sets index 1 when the press lands on the compass, and
	 * ACTION_UP clears indexes 0 and 1 and acts on them.
	 */
	private boolean compassTouched[] = new boolean[3];

	/**
	 * Set during overlay drawing: true whenever a loader exists, false again once an active loader
	 * reports finished. draw shows the centre mark and ACTION_DOWN allows loader point fixing
	 * while it is true.
	 */
	private boolean loaderActive;
	/**
	 * True while an inertia scroll is running; any new press, key or trackball event clears it,
	 * and the next posted step then stops.
	 */
	private boolean kanseScrolling;
	
	long pendingTime;
	/**
	 * Last two move deltas per axis, index 0 newest; ACTION_DOWN zeroes them and ACTION_UP derives
	 * the inertia speed from them.
	 */
	private int[] scrollHistoryX = new int[2];
	private int[] scrollHistoryY = new int[2];
	
	/**
	 * Either 1 or fitScale, as chosen by refreshOverlay; overlay pixel math, mark spacing and
	 * scroll deltas are scaled by it.
	 */
	private float scaleFactor = 1; // 拡大倍率
	/**
	 * Ratio of the long screen side to the short one, computed in onAttachedToWindow; for example
	 * 1920 by 1080 gives about 1.78.
	 */
	private float fitScale = 1; // 実画面サイズに合わせる倍率

	/**
	 * Scratch matrix and point buffer reused by draw to map the centre into focusX and focusY
	 * without allocating each frame.
	 */
	private Matrix matrix = new Matrix();
	private float[] pointBuf = new float[2];

	/**
	 * Built in onAttachedToWindow; onTouchEvent lets it consume an event before any of its own
	 * handling runs.
	 */
	private GestureDetector gestureDetector;

	/**
	 * Bound to the looper of the thread that creates the view; redraws, inertia steps, moves and
	 * zoom-control setup are all posted here.
	 */
	Handler handler;
	
	/**
	 * Start time of the current draw, compared with lastRedrawTime to throttle redraw requests.
	 */
	private long drawStartTime;
	private Runnable redrawRunnable = new RedrawTask(this);

	/**
	 * Pinch and two-finger state; onTouchEvent feeds it and draw reads its preview scale.
	 */
	ScaleHelper scaleHelper;
	
	// xml内で指定する
	public GoogleMapView(final Context context, final AttributeSet attrs) {
    	// Picks one of two Maps API keys from AppEnv.usesFirstMapKey inline, because Java requires
    	// the superclass constructor call to come first.
    	super(context, AppEnv.usesFirstMapKey(context) ? "YOUR_MAPS_API_KEY_A" : "YOUR_MAPS_API_KEY_B");
    	logDebug("new GoogleMapView");
    	
    	handler = new Handler();
    	
    	scaleHelper = ScaleHelperFactory.create(context);

    	scaleFactor = 1;
	}

	/**
	 * Turns a finished pinch scale into a zoom index through calcPinchLevelIndex, bounded by 0 and
	 * MAX_ZOOM_INDEX. It re-zooms only when the index changed, so a small pinch that rounds back
	 * to the current index leaves the zoom and drawReady untouched.
	 */
	private void zoomByPinch(final float scale){
		logDebug("Zoom change by pinch:" + scale);
		
		// Element 1 of getZoomStatus is the zoom index, which already maps an off-table level such
		// as 18 onto the table.
		final int currentLevel = getZoomStatus()[1];
		final int newLevel = CyberJpMapView.calcPinchLevelIndex(
				mainAct, scale, currentLevel, null, 0, MAX_ZOOM_INDEX);
		
		logDebug("levelIndex,newLevelIndex=" + currentLevel + "," + newLevel);  
				
		if (newLevel != currentLevel) {
			setZoomLevel(newLevel);
			invalidate();
		}
	}
	
	/**
	 * Runs one inertia step: both speeds shrink by 2 pixels toward zero, the map scrolls by the
	 * result, and the next step is posted 20 ms later. A start speed of 7 scrolls 5, 3, 1, then
	 * stops on the step that yields 0.
	 */
	private void scrollWithInertia(final int dx, final int dy) {
		// A zoom or resize in progress ends the chain and clears the flag, so the chain does not
		// resume after the next draw.
		if (!MapGlobals.drawReady) {
			kanseScrolling = false;
			return;
		}
		
		// The flag is cleared by touch, key and trackball input, which is how those events stop a
		// running inertia scroll.
		if (!kanseScrolling) {
			return;
		}
		
		if (mainAct == null  || handler == null) {
			return;
		}

		// Speeds within ±2 drop to 0 instead of crossing zero, so a direction never reverses.
		final int dx2;
		if (dx > 2) {
			dx2 = dx - 2;
		} else if (dx < - 2) {
			dx2 = dx + 2;
		} else {
			dx2 = 0;
		}
		final int dy2;
		if (dy > 2) {
			dy2 = dy - 2;
		} else if (dy < - 2) {
			dy2 = dy + 2;
		} else {
			dy2 = 0;
		}
		
		scrollMapBy(dx2, dy2);
		if (dx2 == 0 && dy2 == 0) {
			kanseScrolling = false;
		} else {
			handler.postDelayed(new InertiaScrollTask(this, dx2, dy2), 20);
		}	
	}

	/**
	 * Draws the Google tiles and then the app layers in a fixed order, so later layers paint over
	 * earlier ones; the marker is drawn in finally. x and y are the screen centre, and rot is the
	 * canvas rotation already applied by draw. The drawing budget can thin the track and lines or
	 * end the pass early.
	 */
	private void drawMapOverlays(final Canvas canvas, final int x, final int y,
			final int width, final int height, final float rot) {
		
		// With a non-unit scaleFactor the tiles are drawn with the canvas scaled around a point
		// derived from the centre; this save is undone right after super.draw.
		if (scaleFactor != 1){
			int centerX = (int)(x / scaleFactor);
			int centerY = (int)(y / scaleFactor);
			canvas.translate(centerX / scaleFactor, centerY / scaleFactor);
			canvas.save();
			canvas.scale(scaleFactor, scaleFactor);
			canvas.translate(- centerX, - centerY);
		}

		// Longest view side. With rotation, a point counts as visible from minus half of it up to
		// it on both axes, so points beyond the top-left edge still draw when the canvas is
		// turned.
		final int maxSize = Math.max(width, height);

		int minimum = 0;
		if (rot != 0) {
			minimum = - maxSize / 2;
		}
		
		final long startTime = System.currentTimeMillis();
		// Drawing budget: 2000 ms in navigation mode, otherwise the stored limit. The track and
		// line loops, the point loop and the locate call all compare against it.
		final long limitTime= startTime + (MapGlobals.navMode ? 2_000 : Storage.getDrawTimeLimit(mainAct));

		// If the tile draw throws, debug builds rethrow and other builds skip every overlay for
		// this frame.
		try {
			super.draw(canvas);
		} catch (Exception e) {
			if (MainAct.debugMode) {
				throw new RuntimeException(e);
			}
			return;  // MapView.drawに失敗した時はオーバーレイも表示しない
		}
		
		if (scaleFactor != 1){
			canvas.restore();
		}

		
		// While drawerState reports open, only the tiles are drawn.
		if (mainAct.drawerState.isOpen) {
			logDebug("NDopen SKIP");
			return;
		}

		// 以下は自前のオーバレイ
		if (scaleFactor != 1){
			canvas.save();
			canvas.translate(- x, - y);
		}
		final MapCanvas painter = MapCanvas.create(mainAct, canvas, mainAct.mapMode, scaleFactor, rot);

		// View bounds in microdegrees come from the centre and the spans, with north at the top.
		// For example, centre longitude 139,000,000 and span 20,000 give west 138,990,000 and east
		// 139,010,000.
		final GeoPoint geo = getMapCenter();

		final int dLon = getLongitudeSpan();
		final int dLat = getLatitudeSpan();

		final int cLon = geo.getLongitudeE6();
		final int cLat = geo.getLatitudeE6();

		// MapViewは北が上
		final float west = cLon - dLon / 2f;
		final float east = west + dLon;
		final float north = cLat + dLat / 2f;
		final float south = north - dLat;

		final float viewRangeWidth = east - west;
		final float viewRangeHeight = north - south;

		// Every pixel conversion below divides by these spans, so a span that truncates to zero
		// ends drawing here.
		if ((int)viewRangeWidth == 0 || (int)viewRangeHeight == 0) {
			return;
		}
		
		// The finally block draws the marker and restores the scaleFactor save even when a budget
		// return leaves the try early.
		try {
        	MapGlobals.drawBaseOverlay(mainAct, painter, width, height,
				(int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
			
			// loaderActive starts true whenever a loader exists and is cleared only when an active
			// loader reports finished.
			loaderActive = mainAct.bLoader != null;
			
			if (mainAct.bLoader != null && mainAct.bLoader.isActive()){
				final MapLoader loader = mainAct.bLoader;
				loader.setCenter(cLon, cLat);
				
				if (loader.finished) {
					loaderActive = false;
				} else {
					LoaderDrawer.draw(mainAct.bLoader, painter, width, height,
							(int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
				}
			}
			if (mainAct.loadedTrack != null) {
				LoaderDrawer.drawLoaded(mainAct.loadedTrack, mainAct.loadedTrackStyle, painter,
						width, height, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
			}

			MapGlobals.drawLayerOverlay(painter, mainAct.overlayManager, width, height, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
			
			if (mainAct.highlightRect != null) {
				final Rect rect = mainAct.highlightRect;
				
				// The microdegree-to-pixel rule used throughout is x = (lon - west) * width /
				// rangeWidth and y = (north - lat) * height / rangeHeight. With west 138,990,000,
				// range 20,000 and width 1000, longitude 139,000,000 lands at pixel 500.
				final int x1 = (int)((rect.left - west) * width / viewRangeWidth);
				final int y1 = (int)((north - rect.top ) * height / viewRangeHeight);
				final int x2 = (int)((rect.right - west) * width / viewRangeWidth);
				final int y2 = (int)((north - rect.bottom ) * height / viewRangeHeight);
				
				painter.drawRect(x1, y1, x2, y2, mainAct.highlightPaint, false);
			}
			
			if (mainAct.pointEditor != null) {
				mainAct.pointEditor.draw(mainAct, painter, cLon, cLat, (int)west, (int)north,
					(int)viewRangeWidth, (int)viewRangeHeight, width, height, 0, 0);
			}
			
			painter.drawCenter(this.mainAct, x, y);
			
			// Segment-length display applies only in navigation mode, with a selected segment on
			// the currently selected line, and only while that line has fewer points than
			// measureSegmentLimit; it then highlights just that one segment.
			boolean segLenDispFlg = false;
			int lineMeasForDisp = -1;
			int pntMeasForDisp = -1;
			int[] pointsForDisp = null;
			if (mainAct.geoMeasure != null) {
				if (MapGlobals.navMode && mainAct.geoMeasure.selectedSegment >= 0) {
					if (mainAct.geoMeasure.lineIndex == mainAct.trackSet.getSelectedLine()
							&& mainAct.trackSet.getPointCount() < MapGlobals.measureSegmentLimit) {
			
						segLenDispFlg = true;
						pointsForDisp = new int[1]; 
						pointsForDisp[0] = mainAct.geoMeasure.selectedSegment;

						lineMeasForDisp = mainAct.trackSet.getSelectedLine();
						pntMeasForDisp = mainAct.trackSet.getSelectedPoint();
					}
				}
				mainAct.geoMeasure.draw(painter, segLenDispFlg, x, y,
						width, height, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
				// geoMeasure keeps the centre in degrees, so the microdegree values are divided by
				// 1E6.
				mainAct.geoMeasure.setCenter(cLon / 1E6f, cLat / 1E6f);
			}
			if (mainAct.targetPoint != null) {
				painter.drawLine((int)(width * (mainAct.targetPoint.lon - west) / viewRangeWidth),
					(int)(height * (north - mainAct.targetPoint.lat) / viewRangeHeight),
					x, y, MapGlobals.targetLinePaint);
			}

			if (DispSettingAct.showCanvasOverlay(mainAct)){
				mainAct.overlayManager.drawOnCanvas(canvas, 0, 0, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, width, height);
			}
			
			// 時間切れなら軌跡以降の描画をやめる
			if (mainAct.measureTarget == null && System.currentTimeMillis() > limitTime) {
				if (mainAct.trackSet != null) {
					mainAct.showPointLabel(-1);
					mainAct.trackSet.setNearestPoint(-1);
				}
				return;
			}

			// 軌跡の描画
			final int minDiffPix = (int)(8.0F * MainAct.density / scaleFactor);
				
			if (mainAct.trackSet != null) {

				boolean rank = false;
				int rangeStep = 0;

				// Track and line arrays and the skip and angle caches are read while holding
				// MainAct.trackLock.
				synchronized(MainAct.trackLock){

					// Cache keys: the track uses the point index, and extra line n uses (n + 1) *
					// 2,000,000 plus the index. Keys stay distinct only while every array holds
					// fewer than 2,000,000 points, and marks placed here are never removed by this
					// method.
					final SparseBooleanArray skippedPoints = mainAct.skippedPoints;
					final SparseArray angleCache = mainAct.angleCache;

		        	final boolean selIt = mainAct.trackSet.isLineVisible();
		        	final boolean selPt = mainAct.trackSet.isPointVisible();
		        	final boolean uiSelPt = mainAct.trackSet.selectingPoint;
		        	
		        	final boolean uiActive = mainAct.trackSet.editing || mainAct.trackSet.moving;

					int nearestStartPntX = 0;
					int nearestStartPntY = 0;
					int nearestDest = -1;
					int nearestSegIdx = 0;

					// Highlight mode 2 turns segment highlighting off.
					final boolean highlightEnabled = DispSettingAct.getHighlightMode(mainAct) != 2;

					final int measureLine = mainAct.measureTarget == null ? -1 : mainAct.measureTarget.line;
					final int measurePoint = mainAct.measureTarget == null ? -1 : mainAct.measureTarget.point;
					// While a measurement is in progress, its line is drawn only up to the
					// selected point.
					final boolean measuring = mainAct.measureTarget != null && !mainAct.measureTarget.done;

		        	int prevPixX;
		        	int prevPixY;

					if (mainAct.trackLons != null && mainAct.trackSet != null) {
						// Track highlighting needs navigation mode, a highlight index for the
						// track and a known last location.
						final boolean highlightTrack = MapGlobals.navMode
								&& mainAct.trackSet.highlightIndex[0] >= 0 && mainAct.getLastLocation() != null;

						prevPixX = 0;
						prevPixY = 0;

						int prevMarkX = 0;
						int prevMarkY = 0;

			        	boolean showDirArrow = mainAct.recording && DispSettingAct.showDirectionArrow(mainAct);

			        	final int[] pointsX = mainAct.trackLons;
			        	final int[] pointsY = mainAct.trackLats;

			        	int i = 0;
			        	// Converts each track point to pixels, draws the visible segments, marks
			        	// and icons, and keeps nearestDest as the smallest score so far, where -1
			        	// means no candidate yet.
			        	while (i < pointsX.length) {

				        	// If the budget runs out at a multiple of 100, the rest of the track
				        	// is sampled with a stride of length/100, about 100 more points; 5,000
				        	// points give a stride of 50. The stride is clamped to the last index
				        	// so the final point is still drawn. With fewer than 100 points the
				        	// stride is 0 and the walk goes on point by point.
				        	if (!rank && mainAct.measureTarget == null && i % 100 == 0 && System.currentTimeMillis() > limitTime) {
				        		rangeStep = pointsX.length / 100;
				        		rank = true;
				        	}
			        		if (rank && i > 0) {
			        			i += rangeStep;
			        			
								if (i > pointsX.length - 1) {
									i = pointsX.length - 1;
								}
			        		}
			        		boolean latest = i == pointsX.length - 1;
			
			        		// When the track is being measured, drawing stops at the selected
			        		// point, and the segment ending just before it gets the direction
			        		// arrow.
			        		if (measuring && measureLine == 0) {
			        			if (i == measurePoint - 1) {
			        				showDirArrow = true;
			        				latest = true;
			        			}
				        		if (i >= measurePoint) {
				        			break; // Measure中のルートは地点選択した所までを表示
				        		}
			        		}

							boolean skipped = skippedPoints.get(i);

							int pixX2;
							int pixY2;
							// A skipped point reuses the previous pixel so the next segment starts
							// from the last drawn point; in point-selection mode it is still
							// converted so its mark can be drawn.
							if (skipped && !uiSelPt) {
								pixX2 = prevPixX;
								pixY2 = prevPixY;
							} else {
								final int mapX = pointsX[i];
								final int mapY = pointsY[i];
					
								pixX2 = (int)((mapX - west) * width / viewRangeWidth);
								pixY2 = (int)((north - mapY) * height / viewRangeHeight);

								// A point on the same pixel as the previous one is marked skipped
								// for later frames, unless it is the last point, the track is
								// being measured, or thinning is off.
								if (pixX2 == prevPixX && pixY2 == prevPixY && i != pointsX.length - 1
										&& measureLine != 0 && MapGlobals.thinOutPoints) {
									skippedPoints.put(i, true);
									skipped = true;
								}
								
								if (skipped && uiSelPt) {
									painter.drawPointMark(this.mainAct, 0, i, pixX2, pixY2);
									pixX2 = prevPixX;
									pixY2 = prevPixY;
								} else {
									final boolean near = Math.abs(pixX2 - prevPixX) < minDiffPix
											&& Math.abs(pixY2 - prevPixY) < minDiffPix
											&& i != pointsX.length - 1 && measureLine != 0 && MapGlobals.thinOutPoints;

									// A segment is drawn only when the point is not near, is not
									// the first, and GeoUtil.isSegmentVisible reports it inside
									// the view. The highlight paint goes down first so the normal
									// track paint lies on top of it.
									if (!near && i > 0 && GeoUtil.isSegmentVisible((long)prevPixX, (long)prevPixY,
											(long)pixX2, (long)pixY2, (long)width, (long)height)) {
										if (segLenDispFlg) {
											if (lineMeasForDisp == 0 && CyberJpMapView.isMeasuredPoint(i, pntMeasForDisp, pointsForDisp)) {
												painter.drawLine(prevPixX, prevPixY, pixX2, pixY2, MapGlobals.highlightLinePaint);
											}
											painter.drawLine(prevPixX, prevPixY, pixX2, pixY2, MapGlobals.trackLinePaint);
										} else if (selIt) {
											if (highlightTrack && highlightEnabled && mainAct.trackSet.isHighlighted(0, i)) {
												painter.drawLine(prevPixX, prevPixY, pixX2, pixY2, MapGlobals.highlightLinePaint);
											}
											painter.drawLine(prevPixX, prevPixY, pixX2, pixY2, MapGlobals.trackLinePaint);
										}
										
										// Direction marks repeat once the segment end has moved
										// more than 120 scaled pixels on either axis from the last
										// mark.
										if (MapGlobals.showDirectionMarks && mainAct.measureTarget == null
												&& (Math.abs(prevMarkX - pixX2) * scaleFactor > 120f
												|| Math.abs(prevMarkY - pixY2) * scaleFactor > 120f)) {
											painter.drawDirectionMark(0, prevPixX, prevPixY, pixX2, pixY2);
											prevMarkX = pixX2;
											prevMarkY = pixY2;
										}
										
										if (showDirArrow && latest) {
											painter.drawArrow(prevPixX, prevPixY, pixX2, pixY2);
										}
									}

									int compVal;
									// Only points inside the visibility box draw icons and compete
									// for nearest. Each one scores its Manhattan pixel distance
									// from the centre plus angleWeight of the heading into it; a
									// point 30 px right and 40 px down scores 70 before the
									// weight.
									if (pixX2 > minimum && pixX2 < maxSize && pixY2 > minimum && pixY2 < maxSize) {

										//地点描画
										if (uiActive && !near) {
											painter.drawPointIcon(this.mainAct, 0, i, pixX2, pixY2);
										}
										if (uiSelPt){
											painter.drawPointMark(this.mainAct, 0, i, pixX2, pixY2);
										}
										if (selPt && !near){
											painter.drawPoint(0, pixX2, pixY2);
										}
										
										compVal = Math.abs(pixX2 - x) + Math.abs(pixY2 - y);
			        					if (i > 0){
			        						Float ang = (Float) angleCache.get(i);
			        						if (ang == null) {
			        							// The heading into point i is computed once and
			        							// cached under the index, the same key used by
			        							// skippedPoints.
			        							ang = (float)Math.atan2(pointsY[i - 1] - pointsY[i], pointsX[i] - pointsX[i - 1]);
			        							angleCache.put(i, ang);
			        						}
			        						compVal += CyberJpMapView.angleWeight(ang.floatValue());
			        					}

			        					// A worse score is replaced by the old minimum, so
			        					// nearestDest carries the best score across the whole
			        					// walk.
			        					if (compVal < nearestDest || nearestDest < 0) {
			        						nearestSegIdx = i;
			        						nearestStartPntX = pixX2;
			        						nearestStartPntY = pixY2;
			        					} else {
			        						compVal = nearestDest;
			        					}
						        	} else {
						        		compVal = nearestDest;
						        	}

									nearestDest = compVal;
									// A near point leaves the previous pixel as the segment start,
									// so short steps add up until one passes the threshold.
									if (near){
										pixX2 = prevPixX;
										pixY2 = prevPixY;
									}
								}
							}
							i++;
							prevPixX = pixX2;
							prevPixY = pixY2;
						} // i

		       			// prevPixX and prevPixY keep the track's last pixel only when a route
		       			// start exists and no measure target is set. A value of (0,0) later means
		       			// there is no segment to draw from it.
		       			if (mainAct.routeStart == null || mainAct.measureTarget != null) {
		       				prevPixX = 0;
		       				prevPixY = 0;
		       			}
					} else {
						prevPixX = 0;
						prevPixY = 0;
					}

					final int fixedLineIdx;
					// fixedLine counts the track as 0 and extra lines from 1. fixedLineIdx
					// converts that to a line index, and -1 (no fixed line, or the track fixed)
					// lets every line compete below.
					if (mainAct.measureTarget == null && mainAct.fixedLine >= 0) {
						fixedLineIdx = mainAct.fixedLine - 1;
					} else {
						fixedLineIdx = -1;
					}

		        	int nearestX2 = 0;
		        	int nearestY2 = 0;
		        	int nearestDest2 = -1;
		        	int nearestPntIdx2 = 0;
		        	int nearestSegIdx2 = -1;

		        	final long[] pointTimes = new long[29];

		        	// 最新点と直前点の方向
		        	final Double lastAngle;
		        	final boolean useLatest;
		        	final int lastLat;
		        	final int lastLon;
		        	// Distance-to-latest runs only while following the latest point of a track
		        	// with no source and at least two points. lastAngle is the heading of the
		        	// track's final step.
		        	if (mainAct.trackLons != null && mainAct.trackSet.lines[0].source == null
		        			&& mainAct.trackSet.followLatest && mainAct.trackLons.length > 1) {
		        		final int len = mainAct.trackLons.length;
		        		lastLon = mainAct.trackLons[len - 1];
		        		lastLat = mainAct.trackLats[len - 1];
		        		final int prevLon = mainAct.trackLons[len - 2];
		        		lastAngle = Math.atan2(mainAct.trackLats[len - 2] - lastLat, lastLon - prevLon);
		        		useLatest = true;
		        	} else {
		        		lastAngle = null;
		        		useLatest = false;
		        		lastLat = 0;
		        		lastLon = 0;
		        	}

		        	// Same walk as the track, repeated for each of the 29 lines with a non-empty
		        	// array. It uses the line's paint, keyBase keys and the nearestDest2 family,
		        	// and dest threads the running minimum through the iterations.
		        	for (int line = 0; line < 29; line++) {
		        		if (((int[]) mainAct.lineLons.get(line)).length == 0) {
		        			continue;
		        		}

		        		// lineDist starts at -1 (no distance yet) when distance-to-latest is on,
		        		// and at 0 otherwise, which keeps the distance block below from running
		        		// for this line.
		        		int lineDist = useLatest ? -1 : 0;

		        		final boolean highlightLine = MapGlobals.navMode
		        				&& mainAct.trackSet.highlightIndex[line + 1] >= 0 && mainAct.getLastLocation() != null;

		        		int linePrevX = 0;
		        		int linePrevY = 0;
		        		int prevMarkX = 0;
		        		int prevMarkY = 0;

		        		final int[] lons = (int[]) mainAct.lineLons.get(line);
		        		final int[] lats = (int[]) mainAct.lineLats.get(line);

		        		final int keyBase = (line + 1) * 2000000;

		        		int idx = 0;
		        		boolean lineRank = false;
		        		while (idx < lons.length) {
				        	if (!lineRank && mainAct.measureTarget == null && idx % 100 == 0
				        			&& System.currentTimeMillis() > limitTime) {
				        		rangeStep = lons.length / 100;
				        		lineRank = true;
				        	}
			        		if (lineRank && idx > 0) {
			        			idx += rangeStep;
								if (idx > lons.length - 1) {
									idx = lons.length - 1;
								}
			        		}

			        		boolean arrow = false;
			        		if (measuring && measureLine == line + 1) {
			        			if (idx == measurePoint - 1) {
			        				arrow = true;
			        			}
			        			if (idx >= measurePoint) {
			        				break;
			        			}
			        		}

			        		boolean skipped = skippedPoints.get(keyBase + idx);

			        		int pixX;
			        		int pixY;
			        		int dest;
			        		if (skipped && !uiSelPt) {
			        			pixX = linePrevX;
			        			pixY = linePrevY;
			        			dest = nearestDest2;
			        		} else {
			        			final int mapX = lons[idx];
			        			final int mapY = lats[idx];

			        			pixX = (int)(width * (mapX - west) / viewRangeWidth);
			        			pixY = (int)(height * (north - mapY) / viewRangeHeight);

			        			if (pixX == linePrevX && pixY == linePrevY && idx != lons.length - 1
			        					&& measureLine != line + 1 && MapGlobals.thinOutPoints) {
			        				skippedPoints.put(keyBase + idx, true);
			        				skipped = true;
			        			}

			        			if (skipped && uiSelPt) {
			        				painter.drawPointMark(this.mainAct, line + 1, idx, pixX, pixY);
			        				pixX = linePrevX;
			        				pixY = linePrevY;
			        				dest = nearestDest2;
			        			} else {
			        				final boolean near = Math.abs(pixX - linePrevX) < minDiffPix
			        						&& Math.abs(pixY - linePrevY) < minDiffPix
			        						&& idx != lons.length - 1 && measureLine != line + 1 && MapGlobals.thinOutPoints;

			        				if (!near && idx > 0 && GeoUtil.isSegmentVisible((long)linePrevX, (long)linePrevY,
			        						(long)pixX, (long)pixY, (long)width, (long)height)) {
			        					if (segLenDispFlg) {
			        						if (lineMeasForDisp == line + 1
			        								&& CyberJpMapView.isMeasuredPoint(idx, pntMeasForDisp, pointsForDisp)) {
			        							painter.drawLine(linePrevX, linePrevY, pixX, pixY, MapGlobals.highlightLinePaint);
			        						}
			        						painter.drawLine(linePrevX, linePrevY, pixX, pixY, MapGlobals.linePaints[line]);
			        					} else if (selIt) {
			        						if (highlightLine && highlightEnabled && mainAct.trackSet.isHighlighted(line + 1, idx)) {
			        							painter.drawLine(linePrevX, linePrevY, pixX, pixY, MapGlobals.highlightLinePaint);
			        						}
			        						painter.drawLine(linePrevX, linePrevY, pixX, pixY, MapGlobals.linePaints[line]);
			        					}

			        					if (MapGlobals.showDirectionMarks && mainAct.measureTarget == null
			        							&& (Math.abs(prevMarkX - pixX) * scaleFactor > 120f
			        							|| Math.abs(prevMarkY - pixY) * scaleFactor > 120f)) {
			        						painter.drawDirectionMark(1, linePrevX, linePrevY, pixX, pixY);
			        						prevMarkX = pixX;
			        						prevMarkY = pixY;
			        					}

			        					if (arrow) {
			        						painter.drawArrow(linePrevX, linePrevY, pixX, pixY);
			        					}
			        				}

			        				if (pixX > minimum && pixX < maxSize && pixY > minimum && pixY < maxSize) {
			        					if (uiActive && !near) {
			        						painter.drawPointIcon(this.mainAct, line + 1, idx, pixX, pixY);
			        					}
			        					if (uiSelPt) {
			        						painter.drawPointMark(this.mainAct, line + 1, idx, pixX, pixY);
			        					}
			        					if (selPt && !near) {
			        						painter.drawPoint(1, pixX, pixY);
			        					}

			        					if (fixedLineIdx == -1 || fixedLineIdx == line) {
			        						dest = Math.abs(pixX - x) + Math.abs(pixY - y);
			        						if (idx > 0) {
			        							Float ang = (Float) angleCache.get(keyBase + idx);
			        							if (ang == null) {
			        								ang = (float)Math.atan2(lats[idx - 1] - lats[idx], lons[idx] - lons[idx - 1]);
			        								angleCache.put(keyBase + idx, ang);
			        							}
			        							dest += CyberJpMapView.angleWeight(ang.floatValue());
			        						}
			        						if (dest < nearestDest2 || nearestDest2 < 0) {
			        							nearestSegIdx2 = line;
			        							nearestPntIdx2 = idx;
			        							nearestX2 = pixX;
			        							nearestY2 = pixY;
			        						} else {
			        							dest = nearestDest2;
			        						}
			        					} else {
			        						dest = nearestDest2;
			        					}
			        				} else {
			        					dest = nearestDest2;
			        				}

			        				// 最新点から線分までの距離
			        				int dist;
			        				// Distance in microdegrees from the latest track point to the
			        				// segment ending here. It is the perpendicular distance when
			        				// the foot falls strictly inside the segment on both axes,
			        				// otherwise the distance to this end point; the first point
			        				// uses its own distance.
			        				if (lineDist != 0) {
			        					if (idx == 0) {
			        						dist = (int)Math.sqrt((double)(mapX - lastLon) * (mapX - lastLon)
			        								+ (double)(mapY - lastLat) * (mapY - lastLat));
			        					} else {
			        						final float prevX = lons[idx - 1];
			        						final float prevY = lats[idx - 1];
			        						// Treats the segment as y = slope * x + intercept and
			        						// projects the latest point onto it: foot x = (x0 +
			        						// slope * (y0 - intercept)) / (1 + slope²), with x0
			        						// the latest longitude and y0 the latest latitude.
			        						final float slope = (mapY - prevY) / (mapX - prevX);
			        						final float intercept = prevY - slope * prevX;
			        						final int footX = (int)((lastLat * slope + lastLon - slope * intercept)
			        								/ (1.0F + slope * slope));
			        						final int footY = (int)(footX * slope + intercept);
			        						if ((prevX < footX && footX < mapX || prevX > footX && footX > mapX)
			        								&& (prevY < footY && footY < mapY || prevY > footY && footY > mapY)) {
			        							// Perpendicular distance |y0 - slope * x0 -
			        							// intercept| / sqrt(1 + slope²).
			        							dist = (int)(Math.abs(lastLat - lastLon * slope - intercept)
			        									/ Math.sqrt(1.0F + slope * slope));
			        						} else {
			        							dist = (int)Math.sqrt((double)(mapX - lastLon) * (mapX - lastLon)
			        									+ (double)(mapY - lastLat) * (mapY - lastLat));
			        						}
			        						final Float segAngle = (Float) angleCache.get(keyBase + idx);
			        						// A segment not heading the same way as the track's
			        						// last step gets a 300 penalty, so a same-direction
			        						// segment wins over an opposite one up to 300 units
			        						// closer.
			        						if (lastAngle != null && segAngle != null
			        								&& !CyberJpMapView.isSameDirection(lastAngle.doubleValue(), segAngle.floatValue())) {
			        							dist += 300;
			        						}
			        					}
			        					// The recorded time comes from lineTimes at the point with
			        					// the smallest distance so far.
			        					if (dist < lineDist || lineDist < 0) {
			        						pointTimes[line] = ((long[]) mainAct.lineTimes.get(line))[idx];
			        					} else {
			        						dist = lineDist;
			        					}
			        				} else {
			        					dist = lineDist;
			        				}

			        				lineDist = dist;
			        				if (near) {
			        					pixX = linePrevX;
			        					pixY = linePrevY;
			        				}
			        			}
			        		}
			        		idx++;
			        		linePrevX = pixX;
			        		linePrevY = pixY;
			        		nearestDest2 = dest;
		        		}

		        		// A line whose best distance exceeds 500 microdegrees gets no time, so its
		        		// label is shown without one.
		        		if (lineDist > 500) {
		        			pointTimes[line] = 0L;
		        		}
		        	}

		        	// A measure target overrides the search. A track target forces nearestDest 0
		        	// against nearestDest2 1, so the track wins for any non-negative margin. A
		        	// line target forces 1000 against 0, so the line wins unless the snap margin
		        	// is 1000 or more. Both cases recompute the pixel of the measured point.
		        	if (mainAct.measureTarget != null) {
		        		final int measuredLine = mainAct.measureTarget.line;
		        		nearestPntIdx2 = mainAct.measureTarget.point;
		        		if (measuredLine == 0) {
			        		nearestSegIdx2 = 0;
			        		nearestDest = 0;
			        		nearestDest2 = 1;
			        		
			        		final int mapX = mainAct.trackLons[nearestPntIdx2]; 
			        		final int mapY = mainAct.trackLats[nearestPntIdx2];
				
			        		nearestStartPntX = (int)((mapX - west) * width / viewRangeWidth);
			        		nearestStartPntY = (int)(height * (north - mapY) / viewRangeHeight);
			        		
			        		nearestSegIdx = nearestPntIdx2;
		        		} else {
		        			nearestSegIdx2 = measuredLine - 1;
		        			nearestDest = 1000;
		        			nearestDest2 = 0;
		        			final int mapX = ((int[])mainAct.lineLons.get(nearestSegIdx2))[nearestPntIdx2];
		        			
		        			nearestY2 = (int)((north - ((int[])mainAct.lineLats.get(nearestSegIdx2))[nearestPntIdx2])
		        					* height / viewRangeHeight);
		        			nearestX2 = (int)((mapX - west) * width / viewRangeWidth);

		        			nearestSegIdx = nearestPntIdx2;
		        		}
		        	}
		        	
		        	// When the track is marked lost, nearestDest2 becomes MAX_VALUE if the track
		        	// had a candidate, so the track wins below; otherwise it becomes -1, and the
		        	// selection is cleared.
		        	if (mainAct.trackLons != null && mainAct.trackSet.lost) {
		        		nearestDest2 = (nearestDest < 0) ? -1 : Integer.MAX_VALUE;
		        	}

		        	int snapThreshold;
		        	// A fixed line uses margin 0 and forced scores: fixedLine 0 keeps the track (0
		        	// against 1), and n > 0 selects line n - 1 (MAX_VALUE against 0).
		        	if (mainAct.measureTarget == null && mainAct.fixedLine >= 0) {
		        		snapThreshold = 0;
		        		if (mainAct.fixedLine == 0) {
			        		nearestDest = 0;
			        		nearestDest2 = 1;
			        		nearestSegIdx2 = 0;
		        		} else {
		        			nearestSegIdx2 = mainAct.fixedLine - 1;
			        		nearestDest = Integer.MAX_VALUE;
			        		nearestDest2 = 0;
		        		}
		        	} else {
		        		snapThreshold = mainAct.trackSet.getSnapMargin(this.mainAct, nearestSegIdx);
		        	}

					if (mainAct.lineLons != null || mainAct.trackLons != null) {
						if (nearestDest < 0 && nearestDest2 < 0) {
							mainAct.showPointLabel(-1);
							mainAct.trackSet.setNearestPoint(-1);
						} else {
							// 軌跡より他の線の方が近いか
							final boolean onLine = !(nearestDest >= 0
									&& (nearestDest2 < 0 || nearestDest2 >= nearestDest - snapThreshold));
							// cLineIndex is 0 for the track and line + 1 for extra lines, the same
							// numbering as fixedLine and measureTarget.line.
							final int cLineIndex = onLine ? nearestSegIdx2 + 1 : 0;
							if (!onLine) {
								nearestX2 = nearestStartPntX;
								nearestY2 = nearestStartPntY;
								nearestPntIdx2 = nearestSegIdx;
							}
							
							if (cLineIndex != this.mainAct.trackSet.getSelectedLine()) {
								this.mainAct.trackSet.setSelectedLine(cLineIndex);
								this.mainAct.onLineChanged();
							}
							
							// With segment display on and a non-zero last track pixel, drawSegment
							// starts from that pixel, and the nearest mark is drawn only when it
							// lies elsewhere.
							if ((prevPixX == 0 && prevPixY == 0) || !MainAct.segmentDisplay) {
								painter.drawNearestPoint(nearestX2, nearestY2);
							} else {
								if (nearestX2 != prevPixX || nearestY2 != prevPixY) {
									painter.drawNearestPoint(nearestX2, nearestY2);
								}
								painter.drawSegment(this.mainAct, prevPixX, prevPixY);
							}
							// A time is shown only when an extra line won and a latest-point time
							// was recorded for it.
							if (onLine && pointTimes[nearestSegIdx2] > 0L) {
								this.mainAct.showPointLabelWithTime(this.mainAct.trackSet.showPointName ? nearestPntIdx2 : -1,
										pointTimes[nearestSegIdx2]);
							} else {
								this.mainAct.showPointLabel(this.mainAct.trackSet.showPointName ? nearestPntIdx2 : -1);
							}
							this.mainAct.trackSet.setNearestPoint(nearestPntIdx2);
							if (!MapGlobals.navMode) {
								MapCanvas.updateNearest(this.mainAct, nearestPntIdx2, cLineIndex);
							}
					
							// The stored distance is the plain Manhattan pixel distance from the
							// centre to the chosen point, without the angle weight.
							this.mainAct.trackSet.setDistance(Math.abs(nearestX2 - x) + Math.abs(nearestY2 - y));
						}
					}
				}
			}

			// iconPositions is rebuilt each frame, so only icons drawn in this pass can be
			// hit-tested.
			mainAct.iconPositions.clear();
			if (mainAct.points != null && ! mainAct.points.isEmpty()){
				
				final boolean telDisp = DispSettingAct.isMagnetEnabled(mainAct);
				
				if (DispSettingAct.showKeyPoints(mainAct, MapGlobals.navMode) && mainAct.getKeyPoints() != null) {
					for (final KeyPoint keyPoint : (ArrayList<KeyPoint>) mainAct.getKeyPoints()) {
						final int pntLon = keyPoint.lon;
						final int pntLat = keyPoint.lat;
						final int pntColor = keyPoint.color;
						
						MapGlobals.keyPointPaint.setColor(pntColor);
						
						final int keyPx1 = (int)((pntLon - west) * width / viewRangeWidth);
						final int keyPy1 = (int)((north - pntLat) * height / viewRangeHeight);

						// The key point's pixel and the screen centre go into clampToView, and its
						// four results are used as the two ends of the line drawn.
						final int[] drawCorner = GeoUtil.clampToView(keyPx1, keyPy1, x, y, width, height);

						painter.drawLine(drawCorner[0], drawCorner[1], drawCorner[2], drawCorner[3], MapGlobals.keyPointPaint);
					}
				}
				
				final int displayMode = mainAct.pointDisplayMode;
				// Display mode 1 draws point groups; the per-point loop below runs only for mode
				// 0.
				if (displayMode == 1){
					CyberJpMapView.drawPointGroups(mainAct, width, height,
							(int)viewRangeWidth, (int)viewRangeHeight, 2, scaleFactor, false);
				}

				final byte[] pointStates = mainAct.pointStates;
				// Per-point info is drawn only when none is pending.
				if (MapGlobals.pendingPointInfo == null && MapGlobals.pendingPointCount == 0) {
					CyberJpMapView.drawPointInfo(mainAct, width, height,
						(int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 2, 0, 0, 0, 0, 0, scaleFactor);
				}
				// The canvas matrix is taken once, and icon positions are pixel * scaleFactor
				// mapped through it, so iconPositions include the canvas rotation and translation.
				final Matrix m = canvas.getMatrix();

				boolean magnetized = false;
				int mostNearDiff = -1;
				int magnetX = 0;
				int magnetY = 0;
				int keyIdx = 0;

				int i = 0;
				// Walks every place in display mode 0, with mostNearDiff as the magnet's running
				// minimum (-1 for none yet).
				while (i < mainAct.pointLons.length && displayMode == 0) {

					// The budget is checked every 20 places (at 19, 39 and so on). When it is
					// spent, the list is refreshed and the pass ends with the remaining layers
					// undrawn, though finally still draws the marker.
					if (i % 20 == 19 && System.currentTimeMillis() > limitTime) {
						if (mainAct.points != null && !mainAct.points.isEmpty()) {
							mainAct.refreshPointList();
						}
						return;
					}

					final int mapX = mainAct.pointLons[i];
					final int mapY = mainAct.pointLats[i];

					final int scaleToDisp = mainAct.pointScales[i];
					if (scaleToDisp > 0){
						mainAct.overlayManager.drawPointLabel(painter, mapX, mapY, scaleToDisp, (int)west, (int)north, 
								(int)viewRangeWidth, (int)viewRangeHeight, width, height);
					}

					final boolean selectedPt = mainAct.selectedPoint == i;

					int dif;
					// An unselected place is skipped when its state is 2, it lies beyond
					// pointStates, or it falls outside the open bounds in microdegrees. The
					// selected place is always converted so its direction can be drawn even off
					// screen.
					if (!selectedPt && (displayMode != 0 || i >= pointStates.length || pointStates[i] == 2
							|| !(mapX > west) || !(mapX < east) || !(mapY > south) || !(mapY < north))) {
						dif = mostNearDiff;
					} else {
						final int pixX1 = (int)(width * (mapX - west) / viewRangeWidth);
						final int pixY1 = (int)(height * (north - mapY) / viewRangeHeight);

						boolean inDisp = i < pointStates.length && pointStates[i] != 2 && pixX1 > 0 && pixX1 < width && pixY1 > 0 && pixY1 < height;

						if (inDisp) {
							// Only state 1 draws an icon and records its screen position; other
							// states fall out of the magnet search.
							if (pointStates[i] == 1) {
								final boolean kuru = this.mainAct.pointTypes[i] == 2 && DispSettingAct.showSpecialIcon(mainAct);
								painter.drawPlace(this.mainAct, pixX1, pixY1, selectedPt, this.mainAct.pointTypes[i],
										this.mainAct.pointIcons[i], this.mainAct.pointNames[i], false, i, kuru);

								final float[] points = new float[]{pixX1 * scaleFactor, pixY1 * scaleFactor};
								m.mapPoints(points);
								mainAct.iconPositions.put(i, new Integer[]{(int)points[0], (int)points[1]});
							} else {
								inDisp = false;
							}
						}
						// Magnet candidates must be drawn, magnet mode on and the place not
						// hidden; the smallest Manhattan distance from the centre wins.
						if (inDisp && telDisp && !mainAct.pointHidden[i]) {
							dif = Math.abs(pixX1 - x) + Math.abs(pixY1 - y);
							if (dif < mostNearDiff || mostNearDiff < 0) {
								magnetX = pixX1;
								magnetY = pixY1;
								keyIdx = i;
							} else {
								dif = mostNearDiff;
							}
						} else {
							dif = mostNearDiff;
						}
						// For the selected place: an optional direction line, rotationDegree set
						// to its angle + 90 while point rotation is on, and re-selection outside
						// navigation mode and tools. magnetized then keeps the magnet from
						// choosing another place.
						if (selectedPt) {
							if (DispSettingAct.rotateToSelected(mainAct)){
								final Integer angle = painter.drawDirectionTo(pixX1, pixY1, x, y);
								if (angle != null && MainAct.pointRotation) {
									MapGlobals.rotationDegree = angle.intValue() + 90;
								}
            				}
							if (!MapGlobals.navMode && MapGlobals.activeTool == null) {
            					mainAct.selectPoint(i);
            				}
            				magnetized = true;
            			}
					}
					i++;
					mostNearDiff = dif;
				}

				// With no selected place and a candidate found, the nearest candidate is drawn as
				// selected and becomes the selection outside navigation mode and tools.
				if (!magnetized && mostNearDiff >= 0){
					final boolean kuru = this.mainAct.pointTypes[keyIdx] == 2 && DispSettingAct.showSpecialIcon(mainAct);
					painter.drawPlace(this.mainAct,
							magnetX, magnetY, true, this.mainAct.pointTypes[keyIdx], this.mainAct.pointIcons[keyIdx],
							this.mainAct.pointNames[keyIdx], false, keyIdx, kuru);
					
					if (!MapGlobals.navMode && MapGlobals.activeTool == null) {
       					mainAct.selectPoint(keyIdx);
					}
				}
			}

			if (mainAct.navTarget != null) {
				mainAct.setNavInfo(MapCanvas.drawNavTarget(mainAct.navTarget, false, x, y,
						width, height, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0));
			}

			if (MapGlobals.activeTool != null) {
				MapGlobals.activeTool.draw(painter, mainAct.overlayManager, x, y, width, height,
						(int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, 0, 0);
			}
			
			mainAct.overlayManager.drawOverlays(painter, 0, 0, (int)west, (int)north, (int)viewRangeWidth, (int)viewRangeHeight, width, height);

			final long now = System.currentTimeMillis();
			// Locating runs only with budget left, once nextLocateTime has passed, and outside
			// navigation mode.
			if (now < limitTime && now >= CyberJpMapView.nextLocateTime && !MapGlobals.navMode) {
				CyberJpMapView.locate(mainAct, cLon, cLat);
			}
		} finally {
			// A zero longitude or latitude means no marker; otherwise it is drawn only strictly
			// inside the view bounds.
			if (mainAct.markerLon != 0 && mainAct.markerLat != 0){
				final int a = mainAct.markerLon;
				final int b = mainAct.markerLat;
				if (a > west && a < east && b > south && b < north){
					final int pixX2 = (int)((a - west)* width / viewRangeWidth);
					final int pixY2 = (int)((north - b) * height / viewRangeHeight);
					painter.drawMarker(mainAct, false, pixX2, pixY2);
				}
			}
			
			if (scaleFactor != 1){
				canvas.restore();
			}
		}
	}

	/**
	 * A zero-delay post runs the update on the Handler's thread after the current message
	 * finishes.
	 */
	public static void postUpdate(final Handler handler, final GoogleMapView view) {
		handler.postDelayed(new ViewUpdateTask(view), 0);			
	}

	/**
	 * Scans the descending table: an exact match returns its index, otherwise the first smaller
	 * entry returns the index just before it, the nearest closer level. 18 returns 2 (level 19);
	 * 22 returns -1 at i = 0; a level below 4 returns -1 after the loop.
	 */
	public static int levelToIndex(final int zoomLevel) { // level to Index
		for (int i = 0; i < ZOOM_LEVELS.length; i ++) { 
			if (ZOOM_LEVELS[i] == zoomLevel) {
				return i;
			}
			if (ZOOM_LEVELS[i] < zoomLevel){
				return i - 1;
			}
		}
		return -1;
	}

	/**
	 * Rotates a screen drag into map direction by the same angle draw applies, then divides by
	 * scaleFactor before scrolling. Non-zero deltas also record scrollAngle and report the move
	 * through onMapMoved.
	 */
	private void scrollMapBy(int dx, int dy ) {
		final float rotation = (MainAct.compassRotation && mainAct.compassView != null) ? (-mainAct.compassView.getAzimuth()) : 0;
		
		final float diff = rotation - MapGlobals.rotationDegree;

		if (dx != 0 || dy != 0) {
			if (mainAct.trackSet != null) {
				// scrollAngle is updated only with a track loaded and a move of more than 1 pixel
				// on some axis.
				if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
					MapGlobals.scrollAngle = Math.atan2(dy, dx);
				}
			}

			if (diff != 0) {
				final double rad1 = Math.atan2(dy, dx);
				final double div1 = Math.sqrt(dx * dx + dy * dy);

				// Rotates the vector by -diff: dx 10, dy 0 with diff 90 gives rad2 = -π/2, so dx
				// becomes 0 and dy becomes -10.
				final double rad2 = rad1 - Math.toRadians(diff);

				dx = (int)(Math.cos(rad2) * div1);
				dy = (int)(Math.sin(rad2) * div1);
			}

			CyberJpMapView.onMapMoved((Activity) mainAct);
		}
		if (scaleFactor == 1) {
			getController().scrollBy(dx, dy);
		} else {
			// Division truncates toward zero; 10 px at scaleFactor 1.78 scrolls 5.
			dx = (int)(dx / scaleFactor);
			dy = (int)(dy / scaleFactor);
			getController().scrollBy(dx, dy);
		}
	}

	private static void logDebug(final String msg) {
		if (MainAct.debugMode) {
			Log.d("**chiz GoogleMapView", msg);
		}
	}

	/**
	 * The dialog and pinch preview show the raw Google level as text.
	 */
	private static String zoomLevelText(final int i) {
		final int dispScale = ZOOM_LEVELS[i];
		return String.valueOf(dispScale);
	}

	/**
	 * Any compass rotation, point rotation or non-zero manual rotation switches scaleFactor to
	 * fitScale, otherwise back to 1. The g_credit view is visible only while scaled. Call it after
	 * every rotation change, so drawing and scrolling use the same factor as the overlay manager.
	 */
	private void refreshOverlay() {

		if (MainAct.compassRotation || MainAct.pointRotation || MapGlobals.rotationDegree != 0) {
			scaleFactor = fitScale;
		} else {
			scaleFactor = 1;				
		}
		mainAct.findViewById(R.id.g_credit).setVisibility(
				scaleFactor == 1 ? View.INVISIBLE : View.VISIBLE);
		mainAct.overlayManager.updateView(getMapCenter(), getLongitudeSpan(), viewWidth, scaleFactor, isSatellite());
	}

	@Override
	public final void requestRedraw() {
		invalidate();
	}

	/**
	 * 中心移動
	 */
	public final void moveCenterTo(final float lon, final float lat, final boolean animate) {
		// Spans are zero before the map has a size, and the integer divisions below would then
		// throw.
		if (getLongitudeSpan() == 0 || getLatitudeSpan() == 0) {
			return;
		}

		CyberJpMapView.onMapMoved((Activity) mainAct);

		if (animate) {
			final int dLon = getLongitudeSpan();
			final int dLat = getLatitudeSpan();
			
			final GeoPoint geo = getMapCenter();

			final int cLon = geo.getLongitudeE6();
			final int cLat = geo.getLatitudeE6();
			
			// Pixel distance to the target: 1,000 microdegrees at span 10,000 and width 1080 is
			// 108 px. dY is negated because latitude grows upward while pixels grow downward.
			// Targets within animateThreshold on both axes animate; farther ones jump.
			final int dX = ((int)(lon * 1E6) - cLon) * viewWidth / dLon;
			final int dY = ((int)(lat * 1E6) - cLat) * -viewHeight / dLat;
			
			logDebug("pdx,pdy=" + dX + "," + dY);			
			if (Math.abs(dX) < MapGlobals.animateThreshold && Math.abs(dY) < MapGlobals.animateThreshold) {
				getController().animateTo(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
			} else {
				getController().setCenter(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
			}
		} else {
			getController().setCenter(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)));
		}
	}
	
	/**
	 * Takes a zoom index, not a Google level; an index outside 0 to MAX_ZOOM_INDEX throws
	 * ArrayIndexOutOfBoundsException. drawReady is cleared so input waits for the next draw, and
	 * follow mode is cancelled before the zoom.
	 */
	public final void setZoomLevel(final int zoomLevel) {
		MapGlobals.drawReady = false;
		
		final int googleZoomLevel = ZOOM_LEVELS[zoomLevel];

		mainAct.cancelFollow();
		getController().setZoom(googleZoomLevel);
		mainAct.updateZoomControls();

		logDebug("new level=" + zoomLevel + ","+ googleZoomLevel);

		mainAct.overlayManager.updateView(getMapCenter(), getLongitudeSpan(), viewWidth, scaleFactor, isSatellite());  

		CyberJpMapView.onMapMoved((Activity) mainAct);
		CyberJpMapView.setTouching(mainAct, false);
	}

	/**
	 * 縮尺変更ダイアログを表示
	 */
	public final void showScaleDialog(final Activity context) {

		// Lists the levels in index order and preselects the current index, so list position and
		// zoom index match for ScaleSelectListener.
		final String[] scaleList = new String[MAX_ZOOM_INDEX + 1];
		for (int i = 0; i <= MAX_ZOOM_INDEX; i ++) {
			scaleList[i] = zoomLevelText(i);
		}

		final int selectedIdx = getZoomStatus()[1];

		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_map)
		.setTitle(context.getString(R.string.menu_scale))
		.setSingleChoiceItems(scaleList, selectedIdx, new ScaleSelectListener(this, selectedIdx))   
		.show();
	}

	/**
	 * ZoomControlsTask runs later on the Handler's thread instead of inside the caller.
	 */
	public final void attachZoomControls(final ZoomControls zc) {
		handler.post(new ZoomControlsTask(this, zc));
	}

	public final void setSatelliteMode(final boolean satelliteMode) {
		 setSatellite(satelliteMode);
		 mainAct.overlayManager.updateView(getMapCenter(), getLongitudeSpan(), viewWidth, scaleFactor, isSatellite());  
	}

	/**
	 * Handles an app action code and returns whether it was used; only code 1000 returns false,
	 * which lets onKeyDown fall back to scrolling or the default handling.
	 */
	public final boolean handleKeyAction(final int keyCode, final MotionEvent trackball) {

		boolean consumed = true;
			
		// Code 10 first scrolls by the offset of the trackball position from the view centre, then
		// zooms in one level.
		if (keyCode == 10) {
			if (trackball != null) {
				final int dx = (int)trackball.getX() - centerX;
				final int dy = (int)trackball.getY() - centerY;
				scrollMapBy(dx, dy);
			}
			
			zoomIn2();
		} else if (keyCode == 11) {
			zoomOut2();
		} else if (keyCode == 90) {
			// Code 90 closes the first active mode in this order: measurement (dropped only when
			// finish returns true, then centerAction), tool, loader (dropped when close returns
			// true), target point. With none active, the activity handles it.
			if (mainAct.geoMeasure != null){
				if (mainAct.geoMeasure.finish()){
					mainAct.geoMeasure = null;
					logDebug("geoMeasure = null");  
				}
				MapCanvas.centerAction(mainAct, getMapCenter());
				invalidate();
			} else if (MapGlobals.activeTool != null){
				MapGlobals.activeTool.onMapKey(this);
			} else if (mainAct.bLoader != null){
				if (mainAct.bLoader.close()){
					mainAct.bLoader = null;
					logDebug("bLoader = null");  
				}
				invalidate();
			} else if (mainAct.targetPoint != null){
				mainAct.targetPoint.clear();
				mainAct.targetPoint = null;
				invalidate();
			} else {
				mainAct.onMapKey();
			}
		} else if (keyCode != 1000) {
			// Every other code except 1000 goes to mainAct.onKeyAction and counts as consumed.
			mainAct.onKeyAction(keyCode); // オリジナルの処理
		} else {
			consumed = false;
		}
		return consumed;
	}

	/**
	 * zoom in
	 */
	public final void zoomIn2() {
	
		logDebug("zoomIn");
		
		// Zooms by one Google level, which can be a level with no ZOOM_LEVELS entry such as 18;
		// getZoomStatus maps such levels back onto the table.
		getController().zoomIn();
		
		MapGlobals.drawReady = false;
		
		mainAct.cancelFollow();
		mainAct.updateZoomControls();

		mainAct.overlayManager.updateView(getMapCenter(), getLongitudeSpan(), viewWidth, scaleFactor, isSatellite());  

		CyberJpMapView.onMapMoved((Activity) mainAct);
		CyberJpMapView.setTouching(mainAct, false);
	}

	public final void postMoveCenter(final float longitude, final float latitude, final boolean anime) {
		// MoveCenterTask runs later on the Handler's thread, after the current message.
		handler.postDelayed(new MoveCenterTask(this, longitude, latitude, anime), 0);
	}

	public final void zoomOut2() {
		logDebug("zoomOut");
		getController().zoomOut();
		MapGlobals.drawReady = false;

		mainAct.cancelFollow();
		mainAct.updateZoomControls();

		mainAct.overlayManager.updateView(getMapCenter(), getLongitudeSpan(), viewWidth, scaleFactor, isSatellite());  

		CyberJpMapView.onMapMoved((Activity) mainAct);
		CyberJpMapView.setTouching(mainAct, false);
	}
	
	/**
	 * Returns a new array of longitude and latitude in degrees, plus a fixed third value of 18000.
	 */
	public final float[] getCenterCoords() {
		final float[] centerPoint = new float[3];
		final GeoPoint geo = getMapCenter();
		centerPoint[0] = (float)(geo.getLongitudeE6() / 1E6); // lon
		centerPoint[1] = (float)(geo.getLatitudeE6() / 1E6); // lat
		centerPoint[2] = 18_000;

		logDebug("getCenter:"+centerPoint[0]+","+centerPoint[1]+","+centerPoint[2]);
		return centerPoint;
	}

	@Override
	public void draw(final Canvas canvas) {
		// draw can be reached before onSizeChanged or after detaching, so nothing is drawn until
		// the size and activity are known.
		if (viewHeight == 0 || viewWidth == 0 || centerX == 0 || centerY == 0
		|| mainAct == null) {
			return;
		}

		// Cleared for the whole draw; touch input and inertia steps are ignored until the end sets
		// it again.
		MapGlobals.drawReady = false;

		canvas.save();

		drawStartTime = System.currentTimeMillis();
		// mapView回転
		final float rotation = ((MainAct.compassRotation && mainAct.compassView != null) ?
				(-mainAct.compassView.getAzimuth()) : 0) - MapGlobals.rotationDegree;
		
		// Once more than 100 ms have passed since lastRedrawTime, redrawRunnable is posted: at
		// once when immediateRedraw is set (lastRedrawTime stays unchanged), otherwise after 1500
		// ms.
		if (drawStartTime > lastRedrawTime + 100) {
			if (MapGlobals.immediateRedraw) {
				handler.post(redrawRunnable);
			} else {
				lastRedrawTime = drawStartTime;
				handler.postDelayed(redrawRunnable,
						1500);
			}
		}

		// The pinch preview scales the whole canvas around the centre, then rotation turns it; the
		// restore after the overlays undoes both before the HUD is drawn.
		if (scaleHelper.isScaling()) {
			canvas.scale(scaleHelper.getScale(), scaleHelper.getScale(), centerX, centerY);
		}
		if (rotation != 0) {
			canvas.rotate(rotation, centerX, centerY);
		}
		
		drawMapOverlays(canvas, centerX, centerY, viewWidth, viewHeight, rotation);

		canvas.restore();

		focusX = centerX;
		focusY = centerY;

		// With rotation active, focus is the centre mapped through the rotation and the overlay
		// scale offset. With no rotation and scaleFactor 1, dx and dy are 0 and focus stays at the
		// centre.
		if (MainAct.compassRotation || MainAct.pointRotation || MapGlobals.rotationDegree != 0) {
			matrix.reset();
			matrix.preRotate(rotation, centerX, centerY);
			int centerX2 = (int)(centerX / scaleFactor);
			int centerY2 = (int)(centerY / scaleFactor);
			final float dx = (float)(centerX2) / scaleFactor - centerX;
			final float dy = (float)(centerY2) / scaleFactor - centerY;
			matrix.preTranslate(dx, dy);

			pointBuf[0] = centerX * scaleFactor;
			pointBuf[1] = centerY * scaleFactor;
			matrix.mapPoints(pointBuf);
			focusX = (int)pointBuf[0];
			focusY = (int)pointBuf[1];
		}

		// The centre mark is drawn at focus whenever a mode that fixes points at the centre is
		// active.
		if (mainAct.geoMeasure != null || loaderActive || mainAct.targetPoint != null ||
			(MapGlobals.activeTool != null && MapGlobals.isToolCursorVisible()) || mainAct.pointEditor != null) {
			
			canvas.drawBitmap(MapGlobals.centerMarkBitmap,
				focusX - MapGlobals.centerMarkOffsetX,
				focusY - MapGlobals.centerMarkOffsetY, null);
		}

		
		// During a pinch the zoom text previews the level the gesture would select, and the scale
		// bar is hidden.
		if (scaleHelper.isScaling()) {
			final int currentLevel = getZoomLevel();
			final int currentLevelIndex = GeoUtil.lowerIndexOf(ZOOM_LEVELS, currentLevel);
			final int newIndex = CyberJpMapView.pinchToLevelIndex(
					mainAct, scaleHelper.getScale(), currentLevelIndex, null, 0, MAX_ZOOM_INDEX);
		
			mainAct.showZoomText(zoomLevelText(newIndex));			
		} else {
			if (DispSettingAct.showScaleBar(mainAct)) {
				if (mainAct.isScaleBarVisible()) {
					mainAct.overlayManager.drawScaleBar(canvas, false);
				}
			}
		}

		// The info bar, coordinates, zoom label, status, info panel, compass and crosshair draw on
		// the unrotated canvas.
		if (DispSettingAct.showInfoBar(mainAct)) {
			mainAct.overlayManager.drawInfoBar(canvas, centerY, false);
		}
		if (DispSettingAct.showCoordinates(mainAct)) {
			final GeoPoint geo = getMapCenter();
			final int lon = geo.getLongitudeE6();
			final int lat = geo.getLatitudeE6();

			MapCanvas.drawCoordinates(canvas, DispSettingAct.getCoordinateFormat(mainAct), viewWidth, lon, lat);
		}

		MapGlobals.drawZoomLabel(mainAct, canvas, String.valueOf(getZoomLevel()), false);

		MapCanvas.drawStatus(canvas, mainAct.statusItems, CyberJpMapView.statusStyle, false);

		if (mainAct.geoMeasure != null && mainAct.geoMeasure.infoPanel != null) {
			mainAct.geoMeasure.infoPanel.drawInfo(canvas, true, false, null);
		} else {
			if (mainAct.trackSet != null) {
				mainAct.trackSet.drawInfo(canvas, true, false, null);
			}
		}

		// コンパスビュー
		if (mainAct.compassView != null) {
			mainAct.compassView.draw(canvas, focusX, focusY);
		}

		MapCanvas.drawCrosshair(canvas, centerX, centerY);

		if (DispSettingAct.showCenterInfo(mainAct)) {
			if (!MapGlobals.navMode) {
				MapCanvas.drawCenterInfo(canvas, centerX, centerY);
			}
		}
		// Marks the frame complete so touch input and inertia scrolling resume.
		if (!MapGlobals.drawReady) {
			MapGlobals.drawReady = true;
		}
	}

	/**
	 * 現在の倍率状態を調べる
	 * @return ステップ番号,インデックス,ズーム値
	 */
	public final int[] getZoomStatus() {
		// Holds [scale step, zoom index, Google level]. A level missing from the table, such as
		// 18, falls back to lowerIndexOf with the level minus one.
		final int[] zoomStatus = new int[3]; // ステップ番号,インデックス,ズーム値

		final int currentLevel = getZoomLevel();
		int currentLevelIndex = GeoUtil.indexOf(ZOOM_LEVELS, currentLevel);

		if (currentLevelIndex < 0) {
			currentLevelIndex = GeoUtil.lowerIndexOf(ZOOM_LEVELS, currentLevel - 1);
		}

		final int scaleStepIndex = SCALE_STEPS[currentLevelIndex];

		zoomStatus[0] = scaleStepIndex;
		zoomStatus[1] = currentLevelIndex;
		zoomStatus[2] = currentLevel;
		logDebug("getZoomStatus:" + zoomStatus[0] + "," + zoomStatus[1] + "," + zoomStatus[2]);
		return zoomStatus;
	}

	protected void onAttachedToWindow() {
		logDebug("onAttachedToWindow");

		// The view's context must be a MainAct, or this cast throws.
		mainAct = (MainAct)getContext();
		mainAct.googleMapView = this;

		if (mainAct.compassView != null) {
			mainAct.compassView.setMapView(this);
		}

		mainAct.updateZoomControls();

		// Long side over short side; for 1080 by 1920 this is about 1.78 in either orientation.
		fitScale = Math.max((float)MainAct.screenWidth, (float)MainAct.screenHeight)
				/ Math.min((float)MainAct.screenWidth, (float)MainAct.screenHeight);

		setClickable(true);
		setBuiltInZoomControls(false);

		setSatellite(mainAct.mapMode == 3);
		setTraffic(Storage.isTrafficEnabled(mainAct));
		
		final MapController ctl = getController();
		// Restores the activity's zoom index and position, converting degrees to microdegrees by
		// multiplying by 1,000,000.
		ctl.setZoom(ZOOM_LEVELS[mainAct.zoomIndex]);
		ctl.setCenter(new GeoPoint((int)(mainAct.latitude * 1_000_000.0), (int)(mainAct.longitude * 1_000_000.0)));
		
		gestureDetector = new GestureDetector(mainAct, new MapGestureListener(this));

		gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this));

		displayZoomControls(false);

		setFocusable(true);
		setFocusableInTouchMode(true);

		requestFocus();

		// refreshOverlay reads viewWidth, so it runs here only when a size is already known;
		// otherwise onSizeChanged calls it.
		if (viewWidth != 0) {
			refreshOverlay();
		}

		CyberJpMapView.onMapMoved((Activity) mainAct);
		mainAct.cancelFollow();
	}

	@Override
	protected void onDetachedFromWindow() {
		logDebug("onDetachedFromWindow");
		// Once cleared, draw, onTouchEvent and onKeyUp return early.
		mainAct = null;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Any key stops a running inertia scroll.
		if (kanseScrolling) {
			logDebug("Kanse scroll canceled");
			kanseScrolling = false;
		}

		final int keyCode2 = CyberJpMapView.toKeyAction(keyCode, event.getMetaState());
		
		boolean consumed = handleKeyAction(keyCode2, null);
		// Unconsumed keys (action 1000) scroll when keyToScroll maps them, otherwise go to
		// MapView's default handling.
		if (!consumed) {
			final int[] dxdy = CyberJpMapView.keyToScroll(keyCode);
			if (dxdy != null) {
				scrollMapBy(dxdy[0], dxdy[1]);
				consumed = true;
			} else {
				consumed = super.onKeyDown(keyCode, event);
			}
		} else {
			// A consumed Back press during measurement sets backKeyPending and schedules the
			// centre action; onKeyUp consumes the matching release.
			if (keyCode == KeyEvent.KEYCODE_BACK && mainAct.geoMeasure != null) {
				MapGlobals.backKeyPending = true;
				CyberJpMapView.scheduleCenterAction(mainAct, handler, true);
			}
		}

		return consumed;
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (mainAct == null){
			return false;
		}
		// The release runs centerAction only if the press set backKeyPending, and clears the flag.
		if (keyCode == KeyEvent.KEYCODE_BACK && mainAct.geoMeasure != null) {
			if (MapGlobals.backKeyPending) {
				MapGlobals.backKeyPending = false;
				MapCanvas.centerAction(mainAct, getMapCenter());
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		logDebug("onSizeChanged");
		MapGlobals.drawReady = false;

		// Stores the size and centre before anything else, because draw and the posted
		// SizeChangedTask read them. Uses mainAct without a null check, so it relies on
		// onAttachedToWindow having run.
		viewWidth = w;
		viewHeight = h;
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;

		handler.post(new SizeChangedTask(this));

		if (mainAct.trackSet != null) {
			mainAct.trackSet.reset();
		}

		super.onSizeChanged(w, h, oldw, oldh);

		// Re-centres on the activity's stored position after the size change, then refreshOverlay
		// recomputes the scale for the new width.
		getController().animateTo(new GeoPoint((int)(mainAct.latitude * 1_000_000.0), (int)(mainAct.longitude * 1_000_000.0)));

		refreshOverlay();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
		// Touches are ignored while detached, while a draw or zoom is pending (drawReady false),
		// or when the gesture detector consumed them; the method still returns true in every case.
		if (mainAct != null && MapGlobals.drawReady && !gestureDetector.onTouchEvent(event)) {
			final int action = event.getAction();
			final int x = (int)event.getX();
			final int y = (int)event.getY();

			CyberJpMapView.setTouching(mainAct, true);

			if (action == MotionEvent.ACTION_DOWN) {

				downX = x;
				downY = y;
				
				touching = true;
				// A new press clears the move history so old deltas cannot start inertia.
				scrollHistoryX[0] = scrollHistoryX[1] = 0;
				scrollHistoryY[0] = scrollHistoryY[1] = 0;
				
				if (kanseScrolling) {
					logDebug("Kanse scroll canceled");
					kanseScrolling = false;
				}
				
				// A press on the compass only sets the flag; its action runs on release.
				if (MapGlobals.isInCompass(x, y)) {
					logDebug("ACTION_DOWN CompassView");
					compassTouched[1] = true;
					mainAct.compassView.pressed = true;
					
				} else if ( mainAct.geoMeasure == null && (mainAct.bLoader == null || !loaderActive) &&
					(mainAct.targetPoint == null) && (MapGlobals.activeTool == null) &&
					mainAct.pointEditor == null) {
					// With no point-fixing mode active, the press starts a possible tap, and a
					// long press falls due 1000 ms later.
					startX = x;
					startY = y;

					MapGlobals.longPressTime = System.currentTimeMillis() + 1_000;
				
				} else if (x > focusX - MapGlobals.fixAreaHalfWidth && x < focusX + MapGlobals.fixAreaHalfWidth) {
					// Otherwise, a press inside the fix area around focus adds the centre point to
					// the first active mode: measurement, tool, editor, target (cleared after one
					// point) or loader. The loader branch is reached only when the loader exists
					// and is active, since the earlier condition failed.
					if (y > focusY - MapGlobals.fixAreaTop && y < focusY + MapGlobals.fixAreaBottom) {
						logDebug("FIX measure point");
						if (mainAct.geoMeasure != null) {
							mainAct.geoMeasure.addPoint(getCenterCoords());
							invalidate();
						} else if (MapGlobals.activeTool != null) {
							MapGlobals.activeTool.addPoint(getCenterCoords());
						}
						else if (mainAct.pointEditor != null) {
							mainAct.pointEditor.addPoint(getCenterCoords());
							invalidate();
						}
						else if (mainAct.targetPoint != null) {
							mainAct.targetPoint.setPoint(getCenterCoords());
							mainAct.targetPoint = null;
						} else {

							mainAct.bLoader.addPoint(getCenterCoords());
							invalidate();

						}
					}
				}
			} else if (action == MotionEvent.ACTION_UP) {
				touching = false;
									
				scaleHelper.setActivePointer(null);

				// Ending a pinch hides the zoom text and applies the level its scale selects.
				if (scaleHelper.isPinching()){
					scaleHelper.endPinch();
					mainAct.showZoomText(null);
					zoomByPinch(scaleHelper.getScale());
				} else {
				
					if (MapGlobals.activeTool != null) {
						MapGlobals.activeTool.onTouchUp(this);
					}
					
					if (scaleHelper.isMultiTouch()) {
						scaleHelper.clearMultiTouch();
					} else {
					
						if (compassTouched[0]) {
							compassTouched[0] = false;
							invalidate();
						}
											
						// A compass tap steps through modes: point rotation off; compass rotation
						// off (point rotation on if a place is selected); compass disabled starts
						// CompassToggleTask; otherwise compass rotation on. Each change refreshes
						// the overlay so scaleFactor follows.
						if (compassTouched[1]) {
							compassTouched[1] = false;
							mainAct.compassView.pressed = false;
							HapticUtil.vibrate(mainAct);

							if (MainAct.pointRotation) {
								MainAct.pointRotation = false;
								MapGlobals.rotationDegree = 0;
								
								refreshOverlay();
								invalidate();

							} else if (MainAct.compassRotation) {
								mainAct.setCompassRotation(false, this);
								refreshOverlay();
								
								if (mainAct.selectedPoint >= 0) {
									MainAct.pointRotation = true;
									
									refreshOverlay();
									invalidate();
								}

							} else if (!MainAct.compassEnabled) {
								handler.post(new CompassToggleTask(this));

							} else {
								mainAct.setCompassRotation(true, this);
								refreshOverlay();
							}
						}

						// タップ判定
						if (Math.abs(x - startX) < MapGlobals.tapSlop && Math.abs(y - startY) < MapGlobals.tapSlop) {
							// Presses within tapSlop of the centre run the configured centre-tap
							// action (stored as a number string); otherwise, or if it is not
							// consumed, onTap gets the press position.
							boolean handled = false;
							if (downX > centerX - MapGlobals.tapSlop && downX < centerX + MapGlobals.tapSlop
									&& downY > centerY - MapGlobals.tapSlop && downY < centerY + MapGlobals.tapSlop) {
								handled = handleKeyAction(Integer.parseInt(Storage.getCenterTapAction(mainAct)), null);
								if (handled) {
									HapticUtil.vibrate(mainAct);
								}
							}
							if (!handled) {
								MapGlobals.onTap(mainAct, downX, downY);
							}
						}
							
						// The newest delta's sign picks the larger or smaller of the last two: [5,
						// 8] gives 8 and [-2, -9] gives -9. Inertia starts only above 3 pixels on
						// some axis.
						if (MapGlobals.inertiaScroll) {
							final int totalX;				
							if (scrollHistoryX[0] > 0) {
								totalX = Math.max(scrollHistoryX[0], scrollHistoryX[1]);
							} else {			
								totalX = Math.min(scrollHistoryX[0], scrollHistoryX[1]);
							}
							final int totalY;				
							if (scrollHistoryY[0] > 0) {
								totalY = Math.max(scrollHistoryY[0], scrollHistoryY[1]);
							} else {			
								totalY = Math.min(scrollHistoryY[0], scrollHistoryY[1]);
							}

							if (totalX < -3 || totalX > 3 || totalY < -3 || totalY > 3) { 
								final int xx = CyberJpMapView.inertiaSpeed(mainAct, totalX);
								final int yy = CyberJpMapView.inertiaSpeed(mainAct, totalY);

								logDebug("start kansei:"+xx+","+yy);
								kanseScrolling = true;
								scrollWithInertia(xx, yy);
							}
						}
					}
				}
			} else if (touching && action == MotionEvent.ACTION_MOVE) {
				// Moves are handled while scaling or with a single touch; other multi-touch moves
				// are ignored.
				if (scaleHelper.isScaling() || !scaleHelper.isMultiTouch()) {
					final int pixelX;
					final int pixelY;
					
					// Two fingers scroll by the movement of their midpoint and update the pinch
					// scale. With gesture rotation on, a turn of more than 10 degrees sets
					// rotationDegree relative to baseRotationDegree.
					if (scaleHelper.isTwoFingerMove()) {
						final Pair mid = scaleHelper.getMidPoint(event);
						pixelX = scaleHelper.getMidX() - ((Integer) mid.first).intValue();
						pixelY = scaleHelper.getMidY() - ((Integer) mid.second).intValue();

						scaleHelper.setMidPoint(mid);
						
						downX = (Integer) mid.first;
						downY = (Integer) mid.second;

						scaleHelper.updateScale(event);
						
						if (MapGlobals.gestureRotation) {
							scaleHelper.updateRotation(event);

							final int rDeg = scaleHelper.getRotation();
							
							if (Math.abs(rDeg) > 10) {
								MapGlobals.rotationDegree = rDeg + MapGlobals.baseRotationDegree;
								logDebug("rotationDegree=" + MapGlobals.rotationDegree);
								
								refreshOverlay();
							}
						}
					
					} else {
						// One finger scrolls by its movement since the last event, unless the
						// scale helper consumes the move.
						pixelX = downX - x;
						pixelY = downY - y;
						
						downX = x;
						downY = y;
						
						if (scaleHelper.handleSingleMove(event)) {
							invalidate();
							
							return true;
						}
					}
					
					// An active tool gets the move first; otherwise the map scrolls and the delta
					// is pushed into the two-slot history.
					if (MapGlobals.activeTool != null && MapGlobals.activeTool.onTouchMove(x, y)) {
						invalidate();
					} else {
						scrollMapBy(pixelX, pixelY);

						if (MapGlobals.inertiaScroll) {
							scrollHistoryX[1] = scrollHistoryX[0];
							scrollHistoryX[0] = pixelX;
				
							scrollHistoryY[1] = scrollHistoryY[0];
							scrollHistoryY[0] = pixelY;
						}
					}
				}
			} else if (scaleHelper.isPointerDown(action)) {
				logDebug("ACTION_POINTER_DOWN");
				// A pinch starts only once at least two pointers are down.
				if (scaleHelper.getPointerCount(event) >= 2 && scaleHelper.startPinch(event)) {
					logDebug("pinch start");
				}
			} else if (scaleHelper.isPointerUp(action)) {
				logDebug("ACTION_POINTER_UP");
				logDebug("pinch finish");
				
				// Lifting a finger ends the pinch, continues scrolling from the pinch midpoint and
				// applies the pinch zoom.
				scaleHelper.endPinch();

				downX = scaleHelper.getMidX();
				downY = scaleHelper.getMidY();

				mainAct.showZoomText(null);
				zoomByPinch(scaleHelper.getScale());

				if (MapGlobals.isRotationActive()) {
					refreshOverlay();
					invalidate();
				}
			}
		}
		
		return true;
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event) {

		// スクロールを止める
		if (kanseScrolling) {
			logDebug("Kanse scroll canceled");
			kanseScrolling = false;
		}

		final int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {

			logDebug("Trackball pushed");

			// Without measurement or loader, a trackball press acts like the centre key; otherwise
			// it fixes the centre as a measure or loader point.
			if (mainAct.geoMeasure == null && mainAct.bLoader == null) {
				handleKeyAction(CyberJpMapView.toKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, 0), null);
			} else {
				
				logDebug("FIX measure point");
				if (mainAct.geoMeasure != null) {
					mainAct.geoMeasure.addPoint(getCenterCoords());
					invalidate();
				} else {
					mainAct.bLoader.addPoint(getCenterCoords());
					invalidate();
				}
			}

		} else if (action == MotionEvent.ACTION_MOVE) {
			// Trackball motion becomes a scroll through the same rotation and scale handling as
			// touch moves.
			final int[] dxdy = CyberJpMapView.trackballToScroll(event);
			scrollMapBy(dxdy[0], dxdy[1]);
		}
		return true;
	}
}
