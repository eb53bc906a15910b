/*
 * Keeps its view and passes it to the static YahooMapView.stepTileFadeIn, which does the whole
 * step.
 */
package com.selrovio.chizroid;

/**
 * Posted every 150 ms while YahooMapView has tiles fading in: raises their alpha one step.
 */
final class TileFadeInTask implements Runnable {
    final YahooMapView view;

    TileFadeInTask(YahooMapView view) {
        this.view = view;
    }

    public final void run() {
        YahooMapView.stepTileFadeIn(view);
    }
}
