/*
 * Holds what the tile-map chooser needs. When a map is picked, onResult records its id in the
 * shared StatusInfo, saves the settings and runs the redraw.
 */
package app.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import app.ui.ResultCallback4;
import app.ui.StatusInfo;
import app.ui.TileMapUtil;

import java.util.ArrayList;

/**
 * Kind 4: the tile map chosen in the list that the map view's layer button opens (ViewClickHandler
 * 10) becomes the selected tile map (status.count, saved with TileMapUtil.saveSettings), and
 * callback redraws the map. ClickTask 18 reads activity, view, callback and dialog to rebuild the
 * track dialog.
 */
public final class HttpRequestBuilder implements ResultCallback4 {
    public final int kind;
    public final int[] ids;
    public final ArrayList names;
    public final StatusInfo status;
    public final Activity activity;
    public final Runnable callback;
    /**
     * The constructor does not set view or dialog; they stay null until something else assigns
     * them.
     */
    public View view;
    public AlertDialog dialog;

    public HttpRequestBuilder(int[] ids, ArrayList names, StatusInfo status, Activity activity, Runnable callback, int kind) {
        this.kind = kind;
        this.ids = ids;
        this.names = names;
        this.status = status;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(int requestCode, int id, String name) {
        status.count = id;
        TileMapUtil.saveSettings(activity, status);
        callback.run();
    }
}
