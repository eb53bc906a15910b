/*
 * Every mode does the same thing: the layout is shown when radioButton is checked and hidden with
 * GONE otherwise.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

// ラジオボタンの選択状態でレイアウトを表示/非表示にする
public final class RadioVisibilityListener2
implements CompoundButton.OnCheckedChangeListener {
    public final LinearLayout layout;
    public final RadioButton radioButton;
    public final int mode;

    public RadioVisibilityListener2(LinearLayout linearLayout, RadioButton radioButton, int n) {
        this.mode = n;
        this.layout = linearLayout;
        this.radioButton = radioButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton object, boolean bl) {
        switch (this.mode) {
            default: {
                // This reads radioButton itself rather than the button or boolean passed in, so
                // the listener can sit on another button in the group. Case 0 falls out of the
                // switch into identical code.
                int n = this.radioButton.isChecked() ? 0 : 8;
                this.layout.setVisibility(n);
                return;
            }
            case 0: 
        }
        int n = this.radioButton.isChecked() ? 0 : 8;
        this.layout.setVisibility(n);
    }
}
