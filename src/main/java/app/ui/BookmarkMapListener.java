/*
 * Handles a button of a bookmark dialog whose coordinates come from holder. Kind 0 runs
 * DispatchTask2 mode 17 on the UI thread of holder.owner. Other kinds build a geo: view intent
 * aimed at MainAct and hand it to a launcher chosen by API level.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;

public final class BookmarkMapListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final DialogClickListener6 holder;
	public final String title;

	public BookmarkMapListener(DialogClickListener6 h, String title, int kind) {
		this.kind = kind;
		this.holder = h;
		this.title = title;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
		case 0:
	        ((BookmarkAct) holder.owner).runOnUiThread(new DispatchTask2(17, this));
			break;

		default:
	        // A pendingIndex of 0 selects map "c" in the link; any other value selects "y".
	        String mapApp = (BookmarkAct.pendingIndex==0) ? "c" : "y";
	        // Latitude first, as MainAct reads geo: links (TrackStore.parseIntent), e.g.
	        // "geo:<latitude>,<longitude>?map=c&z=16".
	        String ms = "geo:" + holder.latitude + "," + holder.longitude + "?map=" + mapApp + "&z=16";
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        BookmarkAct activity = (BookmarkAct) holder.owner;
	        intent.setClassName(activity, MainAct.class.getName());
	        intent.setData(Uri.parse(ms));
	        BookmarkAct.logDebug(intent.toString());
	        // Unlike the geo link, the shortcut name puts longitude first:
	        // bk_<longitude>_<latitude>. Below API level 26, AltitudeHelper(0) receives the launch
	        // call; from 26 on, ShortcutCreator does.
	        String shortcutName = "bk"+"_"+holder.longitude+"_"+holder.latitude;
	        (Build.VERSION.SDK_INT<26?new AltitudeHelper(0):new ShortcutCreator()).launch(activity, intent, title, shortcutName);
		}
	}
}
