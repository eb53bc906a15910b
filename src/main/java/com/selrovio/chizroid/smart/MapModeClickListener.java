/*
 * Passes the activity to the static showMapModeDialog and returns true, telling the preference
 * framework the click was handled.
 */
package com.selrovio.chizroid.smart;

import android.preference.Preference;

/**
 * Opens the "use map" choice of the watch settings.
 */
final class MapModeClickListener implements Preference.OnPreferenceClickListener {
    private final SwSettingInternalAct act;

    MapModeClickListener(SwSettingInternalAct act) {
        this.act = act;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SwSettingInternalAct.showMapModeDialog(act);
        return true;
    }
}
