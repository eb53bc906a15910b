/*
 * Only dismisses the dialog; nothing entered in it is saved.
 */
package com.selrovio.chizroid;

import android.content.DialogInterface;

/** Cancel of RoutelabListAct's condition dialog: closes it. */
final class ConditionCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
