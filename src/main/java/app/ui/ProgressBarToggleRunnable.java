/*
 * Turns the indeterminate title-bar progress indicator on for kind 0 and off for any other kind,
 * on the activity reached through the owner's ImageZoomRunnable payload; a null activity is
 * skipped. owner.payload must hold an ImageZoomRunnable.
 */
package app.ui;

import android.app.Activity;

public final class ProgressBarToggleRunnable implements Runnable {
    public final int kind;
    public final BackgroundWorker owner;

    public ProgressBarToggleRunnable(BackgroundWorker owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                Activity activity = ((ImageZoomRunnable) owner.payload).view.activity;
                if (activity != null) activity.setProgressBarIndeterminateVisibility(true);
                break;
            }
            default: {
                Activity activity = ((ImageZoomRunnable) owner.payload).view.activity;
                if (activity != null) activity.setProgressBarIndeterminateVisibility(false);
                break;
            }
        }
    }
}
