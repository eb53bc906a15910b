/*
 * Toggles the keep-screen-on flag on the owner's activity window. Mode 0 sets it. Any other mode
 * first runs owner.mapController, clears the flag if an activity is still held, and then drops the
 * owner's activity reference.
 */
package app.geojson;

import android.view.WindowManager;

public final class KeepScreenOnTask implements Runnable {
	// - 0:画面点灯維持 それ以外:解除
	public final int mode;
	public final TrackPlayer owner;
	
	public KeepScreenOnTask(TrackPlayer owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// 画面が消えないようにする
			owner.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			owner.mapController.run();
			if (owner.activity != null) {
				// 画面消灯許可
				owner.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			owner.activity = null;
			break;
		}
	}
}
