/*
 * Runnable whose mode decides the follow-up for a BackgroundTask4. Mode 0 shows a long "stopped"
 * toast, then runs the owner's host as a Runnable. Any other mode only dismisses the owner's
 * progress dialog.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class StopNotifyRunnable implements Runnable {
    public final BackgroundTask4 owner;
    public final int mode;

    public StopNotifyRunnable(BackgroundTask4 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                Toast.makeText((Activity) this.owner.activity, R.string.exmu_stopped, 1).show();
                ((Runnable) this.owner.host).run();
                return;
            default:
                BookmarkStorage.dismissSafely((DetachSafeProgressDialog) this.owner.callback);
                return;
        }
    }
}
