/*
 * Requests fused location updates and passes each result's latest location to a plain
 * LocationListener. Updates arrive on the main looper, so the listener runs on the main thread.
 * start keeps the client and callback in fields. When the request throws, client is set back to
 * null and onFailure runs.
 */
package gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.selrovio.chizroid.MainAct;

/**
 * Fused location updates for GpsController (PK_LOCATION_USE_FUSED): each location goes to the same
 * LocationListener that the provider requests use.
 */
public final class GpsCallback {
    /** Guards start and stop, which run on different threads. */
    public static final Object lock = new Object();

    /**
     * Null after a failed start; the callback stays set even then.
     */
    public FusedLocationProviderClient client;
    public LocationCallback callback;

    public static void log(String message) {
        if (MainAct.debugMode) {
            Log.d("**chiz GpsCallback", message);
        }
    }

    /**
     * Location method 0 asks for GPS accuracy and 3 for network accuracy; others balance the two.
     * onFailure runs when the request cannot be made.
     */
    public final void start(Context context, long interval, long fastestInterval, int method,
            final LocationListener listener, Runnable onFailure) {
        // Method 0 maps to high accuracy, 3 to low power, and anything else, such as 1 or 2, to
        // balanced.
        int priority = method == 0 ? Priority.PRIORITY_HIGH_ACCURACY
                : method == 3 ? Priority.PRIORITY_LOW_POWER : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        // interval is the wanted rate and fastestInterval the shortest gap that updates may arrive
        // at.
        LocationRequest request = new LocationRequest.Builder(priority, interval)
                .setMinUpdateIntervalMillis(fastestInterval).build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // A result can batch several fixes; only the newest is passed on, and an empty
                // result is skipped.
                Location location = result.getLastLocation();
                if (location != null) {
                    listener.onLocationChanged(location);
                }
            }
        };
        try {
            client = LocationServices.getFusedLocationProviderClient(context);
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
            log("requestLocationUpdates");
        } catch (RuntimeException e) {
            log("requestLocationUpdates:Failed " + e);
            client = null;
            onFailure.run();
        }
    }
}
