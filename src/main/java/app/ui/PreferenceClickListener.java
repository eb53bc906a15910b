/*
 * Opens SettingAct from a settings fragment when a preference is clicked, passing extra p0 as 17
 * for kind 0 and 15 for any other kind. It always returns true, marking the click as handled.
 */
package app.ui;

import android.content.Intent;

import androidx.preference.Preference;

import com.selrovio.chizroid.SettingAct;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Only 0 is told apart; every other value takes the default branch.
     */
    public final int kind;
    public final SettingFragment host;

    public PreferenceClickListener(SettingFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                {
                    SettingFragment host = this.host;
                    host.activity.startActivity(new Intent(host.activity, SettingAct.class).putExtra("p0", 17));
                    return true;
                }
            default:
                {
                    SettingFragment host = this.host;
                    host.activity.startActivity(new Intent(host.activity, SettingAct.class).putExtra("p0", 15));
                    return true;
                }
        }
    }
}
