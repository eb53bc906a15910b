/*
 * Click listener whose behaviour is fixed when it is built: kind 0 opens a ContentDialog for the
 * Integer stored as the button's tag, and kind 1 shows a confirmation dialog with OK and cancel
 * buttons. The two constructors differ only in argument order, and that order is what selects the
 * kind.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selrovio.chizroid.R;

public final class CacheDialogListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final TextView label;
    public final Button button;

    public CacheDialogListener(Activity activity, TextView textView, Button button) {
        this.kind = 0;
        this.activity = activity;
        this.label = textView;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // The button's tag must already hold an Integer, or this cast fails.
                // MultiCallback2 kind 4 receives this listener, so its button and label stay
                // reachable from the dialog's callback.
                new ContentDialog(this.activity, new MultiCallback2(4, this),
                        ((Integer) this.button.getTag()).intValue()).show();
                return;
            default:
                Activity activity = this.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.sa_cache_dt);
                builder.setMessage(R.string.sa_cache_dm);
                builder.setPositiveButton(R.string.dialog_ok, new MultiActionClickListener(13, this));
                builder.setNegativeButton(R.string.dialog_cancel, new SettingDialogClickListener(7));
                builder.show();
                return;
        }
    }

    public CacheDialogListener(Activity activity, Button button, TextView textView) {
        this.kind = 1;
        this.activity = activity;
        this.button = button;
        this.label = textView;
    }
}
