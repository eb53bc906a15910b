/*
 * A Runnable bound to one TileMapView that branches on its action code. Code 0 is a screen-stable
 * pass: once painting has paused, it clears transient overlay flags, refreshes status, trims
 * caches, loads visible tiles, may request altitude, and may show a one-time warning. Codes 1 and
 * 2 recycle layered bitmaps and redraw. Code 3 repositions the compass and the layer button. Codes
 * 4 and 5 redraw with throttling, and any other code starts the compass. Timing and flags are
 * shared through static MapOverlay fields and fields on the view.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;
import com.selrovio.chizroid.TileMapView;

public final class TileMapTask implements Runnable {
    public final int action;
    public final TileMapView view;

    public TileMapTask(TileMapView mapView, int i) {
        action = i;
        view = mapView;
    }

    @Override
    public final void run() {
        TileMapView view = this.view;
        switch (action) {
            case 0:
                // Without a map layer there is nothing to stabilise, so the pass is skipped.
                if (view.mapLayer == null) {
                    break;
                }
                MainAct act = view.mainActivity;
                if (act != null && view.uiHandler != null) {
                    TrackPlayer playerView = act.activeTrackPoint;
                    // The paint timing check applies only when there is no player or the player is
                    // running. A paused player goes straight to the stable pass.
                    if (playerView == null || playerView.running) {
                        long millis = System.currentTimeMillis();
                        long lastPaintTime = MapOverlay.lastPaintTime;
                        // go on only after a second without painting following a new paint, unless forced
                        if ((millis <= lastPaintTime + 1000 || lastPaintTime <= view.lastStablePaintTime) && !MapOverlay.showTracking) {
                            break;
                        }
                    }

                    TileMapView.logDebug("EX: calledScreenStable");
                    if (MapOverlay.showTracking) {
                        MapOverlay.showTracking = false;
                    }
                    // Recording this paint time makes later runs stop until a newer paint happens.
                    view.lastStablePaintTime = MapOverlay.lastPaintTime;

                    CyberJpMapView.onScreenStable(act);
                    // Collects every reason to redraw so that only one invalidate is issued below.
                    boolean dirty = false;
                    if (MapOverlay.showButtons) {
                        MapOverlay.showButtons = false;
                        dirty = true;
                    }

                    View lb = act.menuIconButton;
                    if (lb != null && lb.getVisibility() == View.VISIBLE) {
                        act.updateLastCachedLabel(-1);
                        if (act.refreshStatus()) dirty = true;
                    }

                    TrackPlayer playerView2 = act.activeTrackPoint;
                    // True only when a player exists and is paused. In that case GC, cache
                    // trimming and the altitude request are skipped, and the flag is passed to
                    // tile loading.
                    boolean showBasicinfo = playerView2 != null && !playerView2.running;

                    if (!showBasicinfo) {
                        TileMapView.logDebug("force GC");
                        // System.gc only asks the VM to collect; it is not guaranteed to run.
                        System.gc();
                        if (CyberJpMapView.trimCache(act, view.uiHandler)) {
                            dirty = true;
                        }
                    }

                    if (dirty) {
                        view.invalidateWithOffset(0, 0);
                    }

                    TileMapView.logDebug("skipTrackPoint:" + act.checkedIds.size());
                    CyberJpMapView.loadVisibleTiles(act, view.uiHandler, new DispatchRunnable2(19, this),
                            showBasicinfo, view.centerXMicro, view.centerYMicro);
                    if (!showBasicinfo && DispSettingAct.getAltitudeMode(act) == 2) {
                        // Centre coordinates are microdegrees, so 35500000 becomes 35.5. Latitude
                        // comes from centerY and longitude from centerX.
                        AltitudeHelper.requestAltitude(view.centerY / 1e6, view.centerX / 1e6, 15, 3, act,
                                new MultiCallback2(11, this));
                    }

                    if (view.mapMode == 10) {
                        // apiWarningShown is static, so the alert appears at most once while that
                        // flag stays set.
                        if (MapOverlay.apiDisabled[0] && !MapOverlay.apiWarningShown) {
                            MapOverlay.apiWarningShown = true;
                            new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.msxml_2g).setMessage(R.string.mbu_apidisabled_dm)
                                    .setPositiveButton(R.string.dialog_close, new ChoiceClickListener(15)).show();
                        }
                    }
                }
                break;
            case 1:
            case 2: {
                view.recycleLayeredBitmaps();
                view.invalidateWithOffset(0, 0);
                break;
            }
            case 3:
                if (view.mainActivity != null) {
                    int viewHeight = view.viewHeight;
                    int screenWidth = view.viewWidth;
                    view.mainActivity.updateCompassPosition(screenWidth, viewHeight);

                    view.invalidateWithOffset(0, 0);
                    TileImageLoader layer = view.mapLayer;
                    if (layer != null) {
                        layer.signalRedraw(view.centerXMicro, view.centerYMicro, view.viewWidth);
                    }

                    // The button's left margin follows the compass x plus two offsets. Its bottom
                    // sits 3 dp above tmpRect.bottom: at density 2.0 that adds 6 px.
                    int newCompassX = CompassController.compassX + ui.MapState.buttonOffsetX + MapOverlay.iconOffset;
                    ViewGroup.MarginLayoutParams lp = (FrameLayout.LayoutParams) view.mapLayerButton.getLayoutParams();
                    lp.leftMargin = newCompassX;
                    float density = MainAct.densityScale;
                    lp.bottomMargin = MapOverlay.tmpRect.bottom + (int) (3 * density);
                }
                break;
            case 4: {
                // Clearing the pending time marks the scheduled redraw as handled, even when the
                // redraw below is skipped.
                view.pendingRedrawTime = 0L;
                long now = System.currentTimeMillis();
                // Within 1.5 s of the last redraw, it redraws only when a loader exists and its
                // queue is empty. With lastRedrawTime 5000, a run at 6000 with queued requests is
                // skipped, while any run from 6500 on redraws.
                if (now < view.lastRedrawTime + 1500) {
                    TileImageLoader loader = view.mapLayer;
                    if (loader == null || loader.requestQueue.size() > 0) {
                        break;
                    }
                }
                view.lastRedrawTime = now;
                view.invalidateWithOffset(0, 0);
                break;
            }

            // Behaves exactly like code 4.
            case 5: {
                view.pendingRedrawTime = 0L;
                long now = System.currentTimeMillis();
                if (now < view.lastRedrawTime + 1500) {
                    TileImageLoader loader = view.mapLayer;
                    if (loader == null || loader.requestQueue.size() > 0) {
                        break;
                    }
                }
                view.lastRedrawTime = now;
                view.invalidateWithOffset(0, 0);
                break;
            }
            // Any code above 5 starts the compass controller with argument 2, if the activity and
            // its compass exist.
            default:
                if (view.mainActivity != null) {
                    CompassController compass = view.mainActivity.compassControl;
                    if (compass != null) {
                        compass.start(2);
                    }
                }
                break;
        }
    }
}
