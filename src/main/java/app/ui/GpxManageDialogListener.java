/*
 * Click handler for GpxManageAct choice dialogs: modes 16 and 22 store the clicked item index in
 * the shared static GpxManageAct.lastRequest.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.GpxManageAct;

public final class GpxManageDialogListener implements DialogInterface.OnClickListener {
    /**
     * Values other than 16 and 22, such as the 12 used for a cancel button, do nothing.
     */
    public final int mode;

    public GpxManageDialogListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the choice dialogs record the selection; all other modes do nothing.
        switch(this.mode) {
            case 16:
                GpxManageAct.lastRequest = which;
                break;
            case 22:
                GpxManageAct.lastRequest = which;
                break;
            default:
                break;
        }

    }
}
