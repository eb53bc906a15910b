/*
 * Closes the given dialog and opens ArrivalAlarmList2Act for a result, passing the map's current
 * position and a target coordinate. The current point is read from MainAct when run executes, not
 * when the task is built, so it reflects the position at that moment.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.selrovio.chizroid.ArrivalAlarmList2Act;
import com.selrovio.chizroid.MainAct;

public final class ArrivalAlarmLaunchTask implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final MainAct mainAct;
    public final double latitude;
    public final double longitude;
    public final int sourceId;

    public ArrivalAlarmLaunchTask(AlertDialog dialog, Activity activity, MainAct mainAct, double latitude, double longitude, int sourceId) {
        this.dialog = dialog;
        this.activity = activity;
        this.mainAct = mainAct;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sourceId = sourceId;
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
        Waypoint currentPos = this.mainAct.getCurrentPoint();
        boolean debug = ArrivalAlarmList2Act.debug;
        Intent intent = new Intent(this.activity, ArrivalAlarmList2Act.class);
        // P3/P4 carry the current position and P1/P2 the target, all narrowed from double to
        // float; P5 passes the source id and P6 a fixed true flag.
        intent.putExtra("P3", (float) currentPos.lat);
        intent.putExtra("P4", (float) currentPos.lon);
        intent.putExtra("P1", (float) this.latitude);
        intent.putExtra("P2", (float) this.longitude);
        intent.putExtra("P5", this.sourceId);
        intent.putExtra("P6", true);
        // Request code 18 is what the launching activity sees again when the list activity returns
        // its result.
        this.activity.startActivityForResult(intent, 18);
    }
}
