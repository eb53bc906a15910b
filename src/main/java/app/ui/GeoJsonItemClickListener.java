/*
 * Looks up the tapped row in the adapter's visible list and branches on its id. The negative
 * header ids open other flows, and a positive id toggles that layer's group in the shared
 * selection, saves it and refreshes the list.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selrovio.chizroid.MainAct;

/**
 * A tap on a row of the GeoJSON manager list (GeoJsonUtil.showManageDialog). A layer row shows or
 * hides that layer (GeoJsonUtil.selectedGroupIds, the check mark the adapter draws); the header
 * rows load new files (-102), start a new figure in the editor (-103) or share layers over
 * Bluetooth (-104, MainActAction 3).
 */
public final class GeoJsonItemClickListener implements AdapterView.OnItemClickListener {
    public final GeoJsonListAdapter adapter;
    public final MainAct activity;
    public final AlertDialog dialog;
    public final MainActCallback callback;

    public GeoJsonItemClickListener(GeoJsonListAdapter adapter, MainAct activity, AlertDialog dialog, MainActCallback callback) {
        this.adapter = adapter;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes visibleItems, so it must match what the adapter is showing.
        PaintConfig item = (PaintConfig) adapter.visibleItems.get(position);
        switch (item.id) {
            case -102:
                // Registration and edit mode receive the list dialog without closing it; only the
                // share row dismisses it first.
                GeoJsonUtil.showSafRegisterDialog(activity, dialog, callback);
                return;
            case -103:
                GeoJsonUtil.startEditMode(activity, GeoJsonUtil.nextGeoJsonId(activity), dialog, callback);
                return;
            case -104:
                dialog.dismiss();
                new MainActAction(activity, 3).run();
                return;
            default:
                // An id of 0 or any other negative id falls through with no effect.
                if (item.id > 0) {
                    Integer groupId = item.id;
                    // remove returns false when the id was absent, so one call toggles: id 5 is
                    // removed if present and added if absent.
                    if (!GeoJsonUtil.selectedGroupIds.remove(groupId)) {
                        GeoJsonUtil.selectedGroupIds.add(groupId);
                    }
                    // kept as the shown layers, which closing the list loads or unloads
                    GeoJsonUtil.saveGroupIds(activity, GeoJsonUtil.selectedGroupIds);
                    adapter.notifyObservers();
                }
        }
    }
}
