/*
 * Handles the confirmation buttons of the SD card storage setting on a preference screen, reaching
 * the settings fragment through host.d and two switch preferences through host.b and host.c. Kind
 * 0 tries to make the SD path the storage root and sets the switches, preference flag and cached
 * paths according to the outcome; every other kind only unchecks host.c.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

public final class SdCardClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final androidx.appcompat.app.PickListener host;

    public SdCardClickListener(androidx.appcompat.app.PickListener host, int i) {
        this.kind = i;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kind 0 stores the current SD path. On success it unchecks host.b, records SDMAN_UES and
        // toasts; on failure it shows the path in an error dialog and unchecks host.c.
        switch (kind) {
            case 0:
                // The path handed to setSdPath is the one getSdPath currently reports for the same
                // activity, and its boolean result picks the branch.
                if (SdCardManageAct.setSdPath(((SdCardSettingsFragment) host.d).activity, SdCardManageAct.getSdPath(((SdCardSettingsFragment) host.d).activity))) {
                    ((SwitchPreferenceCompat) host.b).setChecked(false);
                    SharedPreferences.Editor peEdit = PreferenceManager.getDefaultSharedPreferences(((SdCardSettingsFragment) host.d).activity).edit();
                    peEdit.putBoolean("SDMAN_UES", true);
                    // apply writes the flag to disk asynchronously while updating the in-memory
                    // preferences at once.
                    peEdit.apply();
                    // The paths built from the storage root are built again on their next use.
                    SdCardManageAct.chizroidPath = SdCardManageAct.bookmarkPath = SdCardManageAct.cachePath = null;
                    SdCardManageAct.mediaPath = SdCardManageAct.trackPath = null;
                    Toast.makeText(((SdCardSettingsFragment) host.d).activity, R.string.scma_t_afterset, Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder bsadBuilder = new AlertDialog.Builder(((SdCardSettingsFragment) host.d).activity);
                    bsadBuilder.setTitle(R.string.bsa_bookmark_sdcard_dt);
                    // The message puts the failing path on its own line after the error text, so
                    // the user sees which location was rejected.
                    bsadBuilder.setMessage(((SdCardSettingsFragment) host.d).getString(R.string.scma_set_err) + "\n" + SdCardManageAct.getSdPath(((SdCardSettingsFragment) host.d).activity));
                    bsadBuilder.setPositiveButton(R.string.dialog_ok, new ChoiceClickListener(29));
                    bsadBuilder.show();
                    ((SwitchPreferenceCompat) host.c).setChecked(false);
                }
                return;
            default:
                ((SwitchPreferenceCompat) host.c).setChecked(false);
                return;
        }
    }
}
