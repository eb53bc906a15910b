/*
 * Runnable that applies one display setting chosen by action, reading it through
 * DispSettingAct.getBooleanSetting with true as the default. Depending on action, it copies a flag
 * into a static field of another class, recomputes an offset through ScaleBar, or shows a notice.
 */
package app.ui;

import android.app.AlertDialog;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

public final class SettingsTask implements Runnable {
    public final int action;
    public final DispSettingAct activity;

    public SettingsTask(DispSettingAct activity, int action) {
        super();
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                DispSettingAct act = this.activity;
                // The notice appears only when setting 53 reads false; its close button is handled
                // by DialogClickListener5 with code 24.
                if (!DispSettingAct.getBooleanSetting(act, 53, true)) {
                    new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.dialog_confirm).setMessage(R.string.dsa_menuresque).setPositiveButton(R.string.dialog_close, new DialogClickListener5(24)).show();
                }
                return;
            }
            case 1:
                CompassController.showCompass = DispSettingAct.getBooleanSetting(this.activity, 15, true);
                return;
            case 2:
                ui.MapState.compassButtonVisible = DispSettingAct.getBooleanSetting(this.activity, 16, true);
                return;
            case 3: {
                // The cached offset is reset, and photoOffsetX is recomputed from the activity's
                // display density through ScaleBar.computeBaseSize.
                DispSettingAct.cachedScaleBarOffset = null;
                DispSettingAct act = this.activity;
                CommonGraphics.photoOffsetX = ScaleBar.computeBaseSize(act, act.displayDensity);
                return;
            }
            // Any action other than 0 to 3 ends here and sets MapOverlay.showZoomBar.
            default:
                MapOverlay.showZoomBar = DispSettingAct.getBooleanSetting(this.activity, 33, true);
                return;
        }
    }
}
