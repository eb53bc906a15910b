/*
 * Runs a route lookup off the UI thread. When RouteApi.checkQuota allows it, run fetches an
 * encoded polyline for the given mode and endpoints and decodes it, then posts the result (or
 * null) to the activity's UI thread through TrackTaskRunnable. An IllegalAccessException instead
 * sets the global MapState.routeApiDisabled flag and posts a different runnable. The progress
 * dialog is dismissed however run ends.
 */
package app.ui;

import android.app.Activity;

/**
 * Fetches a route polyline between the given points and posts the decoded result to the UI thread.
 */
public final class ApiCallTask implements Runnable {
    public final RouteApi helper;
    public final int mode;
    public final double fromLat;
    public final double fromLon;
    public final double toLat;
    public final double toLon;
    public final MultiCallback2 callback;
    public final DetachSafeProgressDialog progressDialog;

    public ApiCallTask(RouteApi helper, int mode, double fromLat, double fromLon, double toLat,
                       double toLon, MultiCallback2 callback, DetachSafeProgressDialog progressDialog) {
        this.helper = helper;
        this.mode = mode;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.callback = callback;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        DetachSafeProgressDialog pd = progressDialog;
        RouteApi h = helper;
        // The cast requires helper.context to be an Activity, since both outcomes are delivered
        // with runOnUiThread.
        Activity act = (Activity) h.context;

        try {
            String res = null;
            // When the quota check fails or the fetch returns null, res stays null and
            // TrackTaskRunnable is still posted with a null result.
            if (RouteApi.checkQuota(h)) {
                String enc = RouteApi.fetchRoutePolyline(h, (String) h.payload, mode, fromLat, fromLon, toLat, toLon);
                if (enc != null) {
                    res = RouteApi.decodePolyline(enc);
                }
            }

            act.runOnUiThread(new TrackTaskRunnable(this, 22, res));

        } catch (IllegalAccessException e) {
            MapState.routeApiDisabled = true;
            RouteApi.debugLog("API Disabled");
            act.runOnUiThread(new ActionRunnable2(20, this));
        } finally {
            BookmarkStorage.dismissSafely(pd);
        }
    }
}
