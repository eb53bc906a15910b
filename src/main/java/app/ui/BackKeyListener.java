/*
 * Sends a view's key events to the activity picked by kind: kind 0 casts it to BookmarkAct and
 * calls closeDrawerIfOpen, any other kind casts it to GpxManageAct and calls handleBack. Each
 * event is logged first, only key code 4 (the back key) reaches the activity, and the activity's
 * boolean result decides whether the event is consumed.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;

public final class BackKeyListener implements View.OnKeyListener {
    public final Activity activity;
    public final int kind;

    public BackKeyListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                BookmarkAct.logDebug("onKeyDown");
                // Other keys return false, so the view's default key handling still runs.
                if (i != 4) {
                    return false;
                }
                return ((BookmarkAct) this.activity).closeDrawerIfOpen();
            default:
                GpxManageAct.logDebug("onKeyDown");
                if (i != 4) {
                    return false;
                }
                return ((GpxManageAct) this.activity).handleBack();
        }
    }
}
