/*
 * Rows show items in order, with a picture from cache when one exists. Drawing a local row with no
 * picture starts one decode task and marks the path pending, so later redraws do not start
 * another. Observers are kept in the adapter's own set.
 */
package app.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The list of links of a bookmark (RouteApi's url list): each row shows the link and, for a local
 * file, its picture. A "file://" folder is expanded into its files in the background
 * (BackgroundTask2 kind 4); pictures are decoded one by one (kind 5) into cache, keyed by path,
 * while pending holds the paths being decoded.
 */
public final class ItemListAdapter implements ListAdapter {
    public final Activity activity;
    /**
     * Starts empty; it is filled from urls by the task started in the constructor.
     */
    public final ArrayList items = new ArrayList();
    public final HashSet observers = new HashSet();
    public final HashMap<String, Bitmap> cache = new HashMap<>();
    public final HashSet<String> pending = new HashSet<>();
    /**
     * 64 density-independent pixels converted to pixels and truncated: density 2.0 gives 128,
     * density 1.5 gives 96.
     */
    public final int tileSize;

    public ItemListAdapter(Activity activity, ArrayList<String> urls) {
        this.activity = activity;
        this.tileSize = (int) (64 * activity.getResources().getDisplayMetrics().density);
        // tileSize and activity are already set when the task starts with this.
        new BackgroundTask2(this, urls).start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        // A recycled row already holds the image and text views as children 0 and 1.
        if (row == null) {
            row = new LinearLayout(activity);
            row.addView(new ImageView(activity));
            row.addView(new TextView(activity));
        }
        String url = (String) items.get(position);
        ((TextView) row.getChildAt(1)).setText(url);
        ImageView image = (ImageView) row.getChildAt(0);
        Bitmap bitmap = cache.get(url);
        // Setting a null bitmap clears a picture left from the row's previous item.
        image.setImageBitmap(bitmap);
        if (bitmap == null && url.startsWith("file://") && pending.add(url)) {
            new BackgroundTask2(this, url.substring(7), url, 5).start();
        }
        return row;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which change when items change.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
