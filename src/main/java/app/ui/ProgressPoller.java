/*
 * Carries the arguments of one progress update so a Handler can run it later. Each run makes
 * exactly one update call, passing the same activity, handler, message and dialog it was built
 * with.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;

/**
 * Posted by BookmarkStorage.updateProgressFromFile to poll the native progress file again.
 */
public final class ProgressPoller implements Runnable {
	public final Activity activity;
	public final Handler handler;
	public final String message;
	public final DetachSafeProgressDialog dialog;
	public final int kind;

	public ProgressPoller(Activity activity, Handler handler, String message, DetachSafeProgressDialog dialog, int kind) {
		this.activity = activity;
		this.handler = handler;
		this.message = message;
		this.dialog = dialog;
		this.kind = kind;
	}

	@Override
	public void run() {
		BookmarkStorage.updateProgressFromFile(activity, handler, message, dialog);
	}
}
