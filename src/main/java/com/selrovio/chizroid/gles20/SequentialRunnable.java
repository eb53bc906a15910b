/*
 * Runnable that runs two runnables one after the other on the calling thread. If the first throws,
 * the second does not run.
 */
package com.selrovio.chizroid.gles20;

final class SequentialRunnable implements Runnable {

    final android.app.Activity map;
    final Runnable first, second;

    SequentialRunnable(final android.app.Activity self, final Runnable primary, final Runnable follow) {
        map = self;
        first = primary;
        second = follow;
    }

    @Override
    public final void run() {
        first.run();
        second.run();
    }
}
