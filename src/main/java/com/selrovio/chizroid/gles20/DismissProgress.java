/*
 * Runnable posted to the UI thread that dismisses an export task's progress dialog through a
 * helper.
 */
package com.selrovio.chizroid.gles20;

import app.ui.BookmarkStorage;

final class DismissProgress implements Runnable {

    final ExportTask task;

    DismissProgress(final ExportTask pa) {
        task = pa;
    }

    @Override public final void run() {
        BookmarkStorage.dismissSafely(task.progress);
    }
}
