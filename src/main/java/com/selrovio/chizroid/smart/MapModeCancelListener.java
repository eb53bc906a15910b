/*
 * Only dismisses the dialog. Nothing is written through SmartWatchPrefs, so the saved map types
 * stay as they were.
 */
package com.selrovio.chizroid.smart;

import android.content.DialogInterface;

/**
 * Leaves the "use map" dialog without saving.
 */
final class MapModeCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
