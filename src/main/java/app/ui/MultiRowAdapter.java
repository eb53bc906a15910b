/*
 * Supplies list rows in one of three layouts, chosen by which constructor is called. The
 * constructor fixes the mode, items list and inflater, and getView switches on mode: it reuses or
 * inflates the row, casts the element at the position to that mode's type and fills the row from
 * it. In modes 0 and 1 the context is read back as the owning activity for font sizes, caches,
 * click listeners and selection state. Strings built during binding are stored on the element, so
 * later binds of the same element skip the formatting. Every other override gives the same result
 * in all modes, and observers are kept only in the adapter's own set.
 */
package app.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.WadachiListAct;
import com.selrovio.chizroid.TorvetroListAct;
import com.selrovio.chizroid.wadachi.WadachiEntry;
import torvetro.TorvetroApi;
import torvetro.TorvetroItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public final class MultiRowAdapter extends ArrayAdapter {
    // 0: Wadachi list, 1: Torvetro list, 2: ytlog query list
    public final int mode;
    /**
     * Filled by registerDataSetObserver and emptied by unregisterDataSetObserver; as a HashSet,
     * registering the same observer twice leaves a single entry.
     */
    public final HashSet observers;
    /**
     * In modes 0 and 1 this holds the list activity, which getView casts back to reach that
     * activity's settings, caches and listeners.
     */
    public final Context context;
    /**
     * The same list passed to the ArrayAdapter superclass; getCount treats null as zero rows, but
     * getItem and getView index it directly.
     */
    public final ArrayList items;
    /**
     * Obtained from the "layout_inflater" system service of the activity or context given to the
     * constructor.
     */
    public final LayoutInflater inflater;

    @Override
    public final boolean areAllItemsEnabled() {
        // Returns false in every mode, although isEnabled returns true for every position.
        switch (this.mode) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                return false;
        }
    }

    @Override
    public final int getCount() {
        // All three branches count the same list, so the row count is the list size, or 0 when the
        // list is null.
        switch (this.mode) {
            case 0:
                return this.items == null ? 0 : this.items.size();
            case 1:
                return this.items == null ? 0 : this.items.size();
            default:
                return this.items == null ? 0 : this.items.size();
        }
    }

    @Override
    public final Object getItem(int position) {
        switch (this.mode) {
            case 0:
                // items must hold the type for the current mode, as WadachiEntry, TorvetroItem or
                // RouteInfo; any other element throws ClassCastException here and in getView.
                return (WadachiEntry) this.items.get(position);
            case 1:
                return (TorvetroItem) this.items.get(position);
            default:
                return (RouteInfo) this.items.get(position);
        }
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the id; hasStableIds reports false, so callers cannot rely on an
        // id following an element when the list changes.
        return (long) position;
    }

    @Override
    public final int getItemViewType(int position) {
        // A single view type matches getViewTypeCount returning 1; since mode never changes after
        // construction, any convertView handed back was inflated from this adapter's one layout.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = this.context;

        switch (mode) {
            case 0: {
                View row = convertView;
                // A recycled row is reused as is, so every view in it is looked up and reset on
                // each bind.
                if (convertView == null) {
                    row = inflater.inflate(R.layout.wadachi_list_row, parent, false);
                }

                TextView tvL1 = (TextView) row.findViewById(R.id.rt_ltext1);
                TextView tvL4 = (TextView) row.findViewById(R.id.rt_ltext2);
                TextView tvL2 = (TextView) row.findViewById(R.id.rt_ltext7a);
                TextView tvR = (TextView) row.findViewById(R.id.rt_ltext7b);
                TextView tvTags = (TextView) row.findViewById(R.id.rt_ltext8);
                ImageView iv = (ImageView) row.findViewById(R.id.rt_img1);

                // Mode 0 is only set by the constructor taking a WadachiListAct context, so this
                // cast holds; the same applies to TorvetroListAct in mode 1.
                WadachiListAct act = (WadachiListAct) ctx;
                // Font sizes are applied on every bind so that changed settings reach recycled
                // rows too.
                ViewUtil.applyFontSize(tvL1, SettingsStore.getFsTrkT2(act));
                ViewUtil.applyFontSize(tvL4, SettingsStore.getFsTrkB2(act));
                ViewUtil.applyFontSize(tvL2, SettingsStore.getFsTrkB2(act));
                ViewUtil.applyFontSize(tvR, SettingsStore.getFsTrkB2(act));
                ViewUtil.applyFontSize(tvTags, SettingsStore.getFsTrkB2(act));

                WadachiEntry rec = (WadachiEntry) items.get(position);
                tvL1.setText(rec.title);
                tvL2.setText(rec.subtitle);
                // The date description is built once and cached on the entry
                if (rec.dateDescription == null) {
                    // Calendar field 7 is DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday);
                    // subtracting 1 turns it into an index into weekNames, so a Wednesday gives 4
                    // and weekNames[3].
                    Calendar cal = TorvetroApi.parseDate(rec.date);
                    int dow = cal.get(7);
                    String dowStr = act.weekNames[dow - 1];
                    rec.dateDescription = act.getString(R.string.rta_datedesc, act.timeFormat.format(cal.getTime()) + "(" + dowStr + ")");
                }

                tvR.setText(rec.dateDescription);
                Button ibVsBrowser = (Button) row.findViewById(R.id.btnRt_browser);
                Button ibShare = (Button) row.findViewById(R.id.btnRt_share);
                Button ibSave = (Button) row.findViewById(R.id.btnRt_save);
                // Only entries whose id is in cachedKeys show the image, buttons and detail lines;
                // every other entry hides all of them, which also clears what a recycled row
                // showed for its previous entry.
                if (act.cachedKeys.contains(rec.id)) {
                    // An id can be in cachedKeys while cachedKeys2 has no bitmap for it; the
                    // placeholder is then shown, and tvL4 shows the wla_prg1 text instead of the
                    // marker count.
                    Bitmap bmp = (Bitmap) act.cachedKeys2.get(rec.id);
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    } else {
                        iv.setImageBitmap(act.placeholderBitmap);
                    }

                    iv.setVisibility(View.VISIBLE);
                    ibVsBrowser.setVisibility(View.VISIBLE);
                    ibVsBrowser.setOnClickListener(act.browserClickListener);
                    // Each button carries the entry as its tag, so the activity's shared listener
                    // can tell which row was pressed.
                    ibVsBrowser.setTag(rec);
                    ibShare.setVisibility(View.VISIBLE);
                    ibShare.setOnClickListener(act.shareClickListener);
                    ibShare.setTag(rec);
                    ibSave.setVisibility(View.VISIBLE);
                    ibSave.setOnClickListener(act.saveClickListener);
                    ibSave.setTag(rec);
                    if (bmp == null) {
                        tvL4.setText(R.string.wla_prg1);
                        tvL4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        tvL4.setVisibility(View.VISIBLE);
                        tvTags.setVisibility(View.GONE);
                    } else {
                        tvL4.setText(act.getString(R.string.wla_markernum, Integer.valueOf(rec.markerCount)));
                        tvL4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pin_blue, 0, 0, 0);
                        tvL4.setVisibility(View.VISIBLE);
                        // Descriptions made only of whitespace count as empty; for example, "  "
                        // hides the tags line just like null does.
                        if (!TextUtils.isEmpty(rec.description) && !"".equals(rec.description.trim())) {
                            tvTags.setText(rec.description);
                            tvTags.setVisibility(View.VISIBLE);
                        } else {
                            tvTags.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // The drawable is cleared as well as hidden, so a reused row drops the bitmap
                    // of the entry it showed before.
                    iv.setImageDrawable(null);
                    iv.setVisibility(View.GONE);
                    ibVsBrowser.setVisibility(View.GONE);
                    ibShare.setVisibility(View.GONE);
                    ibSave.setVisibility(View.GONE);
                    tvL4.setVisibility(View.GONE);
                    tvTags.setVisibility(View.GONE);
                }

                return row;
            }
            case 1: {
                View row = convertView;
                if (convertView == null) {
                    row = inflater.inflate(R.layout.yrlist_row, parent, false);
                }

                TextView tvT = (TextView) row.findViewById(R.id.yr_ltext1);
                TextView tvLu = (TextView) row.findViewById(R.id.yr_ltext2);
                TextView tvTt = (TextView) row.findViewById(R.id.yr_ltext3);
                TextView tvLd = (TextView) row.findViewById(R.id.yr_ltext4);
                ImageView ivThumb = (ImageView) row.findViewById(R.id.yr_img1);
                TorvetroListAct yrlAct = (TorvetroListAct) ctx;
                ViewUtil.applyFontSize(tvT, SettingsStore.getFsTrkT2(yrlAct));
                ViewUtil.applyFontSize(tvLu, SettingsStore.getFsTrkB2(yrlAct));
                ViewUtil.applyFontSize(tvTt, SettingsStore.getFsTrkB2(yrlAct));
                ViewUtil.applyFontSize(tvLd, SettingsStore.getFsTrkB2(yrlAct));
                TorvetroItem i = (TorvetroItem) items.get(position);
                tvT.setText(i.title);

                // A selected id turns the title blue ahead of the favourite check; a favourite
                // that is not selected shows gray, and any other title gets -1, which as an ARGB
                // colour is opaque white.
                Integer selectedIdx = yrlAct.selectedId;
                if (selectedIdx != null && selectedIdx.intValue() == i.id) {
                    tvT.setTextColor(TorvetroListAct.colorBlue);
                } else {
                    if (yrlAct.favIds.contains(i.id)) {
                        tvT.setTextColor(TorvetroListAct.colorGray);
                    } else {
                        tvT.setTextColor(-1);
                    }
                }

                // The title's tag holds the Torvetro item id as an Integer.
                tvT.setTag(Integer.valueOf(i.id));
                // Both descriptions are built once per item and then read from the item on later
                // binds.
                if (i.timeDescription == null) {
                    i.timeDescription = TorvetroListAct.formatPeriod(yrlAct, i);
                }

                tvTt.setText(i.timeDescription);
                if (i.memberDescription == null) {
                    i.memberDescription = TorvetroListAct.formatMembers(yrlAct, i);
                }

                String st = i.memberDescription + " [";
                String imemberName = i.member.token;
                // Tokens longer than four characters are cut to the first four plus "..."; for
                // example, "abcdefg" becomes "abcd...", while a four-character token is shown
                // whole.
                if (imemberName.length() > 4) {
                    st = st + imemberName.substring(0, 4) + "...";
                } else {
                    st = st + imemberName;
                }

                st = st + "]";
                tvLd.setText(st);
                // The summary is filled only when routeMapKeeper exists and returns a result;
                // otherwise it stays null, this is tried again on the next bind, and tvLu stays
                // hidden.
                if (i.summary == null) {
                    TorvetroRenderer mapKeeper = yrlAct.routeMapKeeper;
                    Pair result;
                    if (mapKeeper != null) {
                        result = mapKeeper.getSummary(i);
                    } else {
                        result = null;
                    }

                    if (result != null) {
                        i.summary = yrlAct.formatDistanceTime(result);
                    }
                }

                st = i.summary;
                if (st != null) {
                    tvLu.setText(st);
                    tvLu.setVisibility(View.VISIBLE);
                } else {
                    tvLu.setVisibility(View.GONE);
                }

                // With no currentCache, nothing is set on ivThumb during this bind.
                BitmapSource cache = yrlAct.currentCache;
                if (cache != null) {
                    Bitmap rcv = cache.getBitmapFor(i);
                    // When the cache has no bitmap for the item, recycle is called for it and the
                    // cache's own bitmap is set but kept INVISIBLE, so the thumbnail still takes
                    // up its space in the row.
                    if (rcv == null) {
                        cache.recycle(i);
                        ivThumb.setImageBitmap(cache.getBitmap());
                        ivThumb.setVisibility(View.INVISIBLE);
                    } else {
                        ivThumb.setImageBitmap(rcv);
                        ivThumb.setVisibility(View.VISIBLE);
                    }
                }

                return row;
            }
            default: {
                View row = convertView;
                if (convertView == null) {
                    row = inflater.inflate(R.layout.ytlog_query_row, parent, false);
                }

                TextView ytlogName = (TextView) row.findViewById(R.id.txtYtlogName);
                TextView ytlogDesc = (TextView) row.findViewById(R.id.txtYtlogDesc);
                TextView ytlogGroupName = (TextView) row.findViewById(R.id.txtYtlogGroupName);
                // Mode 2 reads settings through the plain context, so it needs no particular
                // activity type.
                ViewUtil.applyFontSize(ytlogName, SettingsStore.getFsTrkT2(ctx));
                ViewUtil.applyFontSize(ytlogDesc, SettingsStore.getFsTrkD2(ctx));
                ViewUtil.applyFontSize(ytlogGroupName, SettingsStore.getFsTrkD2(ctx));

                RouteInfo rec = (RouteInfo) items.get(position);
                ytlogName.setText(rec.title);

                // TextUtils.isEmpty is true for null as well as "", so a missing path or note
                // hides its line.
                if (!TextUtils.isEmpty(rec.path)) {
                    ytlogDesc.setText(rec.path);
                    ytlogDesc.setVisibility(View.VISIBLE);
                } else {
                    ytlogDesc.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(rec.note)) {
                    // The note is wrapped in brackets; for example, "work" shows as "[work]".
                    ytlogGroupName.setText("[" + rec.note + "]");
                    ytlogGroupName.setVisibility(View.VISIBLE);
                } else {
                    ytlogGroupName.setVisibility(View.GONE);
                }

                return row;
            }
        }
    }

    @Override
    public final int getViewTypeCount() {
        // Always 1, whatever the mode, matching getItemViewType's constant 0.
        switch (this.mode) {
            case 0:
                return 1;
            case 1:
                return 1;
            default:
                return 1;
        }
    }

    @Override
    public final boolean hasStableIds() {
        // False in every mode, since getItemId returns the position rather than an id tied to the
        // element.
        switch (this.mode) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                return false;
        }
    }

    @Override
    public final boolean isEmpty() {
        // Same as getCount() == 0, so a null items list also counts as empty.
        switch (this.mode) {
            case 0:
                return this.getCount() == 0;
            case 1:
                return this.getCount() == 0;
            default:
                return this.getCount() == 0;
        }
    }

    @Override
    public final boolean isEnabled(int position) {
        // Every row is enabled in every mode.
        switch (this.mode) {
            case 0:
                return true;
            case 1:
                return true;
            default:
                return true;
        }
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
        // The observer is stored only in the adapter's own set; all three branches do the same
        // thing.
        switch (this.mode) {
            case 0:
                this.observers.add(observer);
                break;
            case 1:
                this.observers.add(observer);
                break;
            default:
                this.observers.add(observer);
        }

    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
        // Removing an observer that was never added leaves the set unchanged.
        switch (this.mode) {
            case 0:
                this.observers.remove(observer);
                break;
            case 1:
                this.observers.remove(observer);
                break;
            default:
                this.observers.remove(observer);
        }

    }

    /**
     * ctx becomes the context that getView casts back to WadachiListAct, while activity supplies
     * the superclass context and the inflater; mode 0 is set only here.
     */
    public MultiRowAdapter(WadachiListAct ctx, WadachiListAct activity, ArrayList items) {
        super(activity, R.layout.wadachi_list_row, items);
        this.observers = new HashSet();
        this.mode = 0;
        this.context = ctx;
        this.items = items;
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    /**
     * Same as above for TorvetroListAct, in mode 1; getView casts context back to that activity.
     */
    public MultiRowAdapter(TorvetroListAct ctx, TorvetroListAct activity, ArrayList items) {
        super(activity, R.layout.yrlist_row, items);
        this.observers = new HashSet();
        this.mode = 1;
        this.context = ctx;
        this.items = items;
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    /**
     * Accepts any Context, since mode 2 binding reads only settings and the items list through it.
     */
    public MultiRowAdapter(Context ctx, ArrayList items) {
        super(ctx, R.layout.ytlog_query_row, items);
        this.observers = new HashSet();
        this.mode = 2;
        this.context = ctx;
        this.items = items;
        this.inflater = (LayoutInflater) ctx.getSystemService("layout_inflater");
    }
}
