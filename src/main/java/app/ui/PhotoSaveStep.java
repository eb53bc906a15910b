/*
 * Each instance is one message posted by the save thread. It reads the thread's activity and
 * progress fields at the moment it runs, not when it is made.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.R;

/**
 * PhotoSaveThread's steps on the UI thread. Kind 0: the photo was saved but did not reach the
 * gallery (MediaStore). Kind 1: the save ended, so its progress dialog closes.
 */
public final class PhotoSaveStep implements Runnable {
    public final PhotoSaveThread thread;
    public final int kind;

    public PhotoSaveStep(PhotoSaveThread thread, int kind) {
        this.thread = thread;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Toast.makeText(thread.activity, R.string.mld_photo_gallery_err, Toast.LENGTH_LONG).show();
                return;
            // Every kind other than 0 lands here.
            default:
                BookmarkStorage.dismissSafely(thread.progress);
                return;
        }
    }
}
