/*
 * Serves as a preference listener or a radio callback, depending on where it is registered. kind
 * selects which static cache onPreferenceChange updates, while onRadioSelected acts the same for
 * every kind.
 */
package app.parcel2;

import android.widget.RadioButton;

import androidx.preference.Preference;

import app.ui.RadioCallback;
import app.ui.SettingsStore;

/**
 * One class for several small callbacks; kind picks the role. Kinds 18 to 27 take the new value of
 * a bookmark setting into the cache that its readers use, 28 unbinds radios leaving a DRadioGroup,
 * 2 is a POI type of a Torvetro record and 29 marks that the compass has seen its first rotation.
 */
public final class CompassSensorSource implements Preference.OnPreferenceChangeListener, RadioCallback {
    public final int kind;

    public CompassSensorSource(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every branch returns true, so the new value is always stored. The caches are static and
        // shared by the whole process.
        switch (kind) {
            case 19: // PK_BM_DD_THUM
                // Cases 19 to 21 cast newValue to Boolean; any other value type throws
                // ClassCastException.
                SettingsStore.cachedFlagX = (Boolean) newValue;
                return true;
            case 20: // PK_BOOKMARK_LINE_REDUCE
                SettingsStore.cachedLineReduce = (Boolean) newValue;
                return true;
            case 21: // PK_BM_XY60
                SettingsStore.cachedFlagQ = (Boolean) newValue;
                return true;
            case 22: // PK_FSIZE_TITLE2
                // Cases 22 to 25 store null instead of the new value, so readers of these caches
                // must treat null as not yet loaded.
                SettingsStore.cachedFsizeTitle2 = null;
                return true;
            case 23: // PK_FSIZE_DESC2
                SettingsStore.cachedFsizeDesc2 = null;
                return true;
            case 24: // PK_FSIZE_POSITION2
                SettingsStore.cachedFsizePosition2 = null;
                return true;
            case 25: // PK_BOOKMARK_SHOWDISTANCE2
                SettingsStore.cachedIntV = null;
                return true;
            case 27: // PK_BM_MITAP2
                // Any value other than "1" or "2" clears both tap flags.
                ui.MapState.tapModeOne = "1".equals(newValue);
                ui.MapState.tapModeTwo = "2".equals(newValue);
                return true;
            default: // 18 PK_BM_SPD2 and 26 PK_BOOKMARK_SDER are read where they are used
                return true;
        }
    }

    @Override
    public void onRadioSelected(RadioButton radioButton) {
        // With the listener removed, later setChecked calls on this button no longer notify
        // anything.
        radioButton.setOnCheckedChangeListener(null);
    }
}
