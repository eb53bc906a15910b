/*
 * Holds the map's overlay state as mutable statics shared by every caller. Most fields start at
 * Java defaults, while showZoomBar, showTrail and a few scales start true or 1. The Matrix and
 * Rect objects are single shared instances, and the paints are built once at class load by the two
 * private helpers. Only loadSettings and hitZoomIndicator hold logic.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import androidx.appcompat.app.PickListener;
import java.util.HashSet;

/**
 * The main map's overlay state, shared by the map view, its gestures and the screens that change
 * it; one copy for the whole app, as in ui.MapState, which holds the rest of the map state.
 */
public class MapOverlay {

    /**
     * Computed once at class load and fixed for the whole process.
     */
    public static final boolean isAndroid28Plus = Build.VERSION.SDK_INT >= 28;

    // what the map shows
    public static boolean showAltitude, showButtons, showCompass, showDirection, showLocate, showMeasure,
            showTrackTitle, showTracking, showZoomBar = true, measureVisible, fullDetail, hideTrackDesc,
            trackSkipMode, useMarkerIcon, useFractionalZoom, smoothRotation, tailMarginEnabled, hasRotation;
    public static int alphaLevel, revision, pendingState;
    public static float fontScale = 1.0F;

    // heading and rotation
    public static boolean rotationFromGps;
    /**
     * headingSpeed and mapZoomRatio start at 1.0; the other floats start at 0.
     */
    public static float heading, snappedHeading, headingSpeed = 1.0F, rotationAngle, mapZoomRatio = 1.0F;

    // touch and scroll
    public static boolean backPressed, skipTapOnce, hasPendingCenter, areaSelecting, forceStable, refreshRequested;
    public static boolean markersChanged;
    public static int tapRadius, tapSlop, dragSlop, touchRange, hitMargin, pressedIndex;
    public static float scrollOffsetX, scrollOffsetY;
    public static double scrollDirection;
    /**
     * One shared Matrix; a caller that changes it changes it for every other user.
     */
    public static final Matrix mapMatrix = new Matrix();

    // times in ms
    public static long lastDoubleTapTime, lastGpsTime, lastMoveTime, lastPaintTime, lastTrailTime, loadStartTime;
    // DelayedMainTask: the heading hides a while after the last tap, the trail comes back a while after the last
    // update, and a finger rest past lastDimTime resumes the track
    public static long lastMitapTime, lastUpdate, lastDimTime;
    /**
     * showTrail starts true and showHeading false.
     */
    public static boolean showHeading, showTrail = true;

    // sizes and offsets in pixels
    public static int arrowSize, barGap, barWidth, iconOffset, margin, pinOffsetX, pinOffsetY, tileCacheSize, labelOffset;
    public static final Rect tmpRect = new Rect();
    public static final Rect windowInsets = new Rect();

    // paints
    public static final Paint cyanStrokePaint = strokePaint(Color.CYAN);
    public static final Paint skyBluePaint = fillPaint(0x4087ceeb);
    public static final Paint deepSkyPaint = strokePaint(0xff00bfff);
    // the print area (PdfPrintUtil): its fill, its diagonals, the line from the map centre
    public static final Paint lightBluePaint = fillPaint(0x40add8e6);
    /**
     * The field strokePaint and the helper method strokePaint share a name; a call with an
     * argument resolves to the method.
     */
    public static final Paint strokePaint = strokePaint(0xc04169e1);
    public static final Paint orangePaint = strokePaint(0xffffa500);

    // dialogs and warnings
    public static int dialogCount, openDialogCount;
    public static boolean apiWarningShown;
    /** The route API answered 403: route fitting stays off for this run. */
    public static boolean routeApiDisabled;
    /** [0] map API 2100000000 off, [1] map API 2100000001 off. */
    public static final boolean[] apiDisabled = new boolean[2];
    /** [0] warn that a map API is off, [1] a failed tile load aborts. */
    public static final boolean[] flags = new boolean[2];

    // layers, tools and positions
    public static GeoJsonParser compassDrawer, geoJsonLayer, geoJsonLoader;
    public static GeoJsonFigureEditor navState;
    /** The GeoJSON edit session that GeoJsonUtil.startEditMode started last, and how many it started. */
    public static GeoJsonFigureEditor activeEditor;
    public static int editSessionCount;
    public static DenpaMapUtil trailState;
    public static PickListener safAccess;
    /** Bookmark label indexes hidden because they overlap an earlier label. */
    public static HashSet<Integer> pendingTiles;
    public static Integer savedPosition, xyZone;
    public static Object pendingJump;

    /**
     * Stroke style, width 3 and antialiasing; only the colour differs between callers.
     */
    private static Paint strokePaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3.0F);
        return p;
    }

    /**
     * Antialiased, with Paint's default fill style and only the colour set.
     */
    private static Paint fillPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    /** Read when a map view's window shows: the map draws on a hardware layer when the hardware canvas setting is on. */
    public static void loadSettings(Context context) {
        // Only hasRotation is refreshed from the stored setting; every other field keeps its
        // value.
        hasRotation = SettingsStore.isUhwc2(context);
    }

    /** A long press on the zoom label beside the compass opens the child-screen zoom settings. */
    public static boolean hitZoomIndicator(int x, int y) {
        // Hit testing is done by ui.MapState; this only forwards the touch point.
        return ui.MapState.hitLabel(x, y);
    }
}
