/*
 * Posted to run later, it forwards the stored coordinates to the TrackPlayer's MainAct with false
 * as the third argument, then clears the player's uiPending flag.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

/**
 * Posts a track position to the map activity if it is still alive.
 */
public final class DelayedMapUpdate implements Runnable {

    public final TrackPlayer target;
    public final float latitude;
    public final float longitude;

    public DelayedMapUpdate(TrackPlayer caller, float latitude, float longitude) {
        this.target = caller;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        MainAct act = target.activity;
        if (act == null || act.isFinishing()) return;
        try {
            target.activity.postTrackPosition(latitude, longitude, false);
        } catch (Exception e) {
            TrackPlayer.debugLog(e.toString());
        } finally {
            // Runs after a success or a logged exception, but the early return for a null or
            // finishing activity leaves uiPending untouched.
            target.uiPending = false;
        }
    }
}
