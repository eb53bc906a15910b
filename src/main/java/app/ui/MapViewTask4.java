/*
 * Runs one map-view job chosen by taskId. Several jobs share state on CyberJpMapView and the
 * static MapOverlay fields: lastRefreshTime throttles redraws to one per 1500 ms unless tiles have
 * finished loading, lastStableTime and MapOverlay.lastMoveTime decide when the map has settled,
 * and the loader's label is handed over under its lock. Job 1, the settled-screen pass, syncs
 * position, refreshes status, trims caches, loads visible tiles with a ClickTask callback and may
 * request altitude.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class MapViewTask4 implements Runnable{
    /**
     * Picks the job in run; 0 to 7 each have a case (2 and 3 share one) and any other value does
     * the throttled redraw of the default branch.
     */
    public final int taskId;
    public final CyberJpMapView mapView;

    public MapViewTask4 ( CyberJpMapView mapView , int taskId ) {
        this.taskId = taskId;
        this.mapView = mapView;
    }

    @Override
    public final void run ( ) {
        switch (taskId) {
            default: {
                CyberJpMapView view = this.mapView;
                // Zeroed before the throttle check, so it is cleared even when this call returns
                // without rendering.
                view.redrawRequestTime = 0L;
                long l4 = System.currentTimeMillis();
                // Within 1500 ms of the last refresh a render goes ahead only when a loader exists
                // with no pending tiles. E.g. last refresh at 10000 and now 10800 with two tiles
                // queued returns, while at 11600 it renders regardless.
                if (l4 < view.lastRefreshTime + 1500L) {
                    ImageLoader2 loader = view.imageLoader;
                    if (loader == null || loader.pendingTiles.size() > 0) {
                        return;
                    }
                }
                view.lastRefreshTime = l4;
                view.requestRender(0, 0);
                return;
            }
            case 7: {
                this.mapView.redrawRequestTime = 0L;
                long l2 = System.currentTimeMillis();
                if (l2 < this.mapView.lastRefreshTime + 1500L) {
                    ImageLoader2 loader = this.mapView.imageLoader;
                    if (loader == null || loader.pendingTiles.size() > 0) {
                        return;
                    }
                }
                this.mapView.lastRefreshTime = l2;
                ImageLoader2 loader = this.mapView.imageLoader;
                // A fade-in starts only when the last draw came more than 300 ms after the last
                // recorded map move.
                if (loader != null && this.mapView.lastDrawTime > MapOverlay.lastMoveTime + 300L) {
                    String string2;
                    // Reading and clearing together under the lock means a label is taken by one
                    // run only.
                    synchronized (loader.lock) {
                        string2 = loader.label;
                        loader.label = null;
                    }
                    // fadedInKeys remembers labels already faded in, so each label's fade-in
                    // starts once.
                    if (string2 != null && !this.mapView.fadedInKeys.containsKey(string2)) {
                        this.mapView.fadedInKeys.put(string2, 1);
                        CyberJpMapView.debugLog("start fadein:".concat(string2));
                        CyberJpMapView.startFadeIn(this.mapView);
                    }
                }
                this.mapView.requestRender(0, 0);
                return;
            }
            case 6: {
                MainAct mainAct = this.mapView.mainAct;
                if (mainAct == null) return;
                // Duration 1 is Toast.LENGTH_LONG; the map mode is then switched to 2.
                Toast.makeText(mainAct, R.string.cjmv_t_notfound, 1).show();
                this.mapView.mainAct.changeMapMode(2, null, false);
                return;
            }
            case 5: {
                CyberJpMapView view = this.mapView;
                MainAct mainAct2 = view.mainAct;
                if (mainAct2 == null) return;
                mainAct2.updateCompassPosition(view.viewWidth, view.viewHeight);
                view.requestRender(0, 0);
                // The center values are cast to int for the tile request, dropping any fraction.
                ImageLoader2.requestTile((int) view.centerX, (int) view.centerY, view.viewHeight);
                return;
            }
            case 4: {
                CyberJpMapView.startFadeIn(this.mapView);
                return;
            }
            case 2: 
            case 3: {
                this.mapView.refreshView();
                return;
            }
            case 1: {
                CyberJpMapView view = this.mapView;
                if (view.imageLoader == null) return;
                MainAct mainAct = view.mainAct;
                if (mainAct == null || view.handler == null) return;
                TrackPlayer job = mainAct.activeTrackPoint;
                // The settle check is skipped when a track player exists and is not running;
                // otherwise the pass waits for the map to be still.
                if (job == null || job.running) {
                    // E.g. with the last move at 5000 ms and now 5800 the pass returns; at 6200 it
                    // continues, unless lastStableTime already equals that move time.
                    long now = System.currentTimeMillis();
                    long lastMove = MapOverlay.lastMoveTime;
                    // only react once the map has stopped moving, unless forced
                    if ((now <= 1000L + lastMove || lastMove <= view.lastStableTime) && !MapOverlay.forceStable) {
                        return;
                    }
                }
                CyberJpMapView.debugLog("EX: calledScreenStable");
                if (MapOverlay.forceStable) {
                    MapOverlay.forceStable = false;
                }
                // Recording the handled move time stops the same move from starting another pass
                // until the map moves again or forceStable is set.
                view.lastStableTime = MapOverlay.lastMoveTime;
                CyberJpMapView.syncPosition(view.mainAct);

                boolean bl;
                // bl gathers reasons to render once at the end: a pending redraw flag (consumed
                // here), a changed status, or a trimmed cache.
                if (ui.MapState.redrawPending) {
                    ui.MapState.redrawPending = false;
                    bl = true;
                } else {
                    bl = false;
                }
                View menuButton = view.mainAct.menuIconButton;
                // Visibility 0 is View.VISIBLE; the status line is refreshed only while the menu
                // button shows.
                if (menuButton != null && menuButton.getVisibility() == 0) {
                    view.mainAct.updateLastCachedLabel(-1L);
                    if (view.mainAct.refreshStatus()) {
                        bl = true;
                    }
                }
                TrackPlayer currentJob = view.mainAct.activeTrackPoint;
                // busy is true only while a track player exists and is stopped; then GC, cache
                // trimming and the altitude request are skipped, and busy is passed on to the tile
                // loader.
                boolean busy = currentJob != null && !currentJob.running;
                if (!busy) {
                    CyberJpMapView.debugLog("force GC");
                    System.gc();
                    if (CyberJpMapView.trimCache(view.mainAct, view.handler)) {
                        bl = true;
                    }
                }
                if (bl) {
                    view.requestRender(0, 0);
                }
                CyberJpMapView.debugLog("skipTrackPoint:" + view.mainAct.checkedIds.size());
                CyberJpMapView.loadVisibleTiles(view.mainAct, view.handler, new ClickTask(7, this), busy, (int) view.centerX, (int) view.centerY);
                if (!busy && DispSettingAct.getAltitudeMode(view.mainAct) == 2) {
                    MainAct context = view.mainAct;
                    // The center values are rescaled by one million before the request, with
                    // centerY passed first.
                    AltitudeHelper.requestAltitude(view.centerY / 1E06, view.centerX / 1E06, 15, 3, context, new MultiCallback(14, this));
                }
                return;
            }
            case 0: {
                MainAct mainAct = this.mapView.mainAct;
                if (mainAct != null) {
                    CompassController controller = mainAct.compassControl;
                    if (controller != null) {
                        // A missing activity or controller makes this job do nothing.
                        controller.start(2);
                    }
                }
                return;
            }
        }
    }
}
