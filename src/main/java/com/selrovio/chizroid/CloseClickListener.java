/*
 * Sets shutdownProcess on the list activity before finishing it, so the flag is already set when
 * the activity finishes.
 */
package com.selrovio.chizroid;

import android.view.View;

/** The RouteLab list's Close button: closes it for good, as BACK does (KeyRecieveView). */
final class CloseClickListener implements View.OnClickListener {
    private final RoutelabListAct act;

    CloseClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        act.shutdownProcess = true;
        act.finish();
    }
}
