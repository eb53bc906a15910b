/*
 * Button click listener that opens one of three dialogs by mode. Mode 0 opens a ContentDialog
 * using the current text color. Mode 1 lists elapse factors from 0.4 to 2.0, and any other mode
 * lists speeds from 25 to 500.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.selrovio.chizroid.R;

public final class OptionDialogListener implements View.OnClickListener {
    public final Button button;
    public final Activity activity;
    public final int mode;

    public OptionDialogListener(Activity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    public final void onClick(View view) {
        Activity activity;
        switch (this.mode) {
            case 0:
                new ContentDialog(this.activity, new MultiCallback(24, this), AppUtil.textColor).show();
                return;
            case 1:
                // The chosen row goes to DialogClickDispatcher together with this same array, so
                // the picked index maps back to the string shown. Reordering the array therefore
                // changes which value each row yields.
                final String[] elapsFactorArray = new String[]{"0.4", "0.5", "0.6", "0.8", "1.0", "1.2", "1.4", "1.5", "1.6", "1.8", "2.0"};
                activity = this.activity;
                new AlertDialog.Builder(activity).setTitle(R.string.tc_elapsefactor_dt).setItems(elapsFactorArray, new DialogClickDispatcher(this, 6, elapsFactorArray)).show();
                return;
            default:
                final String[] batuSpeedArray = new String[]{"25", "50", "100", "150", "200", "250", "300", "350", "400", "450", "500"};
                activity = this.activity;
                new AlertDialog.Builder(activity).setTitle(R.string.tc_batuspeed_dt).setItems(batuSpeedArray, new DialogClickDispatcher(this, 7, batuSpeedArray)).show();
                return;
        }
    }
}
