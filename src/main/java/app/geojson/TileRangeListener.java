/*
 * A single-method callback whose four bounds are tile indices at the zoom passed with them.
 */
package app.geojson;

/**
 * Told by TileRenderer.updateVisibleTiles which tile range (at a zoom level) is in view.
 */
public interface TileRangeListener {
    void onRangeChanged(int zoom, int minTileX, int minTileY, int maxTileX, int maxTileY);
}
