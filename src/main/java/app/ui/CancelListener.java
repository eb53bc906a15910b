/*
 * A dialog button listener whose onClick is empty; the kind given at construction is kept in a
 * public field.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * The button of a message or confirmation dialog that only closes it: the dialog dismisses itself,
 * and no kind changes any state.
 */
public final class CancelListener implements DialogInterface.OnClickListener {
    public final int kind;

    public CancelListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
