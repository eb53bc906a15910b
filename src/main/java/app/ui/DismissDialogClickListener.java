/*
 * Click handler that closes its dialog; every action value, including any outside 0 to 2, takes
 * the same dismiss call, so action does not change the outcome.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final int action;
    public final AlertDialog dialog;

    public DismissDialogClickListener(AlertDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch(action)
        {
            case 0: dialog.dismiss(); break;
            case 1: dialog.dismiss(); break;
            case 2: dialog.dismiss(); break;
            default: dialog.dismiss(); break;
        }
    }
}
