/*
 * Schedules step on a Handler made on the constructing thread, so that thread needs a Looper. The
 * constructor posts the first run, each run calls step and, when repeat is set, posts the next
 * one, and stop sets a flag and removes any pending post.
 */
package com.selrovio.ytlog_wear;

import android.content.Context;
import android.os.Handler;

/**
 * Runs a step every intervalMinutes minutes (0: never), once or repeatedly, until stopped.
 */
public final class MapUpdater implements Runnable {
    private final Handler handler = new Handler();
    private final long intervalMillis;
    private final boolean repeat;
    private final Runnable step;
    private boolean stopped;

    public MapUpdater(Context context, int intervalMinutes, boolean repeat, Runnable step) {
        // The 60000L literal makes the product long, so large minute counts don't overflow int; 5
        // minutes gives 300000 ms, while 0 or a negative count means nothing is ever posted.
        this.intervalMillis = intervalMinutes * 60000L;
        this.repeat = repeat;
        this.step = step;
        if (intervalMillis > 0) handler.postDelayed(this, intervalMillis);
    }

    @Override
    public void run() {
        // A run already taken off the queue when stop is called still lands here, and the flag
        // keeps it from calling step.
        if (stopped) return;
        step.run();
        if (repeat) handler.postDelayed(this, intervalMillis);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }
}
