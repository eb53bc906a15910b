/*
 * Holds the drawing state shared by the map views: pin tables, label paints sized by displayScale,
 * and a centre cross built on demand. It also serves as an instance wrapper that multiplies
 * overlay coordinates by zoom before drawing on its canvas. After displayScale changes, applyScale
 * must run, because the paints and cached paths keep their old sizes until then. Many instance
 * methods come in pairs where one name forwards to the other, so each view class can call its own
 * name. Pin bitmaps are decoded once per index and then kept in a static cache.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import java.util.HashMap;
import java.util.Locale;

/**
 * A canvas with the overlay's zoom and rotation, whose draw calls take overlay coordinates and
 * scale them by the zoom; and the shared drawing tables: the bookmark pins (drawables, names,
 * colours and anchor points by pin index), the label paints and sizes, and the centre cross.
 */
public class CommonGraphics {

    // ---- pins: one entry per pin index

    public static final int[] pinDrawableIds = {R.drawable.pin_red, R.drawable.pin_blue, R.drawable.pin_green,
            R.drawable.pin_yellow, R.drawable.pin_orange, R.drawable.pin_purple, R.drawable.pin_pink,
            R.drawable.pin_cyan, R.drawable.pin_brown, R.drawable.pin_gray, R.drawable.pin_black, R.drawable.pin_white,
            R.drawable.pin_lime};
    /**
     * pinDrawableNames, pinColors and pinDrawableIds are indexed alike, and pinCount comes from
     * the id table, so all three must keep the same length.
     */
    public static final String[] pinDrawableNames = {"pin_red", "pin_blue", "pin_green", "pin_yellow", "pin_orange",
            "pin_purple", "pin_pink", "pin_cyan", "pin_brown", "pin_gray", "pin_black", "pin_white", "pin_lime"};
    public static final int[] pinColors = {0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffdd835, 0xfffb8c00, 0xff8e24aa,
            0xffec407a, 0xff00acc1, 0xff6d4c41, 0xff9e9e9e, 0xff212121, 0xfffafafa, 0xff7cb342};
    public static final int pinCount = pinDrawableIds.length;
    /** The pixel of each 48x48 pin image (its centre) that sits on the point: x at 2i, y at 2i + 1. */
    public static final byte[] pinAnchorBytes = new byte[pinCount * 2];
    /**
     * pinAnchors is the same array as pinAnchorBytes, so a write through either name shows through
     * the other.
     */
    public static final byte[] pinAnchors = pinAnchorBytes;
    static {
        for (int i = 0; i < pinCount; i++) {
            // drawPoi subtracts these values from the point, so every pin image is centred on its
            // point.
            pinAnchorBytes[i * 2] = 24;
            pinAnchorBytes[i * 2 + 1] = 24;
        }
    }

    public static final int colorPink = 0xffff69b4;
    public static final int colorCyan = Color.CYAN;
    public static final int colorRoyalBlue = 0xff4169e1;

    /** Parses a group's pin index; text that is no number, or an index out of range, gives pin 0. */
    public static short parsePinIndex(String s) {
        // An index out of range falls back to 0: with 13 pins, "5" gives 5, "20" gives 0 and "x"
        // gives 0.
        short i = PathUtil.NumUtil.parseShortDef(s, (short) 0);
        return i >= 0 && i < pinCount ? i : 0;
    }

    /** Parses a pin index where -1 (no pin) is allowed; anything else out of range gives -1. */
    public static short parsePinIndexLenient(String s) {
        // For example, "-1" stays -1, "3" stays 3 and "99" becomes -1.
        return clampPinIndex(PathUtil.NumUtil.parseShortDef(s, (short) -1));
    }

    /** Keeps a pin index inside 0..pinCount-1; any other value becomes -1, no pin. */
    public static short clampPinIndex(short i) {
        return i >= 0 && i < pinCount ? i : -1;
    }

    // ---- labels and marks

    public static float displayScale = 1.0F;
    /**
     * labelTextSize is the label size after displayScale, truncated to whole pixels by
     * setLabelTextSize. scaleBarTextSize stays unscaled, and applyScale multiplies it. Both take
     * effect only through those calls.
     */
    public static int labelTextSize = 18;
    public static int scaleBarTextSize = 18;
    /**
     * The stroke paint draws a white outline 4 pixels wide. Labels draw it first and then the
     * black fill paint, so the fill sits on top.
     */
    public static final Paint pinStrokePaint = labelPaint(true);
    public static final Paint pinFillPaint = labelPaint(false);
    public static final Paint boxLabelPaint = labelPaint(false);
    public static final Paint scaleBarTextPaint = labelPaint(false);
    /** Label widths measured with the label paints, dropped when the text size changes. */
    public static HashMap<String, Float> labelWidthCache;
    /**
     * drawGrid adds extraLabel and then labelText as the last lines of the position box when
     * altitude is on; a null leaves that line out.
     */
    public static String labelText;
    public static String extraLabel;
    public static int photoOffsetX;
    public static int iconOffsetX;
    public static int iconOffsetY;

    /**
     * crossColor is read only when the cross paints are made, so a new colour shows only after
     * clearSelectedPinCache drops them.
     */
    public static int crossColor = 0xffff0000;
    public static Paint crossDarkPaint;
    public static Paint crossLightPaint;
    public static Path crossCache;
    public static Path crossOutlineCache;

    public static boolean reliefEnabled;
    public static int reliefLevel;
    public static int reliefLabelResId;
    public static Bitmap cachedPhoto;
    public static Object chart2Fragment;

    /**
     * The relief preview of the map-select dialog at a relief level: the relief tile (src) drawn
     * over white into the preview bitmap (scaled) as opaque as the level, an alpha, as the GSI map
     * draws its relief tiles over the standard ones (0 shows none); the image view shows it.
     */
    public static void applyRelief(Bitmap src, Bitmap scaled, Paint paint, android.widget.ImageView view, int level) {
        // Erasing to white first gives the blend a fixed background, so a lower level fades the
        // tile toward white instead of toward the previous preview.
        scaled.eraseColor(Color.WHITE);
        // The level is capped at 255, the largest alpha; for example, level 128 draws the tile
        // about half opaque.
        paint.setAlpha(Math.min(255, level));
        // A null source rect takes the whole tile, which is stretched to fill the preview bitmap.
        new Canvas(scaled).drawBitmap(src, null, new android.graphics.Rect(0, 0, scaled.getWidth(), scaled.getHeight()), paint);
        view.setImageBitmap(scaled);
        view.invalidate();
    }

    private static Paint labelPaint(boolean outline) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The paint starts at 18 pixels; setLabelTextSize and applyScale resize it later.
        p.setTextSize(18);
        p.setColor(outline ? Color.WHITE : Color.BLACK);
        if (outline) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4);
        }
        return p;
    }

    /**
     * The unscaled size is kept so that applyScale can recompute labelTextSize for a new
     * displayScale; 18 at scale 2.0 gives 36.
     */
    private static int baseLabelTextSize = 18;

    /** Sets the pin label text size, in pixels at display scale 1. */
    public static void setLabelTextSize(int size) {
        baseLabelTextSize = size;
        // The cast truncates: 18 at scale 1.5 gives 27, and 15 at 1.5 gives 22.
        labelTextSize = (int) (size * displayScale);
        pinStrokePaint.setTextSize(labelTextSize);
        pinFillPaint.setTextSize(labelTextSize);
        boxLabelPaint.setTextSize(labelTextSize);
        labelWidthCache = null;
    }

    /** Applies a changed displayScale to the label and scale bar text and the centre cross. */
    public static void applyScale(Context context) {
        setLabelTextSize(baseLabelTextSize);
        // The scale bar paint takes the float product, not a truncated int as labelTextSize does.
        scaleBarTextPaint.setTextSize(scaleBarTextSize * displayScale);
        // Dropping the cross makes drawCrosshair rebuild its path and stroke widths at the new
        // scale.
        clearSelectedPinCache();
    }

    /** Makes a label's fill paint and its white outline paint for the given pixel size. */
    public static void setupLabelPaints(float density, int size, Paint fill, Paint outline) {
        fill.setAntiAlias(true);
        fill.setTextSize(size);
        fill.setColor(Color.BLACK);
        outline.setAntiAlias(true);
        outline.setTextSize(size);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        // The outline width follows density, while the text size is taken exactly as given.
        outline.setStrokeWidth(3.0F * density);
    }

    /** Drops the cross paths and paints so that the next frame makes them in the new colour. */
    public static void clearSelectedPinCache() {
        crossCache = null;
        crossOutlineCache = null;
        crossDarkPaint = null;
        crossLightPaint = null;
    }

    /** Draws the centre cross at (x, y), the centre of the map area. */
    public static void drawCrosshair(int x, int y, Canvas canvas) {
        // The paints are built only while null. crossDarkPaint copies the light paint, then
        // becomes white and twice as wide, so it shows as a rim around the coloured lines.
        if (crossLightPaint == null) {
            crossLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            crossLightPaint.setColor(crossColor);
            crossLightPaint.setStyle(Paint.Style.STROKE);
            crossLightPaint.setStrokeWidth(2.0F * displayScale);
            crossDarkPaint = new Paint(crossLightPaint);
            crossDarkPaint.setColor(Color.WHITE);
            crossDarkPaint.setStrokeWidth(4.0F * displayScale);
        }
        if (crossCache == null) {
            // Each arm reaches r from the centre, so at displayScale 2 the cross spans 48 pixels.
            float r = 12.0F * displayScale;
            crossCache = new Path();
            crossCache.moveTo(-r, 0);
            crossCache.lineTo(r, 0);
            crossCache.moveTo(0, -r);
            crossCache.lineTo(0, r);
            // The outline uses a copy of the same two strokes; only the paint differs.
            crossOutlineCache = new Path(crossCache);
        }
        canvas.save();
        canvas.translate(x, y);
        // The wide white outline goes first, so the narrow coloured stroke lies on top.
        canvas.drawPath(crossOutlineCache, crossDarkPaint);
        canvas.drawPath(crossCache, crossLightPaint);
        canvas.restore();
    }

    /**
     * Writes the latitude and longitude of the map centre under the centre cross that
     * drawCrosshair(centerX, centerY, canvas) draws, e.g. "35.681236, 139.767125".
     */
    public static void drawCenterInfo(MainAct act, Canvas canvas, int centerX, int centerY) {
        MapViewCallback view = act.getCurrentMapView();
        // When there is no map view or no centre, nothing is drawn.
        double[] center = view == null ? null : view.getCenter();
        if (center == null) {
            return;
        }
        // Element 1 of the centre is printed before element 0.
        String text = String.format(Locale.US, "%.6f, %.6f", center[1], center[0]);
        // The text is centred on x by the fill paint's width and placed below the cross, 14 dp
        // plus one text height under the centre.
        float x = centerX - pinFillPaint.measureText(text) / 2.0F;
        float y = centerY + 14.0F * displayScale + pinFillPaint.getTextSize();
        canvas.drawText(text, x, y, pinStrokePaint);
        canvas.drawText(text, x, y, pinFillPaint);
    }

    /**
     * Brings the measuring tool's buttons and text up to date after a point was taken back or the
     * back key released: the segment shown is the one nearest the map centre (lonE6, latE6).
     */
    public static void showMeasureMenu(MainAct act, int lonE6, int latE6) {
        GeoMeasure measure = act.geoMeasure;
        if (measure != null) {
            measure.updateButtons();
            // The E6 values are divided by a million, and latitude is passed first.
            measure.updateNearest(latE6 / 1E06F, lonE6 / 1E06F);
        }
    }

    /**
     * The position box at the top right of the map (display setting 2 picks the form of the
     * coordinates, 0 none; setting 39 adds the altitude): the centre (lonE6, latE6) in that form,
     * then the altitude text the view left in extraLabel and the precise altitude in labelText.
     * Its width follows the longest text of the same shape (digits as 0) seen since the last change
     * of text size or form, so the box doesn't jitter while the map moves.
     */
    public static void drawGrid(Canvas canvas, int mode, int viewWidth, double lonE6, double latE6, boolean altitude) {
        // Microdegrees become degrees; 35681236 gives 35.681236.
        double lat = latE6 / 1E06, lon = lonE6 / 1E06;
        java.util.ArrayList<String> lines = new java.util.ArrayList<>();
        if (mode == 1) {
            lines.add(String.format(Locale.US, "%.6f, %.6f", lat, lon));
        } else if (mode == 2) {
            lines.add(GeoUtil.formatDms(lat) + " " + GeoUtil.formatDms(lon));
        } else if (mode == 3) {
            // Degrees and decimal minutes: 35.5 gives 35°30.000'. Minutes come from the absolute
            // remainder, so they are never negative.
            lines.add(String.format(Locale.US, "%d\u00b0%06.3f' %d\u00b0%06.3f'", (int) lat, Math.abs(lat - (int) lat) * 60,
                    (int) lon, Math.abs(lon - (int) lon) * 60));
        } else if (mode >= 4) {
            // Modes 4 and up use CoordinateText: mode 4 takes coordText, mode 6 takes
            // coordTextAlt, and any other takes the zone parts joined as "a: b c".
            CoordinateText text = new CoordinateText();
            text.setCoordinates(lat, lon);
            lines.add(mode == 4 ? text.coordText : mode == 6 ? text.coordTextAlt
                    : text.zoneParts[0] + ": " + text.zoneParts[1] + " " + text.zoneParts[2]);
        }
        if (altitude && extraLabel != null) lines.add(extraLabel);
        if (altitude && labelText != null) lines.add(labelText);
        // Mode 0 with no altitude lines leaves nothing to draw, so no box appears.
        if (lines.isEmpty()) return;
        if (labelWidthCache == null) labelWidthCache = new HashMap<>();
        float width = 0;
        for (String line : lines) {
            // "35.681236" and "35.123456" both become "00.000000", so they share one cached width,
            // and the box only grows to the widest shape seen.
            String shape = line.replaceAll("[0-9]", "0");
            Float w = labelWidthCache.get(shape);
            if (w == null) labelWidthCache.put(shape, w = scaleBarTextPaint.measureText(shape));
            width = Math.max(width, w);
        }
        // pad is 4 dp, and each line takes 1.2 text heights.
        float pad = 4.0F * displayScale, lineHeight = scaleBarTextPaint.getTextSize() * 1.2F;
        // With viewWidth 1000, width 200 and pad 4, left is 788 and the right edge is 996, which
        // leaves one pad of space on each side of the text.
        float left = viewWidth - width - 3 * pad;
        Paint box = new Paint();
        box.setColor(0xc0ffffff);
        canvas.drawRect(left, pad, viewWidth - pad, 3 * pad + lineHeight * lines.size(), box);
        for (int i = 0; i < lines.size(); i++) {
            // Each baseline sits 0.2 line heights above the bottom of its line's slot, below a top
            // margin of two pads.
            canvas.drawText(lines.get(i), left + pad, 2 * pad + lineHeight * (i + 1) - lineHeight * 0.2F, scaleBarTextPaint);
        }
    }

    // ---- bitmaps

    public static Bitmap getBitmap(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    /**
     * Decodes an image file at about width x height: with fit, or within a square bound (the photo
     * callers' size limit), scaled to fit inside keeping its shape; else scaled to exactly that
     * size. Null when the file can't be decoded.
     */
    public static Bitmap decodeScaledBitmap(int width, int height, String path, boolean fit) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first decode reads only the image size and allocates no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        // A file that can't be decoded leaves no positive size, so the result is null.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inJustDecodeBounds = false;
        // The sample size doubles while the image, halved once more, would still meet the target
        // on both sides. For 4000x3000 into 500x500 it goes 2, then 4, and stops before 8 because
        // 375 is under 500, so it decodes about 1000x750.
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height) o.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) return null;
        int w = width, h = height;
        // With fit or a square target, the image is scaled by the smaller ratio: 1000x750 into
        // 500x500 gives 0.5, so 500x375. Otherwise it is stretched to width x height.
        if (fit || width == height) {
            float s = Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
            // Each side is kept at least 1 pixel, because createScaledBitmap rejects sizes of
            // zero.
            w = Math.max(1, Math.round(b.getWidth() * s));
            h = Math.max(1, Math.round(b.getHeight() * s));
        }
        return Bitmap.createScaledBitmap(b, w, h, true);
    }

    public static void logDebug(String msg) {
        Log.d("**chiz CommonGraphics", msg);
    }

    // ---- the canvas wrapper

    public final Context context;
    public final Canvas canvas;
    public final int mode;
    public final float zoom;
    public final float rotation;
    /** Outlines are drawn white instead of black (set where the map is dark). */
    public boolean invertColors;

    /**
     * zoom multiplies every overlay coordinate that the instance draw methods are given.
     */
    public CommonGraphics(Context context, Canvas canvas, int mode, float zoom, float rotation) {
        this.context = context;
        this.canvas = canvas;
        this.mode = mode;
        this.zoom = zoom;
        this.rotation = rotation;
    }

    public static CommonGraphics create(Context context, Canvas canvas, int mode, float zoom, float rotation) {
        return new CommonGraphics(context, canvas, mode, zoom, rotation);
    }

    public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
        // Only positions are multiplied by zoom; the paint's stroke width stays as it is.
        canvas.drawLine(x1 * zoom, y1 * zoom, x2 * zoom, y2 * zoom, paint);
    }

    public void line(float x1, float y1, float x2, float y2, Paint paint) {
        drawLine(x1, y1, x2, y2, paint);
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRect(left * zoom, top * zoom, right * zoom, bottom * zoom, paint);
    }

    /**
     * Forwards to drawRect with the same bounds.
     */
    public void moveTo(float left, float top, float right, float bottom, Paint paint) {
        drawRect(left, top, right, bottom, paint);
    }

    public void drawCircle(float x, float y, float radius, Paint paint) {
        // The radius is multiplied by zoom as well, so circles grow with the overlay.
        canvas.drawCircle(x * zoom, y * zoom, radius * zoom, paint);
    }

    public void circle(float x, float y, float radius, Paint paint) {
        drawCircle(x, y, radius, paint);
    }

    /** An orange ball with a dark rim, as at a measured point. */
    public void drawBallOrange(int x, int y) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xffff8c00);
        // The radius is multiplied by both displayScale and zoom: at scale 2 and zoom 1.5 it is 18
        // pixels.
        drawCircle(x, y, 6.0F * displayScale, p);
        // The rim reuses the same paint, with its colour and style changed after the fill, so the
        // second circle outlines the first.
        p.setColor(Color.DKGRAY);
        p.setStyle(Paint.Style.STROKE);
        drawCircle(x, y, 6.0F * displayScale, p);
    }

    /**
     * Fills the closed polygon through the points with fill and outlines it with stroke (either
     * may be null); points closer than minGap pixels to the previous one are skipped.
     */
    public void drawPolyline(int[] xs, int[] ys, Paint fill, int minGap, Paint stroke) {
        // An empty array draws nothing; ys must be at least as long as xs, because it is read at
        // every xs index.
        if (xs.length == 0) return;
        Path path = new Path();
        path.moveTo(xs[0] * zoom, ys[0] * zoom);
        int lx = xs[0], ly = ys[0];
        for (int i = 1; i < xs.length; i++) {
            // Gaps are measured from the last point kept, and the final point is never skipped.
            // With minGap 3, (1, 1) after (0, 0) is dropped but (5, 0) is kept.
            if (i < xs.length - 1 && Math.abs(xs[i] - lx) < minGap && Math.abs(ys[i] - ly) < minGap) continue;
            path.lineTo(xs[i] * zoom, ys[i] * zoom);
            lx = xs[i];
            ly = ys[i];
        }
        path.close();
        // The fill is drawn first and the stroke second, so the outline lies over the fill.
        if (fill != null) canvas.drawPath(path, fill);
        if (stroke != null) canvas.drawPath(path, stroke);
    }

    /** A box with its label at the centre; a selected box is filled. */
    public void drawBox(int left, int top, int right, int bottom, String label, boolean selected) {
        Paint p = new Paint();
        // Both states get a translucent fill so the map shows through: orange when selected, blue
        // otherwise.
        p.setColor(selected ? 0x60ff8c00 : 0x300000ff);
        drawRect(left, top, right, bottom, p);
        p.setColor(selected ? 0xffff8c00 : 0xff0000ff);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.0F);
        drawRect(left, top, right, bottom, p);
        if (label != null) {
            // boxLabelPaint is a shared static paint, so the centre alignment set here stays on it
            // for every later user.
            boxLabelPaint.setTextAlign(Paint.Align.CENTER);
            // The baseline is half the text size below the box centre; the text size itself is not
            // multiplied by zoom.
            canvas.drawText(label, (left + right) / 2.0F * zoom, (top + bottom) / 2.0F * zoom + labelTextSize / 2.0F, boxLabelPaint);
        }
    }
    // ---- track, pin and position marks of YahooMapView and ExternalMapView (their names for the
    // same call follow each one)

    private static final HashMap<Integer, Bitmap> pinBitmapCache = new HashMap<>();

    private static Paint fillPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    private static Paint strokePaint(int color, float width) {
        Paint p = fillPaint(color);
        p.setStyle(Paint.Style.STROKE);
        // Stroke widths are given in dp and multiplied by displayScale; fillPaint sets only the
        // colour.
        p.setStrokeWidth(width * displayScale);
        return p;
    }

    /** A rectangle in overlay pixels; filled when fill is set, else outlined with the paint. */
    public void drawRect(int left, int top, int right, int bottom, Paint paint, boolean fill) {
        // The copy takes the style change, so the caller's paint keeps its own style.
        Paint p = new Paint(paint);
        p.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        drawRect((float) left, (float) top, (float) right, (float) bottom, p);
    }

    /** The centre cross at (x, y) of the overlay, smaller on the child map. */
    public void drawGuides(Context context, boolean child, int x, int y) {
        // This cross is made fresh on each call in crossColor; only its centre is multiplied by
        // zoom, not the arm length.
        float r = (child ? 6.0F : 12.0F) * displayScale;
        Paint p = strokePaint(crossColor, 2.0F);
        canvas.drawLine(x * zoom - r, y * zoom, x * zoom + r, y * zoom, p);
        canvas.drawLine(x * zoom, y * zoom - r, x * zoom, y * zoom + r, p);
    }

    public void drawCenter(Context context, boolean child, int x, int y) { drawGuides(context, child, x, y); }

    /** One segment of a track with its paint. */
    public void drawRouteSegment(int x1, int y1, int x2, int y2, Paint paint) {
        drawLine(x1, y1, x2, y2, paint);
    }

    public void drawTrackLine(int x1, int y1, int x2, int y2, Paint paint) { drawRouteSegment(x1, y1, x2, y2, paint); }

    /**
     * The direction of a track at the end of the segment (x1, y1)-(x2, y2): two strokes of 10 dp
     * back from the end, dark blue on the main track (kind 0), grey on the others.
     */
    public void drawArrow(int kind, int x1, int y1, int x2, int y2) {
        // atan2 gives the segment's direction on screen. The two strokes leave the end at plus and
        // minus 150 degrees from it, pointing back along the segment.
        double a = Math.atan2(y2 - y1, x2 - x1);
        float len = 10.0F * displayScale;
        Paint p = strokePaint(kind == 0 ? 0xff00008b : Color.DKGRAY, 2.0F);
        // Only the end point is multiplied by zoom, so the barbs stay 10 dp long at any zoom.
        float ex = x2 * zoom, ey = y2 * zoom;
        for (double side : new double[]{Math.PI * 5 / 6, -Math.PI * 5 / 6}) {
            canvas.drawLine(ex, ey, ex + (float) (Math.cos(a + side) * len), ey + (float) (Math.sin(a + side) * len), p);
        }
    }

    /** The replay position at the end of the shown part of a track: an orange arrow head. */
    public void drawEndMark(int x1, int y1, int x2, int y2) {
        double a = Math.atan2(y2 - y1, x2 - x1);
        float len = 14.0F * displayScale;
        float ex = x2 * zoom, ey = y2 * zoom;
        Path path = new Path();
        path.moveTo(ex, ey);
        // This uses drawArrow's geometry, filled, with 14 dp sides: the tip is the end point and
        // the base corners lie 150 degrees to either side.
        path.lineTo(ex + (float) (Math.cos(a + Math.PI * 5 / 6) * len), ey + (float) (Math.sin(a + Math.PI * 5 / 6) * len));
        path.lineTo(ex + (float) (Math.cos(a - Math.PI * 5 / 6) * len), ey + (float) (Math.sin(a - Math.PI * 5 / 6) * len));
        path.close();
        canvas.drawPath(path, fillPaint(0xffff8c00));
    }

    public void drawLastSegment(int x1, int y1, int x2, int y2) { drawEndMark(x1, y1, x2, y2); }

    /** A track point: a dot of 2 dp, dark blue on the main track (kind 0), grey on the others. */
    public void drawDot(int kind, int x, int y) {
        canvas.drawCircle(x * zoom, y * zoom, 2.0F * displayScale, fillPaint(kind == 0 ? 0xff00008b : Color.DKGRAY));
    }

    public void drawPoint(int kind, int x, int y) { drawDot(kind, x, y); }

    /** The track point nearest the centre: a red ring. */
    public void drawCursor(int x, int y) {
        canvas.drawCircle(x * zoom, y * zoom, 8.0F * displayScale, strokePaint(Color.RED, 3.0F));
    }

    public void drawPosition(int x, int y) { drawCursor(x, y); }

    /** The last recorded position: a blue disc with a white rim. */
    public void drawCurrentPosition(Context context, int x, int y) {
        canvas.drawCircle(x * zoom, y * zoom, 7.0F * displayScale, fillPaint(colorRoyalBlue));
        canvas.drawCircle(x * zoom, y * zoom, 7.0F * displayScale, strokePaint(Color.WHITE, 2.0F));
    }

    public void drawCurrentLocation(Context context, int x, int y) { drawCurrentPosition(context, x, y); }

    /** The number of point idx (1 for the first) beside it. */
    public void drawPointLabel(Context context, int track, int idx, int x, int y) {
        // idx counts from zero, so the first point is labelled 1; the label starts 4 dp right of
        // the point, with the outline drawn under the fill.
        String text = String.valueOf(idx + 1);
        canvas.drawText(text, x * zoom + 4.0F * displayScale, y * zoom, pinStrokePaint);
        canvas.drawText(text, x * zoom + 4.0F * displayScale, y * zoom, pinFillPaint);
    }

    /**
     * The time mark of point idx of a track (0 the main track, n the n-th sub-track): its
     * recorded clock time, as "12:34", above the point; nothing when the track has no times.
     */
    public void drawPointMark(MainAct act, int track, int idx, int x, int y) {
        long[] times = null;
        if (track == 0) {
            times = act.trackPointTime;
        } else if (act.trackBkPointTime != null && track - 1 < act.trackBkPointTime.size()) {
            times = (long[]) act.trackBkPointTime.get(track - 1);
        }
        // A time of zero or less counts as not recorded, so no mark is drawn.
        if (times == null || idx < 0 || idx >= times.length || times[idx] <= 0L) {
            return;
        }
        // Calendar.getInstance uses the device's time zone, so a point at 09:05 local time prints
        // "9:05".
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(times[idx]);
        String text = String.format(Locale.US, "%d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE));
        canvas.drawText(text, x * zoom, y * zoom - 4.0F * displayScale, pinStrokePaint);
        canvas.drawText(text, x * zoom, y * zoom - 4.0F * displayScale, pinFillPaint);
    }

    public void drawMark(MainAct act, int track, int idx, int x, int y) { drawPointMark(act, track, idx, x, y); }

    /**
     * Bookmark p's pin (MainAct.shortValues) with its label (menuLabels) at (x, y); a selected
     * one gets a red ring. The child map (child) shows the pin only.
     */
    public void drawPoi(MainAct act, float x, float y, boolean selected, boolean child, int p) {
        // The pin comes from shortValues by bookmark index; a missing array, an index past it or a
        // pin out of range all fall back to pin 0.
        int pin = act.shortValues != null && p < act.shortValues.length ? act.shortValues[p] : 0;
        if (pin < 0 || pin >= pinCount) {
            pin = 0;
        }
        // A failed decode stores null, and get returns null again next time, so the decode is
        // retried on every draw until it succeeds.
        Bitmap bitmap = pinBitmapCache.get(pin);
        if (bitmap == null) {
            bitmap = getBitmap(context, pinDrawableIds[pin]);
            pinBitmapCache.put(pin, bitmap);
        }
        float sx = x * zoom, sy = y * zoom;
        if (bitmap != null) {
            // The anchor is subtracted so the anchor pixel lands on the point; the bitmap's pixels
            // are not multiplied by zoom.
            canvas.drawBitmap(bitmap, sx - pinAnchorBytes[pin * 2], sy - pinAnchorBytes[pin * 2 + 1], null);
        }
        if (selected) {
            canvas.drawCircle(sx, sy, 16.0F * displayScale, strokePaint(Color.RED, 3.0F));
        }
        String label = act.menuLabels != null && p < act.menuLabels.length ? act.menuLabels[p] : null;
        // the measure display shows the extended label (Action kind 0) once it is made
        if (MapOverlay.showMeasure && act.categories != null && p < act.categories.length && act.categories[p] != null) {
            label = act.categories[p];
        }
        // a label that would cover one drawn before it (CyberJpMapView.drawPoiLayer) is left out
        java.util.HashSet<Integer> covered = MapOverlay.pendingTiles;
        // The label is left out on the child map, when it is empty, or when pendingTiles holds
        // this index.
        if (!child && label != null && label.length() != 0 && (covered == null || !covered.contains(p))) {
            canvas.drawText(label, sx + 4.0F, sy, pinStrokePaint);
            canvas.drawText(label, sx + 4.0F, sy, pinFillPaint);
        }
    }

    public void drawMarker(MainAct act, int x, int y, boolean selected, boolean child, int p) { drawPoi(act, x, y, selected, child, p); }

    /**
     * Bearing of (x, y) seen from (centerX, centerY) in whole degrees from east, clockwise on
     * screen (south is 90); null when the two coincide.
     */
    public Integer angleTo(float x, float y, int centerX, int centerY) {
        // Only exact equality gives null. From centre (100, 100), the point (110, 100) gives 0,
        // (100, 110) gives 90 and (90, 100) gives 180.
        if (x == centerX && y == centerY) {
            return null;
        }
        return (int) Math.round(Math.toDegrees(Math.atan2(y - centerY, x - centerX)));
    }

    /**
     * The centre is truncated to int before comparing, so 100.7 becomes 100.
     */
    public Integer markerBearing(float x, float y, float centerX, float centerY) { return angleTo(x, y, (int) centerX, (int) centerY); }

    /** The picked target point: a red disc with a white rim, smaller on the child map. */
    public void drawPin(Context context, boolean child, int x, int y) {
        // The radius is multiplied by displayScale but not by zoom.
        float r = (child ? 4.0F : 7.0F) * displayScale;
        canvas.drawCircle(x * zoom, y * zoom, r, fillPaint(Color.RED));
        canvas.drawCircle(x * zoom, y * zoom, r, strokePaint(Color.WHITE, 2.0F));
    }

    public void drawTarget(Context context, boolean child, int x, int y) { drawPin(context, child, x, y); }

    /** The current position mark at the centre of the map when no track point is shown there. */
    public void drawCenterMark(Context context, int x, int y, boolean main) {
        // Draws the same disc as drawCurrentPosition.
        drawCurrentPosition(context, x, y);
    }

    public void drawCenterCross(Context context, int x, int y, boolean main) { drawCenterMark(context, x, y, main); }

    /**
     * The user's records (MainAct.pointsY) over width x height pixels showing spanX x spanY
     * microdegrees from (west, north), shifted by (offsetX, offsetY): an orange dot each. Returns
     * the index of the record nearest to (centerX, centerY) within 24 dp, whose details
     * MainAct.updateYrecInfo shows, or -1.
     */
    public int drawUserPoints(torvetro.RecordSummary[] records, boolean child, int centerX, int centerY, int width, int height,
            int west, int north, int spanX, int spanY, int offsetX, int offsetY) {
        int nearest = -1;
        // Only a strictly smaller distance replaces the best so far, so among equal distances the
        // first record wins.
        float nearestDist = 24.0F * displayScale;
        // A span of 0 or less draws nothing and returns -1.
        if (spanX <= 0 || spanY <= 0) {
            return nearest;
        }
        float r = (child ? 3.0F : 5.0F) * displayScale;
        Paint paint = fillPaint(0xffff8c00);
        for (int i = 0; i < records.length; i++) {
            // A linear map from microdegrees to pixels: x grows east from west, y grows south from
            // north. With width 1000 and spanX 2000000, a record 500000 east of west maps to x
            // 250. The double cast keeps the product from overflowing int.
            float x = (float) ((double) width * (records[i].lonE6 + offsetX - west) / spanX);
            float y = (float) ((double) height * (north - records[i].latE6 - offsetY) / spanY);
            // Points outside the width x height area are neither drawn nor considered for nearest.
            if (x < 0 || y < 0 || x > width || y > height) {
                continue;
            }
            canvas.drawCircle(x * zoom, y * zoom, r, paint);
            // The distance is the sum |dx| + |dy| times zoom, with centerX and centerY in unzoomed
            // units; dx 10 and dy 5 at zoom 1 give 15.
            float dist = (Math.abs(x - centerX) + Math.abs(y - centerY)) * zoom;
            // On the child map, records are drawn but never picked, so the result there is always
            // -1.
            if (!child && dist < nearestDist) {
                nearest = i;
                nearestDist = dist;
            }
        }
        return nearest;
    }
}
