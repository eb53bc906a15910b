/*
 * Runs one of two UI actions on a BookmarkSyncThread: kind 0 shows a short "upload none" toast,
 * and any other kind dismisses the thread's listener dialog.
 */
package app.bookmark.sync;

import android.widget.Toast;

import com.selrovio.chizroid.R;

import app.ui.BookmarkStorage;
import app.ui.BookmarkSyncThread;

public final class UploadNoneTask implements Runnable {
  public final int kind;
  public final BookmarkSyncThread syncThread;

  public UploadNoneTask(BookmarkSyncThread bookmarkSyncThread, int i) {
    this.kind = i;
    this.syncThread = bookmarkSyncThread;
  }

  @Override
  public final void run() {
    // Only kind 0 shows the toast, and every other value falls through to the dismissal.
    switch (this.kind) {
      case 0:
        Toast.makeText(this.syncThread.activity, R.string.ku_t_upload_none, Toast.LENGTH_SHORT).show();
        return;
      default:
        BookmarkStorage.dismissSafely(this.syncThread.listener);
    }
  }
}
