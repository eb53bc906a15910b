package app.ui;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * The measure settings dialog (ClickHandler 9): the elevation precision choices show only while
 * "elevation on" is checked.
 */
public final class SrtmModeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final View precisionPanel;
    public final RadioButton onButton;

    public SrtmModeChangeListener(View precisionPanel, RadioButton onButton) {
        this.precisionPanel = precisionPanel;
        this.onButton = onButton;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        precisionPanel.setVisibility(checkedId == onButton.getId() ? View.VISIBLE : View.GONE);
    }
}
