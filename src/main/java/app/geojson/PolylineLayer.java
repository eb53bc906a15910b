/*
 * A mutable data holder with no logic of its own.
 */
package app.geojson;

import java.nio.FloatBuffer;

import app.ui.SunTimes;

/**
 * A GeoJSON line or polygon for the 3D map: pixel vertices at the renderer's zoom with altitudes,
 * its colours, and the vertex buffer (client side until uploaded, then the VBO id).
 */
public final class PolylineLayer {
    /**
     * xs, ys and zs are parallel: vertex i is (xs[i], ys[i]) with altitude zs[i], so all three
     * arrays must have the same length.
     */
    public int[] xs;
    public int[] ys;
    public int[] zs;
    public SunTimes bounds;
    public float red, green, blue;
    public float width;
    /** A polygon: drawn filled in the outline colour. */
    public boolean hasOutline;
    public float outlineRed, outlineGreen, outlineBlue;
    public FloatBuffer vertexBuffer;
    public Integer bufferId;
}
