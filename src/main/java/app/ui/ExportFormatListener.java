/*
 * Keeps the export dialog in step with the chosen format radio button. It toggles the option
 * button, the KML description text and an optional extra option, then rewrites the file name's
 * extension to match the chosen format.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.chizroid.R;

import app.ui.DialogUtil;

public final class ExportFormatListener implements RadioGroup.OnCheckedChangeListener {
    public final Button optionButton;
    public final View rootView;
    public final boolean hasExtraOption;
    public final View extraOptionView;
    public final CheckBox extraOptionCheckBox;
    public final EditText fileNameEditText;

    public ExportFormatListener(Button button, View view, boolean z, View view2, CheckBox checkBox, EditText editText) {
        this.optionButton = button;
        this.rootView = view;
        this.hasExtraOption = z;
        this.extraOptionView = view2;
        this.extraOptionCheckBox = checkBox;
        this.fileNameEditText = editText;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        int visibility;
        String baseName;
        // The option button is VISIBLE for formats 2 and 3 and GONE for the others.
        if (i == R.id.expformat2 || i == R.id.expformat3) {
            this.optionButton.setVisibility(0);
        } else {
            this.optionButton.setVisibility(8);
        }
        if (this.rootView.findViewById(R.id.txtTrackExpKmlDesc) != null) {
            // INVISIBLE rather than GONE keeps the text's space in the layout; the null check lets
            // layouts without this view use the listener.
            this.rootView.findViewById(R.id.txtTrackExpKmlDesc).setVisibility(i == R.id.expformat2 ? 0 : 4);
        }
        if (this.hasExtraOption && this.extraOptionView != null) {
            View optionView = this.extraOptionView;
            if (i == R.id.expformat1) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            optionView.setVisibility(visibility);
            // The checkbox is unchecked on each format change, so an earlier choice does not carry
            // over.
            this.extraOptionCheckBox.setChecked(false);
        }
        EditText fileNameEditText = this.fileNameEditText;
        String name = fileNameEditText.getText().toString();
        // Everything from the last dot onward is dropped: "a.b.gpx" becomes "a.b", and a name with
        // no dot is kept whole.
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex >= 0) {
            baseName = name.substring(0, dotIndex);
        } else {
            baseName = name;
        }
        // replace the file extension with the one of the selected format
        fileNameEditText.setText(DialogUtil.newBuilder(baseName, ".").append(AppUtil.exportExtensions[GeoUtil.indexOfInt(AppUtil.exportFormatIds, i)]).toString());
    }
}
