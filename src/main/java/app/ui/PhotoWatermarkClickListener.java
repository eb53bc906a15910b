/*
 * Confirms a camera photo dialog: unless the photo list is full, it closes the dialog, stores the
 * checkbox choice and records the registration date for the given photo id.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.selrovio.chizroid.BookmarkAct;
import com.selrovio.chizroid.R;

public final class PhotoWatermarkClickListener implements View.OnClickListener {
    public final Activity activity;
    public final AlertDialog dialog;
    public final CheckBox checkBox;
    public final long photoId;

    public PhotoWatermarkClickListener(Activity activity, AlertDialog dialog, CheckBox checkBox, long photoId) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.photoId = photoId;
    }

    @Override
    public final void onClick(View v) {
        int selectedCount = BookmarkAct.photoAdapter.paths.size();
        Activity act = this.activity;
        // Exactly 20 stored paths blocks the action with a toast and leaves the dialog open.
        if (selectedCount == 20) {
            Toast.makeText(act, R.string.ba_photo_t_overnum, Toast.LENGTH_SHORT).show();
            return;
        }
        this.dialog.dismiss();
        boolean checked = this.checkBox.isChecked();
        // The checkbox state is saved under PHOTOWD in the start preferences before
        // setCameraRegistDate is called.
        SharedPreferences.Editor editor = SettingsStore.getStartPrefs(act).edit();
        editor.putBoolean("PHOTOWD", checked);
        editor.apply();
        MyLocDialog.setCameraRegistDate(act, this.photoId);
    }
}
