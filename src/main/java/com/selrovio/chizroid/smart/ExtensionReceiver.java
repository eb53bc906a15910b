/*
 * Routes SmartWatch extension traffic to MyExtensionService. Every broadcast it receives is
 * redirected to that service. registerExtension sends the service a registration request, but only
 * when a SmartWatch2 is detected. Logging is on when this class's flag or MainAct.debugMode is
 * set.
 */
package com.selrovio.chizroid.smart;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.ServiceLauncher;
import app.ui.AppUtils;

public class ExtensionReceiver extends BroadcastReceiver {

    public static boolean debug = false;

    @Override
    public final void onReceive(Context context, Intent intent) {
        debug = AppUtils.isDebugEnabled(context);
        log("onReceive: " + intent.getAction());

        // Retargets the received intent itself, so its action and extras reach the service
        // unchanged.
        intent.setClass(context, MyExtensionService.class);

        ServiceLauncher.startService(context, intent);
    }

    public static void registerExtension(Activity act) {
        // Without a SmartWatch2 the method returns before any intent is built.
        if (!AppUtils.isSmartWatch2Available(act)) {
            if (debug || MainAct.debugMode) log("None SW2");
            return;
        }
        if (debug || MainAct.debugMode) log("SW2 exist");

        Intent listenerRegistration = new Intent();
        listenerRegistration.setAction("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST");
        listenerRegistration.setClass(act, MyExtensionService.class);

        ServiceLauncher.startService(act, listenerRegistration);
    }

    static void log(String m) {
        if (debug || MainAct.debugMode) Log.d("**chiz ExtensionRec", m);
    }
}
