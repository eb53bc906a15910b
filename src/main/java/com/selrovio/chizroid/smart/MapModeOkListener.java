/*
 * On the positive button, the whole shared selectedMapModes array, as MapModeChoiceListener left
 * it, is written through SmartWatchPrefs.saveUseMapFlags for this activity.
 */
package com.selrovio.chizroid.smart;

import android.content.DialogInterface;

import smartwatch.SmartWatchPrefs;

/**
 * Saves the checked map types of the "use map" dialog.
 */
final class MapModeOkListener implements DialogInterface.OnClickListener {
    private final SwSettingInternalAct act;

    MapModeOkListener(SwSettingInternalAct act) {
        this.act = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SmartWatchPrefs.saveUseMapFlags(act, SwSettingInternalAct.selectedMapModes);
    }
}
