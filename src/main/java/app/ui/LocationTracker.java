/*
 * Listens to one location provider, keeps the most accurate fix seen so far, and decides when a
 * fix is final enough to report to GpsController. A fix counts as final when recent altitudes have
 * settled, when the controller is auto-tracking, or for any network update. GPS fixes worse than
 * 100 m and early network fixes are held back through the controller's networkRequireLevel. After
 * a decision, unless longRestart is set, the provider's request is removed and a restart is
 * scheduled on the handler after the configured interval.
 */
package app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;

public final class LocationTracker implements LocationListener {
    public double lastLongitude;
    public double lastLatitude;
    public float lastAltitude;
    /**
     * Negative means no fix yet, so the first update is always taken as best.
     */
    public float bestAccuracy = -1.0f;
    public final GpsController owner;
    public final Handler handler;
    public final String provider;
    public final String tag;
    /**
     * The last three altitudes before each update, oldest first; the array starts at zeros, so the
     * first checks average against them.
     */
    public final float[] altitudeHistory = new float[3];

    public LocationTracker(GpsController gpsController, Handler handler, String str) {
        this.owner = gpsController;
        this.provider = str;
        this.handler = handler;
        this.tag = String.valueOf((int) (Math.random() * 100000.0d));
    }

    @Override
    public final void onLocationChanged(Location location) {
        GpsController.log("onLocationChanged");
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        float alt = (float) location.getAltitude();
        float acc = location.getAccuracy();
        GpsController.log("x=" + lon + ",y=" + lat + ",alt=" + alt + ",accu=" + acc);
        // Shifts in the previous best altitude, not the new reading, before lastAltitude may
        // change below.
        this.altitudeHistory[0] = this.altitudeHistory[1];
        this.altitudeHistory[1] = this.altitudeHistory[2];
        this.altitudeHistory[2] = this.lastAltitude;
        if ("gps".equals(this.provider)) {
            this.owner.lastFixTime = System.currentTimeMillis();
        }
        boolean fixedFlag = false;
        if (this.bestAccuracy < 0.0f || acc < this.bestAccuracy) {
            this.lastLongitude = lon;
            this.lastLatitude = lat;
            this.lastAltitude = alt;
            this.bestAccuracy = acc;
            GpsController.log("accuracy improved");
        } else {
            GpsController.log("accuracy not improved");
            // Settled when the summed absolute deviation is at most 2 m: 10, 11 and 12 average 11
            // with deviation 1+0+1 = 2, which counts as fixed.
            float altHistAve = ((this.altitudeHistory[0] + this.altitudeHistory[1]) + this.altitudeHistory[2]) / 3.0f;
            float altHistVari = ((Math.abs(this.altitudeHistory[0] - altHistAve) + Math.abs(this.altitudeHistory[1] - altHistAve)) + Math.abs(this.altitudeHistory[2] - altHistAve));
            GpsController.log("altHistAve=" + altHistAve);
            GpsController.log("altHistVari=" + altHistVari);
            if (altHistVari <= 2.0f) {
                fixedFlag = true;
            }
            // Equal accuracy refreshes the position but keeps bestAccuracy; worse accuracy leaves
            // the stored fix untouched.
            if (acc == this.bestAccuracy) {
                this.lastLongitude = lon;
                this.lastLatitude = lat;
                this.lastAltitude = alt;
            }
        }
        if (fixedFlag || this.owner.autoTracking || "network".equals(this.provider)) {
            GpsController.log("FIX (accuracy convergence)");
            if (!this.owner.longRestart) {
                // Stops updates for this provider before the fix is judged.
                this.owner.removeRequest(this.provider);
            }
            // Network results are ignored until networkRequireLevel passes 3. It grows each time GPS
            // reports a best accuracy worse than 100 m, and a used GPS fix resets it to 0.
            if ("network".equals(this.provider) && this.owner.networkRequireLevel <= 3) {
                GpsController.log("Skip fix. networkUsingCount is small(" + this.owner.networkRequireLevel + ")");
            } else if ("gps".equals(this.provider) && this.bestAccuracy > 100.0f) {
                this.owner.networkRequireLevel++;
                GpsController.log("GPS but bestAccuracy bad(" + this.bestAccuracy + "), networkRequireLevel=" + this.owner.networkRequireLevel);
            } else {
                GpsController.onLocationFixed(this.owner, this.lastLongitude, this.lastLatitude, this.lastAltitude, this.bestAccuracy);
                if (this.provider.equals("gps")) {
                    this.owner.networkRequireLevel = 0;
                    GpsController.log("networkRequireLevel=" + this.owner.networkRequireLevel);
                }
            }
            if (!this.owner.longRestart) {
                // The next start runs after getAtInterval seconds; a setting of 30 gives a delay
                // of 30000 ms.
                this.handler.postDelayed(new ActionRunnable2(21, this), (long) (SettingsStore.getAtInterval(this.owner.context).intValue() * 1000));
                GpsController.log("Next startGps() postDelayed. " + SettingsStore.getAtInterval(this.owner.context) + "sec");
            }
        }
    }

    @Override
    public final void onProviderDisabled(String str) {
        GpsController.log("onProviderDisabled");
    }

    @Override
    public final void onProviderEnabled(String str) {
        GpsController.log("onProviderEnabled");
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
        GpsController.log("onStatusChanged");
    }
}
