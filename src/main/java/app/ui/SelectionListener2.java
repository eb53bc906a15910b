/*
 * Keeps a set of chosen ids in step with a multi-choice dialog: checking item which adds
 * ids[which], and unchecking removes it; being a set, it never holds duplicates.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.HashSet;

public final class SelectionListener2 implements DialogInterface.OnMultiChoiceClickListener {
    public final HashSet selected;
    public final int[] ids;

    public SelectionListener2(HashSet selected, int[] ids) {
        this.selected = selected;
        this.ids = ids;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			selected.add(ids[which]);
		} else {
			this.selected.remove(ids[which]);
		}
    }
}
