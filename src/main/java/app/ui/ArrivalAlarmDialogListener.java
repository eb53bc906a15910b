/*
 * Handles a dialog button for ArrivalAlarmList2Act: mode 0 runs the activity's groupReloadTask
 * again, and any other mode finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class ArrivalAlarmDialogListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button in which is not consulted; only the mode given at construction
        // decides.
        switch (mode) {
            case 0:
                activity.groupReloadTask.run();
                break;
            default:
                activity.finish();
                break;
        }
    }

	public ArrivalAlarmDialogListener(ArrivalAlarmList2Act act, int aMode) {
		this.mode = aMode;
		this.activity = act;
	}

	public final int mode;
    public final ArrivalAlarmList2Act activity;
}
