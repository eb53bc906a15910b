package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Reacts to a change of the checked mode by handing the work to a RadioFilterWorker (kind 0) together with this
 * listener and its fields.
 */
public final class CheckedModeListener implements RadioGroup.OnCheckedChangeListener {
    public final double minValue;
    public final double maxValue;
    public final AlertDialog dialog;
    public final RadioGroup modeGroup;
    public final EditText inputText;
    public final Activity activity;

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every check change starts its own thread, so quick toggling starts one thread per
        // change.
        new RadioFilterWorker(checkedId, 0, this).start();
    }

    public CheckedModeListener(Activity activity, double minValue, double maxValue, AlertDialog dialog, RadioGroup modeGroup, EditText inputText) {
        this.activity = activity;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.dialog = dialog;
        this.modeGroup = modeGroup;
        this.inputText = inputText;
    }
}
