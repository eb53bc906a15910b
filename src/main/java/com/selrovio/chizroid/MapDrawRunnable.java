/*
 * One step of a map animation: each run moves the view to the origin plus scale times a curve
 * sample, then hands control back to animateStep with the remaining step count reduced by one.
 */
package com.selrovio.chizroid;

final class MapDrawRunnable implements Runnable {

    final ExternalMapView mapView;
    final int originX;
    final int scaleX;
    final float[] samples;
    final int sampleIndex;
    final int originY;
    final int scaleY;
    final double baseLat;
    final double baseLon;

    MapDrawRunnable(ExternalMapView mapView,
                               int originX,
                               int scaleX,
                               float[] samples,
                               int sampleIndex,
                               int originY,
                               int scaleY,
                               double baseLat,
                               double baseLon) {

        this.mapView = mapView;
        this.originX = originX;
        this.scaleX = scaleX;
        this.samples = samples;
        this.sampleIndex = sampleIndex;
        this.originY = originY;
        this.scaleY = scaleY;
        this.baseLat = baseLat;
        this.baseLon = baseLon;

    }

    public final void run() {
        // Samples are read from the end backwards: with 10 samples, sampleIndex 10 uses samples[0]
        // and sampleIndex 1 uses samples[9]. The same sample scales both axes, so X and Y move
        // together; for example, originX 100, scaleX 50 and a sample of 0.5 give x 125. A
        // sampleIndex of 0, or one above the length, is out of bounds.
        ExternalMapView.animateStep(mapView, (int) ((float) originX + (float) scaleX * samples[samples.length - sampleIndex]), (int) ((float) originY +(float)  scaleY * samples[samples.length - sampleIndex]), scaleX, scaleY, sampleIndex - 1, baseLat, baseLon, samples);
    }

}
