/*
 * Binds location search results to rows of one layout, each with three text lines, a batch
 * checkbox and a title icon. getView chooses one of three row styles for each YamareLink: a POI
 * row with an underlined link and a short description, a greyed bookmarked-waypoint row showing
 * its group name and no checkbox, or a plain row built from the name or label. Checked state is
 * read from LocationSearcher.cachedResults, and waypoint row positions are added to
 * LocationSearcher.seenKeys. Bookmark groups are loaded once in the constructor, and the chosen
 * icon ids are cached by position.
 */
package app.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import app.ui.DialogUtil;
import torvetro.Poi;

public final class SearchResultAdapter extends ArrayAdapter {

    public SearchResultAdapter(Activity act, ArrayList<YamareLink> items) {
        super(act, R.layout.locationsearch_row, items);
        activity = act;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        groups = BookmarkStorage.loadBookmarkMap(activity);
    }

    /**
     * Colors for POI link text, group names, titles of selectable rows, and titles of greyed
     * waypoint rows.
     */
    public static final int colorDescription = Color.parseColor("#00b0ff");
    public static final int colorGroupName = Color.parseColor("#b0e0e6");
    public static final int colorHighlight = Color.parseColor("#e0ff00");
    public static final int colorDisabled = Color.parseColor("#d3d3d3");

    public final LayoutInflater inflater;
    public final ArrayList<YamareLink> items;
    /**
     * Observers are kept in this set and also passed to the base adapter, so its own
     * notifications reach them.
     */
    public final HashSet observers = new HashSet();
    public final Activity activity;
    /**
     * Keyed by a waypoint's sortKey; element 0 of each String array is used as the group name and
     * element 2 is parsed as a pin index.
     */
    public final LinkedHashMap groups;
    /**
     * Keyed by row position rather than by item, so a cached icon is reused for whatever item
     * later sits at that position.
     */
    public final HashMap iconCache = new HashMap();
    public final Handler handler = new Handler();

    @Override
    public boolean isEmpty() {
        // Goes through getCount, so a null item list also counts as empty.
        return getCount() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.locationsearch_row, parent, false);
        }
        TextView txt1 = (TextView) view.findViewById(R.id.txtSearchRes1);
        TextView txt2 = (TextView) view.findViewById(R.id.txtSearchRes2);
        TextView txt3 = (TextView) view.findViewById(R.id.txtSearchRes3);
        // Sizes are applied on every bind, so recycled rows follow the current font settings.
        ViewUtil.setTextSize(txt1, SettingsStore.getFsizeTitle2(activity));
        ViewUtil.setTextSize(txt2, SettingsStore.getFsizeDesc2(activity));
        ViewUtil.setTextSize(txt3, SettingsStore.getFsizeDesc2(activity));
        CheckBox chk = (CheckBox) view.findViewById(R.id.chkBatch);
        YamareLink yl = (YamareLink) items.get(position);
        String warn;
        // The warning text is whatever follows the first tab, so "abc\tdef" gives "def"; a label
        // with no tab is used whole.
        if (yl.label.contains("\t")) {
            warn = yl.label.substring(yl.label.indexOf("\t") + 1);
        } else {
            warn = yl.label;
        }

        String desc, line1, line2;
        line2 = "";

        // These defaults are reset on every bind because a recycled view may still carry a
        // waypoint row's grey title and hidden checkbox.
        txt1.setTextColor(colorHighlight);
        chk.setVisibility(View.VISIBLE);
        chk.setChecked(LocationSearcher.cachedResults.contains(position));
        // Clearing the tag keeps a recycled row from holding a previous POI's link.
        txt3.setTag("");

        Waypoint layer = null;

        if (yl.photo != null) {
            Poi yr = yl.photo;
            line1 = yr.name;
            if (!TextUtils.isEmpty(yr.reading)) {
                line1 = DialogUtil.concat(DialogUtil.append(line1, "("), yr.reading, ")");
            }
            if (!TextUtils.isEmpty(yr.description)) {
                String sampdesc = yr.description;
                // Long descriptions keep their first 100 characters plus "...", so a 150-character
                // text becomes 103 characters.
                if (sampdesc.length() > 100) {
                    sampdesc = sampdesc.substring(0, 100) + "...";
                }
                desc = sampdesc;
            } else {
                desc = "";
            }
            if (!TextUtils.isEmpty(desc)) {
                desc = DialogUtil.newBuilder(desc).append(activity.getString(R.string.ls_res_desc_yr)).toString();
            }

            // An elevation of exactly 0 is treated as unknown, and no altitude line is shown.
            if (yr.elevation != 0) {
                line2 = activity.getString(R.string.ls_res_altdesc, (int) yr.elevation);
            }
            String ll = yl.buildUrl();

            String text = DialogUtil.newBuilder(ll).append(TextUtils.isEmpty(desc) ? "" : DialogUtil.join("\n", desc)).toString();
            Spannable sp = Spannable.Factory.getInstance().newSpannable(text);
            UnderlineSpan span = new UnderlineSpan();
            // Only the link part, from 0 to the link's length, is underlined; the description
            // appended after it is not.
            sp.setSpan(span, 0, ll.length(), sp.getSpanFlags(span));
            txt3.setText(sp, TextView.BufferType.SPANNABLE);

            txt3.setTextColor(colorDescription);
            txt3.setVisibility(View.VISIBLE);
            txt3.setTag(ll);

        } else if (yl.layer != null) {
            txt1.setTextColor(colorDisabled);
            chk.setVisibility(View.GONE);
            // Waypoint rows are greyed out and have no checkbox, and their positions are recorded
            // in the shared seenKeys set.
            LocationSearcher.seenKeys.add(position);

            layer = yl.layer;
            String groupName;
            // A sortKey of -1 uses the fixed default group name string instead of a map lookup.
            if (layer.sortKey == -1) {
                groupName = activity.getString(R.string.ba_groupname_sh);
            } else {
                groupName = ((String[]) groups.get(layer.sortKey))[0];
            }
            line1 = layer.name;
            desc = "";
            if (!TextUtils.isEmpty(layer.comment)) {
                if (layer.comment.length() > 100) {
                    desc = layer.comment.substring(0, 100) + "...";
                } else {
                    desc = layer.comment;
                }
            }
            if (yl.code != null) {
                line2 = activity.getString(R.string.ls_res_altdesc, yl.code);
            }

            // The group label is always placed before the truncated comment, so even a waypoint
            // with no comment gets a description line.
            desc = activity.getString(R.string.ls_res_desc_bk, groupName) + desc;
            if (!TextUtils.isEmpty(desc)) {
                txt3.setText(desc);
                txt3.setTextColor(colorGroupName);
                txt3.setVisibility(View.VISIBLE);
            } else {
                txt3.setVisibility(View.GONE);
            }

        } else {
            if (!TextUtils.isEmpty(yl.name)) {
                line1 = yl.name;
            } else {
                line1 = warn;
                warn = "";
            }
            txt3.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind for all row styles, including rows whose third
        // line is hidden.
        txt3.setOnClickListener(new ViewClickHandler(9, this));
        txt3.setOnTouchListener(new MultiTouchListener(6, this));

        // アイコン選択
        Integer icon = (Integer) iconCache.get(position);
        // A waypoint's own iconId wins; otherwise the icon is its group's pin, with index 0 used
        // when the group is missing; non-waypoint rows get ball_y_s.
        if (icon == null) {
            if (layer != null) {
                if (layer.iconId != -1) {
                    icon = CommonGraphics.pinDrawableIds[layer.iconId];
                } else {
                    short gindex;
                    String[] sgroup = (String[]) groups.get(layer.sortKey);
                    if (sgroup != null) {
                        gindex = CommonGraphics.parsePinIndex(sgroup[2]);
                    } else {
                        gindex = 0;
                    }
                    icon = CommonGraphics.pinDrawableIds[gindex];
                }

            } else {
                icon = R.drawable.ball_y_s;
            }
            iconCache.put(position, icon);
        }

        if (!TextUtils.isEmpty(line1)) {
            txt1.setText(line1);
            txt1.setVisibility(View.VISIBLE);
            txt1.setCompoundDrawablesWithIntrinsicBounds(
                    icon == R.drawable.ball_y_s ? 0 : icon.intValue(), 0, 0, 0);
        } else {
            txt1.setVisibility(View.GONE);
        }

        // The altitude text is joined with the warning; plain rows that fell back to the label
        // cleared warn earlier so the text does not appear twice.
        line2 = androidx.fragment.app.StringBuildSteps.concat(line2, warn);
        if (!TextUtils.isEmpty(line2)) {
            txt2.setText(line2);
            txt2.setVisibility(View.VISIBLE);
        } else {
            txt2.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getCount() {
        if (items == null) {return 0;}
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With a single view type, any recycled view can be rebound to any row style, which is why
        // getView resets its views first.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
