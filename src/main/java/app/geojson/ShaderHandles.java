/*
 * A mutable holder of int locations with no logic. Every field is 0 until assigned, so it must be
 * filled from the linked program before any draw reads it.
 */
package app.geojson;

/**
 * Attribute and uniform locations of the 3D map's shader program (ShaderProgram).
 */
public final class ShaderHandles {
    public int positionHandle;
    public int texCoordHandle;
    public int texture0Handle;
    public int texture1Handle;
    public int texture2Handle;
    /** alpha1: hillshade opacity for texture1. */
    public int hillAlphaHandle;
    /** alpha2: mask of the track overlay in texture2. */
    public int routeMaskHandle;
    /** u_transColor2: colour the track overlay is multiplied with. */
    public int routeColorHandle;
    /** u_drawColor: a > 0 draws this solid colour, a < 0 the sky background, else textures tinted by r. */
    public int colorHandle;
    /**
     * The tile, projection, view and model matrices each get their own uniform location.
     */
    public int tileMatrixHandle;
    public int projectionHandle;
    public int viewHandle;
    public int modelHandle;
}
