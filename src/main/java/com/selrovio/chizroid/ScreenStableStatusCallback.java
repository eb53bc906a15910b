/*
 * Takes the text from the altitude lookup, sets it as extra map message text and redraws the
 * parent's map view.
 */
package com.selrovio.chizroid;

final class ScreenStableStatusCallback implements StringCallback {

   final ScreenStableRunnable parent;

   ScreenStableStatusCallback(ScreenStableRunnable parent) {
      this.parent = parent;
   }

   public final void onResult(String text) {
      MapMessages.setExtraText(text);
      parent.mapView.refresh();
   }
}
