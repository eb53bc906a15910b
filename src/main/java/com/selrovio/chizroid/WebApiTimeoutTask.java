/*
 * Runs once the wait has passed. If an answer has already closed the dialog or dropped it, the
 * task does nothing.
 */
package com.selrovio.chizroid;

import android.widget.Toast;

/**
 * Gives up the route search of a WebApiView that has had no answer: while its progress dialog
 * still shows, the dialog closes with a message and WebApiAct finishes without a result.
 */
public final class WebApiTimeoutTask implements Runnable {
    final WebApiView view;

    public WebApiTimeoutTask(WebApiView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (view.activity == null || view.progressDialog == null || !view.progressDialog.isShowing()) {
            return;
        }
        view.progressDialog.dismiss();
        // Clearing the field makes a second run of this task return at the guard above instead of
        // closing again.
        view.progressDialog = null;
        Toast.makeText(view.activity, R.string.wav_t_timeout, Toast.LENGTH_LONG).show();
        view.activity.close();
    }
}
