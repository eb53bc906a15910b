/*
 * Delayed task that restarts GPS location updates when fixes have stalled. It acts only for the
 * GPS provider, and only while its searchId still matches the controller's gpsSearchId. When a
 * position is known and the last fix is at least 20 seconds old, it removes and re-adds the
 * provider request. Otherwise it posts a copy of itself on the controller's handler 120 seconds
 * later, so polling continues until a restart happens or the id changes.
 */
package app.ui;

import android.location.LocationManager;

public final class GpsRestartRunnable implements Runnable {

    public final GpsController tracker;
    public final String provider;
    public final long searchId;
    public final LocationTracker location;

    public GpsRestartRunnable(
            GpsController tracker, String provider,
            long searchId, LocationTracker location) {
        this.tracker = tracker;
        this.provider = provider;
        this.searchId = searchId;
        this.location = location;
    }

    @Override
    public final void run() {
        GpsController.log("long restart");

        if (this.provider.equals(LocationManager.GPS_PROVIDER)) {

            GpsController loc = this.tracker;
            long searchId2 = this.searchId;
            long curSearchId = loc.gpsSearchId;

            // A mismatch means this runnable belongs to an older search; it logs and stops without
            // rescheduling.
            if (searchId2 != curSearchId) {
                GpsController.log(" ->SKIP. searchId updated. myId=" + searchId2 + ",curId=" + curSearchId);

            } else {
                LocationTracker locState = this.location;
                double lat = locState.lastLatitude;
                double lon = locState.lastLongitude;
                long t = loc.lastFixTime;
                long curTime = System.currentTimeMillis();

                // A latitude or longitude of exactly 0.0 counts as having no fix yet; for timing,
                // with curTime 100000 a fix at t 80000 triggers a restart (80000 <= 80000), while
                // t 85000 reschedules.
                if ((lat != 0.0D) && (lon != 0.0D) && (t <= curTime - 20 * 1000)) {
                    loc.removeRequest(provider);
                    loc.startRequest(provider);
                } else {
                    GpsController.log(" ->SKIP. init or found in 20sec");

                    GpsRestartRunnable rr = new GpsRestartRunnable(loc, this.provider,
                            searchId2, locState);
                    loc.handler.postDelayed(rr, 120 * 1000);
                    GpsController.log("long restart POST");
                }
            }
        }
    }
}
