/*
 * Adds nothing to MapOverlay, and the private constructor means no instance of it is ever made.
 */
package app.ui;

/**
 * The app.ui classes read the main map's overlay state as MapState without an import: it is
 * MapOverlay's state (ui.MapState is the separate class of drawing resources), reached here under
 * that name.
 */
public final class MapState extends MapOverlay {
    private MapState() {
    }
}
