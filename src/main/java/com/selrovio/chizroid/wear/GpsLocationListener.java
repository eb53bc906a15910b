/*
 * Location listener that GpsWrapper.startGps installs for one GPS session. While GpsWrapper.active
 * is set, each accepted fix is converted to microdegrees and sent to the watch through
 * MobileDataListenerService, either as a reply carrying a map image or as plain parameters. In
 * immediate mode the first fix ends the session; otherwise fixes that come too soon after the last
 * sent one, tracked in GpsWrapper.lastFixTime, are dropped.
 */
package com.selrovio.chizroid.wear;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {

    final boolean immediate;
    final Context context;
    final int minIntervalMs;
    final boolean useReplyMode;
    final int mode;
    final int tileX;
    final int tileY;
    final int zoom;
    final String extraData;

    GpsLocationListener(boolean immediate, Context context, int minIntervalMs,
                        boolean useReplyMode, int mode,
                        int tileX, int tileY, int zoom, String extraData) {
        this.immediate = immediate;
        this.context = context;
        this.minIntervalMs = minIntervalMs;
        this.useReplyMode = useReplyMode;
        this.mode = mode;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.extraData = extraData;
    }

    @Override
    public final void onLocationChanged(Location loc) {
        // Fixes that arrive after stopGps has cleared the flag are ignored.
        if (!GpsWrapper.active) return;

        double longi = loc.getLongitude();
        double lati = loc.getLatitude();

        // Stopping clears GpsWrapper.active, so any later fix returns at the check above.
        if (immediate) {
            GpsWrapper.stopGps(context);
        } else {
            long thisTime = System.currentTimeMillis();
            long interval = thisTime - GpsWrapper.lastFixTime;
            // Example: with minIntervalMs 5000 and lastFixTime reset to 0, the first fix passes
            // because the difference is the whole epoch time; a fix 3000 ms later is dropped, and
            // one 5000 ms later is sent.
            if (interval >= minIntervalMs) {
                GpsWrapper.lastFixTime = thisTime;
            } else {
                return;
            }
        }

        // No picker codes are added, and the position fills both the centre and the two forwarded
        // slots; 139.691706 times 1E6 casts to 139691706, truncating toward zero.
        if (useReplyMode) {
            MobileDataListenerService.sendMapDataAsReply(context, false, mode, tileX, tileY,
                    (int) (longi * 1E6), (int) (lati * 1E6), zoom,
                    (int) (longi * 1E6), (int) (lati * 1E6), extraData);
        } else {
            MobileDataListenerService.sendMapData(context, false, mode, tileX, tileY,
                    (int) (longi * 1E6), (int) (lati * 1E6), zoom,
                    (int) (longi * 1E6), (int) (lati * 1E6), extraData);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }


}
