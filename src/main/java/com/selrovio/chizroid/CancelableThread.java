/*
 * A plain Thread around the given task. The static access$2300 only calls interrupt, so stopping
 * depends on the task checking for it.
 */
package com.selrovio.chizroid;

/**
 * PhotoAlbumAct's background scanner: runs its task once; access$2300 cancels it (interrupts it, and
 * the task stops at its next check).
 */
final class CancelableThread extends Thread {

    CancelableThread(Runnable task) {
        super(task);
    }

    static void access$2300(CancelableThread thread) {
        thread.interrupt();
    }
}
