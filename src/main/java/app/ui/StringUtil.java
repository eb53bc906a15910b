/*
 * Adds name aliases over DialogUtil's concat, newBuilder, exists and initPreference, plus a few
 * helpers that tolerate null. Each alias passes its arguments on unchanged, so aliases that share
 * a target behave identically.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import androidx.preference.ListPreference;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** DialogUtil's string and path helpers, with more forms that build, join and check text. */
public class StringUtil extends DialogUtil {

    /**
     * All five builder forms return newBuilder's result for the same parts.
     */
    public static StringBuilder appendLines(Object... parts) { return newBuilder(parts); }
    public static StringBuilder appendParts(Object... parts) { return newBuilder(parts); }
    public static StringBuilder beginBuilder(Object... parts) { return newBuilder(parts); }
    public static StringBuilder buildPrefixed(Object... parts) { return newBuilder(parts); }
    public static StringBuilder joinToBuilder(Object... parts) { return newBuilder(parts); }

    public static String appendAndBuild(Object... parts) { return concat(parts); }
    public static String concatInt(Object... parts) { return concat(parts); }
    public static String concatIntWithSuffix(Object... parts) { return concat(parts); }
    public static String concatStrings(Object... parts) { return concat(parts); }
    /**
     * The three texts are joined in the order given: text, then separator, then next.
     */
    public static String joinWith(String text, String separator, String next) { return concat(text, separator, next); }

    public static boolean isExisting(String path) { return exists(path); }

    /**
     * Both null and the empty string count as empty.
     */
    public static boolean isNotEmpty(String s) { return !TextUtils.isEmpty(s); }

    /** Whether the 3D map shows the name of the external map layer (setting PK_EXMAP_SN, on by default). */
    public static boolean isLayerNameShown(Context context) {
        // The default preferences are read on every call, so a change to PK_EXMAP_SN takes effect
        // on the next call.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PK_EXMAP_SN", true);
    }

    public static void close(Cursor c) {
        // Accepts null, so callers can close a cursor that was never opened.
        if (c != null) c.close();
    }

    /** Decodes a URL-encoded UTF-8 string; an undecodable one is returned as it is. */
    public static String urlDecode(String s) {
        try {
            // '+' becomes a space and %XX escapes become bytes, so "a%20b+c" gives "a b c". A
            // broken escape such as "50%" throws IllegalArgumentException and comes back
            // unchanged.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static void setListPreference(ListPreference pref, String key, int title, int summary, int dialogTitle) {
        initPreference(pref, key, title, summary, dialogTitle);
    }
}
