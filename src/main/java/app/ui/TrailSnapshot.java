/*
 * Plain mutable fields with no logic. The loader overwrites them after a load, and the reload
 * check compares the current view against them.
 */
package app.ui;

/**
 * The region and query of the signal points that DenpaMapUtil last loaded (its pending snapshot):
 * zoom, layer keys, year mode and filter, and the map box the load covered. ui.MapState reloads
 * once the view leaves half of it or any of the rest changes.
 */
public final class TrailSnapshot {
    public int zoom;
    public String layers = "";
    public int mode;
    public boolean filtered;
    public int left;
    public int top;
    public int right;
    public int bottom;
}
