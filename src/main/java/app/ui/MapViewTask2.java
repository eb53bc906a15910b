/*
 * Runnable for map view housekeeping, with the kind picked at construction. Kind 0 passes the view
 * size to the compass position and signals the image loader. Kind 1 is a throttled zero-offset
 * moveBy. Kind 2 calls start(2) on the compass controller. Kind 3 is a screen-stable pass that
 * collects garbage, trims caches and loads tiles. Every other kind just calls moveBy(0, 0).
 */
package app.ui;

import android.view.View;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.YahooMapView;

public final class MapViewTask2 implements Runnable {
	public final int kind;
	public final YahooMapView mapView;

	public MapViewTask2(YahooMapView mapView, int kind) {
		this.kind = kind;
		this.mapView = mapView;
	}

	@Override
	public final void run() {
		YahooMapView mapView = this.mapView;
		switch (kind) {
			case 0: {
				MainAct mainAct_1 = mapView.mainAct;
				if (mainAct_1 != null) {
					mainAct_1.updateCompassPosition(mapView.viewWidth, mapView.viewHeight);
					mapView.moveBy(0, 0);
					YahooImageLoader.signalLoad(mapView.lonE6, mapView.latE6, mapView.viewHeight);
				}
				break;
			}
			case 1: {
				long j = System.currentTimeMillis();
				// Within 1500 ms of the last pass, the call is skipped while the tile cache is
				// missing or still has pending tiles. For example, with the last pass at 10000,
				// now at 11000 and 2 pending tiles, it returns without updating lastAnimationTime.
				if (j < mapView.lastAnimationTime + 1500L) {
					YahooImageLoader appState_1 = mapView.tileCache;
					if (appState_1 == null || appState_1.pendingTiles.size() > 0)
						break;
				}
				mapView.lastAnimationTime = j;
				YahooImageLoader appState_2 = mapView.tileCache;
				if (appState_2 != null && mapView.drawTime > MapState.lastPaintTime + 300L) {
					synchronized (appState_2.lock) {
					}
				}
				mapView.moveBy(0, 0);
				break;
			}
			case 2: {
				MainAct mainAct = mapView.mainAct;
				if (mainAct != null) {
					CompassController compassState = mainAct.compassControl;
					if (compassState != null)
						compassState.start(2);
				}
				break;
			}
			case 3: {
				if (mapView.tileCache == null)
					break;
				MainAct mainAct = mapView.mainAct;
				if (mainAct != null && mapView.handler != null) {
					TrackPlayer state_1 = mainAct.activeTrackPoint;
					if (state_1 == null || state_1.running) {
						long j = System.currentTimeMillis();
						// With no track player, or a running one, the pass stops unless
						// showTracking is set, or unless more than 1000 ms have passed since the
						// last paint and that paint is newer than lastFadeTime.
						if (j <= MapState.lastPaintTime + 1000L || MapState.lastPaintTime <= mapView.lastFadeTime) {
							if (!MapState.showTracking) {
								break;
							}
						}
					}
					
					YahooMapView.logDebug("EX: calledScreenStable");
					boolean refreshed = false;
					if (MapState.showTracking) {
						MapState.showTracking = false;
					}
					// Storing lastPaintTime here makes the same paint time fail the check above on
					// the next call.
					mapView.lastFadeTime = MapState.lastPaintTime;
					CyberJpMapView.notifyScreenStable(mapView.mainAct);
					if (MapState.showButtons) {
						refreshed = true;
						MapState.showButtons = false;
					}
					View menuButton = mainAct.menuIconButton;
					if (menuButton != null && menuButton.getVisibility() == 0) {
						mainAct.updateLastCachedLabel(-1L);
						if (mainAct.refreshStatus())
							refreshed = true;
					}
					TrackPlayer state_2 = mainAct.activeTrackPoint;
					// before is true only for a stopped track player. It skips the forced GC, the
					// cache trim and the altitude request, and it is passed on to
					// loadVisibleTiles.
					boolean before = (state_2 != null && !state_2.running);
					
					if (!before) {
						YahooMapView.logDebug("force GC");
						System.gc();
						if (CyberJpMapView.trimCache(mainAct, mapView.handler)) {
							refreshed = true;
						}
					}
					if (refreshed)
						mapView.moveBy(0, 0);
					YahooMapView.logDebug("skipTrackPoint:" + mainAct.checkedIds.size());
					CyberJpMapView.loadVisibleTiles(mainAct, mapView.handler, new DispatchRunnable2(28, this), before, mapView.lonE6, mapView.latE6);
					if (!before && DispSettingAct.getAltitudeMode(mainAct) == 2) {
						MainAct mainAct_2 = mapView.mainAct;
						// Coordinates are kept in millionths of a degree, so a latE6 of 35681236
						// becomes 35.681236.
						AltitudeHelper.requestAltitude(mapView.latE6 / 1000000.0D, mapView.lonE6 / 1000000.0D, 15, 3, mainAct_2, new MultiCallback2(14, this));
					}
				}
				break;
			}
			default:
				mapView.moveBy(0, 0);
		}
	}
}
