/*
 * Wraps one View in a final field so it can be passed to background work; the view cannot be
 * swapped after construction.
 */
package view;

import android.view.View;

/**
 * Holds the view a background task hands GL work to (queueEvent) or posts to.
 */
public final class ViewHolder {
    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
