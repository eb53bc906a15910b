/*
 * Runs one of several deferred UI actions, chosen by kind, on a payload whose type depends on that
 * kind. These actions dismiss a progress dialog, remove a table row, show a short list of removed
 * items, or reset a pager.
 */
package app.bookmark.sync;

import android.app.AlertDialog;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.CloudLayerEraseListener;
import androidx.viewpager.widget.ViewPager;

import com.selrovio.chizroid.R;

import java.util.ArrayList;

import app.ui.BookmarkStorage;
import app.ui.BookmarkSyncThread;
import app.ui.DetachSafeProgressDialog;
import app.ui.DialogChoiceListener;
import app.ui.DialogClickDispatcher;
import app.ui.ViewUpdateTask;
import app.ui.Waypoint;

public final class DeferredAction implements Runnable {
  public DeferredAction(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  public final int kind;
  public final Object payload;

  @Override
  public final void run() {
    Object payload = this.payload;
    // The kind must match the payload type. A mismatch fails with ClassCastException when the task
    // runs.
    switch (kind) {
      case 0:
        BookmarkStorage.dismissSafely((DetachSafeProgressDialog) ((app.state.ActivityState) payload).progressDialog);
        return;

      case 1:
        DialogClickDispatcher listener = (DialogClickDispatcher) ((app.ui.BackgroundTask) payload).target;
        ((TableLayout) ((CloudLayerEraseListener) listener.data).table).removeView((TableRow) listener.target);
        return;

      case 2: {
        // Appends labels until the text reaches 50 characters, so the message can run over that
        // length. With 30-character labels, the first gives 31 characters and the second 62, and
        // then the loop stops.
        StringBuilder builder = new StringBuilder();
        BookmarkSyncThread sync = (BookmarkSyncThread) ((ViewUpdateTask) payload).valueF;
        ArrayList items = (ArrayList) sync.secondTarget;
        for (Object item : items) {
          builder.append(((CloudEntry) item).label);
          builder.append("\n");
          if (builder.length() >= 50)
            break;
        }

        // The number 50 passed to the title string matches the cutoff used when the list was
        // built.
        new AlertDialog.Builder(sync.activity).
            setIcon(R.drawable.ic_erase).
            setTitle(sync.activity.getString(R.string.bfi_marge3, 50)).
            setMessage(builder.toString()).
            setPositiveButton(R.string.dialog_close, new DialogChoiceListener(21)).
            show();
        return;
      }

      case 3:
        // Dismisses the dialog held by a GroupLoadThread. GroupLoadThread posts this action from
        // its import path in a finally block.
        BookmarkStorage.dismissSafely(((GroupLoadThread) payload).settings);
        return;

      case 4: {
        StringBuilder builder = new StringBuilder();
        GpxSyncTask state = (GpxSyncTask) ((androidx.emoji2.text.JobUiRunnable) payload).owner;
        ArrayList items = state.deleted;
        // Uses the same 50-character cutoff as case 2, here applied to the names of deleted
        // waypoints.
        for (Object item : items) {
          builder.append(((Waypoint) item).name);
          builder.append("\n");
          if (builder.length() >= 50)
            break;
        }

        new AlertDialog.Builder(state.activity).
            setIcon(R.drawable.ic_erase).
            setTitle(state.activity.getString(R.string.bfi_marge3, 50)).
            setMessage(builder.toString()).
            setPositiveButton(R.string.dialog_close, new DialogChoiceListener(24)).
            show();
        return;
      }

      // Any kind not listed above treats the payload as a ViewPager: it returns to page 0 and
      // refreshes the pager's adapter, which must not be null.
      default: {
        ViewPager pager = (ViewPager) payload;
        pager.setCurrentItem(0);
        pager.getAdapter().notifyDataSetChanged();
      }
    }
  }
}
