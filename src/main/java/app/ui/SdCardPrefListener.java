/*
 * One class serves three preferences. kind picks the branch, and each branch's return value
 * decides whether androidx stores the new value, so false leaves the preference as it was. Kinds 0
 * and 1 also reset SdCardManageAct's cached static paths.
 */
package app.ui;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

/**
 * Change listener of the storage screen, chosen by kind: 0 is the internal storage switch, 1 the
 * SD path text and 2 the document tree (SAF) switch. target is the other preference the change
 * updates: the SD card switch for kinds 0 and 1, the SAF switch itself for kind 2.
 */
public final class SdCardPrefListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final SdCardSettingsFragment fragment;
    public final SwitchPreferenceCompat target;

    public SdCardPrefListener(SdCardSettingsFragment fragment, SwitchPreferenceCompat target, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.target = target;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SdCardManageAct act = fragment.activity;
        switch (kind) {
            case 0:
                // Internal storage and the SD card exclude each other; internal storage can only
                // be switched on, which switches the SD card off.
                if (!(Boolean) newValue) {
                    return false;
                }
                // apply writes SDMAN_UES asynchronously; the target switch below is unticked right
                // away without waiting for the write.
                PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("SDMAN_UES", false).apply();
                // The paths built from the SD root are built again on their next use.
                SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
                SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
                target.setChecked(false);
                return true;
            case 1:
                // A path that setSdPath rejects is not stored.
                String path = (String) newValue;
                if (!SdCardManageAct.setSdPath(act, path)) {
                    Toast.makeText(act, R.string.scma_set_err, Toast.LENGTH_LONG).show();
                    return false;
                }
                // These are cleared only after setSdPath accepts the path, so a rejected path
                // leaves the old cached paths in place.
                SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
                SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
                // The summary reads the path back through getSdPath, so it shows the stored value
                // rather than the raw text that was entered.
                target.setSummary(fragment.getString(R.string.scma_set2_s) + SdCardManageAct.getSdPath(act));
                return true;
            default:
                if ((Boolean) newValue) {
                    // The chosen tree comes back to SdCardManageAct.onActivityResult (request 100).
                    act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 100);
                    // Returning false keeps the switch off for now; this listener never turns it
                    // on itself.
                    return false;
                }
                // Switching off removes the stored tree URI under "P1", forgets the in-memory
                // lastUri and clears cachePath.
                GeoJsonUtil.saveSafUri(act, "P1", null);
                GeoJsonUtil.lastUri = null;
                SdCardManageAct.cachePath = null;
                return true;
        }
    }
}
