/*
 * Runs one of four jobs on a single ExternalMapView, picked by kind when posted. The first updates
 * the compass position for the view size, clears the view and requests an image for the centre.
 * The second is a throttled redraw, and the third starts the compass controller. The last is a
 * screen-stable pass that waits for painting to settle, applies settings, trims caches and loads
 * visible tiles. In altitude mode 2 it also requests the centre's altitude, with callbacks that
 * point back to this task.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;

public final class MapTask implements Runnable {
    public final int kind;
    public final ExternalMapView view;

    public MapTask(ExternalMapView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() { switch( this.kind ) {
        case 0: {
            ExternalMapView view = this.view;
            MainAct act = view.activity;
            if(act != null) {
                act.updateCompassPosition( view.viewWidth, view.viewHeight );
                view.clear();
                ImageLoader.postRequest( view.centerLonE6, view.centerLatE6, view.viewHeight );
            }
            return;
        }
        case 1: {
            long now = System.currentTimeMillis();
            ExternalMapView view = this.view;
            // Within 1500 ms of the last redraw, a redraw happens only if the tile cache exists
            // with no pending tasks. For example, with the last redraw at 10000 and now at 11000
            // with two tasks pending, it returns.
            if(now < view.lastRedrawTime + 1500L) {
                ImageLoader loader = view.tileCache;
                if(loader == null || loader.pendingTasks.size() > 0) return;
            }
            view.lastRedrawTime = now;
            view.clear();
            return;
        }
        case 2: {
            MainAct act1 = this.view.activity;
            if(act1 != null) {
                CompassController ctrl = act1.compassControl;
                if(ctrl != null) ctrl.start( 2 );
            }
            return;
        }
        default:
            {
                ExternalMapView v = this.view;
                if(v.tileCache == null) return;
                MainAct act2 = v.activity;
                if(act2 == null || v.handler == null) return;
                TrackPlayer trk = act2.activeTrackPoint;
                if(trk == null || trk.running) {
                    // Go on only once painting has settled after a new paint, or when a tracking refresh is pending
                    long now = System.currentTimeMillis();
                    long paintTime = MapOverlay.lastPaintTime;
                    // For example, painted at 5000 with pendingTime 4000: at 5800 it returns, and
                    // at 6100 it goes on.
                    if((now <= 1000L + paintTime || paintTime <= v.pendingTime) && !MapOverlay.showTracking) return;
                }
                ExternalMapView.log("EX: calledScreenStable");
                if(MapOverlay.showTracking) MapOverlay.showTracking = false;
                // Recording the paint time makes the next pass wait for a newer paint.
                v.pendingTime = MapOverlay.lastPaintTime;
                CyberJpMapView.applySettings( v.activity );
                boolean dirty = false;
                if(MapOverlay.showButtons) {
                    MapOverlay.showButtons = false;
                    dirty = true;
                }
                TrackPlayer trk2 = v.activity.activeTrackPoint;
                // True only when a track point exists and its running flag is false. When it is
                // false, memory is collected and the cache trimmed, and any change forces a clear.
                boolean running = trk2 != null && !trk2.running;
                if(!running) {
                    ExternalMapView.log("force GC");
                    System.gc();
                    if(CyberJpMapView.trimCache( v.activity, v.handler )) dirty = true;
                }
                if(dirty) v.clear();
                ExternalMapView.log("skipTrackPoint:" + v.activity.checkedIds.size());
                CyberJpMapView.loadVisibleTiles( v.activity, v.handler, new ClickTask( 25, this ), running, v.centerLonE6, v.centerLatE6 );
                if( !running && DispSettingAct.getAltitudeMode(v.activity) == 2 ) {
                    MainAct act3 = v.activity;
                    // Centre E6 values are divided by 1e6, so 35500000 becomes 35.5 degrees.
                    AltitudeHelper.requestAltitude( (double) v.centerLatE6 / 1e6, (double) v.centerLonE6 / 1e6, 15, 3, act3, new MultiCallback(23, this));
                }
                return;
            }
    } }
}
