/*
 * Copies each checkbox change from a multi-choice dialog into a boolean array, at the clicked
 * item's index.
 */
package app.ui;

import android.content.DialogInterface;

public final class CheckedItemListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final Object checked;

    public CheckedItemListener(int kind, Object checked) {
        this.kind = kind;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        switch (kind) {
            case 0:
                ((boolean[]) checked)[which] = isChecked;
                break;
            case 1:
                ((boolean[]) checked)[which] = isChecked;
                break;
            // Other kinds reach the array through the checked field of a DialogOrRouteTask, read
            // at click time rather than at construction.
            default:
                ((boolean[]) ((DialogOrRouteTask) checked).checked)[which] = isChecked;
                break;
        }
    }
}
