/*
 * Shows the target button while the checkbox is checked and makes it INVISIBLE, so it keeps its
 * layout space, when unchecked.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

public final class CheckVisibilityListener2 implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final Button target;
    public CheckVisibilityListener2(Button b, int mode) {
        this.mode = mode;
        target = b;
    }

    @Override
    public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
        switch (mode) {
            case 0:
                int visibility;
                if (paramBoolean) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                this.target.setVisibility(visibility);
                break;
            default:
                // The default branch does the same with raw constants: 4 is View.INVISIBLE and 0
                // is View.VISIBLE.
                visibility = 4;
                if (paramBoolean) {
                    visibility = 0;
                }

                this.target.setVisibility(visibility);
                break;
        }
    }
}
