/*
 * A single click listener whose action depends on mode: 0 opens a color picker for the clicked
 * image button, 1 calls confirmHideToggle with true, and any other value calls it with false.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

public final class ClickHandler2 implements View.OnClickListener {

    public final int mode;
    public final Activity activity;

    public ClickHandler2(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                // Mode 0 needs the clicked view to be an ImageButton; the cast fails for any other
                // view.
                ImageButton button = (ImageButton) v;
                ColorPickerDialog dialog = new ColorPickerDialog(this.activity, true, new MultiCallback(4, button));
                dialog.show();
                return;
            case 1:
                YtlogObserver.confirmHideToggle(this.activity, true);
                return;
            default:
                YtlogObserver.confirmHideToggle(this.activity, false);
        }
    }
}
