/*
 * Samples the compass on its own thread. Kind 1 loops: it reads the tracker's azimuth, appends a
 * time and heading pair under the shared lock, then sleeps; any other kind returns at once. The
 * loop ends when the tracker or the time list is gone, or when the thread is interrupted.
 */
package app.ui;

import com.selrovio.chizroid.CompassService;

/**
 * Background work chosen by kind. Kind 1 records the compass heading for CompassService: while the
 * service's tracker and lists stand, it adds the time and the heading (degrees, before the
 * declination of the photo's place) every SAMPLE_MSEC, under CompassService.lock.
 */
public final class WorkerThread extends Thread {
    static final long SAMPLE_MSEC = 200L;
    public final int kind;

    public WorkerThread(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                while (true) {
                    CompassController tracker = CompassService.compassTracker;
                    if (tracker == null || CompassService.trackTimes == null) {
                        return;
                    }
                    Float heading = tracker.getAzimuthDegrees();
                    if (heading != null) {
                        synchronized (CompassService.lock) {
                            // Checked again under the lock because the list can be cleared after
                            // the unlocked check above. Both adds happen inside the lock, so the
                            // time and value lists grow in step.
                            if (CompassService.trackTimes == null) {
                                return;
                            }
                            CompassService.trackTimes.add(System.currentTimeMillis());
                            CompassService.trackValues.add(heading);
                        }
                    }
                    try {
                        Thread.sleep(SAMPLE_MSEC);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            default:
                break;
        }
    }
}
