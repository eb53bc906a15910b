/*
 * Plain public fields, all 0 until decode sets them one by one.
 */
package app.ui;

/**
 * The cell of a geohash, from GeoHash.decode: its bounds and centre in degrees.
 */
public final class GeoHashArea {
    public double minLat, maxLat, minLon, maxLon;
    public double centerLat, centerLon;
}
