/*
 * When the dialog closes, saves what changed and tells MainAct to redraw. It compares the toggle
 * with its state when the dialog opened, the CommonGraphics relief level with the stored
 * preference, and the relief-enabled flag with initialRelief. Each difference triggers its own
 * update.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ToggleButton;

import com.selrovio.chizroid.MainAct;

public final class ReliefDismissListener implements DialogInterface.OnDismissListener {
    public final ToggleButton reliefToggle;
    public final MainAct activity;
    public final boolean initialChecked;
    public final int mode;
    public final boolean initialRelief;

    public ReliefDismissListener(ToggleButton reliefToggle, boolean initialChecked, MainAct activity, int mode, boolean initialRelief) {
        this.reliefToggle = reliefToggle;
        this.initialChecked = initialChecked;
        this.activity = activity;
        this.mode = mode;
        this.initialRelief = initialRelief;
    }

    @Override
    public final void onDismiss(DialogInterface dlg) {
        boolean on = reliefToggle.isChecked();
        // The toggle preference is written only when the user changed it; mapType 2 and 3 each get
        // their own command, and other map types only save.
        if (on != initialChecked) {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            prefs.putBoolean("PGUTRAF2", on);
            prefs.apply();
            if (activity.mapType == 2) {
                activity.handleMenuCommand(32);
            } else if (activity.mapType == 3) {
                activity.handleMenuCommand(33);
            }
        }
        boolean refresh = false;
        if (SettingsStore.getReliefF(activity) != CommonGraphics.reliefLevel) {
            // A switch to or from level 0 forces the mode-0 command below, while a change between
            // nonzero levels only updates the zoom controls and overlay.
            if (SettingsStore.getReliefF(activity) == 0 || CommonGraphics.reliefLevel == 0) {
                refresh = true;
            }
            int newLevel = CommonGraphics.reliefLevel;
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            prefs.putInt("RELIEFF", newLevel);
            prefs.apply();
            SettingsStore.cachedReliefF = newLevel;
            activity.updateZoomControls();
            activity.refreshOverlay();
        }
        // Command 31 runs only for mode 0 on mapType 0, when relief was switched on or off or the
        // level crossed zero.
        if (mode == 0 && activity.mapType == 0 && (initialRelief != CommonGraphics.reliefEnabled || refresh)) {
            if (MainAct.debugMode) {
                Log.d("**chiz MainLayoutUtil", "CyRelief Changed");
            }
            activity.handleMenuCommand(31);
        }
    }
}
