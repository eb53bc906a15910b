/*
 * Carries coordinates and a flag to a MapViewCallback and calls its moveTo when run. A null view
 * makes run do nothing. A failing moveTo is rethrown as a RuntimeException only while
 * MainAct.debugMode is set, and is otherwise dropped.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.MainAct;

public final class ViewCallbackRunnable implements Runnable {
    public final View view;
    public final double latitude;
    public final double longitude;
    public final boolean flag;

    /**
     * The callback must also be a View, or this cast throws ClassCastException.
     */
    public ViewCallbackRunnable(MapViewCallback mapViewCallback, double latitude, double longitude, boolean flag) {
        this.view = (View) mapViewCallback;
        this.latitude = latitude;
        this.longitude = longitude;
        this.flag = flag;
    }

    @Override
    public final void run() {
        View view = this.view;
        if (view != null) {
            try {
                ((MapViewCallback) view).moveTo(this.latitude, this.longitude, this.flag);
            } catch (Exception e) {
                if (MainAct.debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
