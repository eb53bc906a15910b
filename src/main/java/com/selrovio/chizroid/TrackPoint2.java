/*
 * An immutable value: all three fields are final and are set only by the constructor, in the order
 * name, longitude, latitude.
 */
package com.selrovio.chizroid;

/**
 * A named point of a route search: xCoord is the longitude, yCoord the latitude.
 */
public final class TrackPoint2 {
    public final String name;
    public final float xCoord;
    public final float yCoord;

    public TrackPoint2(String name, float xCoord, float yCoord) {
        this.name = name;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
    }
}
