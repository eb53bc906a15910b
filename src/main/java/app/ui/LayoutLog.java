/*
 * Drops every message unless MainAct.debugMode is on at call time; all messages use one tag.
 */
package app.ui;

import android.util.Log;

import com.selrovio.chizroid.MainAct;

/** Debug log of the main screen's layout passes. */
public final class LayoutLog {
    public static final String tag = "**chiz Layout";

    public static void log(String msg) {
        if (MainAct.debugMode) {
            Log.d(tag, msg);
        }
    }
}
