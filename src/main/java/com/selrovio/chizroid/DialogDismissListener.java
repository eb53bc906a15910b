/*
 * Reacts when a dialog is dismissed, choosing what to do by kind. Only kind 1 does anything: it
 * finishes its owner, which it casts to an Activity. Other kinds ignore the dismissal.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Reacts to a dialog closing, chosen by kind. Kind 1: a screen shown as one dialog
 * (PickedPhotoSelectAct) finishes with it; a result set before stays.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object owner;

    public DialogDismissListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 1:
                Activity activity = (Activity) owner;
                // The check avoids finishing again when the activity is already finishing, for
                // example when the dialog went away because the activity closed.
                if (!activity.isFinishing()) {
                    activity.finish();
                }
                return;
            default:
                return;
        }
    }
}
