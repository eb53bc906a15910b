// Stand-in for the Sony SmartExtension SDK's ExtensionService (not served): takes the host app's
// intents. A registration request registers d()'s information (kept in registration, as the host's
// registry is not here) and calls f(); control START creates b(host)'s screen and resumes it, PAUSE
// pauses and STOP stops it.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
    public static ContentValues registration;
    public z3.a_2 control;

    public ExtensionService(int flags) {
    }

    protected abstract RegistrationInformation d();

    protected void f() {
    }

    public z3.a_2 b(String hostAppPackageName) {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST".equals(action)) {
            registration = d().getExtensionRegistrationConfiguration();
            f();
        } else if ("com.sonyericsson.extras.aef.control.START".equals(action)) {
            control = b(intent.getStringExtra("aha_package_name"));
            if (control != null) {
                control.onStart();
                control.onResume();
            }
        } else if ("com.sonyericsson.extras.aef.control.PAUSE".equals(action) && control != null) {
            control.onPause();
        } else if ("com.sonyericsson.extras.aef.control.STOP".equals(action) && control != null) {
            control.onPause();
            control.onStop();
            control = null;
        }
        return START_NOT_STICKY;
    }
}
