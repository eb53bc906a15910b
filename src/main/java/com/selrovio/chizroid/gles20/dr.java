/*
 * bbb fills granted before it calls run. run finishes the activity whether granted is true or
 * false.
 */
package com.selrovio.chizroid.gles20;

import android.app.Activity;

/** The VR permission screen's callback (the name its caller gives): the answer ends the screen. */
public final class dr implements Runnable {

    final Activity activity;
    public boolean granted;

    public dr(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
