/*
 * Posts a DispatchTask2 built around this runnable to the BluetoothAct's UI thread, with a code
 * chosen by mode: 0 gives 7, 1 gives 8, and any other mode gives 9 after logging "timeout".
 */
package app.ui;

import com.selrovio.chizroid.BluetoothAct;

public final class BluetoothStateRunnable implements Runnable {
    public final int mode;
    public final BluetoothAct activity;

    public BluetoothStateRunnable(BluetoothAct caller, int mode) {
        this.mode = mode;
        this.activity = caller;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                activity.runOnUiThread(new DispatchTask2(7, this));
                return;
            case 1:
                activity.runOnUiThread(new DispatchTask2(8, this));
                return;
            default:
                // Connection timeout check
                BluetoothAct safeDismiss2 = activity;
                // A null sender, or a sender whose state is 3, ends the run with nothing logged or
                // posted.
                if (safeDismiss2.sender != null && safeDismiss2.sender.state != 3) {
                    BluetoothAct.log("timeout");
                    safeDismiss2.runOnUiThread(new DispatchTask2(9, this));
                    return;
                }
                return;
        }
    }
}
