/*
 * One Runnable that branches on the action code given at construction and casts target to the type
 * that code expects. A mismatched pair throws ClassCastException. Depending on the code, it
 * dismisses dialogs held by loader threads, starts auto-loading of tracks, refreshes a query
 * dialog's list, or handles an empty query result. Any other code drives a zoom button: the
 * runnable reposts itself to repeat clicks during a long press.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.Storage;
import com.selrovio.chizroid.ZoomButton;

import java.util.HashSet;

public final class TaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        action = i;
        target = obj;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                BookmarkStorage.dismissSafely(((TorvetroLoadThread) target).dialog);
                break;
            }
            case 1: {
                BackgroundTask task = (BackgroundTask) target;
                // The progress dialog lives in the MultiCallback2 target. It is checked for null
                // and showing, dismissed, then cleared so a second run does nothing.
                ProgressDialog dialog = (ProgressDialog) ((MultiCallback2) task.target).target;
                if (dialog == null) break;
                if (!dialog.isShowing()) break;
                ((ProgressDialog) ((MultiCallback2) task.target).target).dismiss();
                ((MultiCallback2) task.target).target = null;
                break;
            }
            case 2: {
                Storage.AutoLoadTrackInfo info = new Storage.AutoLoadTrackInfo();
                SaveResultNotifier notifier = (SaveResultNotifier) target;
                SaveAttribThread thread = notifier.owner;
                // Code 26 and the info object passed to auto-load are bundled into the completion
                // callback.
                DispatchTask callback = new DispatchTask(this, 26, info);
                GpxManageAct.startAutoLoad(thread.activity, notifier.labels, notifier.firstValue,
                        notifier.secondValue, notifier.timestamp, info, callback);
                break;
            }
            case 3:
                BookmarkStorage.dismissSafely(((SaveAttribThread) target).callback);
                break;
            case 4:
                BookmarkStorage.dismissSafely(((BookmarkSyncThread) target).listener);
                break;
            case 5: {
                YtQueryDialog dialog = (YtQueryDialog) target;
                Dialog ad = dialog.dialog;
                if (ad == null || !ad.isShowing()) {
                    break;
                }

                // The progress line is hidden first, then every registered observer is told the
                // data changed, so views bound to the adapter re-read it.
                dialog.progressText.setVisibility(View.GONE);
                for (DataSetObserver obs : (HashSet<DataSetObserver>) dialog.adapter.observers) {
                    obs.onChanged();
                }
                break;
            }

            case 6:
                BackgroundTask task = (BackgroundTask) target;
                YtQueryDialog dialog = (YtQueryDialog) task.target;
                // Marks the dialog as loading and shows the no-data toast. Then it runs the
                // runnable stored in task.argument directly on the current thread.
                dialog.loading = true;
                Toast.makeText(dialog.activity, R.string.ma_t_yrec_nodata, Toast.LENGTH_LONG).show();
                ((TaskRunnable) task.argument).run();
                break;

            default: {
                ZoomButton button = (ZoomButton)target;
                // Clicks repeat only while a listener exists, the long-press flag is set and the
                // button is enabled. Each pass reposts after repeatDelay, so the loop stops on the
                // first pass where any condition fails.
                if (button.hasOnClickListeners() && button.longPressing && button.isEnabled()) {
                    button.callOnClick();
                    button.postDelayed(this, button.repeatDelay);
                    break;
                }
                break;
            }
        }
    }
}
