/*
 * Reports an API problem to the user through the Activity stored in host.b, which each branch
 * casts, so host.b must be an Activity. The kind given at construction picks between a dialog and
 * a toast.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class TimeoutRunnable implements Runnable {
    public final int kind;
    public final androidx.appcompat.app.PickListener host;

    /**
     * Arguments come host first, then kind.
     */
    public TimeoutRunnable(androidx.appcompat.app.PickListener target, int kind) {
        this.kind = kind;
        this.host = target;
    }

    @Override
    public final void run() {
        // Kind 1 shows a long timeout toast; kind 0 and every other value call PickListener.showApiDisabledDialog with host.b.
        switch (kind) {
            case 0:
                androidx.appcompat.app.PickListener.showApiDisabledDialog((Activity) host.b);
                return;
            case 1:
                Toast.makeText((Activity) host.b, R.string.wav_t_timeout, Toast.LENGTH_LONG).show();
                return;
            default:
                androidx.appcompat.app.PickListener.showApiDisabledDialog((Activity) host.b);
                return;
        }
    }
}
