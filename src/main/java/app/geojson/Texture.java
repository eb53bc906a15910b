/*
 * A mutable holder that makes no GL calls; width and height are 0 until set.
 */
package app.geojson;

/**
 * A GL texture id with the size of the bitmap uploaded into it; id 0 means released.
 */
public final class Texture {
    public int textureId;
    public int width;
    public int height;
}
