/*
 * When a settings dialog button is pressed, stores the chosen string from choices under prefKey,
 * then runs onDone if one was given.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.SettingAct;

public final class PrefSaveClickListener implements DialogInterface.OnClickListener {
    public final int index;
    public final String[] choices;
    public final SharedPreferences prefs;
    public final String prefKey;
    public final Runnable onDone;

    public PrefSaveClickListener(String[] strArr, SharedPreferences sharedPreferences, String str, Runnable runnable, int i) {
        this.index = i;
        this.choices = strArr;
        this.prefs = sharedPreferences;
        this.prefKey = str;
        this.onDone = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str;
        // index 0 reads DispSettingAct.selectedIndex and any other value reads
        // SettingAct.selectedZoom, so that static must be set before the click; with a selection
        // of 2, choices[2] is saved, and an out-of-range value throws.
        switch (this.index) {
            case 0:
                int i2 = DispSettingAct.selectedIndex;
                str = this.choices[i2];
                SharedPreferences.Editor edit = this.prefs.edit();
                edit.putString(this.prefKey, str);
                // apply writes asynchronously, so onDone may run before the value reaches disk,
                // although later reads from prefs already see it.
                edit.apply();
                break;
            default:
                str = this.choices[SettingAct.selectedZoom];
                SharedPreferences.Editor edit2 = this.prefs.edit();
                edit2.putString(this.prefKey, str);
                edit2.apply();
                break;
        }
        Runnable runnable = this.onDone;
        if (runnable != null) {
            runnable.run();
        }
    }
}
