/*
 * Opens the item menu for a long-pressed GeoJSON list entry, reading the entry from the adapter's
 * visibleItems at the pressed position. Entries whose id is 0 or negative get no menu, yet the
 * method still returns true, so every long press is consumed.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.selrovio.chizroid.MainAct;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final GeoJsonListAdapter adapter;
    public final MainAct activity;
    public final AlertDialog dialog;
    public final MainActCallback callback;

    public ItemLongClickListener(GeoJsonListAdapter adapter, MainAct activity, AlertDialog dialog, MainActCallback callback) {
        this.adapter = adapter;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
        PaintConfig jsf = (PaintConfig) this.adapter.visibleItems.get(i);
        if (jsf.id > 0) {
            GeoJsonUtil.showItemMenu(this.activity, this.dialog, this.adapter, jsf, this.callback);
        }
        return true;
    }
}
