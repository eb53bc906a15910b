/*
 * Draws a map on a GLSurfaceView that is also its own renderer, and keeps a small Canvas-drawn
 * minimap beside it. Most shared state lives in the TileRenderer held in mapState: touch input and
 * the scroll helpers move its center through panMap, which recomputes the bearing and matrices and
 * asks for a frame, and onDrawFrame then draws background, tile meshes, polylines, markers,
 * crosshair and location shapes from that state on the GL thread. onSurfaceCreated sets
 * pendingSurfaceInit, and onSurfaceChanged then does one full setup pass of loaders, projection
 * and minimap, clearing the flag. surfaceDestroyed stops and drops the loaders and sets the flag
 * again, so the next surface gets a fresh setup. Work that touches views is posted to the
 * renderer's Handler as numbered ViewUpdateTask kinds instead of being done on the GL thread.
 */
package com.selrovio.chizroid.gles20;

import app.ui.StringUtil;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;

import app.math.AngleAverager;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import view.ViewHolder;

import app.ui.AppUtil;
import app.ui.CellSourceParser;
import app.ui.CommonGraphics;
import app.ui.ExternalMapUtil;
import app.ui.GeoJsonParser;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.MapOverlay;
import app.ui.MapViewTask3;
import app.ui.Pair;
import app.ui.LoaderThread;
import app.ui.ImageLoader2;
import app.ui.SettingsStore;
import app.ui.TileImageLoader;
import app.ui.TileInfo;
import app.ui.TileMapUtil;
import app.ui.StatusInfo;
import app.ui.Waypoint;

import app.geojson.AltitudeTileLoader;
import app.geojson.DoubleTapHandler;
import app.geojson.ExternalImageLayer;
import app.geojson.GlUtils;
import app.geojson.MapCamera;
import app.geojson.LayerState;
import app.geojson.RenderTask;
import app.geojson.Mat4;
import app.geojson.PolylineLayer;
import app.geojson.SimpleGestureListener;
import app.geojson.Texture;
import app.geojson.IndexedMeshData;
import app.geojson.TileMarker;
import app.geojson.TileRenderer;
import app.geojson.VertexData;
import app.geojson.ViewRenderTask;
import app.geojson.ViewUpdateTask;

@TargetApi(14)
public class GlesMapView extends GLSurfaceView implements GLSurfaceView.Renderer {

  /**
   * The last two horizontal drag deltas, newest at index 0, recorded on ACTION_MOVE only while
   * MapOverlay.smoothRotation is set. They are zeroed on ACTION_DOWN and read on ACTION_UP to
   * decide whether kanseiStep starts.
   */
  public final int[] dx = {0, 0};
  /**
   * Vertical counterpart of dx, with the same order and reset rule.
   */
  public final int[] dy = {0, 0};
  /**
   * Gets every touch event first in onTouchEvent; when it reports the event consumed, none of the
   * pan, pinch or rotate handling runs for that event.
   */
  public final GestureDetector gestureDetector;
  public TextView latLonView;
  public SimpleDateFormat timeFormat;
  /**
   * Toggled only by toggleMinimap. While true, panMap posts a minimap redraw after each move, and
   * a touch inside the minimap hit rectangle closes it.
   */
  public boolean minimapVisible;
  /**
   * minimapLeft, minimapTop and minimapBottom form the touch rectangle, in this view's pixels,
   * that closes the minimap. It is open on the right, so any touch right of minimapLeft between
   * top and bottom counts.
   */
  public int minimapBottom;
  /**
   * Left x where drawMap places the minimap_c icon, so its right edge meets the minimap's right
   * edge.
   */
  public int minimapRight;
  /**
   * Top y of the minimap_c icon inside the minimap bitmap, so its bottom edge meets the minimap's
   * bottom edge.
   */
  public int closeIconTop;
  public int minimapTop;
  public int minimapLeft;
  /**
   * Height of the horizontal band near the bottom where, in zoomByDrag mode, a horizontal drag
   * zooms instead of rotating.
   */
  public int zoomBarHeight;
  /**
   * Gap between the bottom of the view and the lower edge of the zoom band.
   */
  public int zoomBarMargin;
  /**
   * When true and no pinch is active, a one-finger move zooms or rotates the map rather than
   * panning it.
   */
  public boolean zoomByDrag;

  /**
   * Zoom level of the minimap, set three below mapState.zoomLevel in onSurfaceChanged.
   */
  public int zoomLevel;
  /**
   * 2 to the power of the zoom difference (always 8 with the current setup), used to scale marker
   * pixel positions from the main zoom down to the minimap zoom.
   */
  public int tileDivisor;
  public boolean touchDown;
  /**
   * Compass display mode from DispSettingAct. Any nonzero value makes panMap post ViewUpdateTask
   * kind 2 and keeps mapState.forceVisible on.
   */
  public int dispFlag;
  /**
   * Canvas scale for the minimap; values other than 1 shrink the map area that fits in the bitmap.
   */
  public float mapScale;

  /**
   * Earliest time at which panMap may again clear the tile loaders' queues; it starts at 0, so the
   * first pan always clears them.
   */
  public long lastRefreshTime;

  public Object unused;

  /**
   * Tile loader for the minimap only, at zoomLevel. It is recreated in each setup pass and stopped
   * in surfaceDestroyed.
   */
  public TileImageLoader tileCache;
  public final GlesMapAct activity;
  /**
   * Kind 3 update task. It is both the minimap loader's idle task and the callback stored with
   * each missing minimap tile request, so arriving tiles cause a redraw.
   */
  public final ViewUpdateTask redrawTask = new ViewUpdateTask(this, 3);


  public GlesMapView(Context context, AttributeSet attrs) {
    super(context, attrs);

    debugLog = AppUtil.isDebuggable(context); // 引数 context は、必ず GlesMapAct でなければならない
    logDebug("new GLSurfaceView");

    activity = (GlesMapAct) context;


    // Single-pointer gestures and double taps both go to listeners built around this view.
    gestureDetector = new GestureDetector(context, new SimpleGestureListener(this));
    gestureDetector.setOnDoubleTapListener(new DoubleTapHandler(this));

    // The renderer state is created from the activity's layer configuration; everything below
    // fills in its sources before the first surface callback.
    mapState = new TileRenderer(activity, activity.mapConfig);

    // Kinds 4 and 5 are update tasks the renderer can post back to this view.
    mapState.repaintTask = new ViewUpdateTask(this, 4);

    mapState.usePreloadedTiles = activity.useWmtHireso;

    mapState.mapInfo = activity.wmtLayer;
    mapState.trackInfo = activity.layerInfo;
    mapState.viewHolder = new ViewHolder(this);
    LayerState config = activity.mapConfig;
    // Layer type 7 reads extra map info keyed by layerKey. When the read yields null,
    // externalLayer stays as it was and later code treats the map as having no external layer.
    if (config.layerType == 7) {
      TileInfo tmpWmInf = ExternalMapUtil.readMapInfo(activity, config.layerKey);
      if (tmpWmInf != null) {
        mapState.externalLayer = tmpWmInf;
      }
    }
    mapState.textureCache = new ViewUpdateTask(this, 5);

    // the centre comes in as p3/p2, kept in maxZoom/minZoom (centerLat/centerLon hold p11/p12, the headings)
    float lon = activity.mapConfig.maxZoom;
    float lat = activity.mapConfig.minZoom;
    // Degrees are scaled by one million and truncated to int, so 139.7671 becomes 139767100; the
    // full ±180 range fits in an int.
    int centerXE6 = (int) (lon * 1000000f);
    mapState.centerXE6 = centerXE6;
    int centerYE6 = (int) (lat * 1000000f);
    mapState.centerYE6 = centerYE6;

    final TileRenderer r = mapState;
    // Without a map activity the pixel center is left uncomputed; panMap also skips the reverse
    // conversion in that case.
    if (r.mapAct == null) {
      return;
    }
    int[] centerXY = new int[2];
    // Converts the micro-degree center to world pixels at the renderer's zoom, which is the
    // coordinate space panMap moves in.
    GeoUtil.latLonToPixel(centerXE6, centerYE6, r.zoomLevel, centerXY);
    r.centerX = centerXY[0];
    r.centerY = centerXY[1];
  }


  /**
   * Set from the app's debuggable flag in the constructor; logDebug prints only when it is true.
   */
  public static boolean debugLog;

  public static void logDebug(String s) {
    if (debugLog) {
      Log.d("**chiz GlesMapView", s);
    }
  }

  /**
   * One step of an animated scroll toward (endXE6, endYE6). Despite the E6 names, the targets are
   * subtracted from centerX and centerY, so they are in the renderer's pixel space.
   */
  public final void scrollMap(int xE6, int yE6, int baseXE6, int baseYE6, int repeatCountParam, int endXE6, int endYE6, float[] paramArrayOfFloat) {
    if (mapState == null) {
      return;
    }

    GlesMapAct act = activity;
    if (act == null || act.isFinishing()) {
      return;
    }

    // While more than one repeat remains and the center is more than 3 pixels from the end point
    // on either axis, the map moves to the intermediate point and another step is scheduled.
    if (repeatCountParam > 1 &&
        (Math.abs(mapState.centerX - endXE6) > 3 || Math.abs(mapState.centerY - endYE6) > 3)) {
      // The pixel difference is multiplied by zoomRatio because panMap divides by it. With xE6 -
      // centerX = 100 and zoomRatio 2, panMap gets 200 and adds 200 / 2 = 100, landing exactly on
      // xE6. The true flag skips the bearing rotation, since the target is already in map axes.
      panMap((int) ((xE6 - mapState.centerX) * mapState.zoomRatio),
          (int) ((yE6 - mapState.centerY) * mapState.zoomRatio), true);
      ViewRenderTask task = new ViewRenderTask(this, xE6, baseXE6, paramArrayOfFloat, repeatCountParam, yE6, baseYE6, endXE6, endYE6);

      // The next step runs on the renderer's Handler 20 ms later and carries the base, end and
      // float array along.
      mapState.handler.postDelayed(task, 20);
      return;
    }

    // Final step: a direct jump to the end point with the same scaling.
    panMap((int) ((endXE6 - mapState.centerX) * mapState.zoomRatio),
        (int) ((endYE6 - mapState.centerY) * mapState.zoomRatio), true);

  }


  /**
   * Moves the map center by a screen delta, refreshes derived state and requests a frame. flag2
   * true means the delta is already in map axes and skips the throttled marker update. panMap(0,
   * 0, false) is used as a refresh that only recomputes bearing and matrices and posts minimap and
   * compass redraws.
   */
  public final void panMap(int dx, int dy, boolean flag2) {
    final TileRenderer r = mapState;
    // Before the first surface setup the renderer has no size, so nothing is moved or drawn.
    if (r.viewHeight == 0 || r.viewWidth == 0) {
      return;
    }
    GlesMapAct act = activity;
    if (act == null) {
      return;
    }

    // Bearing is the negated sum of the snapped heading and, if the compass is on, the adjusted
    // azimuth; onDrawFrame and the crosshair use it.
    float compAngle = (act.compassEnabled ? act.compassSensor.getAdjustedAzimuth() : 0.0F);
    r.bearing = -MapOverlay.snappedHeading - compAngle;

    if (dx != 0 || dy != 0) {
      // A screen drag on a rotated map is turned into map axes through polar form. With bearing
      // 90, dx 10 and dy 0 the angle becomes -π/2, giving dx 0 and dy -10.
      if (!flag2 && r.bearing != 0.0F) {
        float angle = (float) Math.atan2(dy, dx);
        float spd = (float) Math.sqrt(dx * dx + dy * dy);
        double realAngle = angle - (float) Math.toRadians(r.bearing);
        dx = (int) ((float) Math.cos(realAngle) * spd);
        dy = (int) (spd * (float) Math.sin(realAngle));
      }

      if (dx != 0 || dy != 0) {
        // Screen pixels are divided by zoomRatio to get world pixels; at zoomRatio 2 a 40 pixel
        // drag moves the center 20 pixels.
        r.centerX += (dx / r.zoomRatio);
        r.centerY += (dy / r.zoomRatio);
        if (r.mapAct != null) {
          int[] tmpForMicroDeg = r.tmpPoint;
          // The micro-degree center is kept in step with the pixel center using the shared scratch
          // array tmpPoint.
          GeoUtil.pixelToMicroDeg(tmpForMicroDeg, r.centerX, r.centerY, r.zoomLevel);
          r.centerXE6 = tmpForMicroDeg[0];
          r.centerYE6 = tmpForMicroDeg[1];
        }
        CyberJpMapView.notifyMapMoved(act);

        // Stamps the shared draw time and clears both loaders' pending queues at most once every
        // 250 ms, so tiles requested for positions the user has already left are dropped.
        if ((TileMapView.lastDrawTime = System.currentTimeMillis()) > lastRefreshTime) { // lastRefreshTime の初期値は 0
          TileImageLoader tmpCache = r.tileImageLoader;
          if (tmpCache != null) {
            tmpCache.clearQueue();
          }
          tmpCache = r.hillTileLoader;
          if (tmpCache != null) {
            tmpCache.clearQueue();
          }
          lastRefreshTime = TileMapView.lastDrawTime + 250L;
        }
      }

      // Markers already built are refreshed through a throttled update on normal drags; if they
      // are not built yet, a full prepare runs whatever flag2 is.
      if (r.markersUpToDate) {
        if (!flag2) {
          r.throttleUpdate();
        }
      } else {
        r.prepareMarkers(false);
      }
    }

    // The accumulated pan offset uses the same screen-to-world division as the center.
    r.panX += (dx / r.zoomRatio);
    r.panY += (dy / r.zoomRatio);
    long now = System.currentTimeMillis();
    Handler handler = r.handler;
    // The delayed touch task is posted 1500 ms ahead at most once per 100 ms window, so a stream
    // of moves does not flood the Handler.
    if (now > r.nextRefreshTime + 100) {
      r.nextRefreshTime = now;
      handler.postDelayed(r.onTouchTask, 1500);
    }
    // A NullPointerException from the visible-tile update is swallowed and printed only in debug
    // builds.
    try {
      r.updateVisibleTiles(false);
    } catch (NullPointerException e) {
      if (GlesMapAct.debugLog) {
        e.printStackTrace();
      }
    }

    // Matrices must be updated before requestRender so the next frame uses the new position.
    r.updateMatrices(dx, dy);
    requestRender();

    // Minimap and compass views are updated from the Handler instead of here.
    if (minimapVisible) {
      handler.post(new ViewUpdateTask(this, 1));
    }
    if (dispFlag != 0) {
      handler.post(new ViewUpdateTask(this, 2));
    }
  }

  /**
   * One step of a decaying pan. Each axis moves two units closer to zero, so 7 gives steps of 5, 3
   * and 1 and then 0; values from -2 to 2 become 0.
   */
  public final void kanseiStep(int xE6, int yE6) {
    TileRenderer r;
    // Stops as soon as kanseiScrolling is cleared, which ACTION_DOWN does, so a new touch halts
    // the motion.
    if (!kanseiScrolling || (r = mapState) == null) {
      return;
    }
    int xE62 = (xE6 > 2) ? xE6 - 2 : ((xE6 < -2) ? xE6 + 2 : 0);
    int yE62 = (yE6 > 2) ? yE6 - 2 : ((yE6 < -2) ? yE6 + 2 : 0);
    // Uses map-rotation aware panning (flag2 false), because the speeds come from screen drags.
    panMap(xE62, yE62, false);
    r.refreshTiles();
    if (xE62 != 0 || yE62 != 0) {
      // The reduced speeds go into a task posted 20 ms later; once both reach zero no task is
      // posted and the flag is cleared.
      r.handler.postDelayed(new MapViewTask3(this,
          xE62, yE62, 7), 20);
    } else {
      kanseiScrolling = false;
    }
  }

  public View minimapOpenButton;

  /**
   * Shows the minimap with a 200 ms fade from 0.3 alpha, or hides it at once, and shows the open
   * button only while the minimap is hidden.
   */
  public final void toggleMinimap() {
    minimapVisible = !minimapVisible;
    if (minimapVisible) {
      Animation anim = new AlphaAnimation(0.3f, 1.0f);
      anim.setDuration(200);
      minimapView.setAnimation(anim);
      minimapView.setVisibility(VISIBLE);
    } else {
      minimapView.setVisibility(INVISIBLE);
    }
    minimapOpenButton.setVisibility(minimapVisible ? GONE : VISIBLE);
    // forceVisible stays on while either the minimap or a compass mode needs the location shape
    // drawn in onDrawFrame.
    mapState.forceVisible = minimapVisible || dispFlag != 0;
    // The zero pan refreshes state and, when the minimap is now visible, posts its redraw.
    panMap(0, 0, false);
  }

  /**
   * Renderer state shared by the touch, scroll and draw code of this view.
   */
  public final TileRenderer mapState;
  /**
   * Scaled pin bitmaps for the minimap keyed by pin id, decoded once and recycled in
   * surfaceDestroyed.
   */
  public final HashMap iconBitmaps = new HashMap();
  /**
   * Indices of markers hidden from the minimap because an earlier marker took their grid cell.
   * Null means the grid pass has not run yet.
   */
  public HashSet skippedMarkers = null;
  /**
   * lastTouchX and lastTouchY hold the previous pointer position, or the position the gesture
   * handler reports, used to compute move deltas.
   */
  public int lastTouchY;
  public int lastTouchX;
  /**
   * The minimap ImageView, looked up in onSurfaceChanged.
   */
  public ImageView minimapView;
  /**
   * viewWidth and viewHeight are the minimap view's size, not the GL surface size, which the
   * renderer keeps on its own.
   */
  public int viewHeight;
  public int viewWidth;
  /**
   * The bitmap currently shown in the minimap, recycled when a new one replaces it.
   */
  public Bitmap frameBitmap;
  public Bitmap arrowBitmap;
  public Bitmap minimapBitmap;
  public Paint borderPaint;
  public int strokeWidth;
  public int arrowLeft;
  public int arrowTop;

  /**
   * Renders the minimap into a new RGB_565 bitmap: tiles at zoomLevel around the center, pin
   * markers, the center arrow, a border and the minimap_c icon, then swaps it into minimapView. It
   * returns without drawing until a minimap loader exists.
   */
  public static void drawMap(GlesMapView view) {
    final GlesMapView v = view;
    TileImageLoader mcMapImage = v.tileCache;
    if (mcMapImage == null) {
      return;
    }

    int[] centerXY = new int[2];
    // Center in world pixels at the minimap zoom, from the renderer's micro-degree center.
    GeoUtil.latLonToPixel(v.mapState.centerXE6, v.mapState.centerYE6, v.zoomLevel, centerXY);
    final int px = centerXY[0];
    final int py = centerXY[1];

    Bitmap bmp = Bitmap.createBitmap(v.viewWidth, v.viewHeight, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bmp);
    canvas.drawColor(Color.WHITE);

    int vw = v.viewWidth;
    int vh = v.viewHeight;

    // A canvas scale enlarges everything, so the map area is divided by it. A 300 pixel view at
    // mapScale 1.5 covers 200 map pixels.
    if (v.mapScale != 1.0f) {
      canvas.save();
      canvas.scale(v.mapScale, v.mapScale);
      vw /= v.mapScale;
      vh /= v.mapScale;
    }

    int leftPixel = px - vw / 2;
    int topPixel = py - vh / 2;
    int rightPixel = leftPixel + vw;
    int bottomPixel = topPixel + vh;

    // Tiles are 256 pixels, so leftPixel 1000 starts at tile 3 with a draw offset of -(1000 % 256)
    // = -232.
    int xTileMin = leftPixel / 256;
    int xTileMax = rightPixel / 256;
    int yTileMin = topPixel / 256;
    int yTileMax = bottomPixel / 256;

    int xDrawPosMC = -(leftPixel % 256);
    int yDrawPos = -(topPixel % 256);

    TileImageLoader cache = v.tileCache;
    ViewUpdateTask updTask = v.redrawTask;
    int xTile;
    int xDrawPos;
    for (int yTile = yTileMin; yTile <= yTileMax; yTile++) {
      for (xTile = xTileMin, xDrawPos = xDrawPosMC; xTile <= xTileMax; xTile++, xDrawPos += 256) {
        String imageKey = TileImageLoader.joinKey(xTile, yTile, v.zoomLevel, -1);
        Bitmap tileBitmap = (Bitmap) cache.bitmapCache.get(imageKey);

        // A missing tile is queued with the redraw task and the loader's semaphore is released to
        // wake it; the cell stays white until the redraw after it arrives.
        if (tileBitmap == null) {
          // Request the missing tile; the redraw task repaints when it arrives
          imageKey = TileImageLoader.joinKey(xTile, yTile, v.zoomLevel, -1);
          cache.requestQueue.put(imageKey, updTask);
          cache.wakeSignal.release();
        } else {
          canvas.drawBitmap(tileBitmap, xDrawPos, yDrawPos, null);
        }
      }

      yDrawPos += 256;
    }

    if (v.mapScale != 1.0f) {
      canvas.restore();
    }

    // Arrow and icon bitmaps are decoded once, on the first draw. The arrow is scaled to 60
    // percent, centered horizontally, with its bottom edge on the vertical center.
    if (v.arrowBitmap == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      Bitmap arrow = BitmapFactory.decodeResource(v.activity.getResources(), R.drawable.arrowg_r, options);
      Matrix matrix = new Matrix();
      matrix.postScale(0.6f, 0.6f);
      v.arrowBitmap = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
      arrow.recycle();
      v.arrowLeft = v.viewWidth / 2 - v.arrowBitmap.getWidth() / 2;
      v.arrowTop = v.viewHeight / 2 - v.arrowBitmap.getHeight();

      v.minimapBitmap = BitmapFactory.decodeResource(v.activity.getResources(), R.drawable.minimap_c, options);
      v.minimapRight = v.viewWidth - v.minimapBitmap.getWidth();
      v.closeIconTop = v.viewHeight - v.minimapBitmap.getHeight();
    }

    // Marker positions are projected in unscaled bitmap pixels, so the full view size is restored.
    vw = v.viewWidth;
    vh = v.viewHeight;

    TileMarker[] markers = v.mapState.markerEntries;
    if (markers != null && markers.length != 0) {
      // Anchor offsets are scaled by density times 0.7, matching the 0.7 scaling applied to the
      // pin bitmaps below.
      float scale = GlesMapAct.screenDensity * 0.7f;
      int areaWidth = rightPixel - leftPixel;
      int areaHeight = bottomPixel - topPixel;
      int cnt2;
      HashSet gridTbl;
      // The marker array can change on another thread, so it is read under tileLock and checked
      // for null again inside the lock.
      synchronized (TileRenderer.tileLock) {
        if (v.mapState.markerEntries != null) {
          int gridSize;
          if (v.skippedMarkers == null) {
            // First pass: markers that share a grid cell with an earlier one are skipped from now on
            v.skippedMarkers = new HashSet();
            gridTbl = new HashSet();
            // Grid cells are 15 density units wide, with a floor of 1 pixel so the division below
            // never divides by zero.
            gridSize = (int) (GlesMapAct.screenDensity * 15);
            if (gridSize == 0) {
              gridSize = 1;
            }
          } else {
            gridTbl = null;
            gridSize = 0;
          }
          BitmapFactory.Options options = null;
          Matrix scaleMat = null;
          cnt2 = 0;
          for (int i = 0; i < v.mapState.markerEntries.length; i++) {
            if (v.skippedMarkers.contains(i)) {
              continue;
            }
            TileMarker mk = v.mapState.markerEntries[i];
            // Markers that carry their own bitmap are not drawn on the minimap.
            if (mk.hasBitmap) {
              continue;
            }

            int alldiv = v.tileDivisor;
            // Marker pixels are divided by tileDivisor to reach the minimap zoom, moved by the
            // left edge and scaled by view size over area size. Example: pixelX 80000 / 8 = 10000;
            // minus leftPixel 9900 gives 100; times 300 / 200 gives 150.
            int mkX = (mk.pixelX / alldiv - leftPixel) * vw / areaWidth;
            int mkY = (mk.pixelY / alldiv - topPixel) * vh / areaHeight;

            if (gridTbl != null) {
              // The key is the marker's grid cell; a second marker landing in the same cell is
              // recorded as skipped.
              String gridKey = (mkX / gridSize) + " " + (mkY / gridSize);
              if (!gridTbl.contains(gridKey)) {
                gridTbl.add(gridKey);
              } else {
                v.skippedMarkers.add(i);
                cnt2++;
              }
            }
            // Only markers strictly inside the bitmap are drawn; edge pixels are excluded.
            if (mkX > 0 && mkX < vw && mkY > 0 && mkY < vh) {
              // The pin id comes from the route layer at the same index, so markerEntries and
              // route.layers must stay aligned.
              short pinID = ((Waypoint) v.mapState.route.layers.get(i)).iconId;
              Bitmap mkBitmap = (Bitmap) v.iconBitmaps.get(pinID);
              if (mkBitmap == null) {
                if (options == null) {
                  options = new BitmapFactory.Options();
                  options.inPreferredConfig = Bitmap.Config.RGB_565;
                  scaleMat = new Matrix();
                  scaleMat.postScale(0.7f, 0.7f);
                }
                Bitmap org = BitmapFactory.decodeResource(v.activity.getResources(), CommonGraphics.pinDrawableIds[pinID], options);
                mkBitmap = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), scaleMat, true);
                org.recycle();
                v.iconBitmaps.put(pinID, mkBitmap);
              }
              // pinAnchorBytes holds an x, y pair per pin id, hence index pinID * 2; subtracting
              // the scaled anchor puts the pin's anchor point on the marker position.
              int pinYx2 = pinID * 2;
              canvas.drawBitmap(mkBitmap,
                  mkX - CommonGraphics.pinAnchorBytes[pinYx2] * scale,
                  mkY - CommonGraphics.pinAnchorBytes[pinYx2 + 1] * scale, null);
            }
          }
        } else {
          cnt2 = 0;
          gridTbl = null;
        }
      }


      if (debugLog && gridTbl != null) {
        logDebug("## SKIP COUNT:" + cnt2);
      }
    }


    canvas.drawBitmap(v.arrowBitmap, v.arrowLeft, v.arrowTop, null);
    // Draws a white stroked border around the whole minimap with the paint set up in
    // onSurfaceChanged.
    canvas.drawRect(0, 0, (float) v.viewWidth, (float) v.viewHeight, v.borderPaint);

    canvas.drawBitmap(v.minimapBitmap, v.minimapRight, v.closeIconTop, null);

    // The view gets the new bitmap before the previous one is recycled, so it never shows a
    // recycled bitmap.
    v.minimapView.setImageBitmap(bmp);

    if (v.frameBitmap != null) {
      v.frameBitmap.recycle();
    }
    v.frameBitmap = bmp;
  }

  /**
   * Redirects view invalidation to a GL frame request, so callers of invalidate redraw the map.
   */
  @Override
  public final void invalidate() {
    requestRender();
  }

  @Override
  public final void onDrawFrame(GL10 gl) {
    final TileRenderer r = mapState;
    // Blending is turned on for the navigation mode before anything is drawn in it.
    if (r.isNavigating) {
      GLES20.glEnable(GLES20.GL_BLEND);
    }

    long stTi = 0;

    // About one frame in ten is timed, and renderTimeMs is updated only for those frames.
    if (Math.random() < 0.1) {
      stTi = System.currentTimeMillis();
    }

    // Frame counter that wraps at 1000; the modulo checks below use it to spread periodic work
    // across frames.
    ++r.pendingCount;
    if (r.pendingCount >= 1000) {
      r.pendingCount = 0;
    }

    // While navigating, on frames where the counter modulo 120 is 3 and the overlay has not
    // painted in the last 100 ms, a direction type is computed and a RenderTask of kind 5 is
    // posted if it differs from forwardType.
    if (r.isNavigating && r.pendingCount % 120 == 3 && MapOverlay.lastPaintTime < System.currentTimeMillis() - 100) {
      int angle = (int) Math.toDegrees(0.0f);
      int betterType = TileRenderer.directionType(angle < 0 ? angle + 360 : angle);

      if (betterType != r.forwardType) {
        if (TileRenderer.debugEnabled) TileRenderer.logDebug("forwardType:" + r.forwardType + "->" + betterType);
        r.handler.post(new RenderTask(r, 5));
      }

    }

    // Clears colour and depth to white before the background quad.
    GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    double viewAngle = 0.0f;
    {
      // Full screen background quad
      if (r.cachedIndex == null) {
        // A quad covering clip space from -1 to 1, built once and cached as a VBO in cachedIndex;
        // the same data feeds both position and texture coordinates.
        FloatBuffer texCoords = GlUtils.toFloatBuffer(new float[]{
            -1, -1,
            -1, 1,
            1, -1,
            1, 1});
        r.cachedIndex = GlUtils.createVbo(texCoords);
      }
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, r.cachedIndex);
      GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
      GLES20.glVertexAttribPointer(r.shaderHandles.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
      // Identity matrices leave the quad in clip space; hill and route uniforms are zeroed so only
      // the background colour applies.
      GLES20.glUniformMatrix4fv(r.shaderHandles.projectionHandle, 1, false, Mat4.IDENTITY.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.viewHandle, 1, false, Mat4.IDENTITY.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.tileMatrixHandle, 1, false, Mat4.IDENTITY.values, 0);
      GLES20.glUniform4f(r.shaderHandles.hillAlphaHandle, 0, 0, 0, 0);
      GLES20.glUniform4f(r.shaderHandles.routeColorHandle, 0, 0, 0, 0);
      GLES20.glUniform4f(r.shaderHandles.routeMaskHandle, 0, 0, 0, 0);
      // The colour uniform carries a w of -1 together with the renderer's two background values.
      GLES20.glUniform4f(r.shaderHandles.colorHandle, (float) (Math.sin(viewAngle) / 1.57079635), r.backgroundValueY, r.backgroundValueZ, -1.0f);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
    {
      // Depth is cleared again so the background quad cannot hide any tile.
      GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
      // The projection is the frustum built in onSurfaceChanged, the view is the camera matrix,
      // and the tile matrix is the renderer's own viewMatrix array.
      GLES20.glUniformMatrix4fv(r.shaderHandles.projectionHandle, 1, false, r.zoomState.viewMatrix.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.viewHandle, 1, false, r.zoomState.cameraMatrix.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
      GLES20.glUniformMatrix4fv(r.shaderHandles.tileMatrixHandle, 1, false, r.viewMatrix, 0);
      // Samplers 0, 1 and 2 match the base, hill and route textures bound per tile below.
      GLES20.glUniform1i(r.shaderHandles.texture0Handle, 0);
      GLES20.glUniform1i(r.shaderHandles.texture1Handle, 1);
      GLES20.glUniform1i(r.shaderHandles.texture2Handle, 2);
      GLES20.glUniform4f(r.shaderHandles.colorHandle, 0, 0, 0, 0);

      // visibleZoneSize feeds only vrStartTile. It starts at the larger view side, is multiplied
      // by zoomRatio clamped to 1 to 2 outside navigation, and by 1.3 when a portrait view is
      // within 45 degrees of an axis, or a landscape view is not.
      int visibleZoneSize = Math.max(r.viewWidth, r.viewHeight);

      if (!r.isNavigating) {
        float zoomDelta = Math.min(2f, r.zoomRatio);
        zoomDelta = Math.max(1f, zoomDelta);
        visibleZoneSize *= zoomDelta;
      }

      if (!r.isNavigating) {
        float rotAngle = Math.abs(r.bearing);
        boolean isPortrait = r.viewHeight > r.viewWidth;
        boolean aligned = rotAngle <= 45
            || Math.abs(rotAngle - 180) <= 45
            || Math.abs(rotAngle - 360) <= 45;
        if (isPortrait ? aligned : !aligned) {
          float rectStretch = 1.3f;
          visibleZoneSize *= rectStretch;
        }
      }

      // Below the base zoom ratio the zone grows in inverse proportion: 1920 times 1.5 times 1.3
      // gives 3744, and with zoomFactor 0.5 it becomes 7488.
      float zoomFactor = r.zoomRatio / r.baseZoomRatio;
      visibleZoneSize = zoomFactor < 1 ? (int) (visibleZoneSize / zoomFactor) : visibleZoneSize;

      int mapPixelX = (int) r.centerX;
      int mapPixelY = (int) r.centerY;
      // Tile index bounds come from the renderer's clip rectangle in pixels, with 256 pixel tiles.
      int xStartTile = r.clipLeft_t / 256;
      int yStartTile = r.clipTop_t / 256;
      int xEndTile = r.clipRight_t / 256;
      int yEndTile = r.clipBottom_t / 256;
      int centerPixelTileY = mapPixelY / 256;
      int centerPixelTileX = mapPixelX / 256;

      // The external layer's load area is widened by two tiles to the left and two at the bottom.
      if (r.externalLayer != null) {
        ExternalImageLayer externalLayer = r.tileSource;
        externalLayer.areaLeft = xStartTile - 2;
        externalLayer.areaTop = yStartTile;
        externalLayer.areaRight = xEndTile;
        externalLayer.areaBottom = yEndTile + 2;
      }

      int vrStartTile;
      // With flipY the center's pixel Y at the current zoom is recomputed here and stored with X
      // in tmpTileKey. vrStartTile is the tile row half a visible zone below it; otherwise it is
      // 0.
      if (r.flipY) {
        // Web Mercator pixel position of the center at the current zoom
        double sinLat = Math.sin(r.centerYE6 / 5.729578E07F * -1.0F);
        double mercY = Math.log((sinLat + 1.0) / (1.0 - sinLat)) * -20.3718318939209 + 128.0;
        int[] zoomScales = GeoUtil.powersOfTwo;
        int zoom = r.zoomLevel;
        double pixelX = zoomScales[zoom] * ((r.centerXE6 / 5.729578E07F + 3.1415927F) * 40.743664F);
        int[] centerPixel = r.tmpTileKey;
        centerPixel[0] = (int) (pixelX + 0.5);
        double zoomScale = zoomScales[zoom];
        int pixelY = centerPixel[1] = (int) (zoomScale * mercY + 0.5);
        vrStartTile = (visibleZoneSize / 2 + pixelY) / 256;
      } else {
        vrStartTile = 0;
      }

      // The ring radius is the larger distance from the center tile to the bottom or right clip
      // edge.
      int maxRadius = Math.max(yEndTile - centerPixelTileY, xEndTile - centerPixelTileX);
      int tileRingRadius = r.isNavigating ? (int) (maxRadius * 1.0F) : maxRadius;

      // Frame schedule: counter modulo 30 equal to 0, modulo 60 equal to 11, and every fourth
      // frame; the first two never coincide.
      int cycle = r.pendingCount;
      boolean isQuarterCycle = cycle % 30 == 0;
      boolean isEighthCycle = cycle % 60 == 11;
      boolean isDrawCycle = cycle % 4 == 0;
      r.pendingTiles.clear();
      boolean displaying = r.isNavigating && !r.isLargeScreen;

      // On every fourth frame in this mode, the tiles listed in tileXs and tileYs are loaded
      // again; any exception, such as the lists changing size meanwhile, ends the loop for this
      // frame.
      if (displaying && isDrawCycle) {
        for (int i = 0; ; i++) {
          try {
            if (i >= r.tileXs.size()) {
              break;
            }
            r.loadTileOnce((Integer) r.tileXs.get(i), (Integer) r.tileYs.get(i), yStartTile, vrStartTile);
          } catch (Exception e) {
            break;
          }
        }
      }

      int yTile;
      int tileRing;

      // Ring selection: outside this mode the center tile and rings 1 to maxRadius load every
      // frame. In it, frames with counter modulo 60 of 11 load rings 4 to maxRadius, frames with
      // counter modulo 30 of 0 load the center and rings 1 to 3, and other frames load no rings.
      if (!displaying) {
        r.loadTileOnce(centerPixelTileX, centerPixelTileY, yStartTile, vrStartTile);
        tileRing = 1;
      } else if (isEighthCycle) {
        tileRing = 4;
      } else {
        if (isQuarterCycle) {
          r.loadTileOnce(centerPixelTileX, centerPixelTileY, yStartTile, vrStartTile);
          tileRingRadius = 3;
        } else {
          tileRingRadius = 0;
        }
        tileRing = 1;
      }

      int xTile;


      // In this mode each frame randomly does either the top and bottom rows or the left and right
      // columns; otherwise both run.
      boolean useXoverY = Math.random() > 0.5;
      // Load tiles ring by ring around the center, from the middle of each side outward
      for (int ring = tileRing; ring <= tileRingRadius; ring++) {
        if (!displaying || useXoverY) {
          for (int u = 1; ; u++) {
            // u gives offsets 0, +1, -1, +2, -2 and so on, so each row loads from its middle
            // outward; the loop ends once an offset passes ring + 1.
            xTile = u / 2 * (u % 2 == 0 ? 1 : -1) + centerPixelTileX;
            if (xTile < centerPixelTileX - ring - 1) {
              break;
            }
            if (xTile > centerPixelTileX + ring + 1) {
              break;
            }
            // Only columns within the ring load, the top row only if it is at or below yStartTile
            // and the bottom row only if it is at or above yEndTile.
            if (xTile >= centerPixelTileX - ring && xTile <= centerPixelTileX + ring) {
              yTile = centerPixelTileY - ring;
              if (yTile >= yStartTile) {
                r.loadTileOnce(xTile, yTile, yStartTile, vrStartTile);
              }
              yTile = centerPixelTileY + ring;
              if (yTile <= yEndTile) {
                r.loadTileOnce(xTile, yTile, yStartTile, vrStartTile);
              }
            }
          }
        }

        if (!displaying || !useXoverY) {
          for (int i = 1; ; i++) {
            yTile = i / 2 * (i % 2 == 0 ? 1 : -1) + centerPixelTileY;
            if (yTile < centerPixelTileY - ring) {
              break;
            }
            if (yTile > centerPixelTileY + ring) {
              break;
            }
            // Column passes skip the first and last rows of the ring, which the row pass already
            // covers. For ring 1 only the center row loads, at its left and right.
            if (yTile >= centerPixelTileY - ring + 1 && yTile <= centerPixelTileY + ring - 1) {
              xTile = centerPixelTileX - ring;
              if (xTile >= xStartTile) {
                r.loadTileOnce(xTile, yTile, yStartTile, vrStartTile);
              }
              xTile = centerPixelTileX + ring;
              if (xTile <= xEndTile) {
                r.loadTileOnce(xTile, yTile, yStartTile, vrStartTile);
              }
            }
          }
        }
      }

      // centerAngle is viewAngle normalized; it is the direction tested against in the hiding
      // check below.
      double centerAngle = AngleAverager.normalizeAngle(viewAngle);
      int procCnt = 0, skipCnt = 0;
      for (yTile = yStartTile; yTile <= yEndTile; yTile++) {
        for (xTile = xStartTile; xTile <= xEndTile; xTile++) {
          if (displaying) {
            int vrOffsetX = xTile - centerPixelTileX;
            // Only tiles more than three tiles from the center on some axis are tested; the angle
            // is checked directly and shifted by 2π both ways, so wrap-around near zero still
            // matches.
            if (Math.abs(vrOffsetX) > 3 || Math.abs(yTile - centerPixelTileY) > 3) {
              // Far tiles within this angle of the view direction are hidden
              double angle2 = AngleAverager.normalizeAngle(Math.atan2(vrOffsetX, yTile - centerPixelTileY));
              double PI2 = 6.283185307179586;
              double hideRange = 1.8849555921538759;
              if (Math.abs(angle2 - centerAngle) < hideRange ||
                  Math.abs(angle2 + PI2 - centerAngle) < hideRange ||
                  Math.abs(angle2 - (centerAngle + PI2)) < hideRange) {
                skipCnt++;
                continue;
              }
            }
          }
          procCnt++;
          // Tiles are keyed by "x y" in tileDataMap; tiles with no mesh yet are skipped.
          final String key = xTile + " " + yTile;
          IndexedMeshData tileInfo = (IndexedMeshData) r.tileDataMap.get(key);
          if (tileInfo == null) {
            continue;
          }
          String texType = tileInfo.name;
          Texture tex;
          // A mesh named "*" and a mesh whose texture is not loaded both draw with loadingTexture.
          if ("*".equals(texType)) {
            tex = null;
          } else {
            tex = (Texture) r.textureMap.get(texType);
          }
          if (tex == null) {
            tex = r.loadingTexture;
          }
          GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureId);
          // Hill shade
          if (r.hillLevel > 0) {
            tex = (Texture) r.hillTextureMap.get(texType);
            if (tex != null) {
              GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
              GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureId);
              float overlayAlpha = r.hillLevel / 255f;
              GLES20.glUniform4f(r.shaderHandles.hillAlphaHandle, overlayAlpha, overlayAlpha, overlayAlpha, overlayAlpha);
            } else {
              GLES20.glUniform4f(r.shaderHandles.hillAlphaHandle, 0, 0, 0, 0);
            }
          } else {
            GLES20.glUniform4f(r.shaderHandles.hillAlphaHandle, 0, 0, 0, 0);
          }
          // Route
          tex = (Texture) r.tileByKey.get(key);
          if (tex != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.textureId);
            GLES20.glUniform4f(r.shaderHandles.routeMaskHandle, 0, 0, 0, 1);
            GLES20.glUniform4f(r.shaderHandles.routeColorHandle, 1, 1, 1, 1);
          } else {
            GLES20.glUniform4f(r.shaderHandles.routeMaskHandle, 0, 0, 0, 0);
            GLES20.glUniform4f(r.shaderHandles.routeColorHandle, 0, 0, 0, 0);
          }
          // Meshes reach the GPU lazily on the GL thread the first time they are drawn, and the
          // client copy is dropped after upload.
          if (tileInfo.vertexVbo == null) {
            tileInfo.vertexVbo = GlUtils.createVbo(tileInfo.vertices);
            tileInfo.vertices = null;
          }
          if (tileInfo.indexVbo == null) {
            Buffer indices = tileInfo.indices;
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
            // Indices are unsigned shorts, so the byte size is capacity times 2; they are uploaded
            // through the array binding and later bound as the element array.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, indices.capacity() * 2, indices, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            tileInfo.indexVbo = ids[0];
            tileInfo.indices = null;
          }
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, tileInfo.vertexVbo);
          // Vertices are interleaved with a 20 byte stride: two texture floats at offset 0, then
          // three position floats at offset 8.
          GLES20.glVertexAttribPointer(r.shaderHandles.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, 0);
          GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 3, GLES20.GL_FLOAT, false, 20, 8);
          GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, tileInfo.indexVbo);
          GLES20.glDrawElements(GLES20.GL_TRIANGLES, tileInfo.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        }
      }

      if (TileRenderer.debugEnabled && Math.random() < 0.04) {
        TileRenderer.logDebug("VRRANGE hide:procCnt,skipCnt=" + procCnt + "," + skipCnt);
      }


      // Bindings and hill and route uniforms are reset so later passes do not sample tile
      // textures.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
      GLES20.glUniform4f(r.shaderHandles.hillAlphaHandle, 0, 0, 0, 0);
      GLES20.glUniform4f(r.shaderHandles.routeColorHandle, 0, 0, 0, 0);
      GLES20.glUniform4f(r.shaderHandles.routeMaskHandle, 0, 0, 0, 0);
    }
    {

      PolylineLayer[] layers = r.polylines;
      if (layers != null && layers.length != 0) {
        // Polylines are read under iconLock. A polyline with neither client data nor a VBO is
        // skipped, and one with client data is uploaded once and then released.
        synchronized (TileRenderer.iconLock) {
          for (PolylineLayer polyline : r.polylines) {
            FloatBuffer buffer2 = polyline.vertexBuffer;
            if (buffer2 == null && polyline.bufferId == null) {
              continue;
            }
            if (polyline.bufferId == null) {
              polyline.bufferId = GlUtils.createVbo(buffer2);
              polyline.vertexBuffer = null;
              TileRenderer.logDebug("LOADED FloatPL vertex");
            }
            GLES20.glLineWidth(polyline.width);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, polyline.bufferId);
            GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
            // Unbinding right after glVertexAttribPointer is fine, because the pointer keeps the
            // buffer that was bound when it was set.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            // Outlined polylines draw their vertices as a filled triangle fan in the outline
            // colour; others draw as a line strip in the main colour, with vertex count taken from
            // xs.
            if (polyline.hasOutline) {
              GLES20.glUniform4f(r.shaderHandles.colorHandle, polyline.outlineRed, polyline.outlineGreen, polyline.outlineBlue, 1);
              GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, polyline.xs.length);
            } else {
              GLES20.glUniform4f(r.shaderHandles.colorHandle, polyline.red, polyline.green, polyline.blue, 1);
              GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, polyline.xs.length);
            }
          }
        }
      }
    }
    {
      // Depth writes are off while markers and the crosshair draw, so they do not hide each other.
      // Alpha blending applies only to markers and is reset to replace mode afterwards.
      GLES20.glDepthMask(false);

      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

      r.drawMarkers(); // draw markers before. Then crosshair comes on top of it

      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);  // reset

      // Draw crosshair
      TileMarker ch = r.crosshairMarker;
      // The crosshair draws only if it has either a client position buffer or an uploaded position
      // VBO.
      if (ch.pointBuffer != null || ch.altitudeC != null) {
        GLES20.glUniform4f(r.shaderHandles.colorHandle, 0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glUniform1i(r.shaderHandles.texture0Handle, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        {
          Bitmap tmpChUI = ch.bitmap;
          // A pending crosshair bitmap becomes a new texture; the old texture id is deleted only
          // after the new one exists, and the bitmap is recycled.
          if (tmpChUI != null) {
            int oldTex = ch.textureId;
            ch.textureId = GlUtils.createTexture(tmpChUI, GLES20.GL_LINEAR);
            ch.bitmap.recycle();
            ch.bitmap = null;
            if (oldTex != 0) {
              GLES20.glDeleteTextures(1, new int[]{oldTex}, 0);
            }
          }
        }
        boolean largeScreen = r.isLargeScreen;
        boolean navigating = r.isNavigating;
        // Outside the small-screen navigation mode the vertical line is thicker: 4 and 2 pixels
        // instead of 2 and 1.
        int backLineWidth = navigating && !largeScreen ? 2 : 4;
        int frontLineWidth = navigating && !largeScreen ? 1 : 2;
        // Crosshair position relative to the renderer's origin, with the altitude as base height
        // or 0 when missing.
        float x = (float) ch.pixelX - r.originX.intValue();
        float y = (float) ch.pixelY - r.originY.intValue();
        Integer baseZ = ch.altitude;
        float chBaseZ = baseZ == null ? 0 : baseZ.intValue();
        // When navigating, mvpMatrix is rebuilt from a rotation by -(atan2(dy, dx) - π/2) in
        // degrees, from center to touch, times invertedMatrix. A touch straight along +x gives 90
        // degrees.
        if (navigating) {
          // Rotate the crosshair toward the touched point
          float[] rotationChMatrix = GlUtils.rotationMatrix((float) (-(Math.atan2(r.touchY - r.centerYE6, r.touchX - r.centerXE6) - Math.PI / 2) * 180.0
              / Math.PI));
          android.opengl.Matrix.multiplyMM(r.mvpMatrix, 0, rotationChMatrix, 0, r.invertedMatrix, 0);
        }
        float[] chMatrix = new float[16];
        android.opengl.Matrix.multiplyMM(chMatrix, 0, GlUtils.translationMatrix(x, y, chBaseZ), 0, r.mvpMatrix, 0);
        //draw crosshair icon
        int chTexture = ch.textureId;
        // Without a texture the crosshair is not drawn; any exception in the draw is logged only
        // in debug builds.
        if (chTexture != 0) try {
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, chTexture);
          // Texture coordinates and positions are uploaded to their VBOs once and the client
          // buffers are then dropped.
          if (ch.altitudeA == null) {
            ch.altitudeA = GlUtils.createVbo(ch.vertexBuffer);
            ch.vertexBuffer = null;
          }
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ch.altitudeA);
          GLES20.glVertexAttribPointer(r.shaderHandles.texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
          if (ch.altitudeC == null) {
            ch.altitudeC = GlUtils.createVbo(ch.pointBuffer);
            ch.pointBuffer = null;
          }
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ch.altitudeC);
          GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
          // The icon is lifted above its base height by labelOffset times focusFactor.
          float chPrjZ = ch.labelOffset * r.focusFactor + chBaseZ;
          android.opengl.Matrix.multiplyMM(chMatrix, 0, GlUtils.translationMatrix(x, y, chPrjZ), 0, r.mvpMatrix, 0);
          GLES20.glUniformMatrix4fv(r.shaderHandles.modelHandle, 1, false, chMatrix, 0);
          GLES20.glUniform4f(r.shaderHandles.colorHandle, 1, 0, 0, 0);
          GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
          GLES20.glUniform4f(r.shaderHandles.colorHandle, 0, 0, 0, 0);
          Integer lineBaseZ = ch.altitude;
          // A vertical line from ground height to the icon is drawn twice, wide white then narrow
          // red, giving an outlined line.
          if (lineBaseZ != null) {
            // Vertical line from the ground to the crosshair icon
            float lineBuffer[] = {
                x, y, lineBaseZ.intValue(),
                x, y, chPrjZ,
            };

            FloatBuffer line = GlUtils.toFloatBuffer(lineBuffer);

            // The array binding is cleared so the next pointer reads the client-side line buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, line);
            GLES20.glUniformMatrix4fv(r.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
            GLES20.glUniform4f(r.shaderHandles.colorHandle, 1, 1, 1, 1);
            GLES20.glLineWidth(backLineWidth);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
            GLES20.glUniform4f(r.shaderHandles.colorHandle, 1, 0, 0, 1);
            GLES20.glLineWidth(frontLineWidth);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
            GLES20.glUniform4f(r.shaderHandles.colorHandle, 0, 0, 0, 0);
          }
        } catch (Exception e) {
          if (TileRenderer.debugEnabled) {
            TileRenderer.logDebug(e.toString());
            e.printStackTrace();
          }
        }

        // The model matrix is reset to identity because the marker and tile code expect it.
        GLES20.glUniformMatrix4fv(r.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      }


      GLES20.glDepthMask(true);
    }

    // forceVisible is set while the minimap or a compass mode is on; it draws the translucent
    // location shape at the map center.
    if (r.forceVisible) {
      //cone + marker
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      drawCone:
      {
        if (r.originX != null && r.originY != null) {
          // Shape size is computed once from the camera's height and marker scales; maxValue is
          // always half of minValue.
          if (r.locationIcon == null) {
            VertexData icon = new VertexData();
            MapCamera zs = r.zoomState;
            icon.maxValue = (icon.minValue = 30.0f / (zs.heightScale / 1.5f / 6.0f / zs.markerScale) / 5.0f) / 2.0f;
            r.locationIcon = icon;
          }
          // The triangles are rebuilt only when the micro-degree center changes. With no center
          // altitude, nothing is drawn this frame and sourceName is kept, so the next frame tries
          // again.
          String newSource = r.centerXE6 + " " + r.centerYE6;
          if (!newSource.equals(r.sourceName)) {
            Integer Z = r.centerAltitude;
            if (Z == null) {
              break drawCone;
            }
            float tapX = r.centerX - r.originX.intValue();
            float tapY = r.centerY - r.originY.intValue();

            // Zoom Factor
            GestureHandler tmpSensorChk = r.gestureHandler;
            // Size is divided by pinch scale times zoomRatio, keeping it steady on screen;
            // minValue 10 at zoomVal 2 gives a base of 5.
            float zoomVal = (tmpSensorChk.isReady() ? tmpSensorChk.getScale() : 1f) * r.zoomRatio;
            float base = r.locationIcon.minValue / zoomVal;
            float h = r.locationIcon.maxValue / zoomVal;

            // Shape Position and Size
            float z = Z.intValue() + 20;
            float bottomY = tapY - base;
            float topY = base + tapY;
            // Two mirrored triangles share the vertical edge through the center and spread to
            // width h on each side at topY.
            float triangle[] = {
                tapX, bottomY, z,
                tapX, tapY, z,
                tapX - h, topY, z,
                tapX, bottomY, z,
                tapX, tapY, z,
                h + tapX, topY, z,
            };

            r.locationIcon.buffer = GlUtils.toFloatBuffer(triangle);
            r.sourceName = newSource;
          }

          // Blue at half alpha while scaleLocked is set, red at half alpha otherwise.
          if (r.scaleLocked) {
            GLES20.glUniform4f(r.shaderHandles.colorHandle, 0f, 0f, 1f, 0.5f);
          } else {
            GLES20.glUniform4f(r.shaderHandles.colorHandle, 1f, 0f, 0f, 0.5f);
          }

          GLES20.glVertexAttribPointer(r.shaderHandles.positionHandle, 3, GLES20.GL_FLOAT, false, 0, r.locationIcon.buffer);

          GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
      }
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);  // reset
    }
    // The location icon is drawn when pending and a touch point exists. Depth testing is turned
    // off around it unless isLoading is set, so it is not hidden by terrain.
    if (r.hasPendingDraw && (r.touchX != 0 || r.touchY != 0)) {
      if (!r.isLoading) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      }
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      r.drawLocationIcon();
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);  // reset
      if (!r.isLoading) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      }
    }

    if (stTi != 0) {
      r.renderTimeMs = (int) (System.currentTimeMillis() - stTi);
    }
  }


  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height) {

    logDebug("onSurfaceChanged");
    // Setup runs once after each onSurfaceCreated or surfaceDestroyed; later size changes on the
    // same surface are logged and ignored.
    if (!pendingSurfaceInit) {
      logDebug("duplicate. skip");
      return;
    }
    pendingSurfaceInit = false;

    final TileRenderer r = mapState;

    GLES20.glViewport(0, 0, width, height);
    try {
      // On a GL error the renderer's GL resources are rebuilt and the viewport is set again; a
      // second error is not caught here.
      GlUtils.checkGlError("glViewport");
    } catch (GLException err) {
      r.initGlResources();
      GLES20.glViewport(0, 0, width, height);
      GlUtils.checkGlError("glViewport");
    }
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    GLES20.glEnable(GLES20.GL_TEXTURE_2D);
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blend factors 1 and 0 are GL_ONE and GL_ZERO, meaning plain replacement, the state every
    // pass in onDrawFrame resets to.
    GLES20.glBlendFunc(1, 0);


    // In navigation mode hill alpha comes from a preference chosen by source: GLES_VRWRA3 with
    // default 0 for mapInfo, GLES_VRERA3 with default 0 for an external layer, and GLES_VRSRA with
    // default 100 otherwise. Text that does not parse or lies outside 0 to 255 falls back to that
    // default.
    boolean navigating = r.isNavigating;
    GlesMapAct navActivity = (GlesMapAct) r.mapAct;
    if (navigating) {
      if (r.mapInfo != null) {
        String opacityStr = PreferenceManager.getDefaultSharedPreferences(navActivity)
            .getString("GLES_VRWRA3", String.valueOf(0));
        int opacity = -1;
        try {
          opacity = Integer.parseInt(opacityStr);
        } catch (NumberFormatException e) {
        }
        r.hillLevel = (opacity >= 0 && opacity <= 255) ? opacity : 0;
      } else if (r.externalLayer != null) {
        String opacityStr = PreferenceManager.getDefaultSharedPreferences(navActivity)
            .getString("GLES_VRERA3", String.valueOf(0));
        int opacity = -1;
        try {
          opacity = Integer.parseInt(opacityStr);
        } catch (NumberFormatException e) {
        }
        r.hillLevel = (opacity >= 0 && opacity <= 255) ? opacity : 0;
      } else {
        String opacityStr = PreferenceManager.getDefaultSharedPreferences(navActivity)
            .getString("GLES_VRSRA", String.valueOf(100));
        int opacity = -1;
        try {
          opacity = Integer.parseInt(opacityStr);
        } catch (NumberFormatException e) {
        }
        r.hillLevel = (opacity >= 0 && opacity <= 255) ? opacity : 100;
      }
    } else {
      // Outside navigation the stored GLES alpha setting is used without a range check.
      r.hillLevel = SettingsStore.getGlesAlpha(navActivity);
    }

    MapCamera zs = r.zoomState;

    boolean isLandscape = width > height;

    // Landscape surfaces lock zoom and double the zoom scale below.
    zs.zoomLocked = isLandscape;

    zs.heightScale = SettingsStore.getGlesZoom(navActivity) * zs.markerScale;
    // GLES_ZSS "1" gives 1, "2" gives 2 and anything else 4, then times 10; "2" in landscape gives
    // 40.
    String zssStr = PreferenceManager.getDefaultSharedPreferences(navActivity)
        .getString("GLES_ZSS", "2");
    if (zssStr.equals("1")) {
      zs.zoomScale = 1;
    } else if (zssStr.equals("2")) {
      zs.zoomScale = 2;
    } else {
      zs.zoomScale = 4;
    }
    zs.zoomScale *= 10f;
    if (zs.zoomLocked) {
      zs.zoomScale *= 2f;
    }

    // A camera with no zoom yet starts at 15.
    if (zs.zoom == null) {
      zs.zoom = 15f;
    }


    float aspect = (float) width / height;

    Mat4 frust = new Mat4();
    float d = 0.3f;
    // Frustum with half-height 0.3, half-width 0.3 times aspect, near plane 3 and a far plane of
    // 1e8; it becomes the projection matrix used for the tile pass.
    android.opengl.Matrix.frustumM(
        frust.values, 0,
        -d * aspect, aspect * d, -d, d, 3, 100000000);
    // We take very long Far.
    System.arraycopy(frust.values, 0, zs.viewMatrix.values, 0, 16);

    // The renderer keeps the GL surface size, separate from the minimap size held in this view's
    // own fields.
    r.viewWidth = width;
    r.viewHeight = height;
    if (r.altitudeSource == null) {
      r.altitudeSource = new AltitudeTileLoader(navActivity, r.zoomLevel);
    }
    // Running loader threads from a previous setup are stopped before new ones replace them.
    if (r.tileLayers != null) {
      for (int i = 0; i < r.tileLayers.length; i++) {
        r.tileLayers[i].setStop();
      }
    }

    int csz = 0;
    GeoJsonParser imgHash;
    // Counts every marker list held by the overlay's compass drawer, for the loader capacity
    // below.
    if ((imgHash = MapOverlay.compassDrawer) != null) {
      Collection<List> arraySls = (Collection<List>) imgHash.markersById.values();
      for (List sls : arraySls) {
        csz += sls.size();
      }
    }

    // One loader thread whose capacity is the larger of route layers plus those markers plus 100,
    // and 500 when navigating or 200 otherwise. 350 layers and no markers give 500 navigating and
    // 450 otherwise.
    r.tileLayers = new LoaderThread[1];
    for (int i = 0; i < r.tileLayers.length; i++) {
      int ij = navigating ? 500 : 200;

      int maxSize = r.route.layers.size() + csz + 100;
      ij = Math.max(maxSize, ij);

      r.tileLayers[i] = new LoaderThread(ij);
      r.tileLayers[i].stopped = false;
      r.tileLayers[i].start();
    }
    // Tiles across times tiles down, times 15 when navigating. A 1080 by 1920 surface gives 5
    // times 8, which is 40, or 600 when navigating.
    int notifySize = r.viewWidth / 256 + 1;
    notifySize *= r.viewHeight / 256 + 1;
    notifySize *= (navigating ? 15 : 1);
    TileRenderer.logDebug("redrawNotifySize=" + notifySize);

    // The tile type and origin flip follow the map source; layer type 10 and the no-source case
    // get fixed type values.
    if (r.mapInfo != null) {
      final CellSourceParser inf = r.mapInfo;
      r.tileType = inf.id;
      r.flipY = inf.flippedOrigin;
    } else {
      if (r.route.layerType == 10) {
        r.tileType = 2100000000;
      } else {
        r.tileType = -1;
      }
    }

    Handler handler = r.handler;
    RenderTask updateFrameTask = r.onLoadedTask;

    // The main tile loader is created once and only resized later. On creation it gets
    // onLoadedTask as its idle task, a source matching the layer type, and a no-image bitmap for
    // blank tiles.
    if (r.tileImageLoader != null) {
      r.tileImageLoader.updateSize(r.viewWidth, r.viewHeight, notifySize);
    } else {
      r.tileImageLoader = new TileImageLoader(handler, notifySize, 1);
      r.tileImageLoader.setZoomParams(false, r.zoomLevel, r.zoomLevel, r.zoomLevel, r.zoomLevel);
      r.tileImageLoader.idleTask = updateFrameTask;
      r.tileImageLoader.start();

      if (r.mapInfo != null) {
        r.tileImageLoader.setSource(r.mapInfo, r.route.layerType == 9);
      } else if (r.route.layerType == 10) {
        r.tileImageLoader.setSource(TileMapUtil.hillshadeSettings(navActivity, 2100000000).current, false);
      }
      Bitmap mw = BitmapFactory.decodeResource(navActivity.getResources(), R.drawable.noimage_nodpi256b);
      r.tileImageLoader.blankBitmap = mw;
    }
    r.tileImageLoader.stopLoaderThread();
    // The hill loader follows the same create-or-resize rule but gets no source here.
    if (r.hillTileLoader != null) {
      r.hillTileLoader.updateSize(r.viewWidth, r.viewHeight, notifySize);
    } else {
      r.hillTileLoader = new TileImageLoader(handler, notifySize, 1);
      r.hillTileLoader.setZoomParams(false, r.zoomLevel, r.zoomLevel, r.zoomLevel, r.zoomLevel);
      r.hillTileLoader.idleTask = updateFrameTask;
      r.hillTileLoader.stopLoaderThread();
      r.hillTileLoader.start();
    }
    // The external image layer is created once per surface, showing the layer name only when that
    // setting is enabled, and its loader thread is started.
    if (r.externalLayer != null && r.tileSource == null) {
      TextView txtView = null;
      if (StringUtil.isLayerNameShown(navActivity)) {
        txtView = (TextView) navActivity.findViewById(R.id.txtGLmap_wmtname);
      }

      r.tileSource = new ExternalImageLayer((GlesMapAct) r.mapAct, handler, r
          .externalLayer, Math.max(notifySize, MainAct.defaultZoom),
          txtView);
      r.tileSource.tileLoader.start();
    }

    r.refreshTiles();

    // Resetting lastDrawTime lets the first pan clear the loader queues again.
    TileMapView.lastDrawTime = 0;

    r.underlayMode = 0;
    StatusInfo trackInfo = r.trackInfo;
    // A flagged track info sets the underlay mode and uses it as the paint's alpha; otherwise the
    // mode stays 0.
    if (trackInfo != null && trackInfo.flag) {
      r.underlayMode = trackInfo.mode;
      r.paint.setAlpha(r.underlayMode);
    }

    r.updateVisibleTiles(false);


    // Markers are marked stale and rebuilt, since the surface and loaders are new.
    r.markersUpToDate = false;
    r.prepareMarkers(false);

    CyberJpMapView.notifyMapMoved(activity);
    CyberJpMapView.setManualOperation(activity, false);


    minimapOpenButton = activity.findViewById(R.id.imgGLmap_minimapOpen);
    minimapOpenButton.setOnClickListener(new androidx.appcompat.app.MinimapClickListener(6, this));
    minimapView = (ImageView) activity.findViewById(R.id.imgGLmap_minimap);

    // The touch rectangle that closes the minimap starts 45 density units from the right edge and
    // spans from 80 to 40 units above the bottom; at density 2 on 1080 by 1920 that is x over 990
    // and y between 1760 and 1840.
    minimapLeft = (int) (getWidth() - 45 * GlesMapAct.screenDensity);
    minimapTop = (int) (getHeight() - 80 * GlesMapAct.screenDensity);
    minimapBottom = (int) (getHeight() - 40 * GlesMapAct.screenDensity);

    int mapZoom = mapState.zoomLevel;
    // The minimap shows three zoom levels out, so zoom 16 becomes 13 and tileDivisor becomes 2 to
    // the power 3, which is 8.
    zoomLevel = mapZoom - 3;
    tileDivisor = (int) Math.pow(2, mapZoom - zoomLevel);
    mapScale = DispSettingAct.getZoomFactor(activity);
    strokeWidth = (int) (4 * GlesMapAct.screenDensity);
    viewWidth = minimapView.getWidth();
    viewHeight = minimapView.getHeight();
    borderPaint = new Paint();
    borderPaint.setColor(Color.WHITE);
    borderPaint.setStrokeWidth(strokeWidth);
    borderPaint.setStyle(Paint.Style.STROKE);

    dispFlag = DispSettingAct.getCompassMode(activity);

    latLonView = (TextView) activity.findViewById(R.id.txtGLmap_latlon);
    // Kind 6 is posted so view work runs on the Handler rather than the GL thread.
    mapState.handler.post(new ViewUpdateTask(this, 6));

    {
      String fmt = activity.getString(R.string.dtdu_hm);
      timeFormat = new SimpleDateFormat(fmt);
    }
    {
      // Minimap tile capacity is tiles across plus 2 times tiles down plus 2; a 300 by 300 minimap
      // gives 3 times 3, which is 9.
      int tileCount = (viewWidth / 256 + 2)
          * (viewHeight / 256 + 2);

      float densityRate = tileCount / (float) MainAct.defaultZoom;

      // A minimap loader from an earlier setup is stopped before a new one replaces it.
      if (tileCache != null) {
        tileCache.stopped = true;
        tileCache = null;
      }


      tileCache = new TileImageLoader(mapState.handler, tileCount, densityRate);
      tileCache.setZoomParams(false, zoomLevel, zoomLevel, zoomLevel, zoomLevel);
      tileCache.idleTask = redrawTask;
      tileCache.start();
    }

    // With the route visible, kind 7 is posted 200 ms later.
    if (mapState.route.visible) {
      mapState.handler.postDelayed(new ViewUpdateTask(this, 7),
          200);
    }

    mapState.forceVisible = minimapVisible || dispFlag != 0;

    mapState.handler.post(new ViewUpdateTask(this, 0));


    // The zoom band is 60 density units tall and sits 50 units above the bottom edge.
    zoomBarHeight = (int) (60 * GlesMapAct.screenDensity);

    zoomBarMargin = (int) (GlesMapAct.screenDensity * 50);

    // A zero pan computes bearing and matrices and requests the first frame with everything set
    // up.
    panMap(0, 0, false);
  }


  /**
   * Set by onSurfaceCreated and surfaceDestroyed and cleared by onSurfaceChanged, so full setup
   * runs once per surface.
   */
  public boolean pendingSurfaceInit;

  /**
   * Rebuilds the renderer's GL resources on the GL thread and arms the next onSurfaceChanged for a
   * full setup pass.
   */
  @Override
  public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
    logDebug("onSurfaceCreated");

    // called again when surface back to visible.
    pendingSurfaceInit = true;
    mapState.initGlResources();
  }


  /**
   * True while kanseiStep keeps posting pan steps; ACTION_DOWN clears it, and so does a step that
   * reaches zero.
   */
  public boolean kanseiScrolling;


  /**
   * Turns touches into pans, pinch zoom, drag zoom and rotation; every path returns true, so the
   * event is always consumed.
   */
  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    GlesMapAct act = activity;
    if (act == null || gestureDetector.onTouchEvent(event)) {
      return true;
    }
    int action = event.getAction();
    int currentTouchX = (int) event.getX();
    int currentTouchY = (int) event.getY();

    // Manual operation
    CyberJpMapView.setManualOperation(act, true);

    // Touching during playback turns on the direction display if it is off.
    if (act.playSpeedTask != null && !MapOverlay.showDirection) {
      MapOverlay.showDirection = true;
    }

    final TileRenderer r = mapState;
    GestureHandler sensor = r.gestureHandler;
    // A new touch records the start point, clears the delta history and stops any running kansei
    // steps. A touch inside the minimap rectangle closes it and ends handling there.
    if (action == MotionEvent.ACTION_DOWN) {

      lastTouchX = currentTouchX;
      lastTouchY = currentTouchY;

      touchDown = true;
      dx[0] = dx[1] = 0;
      dy[0] = dy[1] = 0;
      if (kanseiScrolling) {
        logDebug("Kansei scroll canceled");
        kanseiScrolling = false;
      }
      if (minimapVisible) {
        if (currentTouchX > minimapLeft && currentTouchY > minimapTop && currentTouchY < minimapBottom) {
          toggleMinimap();
          return true;
        }
      }
    } else if (action == MotionEvent.ACTION_UP) {
      logDebug("ACTION_UP");
      touchDown = false;
      // A drag still held by the gesture handler is released, and nothing else runs for this up
      // event.
      if (sensor.isDragging()) {
        sensor.release();
        return true;
      }
      if (MapOverlay.smoothRotation) {
        // For each axis, the larger magnitude of the last two deltas in the newest delta's
        // direction is picked: {4, 7} gives 7, {-2, 5} gives -2. Either axis beyond 3 converts to
        // speeds and starts kansei steps.
        int picked = dx[0];
        if (picked > 0) {
          picked = Math.max(picked, dx[1]);
        } else {
          picked = Math.min(picked, dx[1]);
        }
        int gch = dy[0];
        if (gch > 0) {
          gch = Math.max(gch, dy[1]);
        } else {
          gch = Math.min(gch, dy[1]);
        }
        if (picked < -3 || picked > 3 || gch < -3 || gch > 3) {
          int shiftX = CyberJpMapView.toKanseiSpeed(act, picked);
          int shiftY = CyberJpMapView.toKanseiSpeed(act, gch);
          logDebug("start kansei:" + shiftX + "," + shiftY);


          kanseiScrolling = true;
          kanseiStep(shiftX, shiftY);
          return true;
        }
      }
    } else if (!touchDown || action != MotionEvent.ACTION_MOVE) {
      if (sensor.isKeyEnabled(action)) {
        logDebug("ACTION_POINTER_DOWN");
        // With two or more pointers, the scale range is 1 / zoomRatio to 20 / zoomRatio, so
        // zoomRatio times scale stays within applyPinchZoom's 1 to 20 limits. At zoomRatio 4 the
        // range is 0.25 to 5.
        if (sensor.findIndex(event) >= 2 && sensor.onTouchMove(event)) {
          logDebug("pinch start");
          float zoomRatio = r.zoomRatio;
          sensor.scrollBy(1.0f / zoomRatio, 20.0f / zoomRatio);
          if (GlesMapAct.debugLog) {
            logDebug("setScaleRange:" + 1.0f / r.zoomRatio + ":" + 20.0f / r.zoomRatio);
            return true;
          }
        }
      } else if (sensor.hasFlag(action)) {
        logDebug("ACTION_POINTER_UP");

        logDebug("pinch finish");

        // When a pinch ends, the last touch comes from the gesture handler, and the final scale
        // and rotation are applied.
        sensor.refresh();
        lastTouchX = sensor.getMode();
        lastTouchY = sensor.getCount();
        applyPinchZoom(sensor.getScale());
        ui.MapState.applyRotation(false);

        if (GlesMapAct.debugLog) {
          logDebug("cameraZ=" + r.zoomState.zoom);
          logDebug("newZoom=" + r.zoomRatio);
          logDebug("mapRotationDegree=" + r.bearing);
        }
      }
    } else {

      // A move is handled while a pinch is active, or when the gesture handler is not dragging.
      if (sensor.isReady() || !sensor.isDragging()) {
        int val1, val2; //panMap locates on canvas 0,0 on top-left

        if (sensor.isReady()) {
          // During a pinch, the pan delta is the previous handler point minus the new one. The
          // handler then advances its point and position, updates heading when pinRotate is set,
          // and sets camera distance from getLongitude when that is nonzero.
          Pair viewSize = sensor.toPoint(event);
          val1 = sensor.getMode() - (Integer) viewSize.first;
          Integer second = (Integer) viewSize.second;
          val2 = sensor.getCount() - second;
          sensor.setViewSize(viewSize);

          lastTouchX = (Integer) viewSize.first;
          lastTouchY = second;

          sensor.onFling(event);
          sensor.onLongPress(event);
          if (ui.MapState.pinRotate) {
            MapOverlay.snappedHeading = (float) (MapOverlay.heading + sensor.getIndex());
          }

          sensor.onTouchDown(event);
          double camera = sensor.getLongitude();
          if (camera != 0) {
            r.zoomState.setZoomFromDistance(camera);
          }

        } else if (zoomByDrag) {
          int listHeight = r.viewHeight;

          int w = r.viewWidth;

          // Inside the zoom band, horizontal movement since the last event zooms by 1 + 0.005
          // times the signed square root of the distance: 100 pixels gives 1.05.
          if (currentTouchY > listHeight - (zoomBarHeight + zoomBarMargin) && currentTouchY < listHeight - zoomBarMargin) {

            int view = currentTouchX - this.lastTouchX; // X軸方向だけ抽出

            double sqrt = Math.sqrt(Math.abs(view));
            double sign = Math.signum(view);
            applyPinchZoom((float) (sqrt * sign * 0.004999999888241291) + 1.0f);
          } else {
            boolean isLandscape = (w > listHeight);
            int centerX = w / 2;
            // Elsewhere, the drag rotates the map around the view center, placed at one third of
            // the height in landscape.
            int centerY = isLandscape ? listHeight / 3 : listHeight / 2;
            double lastAngle = Math.atan2(currentTouchY - centerY, currentTouchX - centerX);
            double newAngle = Math.atan2(lastTouchY - centerY, this.lastTouchX - centerX);
            double angleDiff = (newAngle - lastAngle) / 1.0;
            // The angle change in degrees is added to snappedHeading, rounded and wrapped into 0
            // to 359: 350 plus 20 gives 10.
            int rotDegree = (int) (angleDiff * 180.0 / Math.PI + MapOverlay.snappedHeading + 0.5);
            if (rotDegree < 0) {
              rotDegree = 360 + rotDegree;
            } else if (rotDegree >= 360) {
              rotDegree = rotDegree - 360;
            }
            MapOverlay.heading = MapOverlay.snappedHeading = rotDegree;
            float angleTreshold = (isLandscape ? 5 : 4) * GlesMapAct.screenDensity;

            // A nearly vertical drag, under 4 density units sideways or 5 in landscape, also sets
            // camera distance from 1.5 times the vertical movement.
            if (Math.abs(currentTouchX - this.lastTouchX) < angleTreshold) {
              double distWhenRotate = currentTouchY - lastTouchY;
              r.zoomState.setZoomFromDistance(distWhenRotate * 1.5d);
            }
          }

          this.lastTouchX = currentTouchX;
          this.lastTouchY = currentTouchY;
          val1 = 0;
          val2 = 0;
        } else {
          // Previous minus current position: moving the finger left gives a positive delta, which
          // panMap adds to the center.
          val1 = lastTouchX - currentTouchX;
          val2 = lastTouchY - currentTouchY;
          lastTouchX = currentTouchX;
          lastTouchY = currentTouchY;
        }

        panMap(val1, val2, false);
        // Only moves larger than 5 pixels on an axis update lastDragTime.
        if (Math.abs(val1) > 5 || Math.abs(val2) > 5) {
          r.lastDragTime = System.currentTimeMillis();
        }
        // The newest delta shifts into index 0 and the older one into index 1, for the ACTION_UP
        // check.
        if (MapOverlay.smoothRotation) {
          dx[1] = dx[0];
          dx[0] = val1;

          dy[1] = dy[0];
          dy[0] = val2;
        }
        r.refreshTiles();

        return true;
      }
    }

    return true;
  }

  /**
   * Multiplies zoomRatio by the factor and clamps the product to 1 to 20; zoomRatio 15 times 1.5
   * gives 22.5, stored as 20.
   */
  public final void applyPinchZoom(float newZoom) {
    logDebug("Zoom change by pinch:" + newZoom);

    final TileRenderer r = mapState;

    float newTotal = newZoom * r.zoomRatio;
    if (newTotal > 20f) newTotal = 20f;
    else if (newTotal < 1f) newTotal = 1f;
    if (newTotal != r.zoomRatio) {
      r.zoomRatio = newTotal;
    }
  }

  /**
   * Stops and drops every loader and recycles bitmaps before the surface goes away, and arms
   * pendingSurfaceInit so the next surface gets a full setup.
   */
  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    logDebug("surfaceDestroyed");
    final TileRenderer r = mapState;
    TileImageLoader loader = r.tileImageLoader;
    if (loader != null) {
      loader.stopped = true;
      r.tileImageLoader = null;
    }
    loader = r.hillTileLoader;
    if (loader != null) {
      loader.stopped = true;
      r.hillTileLoader = null;
    }
    // The external layer's loader is stopped and its cached bitmaps recycled before the layer is
    // dropped; onSurfaceChanged creates a new one.
    ExternalImageLayer externalLayer = r.tileSource;
    if (externalLayer != null) {
      LoaderThread tileLoader = externalLayer.tileLoader;
      if (tileLoader != null) {
        tileLoader.setStop();
      }
      ImageLoader2.recycleBitmaps(externalLayer.tileCache);
      r.tileSource = null;
    }
    AltitudeTileLoader altitudeSource = r.altitudeSource;
    if (altitudeSource != null) {
      altitudeSource.clearMemory();
      r.altitudeSource = null;
    }
    if (r.tileLayers != null) {
      for (int i = 0; i < r.tileLayers.length; i++) {
        r.tileLayers[i].setStop();
        r.tileLayers[i] = null;
      }
      r.tileLayers = null;
    }
    pendingSurfaceInit = true;
    if (tileCache != null) {
      tileCache.stopped = true;
      tileCache = null;
    }
    // The minimap view is cleared before its bitmap is recycled, so it never draws a recycled
    // bitmap.
    if (minimapView != null) {
      minimapView.setImageBitmap(null);
    }
    if (frameBitmap != null) {
      frameBitmap.recycle();
    }
    int recycled = 0;
    // Each cached pin bitmap is recycled and counted. A ConcurrentModificationException is logged,
    // and in that case the map is not cleared.
    try {
      for (Bitmap bitmap : (Collection<Bitmap>) iconBitmaps.values()) {
        bitmap.recycle();
        recycled++;
      }
      iconBitmaps.clear();
    } catch (ConcurrentModificationException e) {
      logDebug(e.toString());
    }
    logDebug(recycled + " IconBitmaps recycled.");
    // The superclass call comes last, after all loaders and bitmaps have been released.
    super.surfaceDestroyed(holder);
  }
}
