/*
 * Acts only on long presses; every other gesture callback returns false so the event is not
 * consumed. A long press is routed by the last touch position stored in the view: in the button
 * area it opens zoom dialog 7 and applies the result through LongPressRunnable, in the top strip
 * (when enabled) it vibrates and flags a top long press, and elsewhere it goes to the active
 * overlay mode.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class MapGestureListener implements GestureDetector.OnGestureListener {


    final ExternalMapView mapView;

    MapGestureListener(ExternalMapView mapView) {
        this.mapView = mapView;
    }

    public final boolean onDown( MotionEvent e ) { return false; };
    public final boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) { return false; }
    public final void onLongPress( MotionEvent e ) {
        // The position comes from the view's touchX and touchY, not from the event. The button
        // area is tested first, so a press there never reaches the top-strip branch.
        if (MapOverlay.isInButtonArea(mapView.touchX, mapView.touchY)) { //ボタンエリア
            SettingAct.showChildZoomDialog(mapView.mainAct, 7, new LongPressRunnable(this));
        } else if (mapView.mainAct != null && mapView.mainAct.topLongPressEnabled && mapView.touchY < MapOverlay.topAreaHeight) {
            VibrationUtil.vibrateBriefly((Context) mapView.mainAct);
            MapOverlay.topLongPressed = true;
            mapView.refresh();
        } else {
            // With no active mode, a long press outside both areas does nothing.
            if(MapOverlay.activeMode != null) MapOverlay.activeMode.handleLongPress( mapView.touchX, mapView.touchY, MapOverlay.touchMatrix, mapView );
        }
    }
    public final boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) { return false; };
    public final void onShowPress( MotionEvent e ) { };
    public final boolean onSingleTapUp( MotionEvent e ) { return false; };


}
