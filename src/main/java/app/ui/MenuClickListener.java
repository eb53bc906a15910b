/*
 * Click handler for two MainAct actions chosen by the code. Code 0 asks for confirmation before
 * clearing marks. Any other code opens the bookmark registration dialog at the map's current
 * point.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class MenuClickListener implements View.OnClickListener {
	public final int action;
	public final MainAct activity;
	public final View view;
	public MenuClickListener(MainAct activity1, View view2, int codeIdx) {
		action = codeIdx;
		activity = activity1;
		view = view2;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0: {
				MainAct activity = this.activity;
				// The message mentions alarms only when the arm list loaded through YtlogObserver
				// is not empty. The same flag goes to the BookmarkActionListener on the OK button.
				// Cancel uses DialogClickListener5 code 10, which does nothing.
				boolean isArmedItemFound = YtlogObserver.loadArmList(activity).size() > 0;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.ba_menu_clear_mark);
				builder.setIcon(R.drawable.pin_blue);
				builder.setMessage(isArmedItemFound ? R.string.ba_menu_clear_mark_alarm_s :
						R.string.ba_menu_clear_mark_s);
				builder.setPositiveButton(R.string.dialog_ok,
						new BookmarkActionListener(this, isArmedItemFound, 2));
				builder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener5(10));
				builder.show();
				return;
			}
			default: {
				MainAct activity = this.activity;
				// The new bookmark starts in the last used group, with an empty name and comment.
				int lastGroupId = SettingsStore.getLastBookmarkGroupId(activity);
				Waypoint center = activity.getCurrentPoint();
				Handler handler = MainAct.mainHandler;
				double lat = center.lat;
				double lon = center.lon;
				// The current time is passed as a negative number. MultiCallback code 8 receives
				// the dialog's result.
				long time = -System.currentTimeMillis();
				MultiCallback callback = new MultiCallback(8, this);
				BookmarkAct.showRegisterDialog(this.activity, handler, "", "", lastGroupId, lat, lon, time, 0,
						false, callback, true, (short) -1);
				return;
			}
		}
	}
}
