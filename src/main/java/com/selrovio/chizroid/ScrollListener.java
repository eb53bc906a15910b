/*
 * Runs on every scroll callback. Visible rows are refreshed first. Then one more page is requested
 * when the last row is in view and the activity's flags allow it.
 */
package com.selrovio.chizroid;

import android.widget.AbsListView;

/**
 * RouteLab list scrolling: rows coming into view get their state, and reaching the end asks for
 * the next page while more are served and the limit is not reached.
 */
final class ScrollListener implements AbsListView.OnScrollListener {
    private final RoutelabListAct act;

    ScrollListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int total) {
        act.refreshVisibleItems();
        // total > 0 keeps an empty list from firing, since 0 + 0 >= 0 would pass; with first 15,
        // visible 5 and total 20 the test holds.
        if (act.readyForNextPage && act.hasMore && !act.isLimitReached() && total > 0 && first + visibleCount >= total) {
            act.page++;
            act.doRequest();
        }
    }
}
