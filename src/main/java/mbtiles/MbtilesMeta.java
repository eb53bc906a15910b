/*
 * Plain container for an MBTiles file's metadata, with one method that flattens the name,
 * description and zoom range into a single line.
 */
package mbtiles;

/** What AppUtil.readMbtilesInfo reads from an MBTiles file: its metadata and its zoom levels. */
public final class MbtilesMeta {
    public String name;
    public String description;
    public int[] zoomLevels;
    public int minZoom;
    public int maxZoom;

    /**
     * A null name or description prints as "null" and zoomLevels is left out, e.g.
     * "name=A,description=B,zoom=5-15".
     */
    public String toSummary() {
        return "name=" + name + ",description=" + description + ",zoom=" + minZoom + "-" + maxZoom;
    }
}
