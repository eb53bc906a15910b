/*
 * Fills a detail panel when an item in a path list is selected. owner.primary holds the paths by
 * position, and owner.secondary maps each path to a title and description pair. The title,
 * description, file name and a date read with readExifDate are shown, and dates are cached by
 * position in the dateCache supplied by the caller.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.dispatch.UiTask;

import com.selrovio.chizroid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ItemSelectListener implements AdapterView.OnItemSelectedListener
{
    public final UiTask owner;
    public final TextView titleView;
    public final TextView descView;
    public final TextView fileNameView;
    public final HashMap dateCache;
    public final TextView dateView;
    public final SimpleDateFormat dateFormat;

    public ItemSelectListener(UiTask owner, TextView titleView, TextView descView, TextView fileNameView, HashMap dateCache, TextView dateView, SimpleDateFormat dateFormat) {
        this.owner = owner;
        this.titleView = titleView;
        this.descView = descView;
        this.fileNameView = fileNameView;
        this.dateCache = dateCache;
        this.dateView = dateView;
        this.dateFormat = dateFormat;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        UiTask owner = this.owner;
        LinkedHashMap infoMap = (LinkedHashMap) owner.secondary;
        ArrayList pathArray = (ArrayList) owner.primary;
        // Every listed path needs an entry in the info map; without one, info is null and reading
        // its fields throws.
        Pair info = (Pair) infoMap.get(pathArray.get(position));
        String title = (String) info.first;
        String desc = (String) info.second;
        titleView.setText(title);
        // An empty or null description hides the view with INVISIBLE, so the layout keeps its
        // space.
        if (TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.INVISIBLE);
        } else {
            descView.setText(desc);
            descView.setVisibility(View.VISIBLE);
        }

        String path = (String) pathArray.get(position);
        File f = new File(path);
        String fname = f.getName();
        fileNameView.setText(fname);

        // A null date is cached too, so a file without a readable date is read only once for that
        // position.
        if (!dateCache.containsKey(position)) {// file date
            Date date2 = GeoJsonUtil.readExifDate((String) pathArray.get(position));
            dateCache.put(position, date2);
        }
        Date date = (Date) dateCache.get(position);
        if (date == null) {
            dateView.setText("");
        } else {
            // owner.owner must be the PathListLoaderThread whose activity supplies the date label
            // string.
            PathListLoaderThread loader = (PathListLoaderThread) owner.owner;
            dateView.setText(loader.activity.getString(R.string.pu_date, new Object[]{dateFormat.format(date)}));
        }
    }

    /**
     * Clears the title, file name and date, but leaves descView as it was.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
        this.titleView.setText("");
        this.fileNameView.setText("");
        this.dateView.setText("");
    }
}
