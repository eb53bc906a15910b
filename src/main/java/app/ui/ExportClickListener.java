/*
 * Dialog button handler that starts a background export of the given files, or reports that there
 * is nothing to export.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selrovio.chizroid.R;

import java.util.ArrayList;

import app.ui.DialogUtil;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String[] files;
    public final float scale;
    public final GeoJsonParser parser;
    public final int style;
    public final ArrayList entries;
    public final Runnable onComplete;

    public ExportClickListener(String[] files, Activity act, float scale, int style, GeoJsonParser parser, ArrayList entries, Runnable onComplete) {
        this.files = files;
        this.activity = act;
        this.scale = scale;
        this.style = style;
        this.parser = parser;
        this.entries = entries;
        this.onComplete = onComplete;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // An empty file list only shows a short no-data toast; no progress dialog or task is
        // created.
        if (this.files.length == 0) {
            Toast.makeText(this.activity, R.string.gma_t_nodata, 0).show();
        } else {
            // The progress dialog is shown first, then TrackTaskRunnable kind 12 runs in the
            // background with this listener, which carries scale, style, parser, entries and
            // onComplete, together with the dialog.
            DetachSafeProgressDialog pd = DialogUtil.showProgress(this.activity, R.string.yrrx_savegpx1, this.activity);
            BookmarkStorage.runInBackground(new TrackTaskRunnable(this, 12, pd));
        }
    }
}
