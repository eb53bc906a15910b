/*
 * Holds all-static shared state and drawing helpers for the main map. This covers density-scaled
 * sizes, gesture and display flags read from preferences, the paints and lazily decoded bitmaps
 * the map views draw with, and routines that paint signal points, area boxes and GeoJSON layers
 * and test taps against them. Constructing an instance fills the sizes and settings from a Context
 * and copies several into MapOverlay's static fields; until then most sizes stay zero and
 * geoJsonParser stays null. Track line paints are set by loadTrackPaints, and the getTrackPaint
 * overloads pick one paint per layer and clear cached dot bitmaps whose colour no longer matches.
 * Rotation moves in two steps, rotateBy then applyRotation, and drawAreaOverlay's screen boxes
 * feed onMapTap's area selection.
 */
package ui;

import app.ui.AreaItem;
import app.ui.BookmarkEntry;
import app.ui.CacheCapacityHelper;
import app.ui.DenpaMapUtil;
import app.ui.MainActAction;
import app.ui.MapOverlay;
import app.ui.TrailSnapshot;
import app.ui.CompassController;
import app.ui.GeoJsonFigureEditor;
import app.ui.GeoJsonParser;
import app.ui.MatchState;
import app.ui.PosLoadThread;
import app.ui.ScaleBar;
import app.ui.SunTimes;
import app.ui.TrackData;
import app.ui.Waypoint;
import app.ui.CommonGraphics;
import app.ui.SettingsStore;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import denpa.TrackPoint;

/**
 * Every field is static, so each construction overwrites the values left by the previous one
 * rather than creating independent state.
 */
public final class MapState {
    public static int secondaryLevel;
    public static Bitmap pinBitmap;
    public static boolean primaryModeOn;
    public static Bitmap plusBitmap;
    public static int pendingCount;
    public static boolean skipTrackpoint;
    public static Bitmap rulerBitmap;
    public static long pendingSince;
    public static boolean dragging;
    public static Bitmap measureBitmap;
    /**
     * The open area-count overlay, or null when none is open; drawAreaOverlay and onMapTap skip
     * their area work while it is null, and closeAreaOverlay sets it back to null.
     */
    public static CacheCapacityHelper areaOverlay;
    public static boolean scaling;
    public static Bitmap compassButton;
    public static boolean useChildScroll;
    public static Bitmap compassButtonPressed;
    public static boolean flinging;
    public static Bitmap compassButtonDisabled;
    public static boolean locked;
    public static Bitmap loadingBitmap;
    public static float tiltAngle;
    public static Bitmap noCacheBitmap;
    public static long lastTapTime;
    public static int bookmarkTapRadius;
    public static Double pendingZoom;
    /**
     * Set by refreshZoomRatio: true when SettingsStore holds a non-zero saved ratio, in which case
     * zoomRatio is that value instead of the RSCR preference.
     */
    public static boolean hasFixedZoomRatio;
    public static boolean moving;
    public static float zoomRatio;
    /**
     * rotation is the angle in degrees the map is drawn at; targetRotation is the requested angle
     * that rotateBy sets and applyRotation copies into rotation.
     */
    public static float rotation;
    public static float targetRotation;
    /**
     * The label* fields are pixel offsets from the compass position
     * (CompassController.compassX/compassY), set by the constructor and used by drawLabel and
     * hitLabel.
     */
    public static int labelPadding;
    public static int labelTextX;
    public static int iconWidth;
    public static int labelTextY;
    public static int iconHeight;
    public static int iconSpan;
    public static int iconGap;
    public static boolean pinRotate;
    public static boolean zooming;
    public static int labelLeft;
    public static boolean panning;
    public static int labelRight;
    public static long touchTime;
    public static int labelTop;
    public static int touchX;
    public static int labelBottom;
    public static int touchY;
    public static boolean fullScreen;
    /**
     * Extra pixels added on every side of the compass, button and label boxes in the hit tests, 20
     * dp after construction.
     */
    public static int touchMargin;
    public static int largeSpan;
    public static HashSet visibleIds;
    public static GeoJsonParser geoJsonParser;
    public static int buttonOffsetX;
    public static int selectionCount;
    public static GeoJsonFigureEditor figureEditor;
    public static int buttonOffsetY;
    /** The canvas matrix of the main map's last frame, which the map views keep. */
    public static Matrix screenMatrix = MapOverlay.mapMatrix;
    public static int dispLevel;
    public static boolean overlayDirty;
    public static int tapCount;
    public static long lastDrawTime;
    public static int buttonSpacing;
    public static int drawCount;
    /**
     * Read from setting 112 (default 130); getDimColor turns it into the alpha 255 - dimLevel.
     */
    public static int dimLevel;
    public static boolean compassButtonVisible;
    public static boolean guideArrowEnabled;
    public static float guideArrowScale;
    public static boolean centerMarkVisible;
    /**
     * Index saved under CJRZI in the STRT preferences, or null when none was saved (the stored -1
     * sentinel).
     */
    public static Integer restoredIndex;
    public static int touchSlop;
    public static int smallMargin;
    public static boolean layersOpaque;
    public static boolean redrawPending;
    public static long lastUpdateTime;
    public static long lastLocationTime;
    public static androidx.appcompat.app.PickListener popup;
    public static long lastRedrawTime;
    public static boolean showCenter;
    public static boolean showTrack;
    public static boolean showBookmarks;
    public static int scrollState;
    public static Paint currentTrackPaint;
    public static boolean showLabels;
    public static boolean tapModeOne;
    public static long lastScrollTime;
    public static boolean tapModeTwo;
    public static boolean markerVisible;
    public static int overlayLevel;
    public static Bitmap markerBitmap;
    public static final Rect safeArea = new Rect();
    /**
     * Turned off by the constructor when the PK_KANSEI_F factor is 1000 or more.
     */
    public static boolean inertiaEnabled = true;
    public static final Object lock = new Object();
    public static final Paint textPaint = new Paint();
    public static final Paint shadowPaint = new Paint();
    /**
     * Shared decode options whose colour config the constructor sets; used for the measure pin and
     * the compass button images.
     */
    public static final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    /**
     * Icon zoom factor from settings 107 and 108; drawSignalOverlay uses a value of 1.5 or more to
     * move the signal zoom one level closer.
     */
    public static float iconScale = 1.0F;
    public static boolean zoomInitialized;
    /**
     * closeAreaOverlay refreshes fullScreen only when this is false, i.e. below API 28.
     */
    public static final boolean isApi28;
    public static final boolean[] guideFlags;
    public static boolean guideShown;
    public static boolean guideActive;
    public static boolean guidePending;
    public static final MatchState primaryMatch;
    public static final MatchState secondaryMatch;
    public static final long[] lineTimes;
    /**
     * Maps an id to a replacement id; mapId reads it while holding its monitor, so writers must
     * synchronize on the same object.
     */
    public static final SparseIntArray idMap;
    public static final Paint redPaint;
    public static final Paint yellowPaint;
    public static final Paint dashPaint;
    public static final Paint widePaint;
    public static final Paint orangePaint;
    public static final Paint highlightPaint;
    public static final Paint guideArrowPaint;
    public static final Paint guideArrowAltPaint;
    public static final Paint skyFillPaint;
    public static final Paint arrowPaint;
    public static final Paint pinkFillPaint;
    public static final Paint blueFillPaint;
    public static final Paint labelTextPaint;
    public static final Paint labelTextPressedPaint;
    public static final Paint labelBgPaint;
    public static final Paint labelBgPressedPaint;
    public static final Paint labelBorderPaint;
    public static final Paint labelPlainBgPaint;
    /**
     * Line paint of the current track, filled from Storage's line settings for index -1.
     */
    public static final Paint trackPaint;
    /**
     * One line paint per layer, indices 0 to 28, each filled from the line settings of the same
     * index.
     */
    public static final Paint[] trackPaints;
    public static final Paint outlinePaint;
    public static final Paint blackPaint;
    public static final Paint whitePaint;
    /**
     * The paint that getTrackPaint(act, index) last chose for each layer index.
     */
    public static final Paint[] currentTrackPaints;
    public static int lineDetail;
    /**
     * Cached dot images by slot: slot 0 belongs to the current track paint and slot index + 1 to
     * layer index, which is why these arrays hold one more entry than trackPaints.
     */
    public static final Bitmap[] dotBitmaps;
    public static final int[] dotColors;
    public static final Bitmap[] dotOutlineBitmaps;

    static {
        zoomInitialized = false;
        isApi28 = Build.VERSION.SDK_INT >= 28;
        guideFlags = new boolean[]{false, false};
        guideShown = false;
        guideActive = false;
        guidePending = false;
        primaryMatch = new MatchState();
        secondaryMatch = new MatchState();
        lineTimes = new long[29];
        idMap = new SparseIntArray();
        // The packed ARGB ints are Android's Color constants: -65536 is opaque red, -256 opaque
        // yellow, -16711681 opaque cyan, -1 white and -16777216 black.
        redPaint = new Paint();
        redPaint.setStrokeWidth(6.0F);
        // One STROKE style value shared by all stroke paints below.
        Paint.Style stroke = Paint.Style.STROKE;
        redPaint.setStyle(stroke);
        redPaint.setColor(-65536);
        yellowPaint = new Paint();
        yellowPaint.setStrokeWidth(15.0F);
        yellowPaint.setStyle(stroke);
        yellowPaint.setColor(-256);
        dashPaint = new Paint();
        dashPaint.setStyle(stroke);
        dashPaint.setColor(-16711681);
        widePaint = new Paint();
        widePaint.setStyle(stroke);
        widePaint.setColor(-16711681);
        orangePaint = new Paint();
        orangePaint.setStyle(stroke);
        orangePaint.setColor(Color.parseColor("#FF8C00"));
        highlightPaint = new Paint();
        highlightPaint.setStyle(stroke);
        guideArrowPaint = new Paint();
        guideArrowPaint.setStyle(stroke);
        guideArrowPaint.setColor(Color.parseColor("#80ADFF2F"));
        guideArrowAltPaint = new Paint();
        guideArrowAltPaint.setStyle(stroke);
        guideArrowAltPaint.setColor(Color.parseColor("#B032CD32"));
        skyFillPaint = new Paint();
        skyFillPaint.setStrokeWidth(0.0F);
        Paint.Style fill = Paint.Style.FILL;
        skyFillPaint.setStyle(fill);
        // Colour strings with eight hex digits carry alpha first, so this fill is a translucent
        // light blue.
        skyFillPaint.setColor(Color.parseColor("#6087cefa"));
        arrowPaint = new Paint();
        arrowPaint.setStyle(stroke);
        arrowPaint.setColor(Color.parseColor("#ff00bfff"));
        pinkFillPaint = new Paint();
        pinkFillPaint.setStrokeWidth(0.0F);
        pinkFillPaint.setStyle(fill);
        pinkFillPaint.setColor(Color.parseColor("#a0ffc0cb"));
        blueFillPaint = new Paint();
        blueFillPaint.setStrokeWidth(0.0F);
        blueFillPaint.setStyle(fill);
        blueFillPaint.setColor(Color.parseColor("#a0a0c0ff"));
        labelTextPaint = new Paint();
        Paint.Style fillAndStroke = Paint.Style.FILL_AND_STROKE;
        labelTextPaint.setStyle(fillAndStroke);
        labelTextPaint.setColor(-65536);
        labelTextPaint.setAntiAlias(true);
        labelTextPressedPaint = new Paint();
        labelTextPressedPaint.setStyle(fillAndStroke);
        labelTextPressedPaint.setColor(-1);
        labelTextPressedPaint.setAntiAlias(true);
        labelBgPaint = new Paint();
        labelBgPaint.setColor(Color.parseColor("#d0e0e0e0"));
        labelBgPaint.setStyle(fill);
        labelBgPressedPaint = new Paint();
        labelBgPressedPaint.setColor(Color.parseColor("#c0808080"));
        labelBgPressedPaint.setStyle(fill);
        labelBorderPaint = new Paint();
        labelBorderPaint.setColor(Color.parseColor("#ff606060"));
        labelBorderPaint.setStrokeWidth(3.0F);
        labelBorderPaint.setStyle(stroke);
        labelPlainBgPaint = new Paint();
        labelPlainBgPaint.setColor(Color.parseColor("#c0ffebcd"));
        labelPlainBgPaint.setStyle(fill);
        trackPaint = new Paint();
        trackPaint.setStyle(stroke);
        // Only the style is fixed here; widths, colours and alpha come later from loadTrackPaints.
        trackPaints = new Paint[29];
        for (int idx = 0; idx < trackPaints.length; idx++) {
            trackPaints[idx] = new Paint();
            trackPaints[idx].setStyle(Paint.Style.STROKE);
        }
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        blackPaint = new Paint();
        blackPaint.setColor(-16777216);
        blackPaint.setAlpha(255);
        blackPaint.setStyle(Paint.Style.STROKE);
        whitePaint = new Paint();
        whitePaint.setColor(-1);
        whitePaint.setAlpha(255);
        whitePaint.setStyle(Paint.Style.STROKE);
        currentTrackPaints = new Paint[29];
        lineDetail = 5;
        // Thirty slots: one for the current track plus one for each of the 29 layer paints.
        dotBitmaps = new Bitmap[30];
        dotColors = new int[30];
        dotOutlineBitmaps = new Bitmap[30];
    }

    /**
     * Converts dp sizes to pixels with MainAct.density and reads display and gesture settings. For
     * example, at density 2.0 touchMargin becomes 40 px and iconWidth becomes 78 px.
     */
    public MapState(Context context) {
        float density = MainAct.density;
        // The same 20 dp value serves as both touchMargin and touchSlop.
        int margin = touchMargin = (int) (20.0F * density);
        largeSpan = (int) (700.0F * density);
        buttonOffsetX = (int) (35.0F * density);
        buttonSpacing = (int) (45.0F * density);
        buttonOffsetY = (int) (-15.0F * density);
        int level = DispSettingAct.getIntSetting(context, 103, 150);
        // Setting 103 defaults to 150; any stored value below 2 also falls back to 150.
        dispLevel = level >= 2 ? level : 150;
        compassButtonVisible = DispSettingAct.getBooleanSetting(context, 16, true);
        centerMarkVisible = DispSettingAct.getBooleanSetting(context, 33, true);
        touchSlop = margin;
        // the map views read the tap slop and the pin's tap radius under MapOverlay's names
        MapOverlay.tapSlop = touchSlop;
        smallMargin = (int) (13.0F * density);
        // The measure pin (drawable/measure, 32 dp square, its tip at the bottom middle) stands on the
        // centre: drawn pinOffsetX left of and pinOffsetY above it, it takes a press from its head down
        // to smallMargin below its tip.
        MapOverlay.pinOffsetX = (int) (16.0F * density);
        MapOverlay.pinOffsetY = MapOverlay.barWidth = (int) (32.0F * density);
        MapOverlay.barGap = smallMargin;
        // The value is cached in Storage.inertiaFactor so later constructions skip the preference read. The
        // stored string must parse as an int, since NumberFormatException is not caught here.
        Integer cachedKansei = Storage.inertiaFactor;
        int intValue;
        if (cachedKansei != null) {
            intValue = cachedKansei;
        } else {
            intValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("PK_KANSEI_F", "22"));
            Storage.inertiaFactor = intValue;
        }
        // The default "22" keeps inertia on. Only the 1000-or-more case is handled here; nothing
        // in this constructor sets inertiaEnabled back to true.
        if (intValue >= 1000) {
            inertiaEnabled = false;
        }
        // The pin rotation flag is cached in SettingsStore.cachedFlagY the same way, so later
        // constructions skip the preference read.
        Boolean cachedPinRot = SettingsStore.cachedFlagY;
        boolean pinRot;
        if (cachedPinRot != null) {
            pinRot = cachedPinRot;
        } else {
            pinRot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_PIN_ROT", true);
            SettingsStore.cachedFlagY = pinRot;
        }
        pinRotate = pinRot;
        // Setting 34 defaults to 4; any non-zero value shows the marker.
        markerVisible = DispSettingAct.getIntSetting(context, 34, 4) != 0;
        overlayLevel = DispSettingAct.getIntSetting(context, 36, 0) == 0 ? 0 : DispSettingAct.getIntSetting(context, 37, 0);
        secondaryLevel = DispSettingAct.getIntSetting(context, 63, 0) == 0 ? 0 : DispSettingAct.getIntSetting(context, 64, 0);
        useChildScroll = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_MAPVIEW_USE_CHILDSCROLL", true);
        scrollState = 0;
        // On when preference string 3 equals "1", which is also its default.
        primaryModeOn = "1".equals(DispSettingAct.getPrefString(3, context, "1"));
        skipTrackpoint = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SKIP_TRACKPOINT", true);
        float tapRadius = 30.0F * density;
        bookmarkTapRadius = (int) tapRadius;
        MapOverlay.tapRadius = bookmarkTapRadius;
        float padding = 14.0F * density;
        labelPadding = (int) padding;
        iconWidth = (int) (39.0F * density);
        iconHeight = (int) (21.0F * density);
        iconSpan = (int) (47.0F * density);
        iconGap = (int) (5.0F * density);
        // Both tap modes read PK_BM_MITAP2: "1" turns on tapModeOne, "2" turns on tapModeTwo, and
        // any other value leaves both off; onMapTap tests them.
        tapModeOne = "1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("PK_BM_MITAP2", "1"));
        tapModeTwo = "2".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("PK_BM_MITAP2", "1"));
        float textSize = 23.0F * density;
        labelTextPaint.setTextSize(textSize);
        labelTextPressedPaint.setTextSize(textSize);
        // Label box geometry relative to the compass. At density 1.0 the text starts 70 px left
        // and 8 px below the compass, and the box spans x from -73 to -40 (textX + tapRadius) and
        // y from -18 to 16.
        int textX = labelTextX = -(int) (70.0F * density);
        float textOffset = 8.0F * density;
        int textY = labelTextY = (int) textOffset;
        float textXf = textX;
        labelLeft = (int) (textXf - 3.0F * density);
        labelRight = (int) (textXf + tapRadius);
        labelTop = (int) (-18.0F * density);
        labelBottom = (int) (textY + textOffset);
        bitmapOptions.inPreferredConfig = MainAct.useRgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        // DispSettingAct.getIconZoomFactor's rule (settings 107 and 108, in tenths), for a plain Context.
        iconScale = DispSettingAct.getBooleanSetting(context, 107, false)
                ? DispSettingAct.getIntSetting(context, 108, 10) / 10.0F : 1.0F;
        geoJsonParser = new GeoJsonParser(context, density);
        // the map tools, the loader and the 3D view read the layers from these fields
        MapOverlay.compassDrawer = MapOverlay.geoJsonLayer = MapOverlay.geoJsonLoader = geoJsonParser;
        // Dash line width is setting 61 in dp, default 5.
        dashPaint.setStrokeWidth(DispSettingAct.getIntSetting(context, 61, 5) * density);
        // Dash unit is half the density but at least one pixel. At density 3.0 the unit is 1.5,
        // giving 15 px dashes and 6 px gaps.
        float dashUnit = Math.max(1.0F, density / 2.0F);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{dashUnit * 10.0F, dashUnit * 4.0F}, 0.0F));
        // The wide paint reuses the 14 dp label padding as its stroke width.
        widePaint.setStrokeWidth(padding);
        float arrowWidth = 6.0F * density;
        orangePaint.setStrokeWidth(arrowWidth);
        arrowPaint.setStrokeWidth(arrowWidth);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int guideWidth = 6;
        String string = defaultSharedPreferences.getString("PK_COMPASS_GARROW_EL_W", String.valueOf(6));
        // A guide arrow width that does not parse as an int leaves the default 6 dp.
        try {
            guideWidth = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // keep the default width
        }
        guideArrowPaint.setStrokeWidth(guideWidth * density);
        // The alternate guide arrow paint copies the main one's width, already in pixels.
        guideArrowAltPaint.setStrokeWidth(guideArrowPaint.getStrokeWidth());
        // The guide flags are reset on every construction.
        guideFlags[0] = false;
        guideFlags[1] = false;
        guideShown = false;
        guideActive = false;
        guidePending = false;
        guideArrowEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_COMPASS_GARROW_EL", false);
        String sizeString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PK_COMPASS_GARROW_SIZ", String.valueOf(5));
        int guideSize = 5;
        try {
            guideSize = Integer.parseInt(sizeString);
        } catch (NumberFormatException e) {
            // keep the default size
        }
        // Size is multiplied as an int and then divided as a float: the default 5 gives 1.0, and 8
        // gives 1.6.
        guideArrowScale = guideSize * 2 / 10.0F;
        int savedIndex = context.getSharedPreferences("STRT", 0).getInt("CJRZI", -1);
        restoredIndex = savedIndex == -1 ? null : Integer.valueOf(savedIndex);
        // Clears the safe area to an empty rectangle.
        safeArea.set(new Rect());
        dimLevel = DispSettingAct.getIntSetting(context, 112, 130);
    }

    /**
     * Adds the step to rotation, not to targetRotation, so repeated calls before applyRotation do
     * not accumulate. A zero step returns at once and leaves targetRotation unchanged.
     */
    public static void rotateBy(int degrees) {
        if (degrees == 0) {
            return;
        }
        float angle = rotation + degrees;
        // Only one turn is added or removed, which keeps the result in [0, 360) when rotation is
        // already in that range and the step is under a full turn.
        if (angle >= 360.0F) {
            angle -= 360.0F;
        } else if (angle < 0.0F) {
            angle += 360.0F;
        }
        // snap to the nearest right angle when close to it
        if (angle < 10.0F || angle > 350.0F) {
            angle = 0.0F;
        } else if (angle > 80.0F && angle < 100.0F) {
            angle = 90.0F;
        } else if (angle > 170.0F && angle < 190.0F) {
            angle = 180.0F;
        } else if (angle > 260.0F && angle < 280.0F) {
            angle = 270.0F;
        }
        targetRotation = angle;
    }

    /**
     * Each slot is cleared before its bitmap is recycled, so the array never holds a recycled
     * bitmap; empty slots are skipped.
     */
    public static void recycleDotBitmaps(int index) {
        Bitmap bitmap = dotBitmaps[index];
        if (bitmap != null) {
            dotBitmaps[index] = null;
            bitmap.recycle();
        }
        Bitmap outline = dotOutlineBitmaps[index];
        if (outline != null) {
            dotOutlineBitmaps[index] = null;
            outline.recycle();
        }
    }

    /**
     * Draws a square image 2 * radius * scale wide: a full circle in the given colour with a
     * smaller white circle drawn toward its top-left corner. For radius 6 and scale 2 the image is
     * 24 px, the coloured circle is centred at 12 with radius 12, and the white one is centred at
     * 8 with radius 6.
     */
    public static Bitmap createDotBitmap(float scale, int radius, int color) {
        int size = (int) (radius * 2 * scale);
        float outerRadius = radius * scale;
        // Clamping to 1 keeps the white circle's centre and radius positive for radii of 3 or
        // less.
        float innerCenter = Math.max(1, radius - 2) * scale;
        float innerRadius = Math.max(1, radius - 3) * scale;
        Bitmap createBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Paint outerPaint = new Paint();
        outerPaint.setStrokeWidth(0.0F);
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(color);
        outerPaint.setAlpha(255);
        canvas.drawCircle(outerRadius, outerRadius, outerRadius, outerPaint);
        Paint innerPaint = new Paint();
        innerPaint.setStrokeWidth(0.0F);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(-1);
        canvas.drawCircle(innerCenter, innerCenter, innerRadius, innerPaint);
        return createBitmap;
    }

    /**
     * For scale 2 the bar is 30 px high from x 24 to 54, the image is 66 by 45 px, the filled
     * rectangle runs from y 6 to 30, and the optional line lies at y 39.
     */
    public static Bitmap createBarBitmap(float scale, int color, boolean withLine) {
        float barHeight = scale * 15.0F;
        float barLeft = scale * 12.0F;
        float lineY = barHeight * 1.3F;
        float barRight = barHeight + barLeft;
        Bitmap createBitmap = Bitmap.createBitmap((int) (6.0F * scale + barRight), (int) (1.5F * barHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        Paint barPaint = new Paint();
        barPaint.setStrokeWidth(0.0F);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(color);
        barPaint.setAlpha(255);
        canvas.drawRect(barLeft, 0.2F * barHeight, barRight, barHeight, barPaint);
        if (withLine) {
            Paint linePaint = new Paint();
            linePaint.setStrokeWidth(scale * 1.0F);
            linePaint.setStyle(Paint.Style.STROKE);
            // A six-digit colour string is fully opaque, so the line is drawn at full alpha.
            linePaint.setColor(Color.parseColor("#30ffff"));
            canvas.drawLine(barLeft, lineY, barRight, lineY, linePaint);
        }
        return createBitmap;
    }

    /**
     * Map coordinates here grow upward, so the view spans left to left + visibleW and top -
     * visibleH to top. The loading check runs at most once per second, through state.timestamp;
     * the drawing of cached points runs on every call.
     */
    public static void drawSignalOverlay(MainAct act, CommonGraphics commonGraphics, int screenW, int screenH,
                                         int left, int top, int visibleW, int visibleH,
                                         int offsetX, int offsetY) {
        DenpaMapUtil state = MapOverlay.trailState;
        if (state == null || !state.settings.enabled) return;

        int viewRight = left + visibleW;
        int viewBottom = top - visibleH;
        long timestamp = System.currentTimeMillis();

        if (timestamp >= state.timestamp) {
            // The signal zoom sits two levels below the map scale, or one level below when icons
            // are enlarged 1.5 times or more and the map type is neither 2 nor 3. With map scale
            // 16 this gives 14 or 15.
            int mapScale = act.getMapScale();
            int offset = mapScale - 2;
            if (iconScale >= 1.5) {
                int mapType = act.mapType;
                if (mapType != 2 && mapType != 3) {
                    offset = mapScale - 1;
                }
            }
            List layers = state.settings.keyList;
            androidx.recyclerview.widget.LayerSettings settings = state.settings;
            int cVal = settings.selection;
            boolean dFlag = settings.filterEnabled;

            // The view corners shifted into the coordinates the snapshot and the loader use.
            int newViewLeft = left - offsetX;
            int newViewTop = top - offsetY;
            int newViewRight = viewRight - offsetX;
            int newViewBottom = viewBottom - offsetY;

            MainActAction af = new MainActAction(act, 2);
            String joined = TextUtils.join(",", layers);
            TrailSnapshot snap = state.pending;
            // A loader thread is started only on the first pass; later passes only set
            // state.loading and do not update the snapshot here.
            if (state.ready) {
                if (snap.zoom == offset && snap.layers.equals(joined) &&
                        snap.mode == cVal && snap.filtered == dFlag) {
                    // reload once the view has moved more than half the loaded region
                    if (Math.abs(snap.left - newViewLeft) > (snap.right - snap.left) * 0.5) {
                        state.loading = true;
                    } else if (Math.abs(snap.top - newViewTop) > (snap.top - snap.bottom) * 0.5) {
                        state.loading = true;
                    }
                } else {
                    // settings changed, reload
                    state.loading = true;
                }
            } else {
                // first pass: remember the region and start loading
                state.ready = true;
                snap.zoom = offset;
                snap.layers = joined;
                snap.mode = cVal;
                snap.filtered = dFlag;
                snap.left = newViewLeft;
                snap.top = newViewTop;
                snap.right = newViewRight;
                snap.bottom = newViewBottom;
                new PosLoadThread(state, cVal, layers, dFlag, offset,
                        newViewLeft, newViewTop, newViewRight, newViewBottom,
                        act, screenW, screenH, af).start();
            }
            // Schedules the next check one second later.
            state.timestamp = timestamp + 1000L;
        }

        state.paint.setAlpha(state.settings.alpha);

        // Holds state.lock while iterating, so the cache must be changed under the same lock.
        synchronized (state.lock) {
            if (!state.cache.isEmpty()) {
                for (Object pointList : state.cache.values()) {
                    for (TrackPoint signal : (List<TrackPoint>) pointList) {
                        int newX = signal.x + offsetX;
                        int newY = signal.y + offsetY;

                        // The bounds are open, so points exactly on the view edge are not drawn.
                        if (newX > left && newX < viewRight &&
                                newY > viewBottom && newY < top) {
                            // map coordinates to screen pixels
                            int newX2 = (int) ((long) screenW * (newX - left) / visibleW);
                            int newY2 = (int) ((long) (top - newY) * screenH / visibleH);

                            int dotType = signal.kind;
                            Paint useP = state.paint;
                            // Kind 0 and kind 1 have their own icons; every other kind uses the
                            // dmsignal9 icon.
                            int resId = dotType == 0 ? R.drawable.dmsignal0
                                    : dotType == 1 ? R.drawable.dmsignal1 : R.drawable.dmsignal9;
                            Canvas canvas = commonGraphics.canvas;
                            Bitmap bitmap = CommonGraphics.getBitmap(commonGraphics.context, resId);
                            float zoom = commonGraphics.zoom;
                            // The screen pixel is scaled by the graphics zoom and then shifted by
                            // the icon offset, so the offset point of the icon sits on the signal.
                            canvas.drawBitmap(bitmap, newX2 * zoom - CommonGraphics.iconOffsetX,
                                    newY2 * zoom - CommonGraphics.iconOffsetY, useP);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every area box that meets the view and records its on-screen bounds for onMapTap. It
     * returns without drawing when no overlay is open, its state flag is off or it has no areas.
     */
    public static void drawAreaOverlay(MainAct act, CommonGraphics commonGraphics, int xy,
                                       int dp2, int viewLeft, int viewTop, int gridSizeX,
                                       int gridSizeY, int offsetX, int offsetY) {
        CacheCapacityHelper helper = areaOverlay;
        if (helper == null) return;

        if (!helper.state.flag || helper.areas == null) return;

        synchronized (helper.lock) {
            // drawn in reverse order, so earlier items end up on top
            for (int i2 = helper.areas.length - 1; i2 >= 0; i2--) {
                AreaItem areaItem = helper.areas[i2];
                SunTimes box = areaItem.range;
                int cornerX = viewLeft - offsetX;
                int cornerY = viewTop - offsetY;
                // The view rectangle in map units, with y growing upward: from cornerY - gridSizeY
                // at the bottom to cornerY at the top.
                if (box.intersects(cornerX, cornerY - gridSizeY, cornerX + gridSizeX, cornerY)) {
                    // map the area box to canvas pixels
                    int left = (int) (((long) (box.minX + offsetX - viewLeft)
                            * (long) xy) / (long) gridSizeX);
                    int top = (int) (((long) (viewTop - box.maxY - offsetY)
                            * (long) dp2) / (long) gridSizeY);
                    int right = (int) (((long) (box.maxX + offsetX - viewLeft)
                            * (long) xy) / (long) gridSizeX);
                    int bottom = (int) (((long) (viewTop - box.minY - offsetY)
                            * (long) dp2) / (long) gridSizeY);
                    float cLeft = left;
                    float cTop = top;
                    float cRight = right;
                    float cBottom = bottom;
                    Paint fillP = areaItem.selected
                            ? helper.blackPaint : areaItem.fillPaint;
                    // Each box gets a fill (the helper's black paint when selected) and then a
                    // border in the area's own paint.
                    commonGraphics.drawRect(cLeft, cTop, cRight, cBottom, fillP);
                    commonGraphics.drawRect(cLeft, cTop, cRight, cBottom,
                            areaItem.paint);
                    // build the label lines for this area
                    String[] labels = areaItem.selected
                            ? new String[]{act.getString(R.string.iccu_area_count,
                            areaItem.count),
                            act.getString(R.string.iccu_area_selected)}
                            : new String[]{act.getString(R.string.iccu_area_count,
                            areaItem.count)};
                    // center the label on the area
                    int textX = (int) ((float) ((left + right) / 2)
                            * commonGraphics.zoom);
                    int textY = (int) ((float) ((top + bottom) / 2)
                            * commonGraphics.zoom
                            + (float) (helper.textSize
                                    / 2 * labels.length));
                    helper.textPaint.setColor(areaItem.textColor);
                    helper.textStrokePaint.setColor(areaItem.color);
                    // Each line is drawn with the fill paint first and then with the stroke paint
                    // over it.
                    for (int i9 = 0; i9 < labels.length; i9++) {
                        commonGraphics.canvas.drawText(labels[i9],
                                (float) textX, (float) (textY - helper.textSize
                                        * i9), helper.textPaint);
                        commonGraphics.canvas.drawText(labels[i9],
                                (float) textX, (float) (textY - helper.textSize
                                        * i9), helper.textStrokePaint);
                    }
                    // The box corners go through the zoom and then through screenMatrix, the main
                    // map's last frame matrix, so the stored bounds match touch coordinates.
                    float[] canvasPt1 = new float[]{cLeft * commonGraphics.zoom,
                            cTop * commonGraphics.zoom};
                    screenMatrix.mapPoints(canvasPt1);
                    float[] canvasPt2 = new float[]{cRight * commonGraphics.zoom,
                            cBottom * commonGraphics.zoom};
                    screenMatrix.mapPoints(canvasPt2);
                    int[] boxX = new int[]{(int) canvasPt1[0], (int) canvasPt2[0]};
                    int[] boxY = new int[]{(int) canvasPt1[1],
                            (int) canvasPt2[1]};
                    // screen box used for tap hit tests
                    areaItem.screenBounds = new SunTimes(0, boxX, boxY);
                } else {
                    // Off-view areas lose their screen box, so onMapTap cannot select them.
                    areaItem.screenBounds = null;
                }
            }
        }
    }

    /**
     * Copies targetRotation into rotation when the two differ, first wrapping it by one turn. When
     * snapToNorth is set, a wrapped value within 10 degrees of north becomes 0. It returns true
     * only when that snap happened in this call: for example, a target of 355 becomes 0 and
     * returns true.
     */
    public static boolean applyRotation(boolean snapToNorth) {
        float target = targetRotation;
        boolean snapped = false;
        if (target != rotation) {
            if (target >= 360.0F) {
                targetRotation = target - 360.0F;
            } else if (target < 0.0F) {
                targetRotation = target + 360.0F;
            }
            if (snapToNorth) {
                float wrapped = targetRotation;
                if (wrapped < 10.0F || wrapped > 350.0F) {
                    targetRotation = 0.0F;
                    snapped = true;
                }
            }
            rotation = targetRotation;
        }
        return snapped;
    }

    public static void drawGeoJson(CommonGraphics commonGraphics, ScaleBar frame, int screenW, int screenH,
                                   int left, int top, int visibleW, int visibleH, int offsetX, int offsetY,
                                   long time) {
        if (geoJsonParser != null) {
            long currentTimeMillis = System.currentTimeMillis();
            // Passes the midpoint between the given time and now. For example, a time 2000 ms
            // ahead of now is passed as 1000 ms ahead. Nothing is drawn while geoJsonParser is
            // null.
            geoJsonParser.drawOverlay(commonGraphics, frame, screenW, screenH, left, top, visibleW, visibleH,
                    offsetX, offsetY, (time - currentTimeMillis) / 2L + currentTimeMillis);
        }
    }

    public static Paint getTrackPaint(MainAct act) {
        int color = outlinePaint.getColor();
        // A zero outline color means the outline is off, because loadTrackPaints then makes it
        // fully transparent. The outline paint is used only when it is on and the first layer
        // (the current track, layerStack.segments[0]) has no track.
        if (color != 0 && act.layerStack != null) {
            currentTrackPaint = hasTrack(act.layerStack.segments[0]) ? trackPaint : outlinePaint;
        } else {
            currentTrackPaint = trackPaint;
        }
        // Slot 0's cached dot is recycled and cleared whenever the chosen paint's colour differs
        // from dotColors[0].
        if (currentTrackPaint.getColor() != dotColors[0]) {
            recycleDotBitmaps(0);
        }
        return currentTrackPaint;
    }

    /**
     * Valid for index 0 to 28, since trackPaints and currentTrackPaints hold 29 entries and the
     * dot slot is index + 1.
     */
    public static Paint getTrackPaint(MainAct act, int index) {
        int color = outlinePaint.getColor();
        if (color != 0) {
            if (act.layerStack != null) {
                // With the outline on and no current track, each layer takes the previous layer's
                // paint and layer 0 takes the current track paint; for example, index 3 gets
                // trackPaints[2]. Otherwise every layer uses its own paint.
                if (!hasTrack(act.layerStack.segments[0])) {
                    currentTrackPaints[index] = index == 0 ? trackPaint : trackPaints[index - 1];
                } else {
                    currentTrackPaints[index] = trackPaints[index];
                }
            } else {
                currentTrackPaints[index] = trackPaints[index];
            }
        } else {
            currentTrackPaints[index] = trackPaints[index];
        }
        int paintColor = currentTrackPaints[index].getColor();
        int dotIndex = index + 1;
        // As in the overload above, a colour change recycles the layer's dot slot.
        if (paintColor != dotColors[dotIndex]) {
            recycleDotBitmaps(dotIndex);
        }
        return currentTrackPaints[index];
    }

    /**
     * Decoded once and then kept in loadingBitmap. Unlike the measure pin, it uses its own options
     * with the same RGB_565 or ARGB_8888 rule.
     */
    public static Bitmap getLoadingBitmap(Context context) {
        if (loadingBitmap == null) {
            Resources resources2 = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = MainAct.useRgb565
                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            options.inDensity = 0;
            loadingBitmap = BitmapFactory.decodeResource(resources2, R.drawable.loading, options);
        }
        return loadingBitmap;
    }

    public static Bitmap getMeasureBitmap(Context context) {
        if (measureBitmap == null) {
            // Uses the config the constructor put into bitmapOptions; before any construction the
            // options keep their default config.
            measureBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.measure, bitmapOptions);
        }
        return measureBitmap;
    }

    /**
     * Decoded once and kept in noCacheBitmap, with the same options rule as getLoadingBitmap.
     */
    public static Bitmap getNoCacheBitmap(Context context) {
        if (noCacheBitmap == null) {
            Resources resources2 = context.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = MainAct.useRgb565
                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            options.inDensity = 0;
            noCacheBitmap = BitmapFactory.decodeResource(resources2, R.drawable.nocached, options);
        }
        return noCacheBitmap;
    }

    /**
     * Reads targetRotation, not rotation. Exactly 0 gives an empty string; otherwise the angle is
     * wrapped once and rounded to the nearest degree, so 89.6 becomes " ↑90°".
     */
    public static String getRotationLabel() {
        float angle = targetRotation;
        if (angle == 0.0F) {
            return "";
        }
        if (angle < 0.0F) {
            angle += 360.0F;
        } else if (angle >= 360.0F) {
            angle -= 360.0F;
        }
        return " \u2191" + (int) (angle + 0.5F) + "\u00b0";
    }

    public static int getDimColor() {
        // Builds "#AA000000" with AA = 255 - dimLevel in two hex digits. The default 130 gives
        // "#7d000000", black at alpha 125. dimLevel must lie in 0 to 255; outside that range the
        // string is not a valid colour and parseColor throws IllegalArgumentException.
        return Color.parseColor("#" + String.format("%02x", Integer.valueOf(255 - dimLevel)) + "000000");
    }

    public static int mapId(int id) {
        synchronized (idMap) {
            // An id with no entry maps to itself.
            return idMap.get(id, id);
        }
    }

    public static boolean isFigureEditing() {
        GeoJsonFigureEditor editor = MapOverlay.navState;
        // True only when MapOverlay.navState exists and its mode is 3 or 6.
        return editor != null && (editor.mode == 6 || editor.mode == 3);
    }

    public static boolean hitCompassButton(int i2, int i3) {
        // The compass box shifted right by buttonOffsetX, with only the horizontal range shifted.
        // For example, with compassX 100, touchSize 80, touchMargin 40 and buttonOffsetX 70, x
        // must lie strictly between 130 and 290. It always misses while the button is hidden.
        return compassButtonVisible && i2 >
                CompassController.compassX - touchMargin + buttonOffsetX
                && i2 < CompassController.compassX + CompassController.touchSize + touchMargin + buttonOffsetX
                && i3 > CompassController.compassY - touchMargin
                && i3 < CompassController.compassY + CompassController.touchSize + touchMargin;
    }

    /**
     * This is the same box without the button shift, gated on CompassController.showCompass instead.
     */
    public static boolean hitCompass(int i2, int i3) {
        return CompassController.showCompass && i2 >
                CompassController.compassX - touchMargin && i2 < CompassController.compassX + CompassController.touchSize + touchMargin
                && i3 > CompassController.compassY - touchMargin
                && i3 < CompassController.compassY + CompassController.touchSize + touchMargin;
    }

    public static boolean hitLabel(int i2, int i3) {
        // The vertical range starts touchMargin above the compass rather than at labelTop. At
        // density 1.0, with the compass at (100, 200), x must lie in (7, 80) and y in (180, 236).
        // No visibility setting gates it.
        return i2 >
                CompassController.compassX - touchMargin + labelLeft
                && i2 < CompassController.compassX + touchMargin + labelRight
                && i3 > CompassController.compassY - touchMargin && i3 < CompassController.compassY + labelBottom + touchMargin;
    }

    public static void refreshZoomRatio(MainAct act) {
        float savedRatio = SettingsStore.getSavedZoomRatio(act);
        hasFixedZoomRatio = savedRatio != 0.0F;
        // A saved ratio of 0 means none is fixed; the RSCR preference FRZOOMR (default 1.0) is
        // used instead.
        zoomRatio = !hasFixedZoomRatio ? act.getSharedPreferences("RSCR", 0).getFloat("FRZOOMR", 1.0F) : savedRatio;
    }

    public static boolean closeAreaOverlay(MainAct act) {
        CacheCapacityHelper helper = areaOverlay;
        // Returns false and does nothing when no area overlay is open.
        if (helper == null) return false;
        if (!isApi28) {
            updateFullScreen(act);
        }
        helper.summaryView.setVisibility(View.GONE);
        helper.deleteButton.setVisibility(View.GONE);
        helper.deleteButton.setOnClickListener(null);
        helper.measureButton.setVisibility(View.GONE);
        helper.measureButton.setOnClickListener(null);
        // The field is cleared before refreshOverlay, so the redraw finds no overlay and
        // drawAreaOverlay returns early.
        areaOverlay = null;
        act.refreshOverlay();
        act.updateMapMode(true);
        return true;
    }

    public static void drawCompassButton(Context context, Canvas canvas, boolean z, boolean[] zArr) {
        if (!compassButtonVisible) {
            return;
        }
        // A true zArr[0] shows the disabled image, whatever z says; otherwise z picks the pressed
        // image.
        boolean z2 = zArr[0];
        // All three button images are decoded together the first time a drawable button is needed.
        if (compassButton == null) {
            Resources resources2 = context.getResources();
            compassButton = BitmapFactory.decodeResource(resources2, R.drawable.cbutton1, bitmapOptions);
            compassButtonPressed = BitmapFactory.decodeResource(resources2, R.drawable.cbutton2, bitmapOptions);
            compassButtonDisabled = BitmapFactory.decodeResource(resources2, R.drawable.cbutton_d, bitmapOptions);
        }
        // Drawn at the compass position shifted by buttonOffsetX and buttonOffsetY, with no paint.
        canvas.drawBitmap(z2 ? compassButtonDisabled : z ? compassButtonPressed : compassButton,
                CompassController.compassX + buttonOffsetX,
                CompassController.compassY + buttonOffsetY, (Paint) null);
    }

    /** Setting 56 non-zero, read once by drawLabel. */
    public static Boolean labelVisible;

    public static void drawLabel(Context context, Canvas canvas, String str, boolean z) {
        // The setting is read once and cached in labelVisible.
        Boolean bool = labelVisible;
        // Once cached, later changes to setting 56 have no effect here while labelVisible stays
        // non-null.
        if (bool == null) {
            if (DispSettingAct.getIntSetting(context, 56, 1) != 0) {
                bool = true;
            } else {
                bool = false;
            }
            labelVisible = bool;
        }
        if (bool) {
            int x = CompassController.compassX;
            int y = CompassController.compassY;
            // Setting 56: 0 hides the label, 1 draws it plain and 2 boxed (DispSettingAct reads the
            // same 2 as isCrossNorthColorOn).
            if (DispSettingAct.isCrossNorthColorOn(context)) {
                canvas.drawRect(labelLeft + x, labelTop + y,
                        x + labelRight, y + labelBottom,
                        z ? labelBgPressedPaint : labelBgPaint);
                canvas.drawRect(labelLeft + x, labelTop + y,
                        x + labelRight, y + labelBottom, labelBorderPaint);
            } else {
                canvas.drawRect(labelLeft + x, labelTop + y,
                        x + labelRight, y + labelBottom, labelPlainBgPaint);
            }
            canvas.drawText(str, CompassController.compassX + labelTextX, CompassController.compassY + labelTextY,
                    z ? labelTextPressedPaint : labelTextPaint);
        }
    }

    /** A track layer slot holds a track once TrackChart.prepareData has given it points. */
    public static boolean hasTrack(TrackData layer) {
        // A null slot, a null xs array and an empty xs array all count as no track.
        return layer != null && layer.xs != null && layer.xs.length != 0;
    }

    /**
     * Line paints of the current track (-1), the 29 layers, the highlight (1000) and the outline
     * (1001), from Storage's per-index line settings.
     */
    public static void loadTrackPaints(MainAct act) {
        Context c = act.getApplicationContext();
        // No setting makes the layers opaque; PK_LTRANS alone chooses the translucent lines.
        boolean opaque = layersOpaque = false;
        boolean translucent = SettingsStore.isLineTransparent(c);
        int alpha;
        // Translucent lines get alpha 100 and opaque ones 255; setAlpha after setColor replaces
        // whatever alpha the stored colour had.
        if (!opaque && translucent) {
            alpha = 100;
        } else {
            alpha = 255;
        }
        trackPaint.setStrokeWidth(SettingsStore.getTrackLineWidth(c, -1));
        trackPaint.setColor(SettingsStore.getTrackLineColor(c, -1));
        trackPaint.setAlpha(alpha);
        for (int i2 = 0; i2 < trackPaints.length; i2++) {
            trackPaints[i2].setStrokeWidth(SettingsStore.getTrackLineWidth(c, i2));
            trackPaints[i2].setColor(SettingsStore.getTrackLineColor(c, i2));
            trackPaints[i2].setAlpha(alpha);
        }
        highlightPaint.setStrokeWidth(SettingsStore.getTrackLineWidth(c, 1000));
        highlightPaint.setColor(SettingsStore.getTrackLineColor(c, 1000));
        // The highlight is dimmed to 150 only with translucent lines; otherwise it keeps its
        // stored colour's own alpha.
        if (SettingsStore.isLineTransparent(c)) {
            highlightPaint.setAlpha(150);
        }
        int a2 = SettingsStore.getTrackLineColor(c, 1001);
        // An outline colour of 0 leaves the width untouched and makes the paint fully transparent,
        // which the getTrackPaint overloads read as outline off.
        if (a2 == 0) {
            outlinePaint.setColor(a2);
            outlinePaint.setAlpha(0);
        } else {
            outlinePaint.setStrokeWidth(SettingsStore.getTrackLineWidth(c, 1001));
            outlinePaint.setColor(a2);
            outlinePaint.setAlpha(alpha);
        }
        // Every dot slot is cleared, since any line colour may have changed.
        for (int i3 = 0; i3 < dotBitmaps.length; i3++) {
            recycleDotBitmaps(i3);
        }
    }

    /**
     * Handles a tap in two steps: a bookmark pin hit jumps to that bookmark, then an area box hit
     * toggles that area's selection and refreshes the overlay.
     */
    public static void onMapTap(MainAct act, int i2, int i3) {
        long currentTimeMillis = System.currentTimeMillis();
        // With tapModeOne a tap counts while the clock is still before lastTapTime; with
        // tapModeTwo it counts within one second after it. For example, with lastTapTime T, a
        // mode-two tap at T + 500 counts and one at T + 1500 does not.
        if (tapModeOne && currentTimeMillis < lastTapTime
                || tapModeTwo && currentTimeMillis > lastTapTime && currentTimeMillis < lastTapTime + 1000L) {
            BookmarkEntry bookmark = new BookmarkEntry();
            // Scratch array that parseInto fills while reading the bookmark string.
            String[] strArr = new String[21];
            for (Map.Entry entry : (Set<Map.Entry>) act.extraMap.entrySet()) {
                // extraMap keys are bookmark list indices and its values hold the pin's screen x
                // and y. A missing list or an out-of-range key returns from the whole method, so
                // the area step below is skipped as well.
                if (act.bookmarkList == null || ((Integer) entry.getKey()).intValue() >= act.bookmarkList.size()) {
                    return;
                }
                // A hit is a square of half-width bookmarkTapRadius (30 dp) around the pin, with
                // strict bounds; only the first pin hit is used.
                if (Math.abs(i2 - ((Integer[]) entry.getValue())[0].intValue()) < bookmarkTapRadius
                        && Math.abs(i3 - ((Integer[]) entry.getValue())[1].intValue()) < bookmarkTapRadius) {
                    // The pin's bookmark goes to the top of the jump history bar, as a jump to it does.
                    bookmark.parseInto((String) act.bookmarkList.get((Integer) entry.getKey()), strArr);
                    // Coordinates are stored in millionths of a degree, so 139700000 becomes
                    // 139.7.
                    act.jumpToBookmark(bookmark.lonMicro / 1E06, bookmark.latMicro / 1E06, bookmark.name, bookmark.memo, bookmark.type,
                            bookmark.timestamp, 0, bookmark.flagsInt, false, bookmark.shortA, bookmark.altIndex,
                            bookmark.groupId);
                    break;
                }
            }
        }
        CacheCapacityHelper helper = areaOverlay;
        if (helper != null) {
            synchronized (helper.lock) {
                boolean toggled = false;
                // Only the first area whose screen box strictly contains the tap is toggled; areas
                // off-screen at the last draw have no box and are skipped.
                for (AreaItem areaItem : helper.areas) {
                    SunTimes box = areaItem.screenBounds;
                    if (box != null && i2 > box.minX && i2 < box.maxX && i3 > box.minY && i3 < box.maxY) {
                        areaItem.selected ^= true;
                        toggled = true;
                        break;
                    }
                }
                // When no area was hit, it returns without refreshing; the refresh itself runs
                // after the lock is released.
                if (!toggled) {
                    return;
                }
            }
            act.refreshOverlay();
        }
    }

    public static void updateFullScreen(Context context) {
        // Caches Storage's full-screen state; closeAreaOverlay calls this below API 28.
        fullScreen = Storage.isFullScreen(context);
    }
}
