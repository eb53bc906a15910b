/*
 * Reports the result of a finished SaveGpxRunnable task. It shows a long toast when the task
 * failed and a short no-data toast when it succeeded without data; otherwise it runs the saver's
 * onDone. In every case it then dismisses the progress dialog held in the task's arg.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class CompletionNotifier implements Runnable {
    public final TrackTaskRunnable owner;
    public final boolean success;
    public final boolean hasData;

    public CompletionNotifier(TrackTaskRunnable task, boolean z, boolean z2) {
        this.owner = task;
        this.success = z;
        this.hasData = z2;
    }

    @Override
    public final void run() {
        TrackTaskRunnable task = this.owner;
        boolean succeeded = this.success;
        SaveGpxRunnable saver = (SaveGpxRunnable) task.target;
        if (!succeeded) {
            Toast.makeText(saver.activity, R.string.ku_aborted, 1).show();
        } else if (!this.hasData) {
            Toast.makeText(saver.activity, R.string.gma_t_nodata, 0).show();
        } else {
            saver.onDone.run();
        }
        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) task.arg);
    }
}
