/*
 * Runs the MediaStore query on its own thread and receives each photo through onPhoto. It adds
 * each photo to the activity's list under the list's lock. When the query ends, successfully or
 * not, it tells the adapter on the UI thread that the data changed.
 */
package com.selrovio.chizroid;

import app.ui.Pair;

/**
 * Fills PickedPhotoSelectAct's photoList from the MediaStore, as (time, uri) pairs, and has the
 * list shown again on the UI thread once the query is done.
 */
public final class PhotoLoaderThread extends Thread implements PhotoCallback {
    public final PickedPhotoSelectAct activity;
    public final PhotoListAdapter adapter;

    public PhotoLoaderThread(PickedPhotoSelectAct activity, PhotoListAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onPhoto(long timeMs, String uri) {
        // Uses the same lock as PhotoListAdapter's reads of the list.
        synchronized (activity.photoList) {
            activity.photoList.add(new Pair<>(timeMs, uri));
        }
    }

    @Override
    public void run() {
        try {
            PickedPhotoSelectAct.queryMediaStore(activity, this);
        } catch (RuntimeException e) {
            PickedPhotoSelectAct.log(e.toString());
        }
        // This runs once, after the query ends, even after a failure, so the list shows whatever
        // was added.
        activity.runOnUiThread(adapter::notifyDataSetChanged);
    }
}
