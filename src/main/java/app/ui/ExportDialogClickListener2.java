/*
 * Reads the export dialog's choices when its button is pressed and starts a BatchExportThread with
 * a progress dialog. mode is set by which constructor was used: the one taking the Activity first
 * sets 1, the other sets 0. Mode 1 first requires a stored SAF location where SAF is supported,
 * and passes false in several flag positions that mode 0 fills from the check boxes.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import app.ui.DialogUtil;

import java.util.ArrayList;

public final class ExportDialogClickListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final RadioGroup formatGroup;
    public final CheckBox compressBox;
    public final RadioGroup encGroup;
    public final CheckBox encBox;
    public final ArrayList tracks;
    public final int offset;
    public final ActionRunnable2 callback;

    public ExportDialogClickListener2(Activity activity, RadioGroup radioGroup, CheckBox checkBox, RadioGroup radioGroup2, CheckBox checkBox2, ArrayList list, int i, ActionRunnable2 eVar) {
        this.mode = 1;
        this.activity = activity;
        this.formatGroup = radioGroup;
        this.compressBox = checkBox;
        this.encGroup = radioGroup2;
        this.encBox = checkBox2;
        this.tracks = list;
        this.offset = i;
        this.callback = eVar;
    }

    public ExportDialogClickListener2(RadioGroup radioGroup, CheckBox checkBox, RadioGroup radioGroup2, CheckBox checkBox2, Activity activity, ArrayList list, int i, ActionRunnable2 eVar) {
        this.mode = 0;
        this.formatGroup = radioGroup;
        this.compressBox = checkBox;
        this.encGroup = radioGroup2;
        this.encBox = checkBox2;
        this.activity = activity;
        this.tracks = list;
        this.offset = i;
        this.callback = eVar;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                // formatIdx is looked up from the checked radio button id in exportFormatIds and
                // passed on as the format choice.
                int formatIdx = GeoUtil.indexOfInt(AppUtil.exportFormatIds, formatGroup.getCheckedRadioButtonId());
                boolean isZip = compressBox.isChecked();
                // Encryption is on only when expZipRadEnc1 is the checked button in encGroup.
                boolean isEncr = (encGroup.getCheckedRadioButtonId() == R.id.expZipRadEnc1);
                boolean isKml = encBox.isChecked();
                // disunite is true only when both boxes are clear; ticking either compressBox or
                // encBox makes it false.
                boolean disunite = !isZip && !isKml;
                int selectedColor = AppUtil.textColor;
                Activity activity = this.activity;
                ArrayList trks = this.tracks;
                int numTrk = trks.size();
                DetachSafeProgressDialog p = DialogUtil.showProgress(activity, R.string.ka_batchedit_export_d1, activity);
                // Argument order matters: isKml and isZip each fill two flag positions here, and
                // numTrk is the track count at the moment of the click.
                new BatchExportThread(activity, isKml, isZip, isZip, disunite, isKml, trks, this.offset, p, this.callback, formatIdx, selectedColor, numTrk, isEncr).start();
                return;
            }
            default: {
                boolean safEnabled = GeoJsonUtil.supportsSaf();
                Activity activity = this.activity;
                // With SAF supported but no URI saved under the track export key, a long toast is
                // shown and no export is started.
                if (safEnabled && GeoJsonUtil.getSafUri(activity, "[SAF@TRACKEXPORT]") == null) {
                    Toast.makeText(activity, R.string.scma_set_err, Toast.LENGTH_LONG).show();
                } else {
                    int formatIdx = GeoUtil.indexOfInt(AppUtil.exportFormatIds, formatGroup.getCheckedRadioButtonId());
                    boolean isZip = compressBox.isChecked();
                    boolean isEncr = (encGroup.getCheckedRadioButtonId() == R.id.expZipRadEnc1);
                    boolean isKml = encBox.isChecked();
                    int selectedColor = AppUtil.textColor;
                    ArrayList trks = this.tracks;
                    int numTrk = trks.size();
                    DetachSafeProgressDialog p = DialogUtil.showProgress(activity, R.string.ka_batchedit_export_d1, activity);
                    // Compared with mode 0, the first, third and fourth flags after the activity
                    // are false here; the remaining values are read the same way.
                    new BatchExportThread(activity, false, isZip, false, false, isKml, trks, this.offset, p, this.callback, formatIdx, selectedColor, numTrk, isEncr).start();
                }
                return;
            }
        }
    }
}
