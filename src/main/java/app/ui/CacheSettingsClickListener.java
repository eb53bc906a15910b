/*
 * Applies the choices from a cache-settings dialog when its button is clicked. It first saves the
 * typed size limit, then compares each radio group's current selection with the flag captured at
 * construction, and acts only when the two differ. Moving the first cache to SD needs external
 * storage, or a toast is shown instead. Moving the second cache to SD also needs external storage,
 * and then opens a confirmation dialog whose OK handler is given this listener. Turning either
 * cache off writes the change at once.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class CacheSettingsClickListener implements DialogInterface.OnClickListener {
    public final EditText sizeLimitEdit;
    public final Activity activity;
    public final RadioGroup storageGroup;
    public final boolean prevStorageFlag;
    public final RadioGroup cyberRadioGroup;
    public final boolean prevCyberFlag;

    public CacheSettingsClickListener(EditText edit, Activity activity, RadioGroup rgStorage,
                                      boolean storageFlag, RadioGroup rgCyber, boolean cyberFlag) {
        this.sizeLimitEdit = edit;
        this.activity = activity;
        this.storageGroup = rgStorage;
        this.prevStorageFlag = storageFlag;
        this.cyberRadioGroup = rgCyber;
        this.prevCyberFlag = cyberFlag;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        try {
            // Empty or non-numeric text throws NumberFormatException, which is swallowed so the
            // stored limit stays unchanged and the radio groups are still handled. Parsing
            // normalises the text: "0050" is stored as "50".
            int newlimit = Integer.parseInt(sizeLimitEdit.getText().toString());
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString("PK_CACHE_SIZE_LIMIT", String.valueOf(newlimit));
            editor.apply();
        } catch (NumberFormatException ignored) {}

        // The cachem_gcy2 button counts as true and any other checked button (or none, id -1) as
        // false.
        boolean storageFlag = storageGroup.getCheckedRadioButtonId() == R.id.cachem_gcy2;
        if (prevStorageFlag != storageFlag) {
            if (storageFlag) {
                if (SettingsStore.isExternalStorageAvailable()) {
                    SettingsStore.setYahooCacheOnSd(activity, true);
                } else {
                    Toast.makeText(activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_SHORT).show();
                }
            } else {
                SettingsStore.setYahooCacheOnSd(activity, false);
            }
        }

        boolean cyberFlag = cyberRadioGroup.getCheckedRadioButtonId() == R.id.cachem_gcc2;
        if (prevCyberFlag != cyberFlag) {
            if (cyberFlag) {
                if (!SettingsStore.isExternalStorageAvailable()) {
                    Toast.makeText(activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_SHORT).show();
                    // With no external storage, the method ends here and the cyber setting is left
                    // as it was.
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.sa_cache_cybersd_dt);
                builder.setMessage(R.string.sa_cache_cybersd_dm);
                // Nothing is written here on the enable path; the OK listener receives this
                // object, so it can read its fields when the user confirms.
                builder.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(14, this));
                builder.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(8));
                builder.show();
            } else {
                SettingsStore.setCyberJpCacheOnSd(activity, false);
            }
        }
    }
}
