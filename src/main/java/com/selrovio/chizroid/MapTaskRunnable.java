/*
 * Refreshes the main activity's info panel, and does nothing when the activity or the panel is not
 * set.
 */
package com.selrovio.chizroid;

final class MapTaskRunnable implements Runnable {

    final ExternalMapView mapView;

    MapTaskRunnable(ExternalMapView mapView) {
        this.mapView = mapView;
    }

    public final void run() {
        if(mapView.mainAct != null && mapView.mainAct.infoPanel != null)
            mapView.mainAct.infoPanel.refresh();
    }

}
