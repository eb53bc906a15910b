/*
 * Every builder and string method funnels into newBuilder, and the many other names behave
 * identically, so changing newBuilder changes them all. The exists family only checks the file
 * system. initPreference fills a ListPreference from resource ids. showProgress builds its dialog
 * through BookmarkStorage and shows it at once.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import androidx.preference.ListPreference;
import java.io.File;

/**
 * String, path and dialog helpers that the callers reach under several names (and through
 * StringUtil, PathUtil and PathUtil.DialogUtil). Each joins its parts in order; where the first part
 * is a StringBuilder, the others are appended to that builder itself.
 */
public class DialogUtil {

    /**
     * Reuses parts[0] when it is a StringBuilder, so the caller's builder is changed in place and
     * returned; otherwise a fresh builder starts with parts[0]. For example newBuilder(sb, "a", 1)
     * appends "a1" to sb, while newBuilder("x", null) gives "xnull", since appending a null Object
     * writes "null". No parts gives an empty builder.
     */
    public static StringBuilder newBuilder(Object... parts) {
        StringBuilder sb = parts.length > 0 && parts[0] instanceof StringBuilder ? (StringBuilder) parts[0] : null;
        if (sb == null) {
            sb = new StringBuilder();
            if (parts.length > 0) sb.append(parts[0]);
        }
        for (int i = 1; i < parts.length; i++) sb.append(parts[i]);
        return sb;
    }

    public static StringBuilder builderOf(Object... parts) { return newBuilder(parts); }
    public static StringBuilder newPathBuilder(Object... parts) { return newBuilder(parts); }
    public static StringBuilder toBuilder(Object... parts) { return newBuilder(parts); }
    public static StringBuilder append(Object... parts) { return newBuilder(parts); }
    public static StringBuilder appendLine(Object... parts) { return newBuilder(parts); }
    public static StringBuilder appendRange(Object... parts) { return newBuilder(parts); }
    /**
     * Exactly two parts, so joinWith("a", ",") gives "a," with nothing between or after.
     */
    public static StringBuilder joinWith(String text, String separator) { return newBuilder(text, separator); }

    /**
     * A StringBuilder passed first is still changed in place before its text is returned.
     */
    public static String concat(Object... parts) { return newBuilder(parts).toString(); }
    public static String appendAll(Object... parts) { return concat(parts); }
    public static String appendAndFinish(Object... parts) { return concat(parts); }
    public static String appendLabel(Object... parts) { return concat(parts); }
    public static String appendPath(Object... parts) { return concat(parts); }
    public static String appendToString(Object... parts) { return concat(parts); }
    public static String buildPath(Object... parts) { return concat(parts); }
    public static String format(Object... parts) { return concat(parts); }
    public static String join(Object... parts) { return concat(parts); }
    public static String joinName(Object... parts) { return concat(parts); }
    public static String joinPath(Object... parts) { return concat(parts); }
    public static String joinUri(Object... parts) { return concat(parts); }

    /**
     * A null path gives false instead of throwing; otherwise the result is File.exists at the
     * moment of the call.
     */
    public static boolean exists(String path) { return path != null && new File(path).exists(); }
    public static boolean fileExists(String path) { return exists(path); }
    public static boolean pathExists(String path) { return exists(path); }
    public static boolean isUsablePath(String path) { return exists(path); }

    /** Sets a list preference's key, title, summary and dialog title. */
    public static void initPreference(ListPreference pref, String key, int title, int summary, int dialogTitle) {
        pref.setKey(key);
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setDialogTitle(dialogTitle);
    }

    public static void initListPreference(ListPreference pref, String key, int title, int summary, int dialogTitle) {
        initPreference(pref, key, title, summary, dialogTitle);
    }

    public static void setupListPreference(ListPreference pref, String key, int title, int summary, int dialogTitle) {
        initPreference(pref, key, title, summary, dialogTitle);
    }

    /** Shows a spinner progress dialog with the given message, owned by the activity. */
    public static DetachSafeProgressDialog showProgress(Context ctx, int message, Activity act) {
        // The message text comes from ctx while act owns the dialog, so both must be live. The
        // dialog is already showing when it is returned, and the caller must dismiss it.
        DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(act, ctx.getString(message));
        dialog.show();
        return dialog;
    }
}
