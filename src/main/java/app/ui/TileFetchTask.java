/*
 * Background Runnable that calls AltitudeHelper.queryAltitude with a latitude, longitude, zoom and
 * tile count. It posts a DispatchTask of kind 1 with the result to the UI thread only when both
 * the result and callback are non-null. Exceptions are printed only in debug mode, and finally
 * clears AltitudeHelper.loading on every exit.
 */
package app.ui;

import com.selrovio.chizroid.MainAct;

public final class TileFetchTask implements Runnable {

	public final MainAct activity;
	public final int zoom;
	public final double latitude;
	public final double longitude;
	public final int tileCount;
	public final TextCallback callback;

    public TileFetchTask(double d, double d1, int i, int j, MainAct mainact, TextCallback textcallback) {
    	activity = mainact;
    	zoom = i;
    	latitude = d;
    	longitude = d1;
    	tileCount = j;
    	callback = textcallback;
    }

    @Override
    public final void run() {
        try {
        	MainAct mainact = activity;
			String result = AltitudeHelper.queryAltitude(mainact, mainact.altitudeLoader, zoom, latitude, longitude, tileCount);
        	if ((result != null) && (callback != null)) {
        		activity.runOnUiThread(new DispatchTask(this, 1, result));
        	}
		} catch (Exception e) {
        	if (MainAct.debugMode) {
        		e.printStackTrace();
        	}
		} finally {
			AltitudeHelper.loading = false;
		}
    }
}
