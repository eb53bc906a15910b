/*
 * Handles a pick from a bookmark's menu. The clicked row is mapped through choices to an action
 * code, and each code runs one action on the bookmark: toggling its mark, setting or clearing it
 * as destination, editing, moving, sharing, deleting, exporting GPX or toggling a location alarm.
 * Actions that change marks update both the stored records and the activity's markedList, then
 * refresh the adapter, so memory and storage stay in step.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class BookmarkMenuListener
implements DialogInterface.OnClickListener {
	public final BookmarkAct act;
	public final int[] choices;
	public final Waypoint bookmark;
	public final boolean replace;
	public final int position;

	public BookmarkMenuListener(final BookmarkAct act, final int[] choices, Waypoint lm,
			final boolean b, final int position) {
		this.act = act;
		this.choices = choices;
		this.bookmark = lm;
		this.replace = b;
		this.position = position;
	}

	@Override
	public final void onClick(final DialogInterface d,
			final int witch) {
		d.dismiss();
		// witch is the row position in the dialog. choices turns it into the action code, so a
		// code means the same action whatever row shows it.
		final int choice = this.choices[witch];
		final Waypoint marker = this.bookmark;
		final BookmarkAct act = this.act;

		if (choice == 0) {
			final ArrayList<String> rawList = BookmarkEntry.loadRecords(act);
			final List<Waypoint> singleList = Collections.singletonList(marker);
			// When replace is set, the bookmark is unmarked, and any alarm at its exact
			// coordinates is removed first. Otherwise it is marked into the current group.
			if (this.replace) {
				if (YtlogObserver.hasAlarmAt(act, marker.lat, marker.lon)) {
					YtlogObserver.removeAlarmAt(act, marker.lat, marker.lon);
					// 0 is Toast.LENGTH_SHORT.
					Toast.makeText(act, R.string.ba_arralarm_reset, 0).show();
				}
				int clears = BookmarkAct.clearMarks(act, singleList, false, rawList, false);
				// The list is reloaded from storage rather than reusing rawList, and only when
				// clearMarks reports at least one change.
				if (clears > 0) {
					act.markedList = BookmarkEntry.loadRecords(act);
					act.currentAdapter.refresh();
				}
			} else {
				final int marked = act.markGroup(singleList, act.groupId, rawList);
				// markGroup changed rawList in place, so that list is saved and becomes markedList
				// directly. Nothing is written when no entry changed.
				if (marked > 0) {
					BookmarkEntry.saveRawList(act, rawList);
					act.markedList = rawList;
					act.currentAdapter.refresh();
				}
			}
		} else {
			final int key = this.position;
			if (choice == 10) { // これを目的地にする
				act.returnSelection(key, true);
				final String msg = act.getString(R.string.ba_t_destin_set, marker.name);
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();

			} else if (choice == 11) { // 目的地の登録を解除する
				// The entry is matched by coordinates, its group byte set to 0 and the whole list
				// saved. When nothing matches, the toast and refresh still run.
				int pos = BookmarkEntry.indexOfPosition(act.markedList, marker.lat, marker.lon);
				if (pos >= 0) {
					final BookmarkEntry v = new BookmarkEntry();
					v.parseLine((String) act.markedList.get(pos));
					v.groupIdByte = 0;
					act.markedList.set(pos, v.toRawString());
					BookmarkEntry.saveRawList(act, act.markedList);
				}
				final String msg = act.getString(R.string.ba_t_destin_reset, marker.name);
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
				act.refreshAllLists();
			} else if (choice == 1) { // ボイスメモ再生
				MyLocDialog.playVoiceMemo(act, marker.time.getTime());
			} else if (choice == 2) { // 編集...
				final String name = marker.name;
				final String comment = marker.comment;
				double lat = marker.lat, lon = marker.lon;
				final CoordinateText options = new CoordinateText();
				options.latLabel = name;
				options.lonLabel = comment;
				options.setCoordinates(lat, lon);
				final int gi = act.groupId;
				BookmarkActListener ba = new BookmarkActListener(act, 4);

				BookmarkEditor.showEditDialog(gi,act, new actions.BookmarkAction(3), ba, options, marker);
			} else if (choice == 3) { // このグループに移動...
				final ArrayList<Waypoint> aList = new ArrayList<Waypoint>();
				aList.add(marker);
				BookmarkAct.moveToGroup(act, aList, new BookmarkRefreshTask(this,0));
			} else if (choice == 4 || choice == 5) {
				final boolean mailMode = (choice == 4);
				// Reset to 0 to match the item the single-choice list below shows as checked at
				// first.
				BookmarkAct.pendingIndex = 0;
				String[] labels = act.getResources().getStringArray(R.array.share_urltype);
				AlertDialog.Builder dlg = new AlertDialog.Builder(act)
						.setIcon(android.R.drawable.ic_menu_share).setTitle(R.string.ba_send_dt)
						.setSingleChoiceItems(labels, 0,
								new BookmarkDialogClick(19))
						.setPositiveButton(R.string.dialog_ok,
								new BookmarkActionListener(this, mailMode, 1))
						.setNegativeButton(R.string.dialog_cancel,
								new BookmarkDialogClick(18));
				dlg.show();
			} else if (choice == 6) { // ショートカットを作る
				BookmarkAct.showShortcutDialog(act, marker.lat, marker.lon, marker.name);
			} else if (choice == 7) { // 別のアプリで表示する
				// Longitude comes before latitude in this call.
				GeoUtil.openMapApp(act, null, marker.lon, marker.lat, 18);
			} else if (choice == 8) { // 削除...
				final HashSet<Object> reload = new HashSet<Object>();
				// The set holds the boxed adapter position, not the Waypoint.
				reload.add(key);

				BookmarkAct.confirmDelete(act, reload, null);
			} else if (choice == 12) { // Save GPX
				final long bookmarkTime = marker.time.getTime();
				final String name = marker.name, comment = marker.comment;
				final DetachSafeProgressDialog prg = BookmarkStorage.createProgressDialog(act,
						act.getString(R.string.yrrx_savegpx1));
				// Shown before the loader thread starts, and the thread is given the same dialog
				// as its progress indicator.
				prg.show();
				new PathListLoaderThread(act, bookmarkTime, name, comment, prg, 0, null).start();
			} else if (choice == 14 || choice == 15) {
				final double lat = marker.lat, lon = marker.lon;
				// Code 14 registers an alarm at the bookmark's coordinates with two refresh
				// callbacks. Code 15 removes the alarm and confirms with a toast.
				boolean enable = (choice == 14);
				if (enable) {
					YtlogObserver.registerAlarm(act, marker.name, lat, lon,
						new BookmarkRefreshTask(this,1), new BookmarkRefreshTask(this,2));
				} else {
					YtlogObserver.removeAlarmAt(act, lat, lon);
					final String msg = act.getString(R.string.ma_t_alarm_reset, marker.name);
					Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
				}

			} else if (choice == 16) { // 別のアプリで表示する
				AppUtil.sendToNavicon(act, marker.lon, marker.lat, marker.name);
			}
		}
	}
}
