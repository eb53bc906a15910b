/*
 * Result callback that ignores the code and text and passes the chosen value, together with the
 * stored mode, list, selections, flag and continuation, to BookmarkAct.moveWithUniqueName,
 * starting from index 0.
 */
package app.ui;

import com.selrovio.chizroid.BookmarkAct;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BookmarkCallback2 implements ResultCallback4 {
	public final BookmarkAct activity;
	public final ArrayList list;
	public final int mode;
	public final boolean checked;
	public final Runnable onDone;
	public final LinkedHashMap selections;
	public BookmarkCallback2(BookmarkAct act, ArrayList arrayList, int groupId, boolean isActionConfirmed, Runnable next, LinkedHashMap selectedMap) {
		activity = act;
		list = arrayList;
		mode = groupId;
		checked = isActionConfirmed;
		onDone = next;
		selections = selectedMap;
	}

	@Override
	public final void onResult(int code, int value, String text) {
		BookmarkAct.silentRename = false;
		// Both static fields are set before the call: silentRename is cleared, and newNames gets
		// one empty slot for each list entry.
		BookmarkAct.newNames = new String[list.size()];
		Runnable onDone = this.onDone;
		LinkedHashMap selections = this.selections;
		BookmarkAct activity = this.activity;
		BookmarkAct.moveWithUniqueName(0, mode, value, activity, onDone, list, selections, checked);
	}
}
