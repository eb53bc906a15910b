/*
 * Calls finish on whatever Activity it was given, on every click, no matter which view was
 * clicked.
 */
package com.selrovio.chizroid.gles20;

import android.app.Activity;
import android.view.View;

/** The VR screen's close button: ends the screen. */
final class FinishClickListener implements View.OnClickListener {

    final Activity activity;

    FinishClickListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
