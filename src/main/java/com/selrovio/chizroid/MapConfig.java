/*
 * Static state shared by the map views, together with three helpers. The helpers draw the
 * background layers, reset the shared zoom for ExternalMapView, and build the pinch label. The
 * paints are created once, when the class is initialised. Callers change the alpha or colour of
 * some of them before each draw. Because every field is static, all map views see the same
 * child-map size and switches.
 */
package com.selrovio.chizroid;

import android.graphics.Color;
import android.graphics.Paint;

import app.ui.CommonGraphics;
import app.ui.MapOverlay;

/**
 * The map state of YahooMapView and ExternalMapView that MapOverlay and ui.MapState don't hold:
 * the child (inset) map's size and paints and the track drawing switches. Everything else those
 * views once named here is read from MapOverlay and ui.MapState.
 */
public final class MapConfig {
    /** Height in pixels of the child map shown above the main map. */
    public static int childMapHeight = 300;
    /** True while the child map's lower edge is dragged to resize it. */
    public static boolean resizingChild;
    /**
     * Red stroke used to outline the child map.
     */
    public static final Paint childBorderPaint = strokePaint(Color.RED);
    /**
     * Dark grey stroke used to frame the child map.
     */
    public static final Paint childFramePaint = strokePaint(Color.DKGRAY);
    /** Bitmap paints whose alpha the caller sets while a tile or the child map fades in. */
    public static final Paint insetPaint = new Paint();
    public static final Paint fadePaint = new Paint();
    /** Colour set by the caller for each line from a place to its label. */
    public static final Paint placeLinePaint = strokePaint(Color.BLACK);
    /** The line from the picked point to the screen centre. */
    public static final Paint targetPaint = strokePaint(Color.MAGENTA);
    /** Direction arrows along the drawn tracks. */
    public static boolean showArrows = true;
    /** The position mark is drawn on maps drawn as one image too. */
    public static boolean drawPositionInImage;
    /**
     * Screen pixels (across plus down) from the centre to the nearest track point under which that
     * point counts as picked: the measure takes it (GeoMeasure) and its stretch is highlighted.
     */
    public static float navHighlightDistance = 50.0F;
    /** Marker labels are drawn while no label cache is set and the mode is 0. */
    public static Object labelCache;
    /**
     * Read together with labelCache: labels are drawn only while this is 0 and labelCache is null.
     */
    public static int labelMode;

    /**
     * The layers drawn under everything else on the map: the radio-signal overlay and the
     * tile-cache areas, over width x height pixels showing spanX x spanY microdegrees from
     * (left, top), shifted by (offsetX, offsetY).
     */
    public static void drawBackgroundLayers(MainAct act, CommonGraphics graphics, int width, int height, int left,
            int top, int spanX, int spanY, int offsetX, int offsetY) {
        // The signal overlay is drawn first, so the area overlay lies on top of it.
        ui.MapState.drawSignalOverlay(act, graphics, width, height, left, top, spanX, spanY, offsetX, offsetY);
        ui.MapState.drawAreaOverlay(act, graphics, width, height, left, top, spanX, spanY, offsetX, offsetY);
    }

    /**
     * ExternalMapView scales its own map (zoomScale in tenths), so the shared fractional zoom of
     * the tile maps is switched off and its ratio reset when the view is laid out.
     */
    public static void resetState() {
        // Without this reset, the zoom ratio left by a tile map would still scale
        // ExternalMapView's drawing.
        MapOverlay.useFractionalZoom = false;
        MapOverlay.mapZoomRatio = 1.0F;
    }

    /**
     * The label shown while pinching ExternalMapView: the scale the pinch would select, clamped as
     * applyZoomByPinch clamps it, e.g. "x1.5" for zoomScale 10 and a pinch of 1.5.
     */
    public static String getPinchMessage(int zoomScale, float pinchScale) {
        // The cast truncates before clamping. For example, zoomScale 10 and pinch 1.23 give 12.3,
        // then 12, which is shown as "x1.2". A result outside minZoom..maxZoom is pulled to the
        // nearer bound.
        int scale = Math.max(ExternalMapView.minZoom, Math.min(ExternalMapView.maxZoom, (int) (zoomScale * pinchScale)));
        // Dividing by the float 10.0F keeps one decimal, so a scale of 20 reads "x2.0".
        return "x" + (scale / 10.0F) + ui.MapState.getRotationLabel();
    }

    /**
     * The class holds only statics, so it cannot be instantiated.
     */
    private MapConfig() {
    }

    /**
     * Every line paint here is an anti-aliased 3-pixel stroke, differing only in colour.
     */
    private static Paint strokePaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3.0F);
        return p;
    }
}
