package app.geojson;

/**
 * A layer of the 3D map's layer list, ordered by name in ItemComparator(1) and (2).
 */
public final class LayerItem {
    public String name;
}
