/*
 * Saves an alarm row's number when its EditText loses focus: the text is parsed into the tagged
 * Waypoint's mode, and the owning adapter's activity is asked to store the change.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class AlarmEditFocusListener implements View.OnFocusChangeListener {
    public final ArrivalAlarmAdapter owner;

    public AlarmEditFocusListener(ArrivalAlarmAdapter arrivalAlarmAdapter) {
        this.owner = arrivalAlarmAdapter;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        if (!z) {
            EditText editText = (EditText) view;
            ArrivalAlarmList2Act.logDebug("upd:" + editText.getText().toString());
            Waypoint checkpoint = (Waypoint) editText.getTag();
            String obj = editText.getText().toString();
            int[] iArr = GeoUtil.powersOfTwo;
            // If parsing fails, the value stays 0: "15" stores 15, while an empty or non-numeric
            // entry such as "abc" stores 0.
            int i = 0;
            try {
                i = Integer.parseInt(obj);
            } catch (NumberFormatException unused) {
            }
            checkpoint.mode = i;
            this.owner.activity.updateAlarmAttributes(checkpoint);
        }
    }
}
