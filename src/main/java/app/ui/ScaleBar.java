/*
 * Works out a metric map scale and draws it as a scale bar, a square grid and concentric distance
 * rings, plus GPS accuracy and marker circles. Each update method finds the longitudes spanning
 * the screen width, measures them with Location.distanceBetween along one latitude and passes the
 * metres to updateScaleFromMeters, which sets pixelsPerMeter, the bar span and text, the grid
 * spacing and the ring labels. The draw methods only read that state, so an update must run first;
 * they return early while scaleSpan, userSpan or initialized show no scale is known. Line and text
 * paints are static and shared by all instances.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;

public final class ScaleBar 
{
	public final Context context;
	public final float density;
	/**
	 * Half height of the bar's ticks, 7 dp: 14 px at density 2.
	 */
	public final int tickHalf;
	public final int padding;
	public final int topMargin;
	/**
	 * Left offset of the bar from tmpRect when drawn without GPS; see computeBaseSize.
	 */
	public int baseSize;
	/**
	 * Static, so every instance and the static text paints share it; each constructor sets it to
	 * topMargin before initPaints reads it.
	 */
	public static int textSize;
	public final int bottomMargin;

	public final Paint bgPaint;
	public final Paint tickPaint;
	public final Paint textPaint;
	public final Paint circlePaint;
	public final Paint circleStroke;
    /**
     * Candidate bar lengths in metres, a 1-2-5 series from 5 m to 50,000 km; index 21 is the last
     * entry.
     */
    public static final int[] SCALE_STEPS = {
        5,10,20,50,100,200,500,1000,2000,5000,10000,20000,
        50000,100000,200000,500000,1000000,2000000,5000000,
        10000000,20000000,50000000
    };
    /**
     * Screen pixels per degree of longitude, set by each update method after
     * updateScaleFromMeters.
     */
    public float pixelsPerDegree;
	/**
	 * Gate for drawGrid and drawLabels, set by updateScaleFromMeters or forced on when
	 * MapOverlay.showMeasure is on.
	 */
	public boolean initialized;
	/**
	 * Pixels between grid lines and between rings: userSpan times pixelsPerMeter.
	 */
	public int gridSpacing;
	/**
	 * Ring labels for 1 to 10 times userSpan, built by updateScaleFromMeters.
	 */
	public final String[] labels = new String[10];
    public int screenWidthPx;
	/**
	 * Line paints for the grid and rings, dark blue and white, rebuilt by initPaints.
	 */
	public static Paint darkBluePaint,whiteLinePaint;
    /**
     * Offset between a line and its shadow: width / 2 + 1, e.g. 3 for width 4 and 1 for width 1.
     */
    public static int halfStroke;
    public static Paint darkBlueLeftText,whiteLeftText,
            darkBlueRightText,whiteRightText,
            darkBlueCenterText,whiteCenterText;

	/**
	 * Map position used as the GPS circle and ring centre; drawLabels centres rings on the view
	 * when both this and centerY are 0.
	 */
	public int centerX;
	public int centerY;
	/**
	 * Set to 7, 0 or 4 by the update methods; 4 adds the draw offsets to the centre, 2 and 3 scale
	 * the grid by zoomScale, 3 swaps line colours.
	 */
	public int mode;
	public float zoomScale;
	/**
	 * GPS accuracy radius in metres; 0 or less hides the circle.
	 */
	public float accuracy;
	public float pixelsPerMeter;
	public int scaleBarPixels;
	public String scaleText;
	public int textWidth;
	/**
	 * Bar length in metres; 0 means no step fitted and drawScaleBar draws nothing.
	 */
	public int scaleSpan;
	/**
	 * Grid and ring step in metres: setting 104, or scaleSpan when that setting is 0.
	 */
	public int userSpan;
    public String firstLabel;

    public static void log(String msg)
    {
        if (MainAct.debugMode)
            Log.d("**chiz ScaleBar", msg);
    }

    /**
     * Setting 18 (default true) chooses 45 dp, otherwise 5 dp; e.g. density 2 with the setting on
     * gives 90 px. Preferences are read only while DispSettingAct.cachedScaleBarOffset is null,
     * and the result is then cached there.
     */
    public static int computeBaseSize(Context ctx, float density) {
        Boolean cached = DispSettingAct.cachedScaleBarOffset;
        boolean flag;
        if (cached != null) {
            flag = cached.booleanValue();
        } else {
            flag = DispSettingAct.getBooleanSetting(ctx, 18, true);
            DispSettingAct.cachedScaleBarOffset = flag;
        }
        float extra = flag ? 45.0F : 5.0F;
        return (int) (density * extra);
    }

    /**
     * Rebuilds all eight static paints; text sizes come from the static textSize, so it must be
     * set before the call, as the constructor does.
     */
    public static void initPaints(int width, int alpha) {
        darkBluePaint = new Paint();
        darkBluePaint.setColor(Color.parseColor("#000080"));
        darkBluePaint.setStyle(Paint.Style.STROKE);
        darkBluePaint.setStrokeWidth((float) width);
        whiteLinePaint = new Paint();
        whiteLinePaint.setColor(-1);
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setStrokeWidth((float) width);
        halfStroke = width / 2 + 1;
        darkBlueLeftText = new Paint();
        darkBlueLeftText.setColor(Color.parseColor("#000080"));
        darkBlueLeftText.setTextSize((float) textSize);
        darkBlueLeftText.setAntiAlias(true);
        darkBlueLeftText.setTextAlign(Paint.Align.LEFT);
        darkBlueLeftText.setFakeBoldText(true);
        whiteLeftText = new Paint();
        whiteLeftText.setColor(Color.parseColor("#FFFFFF"));
        whiteLeftText.setTextSize((float) textSize);
        whiteLeftText.setAntiAlias(true);
        whiteLeftText.setTextAlign(Paint.Align.LEFT);
        whiteLeftText.setFakeBoldText(true);
        darkBlueRightText = new Paint();
        darkBlueRightText.setColor(Color.parseColor("#000080"));
        darkBlueRightText.setTextSize((float) textSize);
        darkBlueRightText.setAntiAlias(true);
        darkBlueRightText.setTextAlign(Paint.Align.RIGHT);
        darkBlueRightText.setFakeBoldText(true);
        whiteRightText = new Paint();
        whiteRightText.setColor(Color.parseColor("#FFFFFF"));
        whiteRightText.setTextSize((float) textSize);
        whiteRightText.setAntiAlias(true);
        whiteRightText.setTextAlign(Paint.Align.RIGHT);
        whiteRightText.setFakeBoldText(true);
        darkBlueCenterText = new Paint();
        darkBlueCenterText.setColor(Color.parseColor("#000080"));
        darkBlueCenterText.setTextSize((float) textSize);
        darkBlueCenterText.setAntiAlias(true);
        darkBlueCenterText.setTextAlign(Paint.Align.CENTER);
        darkBlueCenterText.setFakeBoldText(true);
        whiteCenterText = new Paint();
        whiteCenterText.setColor(Color.parseColor("#FFFFFF"));
        whiteCenterText.setTextSize((float) textSize);
        whiteCenterText.setAntiAlias(true);
        whiteCenterText.setTextAlign(Paint.Align.CENTER);
        whiteCenterText.setFakeBoldText(true);
        // Alpha is applied after all colours because setColor also sets alpha and would overwrite
        // it.
        darkBluePaint.setAlpha(alpha);
        whiteLinePaint.setAlpha(alpha);
        darkBlueLeftText.setAlpha(alpha);
        whiteLeftText.setAlpha(alpha);
        darkBlueRightText.setAlpha(alpha);
        whiteRightText.setAlpha(alpha);
        darkBlueCenterText.setAlpha(alpha);
        whiteCenterText.setAlpha(alpha);
    }

    /**
     * Sizes follow MainAct.densityScale as it is at construction; at density 2, padding is 8 px
     * and topMargin, bottomMargin and textSize are 30 px.
     */
    public ScaleBar(Context ctx)
	{
        this.context = ctx;
		this.density = MainAct.densityScale;
		this.tickHalf = (int) (7.0F * this.density);
		this.padding = (int) (4.0F * this.density);
        this.topMargin = (int) (15.0F * this.density);
        this.baseSize = computeBaseSize(ctx, this.density);
        // Set before initPaints below, which reads it for every text paint.
        textSize = this.topMargin;
        this.bottomMargin = this.topMargin;
        this.bgPaint = new Paint();
        // -1 is opaque white; alpha 170 of 255 makes the bar's box translucent.
        this.bgPaint.setColor(-1);
        this.bgPaint.setStyle(Paint.Style.FILL);
        this.bgPaint.setAlpha(170);
        this.tickPaint = new Paint();
        // -16777216 is opaque black.
        this.tickPaint.setColor(-16777216);
        this.tickPaint.setStyle(Paint.Style.FILL);
        this.tickPaint.setStrokeWidth(1.0F);
        this.textPaint = new Paint();
        this.textPaint.setColor(-16777216);
        this.textPaint.setTextSize((float) textSize);
        int gridWidth = 1;
        this.textPaint.setAntiAlias(true);
        int[] ui = SettingsStore.atIntervals;
        // PK_GRIDWIDTH is stored as text; a non-numeric value keeps 1, and the result is only the
        // default for int setting 40, which gives the line width.
        String s = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("PK_GRIDWIDTH", String.valueOf(1));
        try {
            gridWidth = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        int lineWidth = DispSettingAct.getIntSetting(ctx, 40, gridWidth);
        // Grid transparency becomes the alpha of every static paint.
        int alpha = DispSettingAct.getGridTransparency(ctx);
        ScaleBar.initPaints(lineWidth, alpha);
        this.circlePaint = new Paint();
        this.circlePaint.setColor(Color.parseColor("#B0C4DE"));
        this.circlePaint.setStyle(Paint.Style.FILL);
        this.circlePaint.setAlpha(80);
        this.circleStroke = new Paint();
        this.circleStroke.setColor(Color.parseColor("#B0C4DE"));
        this.circleStroke.setStyle(Paint.Style.STROKE);
        this.circleStroke.setStrokeWidth(2.0F);
        this.circleStroke.setAlpha(200);
	}

	/**
	 * Anchored at MapOverlay.tmpRect's top-left: the bar runs scaleBarPixels to the right,
	 * topMargin below the top, inside a translucent box, with a centre tick, thicker end ticks,
	 * "0" under the left end and scaleText ending at the right end.
	 */
	public final void drawScaleBar(Canvas canvas, boolean hasGps)
	{
		Rect tmpRect = MapOverlay.tmpRect;
		int pivotX = tmpRect.left;
		int pivotY = tmpRect.top;
		int barY = pivotY + this.topMargin;
		if (this.scaleSpan == 0)
			return;
		// With GPS the bar starts 5 dp from the canvas edge, ignoring tmpRect.left. E.g. density
		// 2, tmpRect at (0,0), no GPS, baseSize 90: leftX 90, barY 30, ticks from 16 to 44, box
		// from (82,8) to (98 + scaleBarPixels, 82).
		int leftX = hasGps ? (int) (5.0F * this.density) : pivotX + this.baseSize;
		int padding = this.padding;
		int startX = leftX - padding;
		int topY = barY - this.tickHalf;
		int rightX = leftX + this.scaleBarPixels + padding;
		int bottomY = barY + this.tickHalf;
		canvas.drawRect((float) startX,
			(float) (topY - padding),
			(float) rightX,
			(float) (bottomY + this.bottomMargin + padding),
			this.bgPaint);
		// Reset on every call because the end ticks below leave the shared paint at width 2.
		this.tickPaint.setStrokeWidth(1.0F);
		canvas.drawLine((float) leftX,
			(float) barY,
			(float) (leftX + this.scaleBarPixels),
			(float) barY,
			this.tickPaint);
		float centerX = (float) (leftX + this.scaleBarPixels / 2);
		canvas.drawLine(centerX,
			(float) topY,
			centerX,
			(float) bottomY,
			this.tickPaint);
		this.tickPaint.setStrokeWidth(2.0F);
		canvas.drawLine((float) leftX,
			(float) topY,
			(float) leftX,
			(float) bottomY,
			this.tickPaint);
		canvas.drawLine((float) (leftX + this.scaleBarPixels),
			(float) topY,
			(float) (leftX + this.scaleBarPixels),
			(float) bottomY,
			this.tickPaint);
		// Right-aligned by the estimated textWidth, not a measured width.
		canvas.drawText(this.scaleText,
			(float) (leftX + this.scaleBarPixels - this.textWidth),
			(float) (barY + this.bottomMargin + this.tickHalf),
			this.textPaint);
		canvas.drawText("0",
			(float) leftX,
			(float) (barY + this.bottomMargin + this.tickHalf),
			this.textPaint);
	}

	/**
	 * The centre is mapped from map units to view pixels by the ratios pivotX2/pivotX and
	 * pivotY2/pivotY, with y flipped through originY - posY; the radius is accuracy *
	 * pixelsPerMeter / zoomScale, e.g. 20 m at 0.5 px/m and zoom 1 gives 10 px.
	 */
	public final void drawGpsCircle(CommonGraphics canvas, int offsetX, int offsetY,
		int originX, int originY, int pivotX, int pivotY,
		int pivotX2, int pivotY2)
	{
		// A zero zoomScale would make the radius infinite.
		if (this.zoomScale == 0.0F || this.accuracy <= 0.0F)
			return;
		// PK_GPS_SCIRCLE (default true) is read from preferences once and cached in
		// SettingsStore.cachedFlagD.
		Boolean cached = SettingsStore.cachedFlagD;
		boolean enabled;
		if (cached != null)
			enabled = cached.booleanValue();
		else
		{
			enabled = PreferenceManager
				.getDefaultSharedPreferences(this.context)
				.getBoolean("PK_GPS_SCIRCLE", true);
			SettingsStore.cachedFlagD = Boolean.valueOf(enabled);
		}
		if (!enabled)
			return;
		int posX = this.centerX;
		int posY = this.centerY;
		// Mode 4 adds the caller's offsets to the stored centre before projecting.
		if (this.mode == 4)
		{
			posX += offsetX;
			posY += offsetY;
		}
	        // The long cast keeps the product from overflowing int before the division.
	        int screenX = (int) ((long) pivotX2 * (posX - originX) / pivotX);
    	        int screenY = (int) ((long) pivotY2 * (originY - posY) / pivotY);
		float radius = this.accuracy * this.pixelsPerMeter / this.zoomScale;
		// Drawn twice: a translucent fill, then a 2 px outline.
		canvas.drawCircle((float) screenX, (float) screenY, radius, this.circlePaint);
		canvas.drawCircle((float) screenX, (float) screenY, radius, this.circleStroke);
	}

	/**
	 * Uses the same projection as drawGpsCircle with width and height as the view sizes, and a
	 * radius of meters * pixelsPerMeter / zoom, filled and outlined with MapOverlay's paints.
	 */
	public final void drawMarker(CommonGraphics canvas, int posX, int posY,
		int meters, int originX, int originY, int pivotX,
		int pivotY, int width, int height)
	{
		float zoom = this.zoomScale;
		if (zoom == 0.0F)
			return;
	        int screenX = (int) ((long) width * (posX - originX) / pivotX);
    	        int screenY = (int) ((long) height * (originY - posY) / pivotY);
		float radius = meters * this.pixelsPerMeter / zoom;
		canvas.drawCircle((float) screenX, (float) screenY, radius, MapOverlay.skyBluePaint);
		canvas.drawCircle((float) screenX, (float) screenY, radius, MapOverlay.deepSkyPaint);
	}

	/**
	 * Draws vertical and horizontal lines every gridSpacing pixels through (cursorX, cursorY), out
	 * to the limits in both directions; with MapOverlay.showMeasure each line also gets a shadow
	 * line offset by halfStroke, drawn first so the main line lies on top.
	 */
	public final void drawGrid(int cursorX, int cursorY, Canvas canvas, boolean shiftMode)
	{
		if (!this.initialized && MapOverlay.showMeasure)
			this.initialized = true;
		// Nothing is drawn until a scale is known and grid cells are wider than 50 px.
		if (this.userSpan == 0 || this.gridSpacing <= 50 || !this.initialized)
			return;
		// In shiftMode, pendingState 0, 1, 2 or 3 trims MapOverlay.tileCacheSize off the top,
		// bottom, left or right edge.
		int bottomLimit = (shiftMode && MapOverlay.pendingState == 1) ?
			canvas.getHeight() - MapOverlay.tileCacheSize : canvas.getHeight();
		int leftLimit = (shiftMode && MapOverlay.pendingState == 2) ?
			MapOverlay.tileCacheSize : 0;
		int rightLimit = (shiftMode && MapOverlay.pendingState == 3) ?
			this.screenWidthPx - MapOverlay.tileCacheSize : this.screenWidthPx;
		// Modes 2 and 3 scale only rightLimit and cursorX by zoomScale; y values stay unscaled.
		if (this.mode == 2 || this.mode == 3)
		{
			rightLimit = (int) (rightLimit * this.zoomScale);
			cursorX = (int) (cursorX * this.zoomScale);
		}
		boolean smallScale = MapOverlay.showMeasure;
		boolean useHash = (this.mode == 3);
		int topLimit = (shiftMode && MapOverlay.pendingState == 0) ?
			MapOverlay.tileCacheSize : 0;
		// With no trim the grid starts 2 * (topMargin + tickHalf) down, 88 px at density 2, below
		// the bar's box that ends at 82 px when tmpRect.top is 0.
		if (topLimit == 0)
			topLimit = 2 * (this.topMargin + this.tickHalf);
		// Mode 3 swaps colours: white lines with dark blue shadows.
		Paint mainPaint = useHash ? whiteLinePaint : darkBluePaint;
		Paint shadowPaint = useHash ? darkBluePaint : whiteLinePaint;
		for (int x = cursorX; x < rightLimit; x += this.gridSpacing)
		{
			if (smallScale)
				canvas.drawLine((float) (halfStroke + x), (float) topLimit,
					(float) (halfStroke + x), (float) bottomLimit, shadowPaint);
			canvas.drawLine((float) x, (float) topLimit, (float) x, (float) bottomLimit, mainPaint);
		}
		// Starts one step left of the cursor, since the first loop drew the cursor line, and stops
		// before reaching leftLimit.
		for (int x = cursorX - this.gridSpacing; x > leftLimit; x -= this.gridSpacing)
		{
			if (smallScale)
				canvas.drawLine((float) (halfStroke + x), (float) topLimit,
					(float) (halfStroke + x), (float) bottomLimit, shadowPaint);
			canvas.drawLine((float) x, (float) topLimit, (float) x, (float) bottomLimit, mainPaint);
		}
		for (int y = cursorY; y < bottomLimit; y += this.gridSpacing)
		{
			if (smallScale)
				canvas.drawLine((float) leftLimit, (float) (halfStroke + y),
					(float) rightLimit, (float) (halfStroke + y), shadowPaint);
			canvas.drawLine((float) leftLimit, (float) y, (float) rightLimit, (float) y, mainPaint);
		}
		for (int y = cursorY - this.gridSpacing; y > topLimit; y -= this.gridSpacing)
		{
			if (smallScale)
				canvas.drawLine((float) leftLimit, (float) (halfStroke + y),
					(float) rightLimit, (float) (halfStroke + y), shadowPaint);
			canvas.drawLine((float) leftLimit, (float) y, (float) rightLimit, (float) y, mainPaint);
		}
		// Labels also depend on isScaleShowDesc.
		if (!DispSettingAct.isScaleShowDesc(this.context))
			return;
		// Without showMeasure one label is drawn; with it, a shadow copy and then the main text 1
		// px up and left.
		if (!smallScale)
		{
			// firstLabel sits just above cursorY, 5 px into the cell left of the cursor.
			canvas.drawText(this.firstLabel,
				(float) (cursorX - this.gridSpacing + 5),
				(float) (cursorY - 3),
				useHash ? whiteLeftText : darkBlueLeftText);
			return;
		}
		canvas.drawText(this.firstLabel,
			(float) (cursorX - this.gridSpacing + 5),
			(float) (cursorY - 3),
			useHash ? darkBlueLeftText : whiteLeftText);
		canvas.drawText(this.firstLabel,
			(float) (cursorX - this.gridSpacing + 4),
			(float) (cursorY - 4),
			useHash ? whiteLeftText : darkBlueLeftText);
	}

	/**
	 * Turns the ground distance across the screen width into the scale. E.g. 1080 px over 2400 m:
	 * pixelsPerMeter 0.45, maxSpan 960, the largest step below it 500, so the bar is 225 px
	 * labelled "500m"; with setting 104 at 0 the grid also steps 500 m, 225 px apart.
	 */
	public final void updateScaleFromMeters(float distanceMeters)
	{
		// Adding 0.5 before the int cast rounds a non-negative distance to the nearest metre.
		double dist = distanceMeters + 0.5;
		int width = (int) dist;
		float factor = this.screenWidthPx / 1.0f;
		int windowPixels = (int) factor;
	        log("screen width distance (m)=" + width + ",(pixel)=" + windowPixels);
    	        // Below 0.5 m, width is 0: no step is under maxSpan 0, so scaleSpan stays 0 and
    	        // the bar is not drawn.
    	        float screenWidth = width;
        	this.pixelsPerMeter = (float) windowPixels / screenWidth;
	        log("pixelByMeter=" + this.pixelsPerMeter);
    	        // The bar must be shorter than 40 % of the width in metres: 2400 m gives 960.
    	        int maxSpan = (int) ((double) screenWidth / 2.5);
        	this.scaleSpan = 0;
	        int it = 21;
    	        while (it >= 0) {
        	        int span = SCALE_STEPS[it];
            	        // Strict comparison: a step equal to maxSpan is not chosen.
            	        if (span < maxSpan) {
                	        this.scaleSpan = span;
                    	        break;
                	}
                	it--;
        	}
        	this.scaleBarPixels = (int) ((float) this.scaleSpan * this.pixelsPerMeter);
        	// Every step of 1000 m or more is a multiple of 1000, so the integer division loses
        	// nothing.
        	if (this.scaleSpan >= 1000) {
            		this.scaleText = String.valueOf(this.scaleSpan / 1000) + "km";
        	} else {
            		this.scaleText = String.valueOf(this.scaleSpan) + "m";
        	}
        	// Estimated as characters * textSize / 1.5 instead of measuring: "500m" with textSize
        	// 30 gives 80 px.
        	this.textWidth = (int) ((double) (this.scaleText.length() * textSize) / 1.5);
        	log("scaleSpanMeter=" + this.scaleSpan
                + ",scaleSpanDesc=" + this.scaleText
                + ",scaleSpanPixel=" + this.scaleBarPixels);
        	// Setting 104 is the user's grid step in metres; 0 follows the bar.
        	this.userSpan = DispSettingAct.getIntSetting(this.context, 104, 0);
        	if (this.userSpan == 0) this.userSpan = this.scaleSpan;
        	this.gridSpacing = (int) ((float) this.userSpan * this.pixelsPerMeter);
        	int step = this.userSpan;
        	// labels[i] names the ring at (i + 1) * userSpan; from 1000 m up the km value goes
        	// through GpxUtil.formatOneDecimal.
        	for (int i = 0; i < 10; ++i) {
            		if (step >= 1000) {
                		this.labels[i] = GpxUtil.formatOneDecimal((float) step / 1000.0f) + "km";
            		} else {
                		this.labels[i] = String.valueOf(step) + "m";
            		}
            		step += this.userSpan;
        	}
        	this.firstLabel = this.labels[0];
        	// a map view has given its scale: grid and rings may draw (a map switch clears it)
        	this.initialized = true;
    	}

	/**
	 * The third argument times 1e6, divided by degreesPerUnit and zoomScale, is a longitude
	 * half-span in micro-degrees around centerX; updateFromGeoFixed passes a half width and pixels
	 * per degree here. E.g. 540 and 1000 at zoom 1 give 540000, a span 1.08 degrees wide.
	 */
	public final void updateFromDistance(int centerX, int origin, int distanceMeters,
        int screenWidth, float zoomScale, float degreesPerUnit)
	{
        	this.mode = 7;
        	this.screenWidthPx = screenWidth;
        	this.zoomScale = zoomScale;
        	float dist = (float)(1000000 * distanceMeters) / degreesPerUnit / zoomScale;
        	float[] meters = new float[3];
        	int baseLong = (int) ((float)centerX + dist);
        	int secondaryLong = (int) ((float)centerX - dist);
		// Both points lie on latitude origin / 1e6, so meters[0] is the east-west ground distance
		// across the span.
		Location.distanceBetween(origin / 1e6f,
			baseLong / 1e6f,
			origin / 1e6f,
			secondaryLong / 1e6f,
			meters);
	        this.updateScaleFromMeters(meters[0]);
        	// The unzoomed width over the span in degrees: 1080 px over 1.08 degrees gives 1000.
        	this.pixelsPerDegree = (float)screenWidth / zoomScale / ((float)baseLong / 1e6f - (float)secondaryLong / 1e6f);
        	ScaleBar.log("PPD=" + pixelsPerDegree);
    	}
	
	/**
	 * Converts (lonE6, centerX) to pixels at scale via GeoUtil, steps origin / zoomScale pixels
	 * left and right, converts both back to micro-degrees and measures them along latitude centerX
	 * / 1e6; update and updateFromGeoDefault pass the latitude as centerX and a half width as
	 * origin. E.g. origin 540 at zoom 2 spans 540 px.
	 */
	public final void updateFromScale(int lonE6, int centerX, int origin, int scale, int screenWidth, float zoomScale)
	{
		this.mode = 0;
		this.zoomScale = zoomScale;
	        ScaleBar.log("z=" + this.zoomScale);
    	        this.screenWidthPx = screenWidth;
		int[] dummyxy = new int[2];
        	GeoUtil.microDegToPixel(lonE6, centerX, scale, dummyxy);
        	float deltaPx = origin / this.zoomScale;
        	int leftX = (int) (dummyxy[0] - deltaPx);
		int rightX = (int) (deltaPx + dummyxy[0]);
		int[] longxy = new int[2];
		GeoUtil.pixelToMicroDeg(longxy, leftX, (float) dummyxy[1], scale);
		int leftLongMicro = longxy[0];
		GeoUtil.pixelToMicroDeg(longxy, rightX, (float) dummyxy[1], scale);
		int rightLongMicro = longxy[0];
		float[] meters = new float[3];
		float rightLon = rightLongMicro / 1e6f;
		float leftLon = leftLongMicro / 1e6f;
		Location.distanceBetween(centerX / 1e6f,
			rightLon,
			centerX / 1e6f,
			leftLon,
			meters);
		this.updateScaleFromMeters(meters[0]);
		// Uses the pixel span directly, which already includes zoomScale.
		this.pixelsPerDegree = (float)(rightX - leftX) / (rightLon - leftLon);
	        ScaleBar.log("PPD=" + this.pixelsPerDegree);
    	}

	/**
	 * Derives a longitude half-span from the per-zoom table YahooImageLoader.widthDegrees;
	 * updateFromGeoAerial passes longitude, latitude, half width, zoom index and screen width in
	 * that order.
	 */
	public final void updateFromZoomIndex(int centerX, int origin, int pixelWidth,
		int zoomIndex, int scale, float zoomScale)
	{
		this.mode = 4;
		this.zoomScale = zoomScale;
		// The parameter named scale is the screen width here.
		this.screenWidthPx = scale;
		int degLong = (int)(300.0 / YahooImageLoader.widthDegrees[zoomIndex]);
		// The int division truncates before zoomScale applies: pixelWidth 540 with degLong 600
		// gives 900000, 0.9 degrees each side.
		float delta = (float)(1000000 * pixelWidth / degLong) / zoomScale;
		float[] meters = new float[3];
		int rightLong = (int) ((float)centerX + delta);
		int leftLong = (int) ((float)centerX - delta);
		Location.distanceBetween(origin / 1e6f,
			rightLong / 1e6f,
			origin / 1e6f,
			leftLong / 1e6f,
			meters);
		this.updateScaleFromMeters(meters[0]);
		this.pixelsPerDegree = (float)scale / this.zoomScale
			/ ((float)rightLong / 1e6f - (float)leftLong / 1e6f);
		ScaleBar.log("PPD=" + this.pixelsPerDegree);
	}

	/**
	 * Draws up to ten rings round the GPS centre, or the view centre when centerX and centerY are
	 * 0, spaced gridSpacing apart and labelled from labels; centre and view size are multiplied by
	 * zoomScale first.
	 */
	public final void drawLabels(Canvas canvas, int offsetX, int offsetY, int originX,
		int originY, int pivotX, int pivotY,
		int pivotX2, int pivotY2)
	{
		if (!this.initialized && MapOverlay.showMeasure)
			this.initialized = true;
		if (this.userSpan == 0 || this.gridSpacing <= 50 || !this.initialized)
			return;
		int midY = pivotY2 / 2;
		int midX;
		// With a centre of (0, 0) the rings sit at mid-view; otherwise the centre is projected as
		// in drawGpsCircle.
		if (this.centerX == 0 && this.centerY == 0)
		{
			midX = pivotX2 / 2;
		}
		else
		{
			int posX = this.centerX;
			int posY = this.centerY;
			if (this.mode == 4)
			{
				posX += offsetX;
				posY += offsetY;
			}
			midX = (int) ((long) pivotX2 * (posX - originX) / pivotX);
			midY = (int) ((long) pivotY2 * (originY - posY) / pivotY);
		}
		int screenX = (int) ((float)midX * this.zoomScale);
		int screenY = (int) ((float)midY * this.zoomScale);
		int innerW = (int) ((float) pivotX2 * this.zoomScale);
		int innerH = (int) ((float) pivotY2 * this.zoomScale);
		boolean smallScale = MapOverlay.showMeasure;
		boolean useHash = (this.mode == 3);
		int radius = 0;
		int cx = screenX;
		int cy = screenY;
		int innerRight = screenX;
		int innerBottom = screenY;
		// Ring i has radius (i + 1) * gridSpacing; cx, cy, innerRight and innerBottom track its
		// bounding box.
		for (int i = 0; i < 10; ++i)
		{
			radius += this.gridSpacing;
			cx -= this.gridSpacing;
			innerRight += this.gridSpacing;
			cy -= this.gridSpacing;
			innerBottom += this.gridSpacing;
			// stop once the ring fully encloses the visible area
			if (cx < 0 && innerRight > innerW && cy < 0 && innerBottom > innerH)
				break;
			// A ring whose box misses the view is skipped, but larger rings are still tried.
			if (innerRight < 0 || cx > innerW ||
				innerBottom < 0 || cy > innerH)
				continue;
			String label = this.labels[i];
			boolean showText = DispSettingAct.isScaleShowDesc(this.context);
			// showMeasure draws both colours; otherwise mode 3 draws only white and other modes
			// only dark blue.
			if (smallScale || useHash)
			{
				// The white ring sits halfStroke inside the radius and the dark blue one
				// halfStroke outside, so the two lie side by side.
				canvas.drawCircle((float) screenX,
					(float) screenY,
					(float) (radius - halfStroke),
					whiteLinePaint);
				if (showText)
					canvas.drawText(label,
						(float) (screenX - radius + 6),
						(float) (screenY - 2),
						whiteLeftText);
			}
			if (smallScale || !useHash)
			{
				canvas.drawCircle((float) screenX,
					(float) screenY,
					(float) (halfStroke + radius),
					darkBluePaint);
				if (showText)
					canvas.drawText(label,
						(float) (screenX - radius + 4),
						(float) (screenY - 4),
						darkBlueLeftText);
			}
			// The innermost ring gets only its left label; outer rings also get right, bottom and
			// top labels.
			if (!showText || i <= 0)
				continue;
			if (smallScale || useHash)
			{
				canvas.drawText(label,
					(float) (screenX + radius - 6),
					(float) (screenY - 2),
					whiteRightText);
				canvas.drawText(label,
					(float) screenX,
					(float) (screenY + radius + textSize),
					whiteCenterText);
				canvas.drawText(label,
					(float) screenX,
					(float) (screenY - radius - 4),
					whiteCenterText);
			}
			if (smallScale || !useHash)
			{
				canvas.drawText(label,
					(float) (screenX + radius - 4),
					(float) (screenY - 4),
					darkBlueRightText);
				canvas.drawText(label,
					(float) (screenX - 2),
					(float) (screenY + radius + textSize - 2),
					darkBlueCenterText);
				canvas.drawText(label,
					(float) (screenX - 2),
					(float) (screenY - radius - 6),
					darkBlueCenterText);
			}
		}
	}

	// The same three updates in the forms the map views call.
	public final void update(int lonE6, int latE6, int origin, int zoom, int screenWidth, float zoomScale) {
		// The latitude goes in as updateFromScale's centerX, the latitude used for the distance.
		updateFromScale(lonE6, latE6, origin, zoom, screenWidth, zoomScale);
	}

	public final void draw(Canvas canvas, boolean hasGps) {
		drawScaleBar(canvas, hasGps);
	}

	public final void drawAt(int cursorX, int cursorY, Canvas canvas, boolean shiftMode) {
		drawGrid(cursorX, cursorY, canvas, shiftMode);
	}

	// The watch listener (wear.MobileDataListenerService) calls these, at zoom scale 1, and reads
	// the bar as scaleSpanPixels and scaleSpanMeters.
	public int scaleSpanPixels;
	public int scaleSpanMeters;

	/**
	 * Every update method overwrites mode with 7, 0 or 4, so the mode given here holds only until
	 * the first update.
	 */
	public ScaleBar(Context ctx, int mode) {
		this(ctx);
		this.mode = mode;
	}

	public final void updateFromGeoFixed(int lonE6, int latE6, int halfWidth, int screenWidth, float zoomScale, float pixelsPerDegree) {
		updateFromDistance(lonE6, latE6, halfWidth, screenWidth, zoomScale, pixelsPerDegree);
		// keepSpan runs after the update so the watch fields match the newly chosen bar.
		keepSpan();
	}

	public final void updateFromGeoAerial(int lonE6, int latE6, int halfWidth, int zoom, int screenWidth) {
		// The aerial and default forms fix zoomScale at 1.
		updateFromZoomIndex(lonE6, latE6, halfWidth, zoom, screenWidth, 1.0f);
		keepSpan();
	}

	public final void updateFromGeoDefault(int lonE6, int latE6, int halfWidth, int zoom, int screenWidth) {
		updateFromScale(lonE6, latE6, halfWidth, zoom, screenWidth, 1.0f);
		keepSpan();
	}

	private void keepSpan() {
		scaleSpanPixels = scaleBarPixels;
		scaleSpanMeters = scaleSpan;
	}
}
