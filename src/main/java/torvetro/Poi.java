/*
 * Plain mutable fields for one point; types is null until a reader sets it.
 */
package torvetro;

/**
 * A point of interest of api.torvetro.com (nearbyPoi, searchPoi), read by TorvetroApi.readPoisJson.
 */
public final class Poi {
    public int id;
    public String name;
    public String reading;
    public float elevation;
    public float lat;
    public float lon;
    public String description;
    public app.parcel2.CompassSensorSource[] types;
}
