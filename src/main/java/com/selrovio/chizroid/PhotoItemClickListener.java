/*
 * When a row is tapped, returns that photo's uri to the caller and closes the picker.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped photo is PickedPhotoSelectAct's result: its content uri as the result intent's data,
 * as the system picker returns it.
 */
public final class PhotoItemClickListener implements AdapterView.OnItemClickListener {
    public final PickedPhotoSelectAct activity;

    public PhotoItemClickListener(PickedPhotoSelectAct activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter must be a PhotoListAdapter for this cast to succeed.
        String uri = ((PhotoListAdapter) parent.getAdapter()).getUri(position);
        PickedPhotoSelectAct.log("picked:" + uri);
        // The result is set before finish(), so it is delivered when the activity closes.
        activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        activity.finish();
    }
}
