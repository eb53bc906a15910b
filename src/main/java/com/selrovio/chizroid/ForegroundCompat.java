/*
 * Takes a service out of the foreground and clears ServiceLauncher's shared flag, so the app's
 * state agrees with the service.
 */
package com.selrovio.chizroid;

import android.app.Service;

/**
 * Leaves the foreground state that NotificationHelper entered, where the system has one.
 */
public final class ForegroundCompat {
    /**
     * Copied once, when the class is initialised, from ServiceLauncher.foregroundRequired.
     */
    public static final boolean supportsForegroundService = ServiceLauncher.foregroundRequired;

    public static void stopForegroundCompat(Service service) {
        // Passing true removes the foreground notification as well.
        service.stopForeground(true);
        ServiceLauncher.foregroundStarted = false;
    }
}
