/*
 * Renders bookmarks as rows with a styled "name : group" title, a subtitle built from the comment
 * and distance, a pin icon, a check box and optional photo thumbnails. The constructor loads the
 * registered records, group names and bearing setting once. getView then builds each row,
 * memoising the subtitle and icon per row position and leaving check state to bindCheckBox. Check
 * state is shared through BookmarkEntry.dialogState.timeFlags, keyed by the bookmark's time in
 * milliseconds, so it survives view recycling.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class BookmarkListAdapter extends ArrayAdapter {
    public final int iconSize;
    public final TextAppearanceSpan titleSpan;
    public final LayoutInflater inflater;
    /**
     * Both caches are keyed by row position and filled the first time a row is shown, so each
     * row's icon and subtitle are built only once for the adapter's lifetime.
     */
    public final HashMap iconCache = new HashMap();
    public final HashMap subtitleCache = new HashMap();
    public final ArrayList items;
    public final boolean showBearing;
    /**
     * One instance is shared by every title view; each view's tag carries that row's sort key and
     * name.
     */
    public final MultiTouchListener touchListener = new MultiTouchListener(2, this);
    public final LinkedHashMap groupNames;
    public final int rowLayoutId;
    public final MainAct activity;
    public final UnderlineSpan underlineSpan;
    public ArrayList regList;
    public long lastUpdated;

    /**
     * A flag already stored for the bookmark's time wins. Otherwise the box is checked when the
     * bookmark's lat/lon is found in regList, and that answer is stored for later calls. Bookmarks
     * without a time are looked up in regList on every call and never stored.
     */
    public final void bindCheckBox(CheckBox checkBox, Waypoint bookmark) {
        checkBox.setTag(bookmark);

        boolean isChecked;
        if (bookmark.time != null && BookmarkEntry.dialogState.timeFlags.get(bookmark.time.getTime(), null) != null)
            isChecked = (Boolean) BookmarkEntry.dialogState.timeFlags.get(bookmark.time.getTime());
        else {
            isChecked = BookmarkEntry.indexOfPosition(regList, bookmark.lat, bookmark.lon) >= 0;
            if (bookmark.time != null)
                BookmarkEntry.dialogState.timeFlags.put(bookmark.time.getTime(), isChecked);
        }
        checkBox.setChecked(isChecked);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ThumbnailHolder holder;

        // Recycled rows reuse the ThumbnailHolder kept in the view tag; a holder is created only
        // when a row is freshly inflated.
        if (view == null) {
            view = this.inflater.inflate(this.rowLayoutId, null);
            holder = new ThumbnailHolder(view, 5);
            view.setTag(holder);
        } else
            holder = (ThumbnailHolder) view.getTag();

        Waypoint bookmark = (Waypoint) this.items.get(position);
        // A bookmark without a time fails here, with its name and sort key in the message, before
        // any view is filled.
        if (bookmark.time == null)
            throw new IllegalArgumentException("item:regDate:" + bookmark.name + "," + bookmark.sortKey);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtBmDispRow);
        TextView txtSubtitle = (TextView) view.findViewById(R.id.txtBmDispRow2);
        CheckBox chkCheckBox = (CheckBox) view.findViewById(R.id.chkBmDispRow);

        Context context = this.activity;

        String groupColorLabel;
        // The group's label is the first element of its entry; a sort key with no entry falls back
        // to a fixed resource string.
        String[] groupNameEntry = (String[]) this.groupNames.get(bookmark.sortKey);
        if (groupNameEntry == null)
            groupColorLabel = context.getString(R.string.ba_groupname_sh);
        else
            groupColorLabel = groupNameEntry[0];

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(bookmark.name).append(" : ");
        // Only the group part is styled. For name "Home" and group "Red" the text is "Home : Red",
        // and both spans cover offsets 7 to 10.
        int start = spannable.length();
        spannable.append(groupColorLabel);
        spannable.setSpan(titleSpan, start, spannable.length(), 33);
        spannable.setSpan(underlineSpan, start, spannable.length(), 33);
        txtTitle.setText(spannable);

        txtTitle.setTag(bookmark.sortKey + "\t" + bookmark.name);
        txtTitle.setOnTouchListener(touchListener);

        String subtitle = (String) this.subtitleCache.get(position);
        if (subtitle == null) {

            String comment = TextUtils.isEmpty(bookmark.comment) ? "" : bookmark.comment;
            String distanceStr = GeoUtil.formatDistance((int) bookmark.speed);
            // The bearing suffix, for example " 45°" for seq 45, appears only when the setting is
            // on and speed is above zero. The distance figure comes from speed truncated to an
            // int.
            String directionStr = (this.showBearing && bookmark.speed > 0.0f) ? " " + bookmark.seq + "°" : "";
            subtitle = comment + context.getString(R.string.bdx_f14, distanceStr + directionStr);

            this.subtitleCache.put(position, subtitle);
        }
        txtSubtitle.setText(subtitle);

        Integer icon = (Integer) this.iconCache.get(position);
        if (icon == null) {

            // An iconId of -1 makes the pin follow the bookmark's group colour; any other value
            // indexes the pin table directly.
            icon = CommonGraphics.pinDrawableIds[bookmark.iconId == -1 ?
                    BookmarkAct.getGroupColor(context, bookmark.sortKey) : bookmark.iconId];
            this.iconCache.put(position, icon);
        }
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(icon.intValue(), 0, 0, 0);

        bindCheckBox(chkCheckBox, bookmark);

        // Only category 2 rows whose listener exists show thumbnails, and cached photos are bound
        // at once. On a cache miss the bookmark is recorded in textCache and the thumbs get code
        // 4, whereas rows outside category 2 get code 8.
        if (bookmark.category == 2 && BookmarkEntry.dialogState.listener_ != null) {
            ArrayList rir = BookmarkEntry.dialogState.listener_.getCachedPhotos(bookmark);
            if (rir != null)
                BookmarkEntry.bindThumbnails(holder, rir, false);
            else {
                if (BookmarkEntry.dialogState.listener_.textCache != null)
                    BookmarkEntry.dialogState.listener_.textCache.put(bookmark, 0);

                holder.setThumbsVisibility(4);
            }
        } else
            holder.setThumbsVisibility(8);

        return view;
    }

    @Override
    public final boolean isEnabled(int paramInt) {
        return true;
    }

    public BookmarkListAdapter(MainAct activity, ArrayList items) {
        super(activity, R.layout.bm_dispsetting_row, items);
        this.activity = activity;
        this.items = items;

        this.inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.rowLayoutId = R.layout.bm_dispsetting_row;
        this.regList = BookmarkEntry.loadRecords(activity);
        this.groupNames = BookmarkStorage.loadBookmarkMap(activity);
        this.showBearing = DispSettingAct.isDescriptionShown(activity);

        this.iconSize = (int) (80.0f * MainAct.densityScale);
        int textSize = (int) (16.0f * MainAct.textScale);

        int textColor = Color.parseColor("#90ffff");
        // All four state entries map to the same colour, so the group label keeps one colour
        // whether it is focused, pressed or disabled.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        {android.R.attr.state_focused},
                        {android.R.attr.state_pressed, -android.R.attr.state_enabled},
                        {-android.R.attr.state_enabled},
                        {}},
                new int[]{
                        textColor, textColor, textColor, textColor
                }
        );
        this.titleSpan = new TextAppearanceSpan(null, 0, textSize, csl, csl);
        this.underlineSpan = new UnderlineSpan();
    }
}
