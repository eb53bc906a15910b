/*
 * Compares the reported range and zoom with those the player last took. Only a difference is
 * written into the GeoJsonDrawer, followed by one release of its drawPermit, so repeated reports
 * of the same range add no permits. A null player makes the report a no-op.
 */
package com.selrovio.chizroid.gles20;

import app.geojson.GeoJsonDrawer;
import app.geojson.TileRangeListener;

/**
 * The VR screen's tile range listener: a change of the shown tile range or zoom wakes the VR
 * screen's loader, as MapHost does for the 3D map.
 */
final class TouchForwarder implements TileRangeListener {

    final VrMapAct activity;

    TouchForwarder(final VrMapAct activity) {
        this.activity = activity;
    }

    @Override
    public void onRangeChanged(int zoom, int startX, int startY, int endX, int endY) {
        final GeoJsonDrawer loader = activity.player;
        if (loader != null && (loader.startX != startX || loader.startY != startY || loader.endX != endX || loader.endY != endY || loader.zoomLevel != zoom)) {
            // drawPending and the new bounds are set before the release, so they are already in
            // place for whoever takes the permit.
            loader.drawPending = true;
            loader.startX = startX;
            loader.startY = startY;
            loader.endX = endX;
            loader.endY = endY;
            loader.zoomLevel = zoom;
            loader.drawPermit.release();
        }
    }
}
