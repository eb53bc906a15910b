/*
 * Handles double taps on the map. The down event is saved in the view's multi-touch helper, and on
 * the matching up event, if no multi-touch or large scale gesture is in progress, the heading may
 * be reset and the configured double-tap command runs. onDoubleTap only stamps the last action
 * time and returns false.
 */
package com.selrovio.chizroid;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class MapDoubleTapListener implements GestureDetector.OnDoubleTapListener {

   final ExternalMapView mapView;

   MapDoubleTapListener(ExternalMapView mapView) {
       this.mapView = mapView;
  }

    public final boolean onDoubleTap( MotionEvent e ) {
        MapOverlay.lastActionTime = System.currentTimeMillis();

        return false;
   }

    public final boolean onDoubleTapEvent( MotionEvent e ) {
        if( e.getAction() == MotionEvent.ACTION_UP ) {
            // The saved down event is cleared on every up, whether or not the command runs.
            mapView.multiTouch.setLastDownEvent( null );


            // A scale gesture whose delta stays under 0.2 in magnitude still counts as a tap: 0.15
            // passes, but -0.3 does not.
            if( !mapView.multiTouch.isMultiTouching() &&
                    ( !mapView.multiTouch.isScaling() || Math.abs( mapView.multiTouch.getScaleDelta() ) < 0.2f ) ) {
                if( Storage.isRrdblt( mapView.mainAct ) ) {
                    MapOverlay.headingBase = 0;
                    MapOverlay.headingSnapped = 0;
                    mapView.refresh();
                }

                final String s = Storage.getDoubletapCommand( mapView.mainAct );
                // The stored command is a numeric string; parseInt throws NumberFormatException if
                // it is not.
                return mapView.runDoubleTapCommand( Integer.parseInt( s ) );
            }
        } else if( e.getAction() == MotionEvent.ACTION_DOWN ) {
            mapView.multiTouch.setLastDownEvent( e );
        }
        return false;
   }
   public final boolean onSingleTapConfirmed( MotionEvent e ) {
       return false;
 }

}
