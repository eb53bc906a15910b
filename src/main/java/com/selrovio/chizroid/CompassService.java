/*
 * Background service that runs the compass tracker and keeps its state in static fields. onStart
 * stops everything and ends the service when the intent is missing, the service context is unset
 * or the p1 extra is true. Otherwise, for startMode a1, it creates fresh track lists, registers
 * the tracker's sensors and launches a worker thread. compassTracker and startMode are not
 * assigned a value here, so they must be set before such a start; onDestroy stops the tracker and
 * clears the shared state.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ui.WorkerThread;

import app.ui.AppUtil;
import app.ui.CompassController;
import app.ui.SdkVersion;

public class CompassService extends Service {
    public static String startMode;
    public static CompassController compassTracker;
    public static ArrayList trackTimes;
    public static ArrayList trackValues;
    public static boolean debug;
    public static final Object lock = new Object();
    public Context context;

    /**
     * Scans the running services for this class's name and returns true on the first match.
     */
    public static boolean isServiceRunning(Activity context) {
        String serviceName = CompassService.class.getName();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo si : serviceList) {
            if (serviceName.equals(si.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static void log(String m) {
        if (debug) Log.d("**chiz CompassServ", m);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this.getBaseContext();
        debug = AppUtil.isDebuggable(context);

        log("onCreate");
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        if (compassTracker != null) {
            compassTracker.stop();
            compassTracker = null;
        }
        // Clears the shared state so that a later start begins empty.
        startMode = null;
        trackTimes = null;
        trackValues = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        log("onStart:" + startMode);
        // Treats a missing intent, a context not yet set by onCreate, or p1 set to true as a stop
        // request.
        if (intent == null || context == null ||
                intent.getBooleanExtra("p1", false)) {
            if (compassTracker != null) {
                compassTracker.stop();
                compassTracker = null;
            }
            if (SdkVersion.isOreo && SdkVersion.isLollipop) {
                stopForeground(true);
            }

            log("stopSelf");
            stopSelf();
        } else {
            // start funcs
            if (SdkVersion.isOreo) {
                Context context2 = getApplicationContext();
                String title = context2.getString(R.string.app_name);
                String msg = context2.getString(R.string.mesrv_notify2);
                long when = System.currentTimeMillis();
                // When SdkVersion.isOreo is true, posts notification id 104, handing this service
                // to AppUtil.showNotification.
                AppUtil.showNotification(context2, R.drawable.watch, title, msg, 104, this);
            }
            // Only mode a1 starts tracking; any other mode leaves just the notification.
            if (!"a1".equals(startMode)) {
                return;
            }
            // Creates fresh lists on each start, so earlier samples are discarded; compassTracker
            // must already be set, because it is used without a null check.
            trackTimes = new ArrayList();
            trackValues = new ArrayList();
            compassTracker.pending = true;
            compassTracker.registerSensors();
            Thread thread = new WorkerThread(1);
            thread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
