/*
 * Reads the label size as a string preference and parses it, giving 20 when unset.
 */
package smartwatch;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The bookmark label size on the watch map (setting SW_BMFS).
 */
public final class WatchTextSize {
    public static int get(Context context) {
        // A stored value that is not a whole number throws NumberFormatException.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("SW_BMFS", "20"));
    }
}
