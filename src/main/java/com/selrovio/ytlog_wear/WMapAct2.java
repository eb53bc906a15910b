/*
 * Shows the phone-rendered map image for the parameter in extra "p1". The image is stored per map
 * mode in the files directory. A private MAPUPDATE receiver, registered in onCreate and
 * unregistered in onDestroy, swaps in the file path from "p2". Rendering runs only between
 * onResume and onPause.
 */
package com.selrovio.ytlog_wear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

/**
 * The watch's map screen: the map image the phone rendered for the parameter in "p1", replaced by
 * each MAPUPDATE that brings a new one.
 */
public class WMapAct2 extends Activity {
    /**
     * Static, so the value read in the last onCreate is shared by all instances.
     */
    public static boolean logEnabled;

    /**
     * Fields 4 and 5 of the parameter, in degrees; DEFAULT_PARAM's 139767125 becomes 139.767125.
     * Both stay 0 when the parameter has six fields or fewer.
     */
    public float initialCenterX, initialCenterY;
    private CyberJpMapView mapView;
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("p2");
            // An update without a path is ignored, and the current image stays.
            if (path != null) mapView.setMapFile(path);
        }
    };

    public static Intent createIntent(Context context, String param) {
        Intent intent = new Intent(context, WMapAct2.class);
        intent.putExtra("p1", param);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Where the map image for this parameter's map mode (field 2) is kept. */
    public static File getMapFile(Context context, String param) {
        // A null or empty parameter splits to no fields and gives "map.png"; DEFAULT_PARAM's field
        // 2 is "0" and gives "map0.png".
        String[] sa = TextUtils.split(param == null ? "" : param, ",");
        return new File(context.getFilesDir(), "map" + (sa.length > 2 ? sa[2] : "") + ".png");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEnabled = AppUtil.isLogEnabled(this);
        String param = getIntent().getStringExtra("p1");
        String[] sa = TextUtils.split(param == null ? "" : param, ",");
        if (sa.length > 5) {
            // parseInt throws NumberFormatException when either field is not a whole number.
            initialCenterX = Integer.parseInt(sa[4]) / 1e6f;
            initialCenterY = Integer.parseInt(sa[5]) / 1e6f;
        }
        mapView = new CyberJpMapView(this, null);
        setContentView(mapView);
        mapView.setMapFile(getMapFile(this, param).getPath());
        IntentFilter filter = new IntentFilter("com.selrovio.ytlog_wear.MAPUPDATE");
        // From API 33 the flag limits the receiver to broadcasts from this app; older releases
        // lack the three-argument call.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Images are loaded with the view's current size on every resume, so they follow a size
        // change.
        mapView.loadImages(this, mapView.getWidth(), mapView.getHeight());
        mapView.startRendering();
    }

    @Override
    protected void onPause() {
        mapView.stopRendering();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
