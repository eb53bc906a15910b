/*
 * Every getter reads the app's default SharedPreferences and falls back to a fixed default when a
 * key was never written. The "use map" flags come through SmartWatchPrefs instead.
 */
package com.selrovio.chizroid.smart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import smartwatch.SmartWatchPrefs;

/**
 * The watch settings that SwSettingInternalAct writes, read for the watch requests.
 */
public final class SwPreferences {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Positions (0 to 4) of the map types checked in the "use map" dialog. */
    public static Set getUsageSet(Context context) {
        boolean[] flags = SmartWatchPrefs.loadUseMapFlags(context);
        Set set = new HashSet();
        for (int i = 0; i < flags.length; i++) {
            // Flags {true, false, true} give the set {0, 2}; the indices are stored as boxed
            // Integers.
            if (flags[i]) set.add(i);
        }
        return set;
    }

    public static int getLastZone(Context context) {
        return prefs(context).getInt("SW_LASTZ", 0);
    }

    public static void setLastZone(Context context, int zoom) {
        // commit writes to storage synchronously on the calling thread before returning, unlike
        // apply; its result is not checked.
        prefs(context).edit().putInt("SW_LASTZ", zoom).commit();
    }

    public static boolean isSsbEnabled(Context context) {
        // This switch and the passenger switch both default to on when never set.
        return prefs(context).getBoolean("SW_SSB", true);
    }

    public static boolean isPassengerEnabled(Context context) {
        return prefs(context).getBoolean("SW_PASG", true);
    }

    /** Milliseconds the watch waits after a motion before it asks again. */
    public static int getMotionTimeout(Context context) {
        return prefs(context).getInt("SW_MTO", 3000);
    }

    /** The actions chosen for the hardware keys SW_HKCP1 to SW_HKCP6. */
    public static String[] getHotkeyCodes(Context context) {
        // There is one hotkey for each entry of defaultMapModes. An unset key defaults to its
        // entry as a string, so an entry of 2 gives "2".
        String[] codes = new String[SwSettingInternalAct.defaultMapModes.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = prefs(context).getString("SW_HKCP" + (i + 1),
                    String.valueOf(SwSettingInternalAct.defaultMapModes[i]));
        }
        return codes;
    }
}
