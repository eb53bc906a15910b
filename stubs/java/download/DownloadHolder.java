package download;

import android.util.Log;

/** Stand-in for a library's error log helper that app.dispatch.DispatchTask kind 2 (library code) calls. */
public final class DownloadHolder {
    public static void logError(String tag, Throwable t) {
        Log.e(tag, "Exception while executing runnable", t);
    }
}
