/*
 * When a route's Import button is tapped, downloads the route's GPX on a background thread. It
 * writes the GPX to the track folder and loads the file to count the first record's points. Back
 * on the UI thread it shows a saved or error toast. Only on success does it hand the file, title,
 * route page and point count to TorvetroListAct.exportGpx.
 */
package com.selrovio.chizroid;

import android.view.View;
import android.widget.Toast;

import app.ui.BookmarkStorage;
import app.ui.GeoJsonUtil;
import app.ui.InfoRecord;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

import java.io.File;

/**
 * A route's Import button: downloads its GPX to the track folder as RouteLab.gpx (a cache MainAct
 * deletes on exit), then imports it as a track through the track-setting dialog, as the records
 * list imports a record's GPX.
 */
final class SaveClickListener implements View.OnClickListener {
    private final RoutelabListAct act;

    SaveClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        // The button's tag must hold the RoutelabItem for this cast.
        final RoutelabItem ri = (RoutelabItem) v.getTag();
        // A fixed name, so each import overwrites the previous download.
        final File file = new File(SdCardManageAct.getSdTrackPath(act), "RouteLab.gpx");
        new Thread() {
            public void run() {
                int points;
                try {
                    BookmarkStorage.writeBytesToFile(file, RoutelabApi.fetch(RoutelabApi.gpxUrl(ri.id)), false);
                    // Loading the saved file counts the first record's points. If the file has no
                    // record, get(0) throws and the import counts as failed.
                    points = ((InfoRecord) GeoJsonUtil.loadGpxFile(act, file, false).get(0)).points.length;
                } catch (Exception e) {
                    RoutelabListAct.log("save:" + e);
                    // -1 marks failure for the UI-thread step below.
                    points = -1;
                }
                final int pointCount = points;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act, pointCount >= 0 ? act.getString(R.string.rta_t_saved, file.getName())
                                : act.getString(R.string.rta_t_err), Toast.LENGTH_LONG).show();
                        if (pointCount >= 0) {
                            // The import runs only after a successful download and load.
                            TorvetroListAct.exportGpx(act, ri.title, RoutelabApi.routeUrl(ri.id), pointCount, file);
                        }
                    }
                });
            }
        }.start();
    }
}
