/*
 * Runs a user-configured command when a double tap ends on one of five map views, chosen by
 * mapType: 0, 1, 2 and 3 select CyberJpMapView, ExternalMapView, GoogleMapV2View and TileMapView,
 * and any other value selects YahooMapView. Every branch follows one pattern. The down event is
 * stored in that view's gesture tracker. On the up event the tracker is cleared, and the command
 * runs unless the gesture became multi-touch or a real zoom. onDoubleTap only timestamps the tap
 * in MapOverlay.lastDoubleTapTime.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;

public final class MapDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    public final int mapType;
    /**
     * Must be an instance of the class that mapType selects, because each branch casts it
     * unchecked and a mismatch throws ClassCastException.
     */
    public final View mapView;

    public MapDoubleTapListener(View mapView, int mapType) {
        this.mapType = mapType;
        this.mapView = mapView;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent ev) {
        switch (this.mapType) {
            case 0:


                int doubleTapId;

                // The up event clears the stored down event first, so the tracker is reset whether
                // or not the command runs.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    CyberJpMapView cyberMap = (CyberJpMapView) this.mapView;
                    cyberMap.gestureTracker.setDownEvent(null);
                    // A zoom counts as incidental when its delta is under 0.2 in magnitude. A
                    // delta of 0.15 still runs the command; at 0.25 nothing runs and the method
                    // returns false.
                    if (!cyberMap.gestureTracker.isMultiTouch() &&
                            (!cyberMap.gestureTracker.isZooming()
                                    || (Math.abs(cyberMap.gestureTracker.getZoomDelta()) < 0.200000f))) {
                        // Centring zeroes the static MapOverlay offsets shared by all map types,
                        // then each view makes its own zero-scroll call.
                        if (SettingsStore.isCenterOnDoubleTap(cyberMap.activity)) {
                            MapOverlay.scrollOffsetX = 0f;
                            MapOverlay.scrollOffsetY = 0f;
                            cyberMap.updateScroll(0, 0);
                        }
                        // The command setting is stored as text and parsed here; a non-numeric
                        // value makes Integer.parseInt throw NumberFormatException.
                        doubleTapId = Integer.parseInt(SettingsStore.getDoubleTapCommand(cyberMap.activity));
                        // The command's result becomes the return value, telling the detector
                        // whether the event was consumed.
                        return cyberMap.runDoubleTapCommand(doubleTapId, ev);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    ((CyberJpMapView) mapView).gestureTracker.setDownEvent(ev);
                }
                break;
            case 1:


                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    ExternalMapView externalMap = (ExternalMapView) this.mapView;
                    externalMap.pinchHelper.setDownEvent(null);
                    if (!externalMap.pinchHelper.isMultiTouch() &&
                            (
                                    (!externalMap.pinchHelper.isZooming())
                                            || (Math.abs(externalMap.pinchHelper.getZoomDelta()) < 0.2f))) {
                        if (SettingsStore.isCenterOnDoubleTap(externalMap.activity)) {
                            MapOverlay.scrollOffsetX = 0f;
                            MapOverlay.scrollOffsetY = 0f;
                            // This view re-centres through clear() rather than a scroll call.
                            externalMap.clear();
                        }
                        doubleTapId = Integer.parseInt(SettingsStore.getDoubleTapCommand(externalMap.activity));
                        return externalMap.handleCommand(doubleTapId);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ExternalMapView) this.mapView).pinchHelper.setDownEvent(ev);
                }
                break;
            case 2:


                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    GoogleMapV2View googleMap = (GoogleMapV2View) this.mapView;
                    googleMap.gestureTracker.setDownEvent(null);

                    if (!googleMap.gestureTracker.isMultiTouch() &&
                            (!googleMap.gestureTracker.isZooming()
                                    || (Math.abs(googleMap.gestureTracker.getZoomDelta()) < 0.200000f))) {
                        if (SettingsStore.isCenterOnDoubleTap(googleMap.activity)) {
                            MapOverlay.scrollOffsetX = 0f;
                            MapOverlay.scrollOffsetY = 0f;
                            // This view needs an explicit invalidate after scrolling.
                            googleMap.scrollMap(0, 0);
                            googleMap.invalidate();
                        }
                        doubleTapId = Integer.parseInt(SettingsStore.getDoubleTapCommand(googleMap.activity));
                        return googleMap.handleKeyAction(doubleTapId, ev);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    ((GoogleMapV2View) this.mapView).gestureTracker.setDownEvent(ev);
                }
                break;
            case 3:


                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    TileMapView tileMapView = (TileMapView) this.mapView;
                    tileMapView.gestureHelper.setDownEvent(null);
                    if (!tileMapView.gestureHelper.isMultiTouch() &&
                            (
                                    (!tileMapView.gestureHelper.isZooming())
                                            || (Math.abs(tileMapView.gestureHelper.getZoomDelta()) < 0.2f))) {
                        if (SettingsStore.isCenterOnDoubleTap(tileMapView.mainActivity)) {
                            MapOverlay.scrollOffsetX = 0F;
                            MapOverlay.scrollOffsetY = 0F;
                            tileMapView.invalidateWithOffset(0, 0);
                        }
                        doubleTapId = Integer.parseInt(SettingsStore.getDoubleTapCommand(tileMapView.mainActivity));
                        return tileMapView.handleKeyAction(doubleTapId, ev);
                    } else {
                        // Rejected gestures return false here; the other branches reach the same
                        // result through the final return.
                        return false;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    ((TileMapView) this.mapView).gestureHelper.setDownEvent(ev);
                }
                break;
            default:


                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    YahooMapView yahooMapView = (YahooMapView) this.mapView;
                    yahooMapView.pinchTracker.setDownEvent(null);
                    if (!yahooMapView.pinchTracker.isMultiTouch() &&
                            (!yahooMapView.pinchTracker.isZooming()
                                    || (Math.abs(yahooMapView.pinchTracker.getZoomDelta()) < 0.2f))) {
                        if (SettingsStore.isCenterOnDoubleTap(yahooMapView.mainAct)) {
                            MapOverlay.scrollOffsetX = 0f;
                            MapOverlay.scrollOffsetY = 0f;
                            yahooMapView.moveBy(0, 0);
                        }
                        doubleTapId = Integer.parseInt(SettingsStore.getDoubleTapCommand(yahooMapView.mainAct));
                        return yahooMapView.handleMenuAction(doubleTapId, ev);
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    ((YahooMapView) this.mapView).pinchTracker.setDownEvent(ev);
                }
                break;
        }
        // Events other than up and down, and rejected up events, are left unconsumed.
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent mE) {
        // Single taps are not handled and are left unconsumed.
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent mE) {


        // Every branch does the same thing, recording only the time of the tap in MapOverlay, and
        // returning false leaves the event unconsumed by this callback.
        switch (this.mapType) {
            case 0:
                MapOverlay.lastDoubleTapTime = System.currentTimeMillis();
                break;
            case 1:
                MapOverlay.lastDoubleTapTime = System.currentTimeMillis();
                break;
            case 2:
                MapOverlay.lastDoubleTapTime = System.currentTimeMillis();
                break;
            case 3:
                MapOverlay.lastDoubleTapTime = System.currentTimeMillis();
                break;
            default:
                MapOverlay.lastDoubleTapTime = System.currentTimeMillis();
                break;
        }
        return false;
    }
}
