/*
 * Runs one RouteLab search off the UI thread. It then updates the activity on the UI thread,
 * hiding the progress bar and title. On failure it shows an error toast and leaves the list as it
 * was. On success it appends the page's routes, records whether more pages may follow, and
 * refreshes the list.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

import java.util.List;

/** Fetches a RouteLab page, then adds its routes to the list on the UI thread. */
final class RoutelabRequestThread extends Thread {
    private final Context context;
    private final RoutelabListAct act;
    private final RoutelabRequest req;

    RoutelabRequestThread(Context context, RoutelabListAct act, RoutelabRequest req) {
        this.context = context;
        this.act = act;
        this.req = req;
    }

    @Override
    public void run() {
        List<RoutelabItem> found;
        try {
            // The search is network I/O, so it runs on this thread and not on the UI thread.
            found = RoutelabApi.search(req.page, req.keyword, req.authors, req.tags, req.geohash);
        } catch (Exception e) {
            RoutelabListAct.log("request failed:" + e);
            // null marks a failure, which is kept apart from an empty result.
            found = null;
        }
        final List<RoutelabItem> list = found;
        act.runOnUiThread(new Runnable() {
            public void run() {
                // The progress bar and title are hidden whether the request failed or not.
                act.setProgressBarIndeterminateVisibility(false);
                act.findViewById(R.id.txtRtTitle).setVisibility(View.GONE);
                if (list == null) {
                    Toast.makeText(context, R.string.rta_t_err, Toast.LENGTH_LONG).show();
                    // On failure, readyForNextPage is left unset by this thread.
                    return;
                }
                // Pages accumulate, because each one is appended after the earlier ones.
                act.routeList.addAll(list);
                // A full page means more may follow. For example, 5 routes when PAGE_SIZE is
                // larger ends paging. A last page of exactly PAGE_SIZE leads to one more request,
                // which returns fewer.
                act.hasMore = list.size() == RoutelabApi.PAGE_SIZE;
                act.readyForNextPage = true;
                act.adapter.notifyDataSetChanged();
                act.updateTitle();
            }
        });
    }
}
