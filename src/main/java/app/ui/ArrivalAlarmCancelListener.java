/*
 * Handles cancellation of a dialog shown by the alarm list activity: mode 0 reruns the activity's
 * groupReloadTask so the list is reloaded, and any other mode finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class ArrivalAlarmCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Set by the creator; only 0 is told apart, so any other value closes the activity.
     */
    public final int mode;
    public final ArrivalAlarmList2Act activity;

    public ArrivalAlarmCancelListener(ArrivalAlarmList2Act activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch(this.mode) {
            case 0:
                activity.groupReloadTask.run();
                return;
            default:
                activity.finish();
                return;
        }
    }
}
