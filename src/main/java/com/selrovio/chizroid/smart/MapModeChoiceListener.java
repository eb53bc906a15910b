/*
 * which, the row index, indexes the shared static array directly, so the array needs an entry for
 * every row.
 */
package com.selrovio.chizroid.smart;

import android.content.DialogInterface;

/**
 * Keeps each check of the "use map" dialog in SwSettingInternalAct.selectedMapModes.
 */
final class MapModeChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        SwSettingInternalAct.selectedMapModes[which] = isChecked;
    }
}
