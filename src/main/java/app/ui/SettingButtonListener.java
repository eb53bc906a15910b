/*
 * Opens the zoom dialog on each click, with a number chosen by the index given at construction: 0
 * gives 7, 1 gives 10, 2 gives 0, 3 gives 4, and any other index gives 8.
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.SettingAct;

public final class SettingButtonListener implements View.OnClickListener {

	public final SettingAct activity;
	public final int index;

	public SettingButtonListener(final SettingAct activity, int idx) {
		super();
		this.index = idx;
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {

		// Any index outside 0 to 3, including a negative one, falls to the default case and passes
		// 8.
		switch (index) {
		case 0:
			int value = 7;
			SettingAct.showChildZoomDialog(value, activity, null);
			break;
		case 1:
			value = 10;
			SettingAct.showChildZoomDialog(value, activity, null);
			break;
		case 2:
			value = 0;
			SettingAct.showChildZoomDialog(value, activity, null);
			break;
		case 3:
			value = 4;
			SettingAct.showChildZoomDialog(value, activity, null);
			break;
		default:
			value = 8;
			SettingAct.showChildZoomDialog(value, activity, null);
			break;
		}
	}
}
