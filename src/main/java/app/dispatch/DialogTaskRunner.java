/*
 * Wraps a background task so that its progress dialog is closed afterwards on the UI thread, and
 * can also finish the activity.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Dialog;

import app.ui.BookmarkStorage;

/**
 * Runs a task off the UI thread and then, on the UI thread, dismisses its progress dialog
 * (BookmarkStorage.runWithProgress). The kind selects what follows the dismissal: 13 does nothing
 * more; with finishAfter set the activity is finished as well.
 */
public final class DialogTaskRunner implements Runnable {
	public final Runnable task;
	public final Activity activity;
	public final Dialog dialog;
	public final int kind;
	public final boolean finishAfter;

	public DialogTaskRunner(Runnable task, Activity activity, Dialog dialog, int kind, boolean finishAfter) {
		this.task = task;
		this.activity = activity;
		this.dialog = dialog;
		this.kind = kind;
		this.finishAfter = finishAfter;
	}

	@Override
	public void run() {
		// The dismissal sits in finally, so the dialog closes even when task throws. The exception
		// still propagates after the UI work is queued.
		try {
			task.run();
		} finally {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BookmarkStorage.dismissSafely(dialog);
					// Finishing comes after the dismissal, so the dialog is gone before the
					// activity closes.
					if (finishAfter) {
						activity.finish();
					}
				}
			});
		}
	}
}
