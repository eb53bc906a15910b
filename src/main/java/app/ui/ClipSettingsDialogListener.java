/*
 * Saves the clip settings shown in a dialog when its button is clicked. Values come from the tags
 * of three buttons, two radio groups and a spinner. They are written as six integers to the
 * default shared preferences, under keys suffixed per map type index, and then the optional
 * onApplied runnable runs.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.selrovio.chizroid.R;

public final class ClipSettingsDialogListener implements DialogInterface.OnClickListener {
    public final Button minButton;
    public final Button clipButton;
    public final Button smallButton;
    public final RadioGroup mapTypeGroup;
    public final RadioGroup zoomModeGroup;
    /**
     * Lookup table indexed by the spinner position; its length must cover every spinner item, or
     * the lookup throws ArrayIndexOutOfBoundsException.
     */
    public final int[] mapTypeValues;
    public final Spinner zoomSpinner;
    public final Activity activity;
    public final int index;
    public final Runnable onApplied;

    public ClipSettingsDialogListener(Button button, Button button2, Button button3, RadioGroup radioGroup,
            RadioGroup radioGroup2, int[] iArr, Spinner spinner, Activity activity, int i, Runnable runnable) {
        this.minButton = button;
        this.clipButton = button2;
        this.smallButton = button3;
        this.mapTypeGroup = radioGroup;
        this.zoomModeGroup = radioGroup2;
        this.mapTypeValues = iArr;
        this.zoomSpinner = spinner;
        this.activity = activity;
        this.index = i;
        this.onApplied = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Each button tag must hold an Integer; a null tag fails on unboxing with a
        // NullPointerException.
        int minValue = (Integer) this.minButton.getTag();
        int clipValue = (Integer) this.clipButton.getTag();
        int smallValue = (Integer) this.smallButton.getTag();
        // radCzMapType0 is saved as -1 and any other choice as 10; the auto zoom radio is saved as
        // 1 and anything else as 0.
        int mapTypeValue = this.mapTypeGroup.getCheckedRadioButtonId() == R.id.radCzMapType0 ? -1 : 10;
        int zoomModeValue = this.zoomModeGroup.getCheckedRadioButtonId() == R.id.radCzZoomModeAuto ? 1 : 0;
        int zoomOffValue = this.mapTypeValues[this.zoomSpinner.getSelectedItemPosition()];
        // The suffix from the index lets each map type keep its own set of six keys.
        String suffix = SettingsStore.getMapTypeSuffix(this.index);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        editor.putInt("PK_CLIP".concat(suffix), clipValue);
        editor.putInt("PK_CLIPmin".concat(suffix), minValue);
        editor.putInt("PK_CLIPsm".concat(suffix), smallValue);
        editor.putInt("PK_CLIPmtype".concat(suffix), mapTypeValue);
        editor.putInt("PK_CLIPmoda".concat(suffix), zoomModeValue);
        editor.putInt("PK_CLIPzoff".concat(suffix), zoomOffValue);
        // apply writes to disk asynchronously, so onApplied may run before the values are
        // persisted, though reads through the same preferences already see them.
        editor.apply();
        Runnable runnable = this.onApplied;
        if (runnable != null) {
            runnable.run();
        }
    }
}
