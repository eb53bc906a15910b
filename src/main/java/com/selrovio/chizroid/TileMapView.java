/*
 * Renders a panning, zooming tile map as a custom view and turns touch, key and trackball input
 * into map moves, zoom changes and point picks. setMapMode picks the tile source and builds the
 * usable zoom list, setInitCenter or setZoomLevel fix the zoom, and onSizeChangedInternal creates
 * the two TileImageLoader threads (mapLayer and mapLayerHigh) that later fetch tiles. Input
 * handlers call invalidateWithOffset, which stores a pending pixel offset in fields; onDraw
 * consumes those fields and calls drawTiles to shift the centre, prefetch tiles in rings,
 * composite up to three sources into layerBitmapCache and draw the overlays. startMap and stopMap
 * bracket window attachment, and stopMap nulls mainActivity and both loaders, so most methods
 * return early or must not run until the view is attached and sized again.
 */
package com.selrovio.chizroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import app.ui.AltitudeHelper;
import app.ui.AppUtil;
import app.ui.BatchLoader;
import app.ui.BookmarkEditor;
import app.ui.BookmarkStorage;
import app.ui.CellSourceParser;
import app.ui.CommonGraphics;
import app.ui.CompassController;
import app.ui.DockSplitter;
import app.ui.GeoJsonFigureEditor;
import app.ui.GeoMeasure;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.ImageLoader2;
import app.ui.MapDoubleTapListener;
import app.ui.MapGestureListener;
import app.ui.MapLayerParams;
import app.ui.MapOverlay;
import app.ui.MapRenderTask;
import app.ui.MapViewCallback;
import app.ui.Overlay;
import app.ui.ResetRunnable;
import app.ui.ScaleBar;
import core.ScrollTask;
import app.ui.SettingDialogClickListener;
import app.ui.SettingsStore;
import app.ui.StatusInfo;
import app.ui.TileImageLoader;
import app.ui.TileMapTask;
import app.ui.TileMapUtil;
import app.ui.TrackChart;
import app.ui.TrackStore;
import app.ui.Pair;
import app.ui.ViewClickHandler;

public class TileMapView extends View implements MapViewCallback, Overlay {

  private static final String TAG = "**chiz TileMapView";

  /**
   * When non-null, highZoomLevel is recomputed as the levelTable entry found by
   * GeoUtil.findRotatedIndex for this offset plus the current zoom; onSizeChangedInternal sets it
   * from the clip settings only when they are marked dirty.
   */
  public static Integer zoomOffsetOverride;
  /**
   * Static, so it is shared by every instance; set to the frame time whenever a drag offset is
   * drawn and reset to 0 on zoom or size changes.
   */
  public static long lastDrawTime;
  /**
   * Ordered from most to least detailed, so an index here equals 18 minus the zoom: index 0 is
   * zoom 18, index 13 is zoom 5. zoomIndex, zoomLevelList, minZoomIndex and maxZoomIndex all hold
   * indexes into this array, not zoom numbers.
   */
  public static final int[] zoomLevels = new int[]{18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5};
  public static final MapLayerParams defaultZoomIndexes = new MapLayerParams(8);
  /**
   * Zoom used by mapLayerHigh and the child pane when zoomLevel is at or above highZoomThreshold;
   * lowZoomLevel is used below it.
   */
  public static int highZoomLevel;
  public static int lowZoomLevel;

  static {
    // Both defaults are found by passing the MapLayerParams indexes through levelIndexTable and
    // then levelTable; onSizeChangedInternal replaces them with the stored clip settings.
    int[] levels = CyberJpMapView.levelTable;
    int[] indexTable = CyberJpMapView.levelIndexTable;
    highZoomLevel = levels[indexTable[defaultZoomIndexes.zoomMin]];
    lowZoomLevel = levels[indexTable[defaultZoomIndexes.zoomMax]];
  }

  /**
   * centerX holds longitude and centerY latitude, both in degrees times 1e6, as moveTo passes
   * destLng as the x value; mapX and mapY are the same point in world pixels at the current zoom
   * and must be recomputed through updateMercatorXY after any centre or zoom change.
   */
  public double centerX, centerY, mapX, mapY;
  /**
   * Truncated copies of centerX and centerY kept in step by setCenter, used for tile lookups,
   * overlays and the scale bar.
   */
  public int centerXMicro, centerYMicro;
  /**
   * The last tile row at the current zoom; rows of sources with a flipped origin are mirrored as
   * maxTileY minus the row.
   */
  public int maxTileY;
  public boolean touchDragging;
  public int touchDownX, touchDownY;
  /**
   * True while a velocity-decaying scroll is running; touch, key and trackball input clear it,
   * which makes startKanseScroll stop on its next step.
   */
  public boolean kanseScrolling;
  /**
   * Timestamp taken at the start of each onDraw; drawTiles reads it for cache expiry, the 2500 ms
   * status throttle and the 300 ms loading check.
   */
  public long frameTime;
  /**
   * onDraw posts redrawTask only when more than 100 ms have passed since this time; it is advanced
   * only on the delayed path, so while tracking is shown the task is posted on every draw.
   */
  public long lastPostTime;
  public long lastStablePaintTime;
  public long pendingRedrawTime;
  /**
   * Earliest time at which a drag may again clear the mapLayer request queue; each clear pushes it
   * 250 ms ahead.
   */
  public long nextDrawTime;
  public int touchStartX, touchStartY;
  /**
   * Loader for the main source, base and secondary layer tiles; mapLayerHigh serves the child
   * pane's tiles with id 2100000000.
   */
  public TileImageLoader mapLayer;
  public TileImageLoader mapLayerHigh;
  public CellSourceParser currentTileSource;
  /**
   * layerAlpha1 is the secondary layer's alpha, where 0 turns the layer off; layerAlpha2 is the
   * alpha of the main source drawn over the base, where 255 makes the base unnecessary unless
   * mapModeFlag is set.
   */
  public int layerAlpha1, layerAlpha2;
  /**
   * defaultZoomLevel is the zoom of the last entry of the source's zoom table and topZoomLevel
   * that of the first; drawTiles overzooms above the first and underzooms below the second.
   */
  public int defaultZoomLevel, topZoomLevel;
  public Button mapLayerButton;
  /**
   * First and last entries of zoomLevelList, passed as the pinch limits to
   * CyberJpMapView.calcPinchLevelIndex.
   */
  public int minZoomIndex, maxZoomIndex;
  /**
   * True only when mapMode is 9; then the base tiles use variation -4, the composite background is
   * vectorBackground, and a fixed zoom of 18 is lowered.
   */
  public boolean mapModeFlag; // タイル基底版かどうか
  public int vectorBackground;
  /**
   * Indexes into zoomLevels that the zoom controls step through, built by setMapMode from the
   * source's levels plus a few extra levels on each side.
   */
  public int[] zoomLevelList;
  public View copyrightView;
  public TextView mapNameView;
  /**
   * layerKey is the secondary layer's source id, -2 when none was found; layerLimit is the deepest
   * zoom fetched for it, with deeper zooms scaled up from that level.
   */
  public int layerKey, layerLimit;
  public String layerName;
  public boolean started;
  public int mapMode;
  public int zoomLevel, zoomIndex, fixedZoomLevel; // fixedZoomLevelは、mabikidがある場合など地図が無い場合に有効なズームレベル
  /**
   * Handoff from redrawNow to onDraw: the pan offset in map pixels, the label flag and whether the
   * draw goes to an external canvas; onDraw reads and clears them at its start.
   */
  public int pendingDragX, pendingDragY;
  public boolean pendingLabels;
  public boolean drawingToCanvas;
  /**
   * Holds the clip settings' lastZoom; when it changes, the composited bitmaps are recycled, and a
   * value of 10 makes the child pane use base variation 2100000000.
   */
  public int cachedMapMode;
  public int viewWidth, viewHeight;
  /**
   * Half of the view width and height; onDraw uses them as the pivot for pinch scaling and
   * rotation.
   */
  public int centerScreenX, centerScreenY;
  /**
   * Zoom at or above which highZoomLevel is chosen over lowZoomLevel; set to 0 when clip settings
   * are dirty, so every zoom then picks highZoomLevel.
   */
  public int highZoomThreshold = CyberJpMapView.levelTable[defaultZoomIndexes.zoomBase];

  /**
   * Index 0 is set when ACTION_DOWN hits the compass button and index 1 when it hits the compass;
   * ACTION_UP reads and clears them, and the array is also handed to drawCompassButton.
   */
  public final boolean[] touchFlags = new boolean[3];
  /**
   * Registered in TileImageLoader.pendingRunnables under the key of each drawn tile whose cache
   * time is missing or older than the expiry limit.
   */
  public final ResetRunnable placeholder = new ResetRunnable(4);
  public final Paint layerPaint1 = new Paint();
  public final Paint layerPaint2 = new Paint();
  /**
   * The last two horizontal drag deltas, newest first; lastDelta holds the vertical ones.
   * ACTION_UP reads them to decide whether to start a velocity-decaying scroll.
   */
  public final int[] prevDelta = {0, 0};
  public final int[] lastDelta = {0, 0};
  public long lastStatusTime = 0;
  /**
   * Canvas scale drawTiles applied to the last frame: the font scale, multiplied by mapZoomRatio
   * for the main map in fractional or GPS-rotation zoom.
   */
  public float currentScale = 1.0F;
  /**
   * Lower bound for MapOverlay.mapZoomRatio; the upper bound of 4 is written inline in
   * zoomByPinch, zoomStep and the pinch limits.
   */
  public final float minScale = 0.75f;
  public long lastRedrawTime = 0;

  /**
   * postTask becomes both loaders' idleTask and the prefetch callback for main-source tiles when
   * no secondary layer shows; loadCallback is the callback for all other prefetches, and
   * redrawTask is posted from onDraw.
   */
  public final TileMapTask postTask = new TileMapTask(this, 4);
  public final TileMapTask loadCallback = new TileMapTask(this, 5);
  public final TileMapTask redrawTask = new TileMapTask(this, 0);

  /**
   * Scratch buffers reused on every frame by drawTiles; tmpDoublePair is also reached through a
   * local alias there.
   */
  public final int[] tmpIntPair = new int[2];
  public final double[] tmpDoublePair = new double[2];
  /**
   * Returned as-is by getSelectedIds, so a caller that keeps the array sees it change on the next
   * call.
   */
  public final int[] zoomStatusBuf = new int[2];

  public MainAct mainActivity;
  public final Handler uiHandler;
  public final GestureHandler gestureHelper;
  /**
   * Composited tile bitmaps keyed by "tileX tileY zoom flag", where the flag is 1 for the child
   * pane; cleared and recycled whenever the source or clip mode changes or the map stops.
   */
  public final Map layerBitmapCache;
  public final GestureDetector gestureDetector;
  /**
   * Indexes into CyberJpMapView.levelTable kept by SettingsStore.filterIndicesByList for setting
   * "C"; when null, updateDisplayedLevel treats every level as available.
   */
  public final int[] mabiLevels;

  /**
   * The context is cast to MainAct, so the view can only be inflated inside that activity; any
   * other context throws ClassCastException.
   */
  public TileMapView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    logDebug("new TileMapView");

    mainActivity = (MainAct) getContext();

    // The Handler binds to the looper of the thread that builds the view, and all redraw,
    // animation and scroll tasks are posted to it.
    uiHandler = AppUtil.verifyAppSignature(getContext(), new Handler());

    gestureHelper = TrackStore.createGestureHandler(context);

    layerBitmapCache = ImageLoader2.newLruCache(MainAct.defaultZoom, true);

    gestureDetector = new GestureDetector(context, new MapGestureListener(this, 3));
    gestureDetector.setOnDoubleTapListener(new MapDoubleTapListener(this, 3));

    // Read once here; the level filter is not refreshed when setMapMode later changes the source.
    mabiLevels = SettingsStore.filterIndicesByList(mainActivity, "C", CyberJpMapView.levelTable);
  }

  public static void logDebug(String msg) {
    // Logs only while MainAct.debugMode is set, so the string concatenation at call sites still
    // runs when logging is off.
    if (MainAct.debugMode) Log.d(TAG, msg);
  }

  /**
   * Mode 9 takes gsiVectorSettings and the background colour from entry 8 of the relief settings,
   * mode 10 takes hillshadeSettings, and every other mode takes the selected settings; the chosen
   * StatusInfo then fixes the tile source, zoom list, layer alphas and secondary layer.
   */
  public final void setMapMode(final int settingsId) {
    mapMode = settingsId;
    logDebug("mapMode=" + settingsId);

    mapModeFlag = settingsId == 9;

    final StatusInfo v;
    if (mapModeFlag) {
      // The child pane is switched off in mode 9 before the settings are loaded.
      mainActivity.childScreenEnabled = false;
      v = TileMapUtil.gsiVectorSettings(mainActivity);
      vectorBackground = ((int[]) TileMapUtil.loadReliefSettings(mainActivity).S)[8];
    } else if (settingsId == 10) {
      v = TileMapUtil.hillshadeSettings(mainActivity, 2100000000);
    } else {
      v = TileMapUtil.loadSelectedSettings(mainActivity);
    }

    currentTileSource = v.current;

    // The source table is walked from its end, so zoomLevelList[0] comes from its last entry. For
    // a table {12, 13, 14, 15, 16} this gives indexes {2, 3, 4, 5, 6}, and defaultZoomLevel
    // becomes 16.
    int[] ztable = currentTileSource.zoomLevels;
    zoomLevelList = new int[ztable.length];
    for (int i = ztable.length - 1, n = 0; i >= 0; i--, n++) {
      int li = GeoUtil.indexOfInt(zoomLevels, ztable[i]);
      zoomLevelList[n] = li;
    }
    defaultZoomLevel = zoomLevels[zoomLevelList[0]]; // これがデフォルトズーム

    // 使うズームレベルだけを抜き出す
    ArrayList<Integer> a = new ArrayList<>();
    // Up to four deeper levels, capped at 18, are inserted at the front one by one, so the deepest
    // ends first. With a default of 16 this adds 17 and then 18 at the front, giving indexes {0,
    // 1, 2, ..., 6}.
    for (int l = defaultZoomLevel + 1; l <= Math.min(18, defaultZoomLevel + 4); l++)
      a.add(0, GeoUtil.indexOfInt(zoomLevels, l));
    for (int i = 0; i < zoomLevelList.length; i++) a.add(zoomLevelList[i]);
    topZoomLevel = zoomLevels[zoomLevelList[zoomLevelList.length - 1]];
    // Up to two shallower levels, never below 5, are appended. A top of 12 appends 11 and 10, so
    // the final list is indexes 0 to 8, zooms 18 down to 10.
    for (int l = topZoomLevel - 1; l >= Math.max(5, topZoomLevel - 2); l--) {
      a.add(GeoUtil.indexOfInt(zoomLevels, l));
    }
    zoomLevelList = new int[a.size()];
    for (int i = 0; i < a.size(); i++) zoomLevelList[i] = a.get(i);

    minZoomIndex = zoomLevelList[0];
    maxZoomIndex = zoomLevelList[a.size() - 1];

    // An inactive StatusInfo zeroes the secondary layer's alpha; an unset flag makes the main
    // source fully opaque at 255.
    layerAlpha1 = v.active ? v.level : 0;
    layerPaint1.setAlpha(layerAlpha1);
    layerAlpha2 = v.flag ? v.mode : 255;
    layerPaint2.setAlpha(layerAlpha2);

    layerKey = -2;
    layerLimit = 15;
    layerName = mainActivity.getString(R.string.txtCymap_copyright_2);
    int id = v.size;
    if (id != -2) {
      CellSourceParser layer = TileMapUtil.findTileMapById(mainActivity, id);
      if (layer != null) {
        layerKey = v.size;
        layerLimit = layer.zoomLevels[layer.zoomLevels.length - 1];
        layerName = "[" + layer.name + "]";
      }
    }

    // The map name is blanked when the main source is fully transparent, since only the base is
    // then visible.
    if (mapNameView != null) mapNameView.setText(layerAlpha2 == 0 ? "" : currentTileSource.name);

    // The layer button appears only for mode 8.
    mainActivity.findViewById(R.id.btnTilemapLayer).setVisibility(settingsId == 8 ? View.VISIBLE : View.GONE);

    // Composited tiles were built from the previous source and alphas, so they are recycled before
    // the next frame.
    recycleLayeredBitmaps();

    // httpのタイルURLが平文通信を許可されていなければ警告する
    String tempUrl = currentTileSource.urlTemplate;
    boolean isHttpOnly = false;
    if (tempUrl != null && tempUrl.startsWith("http://")) {
      Uri tu = Uri.parse(tempUrl);
      String th = tu.getHost();
      AltitudeHelper certChecker = Build.VERSION.SDK_INT >= 24 ? new AltitudeHelper(9) : new AltitudeHelper(8);
      isHttpOnly = !certChecker.isCleartextPermitted(th);
    }
    if (isHttpOnly) {
      AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
      ab.setIcon(android.R.drawable.ic_dialog_alert)
          .setTitle(R.string.gdiimp_chkwmt)
          .setMessage(mainActivity.getString(R.string.tmu_httpsonly) + "\n" + currentTileSource.urlTemplate)
          .setPositiveButton(R.string.dialog_close, new SettingDialogClickListener(26));
      ab.show();
    }
  }

  public final void setCenter(double cx, double cy) {
    // The int copies truncate toward zero, so the fraction of a micro-degree is kept only in the
    // doubles.
    centerX = cx;
    centerY = cy;
    centerXMicro = (int) cx;
    centerYMicro = (int) cy;
  }

  /**
   * gx and gy are degrees. With a zoom list the index is resolved through
   * CyberJpMapView.nextZoomIndex with zlevelIndex + 1; without one it is used directly. zoomLevel
   * must be set before updateDisplayedLevel and maxTileY, and the loaders get their zoom
   * parameters before mapX and mapY are rebuilt.
   */
  public final void setInitCenter(final double gx, final double gy, final int zlevelIndex) {
    setCenter(gx * 1e6, gy * 1e6);
    zoomIndex = zoomLevelList != null ? CyberJpMapView.nextZoomIndex(zoomLevelList, zlevelIndex + 1) : zlevelIndex;
    zoomLevel = zoomLevels[zoomIndex];
    updateDisplayedLevel();
    maxTileY = GeoUtil.powersOfTwo[zoomLevel] - 1;

    // The loader may not exist yet on the first call; onSizeChangedInternal then passes the same
    // parameters when it creates it.
    if (mapLayer != null)
      mapLayer.setZoomParams(SettingsStore.isNu4500(mainActivity), zoomLevel, defaultZoomLevel, topZoomLevel, layerLimit);

    logDebug("setInitCenter:" + centerXMicro + "," + centerYMicro
        + ":" + zoomIndex + ":" + zoomLevel);

    if (zoomOffsetOverride != null) {
      highZoomLevel = CyberJpMapView.levelTable[GeoUtil.findRotatedIndex(CyberJpMapView.levelTable, zoomOffsetOverride + zoomLevel)];
    }
    // mapLayerHigh gets lowZoomLevel below the threshold and highZoomLevel from it upward,
    // matching the zoom onDraw uses for the child pane.
    if (mapLayerHigh != null)
      mapLayerHigh.setZoomParams(false, zoomLevel < highZoomThreshold ? lowZoomLevel : highZoomLevel, 0, 0, 0);
    updateMercatorXY(zoomLevel);

    CyberJpMapView.notifyMapMoved(mainActivity);
  }

  /**
   * Flips between fractional-ratio zoom (rotationFromGps, where zoomIn and zoomOut step
   * mapZoomRatio) and level zoom, and resets the ratio to 1 either way. Leaving ratio mode resets
   * the gesture helper and refreshes the scale bar with the plain font scale.
   */
  public final void toggleZoomMode() {
    AppUtil.checkVbdi4App(mainActivity);
    MapOverlay.rotationFromGps = !MapOverlay.rotationFromGps;
    MapOverlay.mapZoomRatio = 1f;
    if (MapOverlay.rotationFromGps) {
      CyberJpMapView.refreshZoomLayout(mainActivity);
    } else {
      gestureHelper.reset();
      mainActivity.mapScale.update(centerXMicro, centerYMicro, centerScreenX, zoomLevel, viewWidth, MapOverlay.fontScale);
    }
    mainActivity.updateZoomControls();
  }

  /**
   * Derives fixedZoomLevel, the zoom the base tiles are fetched at; it never exceeds zoomLevel,
   * which drawTiles relies on when it computes the base scale from their difference.
   */
  public final void updateDisplayedLevel() {
    int testIndex = GeoUtil.indexOfInt(CyberJpMapView.levelTable, zoomLevel);

    // The level is missing from mabiLevels, so the list is scanned in stored order and the first
    // level not deeper than zoomLevel is taken; if none qualifies, zoomLevel stays.
    if (mabiLevels != null && GeoUtil.indexOfInt(mabiLevels, testIndex) < 0) {
      // 対応しているレベルがない場合は、その数値以下の最大のものにする
      fixedZoomLevel = zoomLevel;
      for (int ma : mabiLevels) {
        int fixedLevel = CyberJpMapView.levelTable[ma];
        if (fixedLevel <= zoomLevel) {
          fixedZoomLevel = fixedLevel;
          logDebug("Fix mabikid:" + zoomLevel + "->" + fixedZoomLevel);
          break;
        }
      }
    } else if (zoomLevel == 17 && SettingsStore.isNu4500(mainActivity)) {
      fixedZoomLevel = 16;
    } else {
      fixedZoomLevel = zoomLevel;
    }

    // In mode 9 a zoom of 18 is always lowered, to 16 or 17 depending on isNu4500, after the
    // earlier choice.
    if (mapModeFlag && fixedZoomLevel == 18) {
      fixedZoomLevel = SettingsStore.isNu4500(mainActivity) ? 16 : 17;
    }
  }

  /**
   * Converts the micro-degree centre to world pixels at zlevel into mapX and mapY; after stopMap
   * it does nothing, leaving the old values.
   */
  public final void updateMercatorXY(final int zlevel) {
    if (mainActivity == null) return;
    double[] d = new double[2];
    GeoUtil.latLonToPixel(d, centerX / 1.0e6, centerY / 1.0e6, zlevel);
    mapX = d[0];
    mapY = d[1];
  }

  /**
   * Three paths: in GPS-rotation mode the ratio is multiplied and clamped to [0.75, 4]; in
   * fractional mode a result between 1/T and T, with T from getMaxZoomRatio, becomes the ratio;
   * otherwise the pinch picks a new level. With T = 2 at ratio 1, a pinch of 1.5 gives ratio 1.5,
   * while 2.5 changes level.
   */
  public final void zoomByPinch(float pinchScale) {
    logDebug("Zoom change by pinch:" + pinchScale);

    float pinchDelta = MapOverlay.mapZoomRatio * pinchScale;
    float pinchThreshold = CyberJpMapView.getMaxZoomRatio(mainActivity);
    if (MapOverlay.rotationFromGps) {
      if (MapOverlay.mapZoomRatio != 0f) {
        MapOverlay.mapZoomRatio = MapOverlay.mapZoomRatio * pinchScale;
      } else {
        MapOverlay.mapZoomRatio = pinchScale;
      }
      if (MapOverlay.mapZoomRatio < minScale) {
        MapOverlay.mapZoomRatio = minScale;
      } else if (MapOverlay.mapZoomRatio > 4f) {
        MapOverlay.mapZoomRatio = 4f;
      }
      zoomStep(0);
    } else if (MapOverlay.useFractionalZoom && (zoomIndex == zoomLevelList[0] || pinchDelta < pinchThreshold) && pinchDelta > (1f / pinchThreshold)) {
      MapOverlay.mapZoomRatio = Math.min(pinchDelta, 4f);
      zoomStep(0);
    } else {
      int newIndex = CyberJpMapView.calcPinchLevelIndex(mainActivity, pinchScale, zoomIndex, zoomLevelList, minZoomIndex, maxZoomIndex);
      logDebug("levelIndex,newLevelIndex=" + zoomIndex + "," + newIndex);

      // setZoomLevel resets the ratio to 1 in fractional mode, so a level change never stacks on a
      // leftover ratio.
      if (newIndex != zoomIndex) setZoomLevel(newIndex, false);
    }

    invalidateWithOffset(0, 0);
  }

  /**
   * A direction of 0 only refreshes the scale bar and text sizes; otherwise the ratio moves by
   * 0.25. From 3.75, a step in gives 4.0, and the next step in returns at once.
   */
  public final void zoomStep(int direction) {
    if (direction < 0 && MapOverlay.mapZoomRatio <= minScale || direction > 0 && MapOverlay.mapZoomRatio >= 4f) return;

    if (direction != 0) {
      MapOverlay.mapZoomRatio = (float) (MapOverlay.mapZoomRatio + (direction > 0 ? 0.25 : -0.25));
    }

    mainActivity.mapScale.update(centerXMicro, centerYMicro, centerScreenX, zoomLevel, viewWidth, MapOverlay.mapZoomRatio * MapOverlay.fontScale);
    mainActivity.updateTextSizes();

    invalidateWithOffset(0, 0);
  }

  /**
   * Requires both loaders, so it may run only after onSizeChangedInternal and before stopMap. mapX
   * and mapY are rebuilt because world pixels depend on zoom, and every loader, label and scale
   * bar is then updated before the redraw and the tile request.
   */
  public final void setZoomLevel(final int zlIndex, boolean fromGoalSearch) {
    zoomIndex = zlIndex;
    zoomLevel = zoomLevels[zoomIndex];
    updateDisplayedLevel();
    maxTileY = GeoUtil.powersOfTwo[zoomLevel] - 1;

    mainActivity.infoText.setText("zoom: " + zoomLevel);

    updateMercatorXY(zoomLevel);
    mapLayer.setZoomParams(SettingsStore.isNu4500(mainActivity), zoomLevel, defaultZoomLevel, topZoomLevel, layerLimit);
    if (zoomOffsetOverride != null) {
      highZoomLevel = CyberJpMapView.levelTable[GeoUtil.findRotatedIndex(CyberJpMapView.levelTable, zoomOffsetOverride + zoomLevel)];
    }
    mapLayerHigh.setZoomParams(false, zoomLevel < highZoomThreshold ? lowZoomLevel : highZoomLevel, 0, 0, 0);
    logDebug("new level=" + zoomIndex + "," + zoomLevel);

    // A new level means the tiles now match the zoom, so any fractional ratio is dropped.
    if (MapOverlay.useFractionalZoom)
      MapOverlay.mapZoomRatio = 1.0f;

    mainActivity.updateZoomControls();
    mainActivity.mapScale.update(centerXMicro, centerYMicro, centerScreenX, zoomLevel, viewWidth, MapOverlay.fontScale);

    CyberJpMapView.notifyMapMoved(mainActivity);
    CyberJpMapView.notifyTouch(mainActivity, false);

    lastDrawTime = 0;
    mainActivity.updateTextSizes();

    invalidateWithOffset(0, 0);

    updateTileRequest();
  }

  /**
   * In GPS-rotation mode this grows the ratio by 0.25; otherwise it moves to the neighbouring
   * entry of zoomLevelList that CyberJpMapView.nextZoomIndex returns.
   */
  public final void zoomIn() {
    logDebug("zoomIn");
    if (mainActivity == null) return;
    if (MapOverlay.rotationFromGps) {
      zoomStep(1);
    } else {
      int newIndex = CyberJpMapView.nextZoomIndex(zoomLevelList, zoomIndex);

      setZoomLevel(newIndex, false);
      mainActivity.updateZoomControls();
    }
  }

  /**
   * The mirror of zoomIn, using a 0.25 ratio step or CyberJpMapView.prevZoomIndex.
   */
  public final void zoomOut() {
    logDebug("zoomOut");
    if (mainActivity == null) return;
    if (MapOverlay.rotationFromGps) {
      zoomStep(-1);
    } else {
      int newIndex = CyberJpMapView.prevZoomIndex(zoomLevelList, zoomIndex);

      setZoomLevel(newIndex, false);
      mainActivity.updateZoomControls();
    }
  }

  /**
   * Reports the zoom as [zoomIndex, zoomLevel] in the shared zoomStatusBuf.
   */
  @Override
  public final int[] getSelectedIds() {
    zoomStatusBuf[0] = zoomIndex;
    zoomStatusBuf[1] = zoomLevel;
    if (MainAct.debugMode) logDebug("getZoomStatus:" + zoomStatusBuf[0] + "," + zoomStatusBuf[1]);
    return zoomStatusBuf;
  }

  /**
   * Visible selects a hardware layer and false a software one; onWindowVisibilityChanged passes
   * MapOverlay.hasRotation here.
   */
  @Override
  public final void setVisible(final boolean visible) {
    setLayerType(visible ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  public final void clear() {
    invalidateWithOffset(0, 0);
  }

  /**
   * Reports the view's width through this interface method; getLayer reports the height the same
   * way.
   */
  @Override
  public final int getOrder() {
    return getWidth();
  }

  /**
   * Refreshing stops the map: loaders are flagged stopped and the activity reference is dropped
   * until dismiss or reattachment calls startMap.
   */
  @Override
  public final void refresh() {
    stopMap();
  }

  /**
   * Returns a new array of longitude, latitude and a constant third value, so callers may keep it.
   */
  @Override
  public final double[] getCenter() {
    double[] c = new double[3];
    c[0] = centerX / 1.0e6;
    c[1] = centerY / 1.0e6;
    c[2] = 18000.0;
    logDebug("getCenter:" + c[0] + "," + c[1] + "," + c[2]);
    return c;
  }

  @Override
  public final void drawOn(Canvas canvas) {
    redrawNow(0, 0, canvas, false);
  }

  /**
   * After startMap, the size setup runs again only if a width is already known, which recreates
   * the loaders that stopMap dropped.
   */
  @Override
  public final void dismiss() {
    startMap();

    if (viewWidth > 0)
      onSizeChangedInternal();
  }

  @Override
  public final int getLayer() {
    return getHeight();
  }

  @Override
  public final void moveTo(double destLng, double destLat, boolean allowAnim) {
    if (mainActivity == null) return;
    int[] d = new int[2];
    double destX = destLng * 1e6;
    int microX = (int) destX;
    double destY = destLat * 1e6;
    int microY = (int) destY;
    GeoUtil.latLonToPixel(microX, microY, zoomLevel, d);
    int dx, dy;
    dx = (int) (d[0] - mapX);
    dy = (int) (d[1] - mapY);
    int xdistance = microX - centerXMicro;
    int ydistance = microY - centerYMicro;

    logDebug("pdx,pdy=" + dx + "," + dy);
    CyberJpMapView.notifyMapMoved(mainActivity);

    if (allowAnim && Math.abs(dx) < MapOverlay.touchRange && Math.abs(dy) < MapOverlay.touchRange) {
      // The tracking curve is used when a track point is active, and its length sets the number of
      // animation steps.
      float[] interp = mainActivity.activeTrackPoint != null ? CyberJpMapView.moveCurveTracking : CyberJpMapView.moveCurve;

      ui.MapState.showLabels = true;
      MapOverlay.skipTapOnce = false;

      animateCenter(centerXMicro, centerYMicro, xdistance, ydistance, interp.length, destX, destY, interp);
      return;
    }
    setCenter(destX, destY);
    updateMercatorXY(zoomLevel);

    updateTileRequest();
    invalidateWithOffset(0, 0);

    if (mainActivity != null) {
      String copyRight = copyrightText();
      copyRight = copyRight.replace("\n", "");
      ((TextView) mainActivity.findViewById(R.id.txtCymap_copyright)).setText(copyRight);
    }
  }

  /**
   * The values are copied before clearing so the bitmaps can still be reached for recycling; an
   * exception stops the loop, and the logged count shows how many were recycled first. No frame
   * may draw a bitmap taken from the cache before this call.
   */
  public final void recycleLayeredBitmaps() {
    ArrayList<Object> list = new ArrayList<Object>(layerBitmapCache.values());
    int j = 0;
    try {
      layerBitmapCache.clear();
      for (Object bitmap : list) {
        ((Bitmap) bitmap).recycle();
        j++;
      }
    } catch (Exception ex) {
      logDebug(ex.toString());
    }
    logDebug(j + " Layered Bitmaps recycled.");
  }

  /**
   * Runs a numeric action from a key, the trackball or the centre-tap setting. 10 zooms in, 11
   * zooms out, 12 toggles the child pane, and 1000 returns false so onKeyDown can scroll instead.
   * Any other value except 90 goes to handleMenuCommand, and 90 hands the centre point to the
   * first active tool. It returns true in every case but 1000, including when no activity is set.
   */
  public final boolean handleKeyAction(int action, MotionEvent event) {
    MainAct act = mainActivity;
    if (act != null) {
      if (action == 10) {
        if (event != null) {
          // With a touch event, the map first pans by the touch's offset from the split point, so
          // the zoom centres on where the user tapped.
          int[] pos = act.dataSource.getSplitPoint(act.childScreenEnabled);
          invalidateWithOffset((int) event.getX() - pos[0], (int) event.getY() - pos[1]);
        }
        zoomIn();
        return true;
      }
      if (action == 11) {
        zoomOut();
        return true;
      }
      if (action == 12) {
        act.childScreenEnabled = !act.childScreenEnabled;
        return true;
      }
      if (action != 90) {
        if (action != 1000) {
          act.handleMenuCommand(action);
          return true;
        }
        return false;
      }
      // The centre action goes to the first active tool in this order: measurement, figure editor,
      // tile-source point picker, area overlay, aux editor, and otherwise the main menu.
      GeoMeasure measure = act.geoMeasure;
      if (measure != null) {
        // A true rollback ends the measurement session, yet the measure menu is still shown at the
        // centre.
        if (measure.rollbackLastPoint()) {
          mainActivity.geoMeasure = null;
          logDebug("geoMeasure = null");
        }
        CommonGraphics.showMeasureMenu(mainActivity, centerXMicro, centerYMicro);
        invalidateWithOffset(0, 0);
        return true;
      }
      GeoJsonFigureEditor nav = MapOverlay.navState;
      if (nav != null) {
        nav.addFixPoint(getCenter());
        return true;
      }
      BatchLoader loader = act.tileSourceSettings;
      if (loader != null) {
        if (loader.undoLastPoint()) {
          mainActivity.tileSourceSettings = null;
          logDebug("bLoader = null");
        }
        invalidateWithOffset(0, 0);
        return true;
      }
      // closeAreaOverlay returning true means an area overlay consumed the action, so nothing else
      // runs.
      if (!ui.MapState.closeAreaOverlay(act)) {
        MainAct current = mainActivity;
        BookmarkEditor editor = current.auxController;
        if (editor != null) {
          editor.reset();
          mainActivity.auxController = null;
          invalidateWithOffset(0, 0);
          return true;
        }
        // Nothing takes the centre key: the main menu (drawer, menu command 29) opens.
        current.handleMenuCommand(29);
        return true;
      }
    }
    return true;
  }

  /**
   * Draws one tile frame of width by height screen pixels shifted by the pending offset. ovColor
   * marks the child pane, which uses its own zoom and mapLayerHigh, and canScroll receives
   * onDraw's label flag, while ov receives the capture flag and goes to drawOverlays. A non-zero
   * rotation enlarges the drawn area to a square.
   */
  public final void drawTiles(final Canvas canvas, float offsetX, float offsetY, final int width, final int height,
                              final int zoomLevel, final boolean ovColor, final boolean canScroll, final boolean ov,
                              final float rotation) {

    // Example: font scale 1.5 and ratio 2 draw tiles at 3.0, with every pixel size below divided
    // by that scale.
    float fontScale = currentScale = MapOverlay.fontScale;
    if (!ovColor && (MapOverlay.rotationFromGps || MapOverlay.useFractionalZoom)) {
      float ratio = MapOverlay.mapZoomRatio;
      if (ratio != 0f) {
        currentScale = fontScale * ratio;
      }
    }

    int dw;
    int dh = height;
    // A rotated view is drawn as a square of the larger side, shifted so its centre stays on the
    // view centre and the rotated corners stay covered. At 1080×1920 the square is 1920 and the
    // shift is 420 on x and 0 on y.
    if (rotation != 0) {
      dw = Math.max(width, height);
      int dpx = (dw - width) / 2;
      int dpy = (dw - height) / 2;
      canvas.save();
      canvas.translate(-dpx, -dpy);
      dh = dw;
    } else {
      dw = width;
    }

    boolean canvasScaled;
    // Scaling the canvas and dividing the sizes and offsets keeps all later tile math in map
    // pixels; 1080 screen pixels at scale 2 become 540 map pixels.
    if (currentScale != 1.0F) {
      canvas.save();
      canvas.scale(currentScale, currentScale);
      dw = (int) (dw / currentScale);
      dh = (int) (dh / currentScale);
      offsetX /= currentScale;
      offsetY /= currentScale;
      canvasScaled = true;
    } else {
      canvasScaled = false;
    }
    float scaledWidth = dw;
    float scale = currentScale;
    float scaledHeight = dh;
    // Multiplying by the scale undoes the division, giving the square's size in screen pixels for
    // overlays on a rotated map.
    int circumscribeSize = (int) Math.max(scaledWidth * scale, scale * scaledHeight);
    int offsetAdjust = rotation == 0 ? 0 : -circumscribeSize / 2;

    final double[] tempDouble = tmpDoublePair;
    final int[] tempInt = tmpIntPair;

    // The pending drag moves the world-pixel centre, which is converted back to micro-degrees. A
    // result past ±180e6 is wrapped by 360e6 and reconverted; tempDouble and tmpDoublePair are the
    // same array, so the second conversion also updates the value passed to setCenter.
    if (offsetX != 0 || offsetY != 0) {
      mapX += offsetX;
      mapY += offsetY;
      GeoUtil.pixelToLatLon(tempDouble, mapX, mapY, zoomLevel);
      double lon = tempDouble[0];
      if (lon <= -180e6) {
        logDebug("*cx-WE");
        GeoUtil.latLonToPixel((int) (tempDouble[0] + 360e6), (int) tempDouble[1], zoomLevel, tempInt);
        mapX = tempInt[0];
        GeoUtil.pixelToLatLon(tmpDoublePair, mapX, mapY, zoomLevel);
      } else if (lon >= 180e6) {
        logDebug("*cx-EW");
        GeoUtil.latLonToPixel((int) (tempDouble[0] - 360e6), (int) tempDouble[1], zoomLevel, tempInt);
        mapX = tempInt[0];
        GeoUtil.pixelToLatLon(tmpDoublePair, mapX, mapY, zoomLevel);
      }
      setCenter(tempDouble[0], tempDouble[1]);
    }

    long now = frameTime;
    boolean updateUI;
    // Status text refreshes at most once every 2500 ms and only for the main map.
    if (now > lastStatusTime + 2500L && !ovColor) {
      lastStatusTime = now;
      updateUI = true;
    } else {
      updateUI = false;
    }

    // The expiry period is read once per mode from PK_CAEXP_O (mode 10) or PK_CAEXP_W and then
    // kept in a static SettingsStore field, so later settings edits need those fields cleared.
    long globalExpTime;
    if (mapMode == 10) {
      Long o = SettingsStore.cacheExpireHillshade;
      if (o != null) {
        globalExpTime = o;
      } else {
        globalExpTime = SettingsStore.getPeriodMillis(mainActivity, "PK_CAEXP_O");
        SettingsStore.cacheExpireHillshade = globalExpTime;
      }
    } else {
      Long o = SettingsStore.cacheExpireMap;
      if (o != null) {
        globalExpTime = o;
      } else {
        globalExpTime = SettingsStore.getPeriodMillis(mainActivity, "PK_CAEXP_W");
        SettingsStore.cacheExpireMap = globalExpTime;
      }
    }

    // A positive period gives the oldest acceptable load time: 86,400,000 ms at frame time T gives
    // T minus 86,400,000. Zero or negative is passed through, and since only a positive value
    // triggers stale checks, expiry is then off.
    long expireBefore = globalExpTime > 0L ? frameTime - globalExpTime : globalExpTime;

    // Reference time for the overlays: now plus 2000 ms while measuring, else plus
    // SettingsStore.getDtlas.
    long referenceTime = System.currentTimeMillis() + (MapOverlay.showMeasure ? 2000 : SettingsStore.getDtlas(mainActivity));
    int originPxX, originPxY;
    // The child pane draws at its own zoom, so its origin is projected again from the micro-degree
    // centre; the main map uses mapX and mapY rounded to the nearest pixel.
    if (ovColor) {
      GeoUtil.latLonToPixel(centerXMicro, centerYMicro, zoomLevel, tempInt);
      originPxX = tempInt[0];
      originPxY = tempInt[1];
    } else {
      originPxX = (int) (mapX + 0.5);
      originPxY = (int) (mapY + 0.5);
    }
    // Micro-degrees per pixel come from the point dw pixels right and down of the origin, with dw
    // used for both axes.
    GeoUtil.pixelToLatLon(tmpDoublePair, originPxX + dw, originPxY + dw, zoomLevel);
    double lonPerPixel = (tempDouble[0] - centerX) / dw;
    double latPerPixel = (tempDouble[1] - centerY) / dw;
    // The view's edges in micro-degrees are found from the west and north edges and mirrored about
    // the centre: a centre of 139,700,000 with a west edge of 139,600,000 gives an east edge of
    // 139,800,000.
    int halfWidth = dw / 2;
    int originX = originPxX - halfWidth;
    int halfHeight = dh / 2;
    int originY = originPxY - halfHeight;
    int rightPx = originX + dw;
    int bottomPx = originY + dh;
    int cx = centerXMicro;
    int cy = centerYMicro;
    int westEdge = (int) (cx - halfWidth * lonPerPixel);
    int northEdge = (int) (cy - halfHeight * latPerPixel);
    int eastEdge = cx - westEdge + cx;
    int southEdge = cy - northEdge + cy;
    // Tiles are 256 pixels, so pixel over 256 is the tile index and the negated remainder is where
    // the first tile starts. An origin of 1000 gives tile 3 drawn from -232.
    int leftX = originX / 256;
    int topY = originY / 256;
    int rightX = rightPx / 256;
    int bottomY = bottomPx / 256;
    int offsetXPixels = -(originX % 256);
    int offsetYPixels = -(originY % 256);

    // The child pane never draws the main source, and the secondary layer is drawn only on the
    // main map when the centre is inside Japan per GeoUtil.isInJapan.
    int blendAlpha2 = ovColor ? 0 : layerAlpha2;
    int blendAlpha1;
    if (!ovColor && GeoUtil.isInJapan(cx, cy)) {
      blendAlpha1 = layerAlpha1;
    } else {
      blendAlpha1 = 0;
    }

    // Past layerLimit, layer tiles are fetched at layerLimit and scaled up by powersOfTwo of the
    // zoom difference; at or below it they are fetched at the current zoom unscaled.
    int highResLimit = layerLimit;
    int layerScale;
    if (zoomLevel > highResLimit) {
      layerScale = GeoUtil.powersOfTwo[zoomLevel - highResLimit];
    } else {
      highResLimit = zoomLevel;
      layerScale = 1;
    }

    // The main map fetches base tiles at fixedZoomLevel and scales them by powersOfTwo of the
    // difference; the child pane fetches them at its own zoom.
    int baseZoom;
    int baseScale;
    if (ovColor) {
      baseZoom = zoomLevel;
      baseScale = 1;
    } else {
      baseZoom = fixedZoomLevel;
      baseScale = GeoUtil.powersOfTwo[zoomLevel - baseZoom];
    }

    // Source zoom: above defaultZoomLevel the deepest source level is scaled up; below
    // topZoomLevel the shallowest level is used with several source rows per tile; in between the
    // zoom is used as is. With levels 12 to 16, zoom 18 uses 16 scaled by powersOfTwo[2], zoom 10
    // uses 12 with tileRepeat powersOfTwo[2], and zoom 14 uses 14.
    int sourceZoom = defaultZoomLevel;
    int tileRepeat;
    double highResScale;
    if (zoomLevel > sourceZoom) {
      highResScale = GeoUtil.powersOfTwo[zoomLevel - sourceZoom];
      tileRepeat = 1;
    } else {
      sourceZoom = topZoomLevel;
      if (zoomLevel < sourceZoom) {
        tileRepeat = GeoUtil.powersOfTwo[sourceZoom - zoomLevel];
        highResScale = 1.0F / tileRepeat;
      } else {
        sourceZoom = zoomLevel;
        highResScale = 1.0;
        tileRepeat = 1;
      }
    }

    int variationSourceCount = currentTileSource.id;

    // The main source draws when its alpha is above 0, the base when the main source is not fully
    // opaque or in mode 9, and the secondary layer when its alpha is above 0.
    final boolean layerVisible1 = blendAlpha2 > 0;
    final boolean layerVisible2 = blendAlpha2 < 255 || mapModeFlag;
    final boolean blendSecondarySource = blendAlpha1 > 0;

    // In offline map mode, missing tiles show the no-cache bitmap, and the progress controls are
    // not touched.
    boolean quickZoomMode = SettingsStore.isMapViewOffline(mainActivity);

    // Base variation: -4 for the main map in mode 9; 2100000000 in mode 10, or for the child pane
    // when cachedMapMode is 10 or the centre is outside Japan; otherwise -1. loadTileBitmap sends
    // 2100000000 to mapLayerHigh only for the child pane.
    int blendVariationIndex;
    if (mapModeFlag && !ovColor) {
      blendVariationIndex = -4;
    } else if (mapMode == 10 || ovColor && (cachedMapMode == 10 || !GeoUtil.isInJapan(centerXMicro, centerYMicro))) {
      blendVariationIndex = 2100000000;
    } else {
      blendVariationIndex = -1;
    }

    // Sources with a flipped origin count rows from the other edge, so each source row is maxTileY
    // minus the view row.
    boolean needsFlip = currentTileSource.flippedOrigin;
    int centerTileY = originPxY / 256;
    int centerTileX = originPxX / 256;
    int centerSourceY = needsFlip ? maxTileY - centerTileY : centerTileY;

    // 中心のタイルとその上下左右から先読みする
    prefetchTile(centerTileX, centerTileY, centerSourceY, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
        layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
    // The centre tile and its four neighbours go to the loader before the rings, so the tiles
    // under the crosshair queue first.
    prefetchTile(centerTileX + 1, centerTileY, centerSourceY, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
        layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
    prefetchTile(centerTileX - 1, centerTileY, centerSourceY, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
        layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
    int rowAbove = centerTileY - 1;
    prefetchTile(centerTileX, rowAbove, needsFlip ? maxTileY - rowAbove : rowAbove, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
        layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
    int rowBelow = centerTileY + 1;
    prefetchTile(centerTileX, rowBelow, needsFlip ? maxTileY - rowBelow : rowBelow, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
        layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);

    // 中心から外側へ輪状に先読みする
    int ringCount = Math.max(bottomY - centerTileY, rightX - centerTileX) + 1;
    // Rings grow out from the centre tile until they pass the bottom or right tile edge. In each
    // ring, columns are visited alternating around the centre (10, 11, 9, 12, 8 for centre 10) for
    // the top and bottom rows, and the side columns are then visited without the corners.
    for (int ring = 1; ring <= ringCount; ring++) {
      int leftCol;
      for (int step = 1; ; step++) {
        int col = step / 2 * (step % 2 == 0 ? 1 : -1) + centerTileX;
        leftCol = centerTileX - ring;
        // The alternating walk stops once it leaves the ring by more than one column; top and
        // bottom rows are clamped to the visible rows, while columns here are not checked against
        // the visible range.
        if (col < leftCol - 1) {
          break;
        }
        int rightCol = centerTileX + ring;
        if (col > rightCol + 1) {
          break;
        }
        // In ring 1 the centre column was prefetched above, so it is skipped here.
        if (col >= leftCol && col <= rightCol && (col != centerTileX || ring != 1)) {
          int upperRow = centerTileY - ring;
          if (upperRow >= topY) {
            prefetchTile(col, upperRow, needsFlip ? maxTileY - upperRow : upperRow, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
                layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
          }
          int lowerRow = centerTileY + ring;
          if (lowerRow <= bottomY) {
            prefetchTile(col, lowerRow, needsFlip ? maxTileY - lowerRow : lowerRow, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
                layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
          }
        }
      }
      // Rows run from ringTop + 1 to ringBottom - 1 because the corners were covered by the top
      // and bottom rows; leftCol still holds the ring's left column from the loop above.
      for (int step = 1; ; step++) {
        int row = step / 2 * (step % 2 == 0 ? 1 : -1) + centerTileY;
        int ringTop = centerTileY - ring;
        if (row < ringTop) {
          break;
        }
        int ringBottom = centerTileY + ring;
        if (row > ringBottom) {
          break;
        }
        if (row >= ringTop + 1 && row <= ringBottom - 1 && (row != centerTileY || ring != 1)) {
          int sourceRow = needsFlip ? maxTileY - row : row;
          if (leftCol >= leftX) {
            prefetchTile(leftCol, row, sourceRow, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
                layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
          }
          int rightCol = centerTileX + ring;
          if (rightCol <= rightX) {
            prefetchTile(rightCol, row, sourceRow, zoomLevel, sourceZoom, baseZoom, highResLimit, variationSourceCount,
                layerVisible1, needsFlip, blendVariationIndex, layerVisible2, blendSecondarySource, highResScale, tileRepeat, baseScale, layerScale, ovColor);
          }
        }
      }
    }

    // Draw pass: each visible tile is either registered for a later load (canScroll on the main
    // map) or drawn from a cached composite, a newly built composite, a partial layer or a loading
    // bitmap.
    for (int tileY = topY; tileY <= bottomY; tileY++) {
      int sourceRow = needsFlip ? maxTileY - tileY : tileY;
      int currentOffsetX = offsetXPixels;
      for (int tileX = leftX; tileX <= rightX; tileX++) {
        int layerX;
        int sourceX;
        int sourceY;
        int layerY;
        // Source and layer tile coordinates are needed only for load registration or stale checks,
        // so otherwise they stay 0.
        if (canScroll && !ovColor || expireBefore > 0L) {
          if (highResScale == 1.0) {
            sourceX = tileX;
            sourceY = sourceRow;
          } else {
            // Overzoomed tiles divide down to the shared source tile; underzoomed rows multiply
            // out, taking the last of the repeated rows when the origin is flipped.
            sourceX = (int) (tileX / highResScale);
            if (highResScale < 1.0) {
              sourceY = sourceRow * tileRepeat + (needsFlip ? tileRepeat - 1 : 0);
            } else {
              sourceY = (int) (sourceRow / highResScale);
            }
          }
          if (blendSecondarySource) {
            if (layerScale == 1) {
              layerY = tileY;
              layerX = tileX;
            } else {
              layerX = tileX / layerScale;
              layerY = tileY / layerScale;
            }
          } else {
            layerY = 0;
            layerX = 0;
          }
        } else {
          sourceX = 0;
          sourceY = 0;
          layerY = 0;
          layerX = 0;
        }
        // TileMapTask kinds 1 and 2 are registered in pendingRunnables under the joined keys of
        // the source tile and the layer tile, and nothing is drawn for the tile.
        if (canScroll && !ovColor) {
          TileMapTask sourceTask = new TileMapTask(this, 1);
          TileImageLoader.pendingRunnables.put(TileImageLoader.joinKey(sourceX, sourceY, sourceZoom, variationSourceCount), sourceTask);
          if (blendSecondarySource) {
            TileMapTask layerTask = new TileMapTask(this, 2);
            TileImageLoader.pendingRunnables.put(TileImageLoader.joinKey(layerX, layerY, highResLimit, layerKey), layerTask);
          }
        } else {
          // The key carries the child-pane flag, so a main composite and a child composite at the
          // same tile and zoom never overwrite each other.
          String key = tileX + " " + tileY + " " + zoomLevel + " " + (ovColor ? 1 : 0);
          Bitmap cached = (Bitmap) layerBitmapCache.get(key);
          Bitmap drawBitmap = null;
          boolean useAlpha;
          if (cached == null) {
            if (layerVisible1) {
              // No callback is passed, so these calls only read the loaders' caches and queue
              // nothing; loading is left to prefetchTile.
              drawBitmap = loadTileBitmap(tileX, sourceRow, sourceZoom, highResScale, tileRepeat, needsFlip, variationSourceCount, ovColor, null);
            }
            Bitmap baseBitmap = layerVisible2 ? loadTileBitmap(tileX, tileY, baseZoom, baseScale, 1, false, blendVariationIndex, ovColor, null) : null;
            Bitmap layerBitmap = blendSecondarySource ? loadTileBitmap(tileX, tileY, highResLimit, layerScale, 1, false, layerKey, ovColor, null) : null;
            // A composite is built only when every enabled layer has arrived, sized from the main
            // bitmap or else the base. It is filled with white or the vector background, then gets
            // the base, the main source at layerAlpha2 over the base, and the secondary layer at
            // layerAlpha1, and is stored as RGB_565.
            if ((!layerVisible1 || drawBitmap != null) && (!layerVisible2 || baseBitmap != null) && (!blendSecondarySource || layerBitmap != null)) {
              Bitmap sizeRef = drawBitmap != null ? drawBitmap : baseBitmap;
              cached = Bitmap.createBitmap(sizeRef.getWidth(), sizeRef.getHeight(), Bitmap.Config.RGB_565);
              Canvas combined = new Canvas(cached);
              combined.drawColor(mapModeFlag ? vectorBackground : -1);
              if (layerVisible2) {
                combined.drawBitmap(baseBitmap, 0.0F, 0.0F, null);
              }
              if (layerVisible1) {
                combined.drawBitmap(drawBitmap, 0.0F, 0.0F, layerVisible2 ? layerPaint2 : null);
              }
              if (blendSecondarySource) {
                combined.drawBitmap(layerBitmap, 0.0F, 0.0F, layerPaint1);
              }
              layerBitmapCache.put(key, cached);
            }
            // While layers are still missing, the main source is drawn alone with its alpha, or
            // else the base alone, so the tile shows partial content until a composite can be
            // built.
            if (cached == null) {
              if (drawBitmap != null) {
                useAlpha = true;
              } else {
                drawBitmap = baseBitmap;
                useAlpha = false;
              }
            } else {
              drawBitmap = cached;
              useAlpha = false;
            }
          } else {
            drawBitmap = cached;
            useAlpha = false;
          }
          if (drawBitmap != null) {
            canvas.drawBitmap(drawBitmap, currentOffsetX, offsetYPixels, useAlpha && layerVisible2 ? layerPaint2 : null);
            // A tile drawn without a load time, or loaded before the expiry limit, gets
            // placeholder registered under its source key, and likewise under its layer key when
            // the secondary layer shows.
            if (expireBefore > 0L) {
              Long loadedAt = (Long) mapLayer.cacheTimes.get(TileImageLoader.joinKey(sourceX, sourceY, sourceZoom, variationSourceCount));
              if (loadedAt == null || loadedAt < expireBefore) {
                TileImageLoader.pendingRunnables.put(TileImageLoader.joinKey(sourceX, sourceY, sourceZoom, variationSourceCount), placeholder);
              }
              if (blendAlpha1 > 0) {
                Long layerLoadedAt = (Long) mapLayer.cacheTimes.get(TileImageLoader.joinKey(layerX, layerY, highResLimit, layerKey));
                if (layerLoadedAt == null || layerLoadedAt < expireBefore) {
                  TileImageLoader.pendingRunnables.put(TileImageLoader.joinKey(layerX, layerY, highResLimit, layerKey), placeholder);
                }
              }
            }
          } else {
            // Loading has run over 300 ms, so the progress bar is hidden and the menu button and
            // info text return while the loading bitmap is drawn.
            if (!quickZoomMode && frameTime > MapOverlay.loadStartTime + 300L) {
              MainAct act = mainActivity;
              act.progressBar.setVisibility(View.GONE);
              act.menuIconButton.setVisibility(View.VISIBLE);
              act.infoText.setVisibility(View.VISIBLE);
            }
            canvas.drawBitmap(quickZoomMode ? ui.MapState.getNoCacheBitmap(mainActivity) : ui.MapState.getLoadingBitmap(mainActivity),
                currentOffsetX, offsetYPixels, null);
          }
          // Only this branch advances the drawing position; the registration branch draws nothing,
          // so its position is never read.
          currentOffsetX += 256;
        }
      }
      offsetYPixels += 256;
    }

    // During the first second after loadStartTime, at most every 2.5 s, the last-cached label
    // shows the load time of the middle tile's source; tiles 3 to 7 give a middle of 5, divided by
    // the integer sum before conversion.
    if (updateUI && frameTime < MapOverlay.loadStartTime + 1000L) {
      double midX = (leftX + rightX) / 2;
      double midY = (topY + bottomY) / 2;
      Long loadedAt = (Long) mapLayer.cacheTimes.get(TileImageLoader.joinKey((int) (midX / highResScale), (int) (midY / highResScale), sourceZoom, variationSourceCount));
      if (loadedAt != null) {
        mainActivity.updateLastCachedLabel(loadedAt);
      }
    }

    // With the scale undone, the overlay size is the full square in screen pixels divided by the
    // overlay scale, which is the font scale times the ratio in the same modes that scaled the
    // tiles.
    float overlayScale;
    if (canvasScaled) {
      CyberJpMapView.restoreCanvas(canvas);
      int fullWidth = (int) (scaledWidth * currentScale);
      int fullHeight = (int) (scaledHeight * currentScale);
      overlayScale = !ovColor && (MapOverlay.rotationFromGps || MapOverlay.useFractionalZoom) && MapOverlay.mapZoomRatio != 0.0F
          ? MapOverlay.fontScale * MapOverlay.mapZoomRatio : MapOverlay.fontScale;
      dw = (int) (fullWidth / overlayScale);
      dh = (int) (fullHeight / overlayScale);
    } else {
      overlayScale = 1.0F;
    }

    MainAct act = mainActivity;
    // While the navigation drawer is open, overlays are skipped; on a rotated map the canvas is
    // still restored so the save made for rotation is matched.
    if (act.drawerLayout.isDrawerOpen(act.drawerContent)) {
      logDebug("NDopen SKIP");
      if (rotation != 0) {
        CyberJpMapView.restoreCanvas(canvas);
        return;
      }
    } else {
      // The child pane's overlays are drawn unrotated, and the main map's overlays use the view
      // rotation.
      CommonGraphics graphics = CommonGraphics.create(act, canvas, 0, overlayScale, ovColor ? 0.0F : rotation);
      CyberJpMapView.drawOverlays(mainActivity, graphics, ovColor, ov, overlayScale, centerXMicro, centerYMicro, zoomLevel,
          westEdge, northEdge, eastEdge, southEdge, originX, originY, dw, dh, offsetAdjust, circumscribeSize, referenceTime);
      if (rotation != 0) {
        CyberJpMapView.restoreCanvas(canvas);
      }
    }
  }

  public final String copyrightText() {
    return mainActivity != null && currentTileSource != null
        ? currentTileSource.copyright +
        (layerAlpha1 != 0 && GeoUtil.isInJapan(centerXMicro, centerYMicro) ? layerName : "")
        : "";
  }

  /**
   * Maps a view tile to the loader's source tile and looks it up. A divisor above 1 means
   * overzoom: x and y are divided, and the phase selects the 256-pixel part of the enlarged tile.
   * At divisor 4 and tileX 13, x is 3 and phaseX is -256. A divisor below 1 means underzoom: the
   * row is multiplied by scaleOffset. With a null onReady only the cache is read; otherwise a miss
   * queues a request that runs onReady.
   */
  public final Bitmap loadTileBitmap(final int tileX, int tileY, final int zoomOverride, final double scaleDivisor, final int scaleOffset, final boolean flipY,
                                     final int sourceId, boolean useAltLayer, final Runnable onReady) {
    int x, y;
    if (scaleDivisor == 1) {
      x = tileX;
      y = tileY;
    } else {
      x = (int) (tileX / scaleDivisor);
      if (scaleDivisor < 1) {
        y = tileY * scaleOffset + (flipY ? scaleOffset - 1 : 0);
      } else {
        y = (int) (tileY / scaleDivisor);
      }
    }
    int phaseX, phaseY;
    if (scaleDivisor <= 1) {
      phaseX = 0;
      phaseY = 0;
    } else {
      int ratio = (int) scaleDivisor;
      phaseX = -(tileX % ratio) * 256;
      phaseY = -(flipY ? ratio - 1 - (tileY % ratio) : tileY % ratio) * 256;
    }
    // The child pane's tiles with id 2100000000 come from mapLayerHigh; every other tile comes
    // from mapLayer, including id 2100000000 on the main map.
    if (useAltLayer && sourceId == 2100000000) {
      Bitmap bmp = mapLayerHigh.getCachedBitmap(x, y, zoomOverride, sourceId, (float) scaleDivisor, tileX, tileY, phaseX, phaseY);
      if (bmp == null && onReady != null) {
        mapLayerHigh.setRequest(x, y, zoomOverride, sourceId, (float) scaleDivisor, tileX, tileY, phaseX, phaseY, onReady);
      }
      return bmp;
    }
    Bitmap bmp = mapLayer.getCachedBitmap(x, y, zoomOverride, sourceId, (float) scaleDivisor, tileX, tileY, phaseX, phaseY);
    if (bmp == null && onReady != null) {
      mapLayer.setRequest(x, y, zoomOverride, sourceId, (float) scaleDivisor, tileX, tileY, phaseX, phaseY, onReady);
    }

    return bmp;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    startMap();
  }

  @Override
  public final void onDetachedFromWindow() {
    stopMap();
    super.onDetachedFromWindow();
  }

  /**
   * Pending values are read and cleared first, so each invalidation's offset is applied at most
   * once; if the view has no size or the map is stopped, the offset is dropped.
   */
  @Override
  public final void onDraw(final Canvas canvas) {
    int dragDx = pendingDragX, dragDy = pendingDragY;
    final boolean showLabels = pendingLabels;
    final boolean useLayerCache = drawingToCanvas;
    pendingDragX = pendingDragY = 0;
    pendingLabels = false;
    drawingToCanvas = false;

    if (viewHeight == 0 || viewWidth == 0 || centerScreenX == 0 || centerScreenY == 0 || mainActivity == null)
      return;

    // onTouchEvent ignores touches while this is false; the end of the draw sets it again unless
    // labels are showing.
    MapOverlay.skipTapOnce = false;

    frameTime = System.currentTimeMillis();

    // The compass heading is read only in debug mode, so elsewhere the rotation is just the
    // negated snapped heading.
    final CompassController compassCtrl = MainAct.debugMode ? mainActivity.compassControl : null;

    float heading = 0;
    if (compassCtrl != null) {
      heading = -compassCtrl.getAdjustedAzimuth();
    }
    float relHeading = heading - MapOverlay.snappedHeading;

    // A drag offset is rotated by the negated view rotation so that screen motion moves the map
    // along its own axes. A drag of (10, 0) with a rotation of 90 becomes (0, -10).
    if (dragDx != 0 || dragDy != 0) {
      if (mainActivity.layerStack != null && (Math.abs(dragDx) > 1 || Math.abs(dragDy) > 1))
        MapOverlay.scrollDirection = Math.atan2(dragDy, dragDx);
      if (relHeading != 0) {
        double rot = Math.atan2(dragDy, dragDx);
        double hyp = Math.sqrt(dragDy * dragDy + dragDx * dragDx);
        double r2 = rot - Math.toRadians(relHeading);
        dragDx = (int) (Math.cos(r2) * hyp);
        dragDy = (int) (Math.sin(r2) * hyp);
      }
      CyberJpMapView.notifyMapMoved(mainActivity);
      lastDrawTime = frameTime;
      // Dragging clears the loader's request queue at most once every 250 ms, which drops requests
      // for tiles that have scrolled away.
      if (lastDrawTime > nextDrawTime) {
        if (mapLayer != null) {
          mapLayer.clearQueue();
          nextDrawTime = lastDrawTime + 250;
        }
      }
    }

    if (canvas == null) return;

    canvas.save();

    if (frameTime > lastPostTime + 100) {
      if (MapOverlay.showTracking)
        uiHandler.post(redrawTask);
      else {
        lastPostTime = frameTime;
        uiHandler.postDelayed(redrawTask, 1500L);
      }
    }
    int halfH, halfW;
    int originX, originY;
    halfH = viewHeight;
    halfW = viewWidth;
    originY = centerScreenX;
    originX = centerScreenY;

    // With the child pane on, the pane is drawn first at the high or low zoom, then the canvas is
    // clipped, and the main map uses the clip area and its centre as the pivot.
    if (mainActivity.childScreenEnabled) {
      int zoom = zoomLevel >= highZoomThreshold ? highZoomLevel : lowZoomLevel;
      mainActivity.dataSource.layoutPane(canvas);

      drawTiles(canvas, 0, 0, mainActivity.dataSource.contentWidth, mainActivity.dataSource.contentHeight,
          zoom, true, showLabels, useLayerCache, relHeading);

      mainActivity.dataSource.clipToPane(canvas);

      halfH = mainActivity.dataSource.clipHeight;
      halfW = mainActivity.dataSource.clipWidth;
      originY = halfW / 2;
      originX = halfH / 2;
    }

    // A pinch in progress is previewed by scaling the canvas about the centre; the zoom itself
    // changes only when the pinch ends.
    if (gestureHelper.isScaling()) {
      canvas.scale(gestureHelper.getScale(), gestureHelper.getScale(),
          originY, originX);
    }
    if (relHeading != 0) {
      canvas.rotate(relHeading, originY,
          originX);
    }
    // The canvas is painted white (-1) before tiles, so gaps between loading tiles show white.
    canvas.drawColor(-1);
    drawTiles(canvas, dragDx, dragDy, halfW, halfH, zoomLevel, false, showLabels, useLayerCache, relHeading);

    CyberJpMapView.restoreCanvas(canvas);
    if (MapOverlay.showCompass) {
      mainActivity.dataSource.drawSplitLine(canvas);
    }

    int[] mapAreaStart = mainActivity.dataSource.getSplitPoint(mainActivity.childScreenEnabled);

    // The pin bitmap marks the point to be picked whenever a measuring, editing, picking or
    // printing tool is active.
    if (mainActivity.geoMeasure != null
        || MapOverlay.showAltitude
        || mainActivity.auxController != null
        || MapOverlay.navState != null && ui.MapState.isFigureEditing()
        || mainActivity.tileSourceSettings != null
        || mainActivity.printUtil != null
    )
      canvas.drawBitmap(ui.MapState.getMeasureBitmap(mainActivity), mapAreaStart[0] - MapOverlay.pinOffsetX, mapAreaStart[1] - MapOverlay.pinOffsetY, null);

    if (!useLayerCache && !mapModeFlag)
      ui.MapState.drawCompassButton(mainActivity, canvas, mainActivity.childScreenEnabled, touchFlags);

    // Requires mapLayer, so a draw after stopMap with a size set ends at the earlier activity
    // check instead.
    if (mapLayer.requestQueue.size() == 0)
      mainActivity.hideProgress();

    // During a pinch the label previews the zoom that releasing would give: the current level in
    // the fractional range, else the level calcPinchLevelIndex returns.
    if (gestureHelper.isScaling()) {
      float scaleFactor = MapOverlay.mapZoomRatio;
      float granularity = (gestureHelper.getScale() * scaleFactor);
      float minZoomLimit = CyberJpMapView.getMaxZoomRatio(mainActivity);

      if (!MapOverlay.rotationFromGps) {
        if (MapOverlay.useFractionalZoom && granularity < minZoomLimit && granularity > (1 / minZoomLimit)) {
          mainActivity.setPinchZoomDesc(String.valueOf(zoomLevels[zoomIndex]) + ui.MapState.getRotationLabel());
        } else {
          int pinchIndex = CyberJpMapView.calcPinchLevelIndex(mainActivity, gestureHelper.getScale(), zoomIndex, zoomLevelList, minZoomIndex, maxZoomIndex);
          mainActivity.setPinchZoomDesc(String.valueOf(zoomLevels[pinchIndex]) + ui.MapState.getRotationLabel());
        }
      }
    } else if (DispSettingAct.isScaleBarOn(mainActivity) && !mainActivity.gpsController.cancelled) {
      mainActivity.mapScale.draw(canvas, useLayerCache);
    }

    if (DispSettingAct.isCenterScaleOn(mainActivity))
      mainActivity.mapScale.drawAt(mapAreaStart[0], mapAreaStart[1], canvas, mainActivity.childScreenEnabled);

    boolean coordSystem = DispSettingAct.getCoordSystem(mainActivity) != 0;
    if (coordSystem || DispSettingAct.isGridOn(mainActivity)) {
      if (!MapOverlay.showMeasure && coordSystem) {
        CommonGraphics.extraLabel = AltitudeHelper.getAltitudeText(mainActivity, (float) centerY / 1e6f, (float) centerX / 1e6f);
      }
      CommonGraphics.drawGrid(canvas, DispSettingAct.getCompassMode(mainActivity), viewWidth, centerX, centerY, coordSystem);
    }

    if (!useLayerCache) {
      ui.MapState.drawLabel(mainActivity, canvas, String.valueOf(zoomLevels[zoomIndex]), MapOverlay.rotationFromGps);
    }

    if (copyrightView == null) copyrightView = mainActivity.findViewById(R.id.txtCymap_copyright);

    // A measurement's track replaces the layer stack's drawing rather than adding to it.
    if (mainActivity.geoMeasure != null && mainActivity.geoMeasure.track != null) {
      mainActivity.geoMeasure.track.onDraw(canvas, useLayerCache);
    } else {
      if (mainActivity.layerStack != null)
        mainActivity.layerStack.onDraw(canvas, useLayerCache);
    }

    if (!useLayerCache) {
      CompassController compass = mainActivity.compassControl;
      if (compass != null)
        compass.drawCompass(mapAreaStart[0], mapAreaStart[1], canvas);
    } else {
      String s = copyrightText();
      int tbase = (int) (MainAct.densityScale * 11.0F);
      Paint txtHaloPaint, txtPaint;
      txtHaloPaint = new Paint();
      txtHaloPaint.setTextSize(tbase);
      txtHaloPaint.setColor(Color.BLACK);
      txtHaloPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      txtHaloPaint.setAntiAlias(true);
      txtPaint = new Paint();
      txtPaint.setTextSize(tbase);
      txtPaint.setColor(Color.WHITE);
      txtPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      txtPaint.setAntiAlias(true);
      String[] strLines = s.split("\n");
      final int lineHeight = tbase + 2;
      int ypos = viewHeight - strLines.length * lineHeight + tbase - (int) (MainAct.densityScale * 3.0F);
      for (String someString : strLines) {
        canvas.drawText(someString, (int) (MainAct.densityScale * 3.0F) + 2, ypos - 2, txtPaint);
        canvas.drawText(someString, (int) (MainAct.densityScale * 3.0F), ypos, txtHaloPaint);
        ypos += lineHeight;
      }
    }

    CommonGraphics.drawCrosshair(mapAreaStart[0], mapAreaStart[1], canvas);
    if (DispSettingAct.isCenterInfoOn(mainActivity) && !MapOverlay.showMeasure)
      CommonGraphics.drawCenterInfo(mainActivity, canvas, mapAreaStart[0], mapAreaStart[1]);

    // Touch input is accepted again after a frame that does not show labels.
    if (!MapOverlay.skipTapOnce && !ui.MapState.showLabels) {
      MapOverlay.skipTapOnce = true;
    }
  }

  /**
   * Keys become actions through CyberJpMapView.toKeyAction; only action 1000 falls through to key
   * scrolling or the default handler. A handled back key during a measurement starts the
   * long-press check, and onKeyUp shows the measure menu if the flag is still set.
   */
  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (mainActivity != null) {
      if (kanseScrolling) {
        logDebug("Kanse scroll canceled");
        kanseScrolling = false;
      }
      int k = CyberJpMapView.toKeyAction(keyCode, event.getMetaState());
      if (!handleKeyAction(k, null)) {
        int[] d = CyberJpMapView.keyToScroll(keyCode);
        if (d != null) {
          invalidateWithOffset(d[0], d[1]);
          updateTileRequest();
          return true;
        } else {
          return super.onKeyDown(keyCode, event);
        }
      } else if (keyCode == KeyEvent.KEYCODE_BACK && mainActivity.geoMeasure != null) {
        MapOverlay.backPressed = true;
        CyberJpMapView.startBackLongPress(mainActivity, uiHandler, true);
      }
    }

    return true;
  }

  /**
   * The measure menu opens on back release only while backPressed is still set; nothing else is
   * consumed here.
   */
  @Override
  public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
    if (mainActivity != null) {
      if (keyCode == KeyEvent.KEYCODE_BACK && mainActivity.geoMeasure != null) {
        if (MapOverlay.backPressed) {
          MapOverlay.backPressed = false;
          CommonGraphics.showMeasureMenu(mainActivity, centerXMicro, centerYMicro);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    onSizeChangedInternal();
  }

  /**
   * Touches are consumed unhandled when the map is stopped, when input is blocked during a draw or
   * when the gesture detector takes the event. ACTION_DOWN runs its hit tests in order: compass
   * button, compass, zoom label, then the pick pin, and the first hit wins.
   */
  @Override
  public final boolean onTouchEvent(final MotionEvent event) {
    if (mainActivity == null || !MapOverlay.skipTapOnce || gestureDetector.onTouchEvent(event)) return true;

    final int eventType = event.getAction();
    int touchX = (int) event.getX(), touchY = (int) event.getY();

    CyberJpMapView.notifyTouch(mainActivity, true);

    final boolean[] touchHandled = touchFlags;

    if (eventType == MotionEvent.ACTION_DOWN) {
      touchDownX = touchX;
      touchDownY = touchY;
      touchDragging = true;
      prevDelta[0] = prevDelta[1] = 0;
      lastDelta[0] = lastDelta[1] = 0;

      if (kanseScrolling) {
        logDebug("Kanse scroll canceled");
        kanseScrolling = false;
      }

      if (ui.MapState.hitCompassButton(touchX, touchY)) {
        logDebug("ACTION_DOWN show child switch");
        touchHandled[0] = true;

        mainActivity.childScreenEnabled = !mainActivity.childScreenEnabled;

        return true;
      }

      if (ui.MapState.hitCompass(touchX, touchY)) {
        logDebug("ACTION_DOWN CompassView");
        touchHandled[1] = true;

        mainActivity.compassControl.rotatedFlag = true;

        return true;
      }

      if (ui.MapState.hitLabel(touchX, touchY) && DispSettingAct.isZoomModeButtonOn(mainActivity)) {
        toggleZoomMode();

        // 再描画
        invalidateWithOffset(0, 0);

        return true;
      }

      // With a tool active, a touch inside the pin area, tapRadius to each side and from barWidth
      // above to barGap below the split point, hands the centre to the first tool in this order:
      // measure, figure, print, tile points, aux. The aux editor gets one pick and is then
      // cleared.
      if (mainActivity.geoMeasure != null
          || MapOverlay.showAltitude && mainActivity.tileSourceSettings != null
          || mainActivity.auxController != null
          || MapOverlay.navState != null
          || mainActivity.tileSourceSettings != null
          || mainActivity.printUtil != null
      ) {
        int[] pinBase = mainActivity.dataSource.getSplitPoint(mainActivity.childScreenEnabled);
        if (touchX > pinBase[0] - MapOverlay.tapRadius && touchX < pinBase[0] + MapOverlay.tapRadius &&
            touchY > pinBase[1] - MapOverlay.barWidth && touchY < pinBase[1] + MapOverlay.barGap) {
          logDebug("FIX measure point");

          if (mainActivity.geoMeasure != null) {
            mainActivity.geoMeasure.onTap(getCenter());
            invalidateWithOffset(0, 0);
          } else if (MapOverlay.navState != null) {
            MapOverlay.navState.addFixPoint(getCenter());
          } else if (mainActivity.printUtil != null) {
            mainActivity.printUtil.setPosition(getCenter());
            invalidateWithOffset(0, 0);
          } else if (mainActivity.tileSourceSettings != null) {
            mainActivity.tileSourceSettings.addPoint(getCenter());
            invalidateWithOffset(0, 0);
          } else if (mainActivity.auxController != null) {
            mainActivity.auxController.onPositionPicked(getCenter());
            mainActivity.auxController = null;
          } else {
            mainActivity.tileSourceSettings.addPoint(getCenter());
            invalidateWithOffset(0, 0);
          }
          return true;
        }
      } else {
        // The tap start is kept for tap detection on release, and lastTapTime is set 1000 ms
        // ahead.
        touchStartX = touchX;
        touchStartY = touchY;
        long tolerance = 1000;
        ui.MapState.lastTapTime = System.currentTimeMillis() + tolerance;
        // A touch near the split in child-pane mode starts moving the pane.
        if (mainActivity.childScreenEnabled && !MapOverlay.hasPendingCenter &&
            mainActivity.dataSource.isNearSplit(touchX, touchY)) {
          MapOverlay.hasPendingCenter = true;

          MapOverlay.showLocate = true;

          invalidateWithOffset(0, 0);

          return true;
        }
      }
    } else if (eventType == MotionEvent.ACTION_UP) {
      // On release the first matching state ends the gesture: pinch applies the zoom, rotation
      // applies the angle, pane move or resize saves, and a pending scroll is flushed.
      touchDragging = false;
      gestureHelper.setAnchor(null);

      if (gestureHelper.isPinching()) {
        gestureHelper.finish();
        mainActivity.setPinchZoomDesc(null);
        zoomByPinch(gestureHelper.getScale());
        return true;
      }
      if (gestureHelper.isRotating()) {
        ui.MapState.rotateBy(gestureHelper.getRotation());
        gestureHelper.finish();
        mainActivity.setPinchZoomDesc(null);
        ui.MapState.applyRotation(true);
        invalidateWithOffset(0, 0);
        return true;
      }
      if (MapOverlay.showLocate) {
        mainActivity.dataSource.saveSplitPosition();
        invalidateWithOffset(0, 0);
        return true;
      }

      if (MapOverlay.showCompass) {
        mainActivity.dataSource.saveSplitSize();
        invalidateWithOffset(0, 0);
        return true;
      }

      if (MapOverlay.navState != null) {
        MapOverlay.navState.finishShape(this);
      }

      if (gestureHelper.hasPendingScroll()) {
        gestureHelper.flushScroll();
        return true;
      }

      if (touchHandled[0]) {
        touchHandled[0] = false;
        invalidateWithOffset(0, 0);
      }

      if (touchHandled[1]) {
        touchHandled[1] = false;
        mainActivity.compassControl.rotatedFlag = false;

        AppUtil.checkVbdi4App(mainActivity);

        // A compass tap clears the pending map launch and resets the heading; otherwise debug mode
        // switches renderers, and the normal path posts TileMapTask kind 6 unless a track launch
        // is pending.
        if (MainAct.hasPendingMapLaunch) {
          MainAct.hasPendingMapLaunch = false;
          MapOverlay.snappedHeading = 0.0f;
          invalidateWithOffset(0, 0);
        } else if (MainAct.debugMode) {
          mainActivity.switchRenderer(false, this);

          if (mainActivity.selectedIndex2 >= 0) {
            MainAct.hasPendingMapLaunch = true;
            invalidateWithOffset(0, 0);
          }
        } else {
          if (!MainAct.hasPendingTrackLaunch) {
            TileMapTask tiledMapTask = new TileMapTask(this, 6);
            uiHandler.post(tiledMapTask);
          } else
            mainActivity.switchRenderer(true, this);
        }
      }

      // A release within tapSlop of its start counts as a tap. Near the split point it runs the
      // configured centre-tap action, which must be a numeric string for Integer.parseInt; any
      // other tap, or an unhandled action, goes to onMapTap.
      if (Math.abs(touchX - touchStartX) < MapOverlay.tapSlop && Math.abs(touchY - touchStartY) < MapOverlay.tapSlop) {
        boolean handled = false;
        int[] mapAreaStart = mainActivity.dataSource.getSplitPoint(mainActivity.childScreenEnabled);
        if (touchDownX > mapAreaStart[0] - MapOverlay.tapSlop && touchDownX < mapAreaStart[0] + MapOverlay.tapSlop &&
            touchDownY > mapAreaStart[1] - MapOverlay.tapSlop && touchDownY < mapAreaStart[1] + MapOverlay.tapSlop) {

          String tapAction = SettingsStore.getCtapCommand(mainActivity);
          int action = Integer.parseInt(tapAction);
          handled = handleKeyAction(action, null);
          if (handled)
            AppUtil.checkVbdi4App(mainActivity);
        }

        // 操作地点に表示されていないときは、通常のタップ
        if (!handled) {
          ui.MapState.onMapTap(mainActivity, touchDownX, touchDownY);
        }
      }
      if (MapOverlay.smoothRotation) {
        // For each axis the larger-magnitude of the last two deltas is kept in the direction of
        // the newest: {8, 5} gives 8 and {-2, -6} gives -6. More than 3 pixels on either axis
        // starts the decaying scroll.
        int xMax = prevDelta[0] > 0 ? Math.max(prevDelta[0], prevDelta[1]) : Math.min(prevDelta[0], prevDelta[1]);
        int yMax = lastDelta[0] > 0 ? Math.max(lastDelta[0], lastDelta[1]) : Math.min(lastDelta[0], lastDelta[1]);
        if (xMax < -3 || xMax > 3 || yMax < -3 || yMax > 3) {
          int velocityX, velocityY;
          velocityX = CyberJpMapView.toKanseiSpeed(mainActivity, xMax);
          velocityY = CyberJpMapView.toKanseiSpeed(mainActivity, yMax);
          logDebug("start kansei:" + velocityX + "," + velocityY);
          kanseScrolling = true;
          startKanseScroll(velocityX, velocityY);
          return true;
        }
      }
    } else if (touchDragging && eventType == MotionEvent.ACTION_MOVE) {
      // Move deltas are the last position minus the new one, so a finger moving right gives a
      // negative x that moves the map content right. With two fingers the centroid is tracked, and
      // a turn of more than 10 degrees sets the snapped heading when pin rotation is on.
      if (gestureHelper.isScaling() || !gestureHelper.hasPendingScroll()) {
        int velDx, velDy;
        if (gestureHelper.isMultiTouch()) {
          Pair centroid = gestureHelper.getCentroid(event);
          velDx = gestureHelper.getLastX() - ((Integer) centroid.first).intValue();
          Integer centroidY = (Integer) centroid.second;
          velDy = gestureHelper.getLastY() - centroidY.intValue();

          gestureHelper.setCentroid(centroid);
          touchDownX = (Integer) centroid.first;
          touchDownY = centroidY;
          gestureHelper.update(event);

          if (ui.MapState.pinRotate) {
            gestureHelper.updateRotation(event);
            int angle = gestureHelper.getRotation();
            if (Math.abs(angle) > 10) {
              MapOverlay.snappedHeading = MapOverlay.heading + angle;
              logDebug("rotationDegree=" + MapOverlay.snappedHeading);
            }
          }
        } else {
          velDx = touchDownX - touchX;
          velDy = touchDownY - touchY;
          touchDownX = touchX;
          touchDownY = touchY;

          if (gestureHelper.handleRotateGesture(event)) {
            ui.MapState.rotateBy(gestureHelper.getRotation());
            invalidateWithOffset(0, 0);
            return true;
          }

          if (mainActivity.childScreenEnabled && MapOverlay.showLocate) {
            mainActivity.dataSource.moveBy(velDx, velDy);
            invalidateWithOffset(0, 0);
            return true;
          }

          if (mainActivity.childScreenEnabled && MapOverlay.showCompass) {
            mainActivity.dataSource.resizeBy(velDx, velDy);
            invalidateWithOffset(0, 0);
            return true;
          }
        }
        // mergedRepeat is set when the delta was rescaled for the child pane, so such drags are
        // not recorded as fling deltas.
        boolean mergedRepeat = false;
        // 子画面上のドラッグは子画面のズームに合わせて移動量を換算する
        if (MapOverlay.hasPendingCenter && ui.MapState.useChildScroll && mainActivity.dataSource.isNearSplit(touchX, touchY)) {
          int largerZoom = zoomLevel >= highZoomThreshold ? highZoomLevel : lowZoomLevel;

          if (largerZoom != zoomLevel) {
            // The factor is 2 raised to the zoom gap: main zoom 16 with a child zoom of 14
            // multiplies the delta by 4, and the delta is then rotated by the snapped heading.
            double d = Math.pow(2, (zoomLevel - largerZoom));

            velDx = (int) (velDx * d);
            velDy = (int) (velDy * d);
            if (MapOverlay.snappedHeading != 0f) {
              double a1 = Math.atan2(velDy, velDx);
              double h2 = Math.sqrt(velDy * velDy + velDx * velDx);
              double r2 = a1 - Math.toRadians(MapOverlay.snappedHeading);
              velDx = (int) (Math.cos(r2) * h2);
              velDy = (int) (Math.sin(r2) * h2);
            }

            mergedRepeat = true;
          }
        }
        // While a figure is being edited, a move that adds a vertex is consumed and the map does
        // not pan.
        GeoJsonFigureEditor control = MapOverlay.navState;
        if (control != null && control.addVertex(touchX, touchY, MapOverlay.mapMatrix)) {
          invalidateWithOffset(0, 0);
          return true;
        }

        invalidateWithOffset(velDx, velDy);

        if (MapOverlay.smoothRotation && !mergedRepeat) {
          prevDelta[1] = prevDelta[0];
          prevDelta[0] = velDx;
          lastDelta[1] = lastDelta[0];
          lastDelta[0] = velDy;
        }
        // Each pan asks the loader to redraw around the new centre.
        updateTileRequest();
        return true;
      }
    } else if (gestureHelper.isPointerDown(eventType)) {
      logDebug("ACTION_POINTER_DOWN");

      if (gestureHelper.getPointerCount(event) >= 2 && gestureHelper.startPinch(event)) {
        logDebug("pinch start");

        // In ratio mode the gesture scale is limited so the product stays in [0.75, 4]: at ratio 2
        // the limits become 0.375 and 2.
        if (MapOverlay.rotationFromGps) {
          float granularity = MapOverlay.mapZoomRatio;
          gestureHelper.setScaleLimits(minScale / granularity, 4f / granularity);
          return true;
        }
      }
    } else if (gestureHelper.isPointerUp(eventType)) {
      logDebug("ACTION_POINTER_UP");
      logDebug("pinch finish");

      gestureHelper.finish();

      // The remaining finger's position becomes the drag start, so the map does not jump when one
      // finger lifts.
      touchDownX = gestureHelper.getLastX();
      touchDownY = gestureHelper.getLastY();
      mainActivity.setPinchZoomDesc(null);
      zoomByPinch(gestureHelper.getScale());

      if (ui.MapState.applyRotation(true)) {
        invalidateWithOffset(0, 0);
      }
    }
    return true;
  }

  /**
   * A trackball press acts as the centre key, unless a measurement or tile-point tool is active,
   * in which case it fixes the centre point; trackball motion pans and requests tiles.
   */
  @Override
  public final boolean onTrackballEvent(final MotionEvent event) {
    if (mainActivity != null) {
      if (kanseScrolling) {
        logDebug("Kanse scroll canceled");
        kanseScrolling = false;
      }

      final int eventType = event.getAction();

      switch (eventType) {
        case MotionEvent.ACTION_DOWN:
          logDebug("Trackball pushed");
          if (mainActivity.geoMeasure == null && mainActivity.tileSourceSettings == null) {
            int k = CyberJpMapView.toKeyAction(KeyEvent.KEYCODE_DPAD_CENTER, 0);
            handleKeyAction(k, null);

          } else {
            logDebug("FIX measure point");
            if (mainActivity.geoMeasure != null) {
              mainActivity.geoMeasure.onTap(getCenter());
              invalidateWithOffset(0, 0);
            } else {
              mainActivity.tileSourceSettings.addPoint(getCenter());
              invalidateWithOffset(0, 0);
            }
          }

          return true;

        case MotionEvent.ACTION_MOVE:
          int[] d = CyberJpMapView.trackballToScroll(event);
          invalidateWithOffset(d[0], d[1]);
          updateTileRequest();
          break;
      }
    }

    return true;
  }

  @Override
  public final void onWindowVisibilityChanged(final int visibility) {
    logDebug("onWindowVisibilityChanged:" + visibility);
    // Settings may have changed while hidden, so they are reloaded and the layer type is re-picked
    // from the rotation setting.
    if (visibility == View.VISIBLE) {
      MapOverlay.loadSettings(getContext());

      setVisible(MapOverlay.hasRotation);
    }
  }

  /**
   * While more than one step remains and the centre is over 3 micro-degrees from the target, the
   * centre is set to the start point and MapRenderTask is posted 20 ms later with the curve and
   * remaining distance; otherwise the view jumps to the target and hides labels.
   */
  public final void animateCenter(int startX, int startY, int dx, int dy, int steps, double destX, double destY, float[] curve) {
    if (mainActivity == null) return;
    if (steps > 1 && (Math.abs(centerXMicro - destX) > 3.0 || Math.abs(centerYMicro - destY) > 3.0)) {
      setCenter(startX, startY);
      updateMercatorXY(zoomLevel);
      invalidateWithOffset(0, 0);
      MapRenderTask step = new MapRenderTask(this, startX, dx, curve, steps, startY, dy, destX, destY, 2);
      uiHandler.postDelayed(step, 20L);
      return;
    }
    setCenter(destX, destY);
    updateMercatorXY(zoomLevel);
    updateTileRequest();
    ui.MapState.showLabels = false;
    invalidateWithOffset(0, 0);
  }

  /**
   * Recomputes the size and centre, applies the clip settings, creates or resizes both loaders and
   * resets zoom ratio, focus and split bounds. Requires mainActivity, so it runs only after
   * startMap.
   */
  public final void onSizeChangedInternal() {
    logDebug("onSizeChanged");
    if (mainActivity == null) return;
    MapOverlay.skipTapOnce = false;

    viewWidth = this.getWidth();
    viewHeight = this.getHeight();
    centerScreenX = viewWidth / 2;
    centerScreenY = viewHeight / 2;

    MapLayerParams prefs = SettingsStore.loadClipSettings(mainActivity, mapMode);
    // Dirty settings fix the offset-based high zoom and set the threshold to 0, so every zoom then
    // uses highZoomLevel.
    if (prefs.dirty) {
      zoomOffsetOverride = prefs.lastTile;
      highZoomLevel = CyberJpMapView.levelTable[GeoUtil.findRotatedIndex(CyberJpMapView.levelTable, zoomOffsetOverride + zoomLevel)];
      highZoomThreshold = 0;
    } else {
      zoomOffsetOverride = null;
      highZoomThreshold = CyberJpMapView.levelTable[prefs.zoomBase];
      highZoomLevel = CyberJpMapView.levelTable[CyberJpMapView.levelIndexTable[prefs.zoomMin]];
      lowZoomLevel = CyberJpMapView.levelTable[CyberJpMapView.levelIndexTable[prefs.zoomMax]];
    }
    if (cachedMapMode != prefs.lastZoom) {
      cachedMapMode = prefs.lastZoom;
      recycleLayeredBitmaps();
    }

    // Tiles across times tiles down times 3, where tiles across is the integer quotient plus 1:
    // 1080×1920 gives 5 × 8 × 3 = 120.
    int redrawNotifySize = (viewHeight / 256 + 1) * (viewWidth / 256 + 1) * 3;
    logDebug("redrawNotifySize=" + redrawNotifySize);

    TileMapTask tiledMapTask = postTask;
    // Existing loaders are resized and repointed; stopped ones were set to null by stopMap, so new
    // daemon threads are created and started here with postTask as their idle task.
    if (mapLayer != null) {
      mapLayer.updateSize(viewWidth, viewHeight, redrawNotifySize);
      mapLayer.setSource(currentTileSource, mapModeFlag);
    } else {
      mapLayer = new TileImageLoader(uiHandler, redrawNotifySize, 1f);
      mapLayer.setSource(currentTileSource, mapModeFlag);
      mapLayer.setZoomParams(SettingsStore.isNu4500(mainActivity), zoomLevel, defaultZoomLevel, topZoomLevel, layerLimit);
      mapLayer.idleTask = tiledMapTask;
      mapLayer.setDaemon(true);
      mapLayer.start();
    }
    if (mapLayerHigh != null) {
      mapLayerHigh.updateSize(viewWidth, viewHeight, redrawNotifySize);
      mapLayerHigh.setSource(BookmarkStorage.buildOsmTileSource(mainActivity, 2100000000), false);
    } else {
      mapLayerHigh = new TileImageLoader(uiHandler, redrawNotifySize, 1f);
      mapLayerHigh.setSource(BookmarkStorage.buildOsmTileSource(mainActivity, 2100000000), false);
      mapLayerHigh.setZoomParams(false, zoomLevel < highZoomThreshold ? lowZoomLevel : highZoomLevel, 0, 0, 0);
      mapLayerHigh.idleTask = tiledMapTask;
      mapLayerHigh.setDaemon(true);
      mapLayerHigh.start();
    }

    CyberJpMapView.notifyMapMoved(mainActivity);

    lastDrawTime = 0;
    mainActivity.updateTextSizes();

    invalidateWithOffset(0, 0);

    mapLayer.signalRedraw(centerXMicro, centerYMicro, viewHeight);

    TileMapTask tiledMapTask2 = new TileMapTask(this, 3);
    uiHandler.post(tiledMapTask2);

    // Focus is required for onKeyDown and onKeyUp to receive key events.
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();

    // Fractional zoom is forced on here, so a ratio of 0 is replaced by 1 before the scale bar
    // uses it.
    MapOverlay.useFractionalZoom = true;
    logDebug("useFractionalZoom=" + MapOverlay.useFractionalZoom);
    if (MapOverlay.useFractionalZoom) {
      if (MapOverlay.mapZoomRatio == 0f)
        MapOverlay.mapZoomRatio = 1.0f;
    }

    if (!MapOverlay.rotationFromGps && !MapOverlay.useFractionalZoom) {
      mainActivity.mapScale.update(centerXMicro, centerYMicro, centerScreenX, zoomLevel, viewWidth, MapOverlay.fontScale);
    } else {
      mainActivity.mapScale.update(centerXMicro, centerYMicro, centerScreenX, zoomLevel, viewWidth, MapOverlay.mapZoomRatio * MapOverlay.fontScale);
    }

    mainActivity.dataSource.setBounds(viewWidth, viewHeight);
  }

  /**
   * Runs once per attachment, guarded by started. It fetches the activity again because stopMap
   * dropped it, shows the layer button unless PK_WMT_LAYB is 2 (a non-numeric value counts as 0),
   * and shows the map name unless PK_WMT_SN is false.
   */
  public final void startMap() {
    if (!started) {
      started = true;
      logDebug("onStart");
      mainActivity = (MainAct) getContext();
      mapLayerButton = (Button) mainActivity.findViewById(R.id.btnTilemapLayer);
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
      String layerButtonPref = sharedPreferences.getString("PK_WMT_LAYB", String.valueOf(0));
      int layerButtonMode = 0;
      try {
        layerButtonMode = Integer.parseInt(layerButtonPref);
      } catch (NumberFormatException e) {
        // 不正な値は0として扱う
      }
      mapLayerButton.setVisibility(layerButtonMode == 2 ? View.GONE : View.VISIBLE);

      mapLayerButton.setOnClickListener(new ViewClickHandler(10, this));

      currentScale = MapOverlay.fontScale;
      mapNameView = (TextView) mainActivity.findViewById(R.id.extmapName);

      mapNameView.setVisibility(PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("PK_WMT_SN", true) ? View.VISIBLE : View.GONE);

      if (currentTileSource != null && !TextUtils.isEmpty(currentTileSource.name))
        mapNameView.setText(layerAlpha2 == 0 ? "" : currentTileSource.name);
    }
  }

  /**
   * Flags both loaders stopped, drops them and the activity, and recycles the composites;
   * afterwards most methods return early until startMap and a size change run again.
   */
  public final void stopMap() {
    if (!started) return;
    started = false;

    logDebug("onStop");
    if (mapLayer != null) {
      mapLayer.stopped = true;
      mapLayer = null;
    }
    if (mapLayerHigh != null) {
      mapLayerHigh.stopped = true;
      mapLayerHigh = null;
    }
    mainActivity = null;

    recycleLayeredBitmaps();
  }

  /**
   * Only when no composite is cached under the key, each enabled layer is requested with a
   * callback. The main source uses postTask when the secondary layer is off and loadCallback
   * otherwise, while the base and layer always use loadCallback.
   */
  public final void prefetchTile(int tileX, int tileY, int sourceY, int zoom, int sourceZoom, int baseZoom, int layerZoom,
                                 int sourceId, boolean drawSource, boolean flipped, int baseSourceId,
                                 boolean drawBase, boolean drawLayer, double sourceScale, int tileRepeat, int baseScale,
                                 int layerScale, boolean ovColor) {
    String keyString = tileX + " " + tileY + " " + zoom;
    if (layerBitmapCache.get(keyString) == null) {
      if (drawSource)
        loadTileBitmap(tileX, sourceY, sourceZoom, sourceScale, tileRepeat, flipped, sourceId, ovColor, layerAlpha1 == 0 ? postTask : loadCallback);
      if (drawBase)
        loadTileBitmap(tileX, tileY, baseZoom, baseScale, 1, false, baseSourceId, ovColor, loadCallback);
      if (drawLayer)
        loadTileBitmap(tileX, tileY, layerZoom, layerScale, 1, false, layerKey, ovColor, loadCallback);
    }
  }

  /**
   * Requires mapLayer and mainActivity; with the child pane on, the redraw height ends arrowSize
   * above the pane's top.
   */
  public final void updateTileRequest() {
    MainAct act = mainActivity;
    mapLayer.signalRedraw(centerXMicro, centerYMicro,
        act.childScreenEnabled ? act.dataSource.offsetY - MapOverlay.arrowSize : viewHeight);
  }

  /**
   * Pans by dx and dy map pixels on the next draw; calling it twice before a draw keeps only the
   * second offset.
   */
  public final void invalidateWithOffset(int dx, int dy) {
    redrawNow(dx, dy, null, false);
  }

  /**
   * Synchronized so the pending fields are written together; with a canvas the frame is drawn
   * immediately through draw, otherwise invalidate schedules onDraw.
   */
  public final synchronized void redrawNow(int dx, int dy, Canvas canvas, boolean notDragging) {
    pendingDragX = dx;
    pendingDragY = dy;
    pendingLabels = notDragging;
    drawingToCanvas = canvas != null;
    if (canvas != null) draw(canvas);
    else invalidate();
  }

  // 慣性スクロール: 速度を少しずつ落としながら再投稿する
  public final void startKanseScroll(int velocityX, int velocityY) {
    // Each step moves each velocity 2 toward zero and sets it to 0 once within ±2, then pans by
    // the new values: 9 becomes 7, and 1 or -2 becomes 0. It stops when both reach zero, when
    // kanseScrolling was cleared or when input is blocked; otherwise a ScrollTask is posted 20 ms
    // later.
    if (!MapOverlay.skipTapOnce) {
      kanseScrolling = false;
      return;
    }
    if (kanseScrolling && mainActivity != null) {
      Handler handler = uiHandler;
      if (handler != null) {
        int nextX;
        if (velocityX > 2) {
          nextX = velocityX - 2;
        } else if (velocityX < -2) {
          nextX = velocityX + 2;
        } else {
          nextX = 0;
        }
        int nextY;
        if (velocityY > 2) {
          nextY = velocityY - 2;
        } else if (velocityY < -2) {
          nextY = velocityY + 2;
        } else {
          nextY = 0;
        }
        invalidateWithOffset(nextX, nextY);
        updateTileRequest();
        if (nextX == 0 && nextY == 0) {
          kanseScrolling = false;
          return;
        }
        handler.postDelayed(new ScrollTask(this, nextX, nextY, 5), 20L);
      }
    }
  }

  /**
   * Re-reads the current mode's settings, repoints both loaders and restores the same centre and
   * zoom index, so a settings change takes effect without moving the map.
   */
  public final void reloadMap() {
    setMapMode(mapMode);
    if (mapLayer != null) {
      mapLayer.setSource(currentTileSource, mapModeFlag);
    }
    if (mapLayerHigh != null) {
      mapLayerHigh.setSource(BookmarkStorage.buildOsmTileSource(mainActivity, 2100000000), false);
    }
    setInitCenter(centerXMicro / 1E06F, centerYMicro / 1E06F, zoomIndex);
    mainActivity.updateZoomControls();
    invalidateWithOffset(0, 0);
  }
}
