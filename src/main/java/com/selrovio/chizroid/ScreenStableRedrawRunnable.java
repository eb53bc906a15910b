/*
 * Redraws the parent's map view; ScreenStableRunnable passes it to updateOverlays as the redraw
 * callback.
 */
package com.selrovio.chizroid;

final class ScreenStableRedrawRunnable implements Runnable {

   final ScreenStableRunnable parent;

   ScreenStableRedrawRunnable(ScreenStableRunnable parent) {
      this.parent = parent;
   }

   public final void run() { parent.mapView.refresh(); }
}
