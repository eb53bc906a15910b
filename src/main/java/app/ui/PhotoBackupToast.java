/*
 * Posts a result from a PathListLoaderThread: kind 0 shows a long toast on the thread's activity,
 * and any other kind passes the thread's token to BookmarkStorage.dismissSafely.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

public final class PhotoBackupToast implements Runnable {
    public final int kind;
    public final PathListLoaderThread thread;

    public PhotoBackupToast(PathListLoaderThread thread, int kind) {
        this.kind = kind;
        this.thread = thread;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                PathListLoaderThread t = thread;
                Toast.makeText(t.activity, R.string.pu_t_nophotobk, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                BookmarkStorage.dismissSafely(thread.token);
                break;
            }
        }
    }
}
