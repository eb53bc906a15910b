/*
 * Draws one chart page from the static ChartAct.chartData, mapping data values to pixels through
 * its scale helpers and margins. onDraw rebuilds those scales whenever the canvas size changes. It
 * then paints the background, x-axis, y-axis and data in that order, so the y-axis fill blanks the
 * left margin before the data is drawn. inMinutes selects time or distance on the x-axis and mode
 * selects the series; the activity sets both before invalidating.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import app.ui.ChartUtil;

public class ChartView extends View {
    public int viewWidth = 0;
    public int viewHeight = 0;

    public boolean inMinutes;
    public int mode;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (MainAct.debugMode) Log.d("**chiz ChartView", "new ChartView");
    }

    /**
     * Picks the x series (seconds or meters) and the y series by mode: mode 0 is distance, mode 1
     * is smoothed speed drawn as a filled area, and mode 2 is rank means drawn as a line.
     */
    public final void drawGraph(Canvas canvas) {
        ChartUtil data = ChartAct.chartData;
        boolean inMinutes = this.inMinutes;
        int mode = this.mode;

        int[] sDat = inMinutes ? data.times : data.distances;
        int[] hDat;
        Path path = null;

        if (mode == 0) {
            hDat = data.distances;
        } else if (mode == 1) {
            hDat = data.altitudes;
            path = new Path();
        } else {
            hDat = data.maxValues;
        }

        // Hold the previous point's data values, not pixels; each segment converts both of its
        // ends afresh.
        int lastXpix = 0, lastYpix = 0;

        if (path != null) {
            // The filled area starts at the bottom-left corner of the plot, one pixel inside the
            // axes.
            path.moveTo(data.xOffset + 1, data.plotHeight + data.extraPad + data.topPad - 1);
        }

        for (int i = 0; i < hDat.length; i++) {
            int thisX = sDat[i];
            int thisY = hDat[i];

            // Each segment joins the previous point to this one, so drawing begins at the second
            // point.
            if (i != 0) {
                // X軸座標用計算
                int thisXpix = 0, lastXpix2 = 0;
                if (inMinutes) {
                    thisXpix = data.xForTime(thisX);
                    lastXpix2 = data.xForTime(lastXpix);
                } else {
                    // Example: with plotWidth 600 and distRangeMeter 12000, 3000 m lands at
                    // xOffset + 150.
                    thisXpix = data.xOffset + data.plotWidth * thisX / data.distRangeMeter;
                    lastXpix2 = data.xOffset + data.plotWidth * lastXpix / data.distRangeMeter;
                }

                // Y軸座標用計算
                int thisYpix, lastYpix2;
                if (mode == 0) {
                    thisYpix = data.yForDistance(thisY);
                    lastYpix2 = data.yForDistance(lastYpix);
                } else if (mode == 1) {
                    thisYpix = data.yForMax(thisY);
                    lastYpix2 = data.yForMax(lastYpix);
                } else {
                    thisYpix = data.yForElevation(thisY);
                    lastYpix2 = data.yForElevation(lastYpix);
                }

                if (path != null) {
                    path.lineTo(thisXpix, thisYpix);
                } else {
                    canvas.drawLine(lastXpix2, lastYpix2, thisXpix, thisYpix, data.cursorPaint);
                }
            }

            lastXpix = thisX;
            lastYpix = thisY;
        }

        if (path != null) {
            // Closes the area along the bottom edge back to its start before filling.
            path.lineTo(data.canvasWidth - data.rightPad, data.plotHeight + data.extraPad + data.topPad - 1);
            path.lineTo(data.xOffset + 1, data.plotHeight + data.extraPad + data.topPad - 1);
            canvas.drawPath(path, data.markerPaint);
        }
    }

    /**
     * Draws the baseline, puts the unit label past its right end, and places a tick with a label
     * every step from 0 until a tick would fall past the plot's right edge; the step must be
     * positive for the loop to end.
     */
    public final void drawXAxis(Canvas canvas) {
        ChartUtil data = ChartAct.chartData;
        Context context = this.getContext();
        boolean inMinutes = this.inMinutes;

        canvas.drawLine(data.xOffset, data.plotHeight + data.extraPad + data.topPad,
                data.canvasWidth - data.rightPad,
                data.plotHeight + data.extraPad + data.topPad,
                data.profilePaint);

        if (data.showLabels) {
            String dispStr = context.getString(inMinutes ? R.string.cv_axis_desc_min : R.string.cv_axis_desc_km);
            canvas.drawText(dispStr,
                    data.canvasWidth - data.rightPad + 5,
                    data.plotHeight + 1.2f * data.extraPad + data.topPad, data.labelPaint);
        }

        int step = inMinutes ? data.timeStep : data.distStep;
        for (int value = 0; ; value += step) {
            int xLine;
            if (inMinutes) {
                // Steps count minutes while the times are in seconds, hence the factor 60.
                xLine = data.xForTime(value * 60);
            } else {
                xLine = data.xOffset + data.plotWidth * value / data.distRangeMeter;
            }
            if (xLine > data.xOffset + data.plotWidth) {
                break;
            }
            canvas.drawLine(
                    xLine, data.plotHeight + data.extraPad + data.topPad - 5,
                    xLine, data.plotHeight + data.extraPad + data.topPad,
                    data.gridPaint);
            if (data.showLabels) {
                String dispStr;
                if (inMinutes) {
                    dispStr = String.valueOf(value);
                } else {
                    int dispKm = value / 1000;
                    // Shows meters as kilometers: 2500 gives 2.5, and at 100 km or more the
                    // decimal is dropped, so 150000 gives 150.
                    dispStr = dispKm >= 100 ? String.format("%d", dispKm) : String.format("%.1f", value / 1000f);
                }
                canvas.drawText(dispStr, xLine - 5, data.plotHeight + data.extraPad + data.topPad + data.extraPad, data.labelPaint);
            }
        }
    }

    /**
     * Draws the left axis and blanks the margin to its left, then writes the unit and title. It
     * then places a grid line and label every step from 0 upward until a line would sit above the
     * top of the plot.
     */
    public final void drawYAxis(Canvas canvas) {
        ChartUtil data = ChartAct.chartData;
        Context context = this.getContext();
        int mode = this.mode;

        canvas.drawLine(data.xOffset, data.topPad + data.extraPad,
                data.xOffset, data.topPad + data.extraPad + data.plotHeight,
                data.profilePaint);
        canvas.drawRect(0, 0, data.xOffset - 1, data.topPad + data.extraPad + data.plotHeight + 1, data.fillPaint);
        String titleStr;
        if (data.drawLabels) {
            String dispStr;
            if (mode == 0) {
                dispStr = context.getString(R.string.cv_axis_desc_km);
                titleStr = context.getString(R.string.cv_title_distance);
            } else if (mode == 1) {
                dispStr = context.getString(R.string.cv_axis_desc_kmhour);
                titleStr = context.getString(R.string.cv_title_speed);
            } else {
                dispStr = context.getString(R.string.cv_axis_desc_m);
                titleStr = context.getString(R.string.cv_title_altitude);
            }

            canvas.drawText(dispStr,
                    data.xOffset - 0.2f * data.extraPad,
                    data.topPad + 0.8f * data.extraPad, data.labelPaint);
        } else {
            titleStr = "";
        }
        if (data.showGrid) {
            canvas.drawText(titleStr,
                    data.xOffset + data.plotWidth / 3,
                    0.8f * data.extraPad + data.topPad, data.labelPaint);
        }

        // Each mode takes its own step from chartData; the step must be positive for the loop to
        // end.
        int step = mode == 0 ? data.distStep : mode == 1 ? data.altitudeStep : data.heightStep;
        for (int value = 0; ; value += step) {
            int yLine;
            if (mode == 0) {
                yLine = data.yForDistance(value);
            } else if (mode == 1) {
                yLine = data.yForMax(value);
            } else {
                yLine = data.yForElevation(value);
            }
            if (yLine < data.topPad + data.extraPad) {
                break;
            }
            // Skips the grid line at 0, where the x-axis already lies.
            if (value != 0) {
                canvas.drawLine(data.xOffset, yLine,
                        data.canvasWidth - data.rightPad, yLine,
                        data.gridPaint);
            }
            if (data.drawLabels) {
                String dispStr;
                if (mode == 0) {
                    int dispKm = value / 1000;
                    dispStr = dispKm >= 100 ? String.format("%d", dispKm) : String.format("%.1f", value / 1000f);
                } else if (mode == 1) {
                    int dispKm = value / 1000;
                    dispStr = dispKm >= 100 ? String.format("%d", dispKm) : String.format("%.1f", value / 1000f);
                } else {
                    dispStr = String.valueOf(value);
                }
                canvas.drawText(dispStr, 5, yLine + 0.2f * data.extraPad, data.labelPaint);
            }
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // Distance is not plotted against distance, so mode 0 becomes 1 when the x-axis is
        // distance.
        if (!inMinutes && mode == 0) {
            mode = 1;
        }
        // Scales are rebuilt only when the canvas size differs from the last draw, as on the first
        // draw or after rotation.
        if (viewWidth != canvas.getWidth() || viewHeight != canvas.getHeight()) {
            if (MainAct.debugMode)
                Log.d("**chiz ChartView", "onDraw: resize process start");
            viewWidth = canvas.getWidth();
            viewHeight = canvas.getHeight();
            ChartAct.chartData.prepare(canvas);
            if (MainAct.debugMode)
                Log.d("**chiz ChartView", "onDraw: resize process finish");
        }
        canvas.drawColor(ChartAct.chartData.backgroundColor);
        drawXAxis(canvas);
        drawYAxis(canvas);
        drawGraph(canvas);
    }
}
