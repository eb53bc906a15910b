/*
 * Holds at most one GPS session in static state. startGps tears down any earlier
 * FusedGpsControler, sets the active flag, resets the fix time that GpsLocationListener reads, and
 * starts fused updates with a new listener. stopGps clears the flag, stops and disconnects the
 * controller, and stops GpsControlService.
 */
package com.selrovio.chizroid.wear;

import android.content.Context;
import android.location.LocationListener;
import android.util.Log;

public final class GpsWrapper {

    static long lastFixTime;
    static boolean active = false;
    private static FusedGpsControler fusedGps;

    public static void stopGps(Context context) {
        if (MobileDataListenerService.debugEnabled) Log.d("**ytwear GpsWrapper", "stopGps");
        active = false;

        if (fusedGps != null) {
            fusedGps.stopUpdates();
            fusedGps.disconnect();
        }

        // The stop intent is sent even when no controller exists.
        GpsControlService.stop(context);
    }

    public static boolean startGps(Context context, int mapMode, int x, int y, int zoom,
                                   String msgData, boolean replyMode, int intervalMs) {
        // without an interval GPS stops after the first fix
        boolean immediate = (intervalMs <= 0);

        if (fusedGps != null) {
            fusedGps.stopUpdates();
            fusedGps.disconnect();
        }
        fusedGps = new FusedGpsControler();
        active = true;
        // Resetting to 0 lets the first fix of a periodic session pass the interval check.
        lastFixTime = 0;

        LocationListener listener = new GpsLocationListener(
                immediate, context, intervalMs, replyMode, mapMode, x, y, zoom, msgData);

        // EmptyRunnable is the failure callback, so a failed start runs nothing further.
        fusedGps.startUpdates(context, listener, new EmptyRunnable());

        return true;
    }

}
