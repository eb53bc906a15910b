/*
 * Handles clicks on batch-load list rows of a BatchLoadAdapter. Kind 0 treats the clicked view as
 * a checkable button tagged with its BatchLoadArea and passes the new state to
 * BatchLoader.updateSelected. Any other kind opens a menu dialog built from the bl_menubtn string
 * array, whose choices go to DialogClickListener kind 3 with this listener as its owner.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import com.selrovio.chizroid.R;

public final class BookmarkCheckClickListener implements View.OnClickListener {
    public final int kind;
    public final BatchLoadAdapter holder;

    public BookmarkCheckClickListener(BatchLoadAdapter adapter, int kind) {
        this.kind = kind;
        this.holder = adapter;
    }

    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                BatchLoadArea area = (BatchLoadArea) v.getTag();
                if (((CompoundButton) v).isChecked()) {
                    if (BatchLoader.updateSelected(this.holder.owner.activity, area, false)) {
                        // When the area has just been checked and updateSelected returns true, the
                        // map moves to the box centre; the bounds are divided by 1,000,000, so
                        // left 139000000 and right 140000000 give 139.5.
                        this.holder.owner.activity.postTrackPosition(
                                (area.left + area.right) / 2.0f / 1000000.0f,
                                (area.top + area.bottom) / 2.0f / 1000000.0f,
                                true);
                        return;
                    }
                    return;
                }
                // Unchecking still updates the selection but never moves the map.
                BatchLoader.updateSelected(this.holder.owner.activity, area, true);
                return;
            default:
                new AlertDialog.Builder(this.holder.owner.activity)
                        .setTitle((CharSequence) "")
                        .setItems(this.holder.owner.activity.getResources().getStringArray(R.array.bl_menubtn), new DialogClickListener(3, this))
                        .show();
                return;
        }
    }
}
