/*
 * Builds an HTML page that asks the Google Maps JavaScript DirectionsService for a route between
 * two points, writes the page to the activity's cache file and loads it, with a progress dialog
 * shown meanwhile. When the route arrives, the page passes the points to the "vw" bridge, which
 * closes the activity. A WebApiTimeoutTask is posted for 40 seconds later. The view shares its
 * activity and progress dialog fields with the bridge, and it must be built with a WebApiAct
 * context.
 */
package com.selrovio.chizroid;

import app.ui.BookmarkStorage;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Google Maps APIでルート検索を行うWebView
 */
public final class WebApiView extends WebView {

    WebApiAct activity;
    public ProgressDialog progressDialog;

    public WebApiView(final Context context) {
        super(context);
        // The cast throws ClassCastException for any other context. The bridge later sets this
        // field to null once the search is handled.
        this.activity = (WebApiAct) context;

        clearCache(true);
        setWebViewClient(new WebViewClient());
        // The bridge is registered before any page loads so that the page script can call
        // vw.finish. The next line enables the JavaScript it relies on.
        addJavascriptInterface(new WebApiView$JSInterface(this), "vw");
        getSettings().setJavaScriptEnabled(true);
    }

    public final void showRoute(
            final float x1d, final float y1d,
            final float x2d, final float y2d,
            final int routeType) {
        final boolean avoidWay;
        final boolean isCar;
        // 1: 高速道路・有料道路を避ける 2: 徒歩
        if (routeType == 1) {
            isCar = true;
            avoidWay = true;
        } else if (routeType == 2) {
            isCar = false;
            avoidWay = false;
        } else {
            isCar = true;
            avoidWay = false;
        }

        // LatLng takes latitude first, so each point's yCoord is written before its xCoord in the
        // page.
        final TrackPoint2 tpOrig = new TrackPoint2("", x1d, y1d);
        final TrackPoint2 tpDest = new TrackPoint2("", x2d, y2d);
        final String mode = isCar ? "DRIVING" : "WALKING";

        // On body load, se() requests the route and joins each overview_path point of the first
        // route as "lat,lng " into one string for vw.finish. For example, two points give
        // "35.1,139.2 35.3,139.4 ".
        final String baseHtml = "<html><head><meta http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\"/>\n"
                + "<script type=\"text/javascript\" src=\"https://maps.google.com/maps/api/js?key="
                + AppInstallChecker.decryptAes(activity, this.getClass().getName()
                , "502AAECBC4BE8870051B1AAAC7BC9EA1FAA1427F7D487E5EB44F3003716C161E") + "YOUR_API_KEY_SUFFIX"
                + "\"></script>\n"
                + "<script type=\"text/javascript\">\n"
                + "var ds = new google.maps.DirectionsService();\n"
                + "function se() {var rq = {\n"
                + "origin: new google.maps.LatLng(" + tpOrig.yCoord + "," + tpOrig.xCoord + "),\n"
                + "destination: new google.maps.LatLng(" + tpDest.yCoord + "," + tpDest.xCoord + "),\n"
                + "avoidHighways: " + (avoidWay ? "true" : "false") + ",\n"
                + "avoidTolls: " + (avoidWay ? "true" : "false") + ",\n"
                + "travelMode: google.maps.DirectionsTravelMode." + mode + "\n"
                + "};\n"
                + "ds.route(rq, function(res, st) {if (st"
                + ", google.maps.DirectionsStatus.OK) {\n"
                + "var buf0 = '';\n"
                + "for (var i = 0; i < res.routes[0].overview_path.length; i++) {\n"
                + "var latlon = res.routes[0].overview_path[i];\n"
                + "buf0 += latlon.lat() + \",\" + latlon.lng() + \" \";\n"
                + "}\n"
                + "vw.finish(buf0);\n"
                + "}});}</script></head><body onload=\"se();\">\n"
                + "</body></html>\n";

        // The dialog must be showing before the page loads, because the bridge's finish checks for
        // it to report RESULT_OK instead of canceled.
        progressDialog = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.wav_prg1));
        progressDialog.show();

        final File htmlFile = activity.cacheFile();
        BookmarkStorage.writeStringToFile(htmlFile, baseHtml, false, false);
        log("saved:" + htmlFile.getAbsolutePath());
        // The page is loaded from a file URI, which is the same cache file that WebApiAct.onStop
        // deletes.
        loadUrl(Uri.fromFile(htmlFile).toString());

        // タイムアウトを設定
        final Handler handler = new Handler();
        final Runnable runner = new WebApiTimeoutTask(this);
        // The Handler is bound to the calling thread's looper, and WebApiTimeoutTask runs with
        // this view after 40000 ms.
        handler.postDelayed(runner, 40000L);
    }


    /**
     * Logging happens only when MainAct.debugMode is set.
     */
    static void log(final String msg) {
        if (MainAct.debugMode) Log.d("**chiz WebApiView", msg);
    }
}
