/*
 * Reacts to the bookmark-jump broadcast by reloading MainAct's bookmarks and refreshing its
 * display; other actions are only logged.
 */
package com.selrovio.chizroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ui.BookmarkEntry;

public class MainActUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        if (MainAct.debugMode) {
            Log.d("**chiz MainActUpdateR", "action:" + intent.getAction());
        }

        if ("com.selrovio.chizroid.MAINACT_BKJUMPEDXY".equals(intent.getAction())) {

            // The cast requires a MainAct context; any other context throws.
            MainAct act = (MainAct) context;
            act.bookmarkList = BookmarkEntry.loadRecords(act);
            act.refreshSafely();
            act.updateMapMode(true);
        }
    }
}
