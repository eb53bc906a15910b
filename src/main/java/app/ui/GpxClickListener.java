/*
 * Dialog button handler that passes the captured GPX list, position and name to
 * GpxManageAct.loadGpxFiles with the holder's activity; the clicked button index is ignored.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.GpxManageAct;

import java.util.ArrayList;

public final class GpxClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final GpxManageListener holder;
    public final ArrayList gpxList;
    public final int position;
    public final String name;

    public GpxClickListener(GpxManageListener holder, ArrayList gpxList, int position, String name, int kind) {
        super();
        this.kind = kind;
        this.holder = holder;
        this.gpxList = gpxList;
        this.position = position;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The kinds differ only in the last argument: false for kind 0, true for every other kind.
        switch (kind) {
            case 0:
                GpxManageAct.loadGpxFiles(holder.activity, gpxList, position, name, false);
                return;
            default:
                GpxManageAct.loadGpxFiles(holder.activity, gpxList, position, name, true);
                return;
        }
    }
}
