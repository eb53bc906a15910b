/*
 * Dialog dismissal listener that writes the given alarm list through YtlogObserver.saveAlarmList
 * and then finishes the ArrivalAlarmList2Act. Both mode branches do identical work, so the mode
 * value does not change the outcome. Saving comes before finish(), so the list is stored whichever
 * way the dialog was dismissed.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.ArrivalAlarmList2Act;

import java.util.ArrayList;

public final class ArrivalDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final ArrivalAlarmList2Act activity;
    public final ArrayList list;

    public ArrivalDismissListener(
            ArrivalAlarmList2Act activity, ArrayList list, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0: {
                ArrayList l = this.list;
                ArrivalAlarmList2Act act = this.activity;
                YtlogObserver.saveAlarmList(act, l);
                act.finish();
                break;
            }
            default: {
                ArrayList l = this.list;
                ArrivalAlarmList2Act act = this.activity;
                YtlogObserver.saveAlarmList(act, l);
                act.finish();
                break;
            }
        }
    }
}
