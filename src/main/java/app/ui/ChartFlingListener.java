/*
 * Turns fling gestures on the chart screen into navigation: a leftward horizontal fling finishes
 * the activity, and vertical flings step the chart forward or back unless noTime is set. Every
 * path returns false, so the fling is never reported as consumed, and exceptions are swallowed.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selrovio.chizroid.ChartAct;

public final class ChartFlingListener extends GestureDetector.SimpleOnGestureListener {
    public final ChartAct activity;

    public ChartFlingListener(ChartAct chartAct) {
        this.activity = chartAct;
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        ChartAct.log("onFling");
        StringBuilder sb = new StringBuilder();
        sb.append("Fling. dist=");
        sb.append(motionEvent.getX() - motionEvent2.getX());
        sb.append(",ydist=");
        sb.append(motionEvent.getY() - motionEvent2.getY());
        sb.append(",v=");
        sb.append(f2);
        ChartAct.log(sb.toString());
        try {
            // horizontal swipe closes the chart, vertical swipe switches it
            if (Math.abs(motionEvent.getY() - motionEvent2.getY()) < 250.0f && motionEvent.getX() - motionEvent2.getX() > 80.0f && Math.abs(f) > 100.0f) {
                this.activity.finish();
            }
            if (Math.abs(motionEvent.getX() - motionEvent2.getX()) > 250.0f) {
                return false;
            }
            // Upward flings (the end more than 80 px above the start) pass 1, downward ones pass
            // -1.
            if (motionEvent.getY() - motionEvent2.getY() > 80.0f && Math.abs(f2) > 100.0f) {
                ChartAct chartAct = this.activity;
                if (!chartAct.noTime) {
                    chartAct.switchChart(1, false);
                }
            } else if (motionEvent2.getY() - motionEvent.getY() > 80.0f && Math.abs(f2) > 100.0f) {
                ChartAct chartAct2 = this.activity;
                if (!chartAct2.noTime) {
                    chartAct2.switchChart(-1, false);
                }
            }
            return false;
        } catch (Exception unused) {
        }
        return false;
    }
}
