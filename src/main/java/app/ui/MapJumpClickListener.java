/*
 * Handles a pick from a dialog list of map jump targets, using the label at the chosen index. An
 * empty label is ignored, "@" reopens map selection, and a "#" prefix marks a tile entry whose
 * centre becomes the target. Any other label jumps to the stored waypoint. After a jump it sets up
 * the external map view at its maximum zoom, switches the main activity's renderer and refreshes
 * the overlay.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.ExternalMapView;
import com.selrovio.chizroid.MainAct;

import java.util.ArrayList;

public final class MapJumpClickListener implements DialogInterface.OnClickListener {
    public final MainAct mainAct;
    public final String[] labels;
    public final ArrayList items;
    public final boolean reload;
    public final Waypoint point;

    public MapJumpClickListener(MainAct act, String[] labels, ArrayList items,
                                Waypoint point, boolean reload) {
        this.mainAct = act;
        this.labels = labels;
        this.items = items;
        this.point = point;
        this.reload = reload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (labels[which].equals("")) {
            return;
        }
        if (labels[which].equals("@")) {
            mainAct.showMapSelectDialog(2);
            return;
        }

        // Set before prepareJump so the pending map type is in place while the jump is prepared.
        mainAct.pendingMapType = 7;

        boolean startitem = labels[which].startsWith("#");
        // "#Tokyo" gives startitem true and name "Tokyo". Labels without the prefix are used
        // unchanged.
        String name = startitem ? labels[which].substring(1) : labels[which];
        mainAct.prepareJump();

        if (!startitem) {
            mainAct.setupExternalView(point.lon, point.lat, ExternalMapView.maxZoomIndex, name);
        } else {
            // items must line up with labels by index for every "#" entry, or this cast or lookup
            // fails.
            TileInfo item = (TileInfo)items.get(which);
            // Bounds are in microdegrees. With top 35000000 and bottom 35100000,
            // (35000000+35100000)/2/1E6 gives a latitude of 35.05.
            double ly = (item.top + item.bottom) / 2 / 1E6f;
            double lx = (item.left + item.right) / 2 / 1E6f;
            mainAct.setupExternalView(lx, ly, ExternalMapView.maxZoomIndex, name);
        }

        ExternalMapView evw = mainAct.externalMapView;
        // The reload flag from construction is passed as the renderer's float-only argument.
        boolean floatOnly = reload;
        mainAct.switchRenderer(floatOnly, evw);
        mainAct.refreshOverlay();
    }
}
