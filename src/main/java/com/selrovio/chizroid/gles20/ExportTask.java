/*
 * Background thread that builds an intent from a map position and mode. It starts the intent on
 * the UI thread unless the progress dialog was dismissed in the meantime, and then posts the
 * dialog's dismissal.
 */
package com.selrovio.chizroid.gles20;

import app.ui.BookmarkStorage;
import android.app.ProgressDialog;
import android.content.Intent;

import com.selrovio.chizroid.MainAct;

final class ExportTask extends Thread {

    final MainAct activity;
    final float lat, lon;
    final int mode;
    final ProgressDialog progress;

    ExportTask(final MainAct pact, final float clat, final float clon, final int mode, final ProgressDialog prg) {
        activity = pact;
        lat = clat;
        lon = clon;
        this.mode = mode;
        progress = prg;
    }

    @Override public final void run() {
        try {
            final Intent intent = GlIntentParser.createIntent(activity, lat, lon, mode, new ExportResultSink(this));
            // The dialog is checked after the possibly slow intent creation, so dismissing the
            // dialog during that time stops the launch.
            if (!BookmarkStorage.isDialogDismissed(progress)) {
                activity.runOnUiThread(new StartIntent(this, intent));
            }
        } finally {
            // The dismissal runs in finally, so it is posted even when createIntent throws.
            activity.runOnUiThread(new DismissProgress(this));
        }
    }
}
