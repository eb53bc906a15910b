/*
 * Dialog dismiss handler for the Bluetooth screen: when built with restore set, it stops the
 * activity's sender by clearing its running flag, and in every case it then finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.BluetoothAct;

public final class BluetoothDismissListener implements DialogInterface.OnDismissListener {

    public final BluetoothAct activity;
    public final boolean restoreFlag;

    public BluetoothDismissListener(BluetoothAct activity, boolean restore) {
        this.activity = activity;
        this.restoreFlag = restore;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if(restoreFlag && activity.sender != null)
            activity.sender.running = false;
        activity.finish();
    }
}
