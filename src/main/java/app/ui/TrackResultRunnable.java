/*
 * Posted result step of a TrackLoadTask on its MainAct: kind 0 shows the tc_t_disptrack_over
 * toast, kind 1 the gdi_t_failed toast, and any other kind moves the map to the loaded waypoint.
 */
package app.ui;

import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class TrackResultRunnable implements Runnable {
    public final int kind;
    public final TrackLoadTask task;

    public TrackResultRunnable(TrackLoadTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this.task.activity, (int) R.string.tc_t_disptrack_over, 1).show();
                break;
            case 1:
                Toast.makeText(this.task.activity, (int) R.string.gdi_t_failed, 1).show();
                break;
            default:
                TrackLoadTask task = this.task;
                MainAct act = task.activity;
                // Any kind other than 0 or 1 expects loadResult.position to hold a Waypoint and
                // moves the map to it.
                Waypoint wp = (Waypoint) task.loadResult.position;
                act.postTrackPosition(wp.lon, wp.lat, true);
                break;
        }
    }
}
