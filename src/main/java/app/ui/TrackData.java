/*
 * Mutable record for one track: name, note, size and scale values, parallel per-point coordinate
 * and speed arrays, selection and visibility flags, and level and parent fields.
 */
package app.ui;

public final class TrackData {
    public String name;
    public String note;
    public int width;
    public int height;
    public int kind;
    public double scale;
    public double offset;
    public int count;
    public int[] xs;
    public int[] ys;
    public int[] pxs;
    public int[] pys;
    /** Smoothed speed at each point in meters per hour (the chart's speed line). */
    public int[] sys;
    public boolean[] selected;
    public boolean visible;
    public int index;
    public long timestamp;
    public boolean locked;

    /**
     * minX and minY start at the largest int, so any coordinate compared against them is smaller;
     * selectedIndex and parentIndex start at -1.
     */
    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;
    public byte[] bytes;
    public int selectedIndex = -1;
    public int level = 0;
    public int parentIndex = -1;
}
