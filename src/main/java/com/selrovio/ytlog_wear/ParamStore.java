/*
 * Reads and writes the watch's state in the private SharedPreferences file WEARPARAM, and every
 * setter commits synchronously. The map parameter LP is saved together with its arrival time LPT,
 * so getLastParam can drop a stale one. loadParams and needsSetup both build on getLastParam. The
 * other keys hold the settings the phone sends, each with a fixed default when it is absent.
 */
package com.selrovio.ytlog_wear;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the watch keeps between runs: the last map parameter from the phone (with the time it came)
 * and the watch face settings that the phone sends ("gt,rs,nm[,fz]").
 */
public final class ParamStore {
    /**
     * Used while no parameter has come: 320x320 at Tokyo station, map mode 0, level 15, no
     * altitude. Its fields are the ones the phone sends.
     */
    public static final String DEFAULT_PARAM =
            "320,320,0,15,139767125,35681236,139767125,35681236,0,0,0,0,,0,0,,-1000,,";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("WEARPARAM", Context.MODE_PRIVATE);
    }

    /** The last parameter if it came within maxAgeMillis (0: any age), else null. */
    public static String getLastParam(Context context, long maxAgeMillis) {
        SharedPreferences p = prefs(context);
        // A missing LPT reads as 0, so the age becomes the whole current epoch time; with any
        // positive maxAgeMillis a never-saved parameter counts as too old.
        long age = System.currentTimeMillis() - p.getLong("LPT", 0);
        if (maxAgeMillis > 0 && age > maxAgeMillis) return null;
        // With maxAgeMillis 0 the age is ignored, and the result is null only when LP was never
        // saved.
        return p.getString("LP", null);
    }

    public static void saveLastParam(Context context, String param) {
        // Both keys go in one edit, so the parameter and its time always change together.
        prefs(context).edit().putString("LP", param).putLong("LPT", System.currentTimeMillis()).commit();
    }

    /** A parameter that only moved the position, kept apart from the last map parameter. */
    public static void saveLastLocParam(Context context, String param) {
        // Writes LLP only and leaves LPT alone, so the age that getLastParam measures is not
        // refreshed.
        prefs(context).edit().putString("LLP", param).commit();
    }

    /** The parameter the watch face draws from: the last one, or DEFAULT_PARAM. */
    public static String loadParams(Context context, long maxAgeMillis) {
        String s = getLastParam(context, maxAgeMillis);
        return s == null ? DEFAULT_PARAM : s;
    }

    /** True until a parameter has come from the phone. */
    public static boolean needsSetup(Context context) {
        // maxAge 0 turns off the age test, so only whether LP was ever saved decides the answer.
        return getLastParam(context, 0) == null;
    }

    /** 99 draws the watch's own map type; else the phone's map mode is used. */
    public static int getMapType(Context context) {
        return prefs(context).getInt("MT", 0);
    }

    public static void setPrefFirst(Context context, int updateSource) {
        prefs(context).edit().putInt("GT", updateSource).commit();
    }

    public static int getUpdateSource(Context context) {
        return prefs(context).getInt("GT", 0);
    }

    public static void setPrefSecond(Context context, int wakeLockSeconds) {
        prefs(context).edit().putInt("RS", wakeLockSeconds).commit();
    }

    public static int getWakeLockSeconds(Context context) {
        // The hold time defaults to 10 seconds until the phone sends RS.
        return prefs(context).getInt("RS", 10);
    }

    public static void setPrefFlag(Context context, boolean launchActivity) {
        prefs(context).edit().putBoolean("NM", launchActivity).commit();
    }

    public static boolean shouldLaunchActivity(Context context) {
        return prefs(context).getBoolean("NM", false);
    }

    public static void setPrefThird(Context context, boolean fixZoom) {
        prefs(context).edit().putBoolean("FZ", fixZoom).commit();
    }

    public static boolean isFixZoomEnabled(Context context) {
        return prefs(context).getBoolean("FZ", false);
    }

    public static float getFixZoomRatio(Context context) {
        // FZR has no setter here, so the ratio is 2.0 unless something else writes that key.
        return prefs(context).getFloat("FZR", 2.0f);
    }
}
