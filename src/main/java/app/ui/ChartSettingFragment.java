/*
 * Builds the chart settings screen in code. The screen has a category whose title joins the
 * version label with the app's version name, then a chart category holding one list preference for
 * speed smoothing. The preference manager's context is cast to ChartSettingAct and kept in
 * activity, so the fragment must be hosted by that activity.
 */
package app.ui;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.selrovio.chizroid.ChartSettingAct;
import com.selrovio.chizroid.R;

public class ChartSettingFragment
extends androidx.preference.PreferenceFragmentCompat {
    public ChartSettingAct activity;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        androidx.preference.PreferenceManager manager = this.getPreferenceManager();
        // The cast throws ClassCastException if the hosting context is not a ChartSettingAct.
        PreferenceScreen preferenceScreen = manager.createPreferenceScreen(this.activity = (ChartSettingAct)manager.getContext());
        PreferenceCategory preferenceCategory = new PreferenceCategory(this.activity, null);
        // This category carries only a title and holds no preferences.
        preferenceCategory.setTitle(this.getString(R.string.sa_cat_version) + AppUtil.getVersionName(this.activity));
        preferenceScreen.addPreference(preferenceCategory);
        preferenceCategory = new PreferenceCategory(this.activity, null);
        preferenceCategory.setTitle(R.string.csa_cat_chart);
        preferenceScreen.addPreference(preferenceCategory);
        // The same strings 1–10 serve as both entries and entry values. The choice is stored as a string under
        // "PKC_SPESM", defaulting to "4".
        String[] values = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        ListPreference listPreference = new ListPreference(this.activity, null);
        // Sets the key the choice is stored under, plus its title, summary and dialog title
        // resources.
        PathUtil.DialogUtil.setupListPreference(listPreference, "PKC_SPESM", R.string.csa_speed_smooth_t, R.string.csa_speed_smooth_s, R.string.csa_speed_smooth_t);
        listPreference.setEntries(values);
        listPreference.setEntryValues(values);
        listPreference.setDefaultValue("4");
        preferenceCategory.addPreference(listPreference);
        // The screen is attached only after both categories and the list preference have been
        // added.
        this.setPreferenceScreen(preferenceScreen);
    }
}
