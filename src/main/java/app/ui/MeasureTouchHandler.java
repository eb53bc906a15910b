/*
 * On each ACTION_DOWN, undoes the last measuring point. When rollbackLastPoint reports true, the
 * activity's measure is cleared, and the overlay is refreshed either way.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.MainAct;

public final class MeasureTouchHandler implements View.OnTouchListener {
    public final GeoMeasure measure;
    public final MainAct act;

    public MeasureTouchHandler(GeoMeasure geoMeasure, MainAct mainAct) {
        this.measure = geoMeasure;
        this.act = mainAct;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == 0) {
            if (this.measure.rollbackLastPoint()) {
                this.act.geoMeasure = null;
                GeoMeasure.debugLog("geoMeasure = null");
            }
            this.act.refreshOverlay();
        }
        // Returns false so the touch still reaches the view's own handling.
        return false;
    }
}
