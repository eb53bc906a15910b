// Stand-in for the Google Maps Android API v2 CameraUpdateFactory (play-services-maps, not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Usable before map initialization, unlike Google Maps' factory, which then throws.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1.0F);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, -1.0F);
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(null, 0.0F, xPixel, yPixel);
    }
}
