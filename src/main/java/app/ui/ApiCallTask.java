package app.ui;

import android.app.Activity;

/**
 * Fetches a route polyline inside the given bounds and posts the decoded result to the UI thread.
 */
public final class ApiCallTask implements Runnable {
    public final RouteApi helper;
    public final int mode;
    public final double north;
    public final double south;
    public final double east;
    public final double west;
    public final MultiCallback2 callback;
    public final DetachSafeProgressDialog progressDialog;

    public ApiCallTask(RouteApi helper, int mode, double north, double south, double east,
                       double west, MultiCallback2 callback, DetachSafeProgressDialog progressDialog) {
        this.helper = helper;
        this.mode = mode;
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
        this.callback = callback;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        DetachSafeProgressDialog pd = progressDialog;
        RouteApi h = helper;
        // helper.context must be an Activity, or this cast throws.
        Activity act = (Activity) h.context;

        try {
            String res = null;
            // When the quota check fails, or the fetch returns null, a null result is still
            // posted.
            if (RouteApi.checkQuota(h)) {
                String enc = RouteApi.fetchRoutePolyline(h, (String) h.payload, mode, north, south, east, west);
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
            // The dialog is dismissed on every path, including other exceptions, which still
            // propagate.
            BookmarkStorage.dismissSafely(pd);
        }
    }
}
