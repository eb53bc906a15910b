/*
 * Holds one named indexed mesh: vertex floats, short indices, the index count, and two VBO ids
 * that start as null.
 */
package app.geojson;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class IndexedMeshData {
    public String name;
    public FloatBuffer vertices;
    public ShortBuffer indices;
    public int indexCount;
    public Integer vertexVbo;
    public Integer indexVbo;
}
