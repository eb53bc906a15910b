/*
 * Runs when one provider's location search times out and decides what happens next. It stops early
 * if the owner's search id for that provider has changed; otherwise it removes that provider's
 * request unless networkSkip is set. If the tracker holds a position, a GPS search without an
 * earlier fix may report it, and in detect mode 2 the next search is posted. With no position, the
 * next search is posted in any mode.
 */
package app.ui;

import android.os.Handler;

public final class SearchTimeoutRunnable implements Runnable {
    public final GpsController owner;
    public final long searchId;
    public final String provider;
    /**
     * When true, the provider's request stays registered but the position handling below still
     * runs.
     */
    public final boolean networkSkip;

    public void run() {
        GpsController.log("timeout proc (" + this.searchId + ") run:" + this.provider);
        long curId = this.provider.equals("gps") ? this.owner.gpsSearchId : this.owner.networkSearchId;
        if (this.searchId != curId) {
            GpsController.log("SKIP. searchId updated. myId=" + this.searchId + ",curId=" + curId);
            return;
        } else if (this.networkSkip) {
            GpsController.log("Not remove. networkSkip");
        } else {
            this.owner.removeRequest(this.provider);
        }
        // A position of exactly 0,0 counts as none found.
        if (this.fix.lastLongitude != 0.0d || this.fix.lastLatitude != 0.0d) {
            // Only a GPS search, and only when no fix has yet been reported, passes this position
            // on.
            if (this.provider.equals("gps") && !this.owner.fixFound) {
                GpsController.log("FIX (timeout)");
                // A GPS position worse than 100 m is not reported and raises networkRequireLevel. An
                // accepted position resets networkRequireLevel to 0.
                if (this.fix.bestAccuracy > 100.0f) {
                    this.owner.networkRequireLevel = this.owner.networkRequireLevel + 1;
                    GpsController.log("GPS but bestAccuracy bad(" + this.fix.bestAccuracy + "), networkRequireLevel=" + this.owner.networkRequireLevel);
                } else {
                    GpsController.onLocationFixed(this.owner, this.fix.lastLongitude, this.fix.lastLatitude, this.fix.lastAltitude, this.fix.bestAccuracy);
                    this.owner.networkRequireLevel = 0;
                    GpsController.log("networkRequireLevel=" + this.owner.networkRequireLevel);
                }
            }
            if (this.owner.detectMode == 2 && !this.owner.cancelled) {
                Handler handler = this.owner.handler;
                DeferredRunner postDelayedRunnable = new DeferredRunner(this, 1);
                // getAtInterval is in seconds, so 30 gives a 30,000 ms delay; DeferredRunner gets
                // kind 1 here and 0 in the no-position branch.
                handler.postDelayed(postDelayedRunnable, (long) (SettingsStore.getAtInterval(this.owner.context).intValue() * 1000));
                GpsController.log("Next startGps() postDelayed. " + SettingsStore.getAtInterval(this.owner.context) + "sec");
            }
        } else {
            // No position found yet: retry later
            Handler handler2 = this.owner.handler;
            DeferredRunner postDelayedRunnable2 = new DeferredRunner(this, 0);
            handler2.postDelayed(postDelayedRunnable2, (long) (SettingsStore.getAtInterval(this.owner.context).intValue() * 1000));
            GpsController.log("Next startGps() postDelayed. " + SettingsStore.getAtInterval(this.owner.context) + "sec");
            if (this.provider.equals("gps")) {
                // Each GPS timeout without a position raises networkRequireLevel by one, as poor
                // accuracy does above.
                this.owner.networkRequireLevel = this.owner.networkRequireLevel + 1;
                GpsController.log("networkRequireLevel=" + this.owner.networkRequireLevel);
            }
        }
    }

    public final LocationTracker fix;

    public SearchTimeoutRunnable(GpsController gpsController, long j, String str, boolean z, LocationTracker locationTracker) {
        this.owner = gpsController;
        this.searchId = j;
        this.provider = str;
        this.networkSkip = z;
        this.fix = locationTracker;
    }
}
