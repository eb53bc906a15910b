/*
 * Computes the layout and axis scales for a chart of track data drawn on a Canvas. prepare reads
 * the canvas size, the paddings, the times and distances arrays, maxHeight and maxAltitude, then
 * stores the plot area and a round gridline step for each axis. The xFor and yFor methods map
 * seconds, meters and elevations to pixels from those stored values, so prepare must run before
 * them and again whenever the canvas or data change. The constructor builds the shared paints
 * through initPaints.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public final class ChartUtil {
    public final Context context;

    // Layout dimensions (set during prepare())
    public int canvasWidth = 0;
    public int plotWidth = 0;
    public int plotHeight = 0;

    // Paint objects
    public Paint labelPaint;
    public Paint profilePaint;
    public Paint fillPaint;

    public boolean debug;
    public int backgroundColor;
    public int heightStep;
    public int maxHeight;
    public int[] maxValues;
    public Paint gridPaint;
    public boolean showGrid;
    public boolean wide;
    public int altitudeStep;
    public int timeStep;
    public int timeSpanMin;
    public int distRangeMeter;
    public Paint cursorPaint;
    public float density;
    public Paint markerPaint;
    public int maxAltitude;
    public boolean showLabels;
    public boolean drawLabels;
    public int topPad;
    public int xOffset;
    public int rightPad;
    public int bottomPad;
    public int extraPad;
    /**
     * Cumulative elapsed seconds per point; prepare reads only the last entry as the total span,
     * so the array must be non-empty.
     */
    public int[] times;
    /**
     * Cumulative meters per point; as with times, only the last entry is read, and an empty array
     * throws in prepare.
     */
    public int[] distances;
    public int[] altitudes;
    public int distStep;

    public ChartUtil(Context context) {
        this.context = context;
        this.initPaints();
    }

    /**
     * Picks the step for the first threshold that maxRange exceeds, so bounds are exclusive: 950
     * gives 100, exactly 1000 also gives 100, and 1001 gives 200. Zero or negative ranges give 10.
     */
    public static int niceStep(int maxRange) {
        int step;
        if (maxRange > 8000) step = 1000;
        else if (maxRange > 4000) step = 500;
        else if (maxRange > 1000) step = 200;
        else if (maxRange > 800) step = 100;
        else if (maxRange > 400) step = 50;
        else if (maxRange > 100) step = 20;
        else step = 10;
        return step;
    }

    public final void prepare(Canvas canvas) {
        this.canvasWidth = canvas.getWidth();
        int h = canvas.getHeight();

        // Horizontal padding
        int i2 = this.wide ? 5 : 1;
        int horizontalPad = 7;
        // The left margin scales with density and is five times wider in wide mode: at density
        // 2.0, wide gives 7*5*2 = 70 px, otherwise 14 px.
        this.xOffset = (int) (horizontalPad * i2 * this.density);
        this.plotWidth = (this.canvasWidth - this.xOffset) - this.rightPad;

        // Vertical padding
        int verticalPad = h - this.topPad;
        int verticalPad2 = this.bottomPad;
        int verticalPad3 = this.extraPad;
        // The y mappers add topPad + extraPad back, so a zero value lands at h - bottomPad, the
        // bottom of the plot.
        this.plotHeight = (verticalPad - verticalPad2) - verticalPad3;

        // Height step
        this.heightStep = niceStep(this.maxHeight);

        // Altitude step
        int step;
        // The same ladder as niceStep, extended with larger steps above 10000; for example, a
        // maxAltitude of 45000 gives 5000.
        if (this.maxAltitude > 100000) step = 20000;
        else if (this.maxAltitude > 80000) step = 10000;
        else if (this.maxAltitude > 40000) step = 5000;
        else if (this.maxAltitude > 10000) step = 2000;
        else if (this.maxAltitude > 8000) step = 1000;
        else if (this.maxAltitude > 4000) step = 500;
        else if (this.maxAltitude > 1000) step = 200;
        else if (this.maxAltitude > 800) step = 100;
        else if (this.maxAltitude > 400) step = 50;
        else if (this.maxAltitude > 100) step = 20;
        else step = 10;
        this.altitudeStep = step;

        // Time step
        int timeRangeBySec = this.times[this.times.length - 1];
        // Whole minutes plus one, so with a non-negative last time the span is at least 1 and
        // xForTime cannot divide by zero: 150 s gives 3 min, 3600 s gives 61.
        this.timeSpanMin = (timeRangeBySec / 60) + 1;

        if (debug) Log.d("**hklog ChartUtil", "timeRangeBySec=" + timeRangeBySec + ",timeSpanMin=" + this.timeSpanMin);

        int timeStepMin;
        // Minute gridline spacing; with the 61-minute span above, 61 > 50 picks 10 minutes.
        if (this.timeSpanMin > 600) timeStepMin=120;
        else if (this.timeSpanMin > 300) timeStepMin=60;
        else if (this.timeSpanMin > 100) timeStepMin=30;
        else if (this.timeSpanMin > 50) timeStepMin=10;
        else if (this.timeSpanMin > 9) timeStepMin=5;
        else timeStepMin=1;
        this.timeStep = timeStepMin;

        // Distance step
        // At least 1 m: a track that never moves (one point) would divide by zero in the distance
        // scales.
        this.distRangeMeter = Math.max(1, this.distances[this.distances.length-1]);
        if (debug) Log.d("**hklog ChartUtil", "distRangeByMeter=" + this.distRangeMeter);

        // Meter gridline spacing, again with exclusive thresholds: 12000 m picks 2000, and exactly
        // 10000 m picks 1000.
        if (this.distRangeMeter > 1000000) this.distStep = 200000;
        else if (this.distRangeMeter > 500000) this.distStep = 100000;
        else if (this.distRangeMeter > 200000) this.distStep = 50000;
        else if (this.distRangeMeter > 100000) this.distStep = 20000;
        else if (this.distRangeMeter > 50000) this.distStep = 10000;
        else if (this.distRangeMeter > 20000) this.distStep = 5000;
        else if (this.distRangeMeter > 10000) this.distStep = 2000;
        else if (this.distRangeMeter > 5000) this.distStep = 1000;
        else if (this.distRangeMeter > 2000) this.distStep = 500;
        else if (this.distRangeMeter > 1000) this.distStep = 200;
        else this.distStep = 100;

    }

    // Convert elapsed time (seconds) to screen X
    public final int xForTime(int seconds) {
        // Multiplies before dividing, so the integer divisions lose little: plotWidth 600, 1800 s
        // and a 61-minute span give 1800*600/61/60 = 295 px past xOffset. Because timeSpanMin
        // rounds the span up, the last point lands short of the right edge.
        return this.xOffset + seconds * this.plotWidth / this.timeSpanMin / 60;
    }

    // Convert elevation (m) to screen Y
    public final int yForElevation(int elev) {
        // A maxHeight of zero throws ArithmeticException; prepare keeps distRangeMeter, which
        // yForDistance divides by, at 1 or more.
        return topPad + extraPad + plotHeight - plotHeight * elev / maxHeight;
    }

    // Convert distance (m) to screen Y
    public final int yForDistance(int meters) {
        // Larger distances sit higher on screen: with plotHeight 300, 6000 m of a 12000 m range
        // gives topPad + extraPad + 150.
        return topPad + extraPad + plotHeight
                - plotHeight * meters / distRangeMeter;
    }

    public final int yForMax(int anInt) {
        int y;
        // A zero maxAltitude returns 0, the canvas top, instead of dividing; otherwise this is the
        // yForElevation mapping scaled by maxAltitude.
        if (this.maxAltitude == 0) {
            y = 0;
        } else {
            y = this.topPad + this.extraPad + this.plotHeight - ((anInt * this.plotHeight) / this.maxAltitude);
        }
        return y;
    }

    public final void initPaints() {
        // This is set first because fillPaint copies backgroundColor at the end of this method.
        backgroundColor = Color.BLACK;

        // Text color
        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setAntiAlias(true);

        // Elevation line
        profilePaint = new Paint();
        profilePaint.setStyle(Paint.Style.STROKE);
        profilePaint.setColor(Color.YELLOW);
        profilePaint.setAntiAlias(true);
        profilePaint.setStrokeWidth(1.5f);

        // Grid
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xff888888);
        // Grid lines skip anti-aliasing, unlike the label, profile, cursor and marker paints.
        gridPaint.setAntiAlias(false);

        // Cursor line
        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.CYAN);
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStrokeWidth(1);

        // Marker color
        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.parseColor("#9370DB"));
        markerPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(backgroundColor);
        fillPaint.setAntiAlias(false);
    }
}
