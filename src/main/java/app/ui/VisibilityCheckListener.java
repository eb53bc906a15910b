/*
 * Shows or hides a target view as a checkbox changes. Modes 0 and 1 keep the target visible while
 * either the changed button or the other checkbox is checked. Any other mode ties visibility to
 * the changed button alone and unchecks the other checkbox when it turns on.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public final class VisibilityCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final View target;
    public final CheckBox checkBox;
    public final int mode;

    public VisibilityCheckListener(View target, CheckBox checkBox, int mode) {
        this.mode = mode;
        this.target = target;
        this.checkBox = checkBox;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                // 0 is View.VISIBLE and 8 is View.GONE, so GONE also frees the target's layout
                // space.
                int visibility = (isChecked || this.checkBox.isChecked()) ? 0 : 8;
                this.target.setVisibility(visibility);
                return;
            case 1:
                visibility = (isChecked || this.checkBox.isChecked()) ? 0 : 8;
                this.target.setVisibility(visibility);
                return;
            default:
                visibility = isChecked ? 0 : 8;
                this.target.setVisibility(visibility);
                if (isChecked) {
                    this.checkBox.setChecked(false);
                    return;
                }
                return;
        }
    }
}
