/*
 * Does deferred work once the map has settled. After guards on the loader, activity and overlay
 * state, it proceeds while a scroll animation runs, when the last move is over a second old and
 * newer than the last handled one, or when forced. It then calls onStable, frees memory and clears
 * caches unless animating, redraws if needed, updates overlays with a redraw callback, and may
 * start an altitude lookup whose text ScreenStableStatusCallback shows.
 */
package com.selrovio.chizroid;

final class ScreenStableRunnable implements Runnable {

    final ExternalMapView mapView;

    ScreenStableRunnable(ExternalMapView mapView) {
        this.mapView = mapView;
    }

    public final void run() {
        boolean redraw;
        if(mapView.tileLoader != null && mapView.mainAct != null) {
            if (mapView.overlayState == null) return;
            // Comparing with lastStableTime handles each move once: a move at 5000, a run at 6200
            // and lastStableTime 4000 pass, and lastStableTime becomes 5000, so later runs skip
            // until a newer move.
            if ((mapView.mainAct.scrollAnimation != null && !mapView.mainAct.scrollAnimation.finished)
                    || (System.currentTimeMillis() > MapOverlay.lastMoveTime + 1000L && MapOverlay.lastMoveTime > mapView.lastStableTime)
                    || MapOverlay.forceStable) {
                ExternalMapView.logDebug("EX: calledScreenStable");

                if( MapOverlay.forceStable) MapOverlay.forceStable = false;
                mapView.lastStableTime = MapOverlay.lastMoveTime;
                CyberJpMapView.onStable( mapView.mainAct );

                // The pending flag is consumed here, so each request causes at most one redraw
                // from this run.
                if( MapOverlay.redrawPending ) {
                    redraw = true;
                    MapOverlay.redrawPending = false;
                } else redraw = false;

                // スクロールアニメーション中は重い処理をしない
                final boolean animating = mapView.mainAct.scrollAnimation != null && !mapView.mainAct.scrollAnimation.finished;
                if( !animating ) {
                    ExternalMapView.logDebug("force GC");
                    System.gc();
                    if( Storage.getV3cdm( mapView.mainAct ) == 1 ) CacheDeleter.start3(mapView.mainAct);
                    // When reduceMemory reports true, a redraw is forced even if none was pending.
                    if( CyberJpMapView.reduceMemory(mapView.mainAct, mapView.overlayState) ) redraw = true;
                }

                if(redraw) mapView.refresh();

                ExternalMapView.logDebug("skipTrackPoint:" + mapView.mainAct.skipTrackPoints.size());
                CyberJpMapView.updateOverlays(mapView.mainAct, mapView.overlayState, new ScreenStableRedrawRunnable(this), animating, mapView.centerTileX, mapView.centerTileY );
                if( !animating && DispSettingAct.getAltitudeMode(mapView.mainAct) == 2 ) {
                    //非同期
                    int track = 3;
                    // Center coordinates are held in millionths of a degree, so 35500000 becomes
                    // 35.5.
                    AltitudeFetcher.fetch(mapView.mainAct, (float) (mapView.centerLatE6 / 1E06), (float) (mapView.centerLonE6 / 1E06), track, new ScreenStableStatusCallback(this));
                }

            }
        }

    }
}
