/*
 * Holds latitude and longitude bounds plus one point, with no behaviour.
 */
package app.ui;

public final class GeoBox {
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public double lat;
    public double lon;
}
