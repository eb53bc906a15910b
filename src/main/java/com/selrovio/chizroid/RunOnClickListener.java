/*
 * Dialog button listener that runs the given callback for any button; the dialog and which
 * arguments are ignored.
 */
package com.selrovio.chizroid;

import android.content.DialogInterface;

import app.ui.ExternalMapUtil;

final class RunOnClickListener implements DialogInterface.OnClickListener {

    final ExternalMapUtil owner;
    final Runnable callback;

    RunOnClickListener(ExternalMapUtil owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    public final void onClick(DialogInterface dialog, int which) {

        callback.run();
    }
}
