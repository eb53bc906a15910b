/*
 * Dialog click listener that, in mode 0, stores the clicked item index in the shared static
 * AppUtils.pending; any other mode ignores the click.
 */
package app.ui;

import android.content.DialogInterface;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public ChoiceClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1) {
        switch (this.mode) {
            case 0:
                AppUtils.pending = arg1;
                break;
            default:
                break;
        }
    }
}
