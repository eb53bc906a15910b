// Stand-in for the Google Maps Android API v2 MapView (play-services-maps, not served): a plain view
// that keeps one GoogleMap and fills itself with one colour per map type. It shows no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** Hands the map to the callback at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Runs the callback before this returns, where the library delivers it later on the main
        // thread once the map is ready.
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // satellite dark green, terrain tan, others light grey
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(0x2e, 0x4a, 0x2e)
                : type == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(0xd8, 0xc8, 0xa0) : Color.rgb(0xe0, 0xe0, 0xe0));
    }
}
