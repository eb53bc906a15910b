/*
 * A mutable latitude and longitude pair, tagged with an integer index.
 */
package app.ui;

public final class GeoPoint {
    public double lat;
    public double lon;
    public int index;
}
