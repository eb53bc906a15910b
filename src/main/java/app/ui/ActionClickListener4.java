/*
 * Handles a click in one of three ways, chosen by mode. Mode 1 launches the system folder picker
 * for the path held in data. The picker starts at that path's tree document when one resolves, and
 * the result comes back under request code value. Mode 0 shows a single-choice dialog of track
 * line widths with the stored width preselected. Any other mode opens a ContentDialog for the
 * Integer tag of the clicked view.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import app.archive.SafDocument;

import com.selrovio.chizroid.R;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int value;
    public final Object data;
    public final int mode;
    public final Activity activity;

    /**
     * Sets up mode 0, where value selects which track's line width is edited and the task is kept
     * in data.
     */
    public ActionClickListener4(Activity a, int value, TrackTaskRunnable task) {
        mode = 0;
        activity = a;
        this.value = value;
        data = task;
    }

    public ActionClickListener4(Activity a, Object data, int value, int mode) {
        this.mode = mode;
        activity = a;
        this.data = data;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        String[] strArr;
        int indexOfString;

        switch ( mode ) {
            default:
                // The clicked view's tag must be an Integer, otherwise the cast throws
                // ClassCastException.
                int intValue2 = (Integer) view.getTag();
                final Activity activity2 = activity;
                new ContentDialog(activity2, new RouteApi(this, view, 8, false), intValue2).show();
                return;
            case 1:
                String path = (String) data;
                final Activity a = activity;
                Uri safUri = GeoJsonUtil.getSafUri(a, path);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // EXTRA_INITIAL_URI is added only when both the SAF URI and its tree document
                // resolve; otherwise the picker opens at its default location.
                if (safUri != null) {
                    SafDocument fromTreeUri = SafDocument.fromTreeUri(a, safUri);
                    if (fromTreeUri != null)
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, fromTreeUri.uri);
                }
                // value is the request code, so the chosen tree reaches the activity's
                // onActivityResult under that code.
                a.startActivityForResult(intent, value);
                return;
            case 0:
                strArr = TrackStore.valueChoices;
                int i = value;
                // Maps value to a settings key: 3 gives 1000, 4 gives 1001, and anything else
                // gives value - 1 (for example, value 2 reads key 1).
                int i3 = i == 3 ? 1000 : i == 4 ? 1001 : i - 1;
                final Activity activity3 = activity;
                // The stored width is turned into a string and looked up among the choices. The
                // index is kept in the static TrackStore.selectedItem so the dialog's listeners
                // can read and change it.
                TrackStore.selectedItem = GeoUtil.indexOfString(String.valueOf(SettingsStore.getTrackLineWidth(activity3, i3)), strArr);
                indexOfString = TrackStore.selectedItem;
                new AlertDialog.Builder(activity3).setSingleChoiceItems(strArr, indexOfString, new DialogClickListener9(4)).setPositiveButton(R.string.dialog_ok, new DialogClickListener(18, this)).setNegativeButton(R.string.dialog_cancel, new DialogClickListener9(3)).show();
        }
    }
}
