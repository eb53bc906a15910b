/*
 * Applies a display-setting change on request: mode 0 recomputes the scale-bar text size from the
 * stored setting times the screen density, and any other mode resets the cached compass values.
 * Both modes clear the label width cache. The second mode also shows an information dialog when
 * the compass mode reads 5.
 */
package app.ui;

import android.app.AlertDialog;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class SettingsRunnable implements Runnable {
  public final int mode;
  public final SettingsClickListener owner;

  public SettingsRunnable(SettingsClickListener owner, int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    SettingsClickListener l = this.owner;

    switch (this.mode) {
      case 0:
        int orgSize = DispSettingAct.getIntSetting(l.activity, 62, 0x10);
        // The stored size is multiplied by the density and truncated; for example 16 at a density
        // of 1.5 gives 24 pixels.
        int newSize = (int) (orgSize * MainAct.densityScale);
        CommonGraphics.scaleBarTextSize = newSize;
        CommonGraphics.scaleBarTextPaint.setTextSize(newSize);
        CommonGraphics.labelWidthCache = null;
        break;

      default:
        DispSettingAct act = l.activity;
        DispSettingAct.cachedCompassMode = null;
        DispSettingAct.cachedCompassEnabled = null;
        CommonGraphics.labelWidthCache = null;

        int mtype = DispSettingAct.getCompassMode(act);
        // Only value 5 shows the mx_jprect information dialog; every other value simply returns.
        if (mtype == 5) {
          new AlertDialog.Builder(act)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setTitle(R.string.mx_jprect)
              .setMessage(R.string.dsa_latlon_jprect_dm)
              .setNegativeButton(R.string.dialog_ok, new DialogClickListener5(23))
              .show();
        }
        break;
    }
  }
}
