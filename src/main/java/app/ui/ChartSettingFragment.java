package app.ui;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.selrovio.chizroid.ChartSettingAct;
import com.selrovio.chizroid.R;

/**
 * The settings screen is built in code: a version header, then a chart category with the speed
 * smoothing choice.
 */
public class ChartSettingFragment
extends androidx.preference.p_2 {
    public ChartSettingAct activity;

    @Override
    public final void K() {
        androidx.preference.s_2 manager = this.T;
        PreferenceScreen preferenceScreen = manager.a(this.activity = (ChartSettingAct)manager.a);
        PreferenceCategory preferenceCategory = new PreferenceCategory(this.activity, null);
        preferenceCategory.A(this.l(R.string.sa_cat_version) + AppUtil.getVersionName(this.activity));
        preferenceScreen.D(preferenceCategory);
        preferenceCategory = new PreferenceCategory(this.activity, null);
        preferenceCategory.z(R.string.csa_cat_chart);
        preferenceScreen.D(preferenceCategory);
        // The same strings 1–10 serve as both m1 and n1. The choice is stored as a string under
        // "PKC_SPESM", defaulting to "4".
        String[] values = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        ListPreference listPreference = new ListPreference(this.activity, null);
        PathUtil.DialogUtil.setupListPreference(listPreference, "PKC_SPESM", R.string.csa_speed_smooth_t, R.string.csa_speed_smooth_s, R.string.csa_speed_smooth_t);
        listPreference.m1 = values;
        listPreference.n1 = values;
        listPreference.M0 = "4";
        preferenceCategory.D(listPreference);
        this.L(preferenceScreen);
    }
}
