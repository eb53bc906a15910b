/*
 * Switches the map between normal touch handling and a drag-to-zoom mode. A double tap enters the
 * mode and a later confirmed single tap leaves it. Each switch flips view.zoomByDrag, runs a
 * mode-0 ViewUpdateTask at once to show or hide the zoom guide, sets mapState.scaleLocked to
 * match, and requests a render.
 */
package app.geojson;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapView;

import app.ui.MapOverlay;

public final class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {

    public final GlesMapView view;


    public DoubleTapHandler(GlesMapView v) {

        view = v;
    }


    @Override
    public final boolean onDoubleTap(MotionEvent e) {

        // The flag is set before the task runs because mode 0 reads zoomByDrag to pick the guide's
        // visibility. A double tap while already in the mode does nothing.
        if(!view.zoomByDrag) {
            view.zoomByDrag = true;

            Toast.makeText(view.activity, R.string.gmv_t_singleHand, Toast.LENGTH_LONG).show();

            ViewUpdateTask task = new ViewUpdateTask(view, 0);
            task.run();

            view.mapState.scaleLocked = true;
            view.requestRender();
        }
        // The double tap is left unconsumed even after entering the mode.
        return false;
    }


    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {

        return false;
    }


    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {

        if(view.zoomByDrag) {
            view.zoomByDrag = false;

            ViewUpdateTask task = new ViewUpdateTask(view, 0);
            task.run();

            MapOverlay.refreshRequested = true;
            // Besides refreshing the overlay, the map state's touch task is posted to run 100 ms
            // later.
            view.mapState.handler.postDelayed(view.mapState.onTouchTask, 100);

            view.mapState.scaleLocked = false;
            view.requestRender();

            return true;
        }
        // Outside drag-zoom mode a single tap is not consumed.
        return false;
    }
}
