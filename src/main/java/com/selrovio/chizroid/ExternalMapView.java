/*
 * Displays a tiled external map image. It keeps the view center in millionths of a degree and a
 * zoom scale in tenths, where 10 draws map pixels at their own size times the screen density.
 * Touch, trackball, key and animation input all end in requestDraw with a pixel delta, which
 * onDraw consumes. onDraw lays out the optional child strip, the pinch preview and the compass
 * rotation, then drawMap moves the center by the delta and paints neighbouring maps, the current
 * map and the overlays within a time budget. Map tiles come from tileCache and child-strip tiles
 * from overlayLayer; both are built in handleSizeChanged and stopped when the view detaches. Most
 * drawing state is shared with the MainAct activity and with static fields of MapOverlay,
 * ui.MapState and MapConfig. The static renderMap paints a comparable image without a view, for a
 * RenderInfo consumer.
 */
package com.selrovio.chizroid;

import app.ui.GeoUtil;
import app.ui.MapOverlay;
import app.ui.Overlay;
import app.ui.MapViewCallback;
import app.ui.SettingsStore;
import app.ui.GeoPoint;
import app.ui.AsyncLoadTask;
import app.ui.BookmarkEntry;
import app.ui.BookmarkStorage;
import app.ui.Waypoint;
import app.ui.AltitudeHelper;
import app.ui.Pair;
import app.ui.MapLayerParams;
import app.ui.Action;
import app.ui.AppUtil;
import app.ui.CommonGraphics;
import app.ui.ExternalMapUtil;
import app.ui.GestureHandler;
import app.ui.ImageLoader;
import app.ui.MapDoubleTapListener;
import app.ui.MapGestureListener;
import app.ui.MapRenderTask;
import app.ui.MapTask;
import app.ui.TileImageLoader;
import app.ui.TileInfo;
import app.ui.TrackStore;
import app.ui.TrackTaskRunnable;
import app.ui.BatchLoadArea;
import app.ui.BatchLoader;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.selrovio.chizroid.smart.ImageProvider;
import smartwatch.RenderInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The activity drives this map surface through MapViewCallback and Overlay. Many instance methods
 * first check activity, which is null before attach and after detach, and do nothing then.
 */
public class ExternalMapView extends View implements MapViewCallback, Overlay {
   public static int minZoom;
   public static int maxZoom;
   /**
    * Scales in tenths, ordered from most zoomed in to most zoomed out, so a lower index means a
    * larger map: index 3 holds 10, the 1:1 scale, and index 0 holds 40, four times larger.
    * ZOOM_SCALES_LARGE adds 3 and is chosen when densityScale isn't 1.
    */
   public static final int[] ZOOM_SCALES = new int[]{40, 30, 20, 10, 7, 5};
   private static final int[] ZOOM_SCALES_LARGE = new int[]{40, 30, 20, 10, 7, 5, 3};
   /**
    * Static, so every instance shares the list, and each constructor call replaces it along with
    * minZoom, maxZoom and maxZoomIndex.
    */
   public static int[] zoomLevels;
   public static int maxZoomIndex;
   /**
    * Reset to 0 by zoom and size changes, and set to the draw start time whenever onDraw applies a
    * scroll delta.
    */
   public static long lastRedrawTime;
   public String mapId;
   private String mapPath;
   /**
    * Level computed by ExternalMapUtil.calcZoomLevel for the current map. setTileInfo compares it
    * with zoomThreshold to pick tileType, and a drag in the child strip is scaled by 2 to the
    * power of mapLevel minus tileType.
    */
   public int mapLevel;
   public int zoomThreshold;
   /**
    * Tile zoom for the child strip's 256-pixel tiles; it is also passed to
    * overlayLayer.setZoomParams.
    */
   public int tileType;
   /**
    * Current map bounds in millionths of a degree, copied from TileInfo by setTileInfo. minLat
    * takes the top edge and maxLat the bottom, so minLat holds the larger value.
    */
   private int minLat;
   private int maxLat;
   private int minLon;
   private int maxLon;
   /**
    * Full map image size and tile size in map pixels. drawMap uses them to find which tile columns
    * and rows the view covers.
    */
   private int mapWidthPx;
   private int mapHeightPx;
   private int tileWidth;
   private int tileHeight;
   /**
    * Map pixels per degree. Dividing a pixel offset by it and multiplying by 1,000,000 gives
    * millionths of a degree: at 36,000 px per degree, a 36-pixel scroll moves the center 1,000
    * units, or 0.001 degree.
    */
   public float lonScale;
   private float latScale;
   /**
    * Center in millionths of a degree, held as doubles so the fractions from many small scroll
    * steps keep adding up. setCenterRaw keeps the truncated int copies below in step.
    */
   double centerLon;
   double centerLat;
   public int centerLonE6;
   public int centerLatE6;
   /**
    * Half the view size. Both stay 0 until handleSizeChanged runs, and onDraw draws nothing while
    * either is 0.
    */
   private int centerX;
   private int centerY;
   public int viewWidth;
   public int viewHeight;
   /**
    * Guards handleStart and handleStop so that repeated attach, dismiss or refresh calls act only
    * once.
    */
   private boolean attached;
   /**
    * True while a tile-source loader is set and its preview area isn't too large. While it is
    * true, onTouchEvent treats presses near the cross as point picks and onDraw shows the measure
    * bitmap.
    */
   private boolean hasLoader;
   private boolean touchDown;
   public int lastTouchX;
   public int lastTouchY;
   private int downX;
   private int downY;
   /**
    * Time of the last delayed invalidateCallback post. onDraw posts again only when more than 100
    * ms have passed since then.
    */
   private long lastPostTime;
   private long drawStartTime;
   private boolean pendingDrawFlag;
   /**
    * Set by requestDraw when it is given a canvas. onDraw hands the flag to drawMap as tmpZoom,
    * skips the compass button and the compass, and passes it to the scale bar and track drawing.
    */
   private boolean pendingDirectDraw;
   /**
    * Scroll delta in screen pixels waiting for the next onDraw, which reads and clears it. A later
    * requestDraw made before that draw replaces the value rather than adding to it.
    */
   private int pendingDx;
   private int pendingDy;
   public MainAct activity;
   private TextView nameLabel;
   public TileImageLoader overlayLayer;
   public ImageLoader tileCache;
   public long pendingTime;
   /**
    * Last two drag deltas per axis, index 0 newest. On release, onTouchEvent picks the stronger
    * value of each pair as the kansei scroll speed.
    */
   private int[] recentDx = new int[]{0, 0};
   private int[] recentDy = new int[]{0, 0};
   public int zoomScale = 10;
   /**
    * Index 0 marks the child-switch button held since ACTION_DOWN and index 1 the compass. Both
    * are cleared and acted on at ACTION_UP, and ui.MapState.drawCompassButton reads the array.
    */
   private boolean[] buttonPressed = new boolean[3];
   long lastFlingTime = 0L;
   /**
    * True while continueScroll keeps reposting itself. Any new touch, trackball or key event
    * clears it, which ends the chain at its next step.
    */
   private boolean kanseiScrolling;
   /**
    * Handed to every tile request of both loaders and set as overlayLayer's idleTask.
    */
   private Runnable tileLoadedCallback = new MapTask(this, 1);
   private Runnable invalidateCallback = new MapTask(this, 3);
   /**
    * Scratch arrays reused by the child-strip drawing, so a frame allocates no new arrays for
    * them.
    */
   private final int[] tmpPixel = new int[2];
   private final double[] tmpLatLon = new double[2];
   /**
    * getSelectedIds refills zoomStatus only when zoomScale differs from cachedZoomScale. The cache
    * starts at -1, so the first call always computes, and callers receive the same array instance
    * each time.
    */
   private final int[] zoomStatus = new int[2];
   private int cachedZoomScale = -1;
   public Handler handler;
   public GestureHandler pinchHelper;
   /**
    * Read once from settings. When false, drawMap skips the lookup of neighbouring maps and draws
    * only the current map.
    */
   private boolean showEntries;
   private GestureDetector gestureDetector;

   /**
    * Builds the handler, picks the zoom list by screen density and wires the gesture detectors.
    * The activity is not set here but later, in handleStart.
    */
   public ExternalMapView(Context context, AttributeSet attrs) {
      super(context, attrs);
      logDebug("new ExternalMapView");
      this.handler = AppUtil.verifyAppSignature(this.getContext(), new Handler());
      if (MainAct.densityScale == 1.0F) {
         zoomLevels = ZOOM_SCALES;
      } else {
         zoomLevels = ZOOM_SCALES_LARGE;
      }

      // maxZoom is the first and largest scale and minZoom the last, so at density 1 the range is
      // 5 to 40.
      maxZoom = zoomLevels[0];
      minZoom = zoomLevels[zoomLevels.length - 1];
      maxZoomIndex = GeoUtil.indexOfInt(zoomLevels, 10);
      this.pinchHelper = TrackStore.createGestureHandler(context);
      this.showEntries = SettingsStore.isExmapIb(context);
      this.gestureDetector = new GestureDetector(context, new MapGestureListener(this, 1));
      this.gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this, 1));
   }

   @Override
   public final int getOrder() {
      return this.getWidth();
   }

   @Override
   public final int getLayer() {
      return this.getHeight();
   }

   /**
    * Moves step entries through zoomLevels from the index of the current scale. An index past
    * either end throws IndexOutOfBoundsException, which is rethrown only in debug mode and
    * otherwise ignored.
    */
   private void setZoomStep(int step) {
      int index = GeoUtil.findRotatedIndex(zoomLevels, this.zoomScale);

      try {
         this.setZoomIndex(zoomLevels[index + step], false);
      } catch (IndexOutOfBoundsException e) {
         if (MainAct.debugMode) {
            throw e;
         }
      }

   }

   /**
    * Step -1 goes to a larger scale because the list runs from large to small: from 10 it moves to
    * 20, and at 40 nothing happens.
    */
   public final void zoomIn() {
      logDebug("zoomIn");
      if (this.zoomScale < maxZoom) {
         this.setZoomStep(-1);
      }

   }

   public final void zoomOut() {
      logDebug("zoomOut");
      if (this.zoomScale > minZoom) {
         this.setZoomStep(1);
      }

   }

   /**
    * Multiplies the current scale by the pinch factor, truncates it and clamps it to
    * minZoom..maxZoom. From 10 with a pinch of 1.37 the new scale is 13, so the result need not be
    * one of zoomLevels. Only a change redraws.
    */
   private void applyZoomByPinch(float pinchScale) {
      logDebug("Zoom change by pinch:" + pinchScale);
      int newScale = (int)((float)this.zoomScale * pinchScale);
      if (newScale > maxZoom) {
         newScale = maxZoom;
      } else if (newScale < minZoom) {
         newScale = minZoom;
      }

      if (newScale != this.zoomScale) {
         this.setZoomIndex(newScale, false);
         this.activity.updateZoomControls();
      }

   }

   /**
    * One step of kansei scrolling. While skipTapOnce is false it only clears the flag; otherwise
    * it shrinks each delta by 2 pixels toward zero, scrolls by the result and reposts after 20 ms.
    * Starting at dx 7, the steps scroll by 5, 3, 1 and then 0, where the chain stops.
    */
   public final void continueScroll(int dx, int dy) {
      if (!MapOverlay.skipTapOnce) {
         this.kanseiScrolling = false;
      } else if (this.kanseiScrolling && this.activity != null && this.handler != null) {
         // inertia: each step slows down by 2 pixels
         int nextDx;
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

         this.requestDraw(nextDx, nextDy, null);
         // Passes the new center and the height of the main map area, which excludes the child
         // strip while the strip is on.
         ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
         if (nextDx == 0 && nextDy == 0) {
            this.kanseiScrolling = false;
         } else {
            this.handler.postDelayed(new Action(this, nextDx, nextDy, 2), 20L);
         }
      }
   }

   /**
    * Sets the center to this step's start and reposts every 20 ms. Once one step remains or the
    * center is within 3 E6 of the target on both axes, it snaps exactly to the target, clears
    * ui.MapState.showLabels and draws once more.
    */
   public final void animateCenter(int startLon, int startLat, int deltaLon, int deltaLat, int steps, double targetLon, double targetLat, float[] curve) {
      if (this.activity != null) {
         this.setCenterRaw((double)startLon, (double)startLat);
         if (steps > 1 && (Math.abs((double)this.centerLonE6 - targetLon) > 3.0D || Math.abs((double)this.centerLatE6 - targetLat) > 3.0D)) {
            this.requestDraw(0, 0, null);
            this.handler.postDelayed(new MapRenderTask(this, startLon, deltaLon, curve, steps, startLat, deltaLat, targetLon, targetLat, 1), 20L);
         } else {
            this.setCenterRaw(targetLon, targetLat);
            ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
            ui.MapState.showLabels = false;
            this.requestDraw(0, 0, null);
         }

      }
   }

   /**
    * Without a canvas it only invalidates, and onDraw runs later. With a canvas, View.draw runs
    * onDraw on that canvas at once; drawOn uses this path.
    */
   private synchronized void requestDraw(int dx, int dy, Canvas canvas) {
      this.pendingDx = dx;
      this.pendingDy = dy;
      this.pendingDrawFlag = false;
      this.pendingDirectDraw = canvas != null;
      if (canvas != null) {
         this.draw(canvas);
      } else {
         this.invalidate();
      }

   }

   /**
    * The only writer of the center. The int copies truncate toward zero.
    */
   private void setCenterRaw(double lon, double lat) {
      this.centerLon = lon;
      this.centerLat = lat;
      this.centerLonE6 = (int)lon;
      this.centerLatE6 = (int)lat;
   }

   /**
    * Draws one frame of map content. The center first moves by the offset in screen pixels; then
    * the visible rectangle in millionths of a degree is worked out, and neighbouring maps, the
    * current map and the overlays are painted. Coordinates inside are map pixels, because the
    * canvas is scaled by ratioX, and tmpZoom marks a direct draw onto a given canvas. Every save
    * made here is restored on each exit path.
    */
   private void drawMap(Canvas curCanvas, float offsetX, float offsetY, int drawWidth, int drawHeight, boolean tmpZoom, float rotation) {
      float ratioX = MainAct.densityScale * (float)this.zoomScale / 10.0F;
      int halfWidth = drawWidth / 2;
      int halfHeight = drawHeight / 2;
      if (rotation != 0.0F) {
         // a rotated map needs a square area that covers the whole view
         int square = Math.max(drawWidth, drawHeight);
         int marginX = (square - drawWidth) / 2;
         int marginY = (square - drawHeight) / 2;
         halfHeight = square / 2;
         curCanvas.save();
         // Shifts the square's origin so its middle lines up with the view's middle. For a 1080 by
         // 1920 view the square is 1920, and the origin moves 420 pixels left.
         curCanvas.translate((float)(-marginX), (float)(-marginY));
         drawHeight = square;
         drawWidth = square;
         halfWidth = halfHeight;
      }

      boolean scaled;
      // At density 1 and scale 10, map pixels are drawn as they are. Otherwise sizes, offsets and
      // half sizes are divided by ratioX so they are in map pixels: at density 2 and scale 20,
      // ratioX is 4 and a 1080-pixel width becomes 270.
      if (MainAct.densityScale == 1.0F && this.zoomScale == 10) {
         scaled = false;
      } else {
         curCanvas.save();
         curCanvas.scale(ratioX, ratioX);
         drawWidth = (int)((float)drawWidth / ratioX);
         drawHeight = (int)((float)drawHeight / ratioX);
         offsetX /= ratioX;
         offsetY /= ratioX;
         halfHeight = (int)((float)halfHeight / ratioX);
         halfWidth = (int)((float)halfWidth / ratioX);
         scaled = true;
      }

      // Frame limits for the label, dot and nearest-point tests. A rotated frame also accepts
      // points down to minus half of sizeAll.
      int sizeAll = Math.max(drawWidth, drawHeight);
      int margin = rotation == 0.0F ? 0 : -sizeAll / 2;
      // Moves the center by the offset: x adds to longitude, and y subtracts from latitude because
      // screen y grows downward. With lonScale 40,000 and an offset of 20 map pixels, the center
      // gains 500 units.
      this.setCenterRaw(this.centerLon + (double)offsetX * 1.0E6D / (double)this.lonScale, this.centerLat - (double)offsetY * 1.0E6D / (double)this.latScale);
      // Wraps across the antimeridian: a center at -180,000,000 or below gains 360,000,000, and
      // one at 180,000,000 or above loses it.
      if (this.centerLonE6 <= -180000000) {
         logDebug("*cx-WE");
         this.setCenterRaw(this.centerLon + 3.6E8D, this.centerLat);
      } else if (this.centerLonE6 >= 180000000) {
         logDebug("*cx-EW");
         this.setCenterRaw(this.centerLon - 3.6E8D, this.centerLat);
      }

      // Corners of the visible area in millionths of a degree, derived from the half sizes in map
      // pixels. The spans taken from these corners drive every overlay projection below.
      double leftLon = this.centerLon - 1.0E6D * (double)halfWidth / (double)this.lonScale;
      double topLat = this.centerLat + 1.0E6D * (double)halfHeight / (double)this.latScale;
      double rightLon = this.centerLon + 1.0E6D * (double)halfWidth / (double)this.lonScale;
      double bottomLat = this.centerLat - 1.0E6D * (double)halfHeight / (double)this.latScale;
      int leftE6 = (int)leftLon;
      int topE6 = (int)topLat;
      String mapName = "";
      String centerMapId = null;
      // Time budget for this frame: 2 seconds while MapOverlay.showMeasure is set, otherwise a
      // settings value in milliseconds. Tile drawing always runs; once the time has passed,
      // overlays are cut short or skipped.
      long deadLine = System.currentTimeMillis() + (long)(MapOverlay.showMeasure ? 2000 : SettingsStore.getDtlas(this.activity));
      // Neighbouring maps that overlap the visible rectangle, looked up only when showEntries is
      // on. An empty list leaves only the current map.
      List overlappingMaps = this.showEntries ? ExternalMapUtil.getMapsInRect(this.activity, leftE6, topE6, (int)rightLon, (int)bottomLat) : Collections.emptyList();
      String pathFilter = null;
      // When a folder name from settings appears in the current map path at an index above 0, only
      // maps whose path ends with that tail stay candidates.
      String folder = SettingsStore.getExmapNd(this.activity);
      if (!TextUtils.isEmpty(folder)) {
         int folderIndex = this.mapPath.lastIndexOf(folder);
         if (folderIndex > 0) {
            pathFilter = this.mapPath.substring(folderIndex);
         }
      }

      List candidates = new ArrayList<>(overlappingMaps);
      Iterator iterator = candidates.iterator();
      while (iterator.hasNext()) {
         TileInfo info = (TileInfo)iterator.next();
         if (pathFilter != null && !info.path.endsWith(pathFilter)) {
            iterator.remove();
            continue;
         }

         // Drops a map whose scale is too far from the current one. Removal needs both its
         // equivalent zoom outside minZoom..maxZoom and an axis ratio outside 0.25..4. At scale
         // 10, a map with five times fewer pixels per degree gives ratio 5 and zoom 50, so it is
         // removed.
         float scaleX = this.lonScale / info.scaleX;
         float scaleY = this.latScale / info.scaleY;
         int scaledZoom = (int)((float)this.zoomScale * scaleX);
         if ((scaledZoom < minZoom || scaledZoom > maxZoom) && (scaleX > 4.0F || scaleY > 4.0F || scaleX < 0.25F || scaleY < 0.25F)) {
            iterator.remove();
         }
      }

      Runnable switchTask;
      // When exactly one candidate is left and it isn't the current map, no neighbour is painted;
      // instead a TrackTaskRunnable carrying that map runs after the current map's tiles.
      // Otherwise every other candidate is painted first, under the current map.
      if (candidates.size() == 1 && !((TileInfo)candidates.get(0)).name.equals(this.mapId)) {
         TileInfo info = (TileInfo)candidates.get(0);
         switchTask = new TrackTaskRunnable(this, 8, info);
      } else {
         centerMapId = null;
         // Each neighbour is stretched to this map's pixels per degree: its tile size and image
         // size are multiplied by the axis ratios, and the same ratios go to tileCache with the
         // tile request.
         for (TileInfo info : (List<TileInfo>)candidates) {
            if (!info.name.equals(this.mapId)) {
               float scaleX = this.lonScale / info.scaleX;
               float scaleY = this.latScale / info.scaleY;
               int tileW = (int)((float)info.sizeX * scaleX);
               int tileH = (int)((float)info.sizeY * scaleY);
               int mapW = (int)((float)info.originX * scaleX);
               int mapH = (int)((float)info.originY * scaleY);
               new Matrix().postScale(scaleX, scaleY);
               float mapX = (float)((double)mapW * (this.centerLon - (double)info.left) / (double)(info.right - info.left));
               float mapY = (float)((double)mapH * (this.centerLat - (double)info.top) / (double)(info.bottom - info.top));
               float left = mapX - (float)halfWidth;
               float right = mapX + (float)halfWidth;
               float top = mapY - (float)halfHeight;
               float bottom = mapY + (float)halfHeight;
               // Bounds test with top above bottom. A neighbour that contains the center becomes
               // the named map, unless the current map also contains it; that test comes later and
               // wins.
               if (info.left <= this.centerLonE6 && info.right >= this.centerLonE6 && info.top >= this.centerLatE6 && info.bottom <= this.centerLatE6) {
                  mapName = info.path;
                  centerMapId = info.name;
               }

               // Finds the first tile column and row and the screen position of that tile's
               // corner. For left 650 and 300-pixel tiles, column 2 starts at -50. For left -350,
               // the cast gives column -1 at 50, which is skipped, so column 0 lands at 350, the
               // map's edge.
               float startX = -(left % (float)tileW);
               int row = (int)(top / (float)tileH);
               float drawY = -(top % (float)tileH);
               while ((float)row <= bottom / (float)tileH) {
                  if (row >= 0 && row <= mapH / tileH) {
                     int col = (int)(left / (float)tileW);
                     float drawX = startX;
                     while ((float)col <= right / (float)tileW) {
                        if (col >= 0 && col <= mapW / tileW) {
                           Bitmap bitmap = this.tileCache.getTile(col, row, scaleX, scaleY, info.name);
                           if (bitmap != null) {
                              curCanvas.drawBitmap(bitmap, drawX, drawY, (Paint)null);
                           } else {
                              // A missing tile is requested with tileLoadedCallback, and its spot
                              // keeps the black fill from onDraw until a later frame.
                              this.tileCache.requestTile(col, row, scaleX, scaleY, info.name, this.tileLoadedCallback);
                           }
                        }

                        col++;
                        drawX = (float)tileW + drawX;
                     }
                  }

                  row++;
                  drawY = (float)tileH + drawY;
               }
            }
         }

         switchTask = null;
      }

      // minLat holds the map's top (northern) edge and maxLat its bottom, as setTileInfo sets
      // them, so the denominator is negative and mapY grows downward like screen y.
      float mapX = (float)((double)this.mapWidthPx * (this.centerLon - (double)this.minLon) / (double)(this.maxLon - this.minLon));
      float mapY = (float)((double)this.mapHeightPx * (this.centerLat - (double)this.minLat) / (double)(this.maxLat - this.minLat));
      float left = mapX - (float)halfWidth;
      float right = mapX + (float)halfWidth;
      float top = mapY - (float)halfHeight;
      float bottom = mapY + (float)halfHeight;
      // The current map claims the name and id last, so it takes precedence over any neighbour
      // that also holds the center.
      if (this.minLon <= this.centerLonE6 && this.maxLon >= this.centerLonE6 && this.minLat >= this.centerLatE6 && this.maxLat <= this.centerLatE6) {
         mapName = this.mapPath;
         centerMapId = this.mapId;
      }

      // Points the activity's externalUrl at the map under the center. When no map contains the
      // center, the previous value stays.
      if (!TextUtils.isEmpty(centerMapId)) {
         this.activity.externalUrl = centerMapId;
      }

      // With no map under the center, the label is hidden (GONE) and the activity is marked out of
      // map. Otherwise the label shows the path cut to 10 characters, or 100 in measure mode, when
      // the setting allows it.
      if (TextUtils.isEmpty(mapName)) {
         this.nameLabel.setVisibility(8);
         this.activity.setOutOfMap(true);
      } else if (!SettingsStore.isExmapSn(this.activity)) {
         this.nameLabel.setVisibility(8);
         this.activity.setOutOfMap(false);
      } else {
         this.nameLabel.setText(mapName.substring(0, Math.min(MapOverlay.showMeasure ? 100 : 10, mapName.length())));
         this.nameLabel.setVisibility(0);
         this.activity.setOutOfMap(false);
      }

      // Same tile walk as for the neighbours, but at scale 1, so tiles are drawn as stored and
      // requested under mapId.
      float startX = -(left % (float)this.tileWidth);
      float drawY = -(top % (float)this.tileHeight);
      int row = (int)(top / (float)this.tileHeight);
      while ((float)row <= bottom / (float)this.tileHeight) {
         if (row >= 0 && row <= this.mapHeightPx / this.tileHeight) {
            int col = (int)(left / (float)this.tileWidth);
            float drawX = startX;
            while ((float)col <= right / (float)this.tileWidth) {
               if (col >= 0 && col <= this.mapWidthPx / this.tileWidth) {
                  Bitmap bitmap = this.tileCache.getTile(col, row, 1.0F, 1.0F, this.mapId);
                  if (bitmap != null) {
                     curCanvas.drawBitmap(bitmap, drawX, drawY, (Paint)null);
                  } else {
                     this.tileCache.requestTile(col, row, 1.0F, 1.0F, this.mapId, this.tileLoadedCallback);
                  }
               }

               col++;
               drawX = (float)this.tileWidth + drawX;
            }
         }

         row++;
         drawY = (float)this.tileHeight + drawY;
      }

      // Runs the single-candidate task only after this frame's tiles are on the canvas.
      if (switchTask != null) {
         switchTask.run();
      }

      double spanLon = rightLon - leftLon;
      double spanLat = topLat - bottomLat;
      int spanLonE6 = (int)spanLon;
      int spanLatE6 = (int)spanLat;
      // Over budget after the tiles: both saves are popped and all overlays are skipped. With
      // bookmarks present, refreshOverlay is still called.
      if (System.currentTimeMillis() > deadLine) {
         if (scaled) {
            CyberJpMapView.restoreCanvas(curCanvas);
         }

         if (rotation != 0.0F) {
            CyberJpMapView.restoreCanvas(curCanvas);
         }

         if (this.activity.bookmarkList != null && !this.activity.bookmarkList.isEmpty()) {
            this.activity.refreshOverlay();
         }
         return;
      }

      // The scale save is popped before the overlays. CommonGraphics receives ratioX instead,
      // while drawWidth, drawHeight and the half sizes stay in map pixels.
      if (scaled) {
         CyberJpMapView.restoreCanvas(curCanvas);
      }

      // A zero span would make the projections below divide by zero, and an open drawer also skips
      // the overlays. The rotation save is popped here because the finally block further down is
      // not reached from this point.
      if (spanLon == 0.0D || spanLat == 0.0D || this.activity.drawerLayout.isDrawerOpen(this.activity.drawerContent)) {
         logDebug("NDopen SKIP");
         if (rotation != 0.0F) {
            CyberJpMapView.restoreCanvas(curCanvas);
         }
         return;
      }

      // Painter used for every overlay below; it receives the zoom ratio and the rotation.
      CommonGraphics painter = CommonGraphics.create(this.activity, curCanvas, 7, ratioX, rotation);
      // Captures the canvas transform after the scale save is popped, so it holds rotation,
      // translation and pinch scale but not ratioX. The POI code multiplies by ratioX before
      // mapping points through it, and navigation drags use it too.
      MapOverlay.mapMatrix.set(curCanvas.getMatrix());
      boolean cursorDrawn = false;
      try {
         MapConfig.drawBackgroundLayers(this.activity, painter, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
         // hasLoader follows the loader's presence, then drops to false for a state-2 loader whose
         // preview area is too large, which also skips that loader's lines.
         this.hasLoader = this.activity.tileSourceSettings != null;
         if (this.activity.tileSourceSettings != null) {
            if (this.activity.tileSourceSettings.state == 2) {
               BatchLoader loader = this.activity.tileSourceSettings;
               loader.updatePreview(this.centerLonE6, this.centerLatE6);
               if (loader.areaTooLarge) {
                  this.hasLoader = false;
               } else {
                  BatchLoadArea.drawLines(this.activity.tileSourceSettings, painter, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
               }
            }

            if (this.activity.tileSourceSettings.mapOverlayShown) {
               BatchLoadArea.drawVisibleAreas(this.activity, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
            }
         }

         if (this.activity.overlayItems != null) {
            BatchLoadArea.drawAreas(false, this.activity.overlayItems, this.activity.markerVisible, painter, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
         }

         ui.MapState.drawGeoJson(painter, this.activity.mapScale, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0, deadLine);
         if (this.activity.highlightRect != null) {
            Rect rect = this.activity.highlightRect;
            // Projects the rectangle with the formula every overlay uses: x = drawWidth * (lon -
            // leftLon) / spanLon and y = drawHeight * (topLat - lat) / spanLat. With width 360,
            // left 50,000,000, span 10,000 and lon 50,005,000, x is 180.
            painter.drawRect((int)((double)((long)drawWidth) * ((double)rect.left - leftLon) / spanLon), (int)((topLat - (double)rect.top) * (double)((long)drawHeight) / spanLat),
                  (int)((double)((long)drawWidth) * ((double)rect.right - leftLon) / spanLon),
                  (int)((double)((long)drawHeight) * (topLat - (double)rect.bottom) / spanLat), this.activity.highlightPaint, false);
         }

         if (this.activity.printUtil != null) {
            this.activity.printUtil.drawPrintArea(this.activity, painter, this.centerLonE6, this.centerLatE6, leftE6, topE6, spanLonE6, spanLatE6, drawWidth, drawHeight, 0, 0);
         }

         painter.drawGuides((Context)this.activity, false, halfWidth, halfHeight);
         boolean measureHighlight = false;
         int measureRoute = -1;
         int measureSegment = -1;
         int[] measurePoints = null;
         if (this.activity.geoMeasure != null) {
            // Highlights the measured segment only in measure mode, when the nearest-point index
            // is valid, the measure's active index matches layerStack's data set, and the cursor
            // distance stored in layerStack.marker on the last frame is under
            // MapConfig.navHighlightDistance.
            if (MapOverlay.showMeasure && this.activity.geoMeasure.lastNearestOrder >= 0 && this.activity.layerStack != null && this.activity.geoMeasure.lastActiveIndex == this.activity.layerStack.dataSetIndex && this.activity.layerStack.marker < MapConfig.navHighlightDistance) {
               measureHighlight = true;
               measureRoute = this.activity.layerStack.dataSetIndex;
               measureSegment = this.activity.layerStack.selectedIndex;
               measurePoints = new int[]{this.activity.geoMeasure.lastNearestOrder};
            }

            this.activity.geoMeasure.drawRoute(painter, measureHighlight, halfWidth, halfHeight, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
            this.activity.geoMeasure.updateNearest((float)this.centerLatE6 / 1.0E6F, (float)this.centerLonE6 / 1.0E6F);
         }

         if (this.activity.auxController != null) {
            // Draws a line from the aux controller's bookmark to the view center, converting the
            // bookmark's degrees to millionths first.
            int targetLon = (int)(this.activity.auxController.bookmark.lon * 1.0E6D);
            int targetY = (int)((topLat - this.activity.auxController.bookmark.lat * 1.0E6D) * (double)((long)drawHeight) / spanLat);
            painter.drawLine((int)((double)((long)drawWidth) * ((double)targetLon - leftLon) / spanLon), targetY, halfWidth, halfHeight, MapConfig.targetPaint);
         }

         if (DispSettingAct.isScaleCircleEnabled(this.activity)) {
            this.activity.mapScale.drawLabels(curCanvas, 0, 0, leftE6, topE6, spanLonE6, spanLatE6, drawWidth, drawHeight);
         }

         // Without an active track point and once time is up, track drawing is dropped and the
         // selected point is cleared. The finally block still draws the pin or center mark and
         // pops the rotation save.
         if (this.activity.activeTrackPoint == null && System.currentTimeMillis() > deadLine) {
            if (this.activity.layerStack != null) {
               this.activity.showTrackPointDesc(-1);
               this.activity.layerStack.setSelectedIndex(-1);
            }
            return;
         }

         // Shortest segment drawn, in map pixels, equal to 8 × MainAct.density screen pixels. With
         // density 2 and ratioX 4 it is 4 map pixels, which appear as 16 screen pixels.
         int minSegment = (int)(8.0F * MainAct.density / ratioX);
         if (this.activity.layerStack != null) {
            int skipStep = 0;
            // Holds MainAct.lock while reading the track arrays and the shared caches checkedIds
            // and itemArray, which this pass also writes.
            synchronized (MainAct.lock) {
               SparseBooleanArray skipPoints = this.activity.checkedIds;
               SparseArray pointAngles = this.activity.itemArray;
               boolean drawLines = this.activity.layerStack.isLineVisible();
               boolean drawDots = this.activity.layerStack.isPointsVisible();
               boolean showMarks = this.activity.layerStack.distanceMarksVisible || this.activity.layerStack.timeMarksVisible;
               boolean showLabels = this.activity.layerStack.labelsVisible;
               int nearestX = 0;
               int nearestY = 0;
               int nearestDist = -1;
               int nearestIndex = 0;
               // targetRoute and targetIndex come from the active track point, or are -1 without
               // one. truncate is set when that point exists but isn't running, which cuts its
               // route at the index.
               boolean passedHighlight = DispSettingAct.getPassedMode(this.activity) != 2;
               int targetRoute = this.activity.activeTrackPoint == null ? -1 : this.activity.activeTrackPoint.trackIndex;
               int targetIndex = this.activity.activeTrackPoint == null ? -1 : this.activity.activeTrackPoint.currentIndex;
               boolean truncate = this.activity.activeTrackPoint != null && !this.activity.activeTrackPoint.running;
               int lastX = 0;
               int lastY = 0;
               // The main route, numbered 0 in every painter call and in the cache keys.
               if (this.activity.baseLons != null) {
                  boolean passedShown = MapOverlay.showMeasure && this.activity.layerStack.rangeStarts[0] >= 0 && this.activity.bkPointList != null;
                  int arrowX = 0;
                  int arrowY = 0;
                  boolean endMark = this.activity.forwardGeocoder != null && DispSettingAct.isEndMarkShown(this.activity);
                  int[] lons = this.activity.baseLons;
                  int[] lats = this.activity.baseLats;
                  boolean skipping = false;
                  for (int idx = 0; idx < lons.length; idx++) {
                     // when time is running out, draw only every hundredth part
                     if (!skipping && this.activity.activeTrackPoint == null && idx % 100 == 0 && System.currentTimeMillis() > deadLine) {
                        skipStep = lons.length / 100;
                        skipping = true;
                     }

                     // Once skipping starts, each pass adds skipStep on top of the loop's own
                     // increment and clamps to the last point. With 10,000 points, skipStep is 100
                     // and every 101st point is used; with fewer than 100 points, skipStep is 0
                     // and nothing is skipped.
                     if (skipping && idx > 0) {
                        idx += skipStep;
                        if (idx > lons.length - 1) {
                           idx = lons.length - 1;
                        }
                     }

                     boolean isLast = idx == lons.length - 1;
                     // When the route is cut at targetIndex, the point before it gets the end mark
                     // if showArrow is set, and drawing stops at the index.
                     if (truncate && targetRoute == 0) {
                        if (idx == targetIndex - 1 && this.activity.activeTrackPoint.showArrow) {
                           endMark = true;
                           isLast = true;
                        }

                        if (idx >= targetIndex) {
                           break;
                        }
                     }

                     // checkedIds remembers points that landed on the same pixel as their
                     // predecessor. Such a point reuses the previous position without being
                     // projected, unless marks are shown, in which case it is projected and still
                     // gets a mark.
                     boolean skip = skipPoints.get(idx);
                     int x;
                     int y;
                     if (skip && !showMarks) {
                        y = lastY;
                        x = lastX;
                     } else {
                        int lon = lons[idx];
                        int lat = lats[idx];
                        x = (int)((double)((float)drawWidth) * ((double)lon - leftLon) / spanLon);
                        y = (int)((topLat - (double)lat) * (double)((float)drawHeight) / spanLat);
                        // Marks a point as skipped when it projects onto the previous pixel, only
                        // with ui.MapState.skipTrackpoint on, and never for the last point or on
                        // the target route. The mark stays in the shared cache for later frames.
                        if (x == lastX && y == lastY && idx != lons.length - 1 && targetRoute != 0 && ui.MapState.skipTrackpoint) {
                           skipPoints.put(idx, true);
                           skip = true;
                        }

                        if (skip && showMarks) {
                           painter.drawPointMark(this.activity, 0, idx, x, y);
                           y = lastY;
                           x = lastX;
                        } else {
                           // A step shorter than minSegment on both axes is thin: its segment,
                           // label and dot are skipped and the previous position is kept, so short
                           // steps merge until one is long enough. The last point and the target
                           // route are exempt.
                           boolean thin = Math.abs(x - lastX) < minSegment && Math.abs(y - lastY) < minSegment && idx != lons.length - 1 && targetRoute != 0 && ui.MapState.skipTrackpoint;
                           // Draws only segments that touch the frame. In measure-highlight mode
                           // the selected part gets a highlight line under the track line; in
                           // normal mode, passed ranges are highlighted when measure mode and the
                           // passed setting allow it. tmpZoom suppresses both highlights.
                           if (!thin && idx > 0 && GeoUtil.segmentCrossesViewport((long)lastX, (long)lastY, (long)x, (long)y, (long)drawWidth, (long)drawHeight)) {
                              if (measureHighlight) {
                                 if (!tmpZoom && measureRoute == 0 && CyberJpMapView.isMeasureSelected(idx, measureSegment, measurePoints)) {
                                    painter.drawLine(lastX, lastY, x, y, ui.MapState.highlightPaint);
                                 }

                                 painter.drawLine(lastX, lastY, x, y, ui.MapState.trackPaint);
                              } else if (drawLines) {
                                 if (!tmpZoom && passedShown && passedHighlight && this.activity.layerStack.isInRange(0, idx)) {
                                    painter.drawLine(lastX, lastY, x, y, ui.MapState.highlightPaint);
                                 }

                                 painter.drawRouteSegment(lastX, lastY, x, y, ui.MapState.trackPaint);
                              }

                              // An arrow is added once the point has moved more than 120 screen
                              // pixels from the last arrow on either axis. No arrows are drawn
                              // while a track point is active.
                              if (MapConfig.showArrows && this.activity.activeTrackPoint == null && ((float)Math.abs(arrowX - x) * ratioX > 120.0F || (float)Math.abs(arrowY - y) * ratioX > 120.0F)) {
                                 painter.drawArrow(0, lastX, lastY, x, y);
                                 arrowY = y;
                                 arrowX = x;
                              }

                              if (endMark && isLast) {
                                 painter.drawEndMark(lastX, lastY, x, y);
                              }
                           }

                           // Label, mark, dot and the nearest-point test apply only to points
                           // within the frame limits.
                           if (x > margin && x < sizeAll && y > margin && y < sizeAll) {
                              if (showLabels && !thin) {
                                 painter.drawPointLabel(this.activity, 0, idx, x, y);
                              }

                              if (showMarks) {
                                 painter.drawPointMark(this.activity, 0, idx, x, y);
                              }

                              if (drawDots && !thin) {
                                 painter.drawDot(0, x, y);
                              }

                              // A candidate's score is its Manhattan distance from the frame
                              // center plus CyberJpMapView.angleWeight of its step heading. The
                              // lowest score becomes the main-route cursor.
                              int dist = Math.abs(y - halfHeight) + Math.abs(x - halfWidth);
                              if (idx > 0) {
                                 // Heading from the previous point, with the latitude difference
                                 // reversed to follow screen y. It is cached in itemArray under
                                 // the same key that checkedIds uses.
                                 Float angle = (Float)pointAngles.get(idx);
                                 if (angle == null) {
                                    angle = (float)Math.atan2((double)(lats[idx - 1] - lats[idx]), (double)(lons[idx] - lons[idx - 1]));
                                    pointAngles.put(idx, angle);
                                 }

                                 dist = CyberJpMapView.angleWeight(angle.floatValue()) + dist;
                              }

                              if (dist < nearestDist || nearestDist < 0) {
                                 nearestDist = dist;
                                 nearestY = y;
                                 nearestX = x;
                                 nearestIndex = idx;
                              }
                           }

                           // A thin point passes the old position on, so the next step is measured
                           // from it.
                           if (thin) {
                              y = lastY;
                              x = lastX;
                           }
                        }
                     }

                     lastY = y;
                     lastX = x;
                  }

                  // the last point stays the current position only while recording
                  if (this.activity.forwardGeocoder == null || this.activity.activeTrackPoint != null) {
                     lastY = 0;
                     lastX = 0;
                  }
               }

               // A forced track index, used only without an active track point, limits sub-route
               // cursor candidates to route forcedTrackIndex - 1. Index 0 leaves no limit here and
               // selects the main route further down.
               int forcedRoute;
               if (this.activity.activeTrackPoint == null && this.activity.forcedTrackIndex >= 0) {
                  forcedRoute = this.activity.forcedTrackIndex - 1;
               } else {
                  forcedRoute = -1;
               }

               int subNearestX = 0;
               int subNearestY = 0;
               int subNearestDist = -1;
               int subNearestIndex = 0;
               int subNearestRoute = -1;
               // One slot per sub-route for the time of the point nearest the main route's end.
               // Its size matches the 29-route loop below, and 0 means no time.
               long[] nearestTimes = new long[29];
               boolean headingCheck;
               int endLon;
               int endLat;
               Double endAngle;
               // The heading check is on only when the main route has two or more points, its
               // first segment has no name and the time line is shown. It takes the main route's
               // last point and final heading.
               if (this.activity.baseLons != null && this.activity.layerStack.segments[0].name == null && this.activity.layerStack.showTimeLine && this.activity.baseLons.length > 1) {
                  int[] lons = this.activity.baseLons;
                  endLon = lons[this.activity.baseLons.length - 1];
                  int[] lats = this.activity.baseLats;
                  endLat = lats[this.activity.baseLons.length - 1];
                  int prevLon = this.activity.baseLons[this.activity.baseLons.length - 2];
                  endAngle = Math.atan2((double)(this.activity.baseLats[this.activity.baseLons.length - 2] - endLat), (double)(endLon - prevLon));
                  headingCheck = true;
               } else {
                  headingCheck = false;
                  endLat = 0;
                  endLon = 0;
                  endAngle = null;
               }

               // Sub-routes 0 to 28, drawn like the main route but with their own paint and route
               // number r + 1. An empty list is skipped.
               for (int r = 0; r < 29; r++) {
                  if (((int[])this.activity.cachedIndexLists.get(r)).length != 0) {
                     // bestDist starts at -1 to search for the point nearest the main route's end,
                     // or at 0, which turns that search off.
                     int bestDist = headingCheck ? -1 : 0;
                     boolean passedShown;
                     if (MapOverlay.showMeasure) {
                        int[] passed = this.activity.layerStack.rangeStarts;
                        passedShown = passed[r + 1] >= 0 && this.activity.bkPointList != null;
                     } else {
                        passedShown = false;
                     }

                     int subLastX = 0;
                     int subLastY = 0;
                     int[] lons = (int[])this.activity.cachedIndexLists.get(r);
                     int[] lats = (int[])this.activity.cachedPageLists.get(r);
                     // Cache keys are (r + 1) * 2,000,000 + index, while the main route uses plain
                     // indexes, so keys stay distinct while each route has fewer than 2,000,000
                     // points.
                     int keyBase = (r + 1) * 2000000;
                     boolean skipping = false;
                     int arrowX = 0;
                     int arrowY = 0;
                     for (int idx = 0; idx < lons.length; idx++) {
                        if (!skipping && this.activity.activeTrackPoint == null && idx % 100 == 0 && System.currentTimeMillis() > deadLine) {
                           skipStep = lons.length / 100;
                           skipping = true;
                        }

                        if (skipping && idx > 0) {
                           idx += skipStep;
                           if (idx > lons.length - 1) {
                              idx = lons.length - 1;
                           }
                        }

                        boolean endMark = false;
                        if (truncate && targetRoute == r + 1) {
                           if (idx == targetIndex - 1 && this.activity.activeTrackPoint.showArrow) {
                              endMark = true;
                           }

                           if (idx >= targetIndex) {
                              break;
                           }
                        }

                        boolean skip = skipPoints.get(keyBase + idx);
                        int x;
                        int y;
                        if (skip && !showMarks) {
                           y = subLastY;
                           x = subLastX;
                        } else {
                           int lon = lons[idx];
                           int lat = lats[idx];
                           x = (int)((double)((float)drawWidth) * ((double)lon - leftLon) / spanLon);
                           y = (int)((double)((float)drawHeight) * (topLat - (double)lat) / spanLat);
                           if (x == subLastX && y == subLastY && idx != lons.length - 1 && targetRoute != r + 1 && ui.MapState.skipTrackpoint) {
                              skipPoints.put(keyBase + idx, true);
                              skip = true;
                           }

                           if (skip && showMarks) {
                              painter.drawPointMark(this.activity, r + 1, idx, x, y);
                              y = subLastY;
                              x = subLastX;
                           } else {
                              boolean thin = Math.abs(x - subLastX) < minSegment && Math.abs(y - subLastY) < minSegment && idx != lons.length - 1 && targetRoute != r + 1 && ui.MapState.skipTrackpoint;
                              if (!thin && idx > 0 && GeoUtil.segmentCrossesViewport((long)subLastX, (long)subLastY, (long)x, (long)y, (long)drawWidth, (long)drawHeight)) {
                                 if (measureHighlight) {
                                    if (!tmpZoom && measureRoute == r + 1 && CyberJpMapView.isMeasureSelected(idx, measureSegment, measurePoints)) {
                                       painter.drawLine(subLastX, subLastY, x, y, ui.MapState.highlightPaint);
                                    }

                                    painter.drawLine(subLastX, subLastY, x, y, ui.MapState.trackPaints[r]);
                                 } else if (drawLines) {
                                    if (!tmpZoom && passedShown && passedHighlight && this.activity.layerStack.isInRange(r + 1, idx)) {
                                       painter.drawLine(subLastX, subLastY, x, y, ui.MapState.highlightPaint);
                                    }

                                    painter.drawRouteSegment(subLastX, subLastY, x, y, ui.MapState.trackPaints[r]);
                                 }

                                 if (MapConfig.showArrows && this.activity.activeTrackPoint == null && ((float)Math.abs(arrowX - x) * ratioX > 120.0F || (float)Math.abs(arrowY - y) * ratioX > 120.0F)) {
                                    painter.drawArrow(1, subLastX, subLastY, x, y);
                                    arrowY = y;
                                    arrowX = x;
                                 }

                                 if (endMark) {
                                    painter.drawEndMark(subLastX, subLastY, x, y);
                                 }
                              }

                              if (x > margin && x < sizeAll && y > margin && y < sizeAll) {
                                 if (showLabels && !thin) {
                                    painter.drawPointLabel(this.activity, r + 1, idx, x, y);
                                 }

                                 if (showMarks) {
                                    painter.drawPointMark(this.activity, r + 1, idx, x, y);
                                 }

                                 if (drawDots && !thin) {
                                    painter.drawDot(1, x, y);
                                 }

                                 // Only the forced route, or every route when none is forced,
                                 // competes for the sub-route cursor.
                                 if (forcedRoute == -1 || forcedRoute == r) {
                                    int dist = Math.abs(x - halfWidth) + Math.abs(y - halfHeight);
                                    if (idx > 0) {
                                       Float angle = (Float)pointAngles.get(keyBase + idx);
                                       if (angle == null) {
                                          angle = (float)Math.atan2((double)(lats[idx - 1] - lats[idx]), (double)(lons[idx] - lons[idx - 1]));
                                          pointAngles.put(keyBase + idx, angle);
                                       }

                                       dist += CyberJpMapView.angleWeight(angle.floatValue());
                                    }

                                    if (dist < subNearestDist || subNearestDist < 0) {
                                       subNearestRoute = r;
                                       subNearestIndex = idx;
                                       subNearestY = y;
                                       subNearestX = x;
                                       subNearestDist = dist;
                                    }
                                 }
                              }

                              if (bestDist != 0) {
                                 // distance from the end of the main route to this segment
                                 int dist;
                                 if (idx == 0) {
                                    dist = (int)Math.sqrt((double)(lon - endLon) * (double)(lon - endLon) + (double)(lat - endLat) * (double)(lat - endLat));
                                 } else {
                                    float prevLon = (float)lons[idx - 1];
                                    float prevLat = (float)lats[idx - 1];
                                    // Treats the step as a line in the lon-lat plane and drops a
                                    // perpendicular from the main route's end. For previous point
                                    // (0, 0), point (100, 100) and end (100, 0): slope 1,
                                    // intercept 0, foot (50, 50), strictly inside the step, so the
                                    // distance is 100 / √2, truncated to 70. A foot outside the
                                    // step falls back to the distance to the point.
                                    float slope = ((float)lat - prevLat) / ((float)lon - prevLon);
                                    float intercept = prevLat - slope * prevLon;
                                    int footX = (int)(((float)endLat * slope + (float)endLon - slope * intercept) / (1.0F + slope * slope));
                                    int footY = (int)((float)footX * slope + intercept);
                                    if ((prevLon < (float)footX && footX < lon || prevLon > (float)footX && footX > lon) && (prevLat < (float)footY && footY < lat || prevLat > (float)footY && footY > lat)) {
                                       dist = (int)((double)Math.abs((float)endLat - (float)endLon * slope - intercept) / Math.sqrt((double)(1.0F + slope * slope)));
                                    } else {
                                       dist = (int)Math.sqrt((double)(lon - endLon) * (double)(lon - endLon) + (double)(lat - endLat) * (double)(lat - endLat));
                                    }

                                    Float angle = (Float)pointAngles.get(keyBase + idx);
                                    // Adds 300 when the step's cached heading and the main route's
                                    // end heading are not in the same direction. A missing cached
                                    // heading adds nothing.
                                    if (endAngle != null && angle != null && !CyberJpMapView.isSameDirection(endAngle.doubleValue(), angle.floatValue())) {
                                       dist += 300;
                                    }
                                 }

                                 // Keeps the time of the closest point so far, taken from
                                 // trackBkPointTime for route r.
                                 if (dist < bestDist || bestDist < 0) {
                                    nearestTimes[r] = ((long[])this.activity.trackBkPointTime.get(r))[idx];
                                    bestDist = dist;
                                 }
                              }

                              if (thin) {
                                 y = subLastY;
                                 x = subLastX;
                              }
                           }
                        }

                        subLastX = x;
                        subLastY = y;
                     }

                     // A best distance above 500 units clears the time, so only sub-routes passing
                     // near the main route's end report one.
                     if (bestDist > 500) {
                        nearestTimes[r] = 0L;
                     }
                  }
               }

               // An active track point overrides the search: its route and index become the
               // cursor, and the distances are set in that route's favour, 0 against 1 for the
               // main route and 1000 against 0 otherwise.
               if (this.activity.activeTrackPoint != null) {
                  int routeNo = this.activity.activeTrackPoint.trackIndex;
                  subNearestIndex = this.activity.activeTrackPoint.currentIndex;
                  if (routeNo == 0) {
                     subNearestRoute = 0;
                     nearestDist = 0;
                     subNearestDist = 1;
                     int lon = this.activity.baseLons[subNearestIndex];
                     int lat = this.activity.baseLats[subNearestIndex];
                     nearestX = (int)((double)((float)drawWidth) * ((double)lon - leftLon) / spanLon);
                     nearestY = (int)((double)((float)drawHeight) * (topLat - (double)lat) / spanLat);
                     nearestIndex = subNearestIndex;
                  } else {
                     subNearestRoute = routeNo - 1;
                     nearestDist = 1000;
                     subNearestDist = 0;
                     int lon = ((int[])this.activity.cachedIndexLists.get(subNearestRoute))[subNearestIndex];
                     int lat = ((int[])this.activity.cachedPageLists.get(subNearestRoute))[subNearestIndex];
                     subNearestX = (int)((double)((float)drawWidth) * ((double)lon - leftLon) / spanLon);
                     subNearestY = (int)((double)((float)drawHeight) * (topLat - (double)lat) / spanLat);
                     nearestIndex = subNearestIndex;
                  }
               }

               // When following the main route, the sub-route distance becomes Integer.MAX_VALUE
               // if the main route has a candidate, so the comparison below picks the main route;
               // with no main candidate it becomes -1.
               if (this.activity.baseLons != null && this.activity.layerStack.followBaseTrack) {
                  subNearestDist = nearestDist < 0 ? -1 : Integer.MAX_VALUE;
               }

               // A forced track decides the choice with no bias. Otherwise layerStack.getBias
               // supplies a margin, and a positive margin favours the main route.
               int bias;
               if (this.activity.activeTrackPoint == null && this.activity.forcedTrackIndex >= 0) {
                  bias = 0;
                  if (this.activity.forcedTrackIndex == 0) {
                     nearestDist = 0;
                     subNearestDist = 1;
                     subNearestRoute = 0;
                  } else {
                     subNearestRoute = this.activity.forcedTrackIndex - 1;
                     nearestDist = Integer.MAX_VALUE;
                     subNearestDist = 0;
                  }
               } else {
                  bias = this.activity.layerStack.getBias(this.activity, nearestIndex);
               }

               if (this.activity.cachedIndexLists != null || this.activity.baseLons != null) {
                  if (nearestDist < 0 && subNearestDist < 0) {
                     this.activity.showTrackPointDesc(-1);
                     this.activity.layerStack.setSelectedIndex(-1);
                  } else {
                     // The sub-route wins when the main route has no candidate, or when the
                     // sub-route has one and beats the main route by more than bias. With main 50,
                     // sub 40 and bias 20, 40 is at least 30, so the main route is used; with bias
                     // 0 the sub-route wins.
                     boolean useSub = !(nearestDist >= 0 && (subNearestDist < 0 || subNearestDist >= nearestDist - bias));
                     int selectedRoute = useSub ? subNearestRoute + 1 : 0;
                     int cursorX = useSub ? subNearestX : nearestX;
                     int cursorY = useSub ? subNearestY : nearestY;
                     int cursorIndex = useSub ? subNearestIndex : nearestIndex;
                     // Switching routes moves layerStack to the new data set and refreshes the
                     // track list.
                     if (selectedRoute != this.activity.layerStack.dataSetIndex) {
                        this.activity.layerStack.setSegment(selectedRoute);
                        this.activity.refreshTracks();
                     }

                     // Cursor and description are skipped on a direct draw unless
                     // MapConfig.drawPositionInImage is set. When lastX and lastY still hold the
                     // main route's final point, that position is drawn, plus a separate cursor
                     // when it differs; otherwise, or with GPS cancelled, only the cursor is
                     // drawn.
                     if (!tmpZoom || MapConfig.drawPositionInImage) {
                        if (lastX == 0 && lastY == 0 || this.activity.gpsController.cancelled) {
                           painter.drawCursor(cursorX, cursorY);
                        } else {
                           if (cursorX != lastX || cursorY != lastY) {
                              painter.drawCursor(cursorX, cursorY);
                           }

                           painter.drawCurrentPosition(this.activity, lastX, lastY);
                           cursorDrawn = true;
                        }

                        // A sub-route with a recorded time near the main route's end shows that
                        // time with the point; otherwise only the description is shown. The index
                        // is passed only when layerStack.showIndex is set.
                        if (useSub && nearestTimes[subNearestRoute] > 0L) {
                           this.activity.showTrackPointDetail(this.activity.layerStack.showIndex ? cursorIndex : -1, nearestTimes[subNearestRoute]);
                        } else {
                           this.activity.showTrackPointDesc(this.activity.layerStack.showIndex ? cursorIndex : -1);
                        }

                        this.activity.layerStack.setSelectedIndex(cursorIndex);
                        if (!MapOverlay.showMeasure) {
                           CyberJpMapView.updateProgress(this.activity, cursorIndex, selectedRoute);
                        }
                     }

                     // Stored so the next frame's measure-highlight test can compare the cursor's
                     // Manhattan distance from the center with navHighlightDistance.
                     this.activity.layerStack.marker = (Math.abs(cursorX - halfWidth) + Math.abs(cursorY - halfHeight));
                  }
               }
            }
         }

         // Rebuilt on each frame with the screen position of every drawn POI, keyed by POI index.
         this.activity.extraMap.clear();
         if (this.activity.bookmarkList != null && !this.activity.bookmarkList.isEmpty()) {
            boolean autoInfo = DispSettingAct.isPoiInfoAuto(this.activity);
            boolean placeLines = DispSettingAct.isPlaceLineShown(this.activity, MapOverlay.showMeasure);
            // Each place gets a line between its position and the view center, clipped to the
            // frame and drawn in the place's own color.
            if (!tmpZoom && placeLines && this.activity.getItemList() != null) {
               for (BookmarkEntry place : (ArrayList<BookmarkEntry>)this.activity.getItemList()) {
                  int lon = (int)(place.lon * 1000000.0D);
                  int lat = (int)(place.lat * 1000000.0D);
                  int color = place.intX;
                  MapConfig.placeLinePaint.setColor(color);
                  float[] line = GeoUtil.clipLineToRect((int)((double)((float)drawWidth) * ((double)lon - leftLon) / spanLon),
                        (int)((double)((float)drawHeight) * (topLat - (double)lat) / spanLat), halfWidth, halfHeight, drawWidth, drawHeight);
                  painter.drawLine(line[0], line[1], line[2], line[3], MapConfig.placeLinePaint);
               }
            }

            // pendingCount 1 draws clusters instead of single POIs, and the POI loop below runs
            // only when it is 0.
            int poiMode = this.activity.pendingCount;
            if (poiMode == 1) {
               CyberJpMapView.drawPoiClusters(this.activity, drawWidth, drawHeight, spanLonE6, spanLatE6, 7, ratioX, false);
            }

            byte[] states = this.activity.byteBuf;
            // drawPoiLayer runs only when there is no label cache and the label mode is 0.
            if (MapConfig.labelCache == null && MapConfig.labelMode == 0) {
               CyberJpMapView.drawPoiLayer(this.activity, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 7, 0, 0, 0, 0, 0, ratioX);
            }

            boolean selectedShown = false;
            int nearestPoi = 0;
            int nearestPoiDist = -1;
            float nearestPoiY = 0.0F;
            float nearestPoiX = 0.0F;
            // POI data sits in parallel arrays: colorIndexes gives the longitude, colorIndexes2
            // the latitude and altitudes a marker radius, all at the same index.
            for (int p = 0; p < this.activity.colorIndexes.length && poiMode == 0; p++) {
               // The budget is checked every 20 POIs. Once it has passed, the frame ends here
               // after asking for an overlay refresh.
               if (p % 20 == 19 && System.currentTimeMillis() > deadLine) {
                  if (this.activity.bookmarkList != null && !this.activity.bookmarkList.isEmpty()) {
                     this.activity.refreshOverlay();
                  }
                  return;
               }

               int lon = this.activity.colorIndexes[p];
               int lat = this.activity.colorIndexes2[p];
               int radius = this.activity.altitudes[p];
               // A positive radius draws a marker through mapScale, before the visibility test.
               if (radius > 0) {
                  this.activity.mapScale.drawMarker(painter, lon, lat, radius, leftE6, topE6, spanLonE6, spanLatE6, drawWidth, drawHeight);
               }

               boolean selected = this.activity.selectedIndex2 == p;
               // A POI is considered when it is the selected one, or when its byteBuf value isn't
               // 2 and it lies strictly inside the visible bounds. It is drawn only when that
               // value is 1 and it projects inside the frame.
               if (selected || poiMode == 0 && p < states.length && states[p] != 2 && (double)lon > leftLon && (double)lon < rightLon && (double)lat > bottomLat && (double)lat < topLat) {
                  float px = (float)((double)drawWidth * ((double)lon - leftLon) / spanLon);
                  float py = (float)((double)drawHeight * (topLat - (double)lat) / spanLat);
                  boolean visible = states[p] != 2 && px > 0.0F && px < (float)drawWidth && py > 0.0F && py < (float)drawHeight;
                  if (visible) {
                     if (states[p] == 1) {
                        painter.drawPoi(this.activity, px, py, selected, false, p);
                        // Converts the position to screen pixels for tap handling: the map-pixel
                        // position times ratioX, then through mapMatrix. At ratioX 2, a POI at
                        // (100, 50) becomes (200, 100) before rotation and pinch are applied.
                        float[] points = new float[]{px * ratioX, py * ratioX};
                        MapOverlay.mapMatrix.mapPoints(points);
                        this.activity.extraMap.put(p, new Integer[]{(int)points[0], (int)points[1]});
                     } else {
                        visible = false;
                     }
                  }

                  // Among drawn POIs not flagged in enabledFlags, the one nearest the frame center
                  // by Manhattan distance is kept as the fallback highlight.
                  if (visible && !this.activity.enabledFlags[p]) {
                     int dist = (int)(Math.abs(px - (float)halfWidth) + Math.abs(py - (float)halfHeight));
                     if (dist < nearestPoiDist || nearestPoiDist < 0) {
                        nearestPoiY = py;
                        nearestPoiX = px;
                        nearestPoi = p;
                        nearestPoiDist = dist;
                     }
                  }

                  if (selected) {
                     // In heading-up POI mode with a pending map launch, the snapped heading
                     // becomes the selected POI's angle from the center plus 90.
                     if (DispSettingAct.isPoiHeadingUp(this.activity)) {
                        Integer angle = painter.angleTo(px, py, halfWidth, halfHeight);
                        if (angle != null && MainAct.hasPendingMapLaunch) {
                           MapOverlay.snappedHeading = angle.intValue() + 90;
                        }
                     }

                     if (!MapOverlay.showMeasure && !MapOverlay.showCompass && MapOverlay.navState == null) {
                        this.activity.selectMarker(p);
                     }

                     selectedShown = true;
                  }
               }
            }

            // When no selected POI was shown, the nearest drawable one is highlighted. In normal
            // mode with auto info on, it also becomes the selected marker.
            if (!selectedShown && nearestPoiDist >= 0) {
               painter.drawPoi(this.activity, nearestPoiX, nearestPoiY, true, false, nearestPoi);
               if (!MapOverlay.showMeasure && !MapOverlay.showCompass && MapOverlay.navState == null && autoInfo) {
                  this.activity.selectMarker(nearestPoi);
               }
            }
         }

         if (this.activity.pointsY != null) {
            this.activity.updateYrecInfo(painter.drawUserPoints(this.activity.pointsY, false, halfWidth, halfHeight, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0));
         }

         if (MapOverlay.navState != null) {
            MapOverlay.navState.drawOverlay(painter, this.activity.mapScale, halfWidth, halfHeight, drawWidth, drawHeight, leftE6, topE6, spanLonE6, spanLatE6, 0, 0);
         }

         this.activity.mapScale.drawGpsCircle(painter, 0, 0, leftE6, topE6, spanLonE6, spanLatE6, drawWidth, drawHeight);
         long currentTimeMillis = System.currentTimeMillis();
         // A place-name lookup for the center is requested only while time remains, after
         // CyberJpMapView.nextPlaceNameTime has passed, and outside measure mode.
         if (currentTimeMillis < deadLine && currentTimeMillis >= CyberJpMapView.nextPlaceNameTime && !MapOverlay.showMeasure) {
            CyberJpMapView.requestPlaceName(this.activity, this.centerLonE6, this.centerLatE6);
         }
      } finally {
         // Runs on every exit from the overlay block, including the early returns. A set location
         // draws its pin when it lies inside the bounds; otherwise the center mark appears unless
         // GPS is cancelled or the position was already drawn. The rotation save is popped last.
         if (this.activity.mapLocationX != 0 && this.activity.mapLocationY != 0) {
            int pinLon = this.activity.mapLocationX;
            int pinLat = this.activity.mapLocationY;
            if ((double)pinLon > leftLon && (double)pinLon < rightLon && (double)pinLat > bottomLat && (double)pinLat < topLat) {
               painter.drawPin(this.activity, false, (int)((double)((float)drawWidth) * ((double)pinLon - leftLon) / spanLon),
                     (int)((topLat - (double)pinLat) * (double)((float)drawHeight) / spanLat));
            }
         } else if (!this.activity.gpsController.cancelled && !cursorDrawn) {
            painter.drawCenterMark(this.activity, halfWidth, halfHeight, true);
         }

         if (rotation != 0.0F) {
            CyberJpMapView.restoreCanvas(curCanvas);
         }
      }
   }

   /**
    * Static bridges that let other classes resume an instance's kansei scroll or center animation.
    */
   static void continueKansei(ExternalMapView view, int dx, int dy) {
      view.continueScroll(dx, dy);
   }

   static void continueAnimation(ExternalMapView view, int startLon, int startLat, int deltaLon, int deltaLat, int steps, double targetLon, double targetLat, float[] curve) {
      view.animateCenter(startLon, startLat, deltaLon, deltaLat, steps, targetLon, targetLat, curve);
   }

   /**
    * Makes info the current map and pushes its id and settings to both loaders when they exist.
    * view.activity must be set, because setTileInfo reads it.
    */
   static void switchMap(ExternalMapView view, TileInfo info) {
      view.mapId = info.name;
      view.setTileInfo(info);
      if (view.tileCache != null) {
         view.tileCache.setMapSettings(view.mapId, info);
      }

      if (view.overlayLayer != null) {
         view.overlayLayer.setZoomParams(SettingsStore.isNu4500(view.activity), view.tileType, 0, 0, 0);
      }
   }

   public static void log(String msg) {
      logDebug(msg);
   }

   /**
    * Turns a pixel drag into a center change in millionths of a degree, using the first map
    * covering the center, or returns null when no map covers it. With dx 100, scaleX 40,000 and
    * scale 20, the change is 100,000,000 / 40,000 / 20 × 10 = 1,250. dy is negated, so a positive
    * dy lowers latitude.
    */
   public static int[] convertPosition(Context context, int zoomScale, int centerLonE6, int centerLatE6, int viewWidth, int viewHeight, int dx, int dy) {
      List maps = ExternalMapUtil.getMapsCovering(context, centerLonE6, centerLatE6);
      int[] delta;
      if (maps.isEmpty()) {
         delta = null;
      } else {
         TileInfo info = (TileInfo)maps.get(0);
         logDebug("mapId:" + info.name);
         delta = new int[]{(int)((float)(1000000 * dx) / info.scaleX / (float)zoomScale * 10.0F), (int)((float)(-dy * 1000000) / info.scaleY / (float)zoomScale * 10.0F)};
      }

      return delta;
   }

   /**
    * Renders the area around a center without a view: tiles from the first covering map at its own
    * scale, then the route, auto-loaded tracks and bookmark pins. With outputMeta, only the
    * frame's bounds go into meta and null is returned. With no covering map, the result is a blank
    * bitmap, or null with meta left untouched.
    */
   public static Bitmap renderMap(Context context, int width, int height, int zoomScale, int centerLonE6, int centerLatE6, boolean outputMeta, RenderInfo meta) {
      MainAct.appContext = context.getApplicationContext();
      MainAct.debugMode = AppUtil.isDebuggable(context);
      Bitmap noTileImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.sw_nocached);
      Canvas canvas;
      Bitmap bitmap;
      if (!outputMeta) {
         bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
         canvas = new Canvas(bitmap);
      } else {
         canvas = null;
         bitmap = null;
      }

      // The zoom here ignores screen density: scale 20 gives ratio 2 and halves the width and
      // height measured in map pixels.
      float ratio = 1.0F * (float)zoomScale / 10.0F;
      int halfWidth = width / 2;
      int halfHeight = height / 2;
      boolean zoomed;
      if (zoomScale != 10) {
         if (canvas != null) {
            canvas.save();
            canvas.scale(ratio, ratio);
         }

         width = (int)((float)width / ratio);
         height = (int)((float)height / ratio);
         zoomed = true;
         halfWidth = (int)((float)halfWidth / ratio);
         halfHeight = (int)((float)halfHeight / ratio);
      } else {
         zoomed = false;
      }

      // Same antimeridian wrap as in drawMap, applied to the int center.
      if (centerLonE6 <= -180000000) {
         logDebug("*cx-WE");
         centerLonE6 += 360000000;
      } else if (centerLonE6 >= 180000000) {
         logDebug("*cx-EW");
         centerLonE6 -= 360000000;
      }

      List maps = ExternalMapUtil.getMapsCovering(context, centerLonE6, centerLatE6);
      if (!maps.isEmpty()) {
         TileInfo info = (TileInfo)maps.get(0);
         logDebug("mapId:" + info.name);
         // Bounds come from the covering map's pixels per degree and the half sizes in map pixels.
         int leftLon = (int)((float)centerLonE6 - 1.0E6F * (float)halfWidth / info.scaleX);
         int topLat = (int)((float)centerLatE6 + 1.0E6F * (float)halfHeight / info.scaleY);
         int rightLon = (int)((float)centerLonE6 + 1.0E6F * (float)halfWidth / info.scaleX);
         int bottomLat = (int)((float)centerLatE6 - 1.0E6F * (float)halfHeight / info.scaleY);
         int deltaLon = rightLon - leftLon;
         int deltaLat = topLat - bottomLat;
         // meta.minY receives the top latitude and spanY the span downward, matching the y = (top
         // - lat) projection.
         if (outputMeta) {
            meta.width = width;
            meta.minX = leftLon;
            meta.spanX = deltaLon;
            meta.offsetX = 0;
            meta.height = height;
            meta.minY = topLat;
            meta.spanY = deltaLat;
            meta.offsetY = 0;
            meta.scale = ratio;
            bitmap = null;
         } else {
            // Same tile walk as in drawMap, but in int arithmetic and at scale 1. A tile that
            // loadExternalBitmap can't return gets the no-tile image.
            int mapX = (int)((float)info.originX * (float)(centerLonE6 - info.left) / (float)(info.right - info.left));
            int mapY = (int)((float)info.originY * (float)(centerLatE6 - info.top) / (float)(info.bottom - info.top));
            int leftEdge = mapX - halfWidth;
            int rightEdge = mapX + halfWidth;
            int topEdge = mapY - halfHeight;
            int bottomEdge = mapY + halfHeight;
            int startX = -(leftEdge % info.sizeX);
            int drawY = -(topEdge % info.sizeY);
            new Date(0L);

            for (int row = topEdge / info.sizeY; row <= bottomEdge / info.sizeY; row++, drawY += info.sizeY) {
               if (row >= 0 && row <= info.originY / info.sizeY) {
                  int drawX = startX;

                  for (int col = leftEdge / info.sizeX; col <= rightEdge / info.sizeX; col++, drawX += info.sizeX) {
                     if (col >= 0 && col <= info.originX / info.sizeX) {
                        Bitmap tile = ImageLoader.loadExternalBitmap(col, row, 1.0F, 1.0F, info.name);
                        if (tile != null) {
                           canvas.drawBitmap(tile, (float)drawX, (float)drawY, (Paint)null);
                        } else {
                           canvas.drawBitmap(noTileImg, (float)drawX, (float)drawY, (Paint)null);
                        }
                     }
                  }
               }
            }

            // Pops the scale, so the route and pin drawing below multiplies by ratio itself, and
            // stroke widths and pin offsets stay in screen pixels.
            if (zoomed) {
               CyberJpMapView.restoreCanvas(canvas);
            }

            // Overlays need nonzero spans, because the projections below divide by them.
            if (deltaLon != 0 && deltaLat != 0) {
               int routeCount = 0;
               if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_DYT", true)) {
                  Pair[] points = RouteLoader.loadRoute(context);
                  if (points != null) {
                     Paint paint = new Paint();
                     paint.setStyle(Paint.Style.STROKE);
                     paint.setStrokeWidth(3.0F);
                     paint.setColor(SettingsStore.getTrackLineColor(context, -1));
                     int preY = 0;
                     int preX = 0;

                     for (int i = 0; i < points.length; i++) {
                        Pair point = points[i];
                        int lon = (Integer)point.first;
                        int lat = (Integer)point.second;
                        // Projects in long arithmetic: an offset of 1,000,000 times a width of
                        // 3,000 is 3,000,000,000, past the int range.
                        int x = (int)((long)(lon - leftLon) * (long)width / (long)deltaLon);
                        int y = (int)((long)(topLat - lat) * (long)height / (long)deltaLat);
                        if (i > 0 && (x != preX || y != preY) && GeoUtil.segmentCrossesViewport((long)preX, (long)preY, (long)x, (long)y, (long)width, (long)height)) {
                           canvas.drawLine((float)preX * ratio, (float)preY * ratio, (float)x * ratio, (float)y * ratio, paint);
                        }

                        preY = y;
                        preX = x;
                     }

                     routeCount = 1;
                  }
               }

               if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SW_DTL", true)) {
                  for (String routeName : (Set<String>)SettingsStore.loadAutoLoadTracks(context).keySet()) {
                     List geoPoints = BookmarkStorage.readAllPosList(AsyncLoadTask.cacheFile(context, routeName));
                     Paint paint = new Paint();
                     paint.setStyle(Paint.Style.STROKE);
                     paint.setStrokeWidth(3.0F);
                     // Track colors follow the route count. With the route drawn, the first track
                     // uses color index 0; without it, index -1, the same index the route uses.
                     paint.setColor(SettingsStore.getTrackLineColor(context, routeCount - 1));
                     int preY = 0;
                     int preX = 0;

                     for (int i = 0; i < geoPoints.size(); i++) {
                        int lon = (int)(((Waypoint)geoPoints.get(i)).lon * 1000000.0D);
                        int lat = (int)(((Waypoint)geoPoints.get(i)).lat * 1000000.0D);
                        int x = (int)((long)width * (long)(lon - leftLon) / (long)deltaLon);
                        int y = (int)((long)(topLat - lat) * (long)height / (long)deltaLat);
                        if (i > 0 && (x != preX || y != preY) && GeoUtil.segmentCrossesViewport((long)preX, (long)preY, (long)x, (long)y, (long)width, (long)height)) {
                           canvas.drawLine((float)preX * ratio, (float)preY * ratio, (float)x * ratio, (float)y * ratio, paint);
                        }

                        preY = y;
                        preX = x;
                     }

                     routeCount++;
                  }
               }

               // Every stored bookmark is parsed into one reused BookmarkEntry and drawn as a pin
               // offset 16 pixels left and 32 up from its point, with its name starting near the
               // point.
               String[] names = BookmarkEntry.loadRawList(context);
               BookmarkEntry place = new BookmarkEntry();
               for (String name : names) {
                  place.parseInto(name, new String[21]);
                  int lon = (int)(place.lon * 1000000.0D);
                  int lat = (int)(place.lat * 1000000.0D);
                  int x = (int)((long)width * (long)(lon - leftLon) / (long)deltaLon);
                  int y = (int)((long)height * (long)(topLat - lat) / (long)deltaLat);
                  canvas.drawBitmap(ImageProvider.pinBitmap, (float)x * ratio - 16.0F, (float)y * ratio - 32.0F, (Paint)null);
                  canvas.drawText(place.name, (float)x * ratio - 1.0F, (float)y * ratio - 1.0F + ImageProvider.textSize, ImageProvider.textPaint);
               }
            }
         }
      }

      return bitmap;
   }

   /**
    * Copies the map's bounds, sizes and scales, or falls back to fixed defaults with an empty id
    * when info is null, then derives tileType and refreshes mapScale. It reads activity, so it
    * must run only while the view is attached.
    */
   public final void setTileInfo(TileInfo info) {
      if (info != null) {
         this.minLat = info.top;
         this.maxLat = info.bottom;
         this.minLon = info.left;
         this.maxLon = info.right;
         this.mapWidthPx = info.originX;
         this.mapHeightPx = info.originY;
         this.tileWidth = info.sizeX;
         this.tileHeight = info.sizeY;
         this.lonScale = info.scaleX;
         this.latScale = info.scaleY;
         this.mapPath = info.path;
         this.mapLevel = ExternalMapUtil.calcZoomLevel(info);
      } else {
         // The fallback scales are derived from the fixed sizes and bounds as image pixels ×
         // 1,000,000 over the span, so they are pixels per degree, like the values from TileInfo.
         this.mapId = "";
         this.minLat = 35963578;
         this.maxLat = 35815506;
         this.minLon = 139079318;
         this.maxLon = 139227428;
         this.mapWidthPx = 5331;
         this.mapHeightPx = 5685;
         this.tileWidth = 300;
         this.tileHeight = 300;
         this.lonScale = (float)this.mapWidthPx * 1.0E6F / (float)Math.abs(this.maxLon - this.minLon);
         this.latScale = (float)this.mapHeightPx * 1.0E6F / (float)Math.abs(this.minLat - this.maxLat);
         this.mapPath = "";
         this.mapLevel = 10;
      }

      // Thresholds come from clip-settings index 7, mapped through CyberJpMapView's tables.
      // TileMapView's static high and low levels are overwritten here too.
      MapLayerParams zoomIdx = SettingsStore.loadClipSettings(this.activity, 7);
      this.zoomThreshold = CyberJpMapView.zoomTable[zoomIdx.zoomBase];
      TileMapView.highZoomLevel = CyberJpMapView.zoomTable[CyberJpMapView.zoomIndexMap[zoomIdx.zoomMin]];
      TileMapView.lowZoomLevel = CyberJpMapView.zoomTable[CyberJpMapView.zoomIndexMap[zoomIdx.zoomMax]];
      // A map at or above the threshold uses the high tile level for the child strip; otherwise it
      // uses the low one.
      this.tileType = this.mapLevel >= this.zoomThreshold ? TileMapView.highZoomLevel : TileMapView.lowZoomLevel;
      this.activity.mapScale.updateFromGeoFixed(this.centerLonE6, this.centerLatE6, this.centerX, this.viewWidth, MainAct.densityScale * (float)this.zoomScale / 10.0F, this.lonScale);
   }

   private void zoomStep(int step) {
      this.setZoomStep(step);
   }

   /**
    * Writes to the Android log only when MainAct.debugMode is set.
    */
   private static void logDebug(String msg) {
      if (MainAct.debugMode) {
         Log.d("**chiz ExternalMapView", msg);
      }

   }

   public static void reset() {
   }

   /**
    * Sets activity by casting the context, so the view must live in a MainAct, and looks up the
    * name label.
    */
   private void handleStart() {
      if (!this.attached) {
         this.attached = true;
         logDebug("onStart");
         this.activity = (MainAct)this.getContext();
         this.nameLabel = (TextView)this.activity.findViewById(R.id.extmapName);
      }
   }

   /**
    * Marks both loaders stopped and drops them and the activity, so later calls see null and
    * return early. handleSizeChanged builds new loaders.
    */
   private void handleStop() {
      if (this.attached) {
         this.attached = false;
         logDebug("onStop");
         if (this.tileCache != null) {
            this.tileCache.stopped = true;
            this.tileCache = null;
         }

         if (this.overlayLayer != null) {
            this.overlayLayer.stopped = true;
            this.overlayLayer = null;
         }

         this.activity = null;
      }
   }

   /**
    * Reads the size, reloads map info for mapId, and updates or creates both loaders, then forces
    * a redraw and takes focus. setTileInfo runs before the loaders are touched so that tileType is
    * current when overlayLayer receives it.
    */
   private void handleSizeChanged() {
      logDebug("onSizeChanged");
      if (this.activity != null) {
         MapOverlay.skipTapOnce = false;
         this.viewWidth = this.getWidth();
         this.viewHeight = this.getHeight();
         this.centerX = this.viewWidth / 2;
         this.centerY = this.viewHeight / 2;
         // Number of 256-pixel tiles that can cover the view, counting partial ones: 1080 by 1920
         // gives 5 by 8, or 40.
         int redrawNotifySize = (this.viewWidth / 256 + 1) * (this.viewHeight / 256 + 1);
         logDebug("redrawNotifySize=" + redrawNotifySize);
         TileInfo mapInfo = ExternalMapUtil.readMapInfo(this.activity, this.mapId);
         this.setTileInfo(mapInfo);
         if (this.tileCache != null) {
            this.tileCache.setSize(this.viewWidth, this.viewHeight, redrawNotifySize);
            this.tileCache.setMapSettings(this.mapId, mapInfo);
         } else {
            this.tileCache = new ImageLoader(this.viewWidth, this.viewHeight, this.mapId, this.handler, redrawNotifySize);
            this.tileCache.setMapSettings(this.mapId, mapInfo);
            this.tileCache.start();
         }

         if (this.overlayLayer != null) {
            this.overlayLayer.updateSize(this.viewWidth, this.viewHeight, redrawNotifySize);
            this.overlayLayer.setSource(null, false);
         } else {
            this.overlayLayer = new TileImageLoader(this.handler, redrawNotifySize, 1.0F);
            this.overlayLayer.setSource(null, false);
            this.overlayLayer.setZoomParams(SettingsStore.isNu4500(this.activity), this.tileType, 0, 0, 0);
            this.overlayLayer.idleTask = this.tileLoadedCallback;
            this.overlayLayer.setDaemon(true);
            this.overlayLayer.start();
         }

         // Resets the redraw time, refreshes overlays and draws once. MapTask code 0 is then
         // posted, and MapConfig state is reset last.
         CyberJpMapView.postStartRefresh((Activity)this.activity);
         lastRedrawTime = 0L;
         this.activity.refreshOverlay();
         this.requestDraw(0, 0, null);
         ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.viewHeight);
         this.handler.post(new MapTask(this, 0));
         this.setFocusable(true);
         this.setFocusableInTouchMode(true);
         this.requestFocus();
         MapConfig.resetState();
      }
   }

   /**
    * Attach and detach map onto handleStart and handleStop. On detach, the loaders are stopped
    * before the superclass runs.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.handleStart();
   }

   @Override
   protected void onDetachedFromWindow() {
      this.handleStop();
      super.onDetachedFromWindow();
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      this.handleSizeChanged();
   }

   /**
    * Re-attaches and, once a size is known, rebuilds the loaders as a size change would.
    */
   @Override
   public final void dismiss() {
      this.handleStart();
      if (this.viewWidth > 0) {
         this.handleSizeChanged();
      }

   }

   /**
    * Releases the loaders and the activity, as a window detach does.
    */
   @Override
   public final void refresh() {
      this.handleStop();
   }

   /**
    * Applies the pending delta and paints the frame: the optional child strip at the top, then the
    * main map area with pinch scale and rotation about its center, then fixed screen decorations
    * such as the cross, scale and compass.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      int dx = this.pendingDx;
      int dy = this.pendingDy;
      boolean directDraw = this.pendingDirectDraw;
      this.pendingDx = 0;
      this.pendingDy = 0;
      this.pendingDrawFlag = false;
      this.pendingDirectDraw = false;
      // Does nothing until the size and the activity are known.
      if (this.viewHeight != 0 && this.viewWidth != 0 && this.centerX != 0 && this.centerY != 0 && this.activity != null) {
         MapOverlay.skipTapOnce = false;
         this.drawStartTime = System.currentTimeMillis();
         // Map rotation in degrees: the negative compass azimuth when a compass is active, minus
         // the snapped heading.
         float rot = MainAct.compassInitialized && this.activity.compassControl != null ? -this.activity.compassControl.getAdjustedAzimuth() : 0.0F;
         rot -= MapOverlay.snappedHeading;
         if (dx != 0 || dy != 0) {
            // Records the scroll direction for layerStack when the move exceeds one pixel on
            // either axis.
            if (this.activity.layerStack != null && (Math.abs(dx) > 1 || Math.abs(dy) > 1)) {
               MapOverlay.scrollDirection = Math.atan2((double)dy, (double)dx);
            }

            // Rotates the delta by the map rotation so that it is expressed in the rotated map's
            // frame. With rot 90 and a delta of (10, 0), the angle becomes -90 degrees, giving dx
            // 0 and dy -10.
            if (rot != 0.0F) {
               double dRad = Math.atan2((double)dy, (double)dx);
               double dL = Math.sqrt((double)(dx * dx + dy * dy));
               dRad -= Math.toRadians((double)rot);
               dx = (int)(Math.cos(dRad) * dL);
               dy = (int)(dL * Math.sin(dRad));
            }

            CyberJpMapView.postStartRefresh((Activity)this.activity);
            lastRedrawTime = this.drawStartTime;
         }

         if (canvas != null) {
            canvas.save();
            // Keeps frames coming. In tracking mode, invalidateCallback is posted at once;
            // otherwise it is posted 1.5 s ahead and the post time is stored, so another is queued
            // only after 100 ms.
            if (this.drawStartTime > this.lastPostTime + 100L) {
               if (MapOverlay.showTracking) {
                  this.handler.post(this.invalidateCallback);
               } else {
                  this.lastPostTime = this.drawStartTime;
                  this.handler.postDelayed(this.invalidateCallback, 1500L);
               }
            }

            int mapCY = this.centerY;
            int mapCH = this.viewHeight;
            // The child strip shows overlayLayer's 256-pixel tiles at tileType, scaled by density,
            // across the top childMapHeight pixels.
            if (this.activity.childScreenEnabled) {
               int childWidth = this.viewWidth;
               int childHeight = MapConfig.childMapHeight;
               int childType = this.tileType;
               boolean childScaled = false;
               float scale = MainAct.densityScale;
               if (scale != 1.0F) {
                  childScaled = true;
                  canvas.save();
                  canvas.scale(scale, scale);
                  childWidth = (int)((float)childWidth / scale);
                  childHeight = (int)((float)childHeight / scale);
               }

               long deadLine = System.currentTimeMillis() + (long)(MapOverlay.showMeasure ? 2000 : SettingsStore.getDtlas(this.activity));
               // Finds the center's global pixel at tileType, then probes the point childWidth
               // pixels right and down to get the coordinate change per pixel on each axis. That
               // change gives the strip's bounds.
               GeoUtil.latLonToPixel(this.centerLonE6, this.centerLatE6, childType, this.tmpPixel);
               int pixelX = this.tmpPixel[0];
               int pixelY = this.tmpPixel[1];
               GeoUtil.pixelToLatLon(this.tmpLatLon, pixelX + childWidth, pixelY + childWidth, childType);
               double lonPerPixel = (this.tmpLatLon[0] - this.centerLon) / (double)childWidth;
               double latPerPixel = (this.tmpLatLon[1] - this.centerLat) / (double)childWidth;
               int left = pixelX - childWidth / 2;
               int top = pixelY - childHeight / 2;
               int boundLeftLon = (int)((double)this.centerLonE6 - lonPerPixel * (double)(childWidth / 2));
               int boundTopLat = (int)((double)this.centerLatE6 - latPerPixel * (double)(childHeight / 2));
               int boundRightLon = this.centerLonE6 + (this.centerLonE6 - boundLeftLon);
               int boundBottomLat = this.centerLatE6 + (this.centerLatE6 - boundTopLat);
               // Tile columns and rows covering the strip: a left edge at global pixel 1000 starts
               // with column 3, drawn at -232.
               int startCol = left / 256;
               int startRow = top / 256;
               int endCol = (left + childWidth) / 256;
               int endRow = (top + childHeight) / 256;
               int startX = -(left % 256);
               int drawY = -(top % 256);

               for (int row = startRow; row <= endRow; row++) {
                  int drawX = startX;

                  for (int col = startCol; col <= endCol; col++) {
                     // A missing tile is requested with tileLoadedCallback and shown as the
                     // loading bitmap in the meantime.
                     Bitmap tile = this.overlayLayer.getCachedBitmap(col, row, childType, -1, 1.0F, col, row, 0, 0);
                     if (tile == null) {
                        this.overlayLayer.setRequest(col, row, childType, -1, 1.0F, col, row, 0, 0, this.tileLoadedCallback);
                     }

                     if (tile != null) {
                        canvas.drawBitmap(tile, (float)drawX, (float)drawY, (Paint)null);
                     } else {
                        canvas.drawBitmap(ui.MapState.getLoadingBitmap(this.activity), (float)drawX, (float)drawY, (Paint)null);
                     }

                     drawX += 256;
                  }

                  drawY += 256;
               }

               if (childScaled) {
                  CyberJpMapView.restoreCanvas(canvas);
               }

               // Strip overlays go through CyberJpMapView.drawOverlays, with the strip's bounds
               // and the same kind of deadline that drawMap uses.
               CommonGraphics childPainter = CommonGraphics.create(this.activity, canvas, 0, scale, 0.0F);
               int size = Math.max(childWidth, childHeight);
               CyberJpMapView.drawOverlays(this.activity, childPainter, true, directDraw, scale, this.centerLonE6, this.centerLatE6, childType, boundLeftLon, boundTopLat, boundRightLon, boundBottomLat, left, top, childWidth, childHeight, 0, size, deadLine);
               // While the strip is being resized, only its bottom line is drawn; otherwise it
               // gets a full frame.
               if (MapConfig.resizingChild) {
                  canvas.drawLine(1.0F, (float)(MapConfig.childMapHeight - 1), (float)(this.viewWidth - 1), (float)(MapConfig.childMapHeight - 1), MapConfig.childBorderPaint);
               } else {
                  canvas.drawRect(1.0F, 1.0F, (float)(this.viewWidth - 1), (float)(MapConfig.childMapHeight - 1), MapConfig.childFramePaint);
               }

               // Moves the origin below the strip, so the main map draws in the remaining height,
               // centered on mapCY.
               canvas.translate(0.0F, (float)MapConfig.childMapHeight);
               canvas.clipRect(0, 0, this.viewWidth, this.viewHeight);
               mapCH = this.viewHeight - MapConfig.childMapHeight;
               mapCY = mapCH / 2;
            }

            // During a pinch, the frame is previewed at the pinch scale about the main area's
            // center. The zoom itself changes only when the pinch ends.
            if (this.pinchHelper.isScaling()) {
               canvas.scale(this.pinchHelper.getScale(), this.pinchHelper.getScale(), (float)this.centerX, (float)mapCY);
            }

            if (rot != 0.0F) {
               canvas.rotate(rot, (float)this.centerX, (float)mapCY);
            }

            canvas.drawColor(-16777216);
            // Fills the canvas black, then drawMap moves the center by the rotated delta and
            // paints the main area.
            this.drawMap(canvas, (float)dx, (float)dy, this.viewWidth, mapCH, directDraw, rot);
            // Pops the save from the start of the frame, undoing the child translation, pinch
            // scale and rotation.
            CyberJpMapView.restoreCanvas(canvas);
            int crossY;
            // Screen y of the main area's center, which lies below the strip when the strip is
            // shown.
            if (this.activity.childScreenEnabled) {
               crossY = MapConfig.childMapHeight + (this.viewHeight - MapConfig.childMapHeight) / 2;
            } else {
               crossY = this.centerY;
            }

            // The measure bitmap marks the pick point whenever a mode that picks the center is
            // active.
            if (this.activity.geoMeasure != null || this.hasLoader || this.activity.auxController != null || MapOverlay.navState != null && ui.MapState.isFigureEditing() || this.activity.printUtil != null) {
               canvas.drawBitmap(ui.MapState.getMeasureBitmap(this.activity), (float)(this.centerX - MapOverlay.pinOffsetX), (float)(crossY - MapOverlay.pinOffsetY), (Paint)null);
            }

            if (!directDraw) {
               ui.MapState.drawCompassButton(this.activity, canvas, this.activity.childScreenEnabled, this.buttonPressed);
            }

            // During a pinch, its message replaces the scale bar.
            if (this.pinchHelper.isScaling()) {
               this.activity.setPinchZoomDesc(MapConfig.getPinchMessage(this.zoomScale, this.pinchHelper.getScale()));
            } else if (DispSettingAct.isScaleBarOn(this.activity) && !this.activity.gpsController.cancelled) {
               this.activity.mapScale.drawScaleBar(canvas, directDraw);
            }

            if (DispSettingAct.isCenterScaleOn(this.activity)) {
               this.activity.mapScale.drawAt(this.centerX, crossY, canvas, this.activity.childScreenEnabled);
            }

            // With a coordinate system chosen, an altitude label for the center is set for the
            // grid, outside measure mode.
            boolean coordinateShown = DispSettingAct.getCoordSystem(this.activity) != 0;
            if (coordinateShown || DispSettingAct.isGridOn(this.activity)) {
               if (!MapOverlay.showMeasure && coordinateShown) {
                  CommonGraphics.extraLabel = AltitudeHelper.getAltitudeText(this.activity, (float)(this.centerLat / 1000000.0D), (float)(this.centerLon / 1000000.0D));
               }

               CommonGraphics.drawGrid(canvas, DispSettingAct.getCompassMode(this.activity), this.viewWidth, this.centerLon, this.centerLat, coordinateShown);
            }

            // A measure track, when present, is drawn instead of layerStack.
            if (this.activity.geoMeasure != null && this.activity.geoMeasure.track != null) {
               this.activity.geoMeasure.track.onDraw(canvas, directDraw);
            } else if (this.activity.layerStack != null) {
               this.activity.layerStack.onDraw(canvas, directDraw);
            }

            if (!directDraw && this.activity.compassControl != null) {
               this.activity.compassControl.drawCompass(this.centerX, crossY, canvas);
            }

            CommonGraphics.drawCrosshair(this.centerX, crossY, canvas);
            if (DispSettingAct.isCenterInfoOn(this.activity) && !MapOverlay.showMeasure) {
               CommonGraphics.drawCenterInfo(this.activity, canvas, this.centerX, crossY);
            }

            // Opens the view to touches after the first finished frame. While
            // ui.MapState.showLabels is set, as during moveTo's animation, it stays closed, so
            // onTouchEvent ignores input and continueScroll stops.
            if (!MapOverlay.skipTapOnce && !ui.MapState.showLabels) {
               MapOverlay.skipTapOnce = true;
            }
         }

      }
   }

   /**
    * Ignores every event until a frame has set skipTapOnce, and events the gesture detector
    * consumes. Otherwise it handles ACTION_DOWN, ACTION_UP, moves and pointer changes, and always
    * reports the event as handled.
    */
   @Override
   public boolean onTouchEvent(MotionEvent e) {
      if (this.activity != null && MapOverlay.skipTapOnce && !this.gestureDetector.onTouchEvent(e)) {
         int action = e.getAction();
         int eventX = (int)e.getX();
         int eventY = (int)e.getY();
         CyberJpMapView.setUserActive(this.activity, true);
         // A press stops kansei scrolling and resets the drag history. It then checks the
         // child-switch button, the compass, free mode and the pick modes, in that order.
         if (action == 0) {
            this.lastTouchX = eventX;
            this.lastTouchY = eventY;
            this.touchDown = true;
            this.recentDx[0] = this.recentDx[1] = 0;
            this.recentDy[0] = this.recentDy[1] = 0;
            if (this.kanseiScrolling) {
               logDebug("Kansei scroll canceled");
               this.kanseiScrolling = false;
            }

            // The child switch flips the strip at once, but its redraw waits for the release.
            if (ui.MapState.hitCompassButton(eventX, eventY)) {
               logDebug("ACTION_DOWN show child switch");
               this.buttonPressed[0] = true;
               this.activity.childScreenEnabled = !this.activity.childScreenEnabled;
            } else if (ui.MapState.hitCompass(eventX, eventY)) {
               logDebug("ACTION_DOWN CompassView");
               this.buttonPressed[1] = true;
               this.activity.compassControl.rotatedFlag = true;
            } else if (this.activity.geoMeasure == null && (this.activity.tileSourceSettings == null || !this.hasLoader) && this.activity.auxController == null && MapOverlay.navState == null && this.activity.printUtil == null) {
               // Free mode means no measure, no active loader, no aux controller, no navigation
               // and no print area. The press point is kept for tap detection at release, and a
               // press in the top 95 % of the strip turns on showCompass.
               this.downX = eventX;
               this.downY = eventY;
               ui.MapState.lastTapTime = System.currentTimeMillis() + 1000L;
               if (this.activity.childScreenEnabled && !MapOverlay.showCompass && (float)eventY < (float)MapConfig.childMapHeight * 0.95F) {
                  MapOverlay.showCompass = true;
                  this.activity.refreshOverlay();
                  this.requestDraw(0, 0, null);
               }
            } else {
               int eventCY;
               if (this.activity.childScreenEnabled) {
                  eventCY = (this.viewHeight - MapConfig.childMapHeight) / 2 + MapConfig.childMapHeight;
               } else {
                  eventCY = this.centerY;
               }

               // A press near the cross, within tapRadius sideways and from barWidth above to
               // barGap below, adds the center as a point for the first active mode: measure,
               // navigation, print, aux, then the loader.
               if (eventX > this.centerX - MapOverlay.tapRadius && eventX < this.centerX + MapOverlay.tapRadius && eventY > eventCY - MapOverlay.barWidth && eventY < eventCY + MapOverlay.barGap) {
                  logDebug("FIX measure point");
                  if (this.activity.geoMeasure != null) {
                     this.activity.geoMeasure.onTap(this.getCenter());
                     this.requestDraw(0, 0, null);
                  } else if (MapOverlay.navState != null) {
                     MapOverlay.navState.addFixPoint(this.getCenter());
                  } else if (this.activity.printUtil != null) {
                     this.activity.printUtil.setPosition(this.getCenter());
                     this.requestDraw(0, 0, null);
                  } else if (this.activity.auxController != null) {
                     this.activity.auxController.onPositionPicked(this.getCenter());
                     this.activity.auxController = null;
                  } else {
                     this.activity.tileSourceSettings.addPoint(this.getCenter());
                     this.requestDraw(0, 0, null);
                  }
               }
            }
         } else if (action == 1) {
            // On release, a pinch applies its zoom, a rotation applies its angle, and a strip
            // resize saves the height as setting 103. Otherwise taps, buttons and a possible
            // kansei scroll are handled.
            logDebug("ACTION_UP");
            this.touchDown = false;
            this.pinchHelper.setAnchor((MotionEvent)null);
            if (this.pinchHelper.isPinching()) {
               this.pinchHelper.finish();
               this.activity.setPinchZoomDesc((String)null);
               this.applyZoomByPinch(this.pinchHelper.getScale());
            } else if (this.pinchHelper.isRotating()) {
               ui.MapState.rotateBy(this.pinchHelper.getRotation());
               this.pinchHelper.finish();
               this.activity.setPinchZoomDesc((String)null);
               ui.MapState.applyRotation(true);
               this.requestDraw(0, 0, null);
            } else if (MapConfig.resizingChild) {
               MapConfig.resizingChild = false;
               DispSettingAct.putStringSetting(103, this.activity, String.valueOf(MapConfig.childMapHeight));
               this.requestDraw(0, 0, null);
            } else {
               if (MapOverlay.navState != null) {
                  MapOverlay.navState.finishShape(this);
               }

               // A scroll still held by the pinch helper is flushed, and release handling ends
               // there, so no tap or kansei scroll follows.
               if (this.pinchHelper.hasPendingScroll()) {
                  this.pinchHelper.flushScroll();
               } else {
                  if (this.buttonPressed[0]) {
                     this.buttonPressed[0] = false;
                     this.requestDraw(0, 0, null);
                  }

                  // Releasing the compass takes one of four branches: clear a pending map launch
                  // and reset the heading, call switchRenderer with false when the compass is
                  // initialized, post MapTask code 2, or call switchRenderer with true.
                  if (this.buttonPressed[1]) {
                     this.buttonPressed[1] = false;
                     this.activity.compassControl.rotatedFlag = false;
                     AppUtil.checkVbdi4App((Context)this.activity);
                     if (MainAct.hasPendingMapLaunch) {
                        MainAct.hasPendingMapLaunch = false;
                        MapOverlay.snappedHeading = 0;
                        this.requestDraw(0, 0, null);
                     } else if (MainAct.compassInitialized) {
                        this.activity.switchRenderer(false, this);
                        if (this.activity.selectedIndex2 >= 0) {
                           MainAct.hasPendingMapLaunch = true;
                           this.requestDraw(0, 0, null);
                        }
                     } else if (!MainAct.hasPendingTrackLaunch) {
                        this.handler.post(new MapTask(this, 2));
                     } else {
                        this.activity.switchRenderer(true, this);
                     }
                  }

                  // A tap is a release within tapSlop of the press on both axes. A tap near the
                  // cross runs the command stored in the center-tap setting, and a tap left
                  // unhandled goes to ui.MapState.onMapTap.
                  if (Math.abs(eventX - this.downX) < MapOverlay.tapSlop && Math.abs(eventY - this.downY) < MapOverlay.tapSlop) {
                     boolean handled;
                     if (this.lastTouchX > this.centerX - MapOverlay.tapSlop && this.lastTouchX < this.centerX + MapOverlay.tapSlop) {
                        int tapCY;
                        if (this.activity.childScreenEnabled) {
                           tapCY = (this.viewHeight - MapConfig.childMapHeight) / 2 + MapConfig.childMapHeight;
                        } else {
                           tapCY = this.centerY;
                        }

                        if (this.lastTouchY > tapCY - MapOverlay.tapSlop && this.lastTouchY < tapCY + MapOverlay.tapSlop) {
                           handled = this.handleCommand(Integer.parseInt(SettingsStore.getCtapCommand(this.activity)));
                           if (handled) {
                              AppUtil.checkVbdi4App((Context)this.activity);
                           }
                        } else {
                           handled = false;
                        }
                     } else {
                        handled = false;
                     }

                     if (!handled) {
                        ui.MapState.onMapTap(this.activity, this.lastTouchX, this.lastTouchY);
                     }
                  }

                  // For each axis the speed is the stronger of the last two deltas, by the sign of
                  // the newest: 5 then 8 gives 8, and -2 then -6 gives -6. A speed beyond 3 pixels
                  // on either axis starts kansei scrolling at the converted speed.
                  if (MapOverlay.smoothRotation) {
                     int aX = this.recentDx[0] > 0 ? Math.max(this.recentDx[0], this.recentDx[1]) : Math.min(this.recentDx[0], this.recentDx[1]);
                     int aY = this.recentDy[0] > 0 ? Math.max(this.recentDy[0], this.recentDy[1]) : Math.min(this.recentDy[0], this.recentDy[1]);
                     if (aX < -3 || aX > 3 || aY < -3 || aY > 3) {
                        int speedX = CyberJpMapView.toKanseiSpeed(this.activity, aX);
                        int speedY = CyberJpMapView.toKanseiSpeed(this.activity, aY);
                        logDebug("start kansei:" + speedX + "," + speedY);
                        this.kanseiScrolling = true;
                        this.continueScroll(speedX, speedY);
                     }
                  }
               }
            }
         } else if (this.touchDown && action == 2) {
            // Moves are handled while scaling, or when the pinch helper holds no scroll.
            if (this.pinchHelper.isScaling() || !this.pinchHelper.hasPendingScroll()) {
               int dx;
               int dy;
               // With two fingers, the delta follows their centroid. With pin rotation on, a turn
               // beyond 10 degrees sets the heading from it.
               if (this.pinchHelper.isMultiTouch()) {
                  Pair tmpPos = this.pinchHelper.getCentroid(e);
                  dx = this.pinchHelper.getLastX() - ((Integer)tmpPos.first).intValue();
                  dy = this.pinchHelper.getLastY() - ((Integer)tmpPos.second).intValue();
                  this.pinchHelper.setCentroid(tmpPos);
                  this.lastTouchX = (Integer)tmpPos.first;
                  this.lastTouchY = (Integer)tmpPos.second;
                  this.pinchHelper.update(e);
                  if (ui.MapState.pinRotate) {
                     this.pinchHelper.updateRotation(e);
                     int tmpRot = this.pinchHelper.getRotation();
                     if (Math.abs(tmpRot) > 10) {
                        MapOverlay.snappedHeading = tmpRot + MapOverlay.heading;
                        logDebug("rotationDegree=" + MapOverlay.snappedHeading);
                     }
                  }
               } else {
                  dx = this.lastTouchX - eventX;
                  dy = this.lastTouchY - eventY;
                  this.lastTouchX = eventX;
                  this.lastTouchY = eventY;
                  if (this.pinchHelper.handleRotateGesture(e)) {
                     ui.MapState.rotateBy(this.pinchHelper.getRotation());
                     this.requestDraw(0, 0, null);
                     return true;
                  }

                  // Resizing the strip follows the finger and clamps the height to 80..viewHeight
                  // - 1: dragging a 100-pixel strip up by 40 gives 80, not 60.
                  if (this.activity.childScreenEnabled && MapConfig.resizingChild) {
                     MapConfig.childMapHeight -= dy;
                     MapConfig.childMapHeight = Math.max(80, Math.min(this.viewHeight - 1, MapConfig.childMapHeight));
                     this.requestDraw(0, 0, null);
                     return true;
                  }
               }

               // dragging inside the child map moves by the child map's scale
               boolean childDrag;
               // A drag in the strip moves by the strip's scale, 2^(mapLevel - tileType): with
               // mapLevel 16 and tileType 14, a 10-pixel drag scrolls 40. Under a snapped heading
               // the delta is rotated as well, and such drags don't feed the speed history.
               if (MapOverlay.showCompass && ui.MapState.useChildScroll && (float)eventY < (float)MapConfig.childMapHeight * 0.95F && this.tileType != this.mapLevel) {
                  double factor = Math.pow(2.0D, (double)(this.mapLevel - this.tileType));
                  dx = (int)((double)dx * factor);
                  dy = (int)(factor * (double)dy);
                  if (MapOverlay.snappedHeading != 0) {
                     double dRad = Math.atan2((double)dy, (double)dx);
                     double dL = Math.sqrt((double)(dy * dy + dx * dx));
                     dRad -= Math.toRadians((double)MapOverlay.snappedHeading);
                     dx = (int)(Math.cos(dRad) * dL);
                     dy = (int)(Math.sin(dRad) * dL);
                  }

                  childDrag = true;
               } else {
                  childDrag = false;
               }

               // A navigation shape takes the point as a vertex instead of scrolling.
               if (MapOverlay.navState != null && MapOverlay.navState.addVertex(eventX, eventY, MapOverlay.mapMatrix)) {
                  this.requestDraw(0, 0, null);
               } else {
                  this.requestDraw(dx, dy, null);
                  if (MapOverlay.smoothRotation && !childDrag) {
                     this.recentDx[1] = this.recentDx[0];
                     this.recentDx[0] = dx;
                     this.recentDy[1] = this.recentDy[0];
                     this.recentDy[0] = dy;
                  }

                  ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
               }
            }
         } else if (this.pinchHelper.isPointerDown(action)) {
            // A second finger starts a pinch, limited so the zoom stays within minZoom..maxZoom.
            // At scale 10 and density 1, the factor may range from 0.5 to 4.
            logDebug("ACTION_POINTER_DOWN");
            if (this.pinchHelper.getPointerCount(e) >= 2 && this.pinchHelper.startPinch(e)) {
               logDebug("pinch start");
               this.pinchHelper.setScaleLimits((float)minZoom / (float)this.zoomScale, (float)maxZoom / (float)this.zoomScale);
            }
         } else if (this.pinchHelper.isPointerUp(action)) {
            // Lifting a finger ends the pinch, applies its zoom and resumes the drag from the
            // helper's last point.
            logDebug("ACTION_POINTER_UP");
            logDebug("pinch finish");
            this.pinchHelper.finish();
            this.lastTouchX = this.pinchHelper.getLastX();
            this.lastTouchY = this.pinchHelper.getLastY();
            this.activity.setPinchZoomDesc((String)null);
            this.applyZoomByPinch(this.pinchHelper.getScale());
            if (ui.MapState.applyRotation(true)) {
               this.requestDraw(0, 0, null);
            }
         }
      }

      return true;
   }

   /**
    * A trackball press acts like the center key, or adds the center as a point in measure or
    * loader mode. Rolling scrolls by the converted distance.
    */
   @Override
   public boolean onTrackballEvent(MotionEvent e) {
      if (this.activity != null) {
         if (this.kanseiScrolling) {
            logDebug("Kanse scroll canceled");
            this.kanseiScrolling = false;
         }

         int action = e.getAction();
         if (action == 0) {
            logDebug("Trackball pushed");
            if (this.activity.geoMeasure == null && this.activity.tileSourceSettings == null) {
               this.handleCommand(CyberJpMapView.toKeyAction(23, 0));
            } else {
               logDebug("FIX measure point");
               if (this.activity.geoMeasure != null) {
                  this.activity.geoMeasure.onTap(this.getCenter());
                  this.requestDraw(0, 0, null);
               } else {
                  this.activity.tileSourceSettings.addPoint(this.getCenter());
                  this.requestDraw(0, 0, null);
               }
            }
         } else if (action == 2) {
            int[] dxy = CyberJpMapView.trackballToScroll(e);
            this.requestDraw(dxy[0], dxy[1], null);
            ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
         }
      }

      return true;
   }

   /**
    * Keys go through handleCommand first. A key that toKeyAction maps to 1000 falls through to the
    * scrolling keys, and a key with no scroll goes to the superclass.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent e) {
      if (this.activity == null) {
         return true;
      } else {
         if (this.kanseiScrolling) {
            logDebug("Kansei scroll canceled");
            this.kanseiScrolling = false;
         }

         boolean keyAccepted = this.handleCommand(CyberJpMapView.toKeyAction(keyCode, e.getMetaState()));
         if (!keyAccepted) {
            int[] dxy = CyberJpMapView.keyToScroll(keyCode);
            if (dxy != null) {
               this.requestDraw(dxy[0], dxy[1], null);
               ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
               return true;
            } else {
               return super.onKeyDown(keyCode, e);
            }
         } else {
            // Back in measure mode sets backPressed and starts the long-press, and onKeyUp
            // consumes the flag to show the measure menu.
            if (keyCode == 4 && this.activity.geoMeasure != null) {
               MapOverlay.backPressed = true;
               CyberJpMapView.startBackLongPress(this.activity, this.handler, true);
            }

            return true;
         }
      }
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (this.activity != null && keyCode == 4 && this.activity.geoMeasure != null && MapOverlay.backPressed) {
         MapOverlay.backPressed = false;
         CommonGraphics.showMeasureMenu(this.activity, this.centerLonE6, this.centerLatE6);
         return true;
      } else {
         return false;
      }
   }

   /**
    * When the window becomes visible, the layer type is reset: hardware when rotation is enabled
    * in settings, software otherwise.
    */
   @Override
   protected void onWindowVisibilityChanged(int visibility) {
      logDebug("onWindowVisibilityChanged:" + visibility);
      if (visibility == 0) {
         MapOverlay.hasRotation = SettingsStore.isUhwc2(this.getContext());
         this.setLayerType(MapOverlay.hasRotation ? 2 : 1, null);
      }
   }

   /**
    * Runs a map command and returns false only for 1000, meaning not handled. With no activity, it
    * reports every command as handled.
    */
   public final boolean handleCommand(int cmd) {
      if (this.activity == null) {
         return true;
      } else {
         boolean keyAccepted = true;
         if (cmd == 10) {
            this.zoomIn();
         } else if (cmd == 11) {
            this.zoomOut();
         } else if (cmd == 12) {
            this.activity.childScreenEnabled = !this.activity.childScreenEnabled;
         } else if (cmd == 90) {
            if (this.activity.geoMeasure != null) {
               if (this.activity.geoMeasure.rollbackLastPoint()) {
                  this.activity.geoMeasure = null;
                  logDebug("geoMeasure = null");
               }

               CommonGraphics.showMeasureMenu(this.activity, this.centerLonE6, this.centerLatE6);
               this.requestDraw(0, 0, null);
            } else if (MapOverlay.navState != null) {
               MapOverlay.navState.handleBack(this);
            } else if (this.activity.tileSourceSettings != null) {
               if (this.activity.tileSourceSettings.undoLastPoint()) {
                  this.activity.tileSourceSettings = null;
                  logDebug("bLoader = null");
               }

               this.requestDraw(0, 0, null);
            } else if (this.activity.auxController != null) {
               this.activity.auxController.reset();
               this.activity.auxController = null;
               this.requestDraw(0, 0, null);
            } else {
               this.activity.handleMenuCommand(29);
            }
         } else if (cmd != 1000) {
            // Any other command except 1000 goes to the activity menu.
            this.activity.handleMenuCommand(cmd);
         } else {
            keyAccepted = false;
         }

         return keyAccepted;
      }
   }

   /**
    * Sets the center from degrees and loads the named map. Without an activity, only the center,
    * id and scale change. A zoom index outside zoomLevels leaves the scale as it is.
    */
   public final void setMapPosition(double lon, double lat, int index, String mapId) {
      this.setCenterRaw(lon * 1000000.0D, 1000000.0D * lat);
      this.mapId = mapId;
      if (this.activity != null) {
         TileInfo mapInfo = ExternalMapUtil.readMapInfo(this.activity, mapId);
         this.setTileInfo(mapInfo);
         if (this.tileCache != null) {
            this.tileCache.setMapSettings(this.mapId, mapInfo);
         }

         if (this.overlayLayer != null) {
            this.overlayLayer.setZoomParams(SettingsStore.isNu4500(this.activity), this.tileType, 0, 0, 0);
         }
      }

      if (index >= 0 && index < zoomLevels.length) {
         this.zoomScale = zoomLevels[index];
      }

      CyberJpMapView.postStartRefresh((Activity)this.activity);
   }

   @Override
   public final void clear() {
      this.requestDraw(0, 0, null);
   }

   /**
    * Draws straight onto the given canvas, and onDraw then treats the pass as direct.
    */
   @Override
   public final void drawOn(Canvas canvas) {
      this.requestDraw(0, 0, canvas);
   }

   /**
    * Zoom in is enabled while a larger scale exists before the current index, and zoom out while a
    * smaller one follows it.
    */
   public final void updateZoomControls(ZoomControls controls) {
      int index = GeoUtil.findRotatedIndex(zoomLevels, this.zoomScale);
      controls.setIsZoomInEnabled(index > 0);
      controls.setIsZoomOutEnabled(index < zoomLevels.length - 1);
   }

   /**
    * Returns longitude and latitude in degrees plus a fixed third value.
    */
   @Override
   public final double[] getCenter() {
      double[] ret = new double[]{this.centerLon / 1000000.0D, this.centerLat / 1000000.0D, 18000.0D};
      logDebug("getCenter:" + ret[0] + "," + ret[1] + "," + ret[2]);
      return ret;
   }

   /**
    * Converts the target into a pixel delta. A move within MapOverlay.touchRange on both axes is
    * animated over the curve's steps when animate is set; any other move jumps at once. With
    * lonScale 40,000, a move of 0.01 degree is 10,000 units, or 400 pixels.
    */
   @Override
   public final void moveTo(double lon, double lat, boolean animate) {
      if (this.activity != null) {
         int deLon = (int)(1000000.0D * lon) - this.centerLonE6;
         int deLat = (int)(1000000.0D * lat) - this.centerLatE6;
         int dx = (int)((float)deLon * this.lonScale / 1.0E6F);
         int dy = -((int)((float)deLat * this.latScale / 1.0E6F));
         logDebug("pdx,pdy=" + dx + "," + dy);
         CyberJpMapView.postStartRefresh((Activity)this.activity);
         if (animate && Math.abs(dx) < MapOverlay.touchRange && Math.abs(dy) < MapOverlay.touchRange) {
            float[] curve;
            if (this.activity.activeTrackPoint == null) {
               curve = CyberJpMapView.moveCurve;
            } else {
               curve = CyberJpMapView.moveCurveTracking;
            }

            ui.MapState.showLabels = true;
            MapOverlay.skipTapOnce = false;
            this.animateCenter(this.centerLonE6, this.centerLatE6, deLon, deLat, curve.length, 1000000.0D * lon, 1000000.0D * lat, curve);
         } else {
            this.setCenterRaw(1000000.0D * lon, 1000000.0D * lat);
            this.requestDraw(0, 0, null);
            ImageLoader.postRequest(this.centerLonE6, this.centerLatE6, this.activity.childScreenEnabled ? this.viewHeight - MapConfig.childMapHeight : this.viewHeight);
         }

      }
   }

   /**
    * Animates to the middle of the current bounds: left 100,000,000 and right 100,200,000 give
    * longitude 100.1.
    */
   public final void moveToMapCenter() {
      float cLon = (float)(this.minLon + this.maxLon) / 2.0F / 1.0E6F;
      float cLat = (float)(this.minLat + this.maxLat) / 2.0F / 1.0E6F;
      this.moveTo((double)cLon, (double)cLat, true);
   }

   /**
    * Takes a scale value, not an index. It updates the scale bar, zoom controls and overlays, and
    * redraws unless skipRedraw is set.
    */
   public final void setZoomIndex(int newZoomScale, boolean skipRedraw) {
      if (this.activity != null) {
         this.zoomScale = newZoomScale;
         this.activity.mapScale.updateFromGeoFixed(this.centerLonE6, this.centerLatE6, this.centerX, this.viewWidth, MainAct.densityScale * (float)this.zoomScale / 10.0F, this.lonScale);
         this.activity.updateZoomControls();
         CyberJpMapView.postStartRefresh((Activity)this.activity);
         CyberJpMapView.setUserActive(this.activity, false);
         lastRedrawTime = 0L;
         this.activity.refreshOverlay();
         if (!skipRedraw) {
            this.requestDraw(0, 0, null);
         }

      }
   }

   public final void redraw() {
      this.requestDraw(0, 0, null);
   }

   /**
    * Reports a fixed 2 and the current index in zoomLevels, recomputed only when the scale has
    * changed.
    */
   @Override
   public final int[] getSelectedIds() {
      if (this.zoomScale == this.cachedZoomScale) {
         return this.zoomStatus;
      } else {
         int now = GeoUtil.findRotatedIndex(zoomLevels, this.zoomScale);
         this.zoomStatus[0] = 2;
         this.zoomStatus[1] = now;
         this.cachedZoomScale = this.zoomScale;
         if (MainAct.debugMode) {
            logDebug("getZoomStatus:" + this.zoomStatus[0] + "," + this.zoomStatus[1]);
         }

         return this.zoomStatus;
      }
   }

    /** A visible map draws through a hardware layer, a hidden one in software. */
    @Override
    public final void setVisible(final boolean visible) {
        setLayerType(visible ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }
}
