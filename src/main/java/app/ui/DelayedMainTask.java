/*
 * Runs one of three delayed checks on the main activity, chosen by kind, all reading and writing
 * the static fields of MapState. Kind 0 turns the heading display off once delay milliseconds have
 * passed since lastMitapTime. Kind 1 turns trail and tracking display on once delay milliseconds
 * have passed since lastUpdate. Any other kind treats delay as seconds and may resume tracking
 * once the trail time has stopped changing.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

public final class DelayedMainTask implements Runnable {
	public final MainAct act;
	public final int delay;
	public final int kind;

	public DelayedMainTask(MainAct act, int delay, int kind) {
		this.kind = kind;
		this.act = act;
		this.delay = delay;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: {
				MainAct localAct = act;
				if ((localAct != null) && MapState.showHeading) {
					long diff = System.currentTimeMillis() - MapState.lastMitapTime;
					// Kinds 0 and 1 compare delay as milliseconds, while the default branch
					// multiplies it by 1000.
					if (diff >= delay) {
						MapState.showHeading = false;
						localAct.refreshOverlay();
					}
				}
				break;
			}
			case 1: {
				MainAct localAct = act;
				if ((localAct != null) && !MapState.showTrail) {
					long diff = System.currentTimeMillis() - MapState.lastUpdate;
					if (diff >= delay) {
						MapState.showTrail = true;
						MapState.showTracking = true;
						localAct.refreshOverlay();
					}
				}
				break;
			}
			default: {
				MainAct localAct = act;
				try {
					if (localAct.isFinishing()) {
						break;
					}
					if (MapState.pressedIndex <= 0) {
						if (System.currentTimeMillis() > MapState.lastTrailTime + (delay * 1000) &&
							MapState.lastTrailTime > MapState.lastDimTime) {
							CyberJpMapView.logDebug("EX: fingerStable");
							// Copying lastTrailTime into lastDimTime makes this fire once per
							// trail update. With a trail at 5000 ms and delay 2, it fires after
							// 7000 ms and not again until lastTrailTime advances.
							MapState.lastDimTime = MapState.lastTrailTime;
							if (MapState.showDirection) {
								localAct.resumeTrack(false, true);
							}
						}
					}
				} catch (Exception e) {
					// Exceptions are swallowed unless debugMode is set, in which case they are
					// rethrown wrapped.
					if (MainAct.debugMode) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
