/*
 * Builds each bookmark list row from a BookmarkEntry. A null entry turns the row into a single
 * description line with a clickable hint. Any other entry fills the normal row with composed text,
 * optional name and memo lines, thumbnails and up to six action buttons. Each button carries the
 * entry as its tag and gets a BookmarkClickListener whose second argument picks the action.
 * Data-set observers go into this adapter's own set and are told of changes only through
 * notifyObservers.
 */
package app.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrovio.chizroid.DispSettingAct;
import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

// ブックマーク一覧の行を組み立てるアダプタ。行の説明文は位置ごとに textCache に保持する
public final class BookmarkRowAdapter
extends ArrayAdapter<BookmarkEntry> {
    public final MainAct activity;
    public final List<BookmarkEntry> items;
    public final LayoutInflater inflater;
    public final boolean showAlarmButton;
    /**
     * Holds the registered observers. Because it is a HashSet, registering the same observer twice
     * keeps a single copy.
     */
    public final HashSet<DataSetObserver> observers;
    /**
     * Captured once at construction. Row times are computed as offsets from this moment, not from
     * the time a row is drawn.
     */
    public final long startTime;
    /**
     * Maps a list position to its composed first-line text. Nothing in this class removes entries,
     * so a position keeps its first text even if the entry at that position later changes.
     */
    public final HashMap<Integer, String> textCache;
    /**
     * Per-position flags that pick the alarm icon. The array may be shorter than the list, and
     * getView treats a missing index as unchecked.
     */
    public boolean[] checkedFlags;
    public final boolean showAngle;

    /**
     * The row layout given to the superclass is the same one getView inflates for new rows.
     */
    public BookmarkRowAdapter(MainAct mainAct, List<BookmarkEntry> list, boolean[] arrbl) {
        super(mainAct, R.layout.bm_dispsetting_row1, list);
        this.textCache = new HashMap<Integer, String>();
        this.startTime = System.currentTimeMillis();
        this.observers = new HashSet<DataSetObserver>();
        this.activity = mainAct;
        this.items = list;
        this.inflater = (LayoutInflater)mainAct.getSystemService("layout_inflater");
        // The alarm button is shown in rows only when isYtlogAvailable returned true at
        // construction.
        this.showAlarmButton = YtlogObserver.isYtlogAvailable(mainAct);
        AppUtil.isPackageInstalled(mainAct, "jp.co.denso.navicon.view");
        this.checkedFlags = arrbl;
        // Decides once, at construction, whether the angle is appended to row text.
        this.showAngle = DispSettingAct.isDescriptionShown(mainAct);
    }

    /**
     * Every position reports disabled, so taps are handled only by the listeners that getView sets
     * on the row's own views.
     */
    @Override
    public final boolean isEnabled(int n) {
        return false;
    }

    @Override
    public final View getView(int n, View view, ViewGroup viewGroup) {
        View rootView;
        // A fresh row gets its ThumbnailHolder as its tag. Recycled rows reuse the holder already
        // stored there.
        if (view == null) {
            rootView = this.inflater.inflate(R.layout.bm_dispsetting_row1, null);
            rootView.setTag(new ThumbnailHolder(rootView, 5));
        } else {
            rootView = view;
        }
        ThumbnailHolder holder = (ThumbnailHolder)rootView.getTag();
        BookmarkEntry entry;
        // If the position is out of range, the recycled view is returned without being rebound, so
        // it can still show an earlier entry's content.
        try {
            entry = this.items.get(n);
        }
        catch (Exception exception) {
            return rootView;
        }
        Context context = this.activity;
        boolean bl;
        boolean bl2;
        TextView textView;
        TextView textView2;
        TextView textView3;
        ImageButton imageButton;
        ImageButton imageButton2;
        ImageButton imageButton3;
        ImageButton imageButton4;
        ImageButton imageButton5;
        ImageButton imageButton6;
        try {
            // A null entry hides the normal layout and shows the description layout with the
            // hidden-distance hint.
            if (entry == null) {
                rootView.findViewById(R.id.llBmDispRowNormal).setVisibility(8);
                rootView.findViewById(R.id.llBmDispRowDesc).setVisibility(0);
                ViewUtil.setTextWithAction((TextView)rootView.findViewById(R.id.txtHideJhDesc), context.getString(R.string.bjh_hidedistauto), new ClickTask(5, this));
                return rootView;
            }
            rootView.findViewById(R.id.llBmDispRowNormal).setVisibility(0);
            rootView.findViewById(R.id.llBmDispRowDesc).setVisibility(8);
            // A groupIdByte of 1 selects the highlighted location icon further down.
            bl = entry.groupIdByte == 1;
            bl2 = false;
            try {
                bl2 = this.checkedFlags[n];
            }
            catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                // 範囲外はチェックなしとして扱う
            }
            textView = (TextView)rootView.findViewById(R.id.txtBmDispRow);
            textView2 = (TextView)rootView.findViewById(R.id.txtBmDispRow2);
            textView3 = (TextView)rootView.findViewById(R.id.txtBmDispRow3);
            imageButton = (ImageButton)rootView.findViewById(R.id.ibtnBmDispErase);
            imageButton2 = (ImageButton)rootView.findViewById(R.id.ibtnBmDispMeas);
            imageButton3 = (ImageButton)rootView.findViewById(R.id.ibtnBmDispLoc);
            imageButton4 = (ImageButton)rootView.findViewById(R.id.ibtnBmDispAlarm);
            imageButton5 = (ImageButton)rootView.findViewById(R.id.ibtnBmDispNavicon);
            imageButton6 = (ImageButton)rootView.findViewById(R.id.ibtnBmDispEdit);
        }
        catch (Exception exception) {
            return rootView;
        }
        HashMap<Integer, String> hashMap = this.textCache;
        try {
            // Cache miss path: the text is the label, or the name when the label is empty,
            // followed by the route or straight-line distance string. The flags value picks
            // between them: 0 or more gives the route string. The distance is truncated to an int,
            // so 1234.9 is formatted as 1234.
            String string2 = hashMap.get(n);
            if (string2 == null) {
                string2 = new StringBuilder().append(TextUtils.isEmpty(entry.label) ? entry.name : entry.label).append(" ").append(context.getString(entry.thumbs.flags >= 0 ? R.string.gu_route : R.string.gu_straight, GeoUtil.formatDistance((int)entry.distance))).toString();
                // A nonzero segmentIndex is treated as seconds. It appends both an elapsed value
                // and a clock time. For example, 90 gives startTime plus 90000 ms.
                if (entry.thumbs.segmentIndex != 0) {
                    string2 = string2 + " [" + TrackPointInfo.formatElapsed(context, entry.thumbs.segmentIndex) + ". " + TrackPointInfo.formatTime(this.startTime + entry.thumbs.segmentIndex * 1000) + "]";
                }
                // The angle part is added only when the setting is on and the distance is
                // positive, so zero-distance rows never show it.
                string2 = this.showAngle && entry.distance > 0.0f ? string2 + " " + context.getString(R.string.gu_angle) + entry.intY + "\u00b0" : string2;
                hashMap.put(n, string2);
            }
            textView.setText(string2);
            // The raw name goes on the third line only when a non-empty label differs from it.
            // Otherwise the first line already shows the name.
            if (!entry.name.equals(entry.label) && !TextUtils.isEmpty(entry.label)) {
                textView3.setText(entry.name);
                textView3.setVisibility(0);
            } else {
                textView3.setVisibility(8);
            }
            if (TextUtils.isEmpty(entry.memo)) {
                textView2.setVisibility(8);
            } else {
                textView2.setText(entry.memo);
                textView2.setVisibility(0);
            }
            // Only type 2 entries show thumbnails. If the loader's image cache has no list yet,
            // the entry is queued and the strip is set INVISIBLE, keeping its space. In every
            // other case the strip is GONE.
            if (entry.type != 2) {
                holder.setThumbsVisibility(8);
            } else if (BookmarkEntry.dialogState.listener_ != null) {
                Long l = entry.timestamp;
                ArrayList list = (ArrayList)BookmarkEntry.dialogState.listener_.imageCache.get(l);
                if (list != null) {
                    BookmarkEntry.bindThumbnails(holder, list, false);
                } else {
                    BookmarkEntry.dialogState.listener_.enqueueKey(entry);
                    holder.setThumbsVisibility(4);
                }
            } else {
                holder.setThumbsVisibility(8);
            }
            // The pin icon index is shortC, or altitudeCode when shortC is -1. The jump icon sits
            // at the right end.
            textView.setCompoundDrawablesWithIntrinsicBounds(CommonGraphics.pinDrawableIds[entry.shortC == -1 ? entry.altitudeCode : entry.shortC], 0, R.drawable.jump, 0);
            textView.setTag(entry);
            // Action codes 0 to 6 map to text, erase, measure, location, alarm, navicon and edit.
            // All of them receive the entry through the clicked view's tag.
            textView.setOnClickListener(new BookmarkClickListener(this, 0));
            imageButton.setTag(entry);
            imageButton.setOnClickListener(new BookmarkClickListener(this, 1));
            // The measure icon shows whether the entry is checked.
            imageButton2.setImageResource(entry.checked ? R.drawable.meas : R.drawable.meas_b);
            imageButton2.setTag(entry);
            imageButton2.setOnClickListener(new BookmarkClickListener(this, 2));
            imageButton3.setImageResource(bl ? R.drawable.tloc_b : R.drawable.tloc);
            imageButton3.setTag(entry);
            imageButton3.setOnClickListener(new BookmarkClickListener(this, 3));
            imageButton4.setImageResource(bl2 ? R.drawable.alarm_b : R.drawable.alarm);
            imageButton4.setTag(entry);
            imageButton4.setVisibility(this.showAlarmButton ? 0 : 8);
            imageButton4.setOnClickListener(new BookmarkClickListener(this, 4));
            imageButton5.setTag(entry);
            imageButton5.setOnClickListener(new BookmarkClickListener(this, 5));
            imageButton6.setTag(entry);
            imageButton6.setOnClickListener(new BookmarkClickListener(this, 6));
            return rootView;
        }
        catch (Exception exception) {
        }
        return rootView;
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // This stores the observer only in the adapter's own set, not with the superclass.
        this.observers.add(dataSetObserver);
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        this.observers.remove(dataSetObserver);
    }

    /**
     * Calls onChanged on each registered observer, in no set order.
     */
    public final void notifyObservers() {
        for (DataSetObserver observer : this.observers) {
            observer.onChanged();
        }
    }
}
