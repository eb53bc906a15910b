/*
 * Click handler whose Object fields are untyped slots read differently by mode. Mode 0 copies the
 * alarm option dialog values into static fields of ArrivalAlarmList2Act, dismisses the dialog and
 * opens the system ringtone picker with request code 12. Mode 1 lists bookmark files that have the
 * chosen format's suffix and opens the import dialog with an ImportStarter. Any other mode shows a
 * single-choice list whose selection goes to a DialogClickDispatcher.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import callbacks.ImportStarter;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DRadioGroup;
import com.selrovio.chizroid.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class OptionClickListener implements View.OnClickListener {
    public final Object first, second, third, sixth;
    public final KeyEvent.Callback fourth, dialog, act;
    public final View fifth;
    public final int mode;

    /**
     * The slots follow the parameter order: in mode 1, first is the int[] of values, second the
     * Spinner, third the String[] of labels, fourth the BookmarkAct, fifth the view holding the
     * format radios and sixth the fallback directory path.
     */
    public OptionClickListener(Object dra, Object drb, Object drc, KeyEvent.Callback ed1, Serializable v1, View ig, KeyEvent.Callback ed2, Button m, int i) {
        this.mode = i;
        this.first = dra;
        this.second = drb;
        this.third = drc;
        this.fourth = ed1;
        this.sixth = v1;
        this.fifth = ig;
        this.dialog = ed2;
        this.act = m;
    }

    public OptionClickListener(DRadioGroup dra, DRadioGroup drb, DRadioGroup drc, EditText ed1, ImageButton ib, EditText ed2, AlertDialog d, ArrivalAlarmList2Act m) {
        this.mode = 0;
        this.first = dra;
        this.second = drb;
        this.third = drc;
        this.fourth = ed1;
        this.fifth = ib;
        this.sixth = ed2;
        this.dialog = d;
        this.act = m;
    }

    @Override
    public final void onClick(View v) {
        String driver = null;
        BookmarkAct act;
        StorageFile dir;
        switch(this.mode) {
            case 0: {
                ArrivalAlarmList2Act.radiusOption = ((DRadioGroup)this.first).checkedId;
                ArrivalAlarmList2Act.soundOption = ((DRadioGroup)this.second).checkedId;
                ArrivalAlarmList2Act.speakOption = ((DRadioGroup)this.third).checkedId;
                EditText editText = ((EditText)this.fourth);
                String textString = editText.getText().toString();
                int res = 0;
                try {
                    // Empty, non-numeric or out-of-range text gives 0, for example "abc" →
                    // batchRange 0.
                    res = Integer.parseInt(textString);
                } catch (NumberFormatException e) {
                    res = 0;
                }
                ArrivalAlarmList2Act.batchRange = res;
                ImageButton button = ((ImageButton)this.fifth);
                // The button's tag holds the chosen sound as a String; no tag means no default
                // sound.
                if (button.getTag() == null) {
                    driver = null;
                } else {
                    driver = (String)button.getTag();
                }
                ArrivalAlarmList2Act.defaultSoundUri = driver;
                ArrivalAlarmList2Act.speakWord = ((EditText)this.sixth).getText().toString();
                ArrivalAlarmList2Act.soundPlaying = true;
                ((AlertDialog)this.dialog).dismiss();
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                ((ArrivalAlarmList2Act)this.act).startActivityForResult(intent, 12);
                break;
            }
            case 1: {
                Spinner spinner = (Spinner)this.second;
                // One spinner position indexes both arrays, so both must have at least as many
                // items as the spinner.
                int i = ((int[])this.first)[spinner.getSelectedItemPosition()];
                String t = ((String[])this.third)[spinner.getSelectedItemPosition()];
                act = (BookmarkAct)this.fourth;

                // When SAF is supported, a stored URI for the "[SAF@BKMKIMPORT]" key is required;
                // without it a toast is shown and nothing else happens. Otherwise the plain path
                // in sixth is listed.
                if (GeoJsonUtil.supportsSaf()) {
                    if (GeoJsonUtil.getSafUri(act, "[SAF@BKMKIMPORT]") == null) {
                        Toast.makeText(act, R.string.scma_set_err, Toast.LENGTH_LONG).show();
                        return;
                    }
                    dir = new StorageFile(act, "[SAF@BKMKIMPORT]");
                } else {
                    dir = new StorageFile((String)this.sixth);
                }

                int checkedId = BookmarkImporter.checkedRadioIndex(this.fifth, BookmarkImporter.bmimTypeIds);
                // The suffix is lowercased with Locale.ENGLISH, so the result does not depend on
                // the device locale (for example the Turkish dotless i).
                String ext = BookmarkImporter.fileSuffixes[checkedId].toLowerCase(Locale.ENGLISH);
                NameSuffixFilter filter = new NameSuffixFilter(ext);
                List importFiles = new ArrayList();
                StorageFile[] arr = dir.listChildren(filter);
                // A null listing is treated the same as an empty folder and leads to the exmu_err1
                // toast.
                if (arr != null) {
                    importFiles = Arrays.asList(arr);
                }
                if (importFiles.isEmpty()) {
                    Toast.makeText(act, R.string.exmu_err1, Toast.LENGTH_SHORT).show();
                } else {
                    GeoJsonUtil.showCsvImportDialog(act, importFiles, "", new ImportStarter(this, checkedId, i, t), false);
                }
                break;
            }
            default:
                // first is the host Activity and second the item labels. The clicked view's
                // Integer tag gives the preselected index, and the dispatcher receives this
                // listener, 1 and that view.
                new AlertDialog.Builder((Activity)this.first)
                    .setSingleChoiceItems((String[])this.second,
                                          ((Integer)v.getTag()).intValue(),
                                          new DialogClickDispatcher(this, 1, v)).show();
        }

    }
}
