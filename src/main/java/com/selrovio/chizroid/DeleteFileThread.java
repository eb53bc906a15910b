/*
 * Background thread that deletes a file or directory tree, resets the shared map cache under its
 * lock, then closes the progress dialog and runs a completion callback on the UI thread.
 */
package com.selrovio.chizroid;

import app.ui.BookmarkStorage;
import app.ui.ExternalMapUtil;
import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;

final class DeleteFileThread extends Thread {

    final File target;
    final ProgressDialog progress;
    final Activity activity;
    final Runnable onFinished;

    DeleteFileThread(File target, ProgressDialog progress, Activity activity, Runnable onFinished) {
        this.target = target;
        this.progress = progress;
        this.activity = activity;
        this.onFinished = onFinished;
    }

    public final void run() {
        try {
            BookmarkStorage.deleteRecursively(target);
            // The cache is reset only after deletion returns, and inside cacheLock so it does not
            // change while another thread holds that lock.
            synchronized(ExternalMapUtil.cacheLock) {
                ExternalMapUtil.cachedMaps = null;
            }
        } finally {
            // Being in the finally block, the dialog is closed even if deletion throws; the
            // callback is skipped when the activity is finishing, since its UI is going away.
            BookmarkStorage.dismissSafely(progress);
            if (!activity.isFinishing()) {
                activity.runOnUiThread(onFinished);
            }
        }
    }

}
