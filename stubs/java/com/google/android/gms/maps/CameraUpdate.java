// Stand-in for the Google Maps Android API v2 CameraUpdate (play-services-maps, not served): a new
// centre and zoom for the camera, or a shift of it by screen pixels and zoom levels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final float xPixel;
    private final float yPixel;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, 0.0F, 0.0F);
    }

    CameraUpdate(LatLng target, float zoom, float xPixel, float yPixel) {
        this.target = target;
        this.zoom = zoom;
        this.xPixel = xPixel;
        this.yPixel = yPixel;
    }

    CameraPosition apply(CameraPosition from) {
        if (target != null) {
            return new CameraPosition(target, zoom);
        }
        // Web Mercator world of 256 px tiles at the camera's zoom.
        double world = 256.0 * Math.pow(2.0, from.zoom);
        double x = (from.target.longitude + 180.0) / 360.0 * world + xPixel;
        double sin = Math.sin(Math.toRadians(from.target.latitude));
        double y = (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * world + yPixel;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / world))));
        return new CameraPosition(new LatLng(lat, x / world * 360.0 - 180.0), from.zoom + zoom);
    }
}
