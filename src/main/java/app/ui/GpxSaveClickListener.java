/*
 * Starts a track export from a save dialog. When OK is clicked with a non-empty name, it resolves
 * the chosen format from the checked radio button, shows a progress dialog and starts a
 * TrackExportThread that receives that dialog. An empty name starts nothing.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.selrovio.chizroid.GpxManageAct;
import com.selrovio.chizroid.R;

public final class GpxSaveClickListener implements DialogInterface.OnClickListener {
    public final RadioGroup formatGroup;
    public final EditText nameInput;
    public final GpxManageAct activity;
    public final String[] paths;
    public final int typeIndex;
    public final int sortIndex;
    public final int mode;

    @Override
    public final void onClick(DialogInterface di, int which) {

        // The two branches differ only in the append flag given to TrackExportThread: mode 0
        // passes true and every other mode passes false.
        switch (this.mode) {
            case 0:
                int checkedId1 = this.formatGroup.getCheckedRadioButtonId();
                // The format index is the checked button's position in AppUtil.exportFormatIds.
                int formatIndex1 = GeoUtil.indexOfInt(AppUtil.exportFormatIds, checkedId1);
                String newName1 = nameInput.getText().toString();
                if (!TextUtils.isEmpty(newName1)) {
                    boolean append1 = true;
                    int mode1 = AppUtil.textColor;
                    String[] save1 = paths;
                    // The progress dialog is shown before the thread starts and is handed to the
                    // thread along with the export arguments.
                    app.ui.DetachSafeProgressDialog pd1 = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.fu_prog_2));
                    pd1.show();
                    TrackExportThread exporter1 = new TrackExportThread(save1, activity, typeIndex, sortIndex, formatIndex1, newName1, append1, mode1, pd1);
                    exporter1.start();
                }
                return;

            default:
                int checkedId2 = this.formatGroup.getCheckedRadioButtonId();
                int formatIndex2 = GeoUtil.indexOfInt(AppUtil.exportFormatIds, checkedId2);
                String newName2 = nameInput.getText().toString();
                if (!TextUtils.isEmpty(newName2)) {
                    boolean append2 = false;
                    int mode2 = AppUtil.textColor;
                    String[] save2 = paths;
                    app.ui.DetachSafeProgressDialog pd2 = BookmarkStorage.createProgressDialog(activity, activity.getString(R.string.fu_prog_2));
                    pd2.show();
                    TrackExportThread exporter2 = new TrackExportThread(save2, activity, typeIndex, sortIndex, formatIndex2, newName2, append2, mode2, pd2);
                    exporter2.start();
                }
                return;
        }
    }

    public GpxSaveClickListener(RadioGroup formatGroup, EditText nameInput, GpxManageAct activity,
                                String[] paths, int typeIndex, int sortIndex, int mode) {
        this.mode = mode;
        this.formatGroup = formatGroup;
        this.nameInput = nameInput;
        this.activity = activity;
        this.paths = paths;
        this.typeIndex = typeIndex;
        this.sortIndex = sortIndex;
    }
}
