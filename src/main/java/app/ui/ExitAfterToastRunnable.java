/*
 * Runnable whose mode picks what follows a backup import on the owner's activity. Mode 0 only
 * shows a short toast. Mode 1 starts a background worker, closes the progress dialog and finishes
 * the activity. Any other mode shows a failure toast before the same close and finish.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class ExitAfterToastRunnable implements Runnable {
    public final BackupImportTask owner;
    public final int mode;

    public ExitAfterToastRunnable(BackupImportTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                Toast.makeText(this.owner.context, R.string.sa_disable_sdcard_dm, 0).show();
                return;
            case 1:
                new BackgroundWorker(1, this).start();
                BookmarkStorage.dismissSafely(this.owner.progressDialog);
                this.owner.context.finish();
                return;
            default:
                Toast.makeText(this.owner.context, R.string.gdi_t_failed, 0).show();
                BookmarkStorage.dismissSafely(this.owner.progressDialog);
                this.owner.context.finish();
                return;
        }
    }
}
