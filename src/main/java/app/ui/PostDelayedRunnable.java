package app.ui;

/**
 * The next location search round that a timed-out search schedules for its provider: kind 1 is
 * the periodic round after a fix, kind 0 the retry when none was found. Both request the provider
 * again.
 */
public final class PostDelayedRunnable implements Runnable {
    public final SearchTimeoutRunnable search;
    public final int kind;

    public PostDelayedRunnable(SearchTimeoutRunnable search, int kind) {
        this.search = search;
        this.kind = kind;
    }

    @Override
    public void run() {
        GpsController.log("startGps() " + (kind == 1 ? "next round" : "retry") + ": " + search.provider);
        search.owner.startRequest(search.provider);
    }
}
