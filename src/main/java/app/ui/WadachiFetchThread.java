/*
 * Thread that fetches nearby entries through WadachiApi.findNearby and posts the list to the UI
 * thread in a DispatchTask of kind 20. The finally block posts DispatchRunnable2 kind 26 on every
 * exit, including after an IOException, which skips the result post.
 */
package app.ui;

import com.selrovio.chizroid.WadachiListAct;

import java.io.IOException;
import java.util.ArrayList;

import com.selrovio.chizroid.wadachi.WadachiApi;

public final class WadachiFetchThread extends Thread {

	public final WadachiListAct activity;
	public final float latitude;
	public final float longitude;
	public final float range;
	public final DispatchRunnable2 callback;

	public WadachiFetchThread(WadachiListAct wadachiactivity, float latitude, float longitude, float range, DispatchRunnable2 dispatchrunnable2) {
		activity = wadachiactivity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.range = range;
		callback = dispatchrunnable2;
	}

	@Override
	public final void run() {
		try {
			ArrayList wadachilist = (ArrayList) WadachiApi.findNearby(latitude, longitude, range);
			activity.runOnUiThread(new DispatchTask(this, 20, wadachilist));
		} catch (IOException e) {
			return;
		} finally {
			activity.runOnUiThread(new DispatchRunnable2(26, this));
		}
	}
}
