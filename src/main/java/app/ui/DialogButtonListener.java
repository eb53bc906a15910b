/*
 * Click handler for buttons in a colour picker dialog, with the kind chosen at construction. Kind
 * 0 parses the clicked view's tag, passes it to the dialog's listener and then dismisses the
 * dialog. Kind 1 only dismisses, and any other kind opens a list of size-scale choices.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import com.selrovio.chizroid.R;

public final class DialogButtonListener implements View.OnClickListener {

    public final int kind;

    public final ColorPickerDialog dialog;

    public DialogButtonListener(ColorPickerDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                ColorPickerDialog colorPickerDialog = this.dialog;
                // The listener is called before dismiss, so it still runs while the dialog is
                // showing.
                colorPickerDialog.listener.accept(CommonGraphics.parsePinIndexLenient((String) v.getTag()));
                colorPickerDialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            default:
                // The same array backs the list and is handed to DialogClickListener3, which
                // receives the clicked row for it.
                String[] scale = {"0.4", "0.6", "0.8", "1.0", "1.2", "1.4", "1.6", "1.8", "2.0"};
                new AlertDialog.Builder(this.dialog.activity).setTitle(R.string.bcpd_sizescale).setItems(scale, new DialogClickListener3(this, 7, scale)).show();
                return;
        }
    }
}
