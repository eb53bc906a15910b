/*
 * Lists the names of the device's gallery images in a plain ListView, newest first. onCreate sets
 * up an empty list and starts a Scan on a CancelableThread. The scan reads MediaStore rows into a
 * local vector and posts them to the UI thread, where they are appended to items and every
 * registered observer is told. The activity itself answers all the adapter's questions, and the
 * inner Rows adapter forwards each call to it.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovio.chizroid.wear.EmptyRunnable;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class PhotoAlbumAct extends Activity  implements ListRows {

    public static boolean debug;

    /**
     * DataSetObservers registered by the ListView; as a set, a repeated registration keeps one
     * entry.
     */
    private Set observers;
    /**
     * Only appended to, never cleared, and changed only on the UI thread.
     */
    private Vector items;   //element in Vector is String[]

    private final Runnable scanTask = new EmptyRunnable(this);

    private CancelableThread scanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new Vector();
        observers = new HashSet();
        ListView list = new ListView(this);
        list.setAdapter(new Rows());
        setContentView(list);
        // Started after the adapter is set, so the list shows empty first and fills when the
        // results arrive; it runs only from onCreate, not on return from onStop.
        scanner = new CancelableThread(new Scan());
        scanner.start();
    }

    /** The list's adapter: the activity's own rows, each shown as a text line. */
    final class Rows implements ListAdapter {
        public boolean areAllItemsEnabled() { return PhotoAlbumAct.this.areAllItemsEnabled(); }
        public boolean isEnabled(int position) { return PhotoAlbumAct.this.isEnabled(position); }
        public void registerDataSetObserver(DataSetObserver observer) { PhotoAlbumAct.this.registerDataSetObserver(observer); }
        public void unregisterDataSetObserver(DataSetObserver observer) { PhotoAlbumAct.this.unregisterDataSetObserver(observer); }
        public int getCount() { return PhotoAlbumAct.this.getCount(); }
        public Object getItem(int position) { return PhotoAlbumAct.this.getItem(position); }
        public long getItemId(int position) { return PhotoAlbumAct.this.getItemId(position); }
        public boolean hasStableIds() { return PhotoAlbumAct.this.hasStableIds(); }
        public int getItemViewType(int position) { return PhotoAlbumAct.this.getItemViewType(position); }
        public int getViewTypeCount() { return PhotoAlbumAct.this.getViewTypeCount(); }
        public boolean isEmpty() { return PhotoAlbumAct.this.isEmpty(); }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given. Its text is the image's display name, and the
            // activity's getView returns that same view.
            TextView row = convertView != null ? (TextView) convertView : new TextView(PhotoAlbumAct.this);
            row.setText((String) getItem(position));
            return PhotoAlbumAct.this.getView(position, row, parent);
        }
    }

    /** The scanner's work: the gallery's photos, newest first, as {name, uri}, then the list is told. */
    final class Scan implements Runnable {
        public void run() {
            final Vector found = new Vector();
            // No projection is given, so every column is read; sorting by DATE_ADDED descending
            // puts the newest image first.
            Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, Media.DATE_ADDED + " DESC");
            if (c != null) {
                // An interrupt stops reading between rows; what was read so far is still posted to
                // the list.
                while (c.moveToNext() && !Thread.currentThread().isInterrupted()) {
                    found.add(new String[] {c.getString(c.getColumnIndex(Media.DISPLAY_NAME)),
                            Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getString(c.getColumnIndex(Media._ID))).toString()});
                }
                c.close();
            }
            // items and the observers are touched only on the UI thread, where the ListView reads
            // them. A null cursor still posts an empty result and still notifies.
            runOnUiThread(new Runnable() {
                public void run() {
                    items.addAll(found);
                    // onChanged makes the ListView ask again for the count and the row views.
                    for (Object o : observers) ((DataSetObserver) o).onChanged();
                }
            });
        }
    }

    @Override
    protected void onStop() {

        if (debug) {
            Log.d("**chiz PhotoAlbumAct", "onStop");
        }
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
        // Gives only element 0, the display name; the uri in element 1 is not exposed through the
        // adapter.
        return ((String[]) items.get(position))[0];
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the row that Rows.getView already filled, unchanged.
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
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
