/*
 * Switches the view to another map and keeps a similar ground scale by converting the zoom with
 * the ratio of the two map scales, clamped to the view's zoom range.
 */
package com.selrovio.chizroid;

final class MapSwitchRunnable implements Runnable {

    final ExternalMapView mapView;
    final MapInfo mapEntry;

    MapSwitchRunnable(ExternalMapView mapView, MapInfo mapEntry) {
        this.mapView = mapView;
        this.mapEntry = mapEntry;
    }

    public final void run() {
        ExternalMapView.logDebug("SW mapId");

        // 地図の縮尺比でズームを換算
        float ratio = mapView.mapScale / mapEntry.scale;
        // For example, mapScale 25000, entry scale 50000 and zoom 8 give a ratio of 0.5 and a zoom
        // of 4; the cast truncates toward zero.
        int zoom = (int) (mapView.zoom * ratio);
        if (zoom < ExternalMapView.minZoom) zoom = ExternalMapView.minZoom;
        else if( zoom > ExternalMapView.maxZoom ) zoom = ExternalMapView.maxZoom;
        mapView.mapId = mapEntry.id;

        ExternalMapView.applyMapInfo(mapView, mapEntry);
        if (mapView.tileLoader != null) mapView.tileLoader.switchMap(mapEntry.id, mapEntry);

        // The zoom is applied last, after the map id, map info and tile loader have switched.
        mapView.setZoom(zoom, true);
    }

}
