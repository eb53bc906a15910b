/*
 * Runs one of two UI actions on a ChizTask: kind 0 shows a long "download none" toast whose
 * context is taken from task.first, and any other kind dismisses task.cancel.
 */
package app.bookmark.sync;

import android.app.Activity;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import app.ui.BookmarkStorage;
import app.ui.ChizTask;

public final class ToastOrRefreshTask implements Runnable {
  public final int kind;
  public final ChizTask task;

  public ToastOrRefreshTask(ChizTask chizTask, int i) {
    this.kind = i;
    this.task = chizTask;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        Toast.makeText((Activity) this.task.first, R.string.ku_t_download_none, Toast.LENGTH_LONG).show();
        return;
      default:
        BookmarkStorage.dismissSafely(this.task.cancel);
    }
  }
}
