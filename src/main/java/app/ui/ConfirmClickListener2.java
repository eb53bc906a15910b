/*
 * Dialog click handler that opens the tile map list dialog with the activity, flag and callback
 * captured at construction. The index of the clicked button is ignored, so every button of the
 * dialog it is attached to leads to the same call.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final boolean flag;
    public final Runnable callback;
    public final int mode;

    public ConfirmClickListener2(Activity activity, boolean flag, Runnable callback, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity;
        boolean flag;
        Runnable callback;
        // Both branches pass the same three stored values to TileMapUtil.showTileMapListDialog, so
        // the mode value does not change the outcome.
        switch(this.mode) {
            case 0:
                activity = this.activity;
                flag = this.flag;
                callback = this.callback;
                TileMapUtil.showTileMapListDialog(activity, flag, callback);
                return;
            default:
                activity = this.activity;
                flag = this.flag;
                callback = this.callback;
                TileMapUtil.showTileMapListDialog(activity, flag, callback);
                return;
        }
    }
}
