/*
 * Reacts to a preference change according to kind. Kind 0 reads the new value as an integer string
 * and, when it equals 1, opens the gradient colour dialog with a SettingApplier(23). Every other
 * kind enables or disables the owner's ignoreLongTimePref using the new Boolean. Returning true
 * lets the change be saved.
 */
package app.geojson;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesSettingAct;

import java.io.Serializable;

import app.ui.SettingApplier;
import app.ui.TrackChart;

public final class PrefChangeListener implements androidx.preference.Preference.OnPreferenceChangeListener {
    public final GlesSettingFragment owner;
    public final int kind;

    public PrefChangeListener(GlesSettingFragment owner, int kind) { this.kind = kind; this.owner = owner; }
    @Override
    public final boolean onPreferenceChange(androidx.preference.Preference preference, Object newValue) {
        GlesSettingFragment f = owner;
        switch(kind) {
        case 0:
            String c = (String)newValue;
            // The value must be a numeric string, or parseInt throws.
            if(Integer.parseInt(c) == 1) {
                final GlesSettingAct a2 = f.activity;
                int orig = TrackChart.bgColor;
                TrackChart.showGradientDialog(a2, a2.getString(R.string.tc_gradcolor_dt), new SettingApplier(23));
            }
            break;
        default:
            // newValue must be a Boolean here, or the cast fails.
            f.ignoreLongTimePref.setEnabled((Boolean)newValue);
            break;
        }
        return true;
    }
}
