/*
 * The two a methods run in order. The first asks for READ_EXTERNAL_STORAGE under REQUEST_CODE. The
 * second takes the screen's permission result, ignores any other code, records the outcome on the
 * dr and runs it.
 */
package com.selrovio.chizroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.selrovio.chizroid.gles20.dr;

/**
 * The VR permission screen's helper (the name its caller gives): asks for reading the SD card,
 * where the VR map's tiles and tracks lie, and hands the answer to the screen's callback.
 */
public final class bbb {

    public static final int REQUEST_CODE = 46;

    public static void a(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    public static void a(int requestCode, int[] grantResults, dr callback) {
        if (requestCode != REQUEST_CODE) return;
        // An empty grantResults, as when the request is interrupted, counts as refused.
        callback.granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        callback.run();
    }
}
