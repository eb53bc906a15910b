/*
 * Runs one of two UI actions on a GpxSyncTask: kind 0 shows a short "download none" toast, and any
 * other kind dismisses the task's callback dialog.
 */
package app.bookmark.sync;

import android.widget.Toast;

import com.selrovio.chizroid.R;

import app.ui.BookmarkStorage;

public final class DownloadNoneTask implements Runnable {
  public final int kind;
  public final GpxSyncTask state;

  public DownloadNoneTask(GpxSyncTask state, int i) {
    this.kind = i;
    this.state = state;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        Toast.makeText(this.state.activity, R.string.ku_t_download_none, Toast.LENGTH_SHORT).show();
        return;
      default:
        BookmarkStorage.dismissSafely(this.state.callback);
    }
  }
}
