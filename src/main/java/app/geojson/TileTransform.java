/*
 * Holds a tile set with its pixel origin and per-axis scale at one zoom level.
 */
package app.geojson;

import app.ui.TileInfo;

public final class TileTransform {
	public TileInfo tileSet;
	public int originX;
	public int originY;
	public float scaleX;
	public float scaleY;
}
