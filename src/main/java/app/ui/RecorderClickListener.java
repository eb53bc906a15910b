/*
 * Handles two MyLocDialog buttons. Action 0 calls MyLocDialog.showRegistPhotoMenu, and any other
 * action starts a sound recorder for a result. The owner's urlGroupIds field must hold the
 * MainAct, because every branch casts it to that type.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class RecorderClickListener implements View.OnClickListener {
    public final int action;
    public final MyLocDialog owner;

    public RecorderClickListener(MyLocDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        MyLocDialog dialog = this.owner;
        switch (this.action) {
            case 0: {
                MyLocDialog.showRegistPhotoMenu((MainAct) dialog.urlGroupIds);
                return;
            }
            default:
                // When BookmarkStorage.getSdCardBookmarkDir returns null, the click does nothing.
                if (BookmarkStorage.getSdCardBookmarkDir((MainAct) dialog.urlGroupIds) != null) {
                    // The recording comes back to MainAct's onActivityResult under request code 8.
                    // If starting this action throws, a second action string is tried. A long
                    // toast appears only when both attempts fail.
                    Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                    try {
                        ((MainAct) dialog.urlGroupIds).startActivityForResult(intent, 8);
                        return;
                    } catch (Exception e) {
                        String message = e.toString();
                        MyLocDialog.debugLog(message);

                        Intent alt = new Intent("android.provider.MediaStore.RECORD_SOUND_ACTION");
                        try {
                            ((MainAct) dialog.urlGroupIds).startActivityForResult(alt, 8);
                            return;
                        } catch (Exception e1) {
                            String altMessage = e1.toString();
                            MyLocDialog.debugLog(altMessage);

                            Toast.makeText((MainAct) dialog.urlGroupIds,
                                    R.string.mld_recorder_err, 1).show();
                            return;
                        }
                    }
                }
        }
    }
}
