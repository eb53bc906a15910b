/*
 * One listener class serves both buttons, with kind choosing the dialog; every click closes the
 * list first and passes localMapLayer and the dismiss callback on to the next dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * The edit buttons of the tile map list dialog: the list closes, then kind 1 opens the dialog that
 * edits the tile source lines and kind 0 the MBTiles list.
 */
public final class EditLayerClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Activity activity;
    public final boolean localMapLayer;
    public final Runnable dialogDismissCallback;
    public final int kind;

    public EditLayerClickListener(AlertDialog dialog, Activity activity, boolean localMapLayer, Runnable dialogDismissCallback, int kind) {
        this.dialog = dialog;
        this.activity = activity;
        this.localMapLayer = localMapLayer;
        this.dialogDismissCallback = dialogDismissCallback;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (kind == 1) {
            // the editor's text is saved as the whole list, so it opens with the list's lines
            StringBuilder lines = new StringBuilder();
            // Reloaded from storage on each click, one config line per source; two sources give
            // "a\nb\n", with a trailing newline.
            for (CellSourceParser source : TileMapUtil.loadTileMapList(activity, false)) {
                lines.append(source.toConfigString()).append("\n");
            }
            TileMapUtil.showEditLayerDialog(activity, lines.toString(), localMapLayer, dialogDismissCallback);
        } else {
            AppUtil.showMbtilesDialog(activity, false, dialogDismissCallback);
        }
    }
}
