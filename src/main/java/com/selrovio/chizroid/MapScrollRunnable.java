/*
 * Moves the map once by a fixed offset, set at construction, through ExternalMapView.moveMap.
 */
package com.selrovio.chizroid;

final class MapScrollRunnable implements Runnable {

    final ExternalMapView mapView;
    final int offsetX;
    final int offsetY;

    MapScrollRunnable(ExternalMapView mapView, int offsetX, int offsetY) {
        this.mapView = mapView;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void run() {
        ExternalMapView.moveMap(mapView, offsetX, offsetY);
    }

}
