/*
 * Runs one of three jobs on a GoogleMapV2View, chosen by kind, each only while the view has an
 * activity. Kind 0 passes the view size to the compass position and redraws. Kind 1 starts the
 * compass controller with argument 2. Any other kind reports a stable screen once painting has
 * settled, then frees memory.
 */
package app.ui;

import android.os.Handler;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.GoogleMapV2View;
import com.selrovio.chizroid.MainAct;

public final class MapRunnable implements Runnable {
    public final GoogleMapV2View view;
    public final int kind;

    public MapRunnable(GoogleMapV2View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainAct act = this.view.activity;
                if (act != null) {
                    act.updateCompassPosition(this.view.viewWidth, this.view.viewHeight);
                    this.view.invalidate();
                }
                return;
            case 1:
                MainAct act2 = this.view.activity;
                if (act2 != null) {
                    CompassController compass = act2.compassControl;
                    if (compass != null) {
                        compass.start(2);
                    }
                }
                return;
            default: {
                GoogleMapV2View v = this.view;
                MainAct act3 = v.activity;
                if (act3 != null) {
                    Handler handler = v.handler;
                    if (handler != null) {
                        TrackPlayer tp = act3.activeTrackPoint;
                        // The settle check applies only when there is no track player or it is
                        // running. It returns unless tracking is shown or the last paint is both
                        // over one second old and newer than the view's stored timestamp: with
                        // lastPaintTime 5000, timestamp 4000 and now 6500 it proceeds, while at
                        // now 5800 it returns.
                        if (tp == null || tp.running) {
                            long timestamp = System.currentTimeMillis();
                            long lastPaintTime = MapOverlay.lastPaintTime;

                            if ((timestamp <= 1000 + lastPaintTime || lastPaintTime <= v.timestamp)
                                    && !MapOverlay.showTracking) {
                                return;
                            }
                        }

                        GoogleMapV2View.logDebug("EX: calledScreenStable");
                        if (MapOverlay.showTracking) {
                            MapOverlay.showTracking = false;
                        }
                        // Storing the paint time makes the next run return until a newer paint
                        // happens.
                        v.timestamp = MapOverlay.lastPaintTime;
                        CyberJpMapView.onScreenStable(v.activity);
                        TrackPlayer tp2 = v.activity.activeTrackPoint;
                        // Garbage collection and cache trimming happen only with no track player
                        // or a running one; the view is redrawn only when trimCache returns true.
                        if (tp2 == null || tp2.running) {
                            GoogleMapV2View.logDebug("force GC");
                            System.gc();
                            if (CyberJpMapView.trimCache(v.activity, handler)) {
                                v.invalidate();
                            }
                        }
                        GoogleMapV2View.logDebug("skipTrackPoint:" + v.activity.checkedIds.size());
                        // this path ends here
                        return;
                    }
                }
                return;
            }
        }
    }
}
