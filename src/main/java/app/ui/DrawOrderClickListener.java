/*
 * Click handler for GeoJSON layer controls. Kind 0 is a select-all toggle over
 * GeoJsonUtil.importCheckBoxes. Any other kind opens the draw-order editor: it lists the GeoJSON
 * layers, sorts them by the saved display order, and tags each with its position and with a colour
 * that greys out layers outside the current group ids. It then shows a hint toast and
 * GroupSortAdapter's sort dialog, passing an ExternalMapUtil built for the activity.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class DrawOrderClickListener implements View.OnClickListener {
    public final int kind;

    public DrawOrderClickListener(int kind) {
        this.kind = kind;
    }

    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                Iterator it = GeoJsonUtil.importCheckBoxes.iterator();
                // checkAll stays true only if every box is checked. With 3 boxes of which 2 are
                // checked it becomes false and all 3 get checked, while a fully checked set gets
                // cleared; an empty list leaves it true and changes nothing.
                boolean checkAll = true;
                while (it.hasNext()) {
                    if (!((CheckBox) it.next()).isChecked()) {
                        checkAll = false;
                        break;
                    }
                }
                it = GeoJsonUtil.importCheckBoxes.iterator();
                while (it.hasNext()) {
                    ((CheckBox) it.next()).setChecked(!checkAll);
                }
                return;
            default:
                if (v.getContext() instanceof Activity) {
                    Activity ctx = (Activity) v.getContext();
                    // LinkedHashMap keeps insertion order, so the dialog receives the entries in
                    // the sorted draw order.
                    LinkedHashMap map = new LinkedHashMap();
                    List emptyList = Collections.emptyList();
                    int prefVal = GeoJsonUtil.getPrefs(ctx).getInt("p10", 1);
                    ArrayList itemList = GeoJsonUtil.listGeoJsonInfos(ctx, emptyList, prefVal, false, null);
                    HashMap orderMap = GeoJsonUtil.loadDisplayOrder(ctx);
                    // Sorting comes before the indices are assigned, so each entry's index is its
                    // place in the saved draw order.
                    Collections.sort(itemList, new DrawOrderComparator(orderMap, 2));
                    ArrayList activeIds = new ArrayList(GeoJsonUtil.getGroupIds(ctx));
                    int grayColor = Color.parseColor("#b0b0b0");
                    for (int idx = 0; idx < itemList.size(); idx++) {
                        PaintConfig cfg = (PaintConfig) itemList.get(idx);
                        boolean isActive = activeIds.contains(cfg.id);
                        // Each value holds name, position index and colour as strings: -1 for
                        // layers in the active groups, grey #b0b0b0 for the rest.
                        String[] vals = {cfg.name, String.valueOf(idx), String.valueOf(isActive ? -1 : grayColor)};
                        map.put(cfg.id, vals);
                    }
                    Toast.makeText(ctx, (int) R.string.gju_t_draworder_desc, 1).show();
                    GroupSortAdapter.showSortDialog(ctx, map, 0, 1, 2, new ExternalMapUtil(ctx), null);
                    return;
                }
                return;
        }
    }
}
