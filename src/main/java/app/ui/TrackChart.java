/*
 * Turns a list of waypoints into an altitude profile, draws it into a cached offscreen bitmap, and
 * blits that bitmap onto a map canvas with a cursor at the selected point. prepareData fills one
 * TrackData segment with parallel per-point arrays: elapsed seconds, cumulative metres, altitude,
 * smoothed speed, color index and hidden flag. computeRanges and setChartSize then derive the grid
 * bounds and step from those arrays. onDraw works out the layout, zoom and scroll, and rebuilds
 * the bitmap through drawProfile, drawDistanceLabel and drawGrid only when size, palette,
 * orientation or the visible window changed. The static paints are shared by every instance and
 * set by applyPalette, whose styleVersion counter tells instances to rebuild; the state that
 * changes draws is guarded by the TrackChart.class monitor.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reached through getInstance as one shared chart, though the public constructor can make more,
 * all drawing with the same static paints.
 */
public final class TrackChart {

    // ===== 静的フィールド =====
    public static int styleVersion = 0;
    /**
     * Opaque fill of each rebuilt chart bitmap, set by applyPalette to the frame color.
     */
    public static int bgColor;
    /**
     * True only for palette 4; drawProfile then fills each gap between points in a speed color
     * instead of one area path, except for a highlighted chart.
     */
    public static boolean fillMode;

    public static final Paint axisPaint = new Paint();
    public static final Paint bgPaint = new Paint();
    public static final Paint gridPaint = new Paint();
    /**
     * Index 0 draws segment 0; index 1 draws every later segment (dataSetIndex > 0).
     */
    public static final Paint[] lineBodyPaints = new Paint[2];
    public static final Paint[] areaPaints = new Paint[2];
    public static final Paint cursorPaint = new Paint();
    public static final Paint labelPaint = new Paint();
    public static final Paint rightLabelPaint = new Paint();
    public static final Paint centerLabelPaint = new Paint();
    public static final Paint greenLinePaint = new Paint();
    public static final Paint greenAreaPaint = new Paint();

    public static final Paint bitmapPaint = new Paint();

    public static final int[] gfButtonIds = {R.id.trackdisp_gf1, R.id.trackdisp_gf2, R.id.trackdisp_gf3};
    /** The chart mode (altMode) when TCHARTPROP is not set: altitude and distance. */
    public static final int defaultMode = 2;

    public static final int[] offsets = {0, 15, -15};

    static {
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);

        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(false);

        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(false);

        lineBodyPaints[0] = new Paint();
        lineBodyPaints[0].setAntiAlias(true);
        lineBodyPaints[0].setStyle(Paint.Style.STROKE);

        lineBodyPaints[1] = new Paint();
        lineBodyPaints[1].setAntiAlias(true);
        lineBodyPaints[1].setStyle(Paint.Style.STROKE);

        areaPaints[0] = new Paint();
        areaPaints[0].setAntiAlias(true);
        areaPaints[0].setStrokeWidth(1);

        areaPaints[1] = new Paint();
        areaPaints[1].setAntiAlias(true);
        areaPaints[1].setStrokeWidth(1);

        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setAntiAlias(true);

        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setAntiAlias(true);

        rightLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rightLabelPaint.setAntiAlias(true);

        centerLabelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);
        centerLabelPaint.setAntiAlias(true);

        greenLinePaint.setAntiAlias(true);
        greenLinePaint.setStyle(Paint.Style.STROKE);
        greenLinePaint.setColor(Color.parseColor("#32cd32"));

        greenAreaPaint.setAntiAlias(true);
        greenAreaPaint.setStrokeWidth(1);
        greenAreaPaint.setColor(Color.parseColor("#00ff7f"));

        // 200 of 255 leaves the blitted chart partly see-through over the map.
        bitmapPaint.setAlpha(200);
    }

    // ===== インスタンスフィールド =====
    public boolean enabled;
    public TrackData data;
    public int selectedIndex;
    public int dataSetIndex;
    /** GeoUtil.selectTrackCandidate: keep to the base track, and the margin level a switch needs. */
    public boolean followBaseTrack;
    /** Point times show relative to elapseBase, the elapsed seconds of the point picked as base. */
    public boolean relativeTime;
    public int elapseBase;
    public int switchLevel;
    /**
     * Read by getBias, at index switchLevel or at index 2 for the base track's last point, so
     * switchLevel must stay within 0..2.
     */
    public static final int[] switchMargins = new int[3];
    /**
     * Horizontal magnification; stays 1 unless totalKm narrows the window in onDraw.
     */
    public float zoomFactor = 1.0f;
    /**
     * Metres of cumulative distance cut from the left edge of the chart.
     */
    public int scrollOffset = 0;
    /**
     * When positive, the altitude window is this many metres above and below the selected point's
     * altitude; read from DisplayPrefs by loadSettings.
     */
    public int zoomRange;
    /**
     * When positive, the chart shows a window 2 * totalKm km wide centred on the selected point;
     * otherwise the whole track.
     */
    public int totalKm;

    public int chartWidth;
    public int chartHeight;
    public float density;
    public boolean landscape;

    // TCHARTPROPから読み込み
    public boolean showSpeed;
    public int altMode;
    public boolean showAltitude;       // altMode == 1 || 2
    public boolean showDistance;       // altMode == 0 || 2
    public boolean showAltLabel;
    /**
     * Overwritten by loadSettings from field 5 of TCHARTPROP.
     */
    public int altLimit = 200;
    public boolean showTimeLine;
    public boolean showSpeedLine;
    public boolean showSlope;
    public boolean showCourse;
    public boolean distanceAxis;

    public int startIndex;
    public int gridStep;
    public boolean showLabels;

    /**
     * Cached chart image, recycled before each rebuild and nulled by setSegment so the next draw
     * makes a new one.
     */
    public Bitmap bitmap;
    public int bitmapWidth;
    public int bitmapHeight;
    /**
     * Canvas size of the last layout; invalidate sets it to -1, which no canvas width matches, to
     * force a relayout.
     */
    public int parentWidth = 0;
    public int parentHeight = 0;

    /**
     * Top-left corner on the target canvas where the bitmap and cursor are drawn.
     */
    public int originX;
    public int originY;

    /**
     * Selection the bitmap was built for; the reset value -2 differs even from a selectedIndex of
     * -1, so the first draw after a reset always rebuilds.
     */
    public int cacheIndex;
    /**
     * zoomFactor and scrollOffset of the last rebuild; the reset values 0 and -1 never match real
     * ones.
     */
    public float cacheScale;
    public int cacheOffset;

    /**
     * Distance label text, built once by drawDistanceLabel and kept until a cache reset nulls it.
     */
    public String label;
    public boolean highlighted;
    /**
     * Pixel row of the profile's baseline; setChartSize makes it equal to chartHeight.
     */
    public int baseY;

    public float textScale = 1.0f;
    /**
     * Pixels across the full horizontal range; set to chartWidth.
     */
    public int pixelsPerSpan;
    /**
     * styleVersion the bitmap was drawn with; a larger styleVersion means the palette changed
     * since.
     */
    public int cacheSize;

    public int spareValue;

    /**
     * Paired per-index bounds read by isInRange, sized like segments.
     */
    public final int[] rangeStarts = new int[30];
    public final int[] rangeEnds = new int[30];
    /**
     * Per-track data sets; the constructor fills each slot so none is null, and data points at the
     * slot chosen by setSegment.
     */
    public final TrackData[] segments = new TrackData[30];

    /**
     * lma of the previous onDraw; null before the first draw, which onDraw then treats as an
     * orientation change.
     */
    public Boolean lastFlag;

    public Context context;

    // ===== シングルトン =====
    public static TrackChart instance = null;

    /**
     * Arguments are used only on first creation; later calls return the existing chart unchanged.
     * Being static synchronized, this locks the same TrackChart.class monitor as the instance
     * methods' blocks.
     */
    public static synchronized TrackChart getInstance(float dn, boolean lma, Context ctx) {
        if (instance != null) {
            return instance;
        }
        instance = new TrackChart();
        instance.setup(dn, lma, ctx);
        return instance;
    }

    // ===== コンストラクタ =====
    public TrackChart() {
        // Fills every slot first so setSegment(0) can point data at a real TrackData.
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new TrackData();
        }
        setSegment(0);
    }

    // ===== インスタンス用ヘルパ =====
    public void setChartSize(int w, int h) {
        // Called by onDraw on each relayout. The grid step in data.width comes from the zoom
        // window when zoomRange > 0, e.g. zoomRange 200 gives niceStep(400) = 100. Otherwise it
        // comes from the span computeRanges set: altitudes 120..830 give minX 0 and count 1000, so
        // niceStep(1000) = 200.
        chartWidth = w;
        chartHeight = h;
        pixelsPerSpan = chartWidth;
        baseY = chartHeight - (int) (0.0f * density);

        if (zoomRange > 0) {
            data.width = niceStep(zoomRange * 2);
        } else {
            data.width = niceStep(data.count - data.minX);
        }

        // Total track distance in metres, the horizontal range getXForIndex divides by; needs a
        // non-empty pxs, which onDraw checks before calling.
        data.height = data.pxs[data.pxs.length - 1];
        log("distRangeByMeter=" + data.height);
        int stepMeel = data.height;
    }

    /**
     * Draws the profile with _xs as cumulative metres (pxs) and range as the total distance. A
     * point maps to x = pixelsPerSpan * (distance - scrollOffset) / range * zoomFactor, with the
     * first part in integer arithmetic. Example: width 300, point at 5000 m, range 20000, zoom 1
     * gives x 75. Altitudes map through getYForAlt between gridTop and gridBottom.
     */
    public void drawProfile(Canvas c, Context context, int[] _xs, int[] _ys, int range, int gridTop, int gridBottom, int[] speeds, int maxSpeed) {

        // data.visible stays true only while every altitude read so far was zero, so a notice
        // replaces the profile.
        if (data.visible) {
            c.drawText(context.getString(R.string.tu_no_altdata),
                    chartWidth / 2 - 40, chartHeight / 2, labelPaint);
            return;
        }

        Paint areaPaint, linePaint;
        boolean isfill;
        final boolean isSelected = highlighted;
        // A highlighted chart is always drawn in green, as a line with an area path and never with
        // per-gap speed fill.
        if (isSelected) {
            linePaint = greenLinePaint;
            areaPaint = greenAreaPaint;
            isfill = false;
        } else {
            linePaint = lineBodyPaints[dataSetIndex > 0 ? 1 : 0];
            areaPaint = areaPaints[dataSetIndex > 0 ? 1 : 0];
            isfill = fillMode;
        }

        int rowPos = baseY;

        // 直前の点の距離
        int firstIdx = 0;
        Path areaPath = null;
        Paint paint2 = null;
        // Fill mode paints one colored quad per gap between points; otherwise a single area path
        // starting at the left baseline is built and filled after the loop.
        if (isfill) {
            paint2 = new Paint();
            paint2.setStyle(Paint.Style.FILL);
        } else {
            areaPath = new Path();
            areaPath.moveTo(0, rowPos);
        }

        int x, lastX = 0, _y = 0;
        boolean isStarted = false;

        // Points left of the window are skipped. At the first visible point the loop steps back
        // one index, so the segment entering from the left edge is drawn too.
        for (int i = 0; i < _ys.length; i++) {
            x = range == 0 ? 0 : (int) (pixelsPerSpan * (_xs[i] - scrollOffset) / range * zoomFactor);
            if (x < 0) {
                continue;
            }
            if (!isStarted) {
                if (i > 0) {
                    // 表示範囲の直前の点から描き始める
                    i--;
                    x = range == 0 ? 0 : (int) (pixelsPerSpan * (_xs[i] - scrollOffset) / range * zoomFactor);
                }
                isStarted = true;
            }

            final int rawX = _xs[i];
            final int _ys_i = _ys[i];
            int y = getYForAlt(_ys_i, gridTop, gridBottom);

            if (areaPath != null) {
                areaPath.lineTo(x, y);
                lastX = x;
            }

            // firstIdx and _y hold the previous point's distance and altitude, so each point after
            // the first draws the segment from its predecessor.
            if (i != 0) {
                int _x = range == 0 ? 0 : (int) (pixelsPerSpan * (firstIdx - scrollOffset) / range * zoomFactor);

                int prevY = getYForAlt(_y, gridTop, gridBottom);

                if (paint2 != null) {
                    if (x != _x) {
                        // The quad's color is this point's smoothed speed as a fraction of the
                        // track maximum, through speedColor with alpha 180.
                        paint2.setColor(speedColor(180, (float) speeds[i] / maxSpeed));
                        Path path = new Path();
                        path.moveTo(_x, rowPos);
                        path.lineTo(_x, prevY);
                        path.lineTo(x, y);
                        path.lineTo(x, rowPos);
                        path.lineTo(_x, rowPos);
                        c.drawPath(path, paint2);
                    }
                }

                c.drawLine(_x, prevY, x, y, linePaint);
            }
            // Stops after the first point past the right edge, once the segment reaching the edge
            // has been drawn.
            if (x > chartWidth) {
                break;
            }
            _y = _ys_i;
            firstIdx = rawX;
        }

        // Closes the area down to the baseline at the last x and back to x 0 before filling it.
        if (areaPath != null) {
            areaPath.lineTo(lastX, rowPos);
            areaPath.lineTo(0, rowPos);
            c.drawPath(areaPath, areaPaint);
        }
    }

    /**
     * Right-aligns the label at the chart's right edge, one text height down. With a km window it
     * reads "←|→5km" for totalKm 5. Otherwise it is the whole distance rounded to km, e.g. 12600 m
     * gives 12.6 + 0.5, truncated to "→13km".
     */
    public void drawDistanceLabel(Canvas c, int distInMeter) {
        final int xmax = chartWidth;
        final int _ty = 0;
        if (label == null) {
            if (totalKm > 0) {
                label = new StringBuilder("←|→").append(totalKm).append("km").toString();
            } else {
                int dist = (int) (distInMeter / 1000f + 0.5f);
                label = "→" + String.valueOf(dist) + "km";
            }
        }
        c.drawText(label, xmax, rightLabelPaint.getTextSize() + _ty, rightLabelPaint);
    }

    /**
     * Draws horizontal grid lines and their altitude labels at multiples of the step. It starts
     * from gridTop rounded down, e.g. gridTop 120 with step 200 starts at 0, and climbs until the
     * line would fall above the bitmap. niceStep returns at least 1, so the divisor is nonzero
     * once setChartSize has run.
     */
    public void drawGrid(Canvas c, int distanceRangeByMeter, int gridTop, int gridBottom) {
        final int xmin = 0;
        final int xmax = chartWidth;

        c.drawLine(0, 0, xmin, baseY, axisPaint);
        c.drawRect(0, 0, -1, baseY + 1, bgPaint);

        int vBound = (gridTop / distanceRangeByMeter) * distanceRangeByMeter;
        for (int i = 0; ; i++) {
            // Caps the loop at 501 lines in case the mapping never leaves the bitmap.
            if (i > 500) {
                log("### INF");
                return;
            }
            int gridPos = getYForAlt(vBound, gridTop, gridBottom);
            if (gridPos < 0) {
                return;
            }
            c.drawLine(xmin, (float) gridPos, xmax, (float) gridPos, gridPaint);
            c.drawText(String.valueOf(vBound), 2, gridPos - 1, labelPaint);
            vBound += distanceRangeByMeter;
        }
    }

    /**
     * Screen x of point idx over the blitted bitmap: originX + (distance - scrollOffset) * bitmap
     * width / total distance * zoomFactor. Example: originX 500, width 300, point at 5000 m of
     * 20000 gives 575. A zero total distance puts the cursor at the right edge; bitmap must not be
     * null.
     */
    public int getXForIndex(int idx) {
        int vx;
        if (data.height == 0) {
            vx = originX + bitmap.getWidth();
        } else {
            vx = originX + (int) ((data.pxs[idx] - scrollOffset) * bitmap.getWidth() / data.height * zoomFactor);
        }
        return vx;
    }

    /**
     * Linear map with yrangeStart on the baseline and yrangeEnd at row 0, in integer arithmetic.
     * Example: baseY 100, range 0..1000, altitude 830 gives 100 - 83 = 17. Needs yrangeEnd !=
     * yrangeStart; values outside the range fall below the baseline or above the top.
     */
    public int getYForAlt(int _y, int yrangeStart, int yrangeEnd) {
        return baseY - (_y - yrangeStart) * baseY / (yrangeEnd - yrangeStart);
    }

    /**
     * Text sizes scale with density (13 units for labels, 30 for the centred altitude), and the
     * palette comes from display setting 34 with default 4.
     */
    public void setup(float density, boolean landscape, Context context) {
        this.density = density;
        this.landscape = landscape;
        this.context = context;
        labelPaint.setTextSize((int) (13 * density));
        rightLabelPaint.setTextSize(labelPaint.getTextSize());
        centerLabelPaint.setTextSize((int) (30 * density));
        applyPalette(DispSettingAct.getIntSetting(context, 34, 4));
    }

    /**
     * Parses TCHARTPROP, a comma list. With fewer than 4 fields the default list is used; fields 4
     * to 12 fall back one by one when absent. A non-numeric value in an integer or float field
     * throws NumberFormatException.
     */
    public void loadSettings(Context context) {
        String[] sa = PreferenceManager.getDefaultSharedPreferences(context).getString("TCHARTPROP", "1,1,0,2").split(",");
        if (sa.length < 4) sa = "1,1,0,2".split(",");
        String s_show_spline = sa[0];
        String s_show_distline = sa[1];
        String s_show_speed = sa[2];
        String s_axes = sa[3];
        String s_showalt;
        String s_gridslope1;
        if (sa.length >= 6) {
            s_showalt = sa[4];
            s_gridslope1 = sa[5];
        } else {
            s_gridslope1 = "200";
            s_showalt = "0";
        }
        String s_timeline = sa.length >= 7 ? sa[6] : "1";
        String s_gridslope2 = sa.length >= 8 ? sa[7] : "1";
        String s_speedline = sa.length >= 9 ? sa[8] : "0";
        String s_slopeline = sa.length >= 10 ? sa[9] : "0";
        String s_slopelabel = sa.length >= 11 ? sa[10] : "0";
        String s_textsize = sa.length > 11 ? sa[11] : "1";
        String s_course = sa.length > 12 ? sa[12] : "0";

        Object[] oa = {
                "1".equals(s_show_spline),
                "1".equals(s_show_distline),
                "1".equals(s_show_speed),
                Integer.parseInt(s_axes),
                "1".equals(s_showalt),
                Integer.parseInt(s_gridslope1),
                "1".equals(s_timeline),
                Integer.parseInt(s_gridslope2),
                "1".equals(s_speedline),
                "1".equals(s_slopeline),
                "1".equals(s_slopelabel),
                Float.parseFloat(s_textsize),
                "1".equals(s_course),
        };

        showSpeed = (Boolean) oa[2];
        int tmpi = (Integer) oa[3];
        // altMode 0 shows distance only, 1 altitude only, 2 both; these flags also back
        // isLineVisible and isPointsVisible.
        altMode = tmpi;
        showAltitude = (tmpi == 1 || tmpi == 2);
        showDistance = (tmpi == 0 || tmpi == 2);

        startIndex = 0;
        textScale = 1.0f;
        showAltLabel = (Boolean) oa[4];
        altLimit = (Integer) oa[5];
        showTimeLine = (Boolean) oa[6];
        gridStep = (Integer) oa[7];
        showSpeedLine = (Boolean) oa[8];
        showSlope = (Boolean) oa[9];
        showLabels = (Boolean) oa[10];

        boolean axisFlag;
        // Setting 3 set to "1" gives true directly; any other value gives true only for "2".
        if (!"1".equals(DispSettingAct.getStringSetting(3, context, "1"))) {
            String axisSetting = DispSettingAct.getStringSetting(3, context, "1");
            axisFlag = "1".equals(axisSetting) || "2".equals(axisSetting);
        } else {
            axisFlag = true;
        }
        distanceAxis = axisFlag;

        textScale = ((Float) oa[11]).floatValue();
        showCourse = (Boolean) oa[12];

        // The zoom windows come from DisplayPrefs, not from TCHARTPROP.
        zoomRange = DisplayPrefs.chartAltRange;
        totalKm = DisplayPrefs.chartKmRange;
    }

    /**
     * Chart bitmap size for a canvas. In portrait it is half the width by a fifth of the height;
     * otherwise width / 3.5 by a quarter of the height. Both are capped at 240 x 120 density
     * units. Example: 1080x1920 at density 3 gives 540 x 384, with the height capped to 360.
     */
    public static Pair computeSize(float density, int w, int h) {
        int altW, altH;
        if (w < h) {
            altW = w / 2;
            altH = h / 5;
        } else {
            altW = (int) (w / 3.5f);
            altH = h / 4;
        }
        final int H2 = (int) (120 * density);
        final int W2 = (int) (240 * density);
        if (altH > H2) altH = H2;
        if (altW > W2) altW = W2;
        return new Pair(altW, altH);
    }

    /**
     * Maps ratio 0..1 through four linear bands. Blue at 0 goes to (130,255,80) at 0.3, then
     * yellow at 0.5, (255,165,0) at 0.7 and red at 1. Ratios outside 0..1 push components out of
     * 0..255.
     */
    public static int heatColor(int alpha, float ratio) {
        int r, g, b;
        if (ratio < 0.3f) {
            float t = ratio * 3.3333333f;
            r = (int) (130.0f * t);
            g = (int) (255.0f * t);
            b = (int) (255.0f + (-175.0f * t));
        } else if (ratio < 0.5f) {
            float t = (ratio - 0.3f) * 5.0f;
            r = (int) (130.0f + 125.0f * t);
            g = 255;
            b = (int) (80.0f + (-80.0f * t));
        } else if (ratio < 0.7f) {
            float t = (ratio - 0.5f) * 5.0f;
            r = 255;
            g = (int) (255.0f + (-90.0f * t));
            b = 0;
        } else {
            float t = (ratio - 0.7f) * 3.3333333f;
            r = 255;
            g = (int) (165.0f + (-165.0f * t));
            b = 0;
        }
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Maps ratio 0..1 through three linear bands: blue at 0, green at 0.3, (255,165,0) at 0.6, red
     * at 1. Example: ratio 0.45 gives t 0.5 and color (127,210,0).
     */
    public static int speedColor(int alpha, float ratio) {
        int r, g, b;
        if (ratio < 0.3f) {
            float t = ratio * 3.3333333f;
            r = 0;
            g = (int) (255.0f * t);
            b = (int) (255.0f - (255.0f * t));
        } else if (ratio < 0.6f) {
            float t = (ratio - 0.3f) * 3.3333333f;
            r = (int) (255.0f * t);
            g = (int) (255.0f - (90.0f * t));
            b = 0;
        } else {
            float t = (ratio - 0.6f) * 2.5f;
            r = 255;
            g = (int) (165.0f - (165.0f * t));
            b = 0;
        }
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Picks a round grid step for a span in metres, e.g. 710 gives 200 and 40 gives 10; spans of
     * 15 or less, zero and negatives give 1.
     */
    public static int niceStep(int vRange) {
        if (vRange > 6000) return 2000;
        else if (vRange > 3000) return 1000;
        else if (vRange > 1500) return 500;
        else if (vRange > 600) return 200;
        else if (vRange > 300) return 100;
        else if (vRange > 150) return 50;
        else if (vRange > 60) return 20;
        else if (vRange > 30) return 10;
        else if (vRange > 15) return 5;
        else return 1;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && (!s.equals(""));
    }

    /**
     * Writes to logcat only while either debug flag is on.
     */
    public static void log(String s) {
        if (!MainAct.debugMode && !GpxManageAct.debugEnabled) {
            return;
        }
        Log.d("**chiz TrackChart",s);
    }

    /**
     * True when ply lies between the two bounds of entry idx in either order, excluding the lower
     * bound and including the upper. Example: bounds 10 and 4 accept 5..10 but not 4.
     */
    public boolean isInRange(int idx, int ply) {
        return (ply > rangeStarts[idx] && ply <= rangeEnds[idx]) ||
               (ply > rangeEnds[idx] && ply <= rangeStarts[idx]);
    }

    /**
     * Appends the waypoints to segment 0 after its existing points; an empty list leaves
     * everything unchanged.
     */
    public void prepareAll(ArrayList waypoints) {
        if (waypoints.isEmpty()) return;
        synchronized (TrackChart.class) {
            prepareData(waypoints, segments[0].xs.length, 0);
        }
    }

    /**
     * Discards the segment's old data and rebuilds it from the waypoints alone. The chart shows
     * segment 0 and stays disabled unless at least two points result.
     */
    public void resetSegment(int segno, ArrayList waypoints) {
        synchronized (TrackChart.class) {
            enabled = false;
            segments[segno] = new TrackData();
            setSegment(0);
            prepareData(waypoints, 0, segno);
        }
    }

    /**
     * Builds new arrays of old plus new length, copying old points when appending, then converts
     * each new waypoint. Time is elapsed seconds, distance is the sum of great-circle steps, and
     * speed is the average of the last two accepted metres-per-hour values. Maximum speed,
     * altitude extremes, the last position and the last time carry over in the TrackData fields,
     * so an appended batch continues the previous one.
     */
    public void prepareData(ArrayList waypoints, int baseOffset, int segno) {
        TrackData data = segments[segno];
        final int waySize = waypoints.size() + baseOffset;
        final int[] oldXs = data.xs;
        final int waySize0 = oldXs == null ? 0 : oldXs.length;
        final int[] xs = new int[waySize];
        final int[] pxs = new int[waySize];
        final int[] ys = new int[waySize];
        final int[] sys = new int[waySize];
        final byte[] bytes = new byte[waySize];
        final boolean[] selecteds = new boolean[waySize];

        // No points: installs empty arrays and disables drawing; onDraw returns early on them.
        if (waySize == 0) {
            data.xs = xs;
            data.pxs = pxs;
            data.ys = ys;
            data.sys = sys;
            data.bytes = bytes;
            data.selected = selecteds;
            enabled = false;
            log("prep EMPTY");
            return;
        }
        if ((baseOffset != 0) && (waySize0 != 0)) {
            System.arraycopy(oldXs, 0, xs, 0, waySize0);
            System.arraycopy(data.pxs, 0, pxs, 0, waySize0);
            System.arraycopy(data.ys, 0, ys, 0, waySize0);
            System.arraycopy(data.sys, 0, sys, 0, waySize0);
            System.arraycopy(data.bytes, 0, bytes, 0, waySize0);
            System.arraycopy(data.selected, 0, selecteds, 0, waySize0);
        }
        // Reset to mean "no altitude yet"; the first nonzero altitude clears it.
        data.visible = true;

        final int[] warray = new int[2];

        int maxSpeed = data.kind;
        int maxy = data.index;
        int miny = data.minY;

        long firstTime = ((Waypoint) waypoints.get(0)).time.getTime();
        // A first time of zero, or equal to the last time, marks the track as having no usable
        // times; once locked it is not logged again.
        if ((firstTime == 0L || firstTime == ((Waypoint) waypoints.get(waypoints.size() - 1)).time.getTime()) && !data.locked) {
            data.locked = true;
            log("No timedata");
        }

        double clat = data.scale;
        double clon = data.offset;
        // 追加分の時刻は既存データ末尾の経過秒に続ける
        int lasts = waySize0 != 0 ? xs[waySize0 - 1] : 0;
        long curTime = 0L;
        boolean arrayfull = false;
        int spead0 = 0;
        int wi = 0;
        for (int i = waySize0; i < waySize; i++) {
            final Waypoint cwp = (Waypoint) waypoints.get(i - waySize0);
            curTime = cwp.time.getTime();

            int span = (int) ((curTime - data.timestamp) / 1000L);
            xs[i] = span;
            xs[i] = span + lasts;
            int iy = cwp.rank;
            ys[i] = iy;

            if (iy > maxy) {
                maxy = iy;
            }
            if (iy < miny) {
                miny = iy;
            }
            if (data.visible && iy != 0) {
                data.visible = false;
                log("Alt data found");
            }
            selecteds[i] = cwp.hidden;

            // The very first point of a segment starts distance and speed at zero.
            if (i == 0) {
                pxs[i] = 0;
                sys[i] = 0;
            } else {
                // Rounded metres from the previous point; for the first point of an appended batch
                // that is the previous batch's last point, from data.scale and data.offset.
                int nextSys = (int) (GpxUtil.distanceMeters(clat, clon, cwp.lat, cwp.lon) + 0.5);
                pxs[i] = pxs[i - 1] + nextSys;

                int timeSpan = xs[i] - xs[i - 1];
                if (landscape) {
                    log(new StringBuilder().append("i=").append(i).append(",dist=").append(nextSys).append(",latestTimeSpan=").append(timeSpan).toString());
                }

                // Speed updates only for gaps over one second; other points reuse the current
                // average. Speed is metres * 3600 / seconds, e.g. 50 m in 10 s gives 18000 m/h.
                if (timeSpan > 1) {
                    final float ratio = 3600.0f;
                    int spead1 = (int) ((nextSys * ratio) / timeSpan);
                    float a = Math.abs(spead0 - spead1) / timeSpan;
                    final float A_LIMIT = 70560.0f;

                    if (landscape) {
                        log(new StringBuilder().append("i=").append(i).append(",speed=").append(spead1).append(",accel=").append(a).toString());
                    }

                    // 加速度が大きすぎる点は速度の平滑化から除外
                    if (i <= 1 || spead0 == 0 || !(a > A_LIMIT)) {
                        // warray is a two-slot ring buffer of accepted speeds; once both slots are
                        // filled the average always covers the last two, e.g. 18000 and 21600 give
                        // 19800.
                        if (wi == 2) {
                            wi = 0;
                        }
                        warray[wi] = spead1;
                        wi++;
                        if (wi == 2) {
                            arrayfull = true;
                        }
                        spead0 = spead1;
                    }
                }
                // Before two values are accepted the average covers only those present; with none
                // the speed is 0.
                final int size2 = arrayfull ? 2 : wi;
                int smoothy = 0;
                if (size2 != 0) {
                    double dsum = 0;
                    for (int k = 0; k < size2; k++) {
                        dsum += warray[k];
                    }
                    smoothy = (int) (dsum / size2);
                }
                sys[i] = smoothy;
                if (smoothy > maxSpeed) {
                    maxSpeed = smoothy;
                }
            }
            bytes[i] = cwp.colorIndex;
            clat = cwp.lat;
            clon = cwp.lon;
        }

        // With PK_ALTCH_MALT on (the default) the grid starts at the lowest altitude; otherwise it
        // starts at 0.
        final boolean TCHART_MALT = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_ALTCH_MALT", true);
        final int rangeA = TCHART_MALT ? miny : 0;
        // data.kind holds the track's maximum smoothed speed, the divisor drawProfile uses for
        // speed colors.
        data.kind = maxSpeed;
        computeRanges(data, rangeA, maxy);

        data.xs = xs;
        data.pxs = pxs;
        data.ys = ys;
        data.pys = ys; // the altitudes, as the logger link fills them and the track player reads them
        data.sys = sys;
        data.bytes = bytes;
        data.selected = selecteds;
        // Last position and time are kept so the next appended batch continues from them.
        data.scale = clat;
        data.offset = clon;
        data.timestamp = curTime;
        if (data.visible) {
            log("Alt data not found");
        }
        // A single point cannot form a segment, so the chart stays disabled.
        if (waySize == 1) {
            enabled = false;
            log("prep 1");
            return;
        }
        enabled = true;
        log("prepareFinished");
    }

    /**
     * Rounds the altitude span to the grid step: minX is minAlt rounded down, count the next step
     * above maxAlt. Example: 120..830 gives step niceStep(710) = 200, minX 0, count 1000. index
     * and minY keep the raw extremes for the next append.
     */
    public void computeRanges(TrackData data, int minAlt, int maxAlt) {
        final int distRangeByMeter = zoomRange > 0 ? niceStep(zoomRange * 2) : niceStep(maxAlt - minAlt);
        log("maxa=" + maxAlt + ",mina=" + minAlt + ",st=" + distRangeByMeter);
        data.count = (maxAlt / distRangeByMeter + 1) * distRangeByMeter;
        data.index = maxAlt;
        data.minX = (minAlt / distRangeByMeter) * distRangeByMeter;
        data.minY = minAlt;
    }

    /**
     * The next onDraw sees a size mismatch, relays out and rebuilds the bitmap.
     */
    public void invalidate() {
        synchronized (TrackChart.class) {
            parentWidth = -1;
        }
    }

    /**
     * Negative numbers are ignored; numbers of 30 or more throw. Clearing the caches makes the
     * next draw rebuild the bitmap for the new segment.
     */
    public void setSegment(int segno) {
        if (segno < 0) return;
        synchronized (TrackChart.class) {
            bitmap = null;
            label = null;
            cacheIndex = -2;
            cacheScale = 0;
            cacheOffset = -1;
            dataSetIndex = segno;
            data = segments[segno];
        }
    }

    /**
     * Written under the class lock so it does not change in the middle of an onDraw.
     */
    public void setSelectedIndex(int newIdx) {
        synchronized (TrackChart.class) {
            selectedIndex = newIdx;
        }
    }

    /**
     * Skips drawing when disabled, the canvas is empty or the data has no points. A palette change
     * clears the caches, and a new selection recomputes the km window. The bitmap is rebuilt only
     * on a relayout or a changed window, then blitted with the cursor at the selected point.
     */
    public void onDraw(Canvas c, boolean lma) {
        if (!enabled || c.getWidth() <= 0 || c.getHeight() <= 0) return;
        if (data.xs.length == 0 || data.pxs.length == 0) return;
        synchronized (TrackChart.class) {
            Boolean lastFlag2 = this.lastFlag;
            boolean orientationChanged;
            if (lastFlag2 == null) {
                lastFlag = lma;
                orientationChanged = true;
            } else {
                orientationChanged = lastFlag2 != lma;
                lastFlag = lma;
            }
            // applyPalette bumped styleVersion since the last rebuild, so the cached bitmap and
            // label are stale.
            if (styleVersion > cacheSize) {
                label = null;
                cacheIndex = -2;
                cacheScale = 0;
                cacheOffset = -1;
            }
            boolean forceRedraw = false;
            boolean subBitmapNeeded = false;
            final int idx = selectedIndex;
            if (idx != cacheIndex) {
                cacheIndex = idx;
                subBitmapNeeded = true;
            }
            if (totalKm > 0) {
                if (subBitmapNeeded) {
                    final int maxX = data.pxs[data.pxs.length - 1];
                    // Zoom makes the visible span 2 * totalKm km, and scroll centres the
                    // selection, clamped at both ends. Example: 30000 m at totalKm 5 gives zoom 3.
                    // Selections at 3000, 12000 and 27000 m give scroll 0, 7000 and 20000.
                    zoomFactor = (float) maxX / totalKm / 2000.0f;
                    if (zoomFactor < 1) zoomFactor = 1;
                    int vx = data.pxs[Math.min(data.pxs.length - 1, Math.max(0, idx))];
                    if (vx < totalKm * 1000) {
                        scrollOffset = 0;
                    } else if (vx > maxX - totalKm * 1000) {
                        scrollOffset = Math.max(0, maxX - totalKm * 2000);
                    } else {
                        scrollOffset = vx - totalKm * 1000;
                    }
                    if (zoomFactor != cacheScale || scrollOffset != cacheOffset) {
                        cacheScale = zoomFactor;
                        cacheOffset = scrollOffset;
                        forceRedraw = true;
                    }
                }
            } else {
                zoomFactor = 1;
                scrollOffset = 0;
            }
            // The altitude window follows the selected point, so any new selection needs a
            // rebuild.
            if (!forceRedraw && subBitmapNeeded && zoomRange > 0) forceRedraw = true;

            // A relayout is needed on a new canvas size, a missing bitmap, an orientation change
            // or a newer palette.
            final boolean sizeUnchanged = parentWidth == c.getWidth() && parentHeight == c.getHeight() && bitmap != null && !orientationChanged && styleVersion <= cacheSize;
            if (!sizeUnchanged) {
                log("callOnDraw: resize process start");
                cacheSize = styleVersion;
                parentWidth = c.getWidth();
                parentHeight = c.getHeight();
                log("parentW=" + parentWidth + ",parentH=" + parentHeight);
                Pair aDim = computeSize(density, parentWidth, parentHeight);
                bitmapWidth = (Integer) aDim.first;
                bitmapHeight = (Integer) aDim.second;
                log("awidth=" + bitmapWidth + ",aheight=" + bitmapHeight);

                setChartSize(bitmapWidth, bitmapHeight);

                final Rect rect = DisplayPrefs.tmpRect;
                // The chart sits 5 density units from the right and 40 from the bottom, inside
                // DisplayPrefs.tmpRect's right and bottom insets; lma moves it 37 units down.
                int vx = (int) (parentWidth - 5.0f * density - bitmapWidth);
                vx -= rect.right;
                originX = vx;

                int vy = (int) (parentHeight - 40 * density) - rect.bottom - bitmapHeight;
                originY = vy;
                if (lma) {
                    originY += (int) (37 * density);
                }
                log("ax=" + originX + ",ay=" + originY);

                log("resize process finish");
            }
            // RGB_565 has no alpha, so the background is opaque and the see-through look comes
            // from bitmapPaint. The grid is drawn after the profile and label, so it lies on top
            // of them.
            if ((!sizeUnchanged || forceRedraw) && bitmapWidth > 0 && bitmapHeight > 0) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
                Canvas canvas2 = new Canvas();
                canvas2.setBitmap(bitmap);
                canvas2.drawColor(bgColor);

                final int distRangeByMeter = data.width;
                final int[] pxs = data.pxs;
                final int[] ys = data.ys;
                int gridTop = data.minX;
                int gridBottom = data.count;

                final int vidx = selectedIndex;
                // With an altitude window the grid spans the selected altitude plus and minus
                // zoomRange instead of the computed track range.
                if (vidx >= 0 && vidx < ys.length && zoomRange > 0) {
                    gridTop = ys[vidx] - zoomRange;
                    gridBottom = gridTop + zoomRange * 2;
                }
                final int distanceRangeByMeter = pxs[pxs.length - 1];
                drawProfile(canvas2, context, pxs, ys, distanceRangeByMeter, gridTop, gridBottom, data.sys, data.kind);
                drawDistanceLabel(canvas2, distanceRangeByMeter);
                drawGrid(canvas2, distRangeByMeter, gridTop, gridBottom);
            }
            // The chart and cursor appear only while DisplayPrefs.showGridLines is set and the
            // selection is a valid index. The altitude text is added when altitude data exists and
            // lma is false.
            if (DisplayPrefs.showGridLines && selectedIndex >= 0 && selectedIndex < data.pxs.length) {
                c.drawBitmap(bitmap, originX, originY, bitmapPaint);
                final int vx = getXForIndex(selectedIndex);
                final int vy = originY;
                c.drawLine(vx, vy, vx, vy + bitmap.getHeight(), cursorPaint);
                if (!data.visible && !lma) {
                    final int vnum = data.ys[selectedIndex];
                    final int vmargin = 5;
                    c.drawText(vnum + "m", originX + (bitmap.getWidth() / 2), originY + bitmap.getHeight() - vmargin, centerLabelPaint);
                }
            }
        }
    }

    // ===== ColorPalette =====
    public static void applyPalette(int dispSetting) {
        // Defaults for palettes other than 2, 3 and 4; negative ints are packed ARGB values. Each
        // case overrides only some of them.
        int frameColor = -1;
        int gridColor = -7829368;
        int speedFillColor1 = Color.parseColor("#ffd6e1");
        int speedFillColor2 = Color.parseColor("#cdf8ff");
        boolean isFill = false;
        Paint.Style fillPaintStyle = Paint.Style.FILL;

        int cursorColor = Color.parseColor("#4b6e03");
        int centerColor = Color.parseColor("#4b6e03");
        int speedLineColor1 = -65536;
        int speedLineColor2 = -16776961;
        int gridFontColor = -16777216;
        int axisColor = -16777216;
        int lineWidth = 2;
        int cursorWidth = 5;

        switch (dispSetting) {
            case 2:
                gridColor = -16777216;
                speedLineColor1 = Color.parseColor("#d2691e");
                speedLineColor2 = Color.parseColor("#d2691e");
                speedFillColor1 = Color.parseColor("#4169e1");
                speedFillColor2 = Color.parseColor("#4169e1");
                fillPaintStyle = Paint.Style.FILL;
                cursorColor = Color.parseColor("#8b0000");
                centerColor = -16777216;
                lineWidth = 3;
                break;
            case 3:
                gridColor = -256;
                gridFontColor = -1;
                frameColor = -16777216;
                speedLineColor1 = Color.parseColor("#ffb6c1");
                speedLineColor2 = -16711681;
                fillPaintStyle = Paint.Style.STROKE;
                cursorColor = -65536;
                centerColor = -1;
                lineWidth = 4;
                cursorWidth = 4;
                break;
            case 4:
                cursorColor = -16777216;
                centerColor = -16777216;
                isFill = true;
                break;
        }
        bgColor = frameColor;
        bgPaint.setColor(frameColor);
        axisPaint.setColor(axisColor);
        gridPaint.setColor(gridColor);
        lineBodyPaints[0].setColor(speedLineColor1);
        lineBodyPaints[1].setColor(speedLineColor2);
        lineBodyPaints[0].setStrokeWidth(lineWidth);
        lineBodyPaints[1].setStrokeWidth(lineWidth);
        areaPaints[0].setColor(speedFillColor1);
        areaPaints[1].setColor(speedFillColor2);
        areaPaints[0].setStyle(fillPaintStyle);
        areaPaints[1].setStyle(fillPaintStyle);
        cursorPaint.setColor(cursorColor);
        cursorPaint.setStrokeWidth(cursorWidth);
        labelPaint.setColor(gridFontColor);
        rightLabelPaint.setColor(gridFontColor);
        centerLabelPaint.setColor(centerColor);
        fillMode = isFill;
        // Every instance's cacheSize now trails styleVersion, so each rebuilds its bitmap on its
        // next draw.
        styleVersion++;
    }

    // ===== Gradient Dialog =====
    public static void showGradientDialog(Activity activity, String title, SettingApplier sa) {
        // Shows a 20 x 120 density-unit legend strip in a dialog. Row i uses ratio i / height and
        // is drawn from the bottom, so low ratios sit at the bottom and high ones at the top. Mode
        // 22 uses speedColor; any other mode uses heatColor.
        final float density = AppUtil.getDisplayMetrics(activity).density;
        final int aw = (int) (20 * density);
        final int ah = (int) (120 * density);

        Bitmap bitmap = Bitmap.createBitmap(aw, ah, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        final boolean isSES = sa.mode == 22;
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        for (int i = 0; i < ah; i++) {
            final float ratio = (float) i / ah;
            int color;
            if (isSES) {
                color = speedColor(255, ratio);
            } else {
                color = heatColor(255, ratio);
            }
            paint.setColor(color);
            canvas.drawLine(0, ah - i, aw, ah - i, paint);
        }

        ImageView iv = new ImageView(activity);
        iv.setImageBitmap(bitmap);

        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(iv)
            .setPositiveButton(R.string.dialog_close, new SettingDialogClickListener(27))
            .show();
    }

    /**
     * Unloads a track. segno >= 0 names segment segno + 1 and clears its cached lists, while a
     * negative segno clears the base track arrays. It stops any playback, drops the track's name
     * from the stored loaded set and clears the selection if it was that track. The map is
     * refreshed at the end.
     */
    public static void removeTrack(MainAct act, int segno) {
        if (act.activeTrackPoint != null) {
            act.activeTrackPoint.stopped = true;
            act.activeTrackPoint = null;
        }
        if (segno >= 0) {
            act.cachedPageLists.set(segno, MainAct.emptyIntArray);
            act.cachedIndexLists.set(segno, MainAct.emptyIntArray);
            act.cachedFlagLists.set(segno, MainAct.emptyTrackPoints);
        } else {
            act.baseLats = null;
            act.baseLons = null;
            act.layerArray = null;
        }
        TrackChart chart = act.layerStack;
        if (segno == chart.dataSetIndex - 1) {
            act.trackPointDesc = null;
        }
        String id = chart.segments[segno + 1].name;
        if (id != null) {
            HashSet ids = SettingsStore.loadLoadedTrackIds(act);
            ids.remove(id);
            SettingsStore.saveLoadedTrackIds(act, ids);
        }
        if (act.selectedIndex == segno + 1) {
            act.selectedIndex = -1;
            act.extraUrl = null;
            SettingsStore.saveAftMd5(act, "");
        }
        // 表示中のトラックが一つも残っていなければチャートを破棄
        boolean fullReset = act.baseLats == null;
        if (fullReset) {
            for (Object tmp : act.cachedPageLists) {
                if (((int[]) tmp).length > 0) {
                    fullReset = false;
                    break;
                }
            }
        }
        if (fullReset) {
            act.layerStack = null;
        }
        com.selrovio.chizroid.CyberJpMapView.refreshMap(act);
    }

    /**
     * Manhattan distance in screen pixels from the map centre to the selected track point, as the
     * map views last drew it; GeoMeasure takes that point only when it is near.
     */
    public int marker = Integer.MAX_VALUE;
    /** How YahooMapView and ExternalMapView draw the tracks: point labels, point marks, and the nearest point's number in its description. */
    public boolean labelsVisible, distanceMarksVisible, timeMarksVisible, showIndex = true;
    /** Track lines, and dots at the points: the display setting's line and pins, as its preview draws them. */
    public boolean isLineVisible() {
        // altMode 1 or 2 turns track lines on.
        return showAltitude;
    }

    public boolean isPointsVisible() {
        // altMode 0 or 2 turns point dots on.
        return showDistance;
    }

    /**
     * The lead in pixels another track needs over the base track's point pointIndex to be taken as
     * the nearest, as GeoUtil.selectTrackCandidate weighs them: none while a track plays, the tail
     * margin at the base track's last point, else the margin of switchLevel.
     */
    public int getBias(MainAct act, int pointIndex) {
        if (act.activeTrackPoint != null) {
            return 0;
        }
        int[] lats = act.baseLats;
        if (MapOverlay.tailMarginEnabled && lats != null && pointIndex == lats.length - 1) {
            return switchMargins[2];
        }
        // switchLevel must stay within 0..2, the length of switchMargins.
        return switchMargins[switchLevel];
    }
}
