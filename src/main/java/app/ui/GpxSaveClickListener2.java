/*
 * Handles a button in a dialog built by MainAct, and the choice was fixed when the listener was
 * made. With useSave set, it runs a BookmarkSync on a background ChizTask behind a progress dialog
 * and passes an ActionRunnable2 of kind 6 as the completion callback. Without useSave, it opens
 * the store listing of another app through a market URI.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.bookmark.sync.BookmarkSync;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class GpxSaveClickListener2 implements View.OnClickListener {

	public final MainAct activity;

	public final AlertDialog dialog;

	public final boolean useSave;

	public final AlertDialog otherDialog;

	public final MainActCallback helper;

	public GpxSaveClickListener2(boolean useSave, MainAct activity, AlertDialog dialog, AlertDialog otherDialog, MainActCallback helper) {
		super();
		this.useSave = useSave;
		this.activity = activity;
		this.dialog = dialog;
		this.otherDialog = otherDialog;
		this.helper = helper;
	}

	@Override
	public void onClick(View view) {

		MainAct activity = this.activity;
		boolean useSave = this.useSave;
		if (useSave) {
			BookmarkSync sync = new BookmarkSync(activity);
			ActionRunnable2 onDone = new ActionRunnable2(6, this);
			String message = activity.getString(R.string.yrrx_savegpx1);
			// The dialog is shown before the task starts, and the task receives it so it can close
			// it when done.
			DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(activity, message);
			progress.show();
			ChizTask task = new ChizTask(sync, activity, progress, onDone, 4);
			task.start();
		} else {
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.selrovio.kmicloud"));
			activity.startActivity(intent);
		}
	}
}
