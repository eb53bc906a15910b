/*
 * Runs one MainAct update chosen by kind. Kind 0 shows alarmStopBtn enabled only while
 * YtlogObserver.isArmed holds, and removes it otherwise. Kind 1 sets showDirection, clears the
 * point description and redraws. Other kinds refresh the overlay.
 */
package app.ui;

import com.selrovio.chizroid.CyberJpMapView;
import com.selrovio.chizroid.MainAct;

public final class MapViewTask implements Runnable {

	public final int kind;
	public final YtlogObserver owner;

	public MapViewTask(YtlogObserver ytlogobserver, int i) {
		kind = i;
		owner = ytlogobserver;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: // '\0'
			MainAct mainact1 = owner.mainAct;
			mainact1.alarmStopBtn.setVisibility(YtlogObserver.isArmed(mainact1) ? 0 : 8);
			mainact1.alarmStopBtn.setEnabled(true);
			return;
		case 1: // '\001'
			MainAct mainact = owner.mainAct;
			MapOverlay.showDirection = true;
			mainact.showTrackPointDesc(-1);
			CyberJpMapView.redraw(mainact, false);
			return;
		default:
			owner.mainAct.refreshOverlay();
			break;
		}
	}
}
