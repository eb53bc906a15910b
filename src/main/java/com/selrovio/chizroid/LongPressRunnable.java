/*
 * Applies a changed zoom range once the zoom dialog closes: it reads range 7 from Storage, stores
 * the threshold and the two tile zoom levels, picks the tile zoom that fits the current zoom, and
 * redraws.
 */
package com.selrovio.chizroid;

final class LongPressRunnable implements Runnable {

    final MapGestureListener listener;

    LongPressRunnable(MapGestureListener listener) {
        this.listener = listener;
    }

    public final void run() {
        MapRange mapRange = Storage.getZoomRange(listener.mapView.mainAct, 7);

        listener.mapView.zoomThreshold = CyberJpMapView.zoomValues[mapRange.index];
        // limit and size go through zoomIndexMap first, while index is used directly on
        // zoomValues.
        TileMapView.zoomPrimary =  CyberJpMapView.zoomValues[CyberJpMapView.zoomIndexMap[mapRange.limit]];
        TileMapView.zoomSecondary =  CyberJpMapView.zoomValues[CyberJpMapView.zoomIndexMap[mapRange.size]];

        // A zoom equal to the threshold already gets the primary tile zoom.
        listener.mapView.tileZoomValue = 	listener.mapView.zoomValue >= listener.mapView.zoomThreshold ?  TileMapView.zoomPrimary :  TileMapView.zoomSecondary;
        listener.mapView.refresh();
    }
}
