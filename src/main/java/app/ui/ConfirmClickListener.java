/*
 * Dialog button handler that stores the choice in the ShareDialog's closeWhenDone flag, closes the
 * dialog, then posts follow-up work to MainAct.mainHandler.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.MainAct;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ShareDialog holder;

    public ConfirmClickListener(ShareDialog holder, int kind) {
        super();
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void onClick(final DialogInterface diag, int fa) {
        // Kind 0 sets the flag and posts code 18; any other kind clears it and posts code 19.
        switch (kind) {
            case 0:
                holder.closeWhenDone = true;
                diag.dismiss();
                MainAct.mainHandler.post(new ActionRunnable2(18, this));
                return;
            default:
                holder.closeWhenDone = false;
                diag.dismiss();
                MainAct.mainHandler.post(new ActionRunnable2(19, this));
        }
    }
}
