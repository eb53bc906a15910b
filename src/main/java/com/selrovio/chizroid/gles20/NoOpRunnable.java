/*
 * run has an empty body, so posting this changes no state anywhere.
 */
package com.selrovio.chizroid.gles20;

/** The VR screen's redraw step after track playback: nothing is left to do there. */
final class NoOpRunnable implements Runnable {

    final VrMapAct activity;

    NoOpRunnable(final VrMapAct activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
