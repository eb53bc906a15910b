/*
 * Routes each broadcast by its action: WF_PREFUPDATE goes to the watch face's settings update and
 * any other action to its data update.
 */
package com.selrovio.ytlog_wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovio.ytwearface.MyWatchFaceService;

/**
 * Hands what the phone sent to the watch face that registered it: settings to updateFromPrefs,
 * the rest to updateFromMobile.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast only holds when the Context is the watch face service itself; any other context
        // throws ClassCastException.
        MyWatchFaceService face = (MyWatchFaceService) context;
        if ("com.selrovio.ytlog_wear.WF_PREFUPDATE".equals(intent.getAction())) face.updateFromPrefs(intent);
        else face.updateFromMobile(intent);
    }
}
