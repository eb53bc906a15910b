/*
 * Handles the export dialog's confirm button. It checks that groups are selected and turns the
 * typed name into an output file. It then closes the dialog and hands the selected groups to one
 * of three exporters, chosen by radio button. CsvExportTask and GpxExportTask run through execute,
 * while ZipExportThread is started directly and receives a progress dialog. The listener reads
 * only the widgets captured at construction and the group list held by the BookmarkImporter passed
 * as owner.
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

public final class BookmarkExportClickListener implements View.OnClickListener {
   public final BookmarkImporter owner;
   public final BookmarkAct bookmarkAct;
   public final EditText nameEdit;
   public final String extra;
   public final AlertDialog dialog;
   public final RadioButton zipRadio;
   public final RadioButton gpxRadio;
   public final RadioButton kmlRadio;
   public final CheckBox includeCheck;
   public final RadioButton csvRadio;
   public final RadioButton xmlRadio;
   public final CheckBox limitCheck;
   public final EditText limitEdit;

   public BookmarkExportClickListener(BookmarkImporter owner, BookmarkAct bookmarkAct, EditText nameEdit, String extra, AlertDialog dialog, RadioButton zipRadio, RadioButton gpxRadio, RadioButton kmlRadio, CheckBox includeCheck, RadioButton csvRadio, RadioButton xmlRadio, CheckBox limitCheck, EditText limitEdit) {
      this.owner = owner;
      this.bookmarkAct = bookmarkAct;
      this.nameEdit = nameEdit;
      this.extra = extra;
      this.dialog = dialog;
      this.zipRadio = zipRadio;
      this.gpxRadio = gpxRadio;
      this.kmlRadio = kmlRadio;
      this.includeCheck = includeCheck;
      this.csvRadio = csvRadio;
      this.xmlRadio = xmlRadio;
      this.limitCheck = limitCheck;
      this.limitEdit = limitEdit;
   }

   @Override
   public final void onClick(View view) {
      BookmarkImporter importer = this.owner;
      // loadedUrls holds the selected groups. With none, the listener only shows a toast and the
      // dialog stays open.
      boolean empty = ((ArrayList)importer.loadedUrls).isEmpty();
      BookmarkAct act = this.bookmarkAct;
      if(empty) {
         Toast.makeText(act, R.string.bmex_t_groupselect, 0).show();
      } else {
         // Only the last path element of the typed name is kept, so "a/b/x.zip" becomes "x.zip".
         String fileName = (new File(this.nameEdit.getText().toString())).getName();
         StorageFile target = GeoJsonUtil.createFileWrapper(act, "[SAF@BKMKEXPORT]", fileName, null, this.extra, true);
         // A null target means no file could be set up, and the dialog then stays open.
         if(target != null) {
            this.dialog.dismiss();
            ArrayList groups;
            // If none of the three format buttons is checked, the dialog is still dismissed and no
            // export starts.
            if(this.zipRadio.isChecked()) {
               groups = (ArrayList)importer.loadedUrls;
               // The gpx and kml button states and the include checkbox become flags of the
               // CsvExportTask; its remaining boolean is always true here.
               boolean gpxChecked = this.gpxRadio.isChecked();
               boolean kmlChecked = this.kmlRadio.isChecked();
               boolean includeChecked = this.includeCheck.isChecked();
               (new CsvExportTask(act, target, groups, gpxChecked, kmlChecked, true, includeChecked)).execute(new Void[0]);
            } else if(this.csvRadio.isChecked()) {
               groups = (ArrayList)importer.loadedUrls;
               // nameKey from the importer is passed unchanged to GpxExportTask.
               String nameKey = (String)importer.nameKey;
               (new GpxExportTask(act, target, groups, nameKey, true)).execute(new Void[0]);
            } else if(this.xmlRadio.isChecked()) {
               groups = (ArrayList)importer.loadedUrls;
               boolean limited = this.limitCheck.isChecked();
               // Limit is 0 when the box is unchecked. Empty or non-numeric text also leaves
               // the limit at 0.
               int limit = 0;
               if(limited) {
                  // The text is trimmed first, so " 25 " gives a limit of 25.
                  limit = PathUtil.NumUtil.parseIntDef(this.limitEdit.getText().toString().trim(), 0);
               }

               // The progress dialog is shown before the thread starts and is handed to the thread
               // along with the limit.
               DetachSafeProgressDialog progress = BookmarkStorage.createProgressDialog(act, act.getString(R.string.bw_exporting_zip));
               progress.show();
               ZipExportThread thread = new ZipExportThread(target, act, groups, progress, limit, true);
               thread.start();
            }
         }

      }
   }
}
