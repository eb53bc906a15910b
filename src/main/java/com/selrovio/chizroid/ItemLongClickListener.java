/*
 * Opens a route's page on a long press by putting the route on the pressed row's tag and passing
 * that row to browserListener.
 */
package com.selrovio.chizroid;

import android.view.View;
import android.widget.AdapterView;

/** A long press on a RouteLab route opens its page, as its Browser button does. */
final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final RoutelabListAct act;

    ItemLongClickListener(RoutelabListAct act) {
        this.act = act;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        view.setTag(act.routeList.get(position));
        act.browserListener.onClick(view);
        // Returning true consumes the long press, so no click is also delivered for it.
        return true;
    }
}
