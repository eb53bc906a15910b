/*
 * The whole step is clearing VrMapAct.transition; nothing else on the activity is read or written.
 */
package com.selrovio.chizroid.gles20;

/** Unlocks the VR screen after track playback: drops the player so the next trigger starts one. */
final class ClearHolderRunnable implements Runnable {

    final VrMapAct activity;

    ClearHolderRunnable(final VrMapAct activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.transition = null;
    }
}
