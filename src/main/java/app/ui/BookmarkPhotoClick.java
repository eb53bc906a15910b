/*
 * Click handler with two modes fixed by its constructor. Mode 0 opens the photo picker for an item
 * unless the photo list is full. Mode 1 opens the bookmark register dialog at a waypoint and then
 * closes the location dialog. The first and second fields hold different types in each mode and
 * are cast back in onClick.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class BookmarkPhotoClick implements View.OnClickListener {

	public final int kind;
	public final Object first;
	public final Object second;
	public final long itemKey;

	public BookmarkPhotoClick(Activity activity, AlertDialog dialog, long itemKey) {
		this.kind = 0;
		this.first = activity;
		this.second = dialog;
		this.itemKey = itemKey;
	}

	public BookmarkPhotoClick(MyLocDialog myLocDialog, Waypoint bookmark, long j) {
		this.kind = 1;
		this.second = myLocDialog;
		this.first = bookmark;
		this.itemKey = j;
	}

	@Override
	public final void onClick(View v) {
		switch (this.kind) {
			case 0:
				// When the static BookmarkAct.photoAdapter holds 20 paths, a short toast shows and
				// the dialog stays open.
				if (BookmarkAct.photoAdapter.paths.size() == 20) {
					Toast.makeText((Activity) this.first, R.string.ba_photo_t_overnum, 0).show();
				} else {
					((AlertDialog) this.second).dismiss();
					MyLocDialog.pickRegistPhoto((Activity) this.first, this.itemKey);
				}
				break;
			default:
				MyLocDialog locDialog = (MyLocDialog) this.second;
				int lastGroupId = SettingsStore.getLastBookmarkGroupId((MainAct) locDialog.urlGroupIds);
				Handler handler = (Handler) locDialog.state;
				Waypoint waypoint = (Waypoint) this.first;
				double latitude = waypoint.lat;
				double longitude = waypoint.lon;
				// The key is passed negated, so an itemKey of 42 reaches showRegisterDialog as
				// -42.
				long photoId = -this.itemKey;
				MainAct mainAct = (MainAct) locDialog.urlGroupIds;
				BookmarkAct.showRegisterDialog(mainAct, handler, "", "", lastGroupId, latitude, longitude, photoId, 0, false, mainAct.bookmarkListener, true, (short) -1);
				((AlertDialog) locDialog.dialog).dismiss();
				break;
		}
	}
}
