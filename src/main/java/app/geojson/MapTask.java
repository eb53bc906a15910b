/*
 * Runnable for the GL map activity with two tasks, chosen by the constructor's factor. Task 0
 * checks whether the finger has stayed still for value seconds and then redraws the last track
 * point. Any other code relaunches the activity with its own intent, updated with the current
 * center, headings, compass and minimap state, and with value as p9.
 */
package app.geojson;

import android.content.Intent;

import com.selrovio.chizroid.gles20.GlesMapAct;

import app.ui.MapOverlay;
import app.ui.TileMapUtil;

public final class MapTask implements Runnable {

    public final int task;
    public final GlesMapAct activity;
    public final int value;

    /**
     * The third argument selects the task, and the second is either the number of seconds or the
     * p9 level.
     */
    public MapTask(GlesMapAct activity, int value, int factor) {
        this.task = factor;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch(task) {
            case 0: { // redraw once the finger has stayed still long enough
                final GlesMapAct activity = this.activity;
                if(!activity.isFinishing()) {
                    // Fires only when more than value seconds have passed since lastTrailTime and
                    // that time is newer than the last handled one. Copying it into lastDimTime
                    // makes later runs wait for a new trail time. Example: with value 2 and
                    // lastTrailTime 10000 ms, it fires after 12000.
                    if(System.currentTimeMillis() > MapOverlay.lastTrailTime + (value * 1000) &&
                            MapOverlay.lastTrailTime > MapOverlay.lastDimTime) {
                        GlesMapAct.logDebug("EX: fingerStable");
                        MapOverlay.lastDimTime = MapOverlay.lastTrailTime;
                        if(MapOverlay.showDirection) activity.redrawLastTrackPoint(true);
                    }
                }
                break;
            }
            default: {
                Intent iK = this.activity.getIntent();
                // p7 is 8 when a tile map setting is selected and 0 otherwise, and the center E6
                // values are divided by 1e6 into floats.
                iK.putExtra("p7", (TileMapUtil.loadSelectedSettings(this.activity).current == null)
                        ? 0
                        : 8);
                iK.putExtra("p9", value);
                iK.putExtra("p2", this.activity.mapView.mapState.centerYE6 / 1e6f);
                iK.putExtra("p3", this.activity.mapView.mapState.centerXE6 / 1e6f);
                iK.putExtra("p11", MapOverlay.heading);
                iK.putExtra("p12", MapOverlay.snappedHeading);
                iK.putExtra("p13", this.activity.compassEnabled);
                iK.putExtra("p14", this.activity.mapView.minimapVisible);
                // The activity restarts itself with request code 100 and then finishes, so the new
                // instance starts with these extras.
                this.activity.launchChild(iK, 100);
                this.activity.finish();
            }
        }

    }
}
