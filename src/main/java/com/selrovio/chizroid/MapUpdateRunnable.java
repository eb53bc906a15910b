/*
 * Pushes the current zoom step and tile zoom to the main activity, redraws, then requests tiles
 * around the center tile at that zoom. Nothing happens without an activity.
 */
package com.selrovio.chizroid;

final class MapUpdateRunnable implements Runnable {
    final ExternalMapView mapView;

    MapUpdateRunnable(ExternalMapView mapView) {
        this.mapView = mapView;
    }

    public final void run() {
        if(mapView.mainAct != null) {
            mapView.mainAct.updateZoom(mapView.zoomStep, mapView.tileZoom);
            mapView.refresh();
            TileImageLoader3.requestLoad(mapView.centerTileX, mapView.centerTileY, mapView.tileZoom);
        }
    }
}
