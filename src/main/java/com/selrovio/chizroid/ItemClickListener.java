/*
 * Handles a tap on a RouteLab row. It records the tapped route as the selected one. On the first
 * visit it saves the visited ids. It then toggles whether the route's details are open. When
 * details open and no image is cached for the route, a background thread downloads the image,
 * scales it, caches it and refreshes the rows on the UI thread.
 */
package com.selrovio.chizroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

/**
 * A tap on a RouteLab route: selects it, marks it visited (kept), and opens or closes its details;
 * an opened route's image is fetched once into the list's bitmap cache.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final RoutelabListAct act;

    ItemClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final RoutelabItem ri = (RoutelabItem) act.routeList.get(position);
        act.selectedId = ri.id;
        // add returns true only for an id not seen before, so the visited list is saved only on a
        // route's first visit.
        if (act.visitedIds.add(ri.id)) RoutelabListAct.saveVisitedIds(act, act.visitedIds);
        // A successful remove means the details were open, so this tap closes them. Otherwise the
        // id is added and the details open.
        if (!act.detailIds.remove(ri.id)) {
            act.detailIds.add(ri.id);
            if (act.bitmapCache.get(ri.id) == null) {
                // The download runs off the UI thread because it is network I/O.
                new Thread() {
                    public void run() {
                        try {
                            byte[] data = RoutelabApi.fetch(RoutelabApi.imageUrl(ri.id));
                            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Data that cannot be decoded leaves the cache empty for this route,
                            // so opening it again retries the fetch.
                            if (b == null) return;
                            // The image is scaled to the list's bitmapWidth x bitmapHeight before
                            // caching, so rows never hold the full-size image.
                            act.bitmapCache.put(ri.id, Bitmap.createScaledBitmap(b, act.bitmapWidth, act.bitmapHeight, true));
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    act.refreshVisibleItems();
                                }
                            });
                        } catch (Exception e) {
                            // A failed fetch is only logged. The route stays open, without an
                            // image.
                            RoutelabListAct.log("image:" + e);
                        }
                    }
                }.start();
            }
        }
        // Refreshes at once to show the new selection and open or closed state. A cached image
        // appears later, through the second refresh on the UI thread.
        act.refreshVisibleItems();
    }
}
