package com.google.vr.sdk.base;

import android.app.Activity;
import android.os.Build;

/** Stand-in for the Google VR SDK's AndroidCompat (the SDK is not served). */
public class AndroidCompat {

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 24) activity.getWindow().setSustainedPerformanceMode(enabled);
    }
}
