/*
 * Serves as the SmartWatch extension service. It gives the host its registration data: the app
 * name and an icon resource URI. It creates a control object for each host package that asks. On
 * each start command it may first run itself in the foreground with a notification. It then hands
 * the intent to the base class, and drops foreground mode when the action is the control STOP or
 * PAUSE.
 */
package com.selrovio.chizroid.smart;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.ServiceLauncher;
import app.ui.AppUtils;
import app.ui.NotificationHelper;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import smartwatch.SmartWatchRegistration;

public class MyExtensionService extends ExtensionService {

    private static boolean debug = false;

    public MyExtensionService() {
        super(0);
    }

    @Override
    protected final SmartWatchRegistration d() {
        String k = this.getString(R.string.app_name);
        Uri idu = new Uri.Builder().scheme("android.resource").authority(this.getPackageName())
                .appendPath(Integer.toString(R.drawable.icon)).build();

        // The app name is passed for both of the two name arguments.
        return new SmartWatchRegistration(this, k, k, idu.toString());
    }

    @Override
    protected final void f() {
    }

    @Override
    public final z3.a_2 b(String hostAppPackageName) {
        Handler guiHandler = new Handler();
        return new smartwatch.SmartWatchControl(hostAppPackageName, this);
    }


    @Override
    public final void onCreate() {
        super.onCreate();
        debug = AppUtils.isDebugEnabled(this.getApplicationContext());
        if (debug) log("onCreate");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) log("onStartCommand");

        Context ctx = this.getApplicationContext();

        // A null intent occurs when the system restarts a sticky service, so no notification is
        // posted in that case.
        if (ServiceLauncher.foregroundRequired && intent != null) {
            String t = ctx.getString(R.string.mesrv_notify1);
            String m = ctx.getString(R.string.mesrv_notify2);
            long when = System.currentTimeMillis();
            NotificationHelper.startForegroundNotification(ctx, R.drawable.watch, t, m, 103, this);
        }

        // The base class processes the intent only after the foreground notification has been
        // requested.
        super.onStartCommand(intent, flags, startId);

        if (ServiceLauncher.foregroundRequired && intent != null) {
            String ac = intent.getAction();
            if ("com.sonyericsson.extras.aef.control.STOP".equals(ac) ||
                    "com.sonyericsson.extras.aef.control.PAUSE".equals(ac)) {
                // foregroundStarted guards the call, so stopForeground runs only when foreground
                // mode was recorded as started.
                if (ServiceLauncher.foregroundStarted) stopForeground(true);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart is the source of the null intents checked above.
        return START_STICKY;
    }

    private static void log(final String msg) {
        if (debug) Log.d("**chiz MyExtensionSrv", msg);
    }
}
