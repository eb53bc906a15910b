/*
 * Handles the positive button of a GeoJSON export dialog whose text field holds the target file
 * name; which constructor was used sets the mode. Mode 0 sends the file through an ACTION_SEND
 * chooser, first copying it into an export folder when AppUtils.isSdk23Plus() is false. Any other
 * mode writes it to a document obtained from the storage wrapper and confirms the saved path in a
 * second dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import com.selrovio.chizroid.R;

import java.io.File;
import java.io.IOException;

public final class ExportDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 for the (EditText, File, Activity) constructor and 1 for (EditText, Activity, File); only
     * the parameter order tells them apart.
     */
    public final int mode;
    public final EditText nameInput;
    public final Activity activity;
    public final File sourceFile;

    public ExportDialogClickListener(EditText editText, File file, Activity act) {
        this.mode = 0;
        this.nameInput = editText;
        this.sourceFile = file;
        this.activity = act;
    }

    public ExportDialogClickListener(EditText editText, Activity act, File file) {
        this.mode = 1;
        this.nameInput = editText;
        this.activity = act;
        this.sourceFile = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                String fname = nameInput.getText().toString();
                // An empty name does nothing in either mode.
                if (!TextUtils.isEmpty(fname)) {
                    File exroot;
                    if (!AppUtils.isSdk23Plus()) {
                        // The copy is made under the typed name inside an export subfolder of the
                        // GeoJSON directory, and that copy is what gets shared.
                        exroot = new File(GeoJsonUtil.getGeoJsonDir(activity), "export");
                        if (!exroot.exists()) exroot.mkdirs();
                        File newFile = new File(exroot, fname);
                        try {
                            // IOException の catch を成立させるための記述
                            if (false) {
                                throw (IOException) null;
                            }
                            BookmarkStorage.copyFile(sourceFile, newFile);
                            exroot = newFile;

                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Otherwise the source file itself is shared, with the typed name handed
                        // to putFileStreamExtra alongside it.
                        exroot = sourceFile;
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/json");
                    AppUtils.putFileStreamExtra(activity, intent, exroot, fname);

                    try {
                        // Failures to start the chooser are swallowed, so the user sees no
                        // message.
                        activity.startActivity(Intent.createChooser(intent, null));
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            default: {
                String fname = nameInput.getText().toString();
                if (!TextUtils.isEmpty(fname)) {
                    File exroot;
                    exroot = new File(GeoJsonUtil.getGeoJsonDir(activity), "export");
                    if (!exroot.exists()) exroot.mkdirs();

                    // A null result from createFileWrapper ends the click with nothing written and
                    // no message.
                    StorageFile destDocFile = GeoJsonUtil.createFileWrapper(activity, "[SAF@GJEXPORT]", fname, "application/json", exroot.getAbsolutePath(), false);
                    if (destDocFile != null) {
                        try {
                            // A write error ends the click with an unchecked exception before the
                            // success dialog appears.
                            BookmarkStorage.writeSource(sourceFile, destDocFile);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.bw_t_export_ok)
                                .setMessage(destDocFile.getLocalPath(activity))
                                .setPositiveButton(R.string.dialog_ok, new DialogClickListener9(26))
                                .show();
                    }
                }
                break;
            }
        }
    }
}
