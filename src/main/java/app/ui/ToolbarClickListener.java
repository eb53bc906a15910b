/*
 * Handles one of three buttons chosen by action: 0 starts an import from the chosen import folder,
 * 1 opens a rename prompt for a bookmark, and any other value asks to confirm deleting one. The
 * bookmark actions read a String array tag from the clicked view and use index 1 as the name.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.io.File;

public final class ToolbarClickListener implements View.OnClickListener {
	public final int action;
	public final MainAct activity;
	public final View view;
	public final AlertDialog dialog;

	public ToolbarClickListener(MainAct activity, View view, AlertDialog dialog, int action) {
		this.action = action;
		this.activity = activity;
		this.view = view;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0:
				// With the storage access framework, the import folder must have been picked
				// first; otherwise a toast is shown and nothing starts.
				StorageFile importFolder;
				if (GeoJsonUtil.supportsSaf()) {
					if (GeoJsonUtil.getSafUri(activity, "[SAF@EXTMIMPORT]") == null) {
						Toast.makeText(activity, R.string.scma_set_err, Toast.LENGTH_LONG).show();
						return;
					}
					importFolder = new StorageFile(activity, "[SAF@EXTMIMPORT]");
				} else {
					File importDir = ExternalMapUtil.getImportDir(activity);
					importFolder = new StorageFile(importDir.getAbsolutePath());
				}
				TrackTaskRunnable t = new TrackTaskRunnable(this, 7, importFolder);
				// The task is kept on the activity and also handed to the notification permission
				// request, along with SDK level 33 and request code 108.
				activity.pendingTask = t;
				RuntimePermissions.requestIfNeededFromSdk(activity, 33
				, RuntimePermissions.notificationPermissions, 108, t);
				break;
			case 1:
				final String[] bookmarkData = (String[])view.getTag();
				final EditText nameEdit = new EditText(activity);
				nameEdit.setText(bookmarkData[1]);
				final AlertDialog editDialog = (new AlertDialog.Builder(activity))
				.setIcon(R.drawable.ball_y_s)
				.setTitle(R.string.prompt_editbookmark_name)
				.setView(nameEdit)
				.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener2(this, nameEdit, bookmarkData, 6))
				.setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(8))
				.show();
				// Input type 1 is plain text and IME option 6 is the done action, which is
				// reported to InputActionListener together with the dialog.
				nameEdit.setInputType(1);
				nameEdit.setImeOptions(6);
				nameEdit.setOnEditorActionListener(new InputActionListener(this, editDialog, nameEdit, bookmarkData, 1));
				break;
			default:
				// Deletion is refused with a toast while the activity's map type is 7.
				if (activity.mapType == 7) {
					Toast.makeText(activity, R.string.exmu_err7, Toast.LENGTH_LONG).show();
					return;
				}
				final String[] bookmarkData2 = (String[])view.getTag();
				AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
				confirmBuilder.setTitle(bookmarkData2[1]);
				confirmBuilder.setMessage(R.string.ba_del_dm);
				confirmBuilder.setPositiveButton(R.string.dialog_ok, new DialogClickListener3(this, 13, bookmarkData2));
				confirmBuilder.setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(9));
				confirmBuilder.show();
				break;
		}
	}
}
