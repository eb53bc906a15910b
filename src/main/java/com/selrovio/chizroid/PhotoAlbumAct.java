package com.selrovio.chizroid;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Set;
import java.util.Vector;

/**
 * The activity serves as its own ListAdapter. Each element of items is a String[], and getItem
 * returns its first entry.
 */
public class PhotoAlbumAct extends Activity  implements ListAdapter {

    public static boolean debug;

    private Set observers;
    private Vector items;   //element in Vector is String[]

    private final Runnable scanTask = new EmptyRunnable(this);

    private CancelableThread scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {

        if (debug) {
            Log.d("**chiz PhotoAlbumAct", "onStop");
        }
        // Stops the background scanner if one was started, so it does not outlive the visible
        // screen.
        if (scanner != null) {
            CancelableThread.access$2300(scanner);
        }
        super.onStop();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return ((String[]) items.get(position))[0];
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions and change when items shift, hence hasStableIds returns false.
        return (long)position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // observers is a Set, so registering the same observer twice stores it once.
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
