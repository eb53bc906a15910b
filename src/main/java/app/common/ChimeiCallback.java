/*
 * Turns each reported place into a marker and a waypoint on the drawer's shared lists, skipping
 * places whose name and coordinates that drawer has already seen.
 */
package app.common;

import app.geojson.GeoJsonDrawer;
import app.geojson.TileMarker;
import app.ui.GeoUtil;
import app.ui.TextBuilder;
import app.ui.Waypoint;

/**
 * Receives the place names (chimei) that BookmarkImporter.loadCell reads from one GeoJSON tile
 * for GeoJsonDrawer.loadVisibleChimei: each new name becomes a waypoint in chimeiInfos and, at the
 * same index, a marker in chimeiPoints, flagged (enabled) and outlined in the colour of its type.
 */
public final class ChimeiCallback implements TextBuilder {
    public final Object drawer;
    public final int[] pixel;
    public final int level;

    public ChimeiCallback(GeoJsonDrawer drawer, int[] pixel, int level) {
        this.drawer = drawer;
        this.pixel = pixel;
        this.level = level;
    }

    @Override
    public void addPoint(String name, String type, double lat, double lon) {
        GeoJsonDrawer d = (GeoJsonDrawer) drawer;
        // The key joins name, latitude and longitude, so the same name at another spot is still
        // added. When add reports the key as already present, the call ends here.
        if (!d.chimeiKeys.add(name + "," + lat + "," + lon)) return;
        // Degrees become microdegrees, truncated toward zero (35.5 gives 35500000). pixel is
        // overwritten on every call, so its two values are copied out at once.
        GeoUtil.latLonToPixel((int) (lon * 1E6), (int) (lat * 1E6), level, pixel);
        TileMarker marker = new TileMarker();
        marker.pixelX = pixel[0];
        marker.pixelY = pixel[1];
        marker.enabled = true;
        Integer color = (Integer) d.chimeiColors.get(type);
        marker.lastFrame = color != null ? color : 0xFFFFFFFF;
        Waypoint wp = new Waypoint();
        wp.name = name;
        wp.lat = lat;
        wp.lon = lon;
        wp.iconId = 32767;
        wp.rank = -1000;
        // Both lists grow together in every accepted call, so a marker and its waypoint keep the
        // same index.
        d.chimeiPoints.add(marker);
        d.chimeiInfos.add(wp);
    }
}
