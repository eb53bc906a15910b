/*
 * Link data for a photo point of interest; buildUrl puts the photo's id into a fixed address, or
 * returns an empty string when no photo is set.
 */
package app.ui;

import torvetro.Poi;

public final class YamareLink {
    public String name;
    public Poi photo;
    public double lat;
    public double lon;
    public Waypoint layer;
    public Integer code;
    public String label;
    public short flags;

    public final String buildUrl() {
        return this.photo == null ? "" : "http://yamare.co/i" + this.photo.id + "";
    }
}
