/*
 * Shows a layout only while one given radio button is checked, rechecked on every check change in
 * the group.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class RadioVisibilityListener implements RadioGroup.OnCheckedChangeListener {
    public final LinearLayout linearLayout;
    public final RadioButton radioButton;

    public RadioVisibilityListener(LinearLayout linearLayout, RadioButton radioButton) {
        this.linearLayout = linearLayout;
        this.radioButton = radioButton;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int selectId) {
        // GONE rather than INVISIBLE, so the hidden layout takes no space.
        linearLayout.setVisibility(radioButton.isChecked() ? View.VISIBLE : View.GONE);
    }
}
