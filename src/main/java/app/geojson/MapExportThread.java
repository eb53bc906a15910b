/*
 * Runs buildMapIntent on its own thread, with a MapListener reporting progress. When that returns,
 * it posts a DispatchTask3 carrying the intent, unless the progress dialog was dismissed
 * meanwhile. A MapCallback with code 23 is posted in finally, so it runs after success, after the
 * early return and after an exception.
 */
package app.geojson;

import android.content.Intent;

import com.selrovio.chizroid.MainAct;

import app.dispatch.MapCallback;
import app.progress.MapListener;
import app.ui.BookmarkStorage;
import app.ui.DetachSafeProgressDialog;
import app.ui.DispatchTask3;

/*
 * Builds the 3D map intent in the background and hands it to the UI thread.
 */
public final class MapExportThread extends Thread {
    public final MainAct activity;
    public final float lon;
    public final float lat;
    public final int flag;
    public final DetachSafeProgressDialog callback;

    /**
     * factor is stored as flag and becomes the toGl argument of buildMapIntent.
     */
    public MapExportThread(MainAct activity, float lon, float lat, int factor, DetachSafeProgressDialog callback) {
        this.activity=activity;
        this.lon = lon;
        this.lat = lat;
        this.flag = factor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            final Intent iK = GlUtils.buildMapIntent(activity, lon, lat, flag, new MapListener(this));
            if(BookmarkStorage.isDialogDismissed(callback)) return;
            activity.runOnUiThread(new DispatchTask3(this, 2, iK));
        } finally {
            activity.runOnUiThread(new MapCallback(23, this));
        }
    }
}
