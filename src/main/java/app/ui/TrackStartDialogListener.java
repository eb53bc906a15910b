/*
 * Applies the track-start dialog: maps the chosen method and interval radio buttons to values,
 * stores them and both checkbox states in the default SharedPreferences, and then decides how
 * tracking starts. When setting confirmation is on and the provider for the chosen method is
 * unavailable, a yes/no/never dialog is shown instead. Otherwise a non-null act.forwardGeocoder
 * leads to a double-tracking confirmation, and only a null one starts location directly.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class TrackStartDialogListener implements DialogInterface.OnClickListener {

   public final CheckBox autoStartCheckBox;
   public final MainAct activity;
   public final RadioGroup intervalGroup;
   public final RadioGroup methodGroup;
   public final boolean gpsAvailable;
   public final boolean netAvailable;
   public final CheckBox sleepCheckBox;

   public TrackStartDialogListener(MainAct activity, RadioGroup methodGroup, RadioGroup intervalGroup, CheckBox sleepCheckBox, CheckBox autoStartCheckBox, boolean gpsAvailable, boolean netAvailable) {
      this.activity = activity;
      this.methodGroup = methodGroup;
      this.intervalGroup = intervalGroup;
      this.sleepCheckBox = sleepCheckBox;
      this.autoStartCheckBox = autoStartCheckBox;
      this.gpsAvailable = gpsAvailable;
      this.netAvailable = netAvailable;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Method codes: the first button gives 0, the second gives 3, and any other selection,
      // including none (-1), gives 4.
      int checkedId = this.methodGroup.getCheckedRadioButtonId();
      int method;
      if (checkedId == R.id.trackstart_gm0) {
         method = 0;
      } else if (checkedId == R.id.trackstart_gm1) {
         method = 3;
      } else {
         method = 4;
      }

      // Intervals come from SettingsStore.atIntervals; an unmatched selection falls back to index
      // 0, the same value as the first button.
      checkedId = this.intervalGroup.getCheckedRadioButtonId();
      int interval;
      if (checkedId == R.id.trackstart_gi0) {
         interval = SettingsStore.atIntervals[0];
      } else if (checkedId == R.id.trackstart_gi1) {
         interval = SettingsStore.atIntervals[1];
      } else if (checkedId == R.id.trackstart_gi2) {
         interval = SettingsStore.atIntervals[2];
      } else if (checkedId == R.id.trackstart_gi3) {
         interval = SettingsStore.atIntervals[3];
      } else {
         interval = SettingsStore.atIntervals[0];
      }

      MainAct act = this.activity;
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
      editor.putInt("PK_LMETHOD", method);
      editor.apply();
      editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
      // The interval is stored as a string.
      editor.putString("PK_AT_INT", String.valueOf(interval));
      editor.apply();
      // Cleared after PK_AT_INT is written, so the cached value no longer holds the old interval.
      SettingsStore.cachedAtInterval = null;
      boolean sleepDisabled = this.sleepCheckBox.isChecked();
      SharedPreferences.Editor sleepEditor = PreferenceManager.getDefaultSharedPreferences(act).edit();
      sleepEditor.putBoolean("PK_AUTOTRACK_SLEEP_DISABLE", sleepDisabled);
      sleepEditor.apply();
      boolean autoStart = this.autoStartCheckBox.isChecked();
      editor = PreferenceManager.getDefaultSharedPreferences(act).edit();
      editor.putBoolean("PK_AUTOTRACK_AUTOSTART", autoStart);
      editor.apply();
      // Confirmation is on when the key has never been written.
      boolean confirm = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("PK_GPS_SETTING_CONFIRM", true);
      if (confirm) {
         int gpsConfirm;
         // Method 3 checks gpsAvailable with gpsConfirm 0; every other method checks netAvailable
         // with gpsConfirm 1. gpsConfirm 0 selects the ma_net_confirm strings and 1 selects the
         // ma_gps_confirm strings.
         if (method == 3) {
            confirm = !this.gpsAvailable;
            gpsConfirm = 0;
         } else {
            confirm = !this.netAvailable;
            gpsConfirm = 1;
         }

         if (confirm) {
            // startCallback is shared by the No and Never buttons, while Yes uses a
            // DialogClickListener7 of kind 8.
            DispatchRunnable2 startCallback = new DispatchRunnable2(0, this);
            Object lock = MainAct.syncLockA;
            int titleId;
            if (gpsConfirm != 0) {
               titleId = R.string.ma_gps_confirm_dt;
            } else {
               titleId = R.string.ma_net_confirm_dt;
            }

            int messageId;
            if (gpsConfirm != 0) {
               messageId = R.string.ma_gps_confirm_dm;
            } else {
               messageId = R.string.ma_net_confirm_dm;
            }

            (new AlertDialog.Builder(act))
               .setIcon(android.R.drawable.ic_menu_mylocation)
               .setTitle(titleId)
               .setMessage(messageId)
               .setPositiveButton(R.string.dialog_yes, new DialogClickListener7(act, 8))
               .setNeutralButton(R.string.dialog_no, new MultiActionClickListener(5, startCallback))
               .setNegativeButton(R.string.dialog_never, new DialogClickListener3(act, 28, startCallback))
               .show();
            // Returning here leaves any start of tracking to the confirmation dialog's buttons.
            return;
         }
      }

      // A non-null forwardGeocoder leads to a confirmation whose Yes button passes this listener
      // to a MultiActionClickListener of kind 4.
      if(act.forwardGeocoder != null) {
         (new AlertDialog.Builder(act))
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setTitle(R.string.ma_trackingdouble_dt)
               .setMessage(R.string.ma_trackingdouble_dm)
               .setPositiveButton(R.string.dialog_yes, new MultiActionClickListener(4, this))
               .setNegativeButton(R.string.dialog_no, new ChoiceClickListener(7))
               .show();
      } else {
         act.startLocation();
      }
   }
}
