/*
 * Keeps an activity's batch selection in step with one row's checkbox: checking the box adds the
 * row's position, and unchecking it removes the position. Kind 0 reaches the bookmark activity
 * through a BookmarkListAdapter2, and any other kind reaches the GPX manage activity through a
 * GpxListAdapter. The adapter passed in must therefore match the kind, or the cast fails.
 */
package app.ui;

import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.GpxManageAct;

public final class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final int position;
    public final ArrayAdapter adapter;

    /**
     * The id argument is the row position that later selection updates add or remove.
     */
    public BookmarkCheckListener(ArrayAdapter arrayAdapter, int id, int kind) {

        this.kind = kind;
        this.adapter = arrayAdapter;
        this.position = id;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.kind) {
            case 0:
                {
                    BookmarkAct bookmarkAct = ((BookmarkListAdapter2) this.adapter).activity;
                    if (z) {
                        bookmarkAct.batchSelection.add(this.position);
                    } else {
                        bookmarkAct.batchSelection.remove(this.position);
                    }
                }
                break;
            default:
                GpxManageAct gpxManageAct = ((GpxListAdapter) this.adapter).activity;
                if (z) {
                    gpxManageAct.batchSelection.add(this.position);
                } else {
                    gpxManageAct.batchSelection.remove(this.position);
                }
                break;
        }
    }
}
