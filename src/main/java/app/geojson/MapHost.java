/*
 * Connects the playback and tile-range events to the GL map activity. clear redraws the map with
 * the compass heading. onRangeChanged hands a changed tile range to the GeoJSON drawer and wakes
 * it.
 */
package app.geojson;

import com.selrovio.chizroid.gles20.GlesMapAct;

import app.ui.MapViewCallback;

/**
 * Playback callback for the map view; only clear and onRangeChanged do any work, and the other
 * overrides do nothing or return null.
 */
public final class MapHost implements MapViewCallback, TileRangeListener {
    public final GlesMapAct activity;

    public MapHost(GlesMapAct activity) {
        this.activity = activity;
    }

    @Override
    public void clear() {
        try {
            final TileRenderer renderer2 = activity.mapView.mapState;
            // The heading is the negated azimuth. When there is no reading, the previous heading
            // is kept.
            if (activity.compassSensor.getAzimuthDegrees() != null) {
                renderer2.heading = -activity.compassSensor.getAzimuthDegrees();
            }
            // Redraw only with the compass on, or a pending draw with heading and touch offset
            if (!activity.compassEnabled && !(renderer2.hasPendingDraw && renderer2.heading != null && (renderer2.touchX != 0 || renderer2.touchY != 0))) return;
            activity.mapView.panMap(0, 0, false);
        } catch (Exception e) {
            // Exceptions are rethrown only when debug logging is on; otherwise this redraw is
            // skipped.
            if (GlesMapAct.debugLog) {
                throw e;
            }
        }
    }

    /**
     * The five values are stored and the drawer is woken only when at least one differs, and
     * nothing happens when mapLoader is null. drawPending is set before one drawPermit release, so
     * the drawer wakes once per real change rather than on every call.
     */
    public void onRangeChanged(int layerStackOffset, int horizontalCount, int verticalCount, int topTileX, int topTileY) {
        final GeoJsonDrawer mapLoader = activity.mapLoader;
        if (mapLoader != null && (mapLoader.startX != horizontalCount || mapLoader.startY != verticalCount || mapLoader.endX != topTileX || mapLoader.endY != topTileY || mapLoader.zoomLevel != layerStackOffset)) {
            mapLoader.drawPending = true;
            mapLoader.startX = horizontalCount;
            mapLoader.startY = verticalCount;
            mapLoader.endX = topTileX;
            mapLoader.endY = topTileY;
            mapLoader.zoomLevel = layerStackOffset;
            mapLoader.drawPermit.release();
        }
    }

    @Override
    public int[] getSelectedIds() { return null; }

    @Override
    public void refresh() {}
    @Override
    public double[] getCenter() { return null; }
    @Override
    public void dismiss() {}
    @Override
    public void moveTo(double latitude, double longitude, boolean withFade) {}
    @Override
    public void setVisible(boolean visible) {}
}
