/*
 * Each Share button carries its RoutelabItem as the view tag. A click builds a plain-text send
 * intent and shows a chooser titled with the route's title.
 */
package com.selrovio.chizroid;

import android.content.Intent;
import android.view.View;

import com.selrovio.chizroid.routelab.RoutelabApi;
import com.selrovio.chizroid.routelab.RoutelabItem;

/** A route's Share button: sends its title and page address as text. */
final class ShareClickListener implements View.OnClickListener {
    private final RoutelabListAct act;

    ShareClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        RoutelabItem ri = (RoutelabItem) v.getTag();
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        // The text is the title, a space, then routeUrl(id), so id 42 gives the title followed by
        // an address ending in "?id=42".
        it.putExtra(Intent.EXTRA_TEXT, ri.title + " " + RoutelabApi.routeUrl(ri.id));
        act.startActivity(Intent.createChooser(it, ri.title));
    }
}
