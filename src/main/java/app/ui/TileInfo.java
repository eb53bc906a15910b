/*
 * Describes a tile: its name, path and label, its edge coordinates, scale, origin and size, with a
 * point-in-bounds test and a name:path:label string form.
 */
package app.ui;

public final class TileInfo {

    public String name;
    public String path;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float scaleX;
    public float scaleY;
    public int originX;
    public int originY;
    public int sizeX;
    public int sizeY;
    public String label;

    /**
     * The test includes the edges and works whichever way each pair of edges is ordered; for
     * example, with left 10 and right 0, x 5 is still inside.
     */
    public boolean inBounds(int x, int y) {
        return (x >= this.left && x <= this.right || x >= this.right && x <= this.left)
                && (y >= this.top && y <= this.bottom || y >= this.bottom && y <= this.top);
    }

    @Override
    public String toString() {
        return this.name + ":" + this.path + ":" + this.label;
    }
}
