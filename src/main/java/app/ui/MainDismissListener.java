/*
 * Handles the dismissal of a dialog according to mode: mode 0 forwards to
 * CyberJpMapView.onDialogDismissed, and any other mode unregisters MainAct's importReceiver if one
 * is set.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
  public final MainAct owner;
  public final int mode;

  public MainDismissListener(MainAct owner, int i) {
    this.mode = i;
    this.owner = owner;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    switch (this.mode) {
      case 0:
        CyberJpMapView.onDialogDismissed(this.owner);
        break;

      default:
        MainAct act = this.owner;
        if (act.importReceiver != null) {
          act.unregisterReceiver(act.importReceiver);
          // Clearing the field after unregistering makes a second dismissal skip the unregister
          // call.
          act.importReceiver = null;
          MainAct.logDebug("unreg:importReceiver");
        }
        break;
    }
  }
}
