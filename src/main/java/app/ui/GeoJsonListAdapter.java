/*
 * Adapts a list of PaintConfig layer entries for a ListView. Six fixed header rows, marked by
 * negative ids, always come first, followed by the data items. visibleItems is what the list
 * shows: the constructor fills it with the headers plus every data item, and rebuildVisibleItems
 * refills it through four hide flags and then notifies observers. getView uses one row layout for
 * every kind of row: it resets all optional views and then sets them up according to the item's
 * id. For data rows it builds a label summary once per item and starts at most one background task
 * that loads the item's style details.
 */
package app.ui;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dispatch.UiTask;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public final class GeoJsonListAdapter implements ListAdapter {

    /**
     * getView chooses the row kind by these ids, so a data item whose id equals one of them would
     * be drawn as that header row.
     */
    private static final int IDX_LABEL_DRAW_ORDER = -101;
    private static final int IDX_LABEL_LOAD_NEW = -102;
    private static final int IDX_LABEL_POINT_TO_BOOKMARK = -104;
    private static final int IDX_LABEL_EDIT = -103;
    private static final int IDX_LABEL_POI_TO_TRACK = -105;
    private static final int IDX_LABEL_TRACK_TO_POI = -106;
    /**
     * Text colour used for data items whose updatedAt is nonzero.
     */
    public static final int highlightColor = Color.parseColor("#ffa500");
    public final MainAct activity;
    /**
     * Used to turn dp into pixels. For example, a density of 2.0 makes textRightMargin 200 px.
     */
    public final float density;
    public final UiTask sortListener;
    /**
     * Set to true when a style-loading task is queued. getView never clears it, so while it stays
     * true no further task is started.
     */
    public boolean loadRequested;
    /**
     * The rows the ListView actually sees. getCount, getItem and getView all index into this list.
     */
    public final ArrayList visibleItems = new ArrayList();
    public final ArrayList headerItems = new ArrayList();
    public final ArrayList dataItems = new ArrayList();
    /**
     * Observers are kept here and are told about changes only through notifyObservers.
     */
    public final HashSet observers;
    /**
     * True only below Android 28 when SettingsStore.isUhwc2 is set. It controls the notice in the
     * draw-order header row.
     */
    public final boolean hwCanvasAvailable;
    /**
     * Read from the preference PK_GJ_LSSS, which defaults to true. When it is false, data rows
     * show only the name and the check mark.
     */
    public final boolean showDetailText;
    public final int textRightMargin;
    public final ActionRunnable2 filterMenuListener;

    public boolean hideUnselected;
    public boolean hideSelected;
    public boolean hideNotInFilter;
    public boolean hideInFilter;

    public GeoJsonListAdapter(
            MainAct activity,
            ArrayList items,
            UiTask sortListener) {

        this.activity = activity;
        density = AppUtil.getDisplayMetrics(activity).density;
        this.sortListener = sortListener;

        this.headerItems.clear();
        PaintConfig header_no1 = new PaintConfig();
        header_no1.id = IDX_LABEL_DRAW_ORDER;
        headerItems.add(header_no1);
        PaintConfig header_no2 = new PaintConfig();
        header_no2.id = IDX_LABEL_LOAD_NEW;
        headerItems.add(header_no2);
        PaintConfig header_no3 = new PaintConfig();
        header_no3.id = IDX_LABEL_POINT_TO_BOOKMARK;
        headerItems.add(header_no3);
        PaintConfig header_no4 = new PaintConfig();
        header_no4.id = IDX_LABEL_EDIT;
        headerItems.add(header_no4);
        PaintConfig header_no5 = new PaintConfig();
        header_no5.id = IDX_LABEL_POI_TO_TRACK;
        headerItems.add(header_no5);
        PaintConfig header_no6 = new PaintConfig();
        header_no6.id = IDX_LABEL_TRACK_TO_POI;
        headerItems.add(header_no6);

        this.dataItems.clear();
        // All hide flags start false, so at first every data item is visible after the headers.
        this.dataItems.addAll(items);

        this.visibleItems.clear();
        this.visibleItems.addAll(this.headerItems);
        this.visibleItems.addAll(this.dataItems);

        this.observers = new HashSet();
        this.hwCanvasAvailable = !MapState.isAndroid28Plus && SettingsStore.isUhwc2(this.activity);
        int[] as = SettingsStore.atIntervals;
        this.showDetailText = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("PK_GJ_LSSS", true);
        this.textRightMargin = (int)(100 * density);

        // Listener with action code 15, bound to the Filter label in the draw-order header row.
        this.filterMenuListener = new ActionRunnable2(15, this);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observers.remove(observer);
    }

    @Override
    public int getCount() {
        return this.visibleItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Header rows also return a PaintConfig; only their id, which is negative, is set here.
        return (PaintConfig) this.visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, which is why hasStableIds reports false: rebuildVisibleItems
        // can move an item to a different position.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Header and data rows share one layout. Because any row can be reused for any other kind,
        // getView has to reset every optional view on each call.
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // visibleItems always starts with the headers, so position 0 is always the draw-order
        // header. That row holds its own buttons and cannot be selected as a whole.
        return position != 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Never true after construction, because the six headers are always present.
        return this.visibleItems.isEmpty();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View dispRow = row;
        if (dispRow == null) {
            dispRow = activity.getLayoutInflater().inflate(R.layout.geojson_row, parent,false);
        }

        View headerContainer = dispRow.findViewById(R.id.llGjHeader);
        TextView tvName = (TextView) dispRow.findViewById(R.id.gj_text1);
        TextView tvPattern = (TextView) dispRow.findViewById(R.id.gj_text2);
        // These views are hidden and the text colour set to white first, so a reused row shows
        // none of the state of the row it was used for before.
        tvPattern.setVisibility(View.GONE);

        ImageView iv = (ImageView) dispRow.findViewById(R.id.imgLongTapArea);
        iv.setVisibility(View.GONE);

        tvName.setTextColor(Color.WHITE);


        View imgbrownish = dispRow.findViewById(R.id.gj_fillcolor);
        imgbrownish.setVisibility(View.GONE);
        View iml = dispRow.findViewById(R.id.gj_linecolor);
        iml.setVisibility(View.GONE);
        ImageView iMarker = (ImageView) dispRow.findViewById(R.id.gj_marker);
        iMarker.setVisibility(View.GONE);
        View ll = dispRow.findViewById(R.id.gj_llTextContainer);
        RelativeLayout.LayoutParams llLp = (RelativeLayout.LayoutParams) ll.getLayoutParams();
        // The default 100 dp right margin leaves room for the colour swatches and marker on data
        // rows. Action rows set it back to 0.
        llLp.rightMargin = textRightMargin;

        PaintConfig item = (PaintConfig) this.visibleItems.get(position);
        int groupId = item.id;

        // The draw-order header shows the header container and hides the plain name text.
        if (groupId == IDX_LABEL_DRAW_ORDER) {
            headerContainer.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            dispRow.findViewById(R.id.txtGjNoticeHwCanvas)
                    .setVisibility(hwCanvasAvailable
                            ? View.VISIBLE
                            : View.GONE);

            View btnDrawOrder = dispRow.findViewById(R.id.btnGjDrawOrder);
            // Listener taken from GeoJsonUtil.sharedAction.
            btnDrawOrder.setOnClickListener(GeoJsonUtil.sharedAction);
            TextView btnGjDrawFilter = (TextView) dispRow.findViewById(R.id.txtGjDrawFilter);
            ViewUtil.bindMenuLabel(btnGjDrawFilter, activity.getString(R.string.dcx_filter), this.filterMenuListener);
            TextView btnGjDrawSort = (TextView) dispRow.findViewById(R.id.txtGjDrawSort);
            ViewUtil.bindMenuLabel(btnGjDrawSort, activity.getString(R.string.ba_menu_listreverse), this.sortListener);

        } else if (groupId == IDX_LABEL_LOAD_NEW) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(R.string.gsu_loadnew);
            llLp.rightMargin = 0;
            headerContainer.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_input_add, 0, 0, 0);
            tvName.setCompoundDrawablePadding(0);

        } else if (groupId == IDX_LABEL_POINT_TO_BOOKMARK) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(R.string.gma_btshare);
            llLp.rightMargin = 0;
            headerContainer.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btooth, 0, 0, 0);
            tvName.setCompoundDrawablePadding((int)(density * 10));

        } else if (groupId == IDX_LABEL_EDIT) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(R.string.gju_editfigure);
            llLp.rightMargin = 0;
            headerContainer.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit, 0, 0, 0);
            tvName.setCompoundDrawablePadding((int)(density * 5));

        } else if (groupId == IDX_LABEL_POI_TO_TRACK) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(R.string.gju_conv1);
            llLp.rightMargin = 0;
            headerContainer.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pin_blue, 0, 0, 0);
            tvName.setCompoundDrawablePadding((int)(density * 5));

        } else if (groupId ==IDX_LABEL_TRACK_TO_POI ) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(R.string.gju_conv2);
            llLp.rightMargin = 0;
            headerContainer.setVisibility(View.GONE);
            tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.track_btn, 0, 0, 0);
            tvName.setCompoundDrawablePadding((int)(density * 5));

        } else {
            // Items whose id is in GeoJsonUtil.selectedGroupIds get a check mark. Items with a
            // nonzero updatedAt get the highlight colour.
            boolean isDisplay = GeoJsonUtil.selectedGroupIds.contains(groupId);
            boolean isUpdated = item.updatedAt != 0;

            tvName.setText(item.name);
            tvName.setVisibility(View.VISIBLE);


            tvName.setCompoundDrawablesWithIntrinsicBounds(isDisplay ? R.drawable.checkedmark : 0, 0, 0, 0);
            tvName.setCompoundDrawablePadding((int)(density * 5));

            tvName.setTextColor(isUpdated ? highlightColor : Color.WHITE);
            iv.setVisibility(View.VISIBLE);

            if (showDetailText) {
                tvPattern.setVisibility(View.VISIBLE);

                // labelText is built once and cached on the item. When no label key applies it is
                // cached as an empty string, so it is not built again.
                if (item.labelText == null) {
                    StringBuilder sb = new StringBuilder();
                    if (item.showPointLabel && item.hasPoints && !TextUtils.isEmpty(item.pointLabelKey)) {
                        sb.append(item.pointLabelKey);
                        sb.append(", ");
                    }

                    if (item.showLineLabel && item.hasLines && !TextUtils.isEmpty(item.lineLabelKey)) {
                        sb.append(item.lineLabelKey);
                        sb.append(", ");
                    }

                    if (item.showPolygonLabel && item.hasPolygons && !TextUtils.isEmpty(item.polygonLabelKey)) {
                        sb.append(item.polygonLabelKey);
                        sb.append(", ");
                    }

                    if (sb.length() == 0) {
                        item.labelText = "";
                    } else {
                        // This removes only the last comma and keeps the space after it. For
                        // example, keys "name" and "title" give "name, title, ", which becomes
                        // "name, title " before the gju_label prefix is added.
                        sb.delete(sb.length() - 2, sb.length() - 1);
                        sb.insert(0, activity.getString(R.string.gju_label));
                        item.labelText = sb.toString();
                    }
                }
                tvPattern.setText(item.labelText);

                // The first row whose styles are not yet parsed queues one TrackTaskRunnable,
                // which receives this adapter, 20 and the item. Rows drawn later queue nothing
                // while loadRequested is true.
                if (!item.mostStylesParsed && !this.loadRequested) {
                    this.loadRequested = true;
                    TrackTaskRunnable ttr = new TrackTaskRunnable(
                            this,
                            20,
                            item);
                    BookmarkStorage.runInBackground(ttr);
                }

                // A colour value of 0 means no colour, so the swatch stays hidden.
                if (item.mostLineColor != 0) {
                    iml.setVisibility(View.VISIBLE);
                    iml.setBackgroundColor(item.mostLineColor);
                }

                if (item.mostFillColor != 0) {
                    imgbrownish.setVisibility(View.VISIBLE);
                    imgbrownish.setBackgroundColor(item.mostFillColor);
                }

                if (item.mostIcon != null) {
                    iMarker.setVisibility(View.VISIBLE);
                    iMarker.setImageBitmap(item.mostIcon);

                    RelativeLayout.LayoutParams rlLp = (RelativeLayout.LayoutParams) iMarker.getLayoutParams();
                    // The marker sits 40 dp from the right edge when neither swatch is visible and
                    // 60 dp otherwise. At a density of 2.0 that is 80 px or 120 px.
                    int dp = ((iml.getVisibility() == View.GONE) && (imgbrownish.getVisibility() == View.GONE)) ? 40 : 60;
                    rlLp.rightMargin = (int) (density * dp);
                }
            }

            headerContainer.setVisibility(View.GONE);
        }

        return dispRow;
    }

    public void notifyObservers() {
        // Calls onChanged on every registered observer, which makes the list read the count and
        // the rows again.
        Iterator i = this.observers.iterator();
        while (i.hasNext()) {
            DataSetObserver observer = (DataSetObserver)(i.next());
            observer.onChanged();
        }
    }

    /**
     * Called after any hide flag or the selection changes. The headers always come first and are
     * never filtered out.
     */
    public void rebuildVisibleItems() {
        this.visibleItems.clear();
        this.visibleItems.addAll(this.headerItems);

        int dataItemCnt = this.dataItems.size();
        for (int j = 0; j < dataItemCnt; j++) {
            PaintConfig pf = (PaintConfig) this.dataItems.get(j);

            boolean isShown = GeoJsonUtil.selectedGroupIds.contains(pf.id);
            boolean isUpdated = pf.updatedAt != 0;

            // These two flags test updatedAt. If both are true, no data item is shown.
            if (this.hideUnselected && !isUpdated) {
                continue;
            }
            if (this.hideSelected && isUpdated) {
                continue;
            }

            // These two flags test membership in selectedGroupIds. If both are true, no data item
            // is shown.
            if (this.hideNotInFilter && !isShown) {
                continue;
            }
            if (this.hideInFilter && isShown) {
                continue;
            }

            this.visibleItems.add(pf);
        }
        this.notifyObservers();
    }

}
