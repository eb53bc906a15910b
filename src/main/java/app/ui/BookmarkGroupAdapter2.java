/*
 * Supplies list rows for the bookmark group names in groups, drawing each with its name, an item
 * count, a pin icon, a linked marker and a highlight for the current group. Rows excluded by the
 * activity's filterMode get a separate hidden layout instead. Counts and icons are cached by row
 * position until refresh clears them and notifies the observers this adapter keeps in its own set.
 */
package app.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class BookmarkGroupAdapter2 extends BaseAdapter {

    public final BookmarkAct activity;
    public final ArrayList groups;
    public final LayoutInflater inflater;
    /**
     * These caches are keyed by row position, so refresh must run after groups changes; it clears
     * only countCache and iconCache, while linkedCache and linkedNames stay filled.
     */
    public final HashMap countCache = new HashMap();
    public final HashMap iconCache = new HashMap();
    public final HashMap linkedCache = new HashMap(); // isLinked per row
    public HashSet linkedNames = null; // kind of cache
    /**
     * Five density-independent pixels in pixels, e.g. density 2.0 gives 10, used as top and bottom
     * row padding.
     */
    public final int padding;
    public final HashSet observers = new HashSet();

    public BookmarkGroupAdapter2(BookmarkAct activity, Context ctx, ArrayList groups)
    {
        this.activity = activity;
        this.groups = groups;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.padding = (int)(5.f * activity.density);
    }

    /**
     * Only the first call for a position does the lookup; it loads the full linked name set once
     * through collectNames, and every later position reuses that set.
     */
    public final boolean isLinked(String name, int position) {
        Boolean v = (Boolean) linkedCache.get(position);
        if (v == null) {
            if (linkedNames == null) linkedNames = BookmarkEntry.collectNames(activity);
            v = BookmarkEntry.containsName(linkedNames, name);
            linkedCache.put(position, v);
        }
        return v.booleanValue();
    }

    /**
     * Drops cached counts and icons, then calls onChanged on every registered observer so attached
     * lists redraw.
     */
    public final void refresh() {
        countCache.clear();
        iconCache.clear();
        Iterator iter = observers.iterator();
        while(iter.hasNext()) ((DataSetObserver)iter.next()).onChanged();
    }

    public int getCount() { return groups.size(); }
    public Object getItem(int index) { return index; }
    public long getItemId(int index) { return index; }

    @Override
    public int getItemViewType(int position) {
        if (activity.filterMode == 0) return 0;
        boolean linked = isLinked((String)groups.get(position), position);
        if (activity.filterMode == 1) return linked ? 1 : 0;
        return linked ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() { return 2; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        boolean hidden = (type == 1);
        View v = convertView;
        if (v == null) {
            v = hidden ? inflater.inflate(R.layout.general_row_hidden, parent, false) : inflater.inflate(R.layout.bookmark_grouprow, parent, false);
        }
        if (hidden) return v;

        String group = (String)groups.get(position);
        TextView t = (TextView)v.findViewById(R.id.bkgroupName);
        t.setText(group);

        TextView tCnt = (TextView)v.findViewById(R.id.bkgroupCnt);
        // Count, icon, colors and the linked marker are bound only when searchMode is 0; otherwise
        // just the name shows and the count is hidden.
        if(activity.searchMode == 0) {
            Integer cnt = (Integer) countCache.get(position);
            if (cnt == null) {
                int gid = (Integer) activity.groupIndexToId.get(position);
                // Group id -1 counts every entry in the settings preferences instead of the
                // positions stored for a group.
                if (gid == -1) {
                    cnt = BookmarkStorage.getSettingsPrefs(activity).getAll().size();
                } else {
                    cnt = BookmarkStorage.loadPosCount(activity, gid);
                }
                countCache.put(position, cnt);
            }
            tCnt.setText(String.valueOf(cnt));
            tCnt.setVisibility(View.VISIBLE);

            Integer iconId = (Integer) iconCache.get(position);
            if(iconId == null) {
                Integer key = (Integer) activity.groupIndexToId.get(position);
                String[] gAttr = (String[]) activity.groupMap.get(key);
                short pinId = (gAttr != null) ? CommonGraphics.parsePinIndex(gAttr[2]) : 0;
                iconId = Integer.valueOf(CommonGraphics.pinDrawableIds[pinId]);
                iconCache.put(position, iconId);
            }
            t.setCompoundDrawablesWithIntrinsicBounds(iconId.intValue(), 0, 0,0);
            t.setPadding(0, padding, 0, padding);

            // Both colors are set on every bind because a recycled view keeps the color of the row
            // it last showed.
            if (position == activity.groupIndex) {
                t.setTextColor(Color.GREEN);
                tCnt.setTextColor(Color.GREEN);
            } else {
                t.setTextColor(Color.WHITE);
                tCnt.setTextColor(Color.WHITE);
            }

            ((TextView)v.findViewById(R.id.txtbkgroupLinked)).setVisibility(!isLinked(group, position) ? View.GONE : View.VISIBLE);
            return v;
        }

        tCnt.setVisibility(View.GONE);
        return v;
    }

    /**
     * Observers go into this adapter's own set instead of the base class, which is why refresh
     * calls them directly.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }
}
