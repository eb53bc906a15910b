/*
 * Starts the export intent from the task's activity. If no activity can handle it, the
 * ActivityNotFoundException is caught and nothing further happens.
 */
package com.selrovio.chizroid.gles20;

import android.content.ActivityNotFoundException;
import android.content.Intent;

final class StartIntent implements Runnable {

    final ExportTask task;
    final Intent intent;

    StartIntent(final ExportTask task, final Intent intent) {
        this.task = task;
        this.intent = intent;
    }

    @Override public final void run() {
        try {
            task.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
