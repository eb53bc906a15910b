package com.selrovio.chizroid;

import android.view.View;
import android.widget.Toast;

import app.ui.BookmarkStorage;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

import java.io.File;

/** A route's save button: downloads its GPX to the track folder as RouteLab.gpx. */
final class SaveClickListener implements View.OnClickListener {
    private final RoutelabListAct act;

    SaveClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        final RoutelabItem ri = (RoutelabItem) v.getTag();
        final File file = new File(SdCardManageAct.getSdTrackPath(act), "RouteLab.gpx");
        new Thread() {
            public void run() {
                boolean ok;
                try {
                    BookmarkStorage.writeBytesToFile(file, RoutelabApi.fetch(RoutelabApi.gpxUrl(ri.id)), false);
                    ok = true;
                } catch (Exception e) {
                    RoutelabListAct.log("save:" + e);
                    ok = false;
                }
                final boolean saved = ok;
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(act, saved ? act.getString(R.string.rta_t_saved, file.getName())
                                : act.getString(R.string.rta_t_err), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
