/*
 * A plain data holder with no behaviour. Every field is public and mutable, and each stays at its
 * default until set.
 */
package app.geojson;

/**
 * A layer of the 3D map's layer list, ordered by name in ItemComparator(1) and (2). type and key
 * name the map as LayerState.layerType/layerKey do; zoom is its level and extJump marks an
 * external map (type 7) opened by a jump.
 */
public final class LayerItem {
    public String name;
    public int type;
    public String key;
    public int zoom;
    public boolean extJump;
}
