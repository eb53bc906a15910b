/*
 * Binds a BatchLoader's list of batch-load areas to list rows. Each BatchLoadArea row shows its
 * name, a summary of its chosen id lists, a status line, a shape icon and a selection toggle, and
 * a null item becomes the add row with a menu button. Counts and items are read straight from the
 * owner's items list, so the owner must refresh the list view after changing that list. Level
 * summaries are cached per position in levelTextCache and status text per area timestamp in the
 * owner's cacheMap. While the owner is refreshing, the first uncached row hands its area to a
 * BackgroundTask.
 */
package app.ui;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class BatchLoadAdapter implements ListAdapter {

    public final BatchLoader owner;
    /**
     * Level summary strings keyed by boxed row position; getView fills it lazily, and this class
     * never clears it.
     */
    public final HashMap levelTextCache;
    /**
     * Two BookmarkCheckClickListener instances are shared by all rows: kind 0 handles the area
     * toggle and kind 1 handles the add row's menu button.
     */
    public final BookmarkCheckClickListener toggleListener;
    public final BookmarkCheckClickListener menuListener;
    public final HashSet observers;
    /**
     * Set once the first background search has started; getView reads it to decide whether a new
     * search may begin.
     */
    public boolean searchStarted;
    /**
     * Computed once at construction. It is true only when MapState.isAndroid28Plus is false and
     * SettingsStore.isUhwc2 reports true, and getView uses it to show the notice on polygon rows.
     */
    public final boolean showHwNotice;

    public BatchLoadAdapter(BatchLoader o) {
        owner = o;
        levelTextCache = new HashMap();
        toggleListener = new BookmarkCheckClickListener(this, 0);
        menuListener = new BookmarkCheckClickListener(this, 1);
        observers = new HashSet();
        showHwNotice = !MapState.isAndroid28Plus && SettingsStore.isUhwc2(o.activity);
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each position, and that method answers
        // true for every position.
        return false;
    }

    @Override
    public final int getCount() {
        // A null items list counts as an empty list rather than failing.
        return owner.items == null ? 0 : owner.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return owner.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        BatchLoader owner = this.owner;
        // Recycled rows are reused as they are, so each branch below must reset the visibility,
        // text, icon and listener of every view it touches.
        View row = view != null ? view : owner.activity.getLayoutInflater().inflate(R.layout.batchload_row, parent, false);
        BatchLoadArea ba = (BatchLoadArea) owner.items.get(position);

        TextView text1 = (TextView)row.findViewById(R.id.bl_text1);
        TextView text3a = (TextView)row.findViewById(R.id.bl_text3a);
        TextView text3b = (TextView)row.findViewById(R.id.bl_text3b);
        ToggleButton toggle = (ToggleButton)row.findViewById(R.id.bl_toggle);
        // Making the buttons unfocusable lets the row itself still receive list item clicks.
        toggle.setFocusableInTouchMode(false);
        toggle.setFocusable(false);
        ImageButton menuBtn = (ImageButton)row.findViewById(R.id.bl_btnmenu);
        menuBtn.setFocusableInTouchMode(false);
        menuBtn.setFocusable(false);
        CheckBox checkBox = (CheckBox)row.findViewById(R.id.chkBatch);
        TextView textNotice = (TextView)row.findViewById(R.id.bl_textNoticeHwCanvas);

        // a null item is the trailing "add area" row
        if (ba == null) {
            text1.setText(R.string.bl_list_add);
            text3b.setText("");
            toggle.setVisibility(View.GONE);

            menuBtn.setVisibility(View.VISIBLE);
            menuBtn.setOnClickListener(menuListener);

            text1.setTextColor(Color.WHITE);
            text3a.setVisibility(View.GONE);
            text3b.setVisibility(View.GONE);
            textNotice.setVisibility(View.GONE);
            text1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
            text1.setCompoundDrawablePadding(0);
            checkBox.setVisibility(View.INVISIBLE);
        } else {
            text1.setText(ba.name);

            menuBtn.setVisibility(View.GONE);

            // An area that still carries a pending type fails the bind with an exception whose
            // message includes that type.
            if (ba.pendingType != -1) {
                throw new IllegalStateException(TextBuilder.StringUtil.e("MM=", ba.pendingType));
            }

            // Example: an area with typeIds [3,5] and colorIds [2] gives the c label followed by
            // 3,5, then a slash, then the y label followed by 2. The result is cached under this
            // position, and that includes an empty string when all five lists are empty.
            String s = (String) levelTextCache.get(position);
            if (s == null) {
                ArrayList list = new ArrayList();
                if (ba.typeIds != null && !ba.typeIds.isEmpty()) {
                    list.add(owner.activity.getString(R.string.bl_levelchoice_c) + TextUtils.join(",", ba.typeIds));
                }
                if (ba.sizeIds != null && !ba.sizeIds.isEmpty()) {
                    list.add(owner.activity.getString(R.string.bl_levelchoice_h) + TextUtils.join(",", ba.sizeIds));
                }
                if (ba.extraIdsB != null && !ba.extraIdsB.isEmpty()) {
                    list.add(owner.activity.getString(R.string.bl_levelchoice_s) + TextUtils.join(",", ba.extraIdsB));
                }
                if (ba.colorIds != null && !ba.colorIds.isEmpty()) {
                    list.add(owner.activity.getString(R.string.bl_levelchoice_y) + TextUtils.join(",", ba.colorIds));
                }
                if (ba.extraIdsA != null && !ba.extraIdsA.isEmpty()) {
                    list.add(owner.activity.getString(R.string.bl_levelchoice_o) + TextUtils.join(",", ba.extraIdsA));
                }
                s = TextUtils.join("/", list);
                levelTextCache.put(position, s);
            }
            text3a.setText(s);

            // Status text is keyed by the area's timestamp, so it stays with the area even if the
            // area's position changes.
            String cacheState = (String) owner.cacheMap.get(ba.timestamp);
            if (cacheState == null) {
                // Only one background search starts per adapter, because searchStarted is never
                // cleared here. The first uncached row shows the "searching" text and later ones
                // fall back to getAreaStatus.
                if (owner.refreshing && !searchStarted) {
                    searchStarted = true;
                    // Hands this area to a kind 1 BackgroundTask and starts it, while the row
                    // shows the searching text in the meantime.
                    BackgroundTask proxy = new BackgroundTask(this, 1, ba);
                    proxy.start();
                    cacheState = owner.activity.getString(R.string.bl_searching);
                } else {
                    cacheState = BatchLoader.getAreaStatus(owner.activity, ba, false);
                    // With refreshing set, the computed description is not cached and is rebuilt on
                    // every bind.
                    if (!owner.refreshing) {
                        owner.cacheMap.put(ba.timestamp, cacheState);
                    }
                }
            }
            text3b.setText(cacheState);

            int textColor;
            // An area with a nonzero typeCode that is not visible gets a red name; every other
            // area gets a white one.
            if (ba.typeCode != 0 && !ba.visible) {
                textColor = Color.RED;
            } else {
                textColor = Color.WHITE;
            }
            text1.setTextColor(textColor);

            toggle.setVisibility(View.VISIBLE);
            // The tag carries the area so that the shared toggleListener can tell which area was
            // clicked.
            toggle.setTag(ba);
            toggle.setChecked(BatchLoader.isAreaSelected(owner, ba));
            toggle.setOnClickListener(toggleListener);
            text3a.setVisibility(View.VISIBLE);
            text3b.setVisibility(View.VISIBLE);

            // A non-empty xs list marks a polygon area; otherwise the rectangle icon is used. The
            // icon padding is 7 density-independent pixels scaled by the screen density.
            boolean hasPoly = ba.xs != null && !ba.xs.isEmpty();
            int iconRes = hasPoly ? R.drawable.blarea_poly : R.drawable.blarea_rect;
            text1.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            text1.setCompoundDrawablePadding((int)(MainAct.density * 7.0f));
            textNotice.setVisibility((hasPoly && showHwNotice) ? View.VISIBLE : View.GONE);

            // In select mode the checkbox takes the toggle's place and shows whether this position
            // is in selectedIndices.
            if (owner.selectMode) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(owner.selectedIndices.contains(position));
                toggle.setVisibility(View.INVISIBLE);
            } else {
                checkBox.setVisibility(View.INVISIBLE);
                toggle.setVisibility(View.VISIBLE);
            }
        }
        // This runs after both branches, so the add row's menu button is hidden too while
        // selecting.
        if (owner.selectMode) {
            menuBtn.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    @Override
    public final int getViewTypeCount() {
        // A single row layout serves both area rows and the add row.
        return 1;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public final boolean isEnabled(int position) {
        return true;
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver dso) {
        // Observers are kept in a set, so registering the same observer twice stores it only once.
        observers.add(dso);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver dso) {
        observers.remove(dso);
    }
}
