/*
 * Shows the seek bar (0, View.VISIBLE) while the button is checked and sets it to 8, View.GONE, so
 * it takes no layout space, while unchecked; every mode value, 0 included, does the same.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.SeekBar;

public final class VisibilityToggleListener3 implements CompoundButton.OnCheckedChangeListener{
    public final SeekBar seekBar;
    public final int mode;

    public VisibilityToggleListener3 ( final SeekBar seekBar , int mode ) {
        this.mode = mode;
        this.seekBar = seekBar;
    }

    @Override
    public final void onCheckedChanged ( final CompoundButton compoundButton , final boolean b ) {

        switch (mode) {
            default: {
                seekBar.setVisibility(b ? 0 : 8);
                return;
            }
            case 0: {
                seekBar.setVisibility(b ? 0 : 8);
            }

        }
    }
}
