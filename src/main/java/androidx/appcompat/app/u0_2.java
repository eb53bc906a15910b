package androidx.appcompat.app;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.SdCardClickListener;
import app.ui.SdCardSettingsFragment;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

/**
 * The app's listener that several screens share, chosen by kind; d is the owner, b and c the two
 * objects it works on. Kind 17 is the SD card switch of the storage screen: d the
 * SdCardSettingsFragment, b the internal storage switch and c the SD card switch.
 */
public final class u0_2 implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public Object b;
    public Object c;
    public Object d;
    public boolean flag;

    public u0_2(int kind) {
        this.kind = kind;
    }

    public u0_2(Object d, Object b, Object c, int kind, boolean flag) {
        this.kind = kind;
        this.d = d;
        this.b = b;
        this.c = c;
        this.flag = flag;
    }

    /**
     * Switching the SD card on asks first, and SdCardClickListener stores the SD path on OK or
     * unchecks the switch again on cancel. Switching it off goes back to internal storage.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SdCardManageAct act = ((SdCardSettingsFragment) d).activity;
        if ((Boolean) newValue) {
            new AlertDialog.Builder(act)
                    .setTitle(R.string.scma_set2_t)
                    .setMessage(SdCardManageAct.getSdPath(act))
                    .setPositiveButton(R.string.dialog_ok, new SdCardClickListener(this, 0))
                    .setNegativeButton(R.string.dialog_cancel, new SdCardClickListener(this, 1))
                    .show();
            return true;
        }
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("SDMAN_UES", false).apply();
        SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
        SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
        ((SwitchPreferenceCompat) b).setChecked(true);
        return true;
    }
}
