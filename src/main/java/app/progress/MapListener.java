/*
 * Passes each export progress message to the export's dialog, reading owner's activity and
 * callback afresh on every call.
 */
package app.progress;

import app.geojson.MapExportThread;
import app.ui.BookmarkStorage;

/** Shows how far GlUtils.buildMapIntent has got in the 3D map export's progress dialog. */
public final class MapListener {
    public final MapExportThread owner;

    public MapListener(MapExportThread owner) {
        this.owner = owner;
    }

    public void showProgress(String message) {
        BookmarkStorage.setProgressMessage(owner.activity, owner.callback, message);
    }
}
