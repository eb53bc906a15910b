/*
 * Keeps five on/off flags as one comma-joined string of 1s and 0s under SW_UMAP; loading turns the
 * string into a boolean array and saving writes one back.
 */
package smartwatch;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The map types the watch may use, in the order of SwSettingInternalAct.getMapModeNames; all on
 * until the user chooses.
 */
public final class SmartWatchPrefs {

    public static boolean[] loadUseMapFlags(Context context) {
        String[] saved = TextUtils.split(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SW_UMAP", "1,1,1,1,1"), ",");
        boolean[] flags = new boolean[5];
        for (int i = 0; i < flags.length; i++) {
            // Missing trailing entries count as on and anything but "1" as off: stored "1,0" gives
            // true, false, true, true, true.
            flags[i] = i >= saved.length || "1".equals(saved[i]);
        }
        return flags;
    }

    public static void saveUseMapFlags(Context context, boolean[] flags) {
        StringBuilder sb = new StringBuilder();
        for (boolean f : flags) sb.append(sb.length() > 0 ? "," : "").append(f ? 1 : 0);
        // commit writes at once; an array of any length is stored, but loading reads back only its
        // first five entries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SW_UMAP", sb.toString()).commit();
    }
}
