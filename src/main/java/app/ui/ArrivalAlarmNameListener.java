/*
 * Dialog button handler that reads the name typed into an EditText at click time and passes it to
 * ArrivalAlarmList2Act.exportCsv for the given activity. Mode 0 passes true as the last argument,
 * and every other mode passes false.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

public final class ArrivalAlarmNameListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ArrivalAlarmList2Act activity;
    public final EditText input;

    public ArrivalAlarmNameListener(ArrivalAlarmList2Act activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // The text is read when the button is clicked, not when the listener is built, so
                // edits made while the dialog is open are used.
                String bname = input.getText().toString();
                ArrivalAlarmList2Act.exportCsv(activity, bname, true);
                break;
            default:
                String zname = input.getText().toString();
                ArrivalAlarmList2Act.exportCsv(activity, zname, false);
                break;
        }
    }
}
