/*
 * Button handler with two ways to deliver the finished backup zip of a BackupExportTask. Code 0
 * saves a copy to a destination made by GeoJsonUtil.createFileWrapper and shows a dialog with the
 * saved path. Any other code offers the zip through a share chooser.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.selrovio.chizroid.R;

import java.io.IOException;

public final class ExportClickListener2 implements View.OnClickListener {
	public final int action;
	public final BackupExportTask host;
	public ExportClickListener2(BackupExportTask task, int codeIdx) {
		action = codeIdx;
		host = task;
	}
	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0: {
				BackupExportTask task = this.host;
				StorageFile destFile = GeoJsonUtil.createFileWrapper(task.activity, "[SAF@BACKEXPORT]", task.zipFile.getName(), "application/x-zip", task.zipFile.getParent(), false);
				// A null wrapper means no destination was produced, and the click does nothing
				// more.
				if (destFile != null) {
					// The copy is skipped when the destination path is the zip's own path, so the
					// file is never copied onto itself. An IOException is rethrown unchecked,
					// which ends the click before the dialog is built.
					if (!task.zipFile.getAbsolutePath().equals(destFile.path)) {
						try {
							BookmarkStorage.writeSource(task.zipFile, destFile);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
					builder.setTitle(R.string.bw_t_export_ok);
					builder.setMessage(destFile.getLocalPath(task.activity));
					builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener9(18));
					builder.show();
				}
				return;
			}
			default: {
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("application/octet-stream");
				BackupExportTask task = this.host;
				AppUtils.putFileStreamExtra(task.activity, intent, task.zipFile, null);
				try {
					// If no app can handle the send, the exception is caught and nothing is shown.
					task.activity.startActivity(Intent.createChooser(intent, null));
					return;
				} catch (ActivityNotFoundException e) {
					return;
				}
			}
		}
	}
}
