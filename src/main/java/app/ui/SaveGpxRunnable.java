/*
 * Shows a progress dialog, then hands work to a background TrackTaskRunnable of kind 13 together
 * with this runnable and the dialog. The dialog is shown before the background work is queued, so
 * it is already visible when that task begins. The stored activity, scale, parser, index, list and
 * onDone are available to the task through the reference to this object.
 */
package app.ui;

import android.app.Dialog;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

import java.util.ArrayList;

public final class SaveGpxRunnable implements Runnable {
    public final MainAct activity;
    public final float scale;
    public final GeoJsonParser parser;
    public final int index;
    public final ArrayList list;
    public final Runnable onDone;

    public SaveGpxRunnable(final MainAct act, final float scale, final GeoJsonParser parser, final int index, final ArrayList list, final Runnable onDone) {
        this.activity = act;
        this.scale = scale;
        this.parser = parser;
        this.index = index;
        this.list = list;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        final Dialog dlgProgress = BookmarkStorage.createProgressDialog(this.activity, this.activity.getString(R.string.yrrx_savegpx1));
        dlgProgress.show();
        BookmarkStorage.runInBackground(new TrackTaskRunnable(this, 13, dlgProgress));
    }
}
