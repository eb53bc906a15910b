/*
 * Opens a route's web page in the browser. The button's tag carries the RoutelabItem of its row,
 * and that item's id goes into RoutelabApi.routeUrl to build an ACTION_VIEW intent.
 */
package com.selrovio.chizroid;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

/** A route's Browser button: opens its RouteLab page. */
final class BrowserClickListener implements View.OnClickListener {
    private final RoutelabListAct act;

    BrowserClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        RoutelabItem ri = (RoutelabItem) v.getTag();
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RoutelabApi.routeUrl(ri.id))));
    }
}
