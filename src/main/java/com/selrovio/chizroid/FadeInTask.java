/*
 * Holds the alpha of the step just drawn. When run, it asks the view to draw the next step at
 * twice that alpha.
 */
package com.selrovio.chizroid;

/**
 * One step of YahooMapView's child-map fade-in: fadeInInset starts at alpha 1 and this doubles it
 * every 20 ms (2, 4 ... 256), so the fade ends at 256 after eight steps.
 */
final class FadeInTask implements Runnable {
    final YahooMapView view;
    final int alpha;

    FadeInTask(YahooMapView view, int alpha) {
        this.view = view;
        this.alpha = alpha;
    }

    public final void run() {
        // For example, a task made with alpha 16 calls fadeInInset(32).
        view.fadeInInset(alpha * 2);
    }
}
