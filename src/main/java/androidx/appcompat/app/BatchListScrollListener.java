/*
 * Ties the visibility of the loader's bottom bar to the list's scroll state, so the bar stays out
 * of the way of rows while they move.
 */
package androidx.appcompat.app;

import android.view.View;
import android.widget.AbsListView;

import app.ui.BatchLoader;

/**
 * The scroll listener of the batch download list (map select dialog, tab 2): while the list
 * scrolls, the bottom bar (BatchLoader.bottomView) steps aside; it comes back when the list
 * stops.
 */
public final class BatchListScrollListener implements AbsListView.OnScrollListener {
    public final BatchLoader loader;
    public final View view;

    public BatchListScrollListener(BatchLoader loader, View view) {
        this.loader = loader;
        this.view = view;
    }

    @Override
    public void onScrollStateChanged(AbsListView list, int scrollState) {
        // Every state but idle, whether a touch scroll or a fling, hides the bar. INVISIBLE keeps
        // the bar's layout space, so the list does not resize mid-scroll.
        if (loader.bottomView != null) {
            loader.bottomView.setVisibility(scrollState == SCROLL_STATE_IDLE ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Position changes need no handling; only state changes move the bar.
     */
    @Override
    public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
