/*
 * Callback interface that hands over a chosen RadioButton.
 */
package app.ui;

import android.widget.RadioButton;

public interface RadioCallback {
    void onRadioSelected(RadioButton radioButton);
}
