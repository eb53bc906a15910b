/*
 * Click handler that opens the group list dialog for its activity, picking the callback by mode: 0
 * uses MultiCallback with 3, 1 uses MultiCallback with 5, and any other mode uses MultiCallback2
 * with 5. Each callback receives this listener, which carries the button and input that onClick
 * itself does not read.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class DialogButtonClickListener2 implements View.OnClickListener {

    public final Activity activity;
    public final Button button;
    public final EditText input;
    public final GroupListDialog dialogs;
    public final int mode;

    public DialogButtonClickListener2(GroupListDialog dlg, Activity activity, Button btn, EditText input, int mode) {
        this.mode = mode;
        this.dialogs = dlg;
        this.activity = activity;
        this.button = btn;
        this.input = input;
    }

    @Override
    public final void onClick(View v) {
        switch(mode) {
            case 0: {
                MultiCallback cb = new MultiCallback(3, this);
                dialogs.show(this.activity, cb, null, null, false);
                break;
            }

            case 1: {
                MultiCallback cb = new MultiCallback(5, this);

                dialogs.show(this.activity, cb, null, null, false);
                break;
            }

            default: {
                MultiCallback2 cb = new MultiCallback2(5, this);
                dialogs.show(this.activity, cb, null, null, false);
                break;
            }
        }
    }
}
