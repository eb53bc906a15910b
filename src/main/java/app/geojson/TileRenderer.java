/*
 * Renders a 3D terrain map with OpenGL ES 2.0. It builds a height mesh for each 256-pixel tile
 * from an altitude source, covers the mesh with map and hillshade bitmaps as textures, and draws
 * waypoint markers (icons, labels and poles) plus a location icon. updateVisibleTiles picks tiles
 * around the view center, ring by ring. requestTile queues buildTile on a loader thread and leaves
 * a flat placeholder in tileDataMap. loadTileOnce and loadTexture then attach textures once a real
 * mesh exists, and updateMatrices rebuilds the view transforms when zoom, bearing, scale, size,
 * pan or height scale change. initGlResources must run on the GL thread before any draw call, and
 * it recreates every GL object. Marker arrays are read under tileLock, and released GL ids are
 * gathered in cachedTileKeys and cachedIconKeys.
 */
package app.geojson;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.Matrix;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;
import com.selrovio.chizroid.gles20.GlesMapView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.CellSourceParser;
import app.ui.DispatchRunnable;
import app.ui.DistanceComparator2;
import app.ui.GeoJsonParser;
import app.ui.GeoUtil;
import app.ui.GestureHandler;
import app.ui.MapMarker;
import app.ui.MapOverlay;
import app.ui.TileMapUtil;
import app.ui.LoaderThread;
import app.ui.StatusInfo;
import app.ui.TileImageLoader;
import app.ui.TileInfo;
import app.ui.TrackStore;
import app.ui.Waypoint;
import app.ui.CommonGraphics;
import support.ShaderProgram;
import app.dispatch.UiTask;
import app.ui.StringUtil;
import view.ViewHolder;

public final class TileRenderer {
    /**
     * Static, so it is shared by all instances, and every constructor overwrites it from whether
     * the app is debuggable. It gates logDebug output and every printed stack trace in this class.
     */
    public static boolean debugEnabled;
    /**
     * Held while markerEntries is read or replaced, so that entry i stays paired with route.layers
     * element i. drawMarkers, updateMarkers, prepareMarkers and initGlResources all take it.
     */
    public static final Object tileLock = new Object();
    public static final Object iconLock = new Object();
    /**
     * Evaluates to 2. loadTexture's preloaded path uses it to address the tile one zoom level
     * deeper, and inverseTileScale (0.5) is passed along as that request's scale.
     */
    public static final int tileScale = (int) Math.pow(2.0, 1.0);
    public static final float inverseTileScale = 1.0F / TileRenderer.tileScale;
    public float lastZoom;
    public boolean usePreloadedTiles;
    public float lastRotation;
    public TileInfo externalLayer;
    public float lastScale;
    public ViewUpdateTask repaintTask;
    public int lastWidth;
    public int lastHeight;
    public ViewHolder viewHolder;
    public TileRangeListener forwardListener;
    public float lastDepthScale;
    public float panX;
    public float panY;
    public long lastDragTime;
    /**
     * Eased camera height that updateMatrices subtracts from every vertex. It stays null until a
     * center altitude is first known, and no matrix is built while it is null.
     */
    public Float smoothedAltitude;
    public int underlayMode;
    public ViewUpdateTask textureCache;
    /**
     * Keyed by the mesh name that buildTile stores, not by the "x y" tile key; hillTextureMap uses
     * the same keys. Both are set to null and recreated by initGlResources.
     */
    public Map textureMap;
    public int pendingCount;
    public Map hillTextureMap;
    public int renderTimeMs;
    public Integer cachedIndex;
    public Texture loadingTexture;
    /**
     * Maps "x y" tile keys to IndexedMeshData. An entry named "*" is the flat placeholder from
     * requestTile, and loadTexture skips it.
     */
    public Map tileDataMap;
    public HashMap iconTextureMap;
    public HashMap geoIconTextureMap;
    /**
     * Parallel to route.layers: entry i belongs to waypoint i. It is rebuilt with the current
     * layer count in initGlResources and set to null while that runs.
     */
    public TileMarker[] markerEntries;
    public long hideUntilTime;
    public boolean markersUpToDate;
    public long nextRefreshTime;
    public PolylineLayer[] polylines;
    /**
     * Clip rectangle in world pixels, together with clipTop_t, clipRight_t and clipBottom_t.
     * updateVisibleTiles sets it and drawLocationIcon tests the location against it for
     * inViewport.
     */
    public int clipLeft_t;
    public Paint strokePaint;
    public int clipTop_t;
    public Paint fillPaint;
    public int clipRight_t;
    public int clipBottom_t;
    public int iconSizeReq;
    public int lastIconSize;
    public boolean standConverted;
    /**
     * Center in micro-degrees. drawMarkers pairs centerXE6 with waypoint.lat and centerYE6 with
     * waypoint.lon, and selectVisibleMarkers divides both by 1E6 for the distance sort.
     */
    public int centerXE6;
    public ArrayList sortedWayPoints;
    public int centerYE6;
    public VertexData locationIcon;
    public Integer centerAltitude;
    public String sourceName;
    public int viewWidth;
    public boolean isLoading;
    public int viewHeight;
    public boolean scaleLocked;
    /**
     * View center in world pixels at zoomLevel; dividing by 256 gives the tile index, as
     * updateVisibleTiles does.
     */
    public float centerX;
    public boolean forceVisible;
    public int hillLevel;
    public float centerY;
    public int touchX;
    public int iconSize;
    public int touchY;
    public int polyLineSize;
    public boolean inViewport;
    public Integer hitAltitude;
    public long lastStableTime;
    public Long lastTextureTime;
    public long lastFrameTime;
    public int tileType;
    public long lastDrawMillis;
    public boolean flipY;
    public int flatSlots;
    public float bearing;
    public TileImageLoader tileImageLoader;
    public VertexData locationTexture;
    public Float heading;
    public TileImageLoader hillTileLoader;
    public ExternalImageLayer tileSource;
    public ShaderProgram shaderProgram;
    public AltitudeTileLoader altitudeSource;
    public float focusFactor;
    public ShaderHandles shaderHandles;
    public LoaderThread[] tileLayers;
    public SimpleDateFormat timeFormat;
    public long holdUntil;
    public int forwardType;
    public boolean hasPendingDraw;
    public CellSourceParser mapInfo;
    public StatusInfo trackInfo;
    public float backgroundValueY, backgroundValueZ;
    /**
     * Stays -2 unless the constructor replaces it with the id of the hillshade tile map.
     * loadTexture passes it to the hillshade loader as the map version.
     */
    public int tileVersion = -2;
    public float zoomRatio = 2.0F;
    public float baseZoomRatio = 2.0F;
    public final Handler handler = new Handler();
    public final MapCamera zoomState = new MapCamera();
    /**
     * tileXs and tileYs are parallel lists of tiles chosen by updateVisibleTiles, with the center
     * tile at index 0.
     */
    public final ArrayList tileXs = new ArrayList<>(100);
    public final ArrayList tileYs = new ArrayList<>(100);
    /**
     * Starts as a zero-degree rotation and is replaced by updateMatrices whenever the camera
     * changes.
     */
    public float[] viewMatrix = GlUtils.rotationMatrix(0.0F);
    public final Paint paint = new Paint();
    /**
     * Synchronized because loadNearbyTiles and deleteTile remove entries while the GL thread may
     * read them. Keys use the same "x y" form as tileDataMap.
     */
    public final Map tileByKey = Collections.synchronizedMap(new HashMap<>());
    /**
     * Texture ids released by updateMarkers, loadNearbyTiles, deleteTile and prepareMarkers are
     * parked here instead of being deleted on the spot. Add to it only while holding the list's
     * own monitor; initGlResources empties it.
     */
    public final ArrayList cachedTileKeys = new ArrayList<>();
    /**
     * Buffer ids released from markers, handled like cachedTileKeys and guarded by the list's own
     * monitor.
     */
    public final ArrayList cachedIconKeys = new ArrayList<>();
    public boolean isNavigating;
    public final RenderTask onLoadedTask;
    public final RenderTask onRefreshTask;
    public final RenderTask onTouchTask;
    public final float iconScale;
    public final float iconScaleMax;
    /**
     * Two-int scratch array that drawLocationIcon fills with the location's world-pixel
     * coordinates on each frame.
     */
    public final int[] tmpTileKey;
    public final HashSet pendingTiles;
    /**
     * Holds rotation(-bearing) times invertedMatrix after updateMatrices. drawMarkers multiplies
     * each marker translation onto it, and in navigation mode it rewrites this array for every
     * marker.
     */
    public final float[] mvpMatrix;
    public float[] invertedMatrix;
    public final TileMarker crosshairMarker;
    public final androidx.appcompat.widget.RecentValueRing animator;
    public final int[] tmpPoint;
    public final android.app.Activity mapAct;
    public final LayerState route;
    public final boolean isLargeScreen;
    public final float density;
    public final GestureHandler gestureHandler;
    /**
     * World-pixel origin, set once by updateVisibleTiles. Mesh and marker positions subtract it,
     * so vertex coordinates stay near zero instead of carrying full world-pixel magnitudes.
     * requestTile, buildTile and drawMarkers require it to be non-null.
     */
    public Integer originX;
    public Integer originY;
    /**
     * Null until buildTile meets the first column-0 vertex. That first altitude fits the initial
     * zoom, and afterwards no further refit happens.
     */
    public Integer altOffset;
    public final int zoomLevel;
    public final int minZoom;
    /**
     * Index into GeoUtil.powersOfTwo given by zoomLevel minus minZoom. It is 0 up to layer zoom 15
     * and grows above that, because minZoom is capped at 15.
     */
    public final int tileScaleFactor;
    public final int tileStep;
    public final int tileStepY;
    /**
     * One scratch slot each, which buildTile fills before copying into direct buffers. Index 0 is
     * the only slot there is.
     */
    public final short[][] heightTiles;
    public final float[][] vertexTiles;
    public final float labelTextSize;
    public final int labelGap;
    public final boolean tpstEnabled;

    public TileRenderer(android.app.Activity mapAct, LayerState route) {
        boolean highQuality = false;
        this.isNavigating = false;
        // The numbers select what each RenderTask does. onLoadedTask is handed to loaders as the
        // callback when a requested bitmap arrives.
        this.onLoadedTask = new RenderTask(this, 2);
        this.onRefreshTask = new RenderTask(this, 3);
        this.onTouchTask = new RenderTask(this, 4);
        this.iconScale = 0.88F;
        this.iconScaleMax = 1.0F;
        this.tmpTileKey = new int[2];
        this.pendingTiles = new HashSet<>();
        this.mvpMatrix = new float[16];
        this.invertedMatrix = new float[16];
        this.crosshairMarker = new TileMarker();
        this.animator = new androidx.appcompat.widget.RecentValueRing();
        this.tmpPoint = new int[2];
        this.mapAct = mapAct;
        this.route = route;
        this.isNavigating = false;
        this.isLargeScreen = false;
        // Overwrites the static flag for every instance.
        debugEnabled = AppUtil.isDebuggable(mapAct);
        logDebug("new GLSurfaceView");
        this.density = AppUtil.getDisplayMetrics(mapAct).density;
        this.gestureHandler = TrackStore.createGestureHandler(mapAct);
        this.gestureHandler.clearSelection();
        this.originX = null;
        this.originY = null;
        this.altOffset = null;
        // The layer zoom fixes minZoom, markerScale and the mesh density for the lifetime of this
        // renderer.
        int layerZoom = route.layerZoom;
        this.zoomLevel = layerZoom;
        // Number of mesh cells per tile side. For example, zoom 13 with quality 0 gives 32, so the
        // tile grid steps every 8 pixels.
        int meshDivisions = tileCacheSize(mapAct, layerZoom);
        // Up to zoom 13 markers are drawn at 0.4 scale. Above zoom 15, minZoom is capped at 15, so
        // hillshade tiles come from a coarser parent level. For example, zoom 17 gives minZoom 15
        // and powersOfTwo index 2.
        if (layerZoom <= 13) {
            this.minZoom = layerZoom;
            this.zoomState.markerScale = 0.4F;
        } else if (layerZoom <= 15) {
            this.minZoom = layerZoom;
            this.zoomState.markerScale = 1.0F;
        } else {
            this.minZoom = Math.min(layerZoom, 15);
            this.zoomState.markerScale = 1.0F;
        }
        this.tileScaleFactor = GeoUtil.powersOfTwo[layerZoom - this.minZoom];
        // The hillshade id is looked up only while the GRUHS flag in the STRT preferences is true,
        // and the default is true. Otherwise tileVersion keeps -2.
        if (mapAct.getSharedPreferences("STRT", 0).getBoolean("GRUHS", true)) {
            this.tileVersion = TileMapUtil.findTileMapByPath(mapAct, "/cyberjapandata.gsi.go.jp/xyz/hillshademap/").id;
        }
        // Step in pixels between grid vertices, the same on both axes: 256 / 32 = 8, and 256 / 16
        // = 16.
        this.tileStepY = this.tileStep = (int) (256.0F / meshDivisions);
        // gridSide² cells give room for more than the (n+1)² vertices × 5 floats and n² cells × 6
        // indices that buildTile writes. For n = 32: 34² = 1156 cells give 23120 floats against
        // 33² × 5 = 5445 needed.
        int gridSide = meshDivisions + 2;
        int gridCells = gridSide * gridSide;
        this.heightTiles = new short[1][gridCells * 30];
        this.vertexTiles = new float[1][gridCells * 20];
        // Unparsable or missing values fall back to quality 0. Any nonzero value turns on the
        // larger label text and gap.
        String qualityMode = PreferenceManager.getDefaultSharedPreferences(mapAct).getString("GLES_QM", String.valueOf(0));
        int quality = 0;
        try {
            quality = Integer.parseInt(qualityMode);
        } catch (NumberFormatException e) {
        }
        if (quality != 0) {
            highQuality = true;
        }
        // For example, at density 2 labels use 60 px text at high quality and 40 px otherwise.
        this.labelTextSize = (highQuality ? 30 : 20) * this.density;
        this.labelGap = (int) ((highQuality ? 1.5F : 1.0F) * this.density);
        this.tpstEnabled = PreferenceManager.getDefaultSharedPreferences(mapAct).getBoolean("GLES_TPST", true);
    }

    // Builds the altitude mesh for one tile and stores it under the given key.
    public static void buildTile(TileRenderer renderer, String key, int tileX, int tileY) {
        // This name becomes the key under which loadTexture stores the tile's map and hillshade
        // textures.
        String meshName = TileImageLoader.joinKey(tileX, tileY, renderer.zoomLevel, renderer.tileType);
        IndexedMeshData outMesh = new IndexedMeshData();
        outMesh.name = meshName;
        // tileX % 1 is always 0, so every call writes into the single scratch slot.
        int vIndex = tileX % 1;
        float[] vertices = renderer.vertexTiles[vIndex];
        short[] indices = renderer.heightTiles[vIndex];
        // Tile corner relative to the view origin, so vertices land near zero.
        float originX = tileX * 256.0F - renderer.originX.intValue();
        float originY = tileY * 256.0F - renderer.originY.intValue();
        int tileXi = tileX * 256;
        int tileYi = tileY * 256;
        int step = renderer.tileStep;
        float stepF = step;
        int stepY = renderer.tileStepY;
        // vertices per grid row
        short rowStride = (short) (int) (256.0F / stepF + 1.0F);
        int floatCount = 0;

        // The bound stepY + 256 lets the loop reach row 256 itself, so neighbouring tiles share
        // edge vertices and no crack opens between them.
        for (int row = 0; row < stepY + 256.0F; row += stepY) {
            float rowF = row;
            float ty = originY + rowF;
            for (int col = 0; col < stepF + 256.0F; col += step) {
                float colF = col;
                float tx = originX + colF;
                // If either loader is gone the method returns without storing anything, and the
                // tile keeps its placeholder until it is requested again.
                if (renderer.tileLayers == null) {
                    return;
                }

                AltitudeTileLoader source = renderer.altitudeSource;
                if (source == null) {
                    return;
                }

                // Each vertex takes 5 floats: texture u and v (0..1 across the tile),
                // origin-relative x and y, then the height written below.
                vertices[floatCount] = colF / 256.0F;
                vertices[floatCount + 1] = rowF / 256.0F;
                vertices[floatCount + 2] = tx;
                vertices[floatCount + 3] = ty;
                int heightIndex = floatCount + 4;
                int absX = col + tileXi;
                int absY = row + tileYi;
                Integer alt = source.getAltitudeAt(absX, absY);
                // A missing altitude gives height 0 for this vertex.
                float height = alt == null ? 0 : alt.intValue();
                // Only the first column-0 vertex handled while altOffset is null enters here. It
                // fits the initial zoom from the terrain height.
                if (col == 0 && renderer.altOffset == null) {
                    AltitudeTileLoader loader = renderer.altitudeSource;
                    Integer firstAlt = loader.getAltitudeAt(absX, absY);
                    if (firstAlt != null) {
                        // Converts to the altitude source's own tile grid by dividing out
                        // zoomShift and then 256. This finds the cached altitude tile that holds
                        // the point.
                        int zoomShift = loader.zoomShift;
                        int sx = absX / zoomShift;
                        int sy = absY / zoomShift;
                        int tileX0 = sx / 256;
                        int tileY0 = sy / 256;
                        StringBuilder builder = new StringBuilder();
                        StringUtil.appendParts(builder, loader.altZoom, " ", tileX0, " ");
                        String cacheKey = StringUtil.appendAndBuild(builder, tileY0, " 0");
                        // If that altitude tile is cached in memory, the highest of its 256×256
                        // samples replaces the point's altitude. The camera is then fitted to the
                        // tallest terrain in the tile.
                        if (loader.memCache.containsKey(cacheKey)) {
                            byte[] buf = (byte[]) loader.memCache.get(cacheKey);
                            if (buf != null) {
                                int maxAlt = -1;

                                for (int i = 0; i < 256; ++i) {
                                    for (int j = 0; j < 256; ++j) {
                                        int altValue = AltitudeTileLoader.readAltitude(buf, i, j, false);
                                        if (altValue > maxAlt) {
                                            maxAlt = altValue;
                                        }
                                    }
                                }

                                AltitudeTileLoader.logDebug("alt(point,max)=" + firstAlt + "," + maxAlt);
                                firstAlt = maxAlt;
                            }
                        }
                    }

                    // Stored even when null, so a missing altitude leaves altOffset null and the
                    // fit is tried again on the next column-0 vertex.
                    renderer.altOffset = firstAlt;
                    if (firstAlt != null) {
                        int altValue = firstAlt;
                        // Worked example: altitude 3800 with heightScale 1 gives altitudeToZoom =
                        // 1 × 1 × 1.5 + 2 = 3.5. That is not above 10, so baseZoomRatio is 2, and
                        // in portrait zoomRatio = max(2, 3.5 / 5) = 2.
                        float ratio = 2.0F;
                        float minRatio = renderer.viewWidth < renderer.viewHeight ? 2.0F : 4.0F;
                        boolean isNavigating = renderer.isNavigating;
                        float zoom = renderer.altitudeToZoom(altValue, isNavigating);
                        if (zoom > 10.0F) {
                            ratio = 3.0F;
                        }
                        renderer.baseZoomRatio = ratio;
                        if (isNavigating) {
                            renderer.zoomRatio = 1.7F;
                        } else {
                            renderer.zoomRatio = Math.max(minRatio, zoom / 5.0F);
                        }

                        if (isNavigating) {
                            renderer.zoomRatio *= 1.0F;
                            renderer.baseZoomRatio = renderer.baseZoomRatio * 1.0F * 1;
                        }

                        logDebug("firstAlt=" + altValue + ",newZ=" + zoom);
                        // The camera takes the fitted zoom before updateMatrices rebuilds the
                        // transforms from the new zoomRatio.
                        renderer.zoomState.applyZoom(zoom);
                        renderer.updateMatrices(0, 0);
                        // In navigation mode a UI-thread task is posted and the method returns at
                        // once. This call therefore stores no mesh for the tile.
                        if (isNavigating) {
                            RenderTask navTask = new RenderTask(renderer, 6);
                            renderer.mapAct.runOnUiThread(navTask);
                            return;
                        }

                        renderer.requestRepaint();
                    }
                }

                // floatCount moves on before the height is written, so the saved heightIndex is
                // what places the height in slot 4 of this vertex.
                floatCount += 5;
                vertices[heightIndex] = height;
            }
        }

        // Emits two triangles per cell. With rowStride 33, the cell at row 0, column 0 gives
        // indices 0, 33, 1 and 1, 33, 34. Because rows stop short of 256, the last vertex row is
        // only referenced, never started.
        int idx = 0;
        short rowBase = 0;
        for (int row = 0; row < 256.0F; row += stepY) {
            short colIndex = 0;
            for (int col = 0; col < 256.0F; col += step) {
                int topLeft = rowBase + colIndex;
                indices[idx] = (short) topLeft;
                int bottomLeft = topLeft + rowStride;
                indices[idx + 1] = (short) bottomLeft;
                indices[idx + 2] = (short) (topLeft + 1);
                indices[idx + 3] = (short) (topLeft + 1);
                indices[idx + 4] = (short) bottomLeft;
                indices[idx + 5] = (short) (bottomLeft + 1);
                idx += 6;
                colIndex++;
            }
            rowBase += rowStride;
        }

        // GL reads vertex pointers from direct buffers in native byte order, and position(0)
        // rewinds each buffer after the put.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(floatCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertices, 0, floatCount).position(0);
        outMesh.vertices = vertexBuffer;
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(idx * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indices, 0, idx).position(0);
        outMesh.indices = indexBuffer;
        outMesh.indexCount = idx;
        // tileDataMap is null while initGlResources rebuilds it, and in that case the mesh is
        // dropped.
        Map map = renderer.tileDataMap;
        if (map != null) {
            map.put(key, outMesh);
            renderer.requestRepaint();
        }
    }

    /**
     * Packs an icon into a square texture of side size. Width and height go to type and usage, the
     * anchor to stride and offset, and the GL texture id is returned in count.
     */
    public static VertexData createIconTexture(int size, Bitmap icon, int anchorX, int anchorY) {
        VertexData out = new VertexData();
        out.type = icon.getWidth();
        int height = out.usage = icon.getHeight();
        out.stride = anchorX;
        out.offset = anchorY;
        float sizeF = size;
        // Texture coordinates cover only the icon's corner of the padded square. For example, a
        // 40×50 icon in a 128 square gives u = 0.3125 and v = 0.390625, in the order (0,0), (0,v),
        // (u,0), (u,v) for a triangle strip.
        float u = out.type / sizeF;
        float v = height / sizeF;
        out.buffer = GlUtils.toFloatBuffer(new float[]{0.0F, 0.0F, 0.0F, v, u, 0.0F, u, v});
        // The source bitmap is drawn at the top-left of a new size×size bitmap. That temporary
        // bitmap is recycled once the texture exists.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        new Canvas(bitmap).drawBitmap(icon, 0.0F, 0.0F, null);
        out.count = GlUtils.createTexture(bitmap, 9728);
        bitmap.recycle();
        return out;
    }

    // Maps a heading in degrees to 1 (north), 2 (east), 3 (south) or 4 (west).
    public static int directionType(int degrees) {
        // Boundary cases: 45 and 315 give 1; 46 and 135 give 2; 136 and 225 give 3; 226 and 314
        // give 4. Inputs outside 0..359 other than that also fall to 1 or 4.
        if (degrees > 45 && degrees < 315) {
            if (Math.abs(degrees - 90) <= 45) {
                return 2;
            }
            if (Math.abs(degrees - 180) <= 45) {
                return 3;
            }
            return 4;
        }
        return 1;
    }

    /**
     * Returns the mesh divisions per tile side. Quality 0 gives 32 up to zoom 13 and 16 above. A
     * nonzero quality q gives q × 64 up to zoom 13 and q × 32 above, and an unparsable value
     * counts as 0.
     */
    public static int tileCacheSize(Context context, int zoom) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int qm = 0;
        String quotient = prefs.getString("GLES_QM", String.valueOf(0));
        try {
            qm = Integer.parseInt(quotient);
        } catch (NumberFormatException e) {
        }

        if (zoom <= 13) {
            if (qm == 0) {
                return 32;
            }
            return qm * 64;
        }
        if (zoom <= 15) {
            if (qm != 0) {
                return qm * 32;
            }
        } else if (qm != 0) {
            return qm * 32;
        }
        return 16;
    }

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d("**chiz MyRenderer", message);
        }
    }

    /**
     * Maps a terrain altitude to a zoom value: altitude / 3800 × heightScale × 1.5 + 2. When
     * underTile is true the result is multiplied by 4.5 on large screens or 3.25 otherwise.
     */
    public final float altitudeToZoom(float altitude, boolean underTile) {
        float base = altitude / 3800.0F * this.zoomState.heightScale * 1.5F + 2.0F;
        if (underTile) {
            double factor = this.isLargeScreen ? 4.5 : 3.25;
            base = (float) (base * factor);
        }
        return base;
    }

    /**
     * Returns null when there are 50 or fewer layers. Otherwise it returns a flag per layer that
     * marks the 50 nearest the center, which sets a cap on how many labels are built.
     */
    public final synchronized boolean[] selectVisibleMarkers() {
        boolean[] visible;
        if (this.route.layers.size() <= 50) {
            visible = null;
        } else {
            ArrayList sorted = this.sortedWayPoints;
            // The sorted copy is rebuilt only when the layer count changes; otherwise the existing
            // copy is sorted again around the new center.
            if (sorted == null || sorted.size() != this.route.layers.size()) {
                this.sortedWayPoints = new ArrayList<>(this.route.layers);
            }

            DistanceComparator2 comparator = new DistanceComparator2(this.centerXE6 / 1E06F, this.centerYE6 / 1E06F);
            Collections.sort(this.sortedWayPoints, comparator);
            visible = new boolean[this.route.layers.size()];

            for (int i = 0; i < 50; ++i) {
                // Each Waypoint's subType is used as its index in route.layers, so it must match
                // that position for the right flag to be set.
                visible[((Waypoint) this.sortedWayPoints.get(i)).subType] = true;
            }
        }

        return visible;
    }

    /**
     * Does nothing before tileLayers exist. A tile is queued when it has no mesh or only the "*"
     * placeholder, which lets a placeholder be retried.
     */
    public final void requestTile(int tileX, int tileY) {
        LoaderThread[] layers = this.tileLayers;
        if (layers != null && layers.length != 0) {
            String key = tileX + " " + tileY;
            if (!this.tileDataMap.containsKey(key) || "*".equals(((IndexedMeshData) this.tileDataMap.get(key)).name)) {
                // buildTile runs later on loader 0 through DispatchRunnable, keyed by "x y".
                this.tileLayers[0].enqueue(0, key, new DispatchRunnable(this, key, tileX, tileY));
                if (!this.tileDataMap.containsKey(key)) {
                    // flat placeholder quad until the altitude mesh is built
                    float wx = tileX * 256.0F - this.originX.intValue();
                    float wy = tileY * 256.0F - this.originY.intValue();
                    // The placeholder is one flat quad of 4 vertices × 5 floats at height 0, drawn
                    // with indices 0, 1, 2, 2, 1, 3. That makes 20 floats in an 80-byte buffer and
                    // 6 shorts in 12 bytes; the arrays are sized 30 but only their first 20 and 6
                    // entries are copied.
                    float[] verts = new float[30];
                    short[] indices = new short[30];
                    short k = (short) 0;
                    verts[0] = 0.0F;
                    verts[1] = 0.0F;
                    verts[2] = wx;
                    verts[3] = wy;
                    verts[4] = 0.0F;
                    indices[0] = k;
                    short k2 = (short) (k + 1);
                    verts[5] = 0.0F;
                    verts[6] = 1.0F;
                    verts[7] = wx;
                    float bottom = verts[8] = wy + 256.0F;
                    verts[9] = 0.0F;
                    indices[1] = k2;
                    short k3 = (short) (k2 + 1);
                    verts[10] = 1.0F;
                    verts[11] = 0.0F;
                    float right = verts[12] = wx + 256.0F;
                    verts[13] = wy;
                    verts[14] = 0.0F;
                    indices[2] = k3;
                    indices[3] = k3;
                    indices[4] = (short) (k3 - 1);
                    verts[15] = 1.0F;
                    verts[16] = 1.0F;
                    verts[17] = right;
                    verts[18] = bottom;
                    verts[19] = 0.0F;
                    indices[5] = (short) (k3 + 1);
                    IndexedMeshData mesh = new IndexedMeshData();
                    mesh.name = "*";
                    FloatBuffer vertexBuf = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    vertexBuf.put(verts, 0, 20).position(0);
                    mesh.vertices = vertexBuf;
                    ShortBuffer indexBuf = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asShortBuffer();
                    indexBuf.put(indices, 0, 6).position(0);
                    mesh.indices = indexBuf;
                    mesh.indexCount = 6;
                    this.tileDataMap.put(key, mesh);
                }
            }
        }
    }

    // Releases GPU resources of markers that are far from the view.
    public final void updateMarkers(boolean refresh) {
        int[] centerPt = {(int) this.centerX, (int) this.centerY};
        boolean showAll = this.markerEntries.length <= 25;
        boolean[] visible;
        if (showAll) {
            visible = null;
        } else {
            visible = selectVisibleMarkers();
        }
        synchronized (tileLock) {
            for (int i = 0; i < this.markerEntries.length; i++) {
                TileMarker marker = this.markerEntries[i];
                boolean near = marker.isNear(centerPt, this.viewWidth, this.viewHeight, 2.0F);
                boolean keepLabel = showAll
                        || marker.isNear(centerPt, this.viewWidth, this.viewHeight, 0.66F) && (visible == null || visible[i]);
                // Buffer ids and texture ids are released into their own lists under each list's
                // monitor, and the marker fields are nulled or zeroed. prepareMarkers then sees
                // the marker as needing a rebuild.
                synchronized (this.cachedIconKeys) {
                    if (!near) {
                        Integer iconVbo = marker.altitudeB;
                        if (iconVbo != null) {
                            this.cachedIconKeys.add(iconVbo);
                            marker.altitudeB = null;
                        }
                    }
                    if (!keepLabel) {
                        Integer labelTexVbo = marker.altitudeA;
                        if (labelTexVbo != null) {
                            this.cachedIconKeys.add(labelTexVbo);
                            marker.altitudeA = null;
                        }
                    }
                    if (!keepLabel) {
                        Integer labelVbo = marker.altitudeC;
                        if (labelVbo != null) {
                            this.cachedIconKeys.add(labelVbo);
                            marker.altitudeC = null;
                        }
                    }
                }
                synchronized (this.cachedTileKeys) {
                    if (!keepLabel) {
                        int textureId = marker.textureId;
                        if (textureId != 0) {
                            this.cachedTileKeys.add(Integer.valueOf(textureId));
                            marker.textureId = 0;
                        }
                    }
                }
                // Dropping client buffers here means that when the marker comes near again,
                // prepareMarkers finds both the buffer and its VBO missing and queues new ones.
                if (!near) {
                    marker.texCoordBuffer = null;
                }
                if (!keepLabel) {
                    marker.vertexBuffer = null;
                    marker.pointBuffer = null;
                }
            }
        }
        // A true argument runs the refresh task synchronously on the calling thread before markers
        // are queued again.
        if (refresh) {
            this.onRefreshTask.run();
        }
        // Cleared before prepareMarkers, which sets it back to true only if it queued nothing.
        this.markersUpToDate = false;
        prepareMarkers(true);
    }

    /**
     * Converts a zoom back to an altitude with the formula of altitudeToZoom solved for altitude.
     * The underTile divisor is 4.5 on large screens but 2.5 otherwise, while altitudeToZoom
     * multiplies by 3.25 in that case.
     */
    public final float zoomToAltitude(float zoom, boolean underTile) {
        if (underTile) {
            double factor = this.isLargeScreen ? 4.5 : 2.5;
            zoom = (float) (zoom / factor);
        }
        return (zoom - 2.0F) * 3800.0F / 1.5F / this.zoomState.heightScale;
    }

    public final void drawLocationIcon() {
        // Draws nothing until updateVisibleTiles has set the origin. The texture is built once on
        // first use and kept in locationTexture.
        if (this.originX != null && this.originY != null) {
            float one = 1.0F;
            if (this.locationTexture == null) {
                VertexData lt = new VertexData();
                Bitmap bitmap;
                float scale;
                int size;
                // With a heading an arrow is used, anchored 11×17 dp and scaled to 0.4 of its
                // width ratio; otherwise a ball anchored at its 8 dp center.
                if (this.heading != null) {
                    bitmap = BitmapFactory.decodeResource(this.mapAct.getResources(), R.drawable.garrow);
                    lt.stride = (int) (11.0F * this.density);
                    lt.offset = (int) (17.0F * this.density);
                    scale = 0.4F;
                    size = 90;
                } else {
                    bitmap = BitmapFactory.decodeResource(this.mapAct.getResources(), R.drawable.ball_g5);
                    lt.offset = lt.stride = (int) (8.0F * this.density);
                    size = 20;
                    scale = 1.0F;
                }

                MapCamera camera = this.zoomState;
                // minValue becomes the drawn height in world units: size / 6 divided by
                // heightScale / 1.5 / 6 / markerScale. maxValue is that height times the bitmap's
                // aspect and the scale.
                float meters = camera.heightScale / 1.5F / 6.0F / camera.markerScale;
                lt.type = bitmap.getWidth();
                int height = bitmap.getHeight();
                lt.usage = height;
                float minValue = lt.minValue = size / 6.0F / meters;
                int width = lt.type;
                lt.maxValue = minValue * width / height * scale;
                // Picks a power-of-two side one step above log2 of the largest side times density.
                // For example, 48 px at density 2 is 96, log2 6.58 floors to 6, so the side is
                // 128; exactly 128 gives 256.
                int powSize = (int) Math.pow(2.0, (int) (Math.log(Math.max(width, height) * this.density) / Math.log(2.0)) + 1);
                float powSizeF = powSize;
                float u = lt.type / powSizeF;
                float v = lt.usage / powSizeF;
                lt.vboId = GlUtils.createVbo(GlUtils.toFloatBuffer(new float[]{0.0F, 0.0F, 0.0F, v, u, 0.0F, u, v}));
                Bitmap padded = Bitmap.createBitmap(powSize, powSize, Bitmap.Config.ARGB_4444);
                new Canvas(padded).drawBitmap(bitmap, 0.0F, 0.0F, null);

                // If texture creation throws, locationTexture stays null. Nothing is drawn this
                // frame and the build is tried again next time.
                try {
                    lt.count = GlUtils.createTexture(padded, 9728);
                    this.locationTexture = lt;
                } catch (GLException gle) {
                    if (debugEnabled) {
                        gle.printStackTrace();
                    }
                    return;
                } finally {
                    padded.recycle();
                }
            }

            int[] pixel = this.tmpTileKey;
            // The location position comes from touchX and touchY, which are passed where
            // latLonToPixel takes latitude and longitude.
            GeoUtil.latLonToPixel(this.touchX, this.touchY, this.zoomLevel, pixel);
            Integer alt = this.altitudeSource.getAltitudeAt(pixel[0], pixel[1]);
            this.hitAltitude = alt;
            // Without an altitude at that pixel the icon is skipped this frame; hitAltitude still
            // records the null.
            if (alt != null) {
                float offX = (float) pixel[0] - this.originX.intValue();
                float offY = (float) pixel[1] - this.originY.intValue();
                this.inViewport = pixel[0] > this.clipLeft_t && pixel[0] < this.clipRight_t
                        && pixel[1] > this.clipTop_t && pixel[1] < this.clipBottom_t;
                VertexData lt = this.locationTexture;
                GestureHandler sensor = this.gestureHandler;
                // Divides by the gesture scale times zoomRatio, so the icon keeps its on-screen
                // size as the view zooms.
                float scale = (sensor.isReady() ? sensor.getScale() : one) * this.zoomRatio;
                float hh = lt.minValue / scale;
                float hw = lt.maxValue / scale;
                Float currentHeading = this.heading;
                float angle = currentHeading == null ? 0.0F : currentHeading.floatValue();
                // The anchor offset is scaled from bitmap pixels to world size, so the quad's
                // anchor point sits on the location.
                float offXVal = lt.stride * hw / lt.type;
                float offYVal = lt.offset * hh / lt.usage;
                float dx0 = -offXVal;
                float dy0 = -offYVal;
                float dy1 = hh + dy0;
                float dx1 = hw + dx0;
                // The corners rotate by minus the heading around the anchor and are lifted 2 units
                // above the terrain so the icon is not hidden by the ground mesh.
                double rad = -(angle * 3.1415927F / 180.0F);
                float cosA = (float) Math.cos(rad);
                float sinA = (float) Math.sin(rad);
                float baseZ = alt.intValue() + 2;
                float[] vertices = new float[]{
                        dx0 * cosA - dy0 * sinA + offX, dx0 * sinA + dy0 * cosA + offY, baseZ,
                        dx0 * cosA - dy1 * sinA + offX, dx0 * sinA + dy1 * cosA + offY, baseZ,
                        cosA * dx1 - dy0 * sinA + offX, dy0 * cosA + dx1 * sinA + offY, baseZ,
                        cosA * dx1 - dy1 * sinA + offX, dx1 * sinA + dy1 * cosA + offY, baseZ
                };

                GLES20.glUniform4f(this.shaderHandles.colorHandle, 0.0F, 0.0F, 0.0F, 0.0F);
                GLES20.glUniform1i(this.shaderHandles.texture0Handle, 0);
                // Texture unit 0 and GL_TEXTURE_2D. Texture coordinates come from the VBO, but the
                // array buffer must be unbound again before the position pointer is given a
                // client-side buffer.
                GLES20.glActiveTexture(33984);
                GLES20.glBindTexture(3553, lt.count);
                GLES20.glBindBuffer(34962, lt.vboId);
                GLES20.glVertexAttribPointer(this.shaderHandles.texCoordHandle, 2, 5126, false, 0, 0);
                GLES20.glBindBuffer(34962, 0);
                FloatBuffer vertexBuf = GlUtils.toFloatBuffer(vertices);
                GLES20.glVertexAttribPointer(this.shaderHandles.positionHandle, 3, 5126, false, 0, vertexBuf);
                // Four vertices drawn as a triangle strip, matching the corner order of the
                // texture coordinates.
                GLES20.glDrawArrays(5, 0, 4);
            }
        }
    }

    public final void drawMarkers() {
        // Skipped until initGlResources has built markerEntries. The color uniform is zeroed here
        // so that textures draw unmodified.
        if (this.markerEntries != null && !this.route.layers.isEmpty()) {
            ArrayList layers = this.route.layers;
            GLES20.glUniform4f(this.shaderHandles.colorHandle, 0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glUniform1i(this.shaderHandles.texture0Handle, 0);
            GLES20.glActiveTexture(33984);
            int[] centerPt = new int[]{(int) this.centerX, (int) this.centerY};
            boolean navigating = this.isNavigating;
            // Pole lines are drawn 4 px outer and 2 px inner, or 2 and 1 px in navigation mode on
            // a small screen.
            int lineW1 = navigating && !this.isLargeScreen ? 2 : 4;
            int lineW2 = navigating && !this.isLargeScreen ? 1 : 2;
            float[] mvp = new float[16];
            long now = System.currentTimeMillis();
            boolean animating = false;
            for (int i = 0; i < layers.size(); i++) {
                TileMarker wp;
                Waypoint waypoint;
                // The pair is read under tileLock. If the arrays no longer match in length, the
                // exception ends the loop instead of pairing a marker with the wrong waypoint.
                synchronized (tileLock) {
                    try {
                        wp = this.markerEntries[i];
                        waypoint = (Waypoint) layers.get(i);
                    } catch (Exception e) {
                        break;
                    }
                }

                // Markers beyond 1.33 of the view around the center are skipped, which is inside
                // the factor 2 at which updateMarkers keeps icon buffers.
                if (!wp.hidden && wp.isNear(centerPt, this.viewWidth, this.viewHeight, 1.33F)) {
                    float ox = (float) wp.pixelX - this.originX.intValue();
                    float oy = (float) wp.pixelY - this.originY.intValue();
                    Integer groundAlt = wp.altitude;
                    float floatAlt = groundAlt == null ? 0 : groundAlt.intValue();
                    // In navigation mode mvpMatrix is rebuilt for each marker with a rotation from
                    // the marker's bearing relative to the center, so each marker gets its own
                    // rotation.
                    if (this.isNavigating) {
                        double latDiff = waypoint.lon - this.centerYE6 / 1E06F;
                        double lonDiff = waypoint.lat - this.centerXE6 / 1E06F;
                        float[] rotMat = GlUtils.rotationMatrix(
                                (float) (-(Math.atan2(latDiff, lonDiff) - 1.5707963267948966) * 180.0 / 3.141592653589793));
                        Matrix.multiplyMM(this.mvpMatrix, 0, rotMat, 0, this.invertedMatrix, 0);
                    }

                    Matrix.multiplyMM(mvp, 0, GlUtils.translationMatrix(ox, oy, floatAlt), 0, this.mvpMatrix, 0);
                    // An icon is drawn only when it has client data or a VBO. iconId below 0
                    // selects a GeoJSON icon by the waypoint's comment; otherwise a pin icon by
                    // id.
                    if (wp.texCoordBuffer != null || wp.altitudeB != null) {
                        short iconIdx = waypoint.iconId;
                        VertexData iconData;
                        if (iconIdx < 0) {
                            iconData = (VertexData) this.geoIconTextureMap.get(waypoint.comment);
                        } else {
                            iconData = (VertexData) this.iconTextureMap.get(iconIdx);
                        }

                        GLES20.glBindTexture(3553, iconData.count);
                        // VBOs are created lazily on the GL thread the first time a marker is
                        // drawn, and the client buffer is then dropped.
                        if (iconData.vboId == null) {
                            iconData.vboId = GlUtils.createVbo(iconData.buffer);
                            iconData.buffer = null;
                        }

                        GLES20.glBindBuffer(34962, iconData.vboId);
                        GLES20.glVertexAttribPointer(this.shaderHandles.texCoordHandle, 2, 5126, false, 0, 0);
                        if (wp.altitudeB == null) {
                            wp.altitudeB = GlUtils.createVbo(wp.texCoordBuffer);
                            wp.texCoordBuffer = null;
                        }

                        GLES20.glBindBuffer(34962, wp.altitudeB);
                        GLES20.glVertexAttribPointer(this.shaderHandles.positionHandle, 3, 5126, false, 0, 0);
                        GLES20.glUniformMatrix4fv(this.shaderHandles.modelHandle, 1, false, mvp, 0);
                        GLES20.glDrawArrays(5, 0, 4);
                    }

                    if (wp.pointBuffer != null || wp.altitudeC != null) {
                        int textureId = wp.textureId;
                        if (textureId != 0) {
                            try {
                                GLES20.glBindTexture(3553, textureId);
                                if (wp.altitudeA == null) {
                                    wp.altitudeA = GlUtils.createVbo(wp.vertexBuffer);
                                    wp.vertexBuffer = null;
                                }

                                GLES20.glBindBuffer(34962, wp.altitudeA);
                                GLES20.glVertexAttribPointer(this.shaderHandles.texCoordHandle, 2, 5126, false, 0, 0);
                                if (wp.altitudeC == null) {
                                    wp.altitudeC = GlUtils.createVbo(wp.pointBuffer);
                                    wp.pointBuffer = null;
                                }

                                GLES20.glBindBuffer(34962, wp.altitudeC);
                                GLES20.glVertexAttribPointer(this.shaderHandles.positionHandle, 3, 5126, false, 0, 0);
                                // The label is placed labelOffset world units above the ground,
                                // scaled by focusFactor so the gap stays fixed on screen. If
                                // altitudeDraw is higher, the label rises to it and gets a pole.
                                float bodyZ = wp.labelOffset * this.focusFactor + floatAlt;
                                Integer minLabelZ = wp.altitudeDraw;
                                // a label lifted above its point gets a pole down to the ground
                                boolean drawPole;
                                if (minLabelZ != null && minLabelZ.intValue() > bodyZ) {
                                    bodyZ = wp.altitudeDraw.intValue();
                                    drawPole = true;
                                } else {
                                    drawPole = false;
                                }

                                // Id 32767 is the blank icon registered in initGlResources, so
                                // such markers always draw the pole.
                                if (waypoint.iconId == 32767) {
                                    drawPole = true;
                                }

                                Matrix.multiplyMM(mvp, 0, GlUtils.translationMatrix(ox, oy, bodyZ), 0, this.mvpMatrix, 0);
                                GLES20.glUniformMatrix4fv(this.shaderHandles.modelHandle, 1, false, mvp, 0);
                                long textureTime = wp.lastUpdateTime;
                                int freshnessMillis;
                                // For 1000 ms after lastUpdateTime the label's color uniform red
                                // channel carries the elapsed fraction; for example, 250 ms gives
                                // 0.25. After that, or on a negative delta, the timestamp is
                                // cleared.
                                if (textureTime > 0L) {
                                    freshnessMillis = (int) (now - textureTime);
                                    if (freshnessMillis >= 0 && freshnessMillis < 1000) {
                                        animating = true;
                                    } else {
                                        wp.lastUpdateTime = 0L;
                                        freshnessMillis = 0;
                                    }
                                } else {
                                    freshnessMillis = 0;
                                }

                                if (freshnessMillis > 0) {
                                    GLES20.glUniform4f(this.shaderHandles.colorHandle, freshnessMillis / 1000.0F, 0.0F, 0.0F, 0.0F);
                                }

                                GLES20.glDrawArrays(5, 0, 4);
                                if (freshnessMillis > 0) {
                                    GLES20.glUniform4f(this.shaderHandles.colorHandle, 0.0F, 0.0F, 0.0F, 0.0F);
                                }

                                // The pole runs from the marker's ground altitude up to the label.
                                // It is drawn first as a wide white line and then as a thinner
                                // one, black when the marker is enabled and blue when not.
                                if (drawPole) {
                                    Integer poleBase = wp.altitude;
                                    if (poleBase != null) {
                                        float baseZ = poleBase.intValue();
                                        float[] lineVerts = new float[]{
                                                ox, oy, baseZ,
                                                ox, oy, bodyZ
                                        };
                                        FloatBuffer lineBuf = GlUtils.toFloatBuffer(lineVerts);
                                        // The line uses a client-side vertex array and the
                                        // identity model matrix, because its endpoints already
                                        // include the marker's position.
                                        GLES20.glBindBuffer(34962, 0);
                                        GLES20.glVertexAttribPointer(this.shaderHandles.positionHandle, 3, 5126, false, 0, lineBuf);
                                        GLES20.glUniformMatrix4fv(this.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
                                        GLES20.glUniform4f(this.shaderHandles.colorHandle, 1.0F, 1.0F, 1.0F, 1.0F);
                                        GLES20.glLineWidth(lineW1);
                                        GLES20.glDrawArrays(1, 0, 2);
                                        float blue = wp.enabled ? 0.0F : 1.0F;
                                        GLES20.glUniform4f(this.shaderHandles.colorHandle, 0.0F, 0.0F, blue, 1.0F);
                                        GLES20.glLineWidth(lineW2);
                                        GLES20.glDrawArrays(1, 0, 2);
                                        GLES20.glUniform4f(this.shaderHandles.colorHandle, 0.0F, 0.0F, 0.0F, 0.0F);
                                    }
                                }
                            } catch (Exception textureFailure) {
                                if (debugEnabled) {
                                    logDebug(textureFailure.toString());
                                    textureFailure.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            // Resets the model matrix and unbinds the array buffer so later draws do not inherit
            // marker state.
            GLES20.glUniformMatrix4fv(this.shaderHandles.modelHandle, 1, false, Mat4.IDENTITY.values, 0);
            GLES20.glBindBuffer(34962, 0);
            // While any label is inside its 1000 ms window, another frame is requested 300 ms
            // later to continue the fade.
            if (animating) {
                this.handler.postDelayed(new RenderTask(this, 1), 300L);
            }
        }
    }

    /**
     * Synchronized so that both paints are created once. The stroke paint outlines label text and
     * the fill paint fills it, both at labelTextSize.
     */
    public final synchronized void initPaints() {
        if (this.strokePaint == null) {
            this.strokePaint = new Paint();
            this.strokePaint.setTextSize(this.labelTextSize);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(this.density * 2.5F);
            this.strokePaint.setAntiAlias(true);
            this.strokePaint.setFakeBoldText(true);
            this.fillPaint = new Paint();
            this.fillPaint.setTextSize(this.labelTextSize);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setAntiAlias(true);
            this.fillPaint.setFakeBoldText(true);
        }
    }

    public final void requestRepaint() {
        // repaintTask must be assigned before any repaint is requested, including the one from
        // buildTile.
        this.repaintTask.run();
    }

    // Deletes cached tile bitmaps outside the range and queues loading of those inside it.
    public final boolean loadNearbyTiles(int zoom, int fromX, int fromY, int toX, int toY) {
        // Worked example: from 10..12 in both axes gives minX 9 and maxX 13. Files at this zoom
        // outside 9..13 are deleted, and tiles 10..12 without a texture are loaded. Tiles 9 and 13
        // are neither deleted nor loaded.
        File[] cacheFiles = GlUtils.getTrackCacheDir(this.mapAct).listFiles();
        if (cacheFiles != null && cacheFiles.length != 0) {
            int minX = fromX - 1;
            int minY = fromY - 1;
            int maxX = toX + 1;
            int maxY = toY + 1;
            boolean loaded = false;
            boolean removalLimitHit = false;
            int creationCount = 0;
            int removeCount = 0;

            for (File path : cacheFiles) {
                // parseKey gives zoom, x and y; names it cannot parse give null and are skipped.
                int[] parsed = LayerState.parseKey(path.getName());
                if (parsed != null) {
                    int pathX = parsed[1];
                    int pathY = parsed[2];
                    String key = pathX + " " + pathY;
                    if (!removalLimitHit && parsed[0] == zoom && (pathX < minX || pathX > maxX || pathY < minY || pathY > maxY)) {
                        boolean result = path.delete();
                        if (debugEnabled) {
                            logDebug("INVISIBLE del:" + path.getAbsolutePath() + ":" + result);
                        }

                        // A deleted file's texture id is parked in cachedTileKeys and zeroed, so
                        // it is released once and not drawn again.
                        Texture removedTex = (Texture) this.tileByKey.get(key);
                        if (removedTex != null) {
                            this.tileByKey.remove(key);
                            synchronized (this.cachedTileKeys) {
                                int textureId = removedTex.textureId;
                                if (textureId != 0) {
                                    this.cachedTileKeys.add(Integer.valueOf(textureId));
                                    removedTex.textureId = 0;
                                }
                            }
                        }

                        // After 31 deletions no more files are deleted in this call, though
                        // loading continues for the remaining files.
                        if (++removeCount > 30) {
                            logDebug(" ->OVER");
                            removalLimitHit = true;
                        }
                    } else if (parsed[0] == zoom && pathX > minX && pathX < maxX && pathY > minY && pathY < maxY
                            && creationCount < 10 && !this.tileByKey.containsKey(key)) {
                        Bitmap bmp = GeoJsonDrawer.loadTileBitmap(this.mapAct, pathX, pathY, zoom, true);
                        if (bmp != null) {
                            UiTask task = new UiTask(this, bmp, key, 21);
                            ((GlesMapView) this.viewHolder.view).queueEvent(task);
                            ++creationCount;
                            loaded = true;
                        }
                    }
                }
            }

            return loaded;
        }
        return false;
    }

    public final void loadTexture(int tileX, int tileY, int yFlipMax, int yFlipOffset) {
        // With flipY the bitmap row counts from the other end: yFlipMax - tileY + yFlipOffset.
        // Without it the row is tileY.
        int yIndex = yFlipMax - tileY + yFlipOffset;
        if (!this.flipY) {
            yIndex = tileY;
        }

        String key = tileX + " " + tileY;
        IndexedMeshData data = (IndexedMeshData) this.tileDataMap.get(key);
        if (data != null) {
            String name = data.name;
            // Placeholder meshes get no texture; the texture is keyed by the real mesh name.
            if (!"*".equals(name)) {
                if ((Texture) this.textureMap.get(name) == null) {
                    Bitmap bitmap;
                    String paramKey;
                    // There are three bitmap sources: an external image layer, preloaded tiles one
                    // zoom deeper, or the normal tile loader. A missing bitmap is requested with
                    // onLoadedTask as the callback, and this call returns with no texture.
                    if (this.externalLayer != null) {
                        bitmap = (Bitmap) this.tileSource.tileCache.get(ExternalImageLayer.joinCoords(tileX, tileY));
                        if (bitmap == null) {
                            ExternalImageLayer source = this.tileSource;
                            String coordKey = ExternalImageLayer.joinCoords(tileX, tileY);
                            ExternalTileTask task = new ExternalTileTask(source, tileX, tileY, coordKey, this.onLoadedTask);
                            source.tileLoader.enqueue(0, coordKey, task);
                        }
                        paramKey = null;
                    } else if (this.usePreloadedTiles) {
                        // The deeper tile sits at twice the coordinates, so tile (5, 7) maps to
                        // (10, 14) at zoom + 1, or to (10, 15) when flipY adds tileScale - 1.
                        int z = this.zoomLevel + 1;
                        int composedX = tileScale * tileX;
                        int composedY = tileScale * tileY;
                        if (this.flipY) {
                            composedY += tileScale - 1;
                        }

                        paramKey = TileImageLoader.buildParamKey(composedX, composedY, z, this.tileType, inverseTileScale, tileX, tileY, 0, 0, true);
                        bitmap = (Bitmap) this.tileImageLoader.bitmapCache.get(paramKey);
                        if (bitmap == null) {
                            this.tileImageLoader.requestQueue.put(paramKey, this.onLoadedTask);
                            // Releasing wakeSignal lets the loader pick up the new request.
                            this.tileImageLoader.wakeSignal.release();
                        }
                    } else {
                        bitmap = (Bitmap) this.tileImageLoader.bitmapCache.get(TileImageLoader.joinKey(tileX, yIndex, this.zoomLevel, this.tileType));
                        if (bitmap == null) {
                            String requestKey = TileImageLoader.joinKey(tileX, yIndex, this.zoomLevel, this.tileType);
                            this.tileImageLoader.requestQueue.put(requestKey, this.onLoadedTask);
                            this.tileImageLoader.wakeSignal.release();
                        }
                        paramKey = null;
                    }

                    Bitmap overlayBitmap;
                    // With a positive underlayMode a second bitmap of type -1 is fetched at the
                    // same key and requested the same way when missing.
                    if (this.underlayMode > 0) {
                        overlayBitmap = (Bitmap) this.tileImageLoader.bitmapCache.get(TileImageLoader.joinKey(tileX, tileY, this.zoomLevel, -1));
                        if (overlayBitmap == null) {
                            String requestKey = TileImageLoader.joinKey(tileX, tileY, this.zoomLevel, -1);
                            this.tileImageLoader.requestQueue.put(requestKey, this.onLoadedTask);
                            this.tileImageLoader.wakeSignal.release();
                        }
                    } else {
                        overlayBitmap = null;
                    }

                    Bitmap prepared = bitmap;
                    if (bitmap != null) {
                        // With a nonzero underlayMode the map is composited onto white over the
                        // underlay. The texture waits until both bitmaps are present; a missing
                        // underlay sets prepared to null.
                        if (this.underlayMode != 0) {
                            if (overlayBitmap != null) {
                                prepared = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                                Canvas composeCanvas = new Canvas(prepared);
                                composeCanvas.drawColor(-1);
                                if (!this.usePreloadedTiles) {
                                    composeCanvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, null);
                                } else {
                                    // Preloaded map bitmaps can differ in size from the underlay,
                                    // so the underlay is scaled to the map bitmap's width and
                                    // height first.
                                    android.graphics.Matrix composeMatrix = new android.graphics.Matrix();
                                    composeMatrix.postScale((float) bitmap.getWidth() / overlayBitmap.getWidth(),
                                            (float) bitmap.getHeight() / overlayBitmap.getHeight());
                                    composeCanvas.drawBitmap(overlayBitmap, composeMatrix, null);
                                }

                                composeCanvas.drawBitmap(bitmap, 0.0F, 0.0F, this.paint);
                            } else {
                                prepared = null;
                            }
                        }
                    } else {
                        prepared = null;
                    }

                    if (prepared != null) {
                        try {
                            Texture texture = GlUtils.loadBitmapTexture(prepared, true);
                            // Only with a positive underlayMode is prepared a new composite owned
                            // here, so it is recycled after upload; the source bitmaps are
                            // recycled from their caches below.
                            if (this.underlayMode > 0) {
                                prepared.recycle();
                            }

                            if (texture != null) {
                                this.textureMap.put(name, texture);
                                if (this.externalLayer != null) {
                                    ExternalImageLayer source = this.tileSource;
                                    String coordKey = ExternalImageLayer.joinCoords(tileX, tileY);
                                    synchronized (source.tileCache) {
                                        Bitmap cached = (Bitmap) source.tileCache.get(coordKey);
                                        if (cached != null) {
                                            source.tileCache.remove(coordKey);
                                            cached.recycle();
                                        }
                                    }
                                } else {
                                    if (this.usePreloadedTiles) {
                                        this.tileImageLoader.recycleCached(paramKey);
                                    } else {
                                        this.tileImageLoader.recycleCached(TileImageLoader.joinKey(tileX, yIndex, this.zoomLevel, this.tileType));
                                    }

                                    if (this.underlayMode > 0) {
                                        this.tileImageLoader.recycleCached(TileImageLoader.joinKey(tileX, tileY, this.zoomLevel, -1));
                                    }
                                }

                                if (debugEnabled) {
                                    logDebug("texture loaded(" + this.textureMap.size() + "):" + name + ":" + texture.textureId + "," + texture.width + "," + texture.height);
                                }
                            }
                        } catch (GLException textureEx) {
                            logDebug("map texture ERROR(" + this.textureMap.size() + "):" + name + ":" + textureEx.toString());
                        }
                    }
                }

                // The hillshade texture is loaded independently of the map texture, when hillLevel
                // is positive.
                if (this.hillLevel > 0 && (Texture) this.hillTextureMap.get(name) == null) {
                    int scaleFactor = this.tileScaleFactor;
                    int parentX;
                    int parentY;
                    int patchX;
                    int patchY;
                    // Above zoom 15 the hillshade comes from a parent tile at minZoom, offset to
                    // the child's patch. For example, scaleFactor 4 and tileX 10 give parent 2
                    // with patchX -512.
                    if (scaleFactor == 1) {
                        parentX = tileX;
                        parentY = tileY;
                        patchX = 0;
                        patchY = 0;
                    } else {
                        parentX = tileX / scaleFactor;
                        parentY = tileY / scaleFactor;
                        patchX = -(tileX % scaleFactor) * 256;
                        patchY = -(tileY % scaleFactor) * 256;
                    }

                    Bitmap hillBitmap = this.hillTileLoader.getCachedBitmap(parentX, parentY, this.minZoom, this.tileVersion, scaleFactor, tileX, tileY, patchX, patchY);
                    if (hillBitmap == null) {
                        this.hillTileLoader.setRequest(parentX, parentY, this.minZoom, this.tileVersion, this.tileScaleFactor, tileX, tileY, patchX, patchY, this.onLoadedTask);
                    } else {
                        try {
                            Texture hillTexture = GlUtils.loadBitmapTexture(hillBitmap, true);
                            if (hillTexture != null) {
                                this.hillTextureMap.put(name, hillTexture);
                                this.hillTileLoader.recycleCached(TileImageLoader.buildParamKey(parentX, parentY, this.minZoom, this.tileVersion, this.tileScaleFactor, tileX, tileY, patchX, patchY, false));
                                if (debugEnabled) {
                                    logDebug("textureR loaded(" + this.hillTextureMap.size() + "):" + name + ":" + hillTexture.textureId + "," + hillTexture.width + "," + hillTexture.height);
                                }
                            }
                        } catch (GLException hillEx) {
                            logDebug("mapR texture ERROR(" + this.hillTextureMap.size() + "):" + name + ":" + hillEx.toString());
                        }
                    }
                }
            }
        }
    }

    public final void loadTileOnce(int tileX, int tileY, int yFlipMax, int yFlipOffset) {
        String key = tileX + " " + tileY;
        // The key is added whether or not a texture was loaded, so later calls for the same tile
        // do nothing while the key stays in pendingTiles.
        HashSet pending = this.pendingTiles;
        if (!pending.contains(key)) {
            String mapKey = tileX + " " + tileY;

            try {
                if ((IndexedMeshData) this.tileDataMap.get(mapKey) != null) {
                    this.loadTexture(tileX, tileY, yFlipMax, yFlipOffset);
                }
            } catch (NullPointerException e) {
                if (debugEnabled) {
                    e.printStackTrace();
                }
            }

            pending.add(key);
        }
    }

    public final void refreshTiles() {
        TileImageLoader loader = this.tileImageLoader;
        if (loader != null) {
            // Both loaders get the same center and view height.
            loader.signalRedraw(this.centerXE6, this.centerYE6, this.viewHeight);
        }

        TileImageLoader hillLoader = this.hillTileLoader;
        if (hillLoader != null) {
            hillLoader.signalRedraw(this.centerXE6, this.centerYE6, this.viewHeight);
        }
    }

    public final void deleteTile(int tileX, int tileY, int zoom) {
        // Only tiles at this renderer's zoom are deleted; other zooms are ignored. The file is
        // removed and its texture id is parked for release.
        if (zoom == this.zoomLevel) {
            File path = GeoJsonDrawer.tileFile(this.mapAct, tileX, tileY, zoom, true);
            if (path.exists()) {
                boolean result = path.delete();
                logDebug("tileBmp delete:" + path.getAbsolutePath() + ":" + result);
            }

            String key = tileX + " " + tileY;
            Texture tile = (Texture) this.tileByKey.get(key);
            if (tile != null) {
                this.tileByKey.remove(key);
                synchronized (this.cachedTileKeys) {
                    int textureId = tile.textureId;
                    if (textureId != 0) {
                        this.cachedTileKeys.add(Integer.valueOf(textureId));
                        tile.textureId = 0;
                    }
                }
            }
        }
    }

    public final void throttleUpdate() {
        long now = System.currentTimeMillis();
        // Allows a marker update at most once every 5 seconds, with no refresh task run.
        if (now > this.nextRefreshTime) {
            this.nextRefreshTime = now + 5000L;
            this.updateMarkers(false);
        }
    }

    public final void clearIconTextureRefs() {
        // Only the label data of the crosshair marker is dropped. Its buffer ids are parked in
        // cachedIconKeys for release.
        TileMarker marker = this.crosshairMarker;
        marker.vertexBuffer = null;
        marker.pointBuffer = null;
        synchronized (this.cachedIconKeys) {
            Integer labelTexVbo = this.crosshairMarker.altitudeA;
            if (labelTexVbo != null) {
                this.cachedIconKeys.add(labelTexVbo);
                this.crosshairMarker.altitudeA = null;
            }

            Integer labelVbo = this.crosshairMarker.altitudeC;
            if (labelVbo != null) {
                this.cachedIconKeys.add(labelVbo);
                this.crosshairMarker.altitudeC = null;
            }
        }
    }

    // Highest altitude on the line from (x, y) to the screen point given relative to the center.
    public final int maxAltitudeAt(float lat, float lon, int x, int y) {
        // The far point lies at center minus lat times the smaller view side in x, and at center
        // plus lon times that side in y. Sampling advances zoomShift pixels at a time along the
        // line from (x, y).
        int zoomDelta = Math.min(this.viewWidth, this.viewHeight);
        float zoomDeltaF = zoomDelta;
        int x2 = (int) (this.centerX - lat * zoomDeltaF);
        int y2 = (int) (zoomDeltaF * lon + this.centerY);
        int maxAlt = Integer.MIN_VALUE;

        // On a vertical line, y is walked upward after ordering the ends. Integer.MIN_VALUE is
        // returned when no sample has an altitude.
        if (x == x2) {
            if (y > y2) {
                int tmp = y;
                y = y2;
                y2 = tmp;
            }

            for (; y <= y2; y += this.altitudeSource.zoomShift) {
                Integer alt = this.altitudeSource.getAltitudeAt(x2, y);
                if (alt != null && alt.intValue() > maxAlt) {
                    maxAlt = alt;
                }
            }
            return maxAlt;
        }

        // The ends are swapped so that x is the larger value and the walk starts at x2. For
        // example, from x2 0, y2 0 to x 100, y 50 the slope is 0.5, so px 40 samples y 20.
        if (x <= x2) {
            int tmp = x;
            x = x2;
            x2 = tmp;
            tmp = y;
            y = y2;
            y2 = tmp;
        }

        float stepY = (float) (y - y2) / (x - x2);

        for (int px = x2; px <= x; px += this.altitudeSource.zoomShift) {
            Integer alt = this.altitudeSource.getAltitudeAt(px, (int) ((px - x2) * stepY) + y2);
            if (alt != null && alt.intValue() > maxAlt) {
                maxAlt = alt;
            }
        }

        return maxAlt;
    }

    // Frees all GL objects and recreates shader, caches and marker textures.
    public final void initGlResources() {
        // Must run on the GL thread with a current context, since it deletes and creates GL
        // objects. Every cache and marker array it replaces is rebuilt here before drawing
        // continues.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mapAct);
        int defaultSize = 70;
        String iconSizeValue = prefs.getString("GLES_IS", String.valueOf(70));
        int parsedIconSize = 0;
        try {
            parsedIconSize = Integer.parseInt(iconSizeValue);
        } catch (NumberFormatException e) {
        }
        // Missing, unparsable or non-positive sizes fall back to 70 for both icon size and
        // polyline size.
        this.iconSize = parsedIconSize <= 0 ? 70 : parsedIconSize;
        String lineSizeValue = PreferenceManager.getDefaultSharedPreferences(this.mapAct)
                .getString("GLES_TPPLS", String.valueOf(70));
        int parsedLineSize = 0;
        try {
            parsedLineSize = Integer.parseInt(lineSizeValue);
        } catch (NumberFormatException e) {
        }
        this.polyLineSize = parsedLineSize > 0 ? parsedLineSize : defaultSize;
        // Texture ids and buffer ids from every cache are gathered into two lists and deleted in
        // one call each. Each map is set to null after its ids are taken.
        ArrayList textures = new ArrayList<>();
        ArrayList buffers = new ArrayList<>();
        Texture loading = this.loadingTexture;
        if (loading != null) {
            int textureId = loading.textureId;
            if (textureId != 0) {
                textures.add(Integer.valueOf(textureId));
            }
        }
        Map tiles = this.textureMap;
        if (tiles != null) {
            for (Texture texture : (Collection<Texture>) tiles.values()) {
                int textureId = texture.textureId;
                if (textureId != 0) {
                    textures.add(Integer.valueOf(textureId));
                }
            }
            this.textureMap = null;
        }
        Map hills = this.hillTextureMap;
        if (hills != null) {
            for (Texture texture : (Collection<Texture>) hills.values()) {
                int textureId = texture.textureId;
                if (textureId != 0) {
                    textures.add(Integer.valueOf(textureId));
                }
            }
            this.hillTextureMap = null;
        }
        ArrayList icons = new ArrayList<>();
        HashMap iconMap = this.iconTextureMap;
        if (iconMap != null) {
            icons.addAll(iconMap.values());
            this.iconTextureMap = null;
        }
        HashMap geoIconMap = this.geoIconTextureMap;
        if (geoIconMap != null) {
            icons.addAll(geoIconMap.values());
            this.geoIconTextureMap = null;
        }
        int iconCount = icons.size();
        for (int i = 0; i < iconCount; i++) {
            VertexData icon = (VertexData) icons.get(i);
            int textureId = icon.count;
            if (textureId != 0) {
                textures.add(Integer.valueOf(textureId));
            }
            Integer vbo = icon.vboId;
            if (vbo != null) {
                buffers.add(vbo);
            }
        }
        // Marker ids are collected under tileLock. markerEntries is then set to null so that
        // drawMarkers and prepareMarkers skip it until it is rebuilt below.
        if (this.markerEntries != null) {
            synchronized (tileLock) {
                for (TileMarker marker : this.markerEntries) {
                    if (marker != null) {
                        int textureId = marker.textureId;
                        if (textureId != 0) {
                            textures.add(Integer.valueOf(textureId));
                        }
                        Integer labelTexVbo = marker.altitudeA;
                        if (labelTexVbo != null) {
                            buffers.add(labelTexVbo);
                        }
                        Integer labelVbo = marker.altitudeC;
                        if (labelVbo != null) {
                            buffers.add(labelVbo);
                        }
                        Integer iconVbo = marker.altitudeB;
                        if (iconVbo != null) {
                            buffers.add(iconVbo);
                        }
                    }
                }
                this.markerEntries = null;
            }
        }
        Map meshes = this.tileDataMap;
        if (meshes != null) {
            for (IndexedMeshData mesh : (Collection<IndexedMeshData>) meshes.values()) {
                Integer vertexVbo = mesh.vertexVbo;
                if (vertexVbo != null) {
                    buffers.add(vertexVbo);
                }
                Integer indexVbo = mesh.indexVbo;
                if (indexVbo != null) {
                    buffers.add(indexVbo);
                }
            }
            this.tileDataMap = null;
        }
        VertexData location = this.locationTexture;
        if (location != null) {
            int locationTextureId = location.count;
            if (locationTextureId != 0) {
                textures.add(Integer.valueOf(locationTextureId));
            }
            Integer vbo = location.vboId;
            if (vbo != null) {
                buffers.add(vbo);
            }
            this.locationTexture = null;
        }
        if (textures.size() > 0) {
            int[] ids = GeoUtil.toIntArray(textures);
            GLES20.glDeleteTextures(ids.length, ids, 0);
            logDebug("glDeleteTextures:" + ids.length);
        }
        if (buffers.size() > 0) {
            int[] ids = GeoUtil.toIntArray(buffers);
            GLES20.glDeleteBuffers(ids.length, ids, 0);
            logDebug("glDeleteBuffers:" + ids.length);
        }
        // The parked id lists are emptied here without being deleted.
        this.cachedTileKeys.clear();
        this.cachedIconKeys.clear();
        // The new program is made current before its attribute and uniform handles are looked up,
        // and the lookups fill the program's ShaderHandles.
        GLES20.glUseProgram((this.shaderProgram = new ShaderProgram(this.mapAct)).programId);
        GlUtils.checkGlError("glUseProgram");
        ShaderProgram program = this.shaderProgram;
        int programId = program.programId;
        int positionHandle = GlUtils.enableAttrib("position", programId);
        ShaderHandles handles = (ShaderHandles) program.handles;
        handles.positionHandle = positionHandle;
        handles.texCoordHandle = GlUtils.enableAttrib("texcoord", programId);
        handles.texture0Handle = GlUtils.getUniformLocation("texture0", programId);
        handles.texture1Handle = GlUtils.getUniformLocation("texture1", programId);
        handles.texture2Handle = GlUtils.getUniformLocation("texture2", programId);
        handles.hillAlphaHandle = GlUtils.getUniformLocation("alpha1", programId);
        handles.routeMaskHandle = GlUtils.getUniformLocation("alpha2", programId);
        handles.routeColorHandle = GlUtils.getUniformLocation("u_transColor2", programId);
        handles.colorHandle = GlUtils.getUniformLocation("u_drawColor", programId);
        handles.tileMatrixHandle = GlUtils.getUniformLocation("u_rotate", programId);
        handles.projectionHandle = GlUtils.getUniformLocation("u_ProjMatrix", programId);
        handles.viewHandle = GlUtils.getUniformLocation("u_ViewMatrix", programId);
        handles.modelHandle = GlUtils.getUniformLocation("u_objectOperation", programId);
        this.shaderHandles = (ShaderHandles) this.shaderProgram.handles;
        this.iconTextureMap = new HashMap<>();
        this.geoIconTextureMap = new HashMap<>();
        // Both texture caches and the mesh cache hold three times MainAct.defaultZoom entries. For
        // example, 15 gives 45.
        int textureCacheSize = (int) (MainAct.defaultZoom * 3.0F);
        logDebug("MTcacheSize=" + textureCacheSize);
        this.textureMap = Collections.synchronizedMap(new TextureLruCache(this, textureCacheSize, textureCacheSize, 1));
        this.hillTextureMap = Collections.synchronizedMap(new TextureLruCache(this, textureCacheSize, textureCacheSize, 1));
        int meshCacheSize = (int) (MainAct.defaultZoom * 3.0F);
        this.tileDataMap = Collections.synchronizedMap(new TextureLruCache(this, meshCacheSize, meshCacheSize, 0));
        ArrayList layers = this.route.layers;
        this.markerEntries = new TileMarker[layers.size()];
        float density = this.density;
        // Pin icons are padded to the power of two one step above 32 dp. Density 1 gives 64, while
        // densities 2 and 3 give 128.
        int iconBmpSize = (int) Math.pow(2.0, (int) (Math.log(32.0F * density) / Math.log(2.0)) + 1);
        logDebug("iconBmpSize=" + iconBmpSize);
        int[] pixel = new int[2];
        for (int i = 0; i < layers.size(); i++) {
            Waypoint waypoint = (Waypoint) layers.get(i);
            short iconIndex = CommonGraphics.clampPinIndex(waypoint.iconId);
            // Each distinct clamped pin index gets one shared texture; index -1 gets none.
            if (!this.iconTextureMap.containsKey(iconIndex) && iconIndex != -1) {
                Bitmap bitmap = BitmapFactory.decodeResource(this.mapAct.getResources(), CommonGraphics.pinDrawableIds[iconIndex]);
                byte[] anchors = CommonGraphics.pinAnchorBytes;
                int anchorIndex = iconIndex * 2;
                VertexData icon = createIconTexture(iconBmpSize, bitmap, (int) (anchors[anchorIndex] * density), (int) (anchors[anchorIndex + 1] * density));
                this.iconTextureMap.put(iconIndex, icon);
            }
            TileMarker marker = new TileMarker();
            // Marker positions are stored in world pixels at zoomLevel, from lat and lon in
            // micro-degrees.
            GeoUtil.latLonToPixel((int) (waypoint.lat * 1E06), (int) (waypoint.lon * 1E06), this.zoomLevel, pixel);
            marker.pixelX = pixel[0];
            marker.pixelY = pixel[1];
            this.markerEntries[i] = marker;
        }
        // A transparent 1×1 icon is registered at 32767 so that markers with that id still have an
        // entry for drawMarkers.
        Bitmap blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        VertexData blankIcon = createIconTexture(1, blank, 0, 0);
        blank.recycle();
        this.iconTextureMap.put((short) 32767, blankIcon);
        GeoJsonParser geoJson = MapOverlay.geoJsonLayer;
        if (geoJson != null) {
            logDebug("START gjIconDrawInfoMap");
            Iterator iterator = geoJson.markersById.values().iterator();
            while (iterator.hasNext()) {
                for (MapMarker mapMarker : (List<MapMarker>) iterator.next()) {
                    Bitmap markerBitmap = mapMarker.icon;
                    if (markerBitmap == null) {
                        continue;
                    }
                    // GeoJSON icons are shared by style key, built from the icon key, width and
                    // height, so equal styles upload one texture.
                    String styleKey = mapMarker.iconKey + " " + mapMarker.iconWidth + " " + mapMarker.iconHeight;
                    if (!this.geoIconTextureMap.containsKey(styleKey)) {
                        VertexData icon = new VertexData();
                        int width = icon.type = mapMarker.iconWidth;
                        int height = icon.usage = mapMarker.iconHeight;
                        icon.stride = mapMarker.anchorX;
                        icon.offset = mapMarker.anchorY;
                        float sizeF = iconBmpSize;
                        float u = width / sizeF;
                        float v = height / sizeF;
                        icon.buffer = GlUtils.toFloatBuffer(new float[]{0.0F, 0.0F, 0.0F, v, u, 0.0F, u, v});
                        Bitmap padded = Bitmap.createBitmap(iconBmpSize, iconBmpSize, Bitmap.Config.ARGB_4444);
                        new Canvas(padded).drawBitmap(markerBitmap, 0.0F, 0.0F, null);
                        icon.count = GlUtils.createTexture(padded, 9728);
                        padded.recycle();
                        this.geoIconTextureMap.put(styleKey, icon);
                    }
                }
            }
            logDebug(" ->Loaded:" + this.geoIconTextureMap.size());
        }
        // The loading texture is recreated last, after the old one has been deleted above.
        this.loadingTexture = GlUtils.loadBitmapTexture(BitmapFactory.decodeResource(this.mapAct.getResources(),
                R.drawable.loading_nodpi256b), true);
    }

    // Computes the visible tile range and queues tiles from the center outward.
    public final void updateVisibleTiles(boolean forecastOnly) {
        synchronized (this) {
            boolean holdForward;
            // When navigation starts, forward-only selection is held off for 3 seconds from the
            // first such call.
            if (this.isNavigating && !forecastOnly) {
                if (this.hideUntilTime == 0L) {
                    this.hideUntilTime = System.currentTimeMillis() + 3000L;
                    holdForward = true;
                } else if (System.currentTimeMillis() >= this.hideUntilTime) {
                    holdForward = false;
                } else {
                    holdForward = true;
                }
            } else {
                holdForward = false;
            }
            // Worked example, not navigating: a 1080×1920 view with zoomRatio 2 gives spanX 3840.
            // At bearing 0 in portrait, spanY becomes 4992. With baseZoomRatio 2 the ratio is 1,
            // so nothing is enlarged.
            int spanX = Math.max(this.viewWidth, this.viewHeight);
            if (!this.isNavigating) {
                spanX = (int) (Math.max(1.0F, Math.min(2.0F, this.zoomRatio)) * spanX);
            }
            int spanY;
            if (!this.isNavigating) {
                float abs = Math.abs(this.bearing);
                boolean nearAxis = abs <= 45.0F || Math.abs(abs - 180.0F) <= 45.0F || Math.abs(abs - 360.0F) <= 45.0F;
                if (this.viewHeight > this.viewWidth ? nearAxis : !nearAxis) {
                    spanY = (int) (spanX * 1.3F);
                } else {
                    spanY = spanX;
                    spanX = (int) (spanX * 1.3F);
                }
            } else {
                spanY = spanX;
            }
            // When zoomRatio is below baseZoomRatio the span grows by the inverse. For example,
            // ratio 0.5 doubles both sides.
            float ratio = this.zoomRatio / this.baseZoomRatio;
            if (ratio < 1.0F) {
                spanX = (int) (spanX / ratio);
                spanY = (int) (spanY / ratio);
            }
            int cx = (int) this.centerX;
            int cy = (int) this.centerY;
            // The origin is fixed the first time only. Later pans move centerX and centerY but not
            // the origin.
            if (this.originX == null) {
                int width = this.viewWidth;
                int height = this.viewHeight;
                if (width > height) {
                    this.originX = cx - (int) (width / ratio / 2.0F);
                    this.originY = cy - (int) (this.viewWidth / ratio / 2.0F);
                } else {
                    this.originX = cx - (int) (height / ratio / 2.0F);
                    this.originY = cy - (int) (this.viewHeight / ratio / 2.0F);
                }
            }
            int left = cx - spanX / 2;
            this.clipLeft_t = left;
            int top = cy - spanY / 2;
            this.clipTop_t = top;
            int right = this.clipRight_t = spanX + left;
            int bottom = this.clipBottom_t = spanY + top;
            // Tile bounds come from integer division by 256, so a clip edge at pixel 7504 falls in
            // tile 29.
            int minTileX = left / 256;
            int minTileY = top / 256;
            int maxTileX = right / 256;
            int maxTileY = bottom / 256;
            Integer forwardDegrees;
            int type;
            // Forward mode needs navigation, no hold, and one of these: a GPS fix within 100 ms, a
            // forecast call, or more than 50 queued tiles. Its angle here is 0, so directionType
            // returns 1.
            if (this.isNavigating && ((MapOverlay.lastGpsTime > System.currentTimeMillis() - 100L || forecastOnly
                    || this.tileLayers[0].queues[0].size() > 50) && !holdForward)) {
                int degrees = (int) Math.toDegrees(0.0F);
                forwardDegrees = degrees;
                if (degrees < 0) {
                    degrees += 360;
                    forwardDegrees = degrees;
                }
                type = directionType(forwardDegrees);
                if (debugEnabled) {
                    logDebug("FD=" + forwardDegrees);
                }
            } else {
                forwardDegrees = null;
                type = 0;
            }
            if (debugEnabled) {
                logDebug("forwardType=" + type);
            }
            this.tileXs.clear();
            this.tileYs.clear();
            this.forwardType = type;
            int centerTileX = cx / 256;
            int centerTileY = cy / 256;
            this.tileXs.add(Integer.valueOf(centerTileX));
            this.tileYs.add(Integer.valueOf(centerTileY));
            // quadrilateral ahead of the heading that limits the tiles in forward mode
            double[] xs;
            double[] ys;
            // The quad starts half a radius wide across the center tile and extends half a radius
            // along the heading. Only ring tiles inside it are kept.
            if (forwardDegrees != null) {
                double toRadians = Math.toRadians(-forwardDegrees.intValue());
                double cos = Math.cos(toRadians);
                double sin = Math.sin(toRadians);
                int radius = Math.max(maxTileY - centerTileY, maxTileX - centerTileX);
                double half = radius * 0.5;
                double quarter = half / 2.0;
                double quarterCos = quarter * cos;
                double quarterSin = quarter * sin;
                double centerTileXD = centerTileX;
                double x0 = centerTileXD - quarterCos;
                double halfSin = sin * half;
                double x1 = x0 + halfSin;
                double x3 = centerTileXD + quarterCos;
                xs = new double[]{x0, x1, halfSin + x3, x3};
                double centerTileYD = centerTileY;
                double y0 = centerTileYD - quarterSin;
                double halfCos = half * cos;
                double y1 = y0 - halfCos;
                double y3 = centerTileYD + quarterSin;
                ys = new double[]{y0, y1, y3 - halfCos, y3};
            } else {
                xs = null;
                ys = null;
            }
            // The walk goes ring by ring outward from the center. Each step offsets by step / 2
            // with alternating sign: 0, +1, -1, +2 and so on, so tiles nearest the center column
            // come first.
            for (int ring = 1; ring <= Math.max(maxTileY - centerTileY, maxTileX - centerTileX); ring++) {
                int leftX = centerTileX - ring;
                int step = 1;
                while (true) {
                    int tx = step / 2 * (step % 2 == 0 ? 1 : -1) + centerTileX;
                    if (tx < leftX - 1) {
                        break;
                    }
                    int rightX = centerTileX + ring;
                    if (tx > rightX + 1) {
                        break;
                    }
                    // The top and bottom rows of the ring are added here. The left and right
                    // columns are added in the loop below without their corner tiles, which are
                    // already covered.
                    if (tx >= leftX && tx <= rightX) {
                        if (xs != null) {
                            double txD = tx;
                            int upperY = centerTileY - ring;
                            if (GeoUtil.isInside(xs, ys, txD, upperY)) {
                                this.tileXs.add(Integer.valueOf(tx));
                                this.tileYs.add(Integer.valueOf(upperY));
                            }
                            int lowerY = centerTileY + ring;
                            if (GeoUtil.isInside(xs, ys, txD, lowerY)) {
                                this.tileXs.add(Integer.valueOf(tx));
                                this.tileYs.add(Integer.valueOf(lowerY));
                            }
                        } else {
                            int upperY = centerTileY - ring;
                            if (upperY >= minTileY) {
                                this.tileXs.add(Integer.valueOf(tx));
                                this.tileYs.add(Integer.valueOf(upperY));
                            }
                            int lowerY = centerTileY + ring;
                            if (lowerY <= maxTileY) {
                                this.tileXs.add(Integer.valueOf(tx));
                                this.tileYs.add(Integer.valueOf(lowerY));
                            }
                        }
                    }
                    step++;
                }
                int stepY = 1;
                while (true) {
                    int ty = stepY / 2 * (stepY % 2 == 0 ? 1 : -1) + centerTileY;
                    int upperY = centerTileY - ring;
                    if (ty < upperY) {
                        break;
                    }
                    int lowerY = centerTileY + ring;
                    if (ty > lowerY) {
                        break;
                    }
                    if (ty >= upperY + 1 && ty <= lowerY - 1) {
                        if (xs != null) {
                            double tyD = ty;
                            if (GeoUtil.isInside(xs, ys, leftX, tyD)) {
                                this.tileXs.add(Integer.valueOf(leftX));
                                this.tileYs.add(Integer.valueOf(ty));
                            }
                            int rightX = centerTileX + ring;
                            if (GeoUtil.isInside(xs, ys, rightX, tyD)) {
                                this.tileXs.add(Integer.valueOf(rightX));
                                this.tileYs.add(Integer.valueOf(ty));
                            }
                        } else {
                            if (leftX >= minTileX) {
                                this.tileXs.add(Integer.valueOf(leftX));
                                this.tileYs.add(Integer.valueOf(ty));
                            }
                            int rightX = centerTileX + ring;
                            if (rightX <= maxTileX) {
                                this.tileXs.add(Integer.valueOf(rightX));
                                this.tileYs.add(Integer.valueOf(ty));
                            }
                        }
                    }
                    stepY++;
                }
            }
            if (!forecastOnly) {
                // Tiles are requested from the last entry back to the center tile.
                for (int i = this.tileXs.size() - 1; i >= 0; i--) {
                    requestTile((Integer) this.tileXs.get(i), (Integer) this.tileYs.get(i));
                }
                TileRangeListener listener = this.forwardListener;
                if (listener != null) {
                    // Without forward mode the listener gets the full tile range. In forward mode
                    // it gets the bounding box of the chosen tiles.
                    if (type == 0) {
                        listener.onRangeChanged(this.zoomLevel, minTileX, minTileY, maxTileX, maxTileY);
                    } else if (this.tileXs.size() > 0) {
                        int rangeMinX = Integer.MAX_VALUE;
                        int rangeMinY = Integer.MAX_VALUE;
                        int rangeMaxX = Integer.MIN_VALUE;
                        int rangeMaxY = Integer.MIN_VALUE;
                        for (int i = 0; i < this.tileXs.size(); i++) {
                            int tx = (Integer) this.tileXs.get(i);
                            int ty = (Integer) this.tileYs.get(i);
                            if (tx < rangeMinX) {
                                rangeMinX = tx;
                            }
                            if (tx > rangeMaxX) {
                                rangeMaxX = tx;
                            }
                            if (ty < rangeMinY) {
                                rangeMinY = ty;
                            }
                            if (ty > rangeMaxY) {
                                rangeMaxY = ty;
                            }
                        }
                        this.forwardListener.onRangeChanged(this.zoomLevel, rangeMinX, rangeMinY, rangeMaxX, rangeMaxY);
                    }
                }
            }
        }
    }

    // Queues creation of marker icons and labels that are missing or outdated.
    public final void prepareMarkers(boolean force) {
        // Does nothing until initGlResources and the loader threads exist.
        if (this.iconTextureMap != null) {
            LoaderThread[] layers = this.tileLayers;
            if (layers != null) {
                if (!this.standConverted) {
                    layers[0].enqueue(1, "convStand", new RenderTask(this, 7));
                }
                boolean sizeChanged;
                // A change of iconSizeReq reloads both sizes from preferences, drops the crosshair
                // label and forces every marker to be rebuilt below.
                if (this.lastIconSize != this.iconSizeReq) {
                    logDebug("iconSizeChangeReq");
                    this.lastIconSize = this.iconSizeReq;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mapAct);
                    int defaultSize = 70;
                    String iconSizeValue = prefs.getString("GLES_IS", String.valueOf(70));
                    int parsedIconSize = 0;
                    try {
                        parsedIconSize = Integer.parseInt(iconSizeValue);
                    } catch (NumberFormatException e) {
                    }
                    this.iconSize = parsedIconSize <= 0 ? 70 : parsedIconSize;
                    String lineSizeValue = PreferenceManager.getDefaultSharedPreferences(this.mapAct)
                            .getString("GLES_TPPLS", String.valueOf(70));
                    int parsedLineSize = 0;
                    try {
                        parsedLineSize = Integer.parseInt(lineSizeValue);
                    } catch (NumberFormatException e) {
                    }
                    this.polyLineSize = parsedLineSize > 0 ? parsedLineSize : defaultSize;
                    clearIconTextureRefs();
                    sizeChanged = true;
                } else {
                    sizeChanged = false;
                }
                // Worked example: heightScale 1.5 gives unit 1/6. Icon size 70 at density 2 gives
                // baseSize 210, and a 1920×1080 landscape view multiplies that by about 1.78, to
                // about 373.
                float unit = this.zoomState.heightScale / 1.5F / 6.0F;
                int width = this.viewWidth;
                int height = this.viewHeight;
                float modeScale = 1.0F;
                float aspect = width > height ? (float) width / height : 1.0F;
                float baseSize = this.iconSize * this.density / 4.0F / unit;
                if (this.isLargeScreen) {
                    modeScale = 2.5F;
                } else if (this.isNavigating) {
                    modeScale = 2.0F;
                }
                float iconPixels = baseSize * modeScale * aspect;
                if (this.strokePaint == null || this.fillPaint == null) {
                    initPaints();
                }
                logDebug("wayPoints=" + this.route.layers.size());
                boolean showAll = this.markerEntries.length <= 25;
                boolean[] visible;
                if (showAll) {
                    visible = null;
                } else {
                    visible = selectVisibleMarkers();
                }
                int[] centerPt = {(int) this.centerX, (int) this.centerY};
                PolylineLayer[] lines = this.polylines;
                // Polylines are queued for conversion only once the origin exists, since their
                // coordinates are taken relative to it.
                if (lines != null && lines.length > 0 && this.originX != null && this.originY != null) {
                    this.tileLayers[0].enqueue(1, "convFloatPL", new RenderTask(this, 0));
                }
                boolean allQueued = true;
                int visibleCount = 0;
                for (int i = 0; i < this.markerEntries.length; i++) {
                    synchronized (tileLock) {
                        TileMarker marker;
                        Waypoint waypoint;
                        Boolean markerVisible;
                        try {
                            marker = this.markerEntries[i];
                            waypoint = (Waypoint) this.route.layers.get(i);
                            if (visible == null) {
                                markerVisible = null;
                            } else {
                                markerVisible = visible[i];
                            }
                        } catch (Exception e) {
                            break;
                        }
                        // A marker is rebuilt when it is not hidden and lacks icon data, lacks
                        // label data, or when the size changed or force is true.
                        if (!marker.hidden && (marker.texCoordBuffer == null && marker.altitudeB == null
                                || marker.vertexBuffer == null && marker.altitudeA == null || sizeChanged || force)) {
                            // Without an origin nothing can be placed, so the method stops and
                            // markersUpToDate stays false.
                            if (this.originX == null || this.originY == null) {
                                this.markersUpToDate = false;
                                return;
                            }
                            boolean labelVisible;
                            // A label needs a non-empty name and must be among the 50 nearest.
                            // With more than 25 markers it must also lie inside 0.66 of the view.
                            if (!TextUtils.isEmpty(waypoint.name) && (markerVisible == null || markerVisible)) {
                                if (showAll) {
                                    labelVisible = true;
                                } else {
                                    labelVisible = marker.isNear(centerPt, this.viewWidth, this.viewHeight, 0.66F);
                                }
                            } else {
                                labelVisible = false;
                            }
                            if (debugEnabled && labelVisible) {
                                visibleCount++;
                            }
                            // A size change releases all three buffers and the label texture, so
                            // MarkerUpdateTask builds everything at the new size.
                            if (sizeChanged) {
                                marker.pointBuffer = null;
                                marker.vertexBuffer = null;
                                marker.texCoordBuffer = null;
                                synchronized (this.cachedIconKeys) {
                                    Integer labelVbo = marker.altitudeC;
                                    if (labelVbo != null) {
                                        this.cachedIconKeys.add(labelVbo);
                                        marker.altitudeC = null;
                                    }
                                    Integer labelTexVbo = marker.altitudeA;
                                    if (labelTexVbo != null) {
                                        this.cachedIconKeys.add(labelTexVbo);
                                        marker.altitudeA = null;
                                    }
                                    Integer iconVbo = marker.altitudeB;
                                    if (iconVbo != null) {
                                        this.cachedIconKeys.add(iconVbo);
                                        marker.altitudeB = null;
                                    }
                                }
                                if (marker.textureId != 0) {
                                    synchronized (this.cachedTileKeys) {
                                        this.cachedTileKeys.add(Integer.valueOf(marker.textureId));
                                    }
                                    marker.textureId = 0;
                                }
                            }
                            // Blank-icon markers are queued only for a visible label that is still
                            // missing.
                            if (waypoint.iconId == 32767 && (!labelVisible || marker.vertexBuffer != null || marker.altitudeA != null)) {
                                continue;
                            }
                            // The task is keyed per marker index with the same key each time.
                            if (marker.texCoordBuffer == null && marker.altitudeB == null || labelVisible) {
                                int detail = this.zoomLevel <= 13 ? 0 : 1;
                                String taskKey = "wpt" + i + " 0";
                                this.tileLayers[0].enqueue(1, taskKey, new MarkerUpdateTask(this, labelVisible, marker, centerPt, waypoint, detail, iconPixels, unit, visibleCount, i));
                                allQueued = false;
                            }
                        }
                    }
                }
                if (debugEnabled) {
                    logDebug("visibleCnt=" + visibleCount);
                }
                // True only if no marker task was queued on this pass.
                this.markersUpToDate = allQueued;
            }
        }
    }

    public final void updateMatrices(int dx, int dy) {
        GestureHandler sensor = this.gestureHandler;
        float scale;
        if (sensor.isReady()) {
            scale = sensor.getScale();
        } else {
            scale = 1.0F;
        }
        int width = this.viewWidth;
        int height = this.viewHeight;
        float ratio = this.zoomRatio;
        float previousZoom = this.lastZoom;
        MapCamera camera = this.zoomState;
        // Rebuilds only when zoom, bearing, gesture scale, view size or heightScale changed, or
        // when dx or dy is nonzero.
        if (ratio != previousZoom || this.bearing != this.lastRotation || scale != this.lastScale || width != this.lastWidth
                || height != this.lastHeight || dx != 0 || dy != 0 || camera.heightScale != this.lastDepthScale) {
            Integer altitude = this.altitudeSource.getAltitudeAt((int) this.centerX, (int) this.centerY);
            this.centerAltitude = altitude;
            // In navigation mode the camera height is pinned to 0 rather than following the
            // terrain.
            if (this.isNavigating) {
                this.smoothedAltitude = 0.0F;
            } else if (altitude != null) {
                Float current = this.smoothedAltitude;
                if (current == null) {
                    this.smoothedAltitude = (float) altitude.intValue();
                } else {
                    // move toward the center altitude by at most 10 per update
                    float previous = current;
                    // Worked example: center 500, smoothed 300, difference 200, one tenth is 20,
                    // capped to a step of 10, giving 310. A difference of 50 moves by 5.
                    float signum = Math.signum(this.centerAltitude.intValue() - this.smoothedAltitude.floatValue());
                    this.smoothedAltitude = Math.min(10.0F, Math.abs(this.centerAltitude.intValue() - this.smoothedAltitude.floatValue()) / 10.0F) * signum + previous;
                }
            }
            if (this.smoothedAltitude != null) {
                float zoom = this.lastZoom = this.zoomRatio;
                this.lastRotation = this.bearing;
                this.lastScale = scale;
                this.lastWidth = width;
                this.lastHeight = height;
                this.lastDepthScale = camera.heightScale;
                // The chain applied to a vertex, last factor first: shift by the square-padding
                // offset minus pan and by minus smoothedAltitude, scale x and y by 2/width and
                // 2/height and z by 1/3800, move by -1, flip y and scale depth, rotate by minus
                // bearing, then zoom by zoomRatio times gesture scale.
                float total = zoom * scale;
                int max = Math.max(width, height);
                // The shorter side is shifted by half the difference to the longer side. For
                // example, 1080×1920 gives shiftX -420 and shiftY 0.
                int shiftX = -(max - width) / 2;
                int shiftY = -(max - height) / 2;
                float[] product = new float[16];
                float[] result = new float[16];
                Matrix.setIdentityM(result, 0);
                float[] scaleMat = new float[16];
                Matrix.setIdentityM(scaleMat, 0);
                Matrix.scaleM(scaleMat, 0, total, total, total);
                Matrix.multiplyMM(product, 0, result, 0, scaleMat, 0);
                Matrix.multiplyMM(result, 0, product, 0, GlUtils.rotationMatrix(-this.bearing), 0);
                float depth = camera.heightScale;
                float[] flipMat = new float[16];
                Matrix.setIdentityM(flipMat, 0);
                Matrix.scaleM(flipMat, 0, 1.0F, -1.0F, depth);
                Matrix.multiplyMM(product, 0, result, 0, flipMat, 0);
                Matrix.multiplyMM(result, 0, product, 0, GlUtils.translationMatrix(-1.0F, -1.0F, 0.0F), 0);
                float[] ndcMat = new float[16];
                Matrix.setIdentityM(ndcMat, 0);
                Matrix.scaleM(ndcMat, 0, 2.0F / width, 2.0F / height, 0.00026315788F);
                Matrix.multiplyMM(product, 0, result, 0, ndcMat, 0);
                Matrix.multiplyMM(result, 0, product, 0, GlUtils.translationMatrix(shiftX - this.panX, shiftY - this.panY, -this.smoothedAltitude), 0);
                this.viewMatrix = result;
                // focusFactor undoes the current zoom, so markers and labels multiplied by it keep
                // a constant on-screen size.
                float inverse = 1.0F / ((sensor.isReady() ? sensor.getScale() : 1.0F) * this.zoomRatio);
                this.focusFactor = inverse;
                float[] inverseMat = new float[16];
                Matrix.setIdentityM(inverseMat, 0);
                Matrix.scaleM(inverseMat, 0, inverse, inverse, inverse);
                this.invertedMatrix = inverseMat;
                float[] rotation = GlUtils.rotationMatrix(-this.bearing);
                // mvpMatrix combines the bearing rotation with the inverse zoom, so the marker
                // quads drawn with it stay at a fixed on-screen size.
                Matrix.multiplyMM(this.mvpMatrix, 0, rotation, 0, this.invertedMatrix, 0);
            }
        }
    }
}
