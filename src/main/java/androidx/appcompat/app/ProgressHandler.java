/*
 * Posts to the main looper, so every update runs on the UI thread. The constructor used decides
 * which activity field is set and therefore which branch handleMessage takes.
 */
package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrovio.chizroid.BluetoothAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * GpsController's search progress: while no fix has come, message 0 blinks the GPS button every
 * 500 ms; the first fix restores it. mainAct is the activity, cleared when the search stops.
 * For BluetoothAct it is the transfer's progress: message 3 (bytes so far) and 4 (the peer's
 * device_name) show in the wait dialog.
 */
public final class ProgressHandler extends Handler {
    public MainAct mainAct;
    public boolean lit;
    public BluetoothAct bluetooth;

    public ProgressHandler(MainAct activity) {
        super(Looper.getMainLooper());
        this.mainAct = activity;
    }

    public ProgressHandler(BluetoothAct activity) {
        super(Looper.getMainLooper());
        this.bluetooth = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (bluetooth != null) {
            // Only what 3, with its text in obj, and what 4, with device_name in the data bundle,
            // produce text. Other messages, or a wait dialog that is not showing, change nothing.
            String text = msg.what == 3 ? (String) msg.obj : msg.what == 4 ? msg.getData().getString("device_name") : null;
            if (text != null && bluetooth.waitDialog != null && bluetooth.waitDialog.isShowing()) {
                bluetooth.waitDialog.setMessage(text);
            }
            return;
        }
        MainAct act = this.mainAct;
        // Clearing mainAct, or losing the button, ends the blink loop, because no further message
        // is sent.
        if (msg.what != 0 || act == null || act.gpsButton == null) {
            return;
        }
        // Once a fix exists, the button is restored and no message is sent again, so the loop
        // stops.
        if (act.gpsController.fixFound) {
            act.updateAutoTrackButton();
            return;
        }
        // lit alternates each round: myloc2a, then myloc1 500 ms later, and so on.
        lit = !lit;
        act.gpsButton.setCompoundDrawablesWithIntrinsicBounds(lit ? R.drawable.myloc2a : R.drawable.myloc1, 0,
                R.drawable.menu_close, 0);
        sendMessageDelayed(obtainMessage(0), 500L);
    }
}
