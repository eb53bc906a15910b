/*
 * Limits redraws: a refresh is skipped while the last one is under 1.5 seconds old and tiles are
 * still pending or no loader exists.
 */
package com.selrovio.chizroid;

final class MapThrottleRunnable implements Runnable {

    final ExternalMapView mapView;

    MapThrottleRunnable(ExternalMapView mapView) {
        this.mapView = mapView;
    }

    public final void run() {
        long now = System.currentTimeMillis();
        // 1.5秒以内で読込待ちがあれば再描画しない
        if ((now < mapView.lastRefreshTime + 1500L) && (mapView.tileLoader == null || mapView.tileLoader.getPendingCount() > 0))
            return;
        // For example, with the last refresh at 10000 ms, a run at 11000 with 3 pending tiles
        // returns early, while a run at 11600 redraws and records 11600.
        mapView.lastRefreshTime = now;
        mapView.refresh();
    }


}
