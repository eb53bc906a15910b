/*
 * Handles a choice in a track's action dialog. The chosen item position is mapped through actions
 * to a code, and each code runs one job for the captured track: reload and adjust its points, edit
 * its settings, move or delete it, or send its points to an external app. Other codes export the
 * track to a file, or open an export dialog whose save buttons hand off to GpxSaveClickListener.
 * folderId is the index used to read the track's point records. The first two entries of paths are
 * its stored strings.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.SdCardManageAct;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GpxActionClickListener implements DialogInterface.OnClickListener {
	public final GpxManageAct activity;
	public final int[] actions;
	public final String[] paths;
	public final int folderId;
	public final Long timeKey;
	public final TimeRecord track;
	public final int itemId;
	public final int groupId;

	public GpxActionClickListener(GpxManageAct activity, int[] actions, String[] paths, int folderId, Long timeKey, TimeRecord track, int itemId, int groupId) {
		this.activity = activity;
		this.actions = actions;
		this.paths = paths;
		this.folderId = folderId;
		this.timeKey = timeKey;
		this.track = track;
		this.itemId = itemId;
		this.groupId = groupId;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		// Codes are looked up through actions, so the dialog can leave out or reorder entries.
		// Code 0, and any code with no branch below (such as 6 or 8), only closes the dialog.
		int action = actions[i];
		if (action == 0) {
			return;
		}
		String[] paths = this.paths;
		boolean result = false;
		int index = this.folderId;
		GpxManageAct activity = this.activity;
		if (action == 1) {
			// This branch reads points with the activity's current group id. The export branches
			// below use the groupId captured when the listener was built.
			ArrayList list = TrackStore.readPointRecords(activity, index, activity.currentGroupId);
			GpxManageAct.logDebug("recList.size()=" + list.size());
			AsyncLoadTask adjustTask = new AsyncLoadTask(activity, paths, list, new GpxManageListener(activity));
			adjustTask.execute(new Void[0]);
		} else if (action == 2) {
			TimeRecord record = this.track;
			// The track counts as having a start time only when that time is after the epoch.
			boolean flag = record.startTime.getTime() > 0;
			MultiCallback2 callback = new MultiCallback2(3, this);
			Long key = this.timeKey;
			GpxManageAct.showTrackSettingDialog(this.activity, key, paths, true, flag, -1, false, record, callback);
		} else if (action == 3) {
			// The single item id is wrapped in a list because the move and delete dialogs take
			// several items.
			List insts = Collections.singletonList(itemId);
			GpxManageAct.showMoveGroupDialog(activity, activity, insts, activity.groupPosition, activity.currentGroupId, null);
		} else if (action == 4) {
			List insts = Collections.singletonList(itemId);
			GpxManageAct.confirmDelete(activity.currentGroupId, activity, activity, insts, null);
		} else if (action == 5) {
			// Checks that the viewer app is installed before any GPX file is written, so nothing
			// is left on the card when it is missing.
			if (!AppUtil.isPackageInstalled(activity, "com.google.android.maps.mytracks")) {
				Toast.makeText(activity, R.string.gma_no_mytracks, 0).show();
				return;
			}
			ArrayList list = TrackStore.readPointRecords(activity, index, this.groupId);
			String firstPath = paths[0];
			String secondPath = paths[1];
			Context context = this.activity;
			// The points are written to "track.gpx", and the returned path becomes the data URI of
			// the intent.
			String gpxPath = GpxUtil.saveGpxToSdCard(context, firstPath, secondPath, "track.gpx", list, "Chizroid for Android", null, 0, -1);
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setType("application/gpx+xml");
			AppUtils.setFileDataUri(context, intent, new File(gpxPath));
			// The copy is taken before setClassName, so the fallback has no explicit component and
			// only the package is set on it.
			Intent implicitIntent = (Intent) intent.clone();
			// Choose the import activity that matches the installed MyTracks version
			String className = "com.google.android.apps.mytracks.io.file.ImportActivity";
			// Versions are checked from the highest threshold down. Version 50 fails 66 but passes
			// 48 and gets the older ImportActivity name. Version 40 passes 31 and keeps the
			// io.file name. Anything lower uses the main activity class.
			if (AppUtil.isPackageAtLeast(66, context, "com.google.android.maps.mytracks")) {
				AppUtil.logExternal("MyTracks V66+");
			} else if (AppUtil.isPackageAtLeast(48, context, "com.google.android.maps.mytracks")) {
				AppUtil.logExternal("MyTracks V48+");
				className = "com.google.android.apps.mytracks.ImportActivity";
			} else if (AppUtil.isPackageAtLeast(31, context, "com.google.android.maps.mytracks")) {
				AppUtil.logExternal("MyTracks V31+");
			} else {
				AppUtil.logExternal("MyTracks V30-");
				className = "com.google.android.apps.mytracks.MyTracks";
			}
			intent.setClassName("com.google.android.maps.mytracks", className);
			// The explicit component is tried first, then the package-limited copy. If both fail,
			// nothing is shown.
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				try {
					AppUtil.logExternal("implicitIntent");
					implicitIntent.setPackage("com.google.android.maps.mytracks");
					context.startActivity(implicitIntent);
				} catch (ActivityNotFoundException ex) {
				}
			}
		} else if (action == 7) {
			ArrayList list = TrackStore.readPointRecords(activity, index, this.groupId);
			String firstPath = paths[0];
			// File layout: the URL-encoded name, then "0", then one "latE6,lonE6" line per point.
			StringBuilder builder = new StringBuilder();
			builder.append(SettingsStore.urlEncode(firstPath) + "\n");
			builder.append("0\n");
			int size = list.size();
			for (int n = 0; n < size; n++) {
				DateTimeFields point = (DateTimeFields) list.get(n);
				builder.append(point.latE6);
				builder.append(",");
				builder.append(point.lonE6);
				builder.append("\n");
			}
			File file = new File(SdCardManageAct.getSdTrackPath(activity), "ytwatch.csv");
			BookmarkStorage.writeStringToFile(file, builder.toString(), false, false);
			String encodedPath = SettingsStore.urlEncode(file.getAbsolutePath());
			try {
				ContentResolver resolver = activity.getContentResolver();
				String query = "?" + TrackStore.queryToken();
				// The other app is asked through its content provider, with the encoded file path
				// after "r_" and a query token. Only an exact reply of "1" counts as success.
				String reply = BookmarkStorage.readStreamString(resolver.openInputStream(
						Uri.parse("content://com.selrovio.ytwatch.gp/r_" + encodedPath + query)));
				AppUtil.logExternal("t=" + reply);
				result = "1".equals(reply);
			} catch (FileNotFoundException e) {
			}
			// A FileNotFoundException leaves result false, so the error toast is shown. A duration
			// of 1 is the long toast.
			Toast.makeText(activity, result ? R.string.gma_t_registsmart : R.string.gma_t_registsmart_err, 1).show();
		} else if (action == 9) {
			ArrayList list = TrackStore.readPointRecords(activity, index, this.groupId);
			AppUtil.exportToGoogleEarth(activity, paths[0], list, false);
		} else if (action == 10) {
			ArrayList list = TrackStore.readPointRecords(activity, index, this.groupId);
			// This is the same export as code 9, differing only in the final boolean.
			AppUtil.exportToGoogleEarth(activity, paths[0], list, true);
		} else if (action == 11) {
			TrackRecord record = TrackRecord.fromStrings(paths);
			int color = record.extraFlags;
			// A colour of zero in the record is replaced by a fixed default colour before the
			// dialog is built.
			AppUtil.textColor = color == 0 ? -16776961 : color;
			View view = activity.getLayoutInflater().inflate(R.layout.trackexport, null);
			RadioGroup formatGroup = (RadioGroup) view.findViewById(R.id.expformat_g);
			View colorButton = (Button) view.findViewById(R.id.btnColorPick);
			EditText saveName = (EditText) view.findViewById(R.id.exp_savename);
			AppUtil.setupExportFormat(activity, view, false);
			formatGroup.check(AppUtil.exportFormatIds[0]);
			// 4 is View.INVISIBLE, so the colour button keeps its space in the layout.
			colorButton.setVisibility(4);
			// Colons and slashes become dashes so the name can be used as a file name. For
			// example, "Run 10:30" becomes "Run 10-30." followed by the first export extension.
			saveName.setText(record.name.replace(":", "-").replace("/", "-") + "." + AppUtil.exportExtensions[0]);
			// The two save buttons differ only in the final argument, 1 or 0.
			new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_menu_save)
					.setTitle(R.string.ba_csvexp_btn1).setView(view)
					.setPositiveButton(R.string.ba_csvexp_btn1,
							new GpxSaveClickListener(formatGroup, saveName, activity, paths, this.folderId, this.groupId, 1))
					.setNeutralButton(R.string.ba_csvexp_btn2,
							new GpxSaveClickListener(formatGroup, saveName, activity, paths, this.folderId, this.groupId, 0))
					.setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(14)).show();
			// The folder-pick button is set up after show(), with request code 106 and the
			// track-export tag.
			GeoJsonUtil.setupSafButton(activity, view.findViewById(R.id.btnFolderPick), "[SAF@TRACKEXPORT]", 106);
		}
	}
}
