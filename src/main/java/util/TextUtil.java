/*
 * Holds static helpers only; the private constructor stops instances from being made.
 */
package util;

import android.app.Activity;
import android.content.Context;

import app.ui.BookmarkStorage;
import app.ui.DetachSafeProgressDialog;

/**
 * Small text and progress helpers of the map tools.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /** Shows a spinner dialog with the given message over the activity and returns it. */
    public static DetachSafeProgressDialog showProgress(Activity activity, int messageId, Context context) {
        // The message text is looked up through context, not activity; the dialog is already
        // showing when returned, so dismissing it is left to the caller.
        DetachSafeProgressDialog dialog = BookmarkStorage.createProgressDialog(activity, context.getString(messageId));
        dialog.show();
        return dialog;
    }
}
