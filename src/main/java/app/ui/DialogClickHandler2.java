/*
 * Handles a dialog button for a GeoJsonFigureEditor: action 0 drops the figure being edited, and
 * any other action ends the map host's selection with finishSelection(0, false).
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int action;
    public final GeoJsonFigureEditor owner;

    public DialogClickHandler2(GeoJsonFigureEditor geoJsonFigureEditor, int action) {
        this.action = action;
        this.owner = geoJsonFigureEditor;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                this.owner.currentFigure = null;
                return;
            default:
                this.owner.mapHost.finishSelection(0, false);
                return;
        }
    }
}
