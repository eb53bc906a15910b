/*
 * Runs a follow-up step after a ChizTask, chosen by kind. Kind 0 shows a long toast on the
 * activity stored in third, using the size of the list in first. Any other kind closes the task's
 * cancel dialog and then runs the Runnable stored in second.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.R;

import java.util.List;

public final class ImportToastRunnable implements Runnable {
	public final int kind;
	public final ChizTask holder;

	public ImportToastRunnable(ChizTask taskData, int switchValue) {
		kind = switchValue;
		holder = taskData;
	}

	@Override
	public void run() {
		ChizTask local = holder;
		switch (kind) {
		case 0:
			ArrivalAlarmList2Act callback = (ArrivalAlarmList2Act) local.third;
			Toast toast = Toast.makeText(callback, callback.getString(R.string.aala_t_extimport, new Object[]{((List) local.first).size()}), 1);
			toast.show();
			return;
		default:
			BookmarkStorage.dismissSafely(local.cancel);
			Runnable callback2 = (Runnable) local.second;
			callback2.run();
		}

	}
}
