// Stand-in for the Google Maps Android API v2 GoogleMap (play-services-maps, not served): keeps the
// camera (centre and zoom) and the map type that the app sets, and redraws its MapView.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    private final View view;
    private CameraPosition camera = new CameraPosition(new com.google.android.gms.maps.model.LatLng(0.0, 0.0), 2.0F);
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }
}
