/*
 * Drives location requests for the GPS and network providers and passes fixes on to the map.
 * startRequest registers a LocationTracker for a provider and schedules either a timeout task or a
 * long-restart task on the handler; removeRequest unregisters it. Each provider keeps its own
 * search id, raised on every accepted request and handed to the delayed task. onLocationFixed is
 * the static entry point that updates the map's scale circle, the stored location and the magnetic
 * declination.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.selrovio.chizroid.MainAct;

import gps.GpsCallback;

public final class GpsController  {
    public final MainAct activity;

    public final int timeoutMillis;
    public int detectMode;
    public final MainActCallback owner;

    public final LocationManager locationManager;
    public final PowerManager.WakeLock wakeLock;
    public final Handler handler;
    public final Context context;

    /**
     * Starts true, so startRequest returns without requesting anything until this flag is cleared
     * elsewhere.
     */
    public boolean cancelled = true;

    public GpsCallback locationCallback;
    public final LocationTracker gpsListener;
    public final LocationTracker networkListener;
    public long gpsSearchId = 0;
    public long networkSearchId = 0;

    /**
     * While this is 0 or below, network requests are skipped; because it starts at 0, the network
     * provider stays skipped until the value is raised.
     */
    public long networkRequireLevel =  0;
    public long lastFixTime;

    public boolean autoTracking;
    public boolean fixFound;
    public boolean longRestart;
    public androidx.appcompat.app.ProgressHandler searchHandler;

    public GpsController(Context context, Handler handler, MainActCallback owner, MainAct activity) {
        log("new GpsControler");

        this.context   = context;
        this.handler   = handler;
        this.activity  = activity;
        this.owner = owner;

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GpsController.class.getName());

        timeoutMillis = 60000;

        gpsListener = new LocationTracker(this, new Handler(), "gps");
        networkListener = new LocationTracker(this, new Handler(), "network");
    }

    public static void log(String message) {
        if (MainAct.debugMode) Log.d("**chiz GpsControler", message);
    }

    public static void onLocationFixed(GpsController holder, double longitude, double latitude, float altitude, float accuracy) {
        holder.fixFound = true;

        log("locationFoundFixed:" + longitude + "," + latitude + "," + altitude + "," + accuracy);
        // Only fixes with accuracy under 100 move the stored map location, while the scale circle
        // takes every fix together with its accuracy.
        boolean longEnough = accuracy < 100;

        int mode = holder.detectMode;
        MainActCallback owner = holder.owner;

        // A fix changes nothing unless detectMode is 2 and the PK_ATR start preference is true.
        if (mode == 2) {
            SharedPreferences pref = SettingsStore.getStartPrefs(owner.activity);
            if (pref.getBoolean("PK_ATR", false)) {

                // Degrees become integer millionths, so a latitude of 35.5 is stored as 35500000;
                // the cast truncates toward zero.
                int longitudeInt = (int) (1000000 * longitude);
                int latitudeInt = (int) (1000000 * latitude);

                int pressedIndex = MapOverlay.pressedIndex;
                MainAct activity = owner.activity;
                // The map recenters only when pressedIndex is 0 and the last trail update is older
                // than the timeout converted from seconds to milliseconds; for example, a timeout
                // of 10 requires a gap of more than 10000 ms.
                if (pressedIndex == 0 && MapOverlay.lastTrailTime < System.currentTimeMillis() - SettingsStore.getMoveCenterTimeout(MainAct.appContext) * 1000) {
                    activity.postTrackPosition(longitude, latitude, true);
                }
                ScaleBar circleOverlay = activity.mapScale;
                ScaleBar.log("updateCircle");
                circleOverlay.centerX = longitudeInt;
                circleOverlay.centerY = latitudeInt;
                circleOverlay.accuracy = accuracy;

                if (longEnough) {
                    activity.mapLocationX = longitudeInt;
                    activity.mapLocationY = latitudeInt;
                }

                CompassController.saveMagneticDeclination(activity, activity.compassControl, latitude, longitude, altitude);
            }
        }
    }

    /** After a new layout the GPS button shows the tracking state again. */
    public final void bindButtons(MainAct act) {
        act.updateAutoTrackButton();
    }

    public final void startRequest(String locationProvider) {
        log("startRequest:" + locationProvider);

        fixFound = false;

        if (cancelled == true) {
            log("AutoTracking canceled (cancel command)");
            return; // 古いIDのまま
        }
        long searchId2;
        if (locationProvider.equals("gps")) {
            searchId2 = ++gpsSearchId;
            log("searchIdGps=" + gpsSearchId + ",detectMode=" + detectMode);

        } else {
            searchId2 = ++networkSearchId;
            log("searchIdNetwork=" + networkSearchId + ",detectMode=" + detectMode);
        }

        // ここでリクエスト
        LocationTracker locationTracker = locationProvider.equals("gps")? gpsListener : networkListener;

        // Clearing the tracker's last position and setting bestAccuracy to -1 starts each search
        // without data left over from the previous one.
        locationTracker.lastLongitude=0;
        locationTracker.lastLatitude=0;
        locationTracker.bestAccuracy=-1;

        // network backoff機能
        boolean skipNetwork = locationProvider.equals("network") && networkRequireLevel <= 0;
        if (skipNetwork == false) {
            locationManager.requestLocationUpdates(locationProvider, 1000, 0, locationTracker);
            log("requestLocationUpdates:" + locationTracker.tag);
        } else {
            log("requestLocationUpdates. network skip");
        }

        // In long-restart mode a restart task is posted after 120000 ms instead of the timeout
        // task, and it gets the provider's current id.
        if (longRestart) {
            long sb = locationProvider.equals("gps")? gpsSearchId : networkSearchId;
            GpsRestartRunnable gpsLongRestart = new GpsRestartRunnable(this, locationProvider, sb, locationTracker);

            handler.postDelayed(gpsLongRestart, 120000L);
            log("long restart POST");

        } else {
            // The timeout task gets the id taken for this request and whether the network request
            // was skipped; a later request for the same provider raises the counter, so the two
            // ids then differ.
            SearchTimeoutRunnable timeoutRunnable = new SearchTimeoutRunnable(this, searchId2, locationProvider, skipNetwork, locationTracker);

            handler.postDelayed(timeoutRunnable, timeoutMillis);
            log("timeout proc (" + searchId2 + ") postDelayed. " + timeoutMillis + "msec");
        }
    }

    public final void removeRequest(String provider) {
        log("removeRequest:" + provider);
        // Any provider name other than "gps" removes the network listener.
        if (provider.equals("gps")) {
            locationManager.removeUpdates(gpsListener);
            log("removeUpdates:" + gpsListener.tag);
        } else {
            locationManager.removeUpdates(networkListener);
            log("removeUpdates:" + networkListener.tag);
        }
    }
}
