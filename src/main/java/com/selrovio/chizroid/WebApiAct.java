/*
 * Reads start and end coordinates and a route type from the launching intent and hands them to a
 * hidden WebApiView, which runs the route search; without extras the activity finishes at once.
 * The view writes its page to the cache file named here, and the JavaScript bridge later calls
 * close to end the activity with a result. If a progress dialog is still showing, onStop dismisses
 * it, and it deletes that page file.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Google Maps APIのルート検索を行うActivity
 */
public class WebApiAct extends Activity {

    private WebApiView view;

    public final void close() {
        // With the view reference cleared, onStop skips the dialog cleanup for a search that has
        // already ended.
        view = null;

        finish();
    }

    public final File cacheFile() {
        return new File(getCacheDir(), "wa.html");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle b = getIntent().getExtras();
        if (b != null) {
            // Missing keys fall back to 0.0, and a type of 0 becomes a plain car route in
            // showRoute.
            final float fromlon = b.getFloat("xs", 0.0f);
            final float fromlat = b.getFloat("ys", 0.0f);
            final float tolon = b.getFloat("xe", 0.0f);
            final float tolat = b.getFloat("ye", 0.0f);
            final int type = b.getInt("tm", 0);

            view = new WebApiView(this);
            view.setVisibility(View.INVISIBLE);
            setContentView(view);

            view.showRoute(fromlon, fromlat, tolon, tolat, type);

        } else {
            // パラメータが無ければ終了
            finish();
        }
    }

    @Override
    public void onDestroy() {
        if (MainAct.debugMode) Log.d("**chiz WebApiAct", "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onStop() {
        if (view != null) {
            if (view.progressDialog != null) {
                if (view.progressDialog.isShowing()) {
                    view.progressDialog.dismiss();
                    view.progressDialog = null;
                    view = null;
                }
            }
        }

        cacheFile().delete();

        super.onStop();
    }
}
