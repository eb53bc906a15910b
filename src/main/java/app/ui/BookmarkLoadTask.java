/*
 * Builds the group chooser dialog for the given paths and cache, then hands the dialog to the UI
 * thread. A second UI-thread task is posted afterwards whether building succeeded or threw.
 */
package app.ui;

import android.app.Activity;

import app.dispatch.DispatchTask;

import com.selrovio.chizroid.BookmarkAct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class BookmarkLoadTask
implements Runnable {
	public final Activity activity;
	public final ArrayList<String> paths;
	public final HashMap<String, Serializable> cache;
	public final boolean refresh;
	public final PairCallback callback;
	public final DetachSafeProgressDialog progress;

	public BookmarkLoadTask(final Activity activity, final ArrayList<String> paths,
		final HashMap<String, Serializable> cache, boolean refresh, PairCallback bottom, DetachSafeProgressDialog progress) {
		this.activity = activity;
		this.paths = paths;
		this.cache = cache;
		this.refresh = refresh;
		this.callback = bottom;
		this.progress = progress;
	}

	@Override
	public final void run() {
		final Activity activity = this.activity;
		try {
			GroupListDialog dialog = BookmarkAct.buildGroupChooser(activity, this.paths, this.cache, this.refresh);
			// Only the hand-off of the finished dialog runs on the UI thread. The building itself
			// runs on whatever thread calls run.
			activity.runOnUiThread(new DispatchTask(this, dialog, 13, false));
		} finally {
			// This sits in finally so the task is posted even when building throws. On success it
			// is queued after the dialog dispatch.
			activity.runOnUiThread(new DispatchTask2(22, this));
		}
	}
}
