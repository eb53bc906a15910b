/*
 * Two-stage settings menu handler. The stage code says which menu was clicked, and the clicked row
 * opens a single-choice dialog through DispSettingAct.showChoiceDialog under a setting key. Stage
 * 0 offers the choices keyed F62, F2 and F39. Any other stage offers F7 or F61, a line width from
 * 1 to 10. Each dialog is given a follow-up object built with its own code.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.R;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
	public final int stage;
	public final DispSettingAct activity;

	public SettingsClickListener(DispSettingAct instance, int pageIndex) {
		stage = pageIndex;
		activity = instance;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (stage) {
			case 0:
				// For every row, the menu dialog is closed before any new dialog opens.
				dialog.dismiss();
				DispSettingAct activity = this.activity;
				if (which == 0) {
					String[] fontSizes = {
							"8", "10", "12", "14", "16", "18", "20", "22", "24", "26",
							"28"
					};
					// fontSizes is passed in both array positions. The index argument comes from
					// indexOfString, e.g. "16" is at index 4.
					DispSettingAct.showChoiceDialog(activity, "F62",
							activity.getString(R.string.bsa_cat_fontsize), fontSizes, fontSizes,
							GeoUtil.indexOfString("16", fontSizes),
							new SettingsRunnable(this, 0));
				} else if (which == 1) {
					// Seven values, "0" to "6", are paired by position with the resource array
					// entries, and the index argument is 1.
					DispSettingAct.showChoiceDialog(activity, "F2",
							activity.getString(R.string.sa_latlonbox_t),
							activity.getResources().getStringArray(R.array.latlonbox_mode),
							new String[] {"0", String.valueOf(1), String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(5), String.valueOf(6)},
							1,
							new SettingsRunnable(this, 1));
				} else if (which == 2) {
					// Rows other than 0, 1 and 2 open no dialog.
					DispSettingAct.showChoiceDialog(activity, "F39",
							activity.getString(R.string.sa_latlonboxalt_t),
							activity.getResources().getStringArray(R.array.latlonbox_altmode),
							new String[] {String.valueOf(0), String.valueOf(1), String.valueOf(2)},
							1,
							new androidx.emoji2.text.FollowUpRunnable(6));
				}
				return;
			default:
				dialog.dismiss();
				activity = this.activity;
				if (which == 0) {
					// The values are not in label order: the third label, bmdx_7b, maps to "3",
					// and the fourth, bmdx_7, maps to "2".
					DispSettingAct.showChoiceDialog(activity, "F7",
							activity.getString(R.string.bmdx_4),
							new String[] {
									activity.getString(R.string.bmdx_5),
									activity.getString(R.string.bmdx_6),
									activity.getString(R.string.bmdx_7b),
									activity.getString(R.string.bmdx_7)
							},
							new String[] {String.valueOf(0), String.valueOf(1), String.valueOf(3), String.valueOf(2)},
							0,
							new androidx.emoji2.text.FollowUpRunnable(17));

				} else {
					// Every row other than 0 reaches this branch, not only row 1.
					String[] values = {
							"1",
							"2",
							"3",
							"4",
							"5",
							"6",
							"7",
							"8",
							"9",
							"10"
					};
					// "5" is found at index 4 of values.
					String currentVal = String.valueOf(5);
					DispSettingAct.showChoiceDialog(activity, "F61", activity.getString(R.string.tdx_lineset_width), values, values,
							GeoUtil.indexOfString(currentVal, values),
							new ClickTask(12, this));
				}
		}
	}
}
