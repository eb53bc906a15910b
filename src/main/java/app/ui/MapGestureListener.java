/*
 * Handles gestures for a map view, where kind fixes the class the view is cast to: 0 is
 * CyberJpMapView, 1 ExternalMapView, 2 GoogleMapV2View, 3 TileMapView, and any other value
 * YahooMapView. Only a long press does work; the other callbacks do nothing or return false for
 * every kind. A long press at the last touch point is tested in turn against the zoom indicator,
 * isNearSplit and isPastLimit, and the first hit wins. If none hits, a shape is started in the
 * current figure editor when one exists.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.SettingAct;
import com.selrovio.chizroid.TileMapView;
import com.selrovio.chizroid.YahooMapView;

public final class MapGestureListener implements GestureDetector.OnGestureListener {
    public final int kind;
    /**
     * Must be the class that kind expects, or a long press throws ClassCastException.
     */
    public final View view;

    public MapGestureListener(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    private void stubEventA(MotionEvent e) {
    }

    private void stubEventB(MotionEvent e) {
    }

    private void stubEventC(MotionEvent e) {
    }

    private void stubEventD(MotionEvent e) {
    }

    private void stubEventE(MotionEvent e) {
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Both branches return false, so kind makes no difference here; the same holds for
        // onFling, onScroll and onSingleTapUp.
        switch (this.kind) {
            case 3:
                return false;
            default:
                return false;
        }
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
        switch (this.kind) {
            case 3:
                return false;
            default:
                return false;
        }
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        switch (this.kind) {
            case 0:
                final MapGestureListener listener = this;
                CyberJpMapView view = (CyberJpMapView) listener.view;
                // The zoom indicator is checked first. ClickTask 8 later casts this listener's
                // view back to CyberJpMapView and uses clip slot 0, matching the 0 passed to the
                // dialog.
                if (MapOverlay.hitZoomIndicator(view.touchDownX, view.touchDownY)) {
                    SettingAct.showChildZoomDialog(0, view.mainActivity, new ClickTask(8, listener));
                } else {
                    MainAct mainActivity2 = view.mainActivity;
                    // The split and limit checks apply only with a non-null activity that has
                    // childScreenEnabled. A touch near the split turns on MapOverlay.showLocate, a
                    // touch past the limit resets the data source position, and both redraw.
                    if (mainActivity2 != null && mainActivity2.childScreenEnabled && mainActivity2.dataSource.isNearSplit(view.touchDownX, view.touchDownY)) {
                        AppUtil.checkVbdi4App(view.mainActivity);
                        MapOverlay.showLocate = true;
                        view.invalidateWithOffset(0, 0);
                    } else {
                        MainAct mainActivity3 = view.mainActivity;
                        if (mainActivity3 != null && mainActivity3.childScreenEnabled && mainActivity3.dataSource.isPastLimit(view.touchDownX, view.touchDownY)) {
                            AppUtil.checkVbdi4App(view.mainActivity);
                            view.mainActivity.dataSource.resetPosition();
                            view.invalidateWithOffset(0, 0);
                        } else {
                            // Falls back to starting a figure shape at the touch point; with no
                            // active editor, the long press does nothing.
                            GeoJsonFigureEditor editor = MapOverlay.navState;
                            if (editor != null) {
                                editor.startShape(view.touchDownX, view.touchDownY, MapOverlay.mapMatrix, view);
                            }
                        }
                    }
                }
                return;
            case 1:
                final MapGestureListener listener1 = this;
                // Kind 1 repeats kind 0's steps but reads lastTouchX/lastTouchY and the activity
                // field.
                ExternalMapView view1 = (ExternalMapView) listener1.view;
                if (MapOverlay.hitZoomIndicator(view1.lastTouchX, view1.lastTouchY)) {
                    // ClickTask 24 handles the result with clip slot 7, the same number passed to
                    // the dialog.
                    SettingAct.showChildZoomDialog(7, view1.activity, new ClickTask(24, listener1));
                } else {
                    MainAct mainAct2 = view1.activity;
                    if (mainAct2 != null && mainAct2.childScreenEnabled && mainAct2.dataSource.isNearSplit(view1.lastTouchX, view1.lastTouchY)) {
                        AppUtil.checkVbdi4App(view1.activity);
                        MapOverlay.showLocate = true;
                        // ExternalMapView redraws through clear().
                        view1.clear();
                    } else {
                        MainAct mainAct3 = view1.activity;
                        if (mainAct3 != null && mainAct3.childScreenEnabled && mainAct3.dataSource.isPastLimit(view1.lastTouchX, view1.lastTouchY)) {
                            AppUtil.checkVbdi4App(view1.activity);
                            view1.activity.dataSource.resetPosition();
                            view1.clear();
                        } else {
                            GeoJsonFigureEditor editor = MapOverlay.navState;
                            if (editor != null) {
                                editor.startShape(view1.lastTouchX, view1.lastTouchY, MapOverlay.mapMatrix, view1);
                            }
                        }
                    }
                }
                return;
            case 2:
                // Kind 2 skips the zoom, split and limit checks and only starts a shape at the
                // last touch point.
                GeoJsonFigureEditor navEditor = MapOverlay.navState;
                if (navEditor != null) {
                    GoogleMapV2View googleView = (GoogleMapV2View) this.view;
                    navEditor.startShape(googleView.lastX, googleView.lastY, MapOverlay.mapMatrix, googleView);
                    return;
                }
                return;
            case 3:
                final MapGestureListener listener2 = this;
                TileMapView view2 = (TileMapView) listener2.view;
                if (MapOverlay.hitZoomIndicator(view2.touchDownX, view2.touchDownY)) {
                    MainAct host2 = view2.mainActivity;
                    // The dialog slot comes from the view's mapMode rather than a fixed number,
                    // and the callback is a DispatchRunnable2.
                    SettingAct.showChildZoomDialog(view2.mapMode, host2, new DispatchRunnable2(20, listener2));
                } else {
                    MainAct mainAct4 = view2.mainActivity;
                    if (mainAct4 != null && mainAct4.childScreenEnabled && mainAct4.dataSource.isNearSplit(view2.touchDownX, view2.touchDownY)) {
                        AppUtil.checkVbdi4App(view2.mainActivity);
                        MapOverlay.showLocate = true;
                        view2.invalidateWithOffset(0, 0);
                    } else {
                        MainAct mainAct5 = view2.mainActivity;
                        if (mainAct5 != null && mainAct5.childScreenEnabled && mainAct5.dataSource.isPastLimit(view2.touchDownX, view2.touchDownY)) {
                            AppUtil.checkVbdi4App(view2.mainActivity);
                            view2.mainActivity.dataSource.resetPosition();
                            view2.invalidateWithOffset(0, 0);
                        } else {
                            GeoJsonFigureEditor editor = MapOverlay.navState;
                            if (editor != null) {
                                editor.startShape(view2.touchDownX, view2.touchDownY, MapOverlay.mapMatrix, view2);
                            }
                        }
                    }
                }
                return;
            default:
                final MapGestureListener listener3 = this;
                // Every kind above 3, and any negative kind, lands here; this view uses moveBy(0,
                // 0) where the other views redraw.
                YahooMapView view3 = (YahooMapView) listener3.view;
                if (MapOverlay.hitZoomIndicator(view3.lastTouchX, view3.lastTouchY)) {
                    SettingAct.showChildZoomDialog(4, view3.mainAct, new DispatchRunnable2(27, listener3));
                } else {
                    MainAct mainAct6 = view3.mainAct;
                    if (mainAct6 != null && mainAct6.childScreenEnabled && mainAct6.dataSource.isNearSplit(view3.lastTouchX, view3.lastTouchY)) {
                        AppUtil.checkVbdi4App(view3.mainAct);
                        MapOverlay.showLocate = true;
                        view3.moveBy(0, 0);
                    } else {
                        MainAct mainAct7 = view3.mainAct;
                        if (mainAct7 != null && mainAct7.childScreenEnabled && mainAct7.dataSource.isPastLimit(view3.lastTouchX, view3.lastTouchY)) {
                            AppUtil.checkVbdi4App(view3.mainAct);
                            view3.mainAct.dataSource.resetPosition();
                            view3.moveBy(0, 0);
                        } else {
                            GeoJsonFigureEditor editor = MapOverlay.navState;
                            if (editor != null) {
                                editor.startShape(view3.lastTouchX, view3.lastTouchY, MapOverlay.mapMatrix, view3);
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        switch (this.kind) {
            case 3:
                return false;
            default:
                return false;
        }
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        switch (this.kind) {
            case 3:
                return false;
            default:
                return false;
        }
    }
}
