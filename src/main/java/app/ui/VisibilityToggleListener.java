/*
 * Shows a label and its seek bar together when a compound button is checked, and sets both to GONE
 * when it is unchecked. Both mode values do the same thing.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public final class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {

  public final int mode;
  public final TextView label;
  public final SeekBar seekBar;

  public VisibilityToggleListener(TextView _label,
                                  SeekBar _seek,
                                  int _mode){
    mode = _mode;
    label = _label;
    seekBar = _seek;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked){
    switch(mode){
      case 0: {
        // GONE rather than INVISIBLE, so the two hidden views give up their layout space and the
        // rows below move up.
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        label.setVisibility(visibility);
        seekBar.setVisibility(visibility);
        break;
      }
      default: {
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        label.setVisibility(visibility);
        seekBar.setVisibility(visibility);
        break;
      }
    }
  }
}
