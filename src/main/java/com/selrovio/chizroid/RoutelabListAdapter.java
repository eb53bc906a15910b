/*
 * Builds RoutelabListAct's rows from the route list given at construction. It inflates the shared
 * row layout, or reuses a recycled row, and then fills the title, the author line with the
 * formatted date, and the tags. Colours, images and details are applied elsewhere. The adapter
 * changes no state.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.routelab.RoutelabItem;

import java.util.List;

/**
 * RoutelabListAct's rows (the row layout it shares with the Wadachi list): title, author and date,
 * tags. RoutelabListAct.refreshVisibleItems applies colours, image and details.
 */
final class RoutelabListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final RoutelabListAct act;
    private final List routeList;

    RoutelabListAdapter(Context context, RoutelabListAct act, List routeList) {
        this.inflater = LayoutInflater.from(context);
        this.act = act;
        this.routeList = routeList;
    }

    public int getCount() {
        return routeList.size();
    }

    public Object getItem(int position) {
        return routeList.get(position);
    }

    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable across changes to the list.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled rather than inflated again. Inflating with the parent and
        // false gives the row the parent's layout params without attaching it.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.wadachi_list_row, parent, false);
        // The list's elements must be RoutelabItem for this cast.
        RoutelabItem ri = (RoutelabItem) routeList.get(position);
        ((TextView) row.findViewById(R.id.rt_ltext1)).setText(ri.title);
        ((TextView) row.findViewById(R.id.rt_ltext7a)).setText(ri.author + "  "
                + act.getString(R.string.rta_datedesc, RoutelabListAct.formatDateWithWeekday(ri.date)));
        ((TextView) row.findViewById(R.id.rt_ltext7b)).setText(ri.tags);
        return row;
    }
}
