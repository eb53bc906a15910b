/*
 * Turns a single-row tap into the multi-pick path, so a lone hit is saved and centred just as
 * picked hits are.
 */
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.ui.SearchResultAdapter;

import java.util.ArrayList;

/**
 * A tap on one row of the place search's result list: the list closes and the tapped hit alone is
 * taken as the picked results are (PickListener kind 15).
 */
public final class SearchResultClickListener implements AdapterView.OnItemClickListener {
    public final SearchResultAdapter adapter;
    public final PickListener picker;
    public final AlertDialog dialog;

    public SearchResultClickListener(SearchResultAdapter adapter, PickListener picker, AlertDialog dialog) {
        this.adapter = adapter;
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The result list closes before the save starts.
        dialog.dismiss();
        ArrayList picked = new ArrayList();
        picked.add(adapter.items.get(position));
        // The picked list holds only the tapped hit, so index 0 points at it.
        picker.onHitsPicked(0, picked);
    }
}
