/*
 * Progress dialog whose window detachment is handled by BookmarkStorage.dismissSafely instead of
 * ProgressDialog's own handler.
 */
package app.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public final class DetachSafeProgressDialog extends ProgressDialog {
    public DetachSafeProgressDialog(Activity owner) {
        super(owner);
    }

    @Override
    public final void onDetachedFromWindow() {
        BookmarkStorage.dismissSafely(this);
    }
}
