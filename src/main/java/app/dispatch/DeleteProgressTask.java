/*
 * Applies one payload to a dialog. Only kind 29 does anything; any other kind runs as a no-op.
 */
package app.dispatch;

import android.app.ProgressDialog;

/**
 * A UI-thread task on a progress dialog. Kind 29 (BookmarkStorage.setProgressMessage) sets the
 * dialog's message to payload.
 */
public final class DeleteProgressTask implements Runnable {
	public final Object context;
	public final int kind;
	public final Object payload;

	public DeleteProgressTask(Object context, int kind, Object payload) {
		this.context = context;
		this.kind = kind;
		this.payload = payload;
	}

	@Override
	public void run() {
		// For kind 29, context must be a ProgressDialog and payload a String, or the casts fail.
		if (kind == 29) {
			((ProgressDialog) context).setMessage((String) payload);
		}
	}
}
