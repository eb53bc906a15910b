/*
 * Starts a bookmark export in the format picked in the export dialog. It reads the selection list
 * and the nameKey string from the BookmarkImporter and builds an output wrapper from the typed
 * path. It then hands the list to a CSV task, to a GPX task, or to a ZIP thread that gets its own
 * progress dialog. The dialog is dismissed only after the wrapper exists and any split size has
 * parsed.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.io.File;
import java.util.ArrayList;

public final class BookmarkExportClick implements View.OnClickListener {

	public final BookmarkImporter owner;
	public final BookmarkAct activity;
	public final EditText nameEdit;
	public final RadioButton csvRadio;
	public final RadioButton gpxRadio;
	public final AlertDialog dialog;
	public final RadioButton fullRadio;
	public final RadioButton simpleRadio;
	public final CheckBox mergeCheck;
	public final RadioButton zipRadio;
	public final CheckBox splitCheck;
	public final EditText splitCountEdit;

	public BookmarkExportClick(
			BookmarkImporter bookmarkImporter,
			BookmarkAct bookmarkAct,
			EditText editText, RadioButton radioButton, RadioButton radioButton2, AlertDialog alertDialog, RadioButton radioButton3, RadioButton radioButton4, CheckBox checkBox, RadioButton radioButton5, CheckBox checkBox2, EditText editText2) {
		owner = bookmarkImporter;
		activity = bookmarkAct;
		nameEdit = editText;
		csvRadio = radioButton;
		gpxRadio = radioButton2;
		dialog = alertDialog;
		fullRadio = radioButton3;
		simpleRadio = radioButton4;
		mergeCheck = checkBox;
		zipRadio = radioButton5;
		splitCheck = checkBox2;
		splitCountEdit = editText2;
	}

	@Override
	public final void onClick(View view) {

		// An empty selection only shows a short toast, and the dialog stays open.
		if (((ArrayList) this.owner.loadedUrls).isEmpty()) {
			Toast.makeText(this.activity, R.string.bmex_t_groupselect, 0).show();
		} else {
			File tmpFile = new File(this.nameEdit.getText().toString());
			// ZIP is the default type: when neither the CSV radio nor the GPX radio is checked,
			// the wrapper gets the zip MIME type.
			String mime = "application/x-zip";
			if (this.csvRadio.isChecked()) {
				mime = "text/csv";
			} else if (this.gpxRadio.isChecked()) {
				mime = "application/gpx+xml";
			}
			// The typed text is split into a file name and a parent directory. Text with no
			// directory part gives a null parent.
			StorageFile wrapper = GeoJsonUtil.createFileWrapper(this.activity, "[SAF@BKMKEXPORT]",
			tmpFile.getName(), mime, tmpFile.getParent(), false);

			// When no wrapper could be created, the click does nothing further and the dialog
			// stays open.
			if (wrapper != null) {
				// splitMb is 0 when splitting is off; otherwise it is read from the split
				// field, and the dialog stays open if that field holds no number.
				int splitMb = 0;
				if (this.zipRadio.isChecked() && this.splitCheck.isChecked()) {
					try {
						splitMb = Integer.parseInt(this.splitCountEdit.getText().toString());
					} catch (NumberFormatException e) {
						this.splitCountEdit.requestFocus();
						return;
					}
				}
				this.dialog.dismiss();

				ArrayList urls = (ArrayList) this.owner.loadedUrls;

				if (this.csvRadio.isChecked()) {
					boolean full = this.fullRadio.isChecked();
					boolean metic = this.simpleRadio.isChecked();
					boolean merge = this.mergeCheck.isChecked();

					// Passes the states of the full and simple radios and of the merge box, with
					// false fixed in the sixth position.
					new CsvExportTask(this.activity, wrapper, urls, full, metic, false, merge).execute(new Void[0]);
				} else if (this.gpxRadio.isChecked()) {
					boolean merge = false;
					new GpxExportTask(this.activity, wrapper, urls, (String) this.owner.nameKey, merge).execute(new Void[0]);
				} else if (this.zipRadio.isChecked()) {
					DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(this.activity,
							this.activity.getString(R.string.bw_exporting_zip));
					progress.show();
					// The progress dialog is shown before the thread starts and is passed to it
					// together with splitMb.
					new ZipExportThread(wrapper, this.activity, urls, progress, splitMb, false).start();
				}
			}
		}
	}
}
