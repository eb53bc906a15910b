/*
 * Builds a print intent for a coordinate off the UI thread, hands it to the activity only if the
 * progress dialog is still shown, then posts a closing task.
 */
package app.ui;

import android.content.Intent;

import com.selrovio.chizroid.MainAct;

public final class RouteThread extends Thread {
    public final MainAct act;
    public final float latitude;
    public final float longitude;
    public final DetachSafeProgressDialog job;

    public RouteThread(MainAct mainAct, float f, float f2, DetachSafeProgressDialog detachSafeProgressDialog) {
        this.act = mainAct;
        this.latitude = f;
        this.longitude = f2;
        this.job = detachSafeProgressDialog;
    }

    @Override
    public final void run() {
        try {
            Intent intent = PdfPrintUtil.createPrintIntent(this.act, this.latitude, this.longitude);
            // Skipped once the dialog has been dismissed, so a dismissed job never receives its
            // intent.
            if (!BookmarkStorage.isDialogDismissed(job)) {
                this.act.runOnUiThread(new DispatchTask(this, 12, intent));
            }
        } finally {
            // Runs even when createPrintIntent throws, so closing task 13 is always posted.
            this.act.runOnUiThread(new DispatchRunnable2(13, this));
        }
    }
}
