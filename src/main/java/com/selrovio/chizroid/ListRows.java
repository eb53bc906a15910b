/*
 * Declares ListAdapter's row methods with the same signatures, so an activity can hold the row
 * logic while a separate adapter forwards to it. Each member keeps the contract of the ListAdapter
 * member of the same name.
 */
package com.selrovio.chizroid;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * ListAdapter's members without Adapter.getAutofillOptions(), which an Activity cannot implement
 * (ContextWrapper.getAutofillOptions() returns another type). PhotoAlbumAct keeps its rows under
 * these members and hands its list an adapter that calls them.
 */
interface ListRows {
    boolean areAllItemsEnabled();
    boolean isEnabled(int position);
    void registerDataSetObserver(DataSetObserver observer);
    void unregisterDataSetObserver(DataSetObserver observer);
    int getCount();
    Object getItem(int position);
    long getItemId(int position);
    boolean hasStableIds();
    /**
     * convertView may be a recycled row of the same view type, to be refilled rather than rebuilt.
     */
    View getView(int position, View convertView, ViewGroup parent);
    /**
     * Must return a value from 0 to getViewTypeCount() - 1.
     */
    int getItemViewType(int position);
    int getViewTypeCount();
    boolean isEmpty();
}
