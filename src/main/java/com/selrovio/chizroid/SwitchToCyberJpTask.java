/*
 * When the view's mainAct is null, nothing happens. Otherwise the activity is asked to change its
 * map mode with fixed arguments.
 */
package com.selrovio.chizroid;

/**
 * Posted by YahooMapView when the chosen level is one the GSI map serves: the activity switches
 * to map type 0 at the same place, as MapViewTask4 switches the GSI map to type 2.
 */
final class SwitchToCyberJpTask implements Runnable {
    final YahooMapView view;

    SwitchToCyberJpTask(YahooMapView view) {
        this.view = view;
    }

    public final void run() {
        if (view.mainAct != null) {
            view.mainAct.changeMapMode(0, null, false);
        }
    }
}
