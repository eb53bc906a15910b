/*
 * Each lookup reads the running app's own package. Logging follows the FLAG_DEBUGGABLE bit of its
 * ApplicationInfo, so it is on in debuggable builds and off otherwise.
 */
package com.selrovio.ytlog_wear;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * Small lookups of the watch app: logging follows the debuggable flag.
 */
public final class AppUtil {

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isLogEnabled(Context context) {
        return isDebugMode(context);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Not finding its own package gives "" rather than an exception.
            return "";
        }
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
