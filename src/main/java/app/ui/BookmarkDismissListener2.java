/*
 * Saves a bookmark when its dialog closes, using the position, zoom and time captured at
 * construction together with the name, comment and icon read from the Waypoint at dismissal time.
 * Photo presence for that time decides the stored regainfo, which in turn gates the EXIF update
 * and is passed to the deferred callback. The map view is notified first whenever the host is a
 * MainAct, whether or not anything is saved.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

public final class BookmarkDismissListener2 implements
		DialogInterface.OnDismissListener {
	public final boolean saveOnDismiss;
	public final Waypoint bookmark;
	public final long time;
	public final double latitude;
	public final double longitude;
	public final int zoomLevel;
	public final CheckBox checkBox;
	public final ExifWriter mapView;
	public final Activity activity;
	public final BookmarkCallback3 callback;
	public final boolean editing;

	public BookmarkDismissListener2(Activity activity,
			boolean saveOnDismiss, Waypoint bookmark,
			long time, double latitude, double longitude,
			int zoomLevel, CheckBox checkBox,
			ExifWriter mapView, BookmarkCallback3 callback, boolean editing) {
		super();
		this.activity = activity;
		this.saveOnDismiss = saveOnDismiss;
		this.bookmark = bookmark;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoomLevel = zoomLevel;
		this.checkBox = checkBox;
		this.mapView = mapView;
		this.callback = callback;
		this.editing = editing;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		BookmarkAct.logDebug("dismiss");

		if (activity instanceof MainAct) {
			CyberJpMapView.onDialogDismissed(
					(MainAct) activity);
		}
		
		// A dismiss without saveOnDismiss only does the map notification above.
		if (saveOnDismiss) {

			// 写真があれば 2、なければ 0
			int regainfo = MyLocDialog.listPhotoPaths(activity,
					time).isEmpty() ? 0
							: 2;
			
			String name = bookmark.name;
			String comment = bookmark.comment;
					
			short iconSpec = bookmark.iconId;
			// Read from a static field at dismissal, so it reflects BookmarkAct's value at that
			// moment, not at construction.
			int oldIconSpec = BookmarkAct.oldIndex;

			BookmarkStorage.addBookmark(activity, name,
							comment,
							latitude, longitude,
							zoomLevel, time,
							regainfo, iconSpec, oldIconSpec);

			// EXIFの位置情報を更新する
			if (regainfo == 2
					&& checkBox.getVisibility() == View.VISIBLE
					&& checkBox.isChecked()) {
				// Runs only when photos exist and the check box is both shown and checked; a
				// hidden but checked box does not update EXIF.
				BookmarkAct.saveExifPosition(activity, mapView, latitude,
						longitude, time);
			}
			
			if (callback != null) {
				// Posted to the UI thread so the callback work runs there even if dismissal
				// happens elsewhere; it receives the saved name and regainfo.
				activity.runOnUiThread(new DeferredAction(this, name, regainfo, 0));
			}
		}
	}
	
}
