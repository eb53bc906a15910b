/*
 * Serves both buttons of the zip import dialog. With kind 1 it stores the index of the picked item
 * in the activity; with kind 0 it closes the activity. The position which is kept as given.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.GpxManageAct;

/**
 * The zip import choice on the track screen: kind 1 keeps the chosen item as zipChoiceIndex (read
 * by the OK button, DialogClickListener3 24), kind 0 cancels and closes the screen.
 */
public final class ZipImportListener implements DialogInterface.OnClickListener {
    public final GpxManageAct activity;
    public final int kind;

    public ZipImportListener(GpxManageAct activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            activity.zipChoiceIndex = which;
        } else {
            activity.finish();
        }
    }
}
