package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

/**
 * GpsController's search progress: while no fix has come, message 0 blinks the GPS button every
 * 500 ms; the first fix restores it. b is the activity, cleared when the search stops.
 */
public final class h_2 extends Handler {
    public MainAct b;
    public boolean lit;

    public h_2(MainAct activity) {
        super(Looper.getMainLooper());
        this.b = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        MainAct act = this.b;
        if (msg.what != 0 || act == null || act.gpsButton == null) {
            return;
        }
        if (act.gpsController.fixFound) {
            act.updateAutoTrackButton();
            return;
        }
        lit = !lit;
        act.gpsButton.setCompoundDrawablesWithIntrinsicBounds(lit ? R.drawable.myloc2a : R.drawable.myloc1, 0,
                R.drawable.menu_close, 0);
        sendMessageDelayed(obtainMessage(0), 500L);
    }
}
