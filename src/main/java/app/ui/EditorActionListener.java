/*
 * Lets the keyboard's Done key submit the bookmark edit form. The dialog is closed and the form is
 * saved with the position, item and callbacks the listener was built with.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
	public final AlertDialog dialog;
	public final Activity activity;
	public final View anchor;
	public final int position;
	public final Waypoint item;
	public final ResultCallback2 options;
	public final actions.BookmarkAction listener;

	public EditorActionListener(AlertDialog dialog, Activity activity, View anchor,
			int position, Waypoint item, ResultCallback2 options, actions.BookmarkAction distListener) {
		this.dialog = dialog;
		this.activity = activity;
		this.anchor = anchor;
		this.position = position;
		this.item = item;
		this.options = options;
		this.listener = distListener;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId,
			KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// The dialog is dismissed first, so the save runs after it has gone.
			dialog.dismiss();
			BookmarkEditor.saveBookmarkForm(position, activity, anchor, listener, this.options, this.item);
		}
		// True is returned for every action id, so the editor's default handling never runs, even
		// for actions other than Done.
		return true;
	}
}
