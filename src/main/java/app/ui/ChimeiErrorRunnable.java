/*
 * Reports a failed chimei lookup on the LocationSearcher's activity by dismissing its callback and
 * showing a long toast; mode 0 dismisses first, and any other mode shows the toast first.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class ChimeiErrorRunnable implements Runnable {
    public final int mode;
    public final LocationSearcher owner;

    public ChimeiErrorRunnable(LocationSearcher owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                owner.callback.dismiss();
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(owner.activity, R.string.toast_chimei_err, 1).show();
                return;
            default:
                Toast.makeText(owner.activity, R.string.toast_chimei_err, 1).show();
                owner.callback.dismiss();
                return;
        }
    }
}
