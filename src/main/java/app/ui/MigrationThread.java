/*
 * Works in two phases: the copy runs on this thread, then a single Runnable posted to the UI
 * thread closes the dialog and chooses what follows. The dialog is also passed into the copy step.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.IOException;

/**
 * Copies every bookmark group to the SD bookmark folder (BookmarkStorage.migrateAllToSd) off the
 * UI thread, then dismisses the progress dialog and runs the follow-up on the UI thread. A failed
 * copy leaves the storage setting unchanged and shows a toast instead.
 */
public final class MigrationThread extends Thread {
	public final MainAct activity;
	public final DetachSafeProgressDialog dialog;
	public final Runnable onDone;
	public final int kind;

	public MigrationThread(MainAct activity, DetachSafeProgressDialog dialog, Runnable onDone, int kind) {
		this.activity = activity;
		this.dialog = dialog;
		this.onDone = onDone;
		this.kind = kind;
	}

	@Override
	public void run() {
		boolean ok;
		try {
			BookmarkStorage.migrateAllToSd(activity, dialog);
			ok = true;
		} catch (IOException e) {
			ok = false;
		}
		// ok is assigned on two paths, so it is not effectively final and the anonymous Runnable
		// cannot capture it; done is a final copy it can capture.
		final boolean done = ok;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed first on both paths, so it never stays up behind the
				// toast or the follow-up.
				BookmarkStorage.dismissSafely(dialog);
				if (done) {
					onDone.run();
				} else {
					Toast.makeText(activity, R.string.sa_disable_sdcard_dm, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
