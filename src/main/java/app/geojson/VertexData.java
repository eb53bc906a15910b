package app.geojson;

import java.nio.FloatBuffer;

/**
 * Plain holder for one float vertex array with its layout fields, value range and an optional VBO
 * id.
 */
public final class VertexData {
    public int type, stride, offset, usage, count;
    public Integer vboId;
    public float minValue, maxValue;
    public FloatBuffer buffer;
}
