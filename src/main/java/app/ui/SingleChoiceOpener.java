/*
 * Click handler that opens a single-choice dialog over choices, with the index stored in the
 * clicked view's tag preselected. It passes the pick to DialogClickDispatcher together with the
 * clicked view, using code 2 for mode 0 and 3 for any other mode.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class SingleChoiceOpener implements View.OnClickListener {
    public final Activity activity;
    public final int mode;

    /**
     * label, values and both buttons are only stored here; the dispatcher receives this whole
     * object.
     */
    public final String[] choices;
    public final TextView label;
    public final String[] values;
    public final Button firstButton;
    public final Button secondButton;

    public SingleChoiceOpener(Activity aContext, String[] asChoices, TextView aLabel, String[] asValues, Button btn1, Button btn2,
                       int aMode){
        mode = aMode;
        activity = aContext;

        choices = asChoices;
        label = aLabel;
        values = asValues;
        firstButton = btn1;
        secondButton = btn2;
    }

    @Override
    public void onClick(View view) {
        switch( mode ) {
        case 0: {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The clicked view's tag must hold an Integer index into choices, since a null tag
            // would throw when unboxed.
            int iNow = (Integer) view.getTag();
            builder
                    .setSingleChoiceItems(choices, iNow, new DialogClickDispatcher(this, 2, view))
                    .show();
            break;
        }
        default: {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            int iNow = (Integer) view.getTag();
            builder
                    .setSingleChoiceItems(choices, iNow, new DialogClickDispatcher(this, 3, view))
                    .show();
            break;
        }
        }
    }
}
