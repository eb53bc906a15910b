/*
 * The check on the API level is made once, when the class loads, and every later start uses it. A
 * service started through startForegroundService must then call startForeground itself soon after
 * it starts.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts services the way the running Android needs: from Android 8 a service started from the
 * background must put itself in the foreground, so it is started as a foreground service.
 */
public final class ServiceLauncher {
    public static final boolean foregroundRequired = Build.VERSION.SDK_INT >= 26;
    /** Set once a service has shown its foreground notification. */
    public static boolean foregroundStarted;

    public static void startService(Context context, Intent intent) {
        if (foregroundRequired) context.startForegroundService(intent);
        else context.startService(intent);
    }
}
