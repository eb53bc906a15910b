package app.ui;

import torvetro.Poi;

public final class YamareLink {
    public String label;
    public Poi photo;
    public double latitude;
    public double longitude;
    public Waypoint layer;
    public Integer code;
    public String token;
    public short flags;

    /**
     * Empty when there is no photo. Otherwise built from the photo id.
     */
    public final String buildUrl() {
        return this.photo == null ? "" : "http://yamare.co/i" + this.photo.id + "";
    }
}
