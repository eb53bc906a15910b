/*
 * Handles none of the basic gestures: each boolean callback returns false, so the event is not
 * consumed, and onLongPress and onShowPress do nothing. Only an instance is needed where
 * GestureDetector requires an OnGestureListener.
 */
package app.geojson;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selrovio.chizroid.gles20.GlesMapView;

public final class SimpleGestureListener implements GestureDetector.OnGestureListener {

    public final GlesMapView view;


    public SimpleGestureListener(GlesMapView v) {

        view = v;
    }


    @Override
    public final boolean onDown(MotionEvent e) {

        // A false return from onDown marks the down event as not consumed.
        return false;
    }


    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }


    @Override
    public final void onLongPress(MotionEvent e) {

    }


    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }


    @Override
    public final void onShowPress(MotionEvent e) {

    }


    @Override
    public final boolean onSingleTapUp(MotionEvent e) {

        return false;
    }
}
