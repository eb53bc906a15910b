/*
 * Handles one broadcast action. Under the shared route lock it removes key "0" from the route
 * alarms and restarts checking with the remaining routes. Then, if the display setting is on and
 * clearing triggered alarms returns true, it sends a broadcast limited to this app's own package.
 */
package com.selrovio.chizroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ui.AppUtil;
import app.ui.ResetRunnable;
import app.ui.SettingsStore;
import app.ui.YtlogObserver;

import java.util.LinkedHashMap;

public class YtlogReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context c, final Intent intent) {
		if(intent==null) return;
		if(AppUtil.isDebuggable(c)){
			Log.d("**chiz YtlogReceiver", "action:"+intent.getAction());
		}

		if("com.selrovio.ytlog_g.ACT_CPme".equals(intent.getAction())){
	        // The lock is shared with YtlogObserver, so loading, removing and restarting do not
	        // interleave with other code that holds it.
	        synchronized(YtlogObserver.routeFileLock){
	            LinkedHashMap routeMap= YtlogObserver.loadRouteAlarms(c);
	            if(routeMap.containsKey("0")){
	                routeMap.remove("0");
	                YtlogObserver.startRouteAlarmCheck(c, routeMap, new ResetRunnable(6));
	            }
	        }
			// This check comes after the route update, so the "0" entry is dropped even when the
			// display setting is off.
			if(!SettingsStore.isDispSettingOn(c)) return;
			if(YtlogObserver.clearTriggeredAlarms(c, true)){
				Intent intent2= new Intent();
				intent2.setAction("com.selrovio.chizroid.MAINACT_BKJUMPEDXY");
				intent2.setPackage(AppUtil.getPackageName(c));
				c.sendBroadcast(intent2);
			}
		}
	}
}
